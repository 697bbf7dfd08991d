/*
 * Receives the empty message PdfWriterTask posts when it ends, and reports the result on the
 * thread that created it: the UI thread where PdfOkClickListener runs. Success is read from the
 * activity's flag_pdf, not from the message. On success it opens a send chooser with the PDF
 * attached when the email option was checked, or else shows an alert naming where the file was
 * saved. On failure it shows an error alert.
 */
package com.belronor.storielle_demo;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

class PdfResultHandler extends Handler {
	final PdfOkClickListener okListener;
	private final String instance;

	PdfResultHandler(PdfOkClickListener okListener, String instance) {
		this.okListener = okListener;
		this.instance = instance;
	}
	public void handleMessage(Message mesg) {
		if(okListener.createListener.itemListener.activity.flag_pdf)
		{
			if(okListener.flag_email)
			{
				// The path is rebuilt from the same instance timestamp the writer put in its file
				// name, so it names the file just written.
				Uri u = Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/ShowAndTell-demo/PDF/ShowAndTell" + instance + ".pdf");
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,okListener.createListener.itemListener.activity.getString(R.string.app_name));
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, okListener.createListener.itemListener.activity.getString(R.string.PDF_file_attached));
				emailIntent.putExtra(Intent.EXTRA_STREAM, u);
				emailIntent.setType("application/pdf");
				okListener.createListener.itemListener.activity.startActivity(Intent.createChooser(emailIntent, "Choose"));			    	
			}
			else
			{
				new AlertDialog.Builder(okListener.createListener.itemListener.activity)
				.setTitle(R.string.PDF_created)
				.setMessage(okListener.createListener.itemListener.activity.getString(R.string.PDF_File) + " SD-Card/ShowAndTell-demo/PDF/ShowAndTell" + instance + ".pdf")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.OK, new PdfSuccessDialogListener(this))
				.show();
			}
		}			
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(okListener.createListener.itemListener.activity);
			builder.setTitle(okListener.createListener.itemListener.activity.getString(R.string.Error))
			.setMessage(okListener.createListener.itemListener.activity.getString(R.string.Could_not_create_PDF_file))
			.setPositiveButton(R.string.OK, new PdfErrorDialogListener(this))
			.show();
		}    	
	}
}
