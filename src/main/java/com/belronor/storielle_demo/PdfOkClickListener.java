/*
 * Reacts to OK in the PDF options dialog. It turns the checked positions into three flags, shows a
 * progress dialog, installs a PdfResultHandler and starts a PdfWriterTask on a new thread, both
 * sharing one timestamp for the file name. The flags and the layout positions last_bottom and
 * maxhi live here, so the writer and the handler read the same state.
 */
package com.belronor.storielle_demo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.SparseBooleanArray;

import java.text.SimpleDateFormat;
import java.util.Date;

class PdfOkClickListener implements DialogInterface.OnClickListener {
	final CreatePdfClickListener createListener;
	private final Cursor cur;
	
	boolean flag_email;
	boolean flag_img;
	boolean flag_landscape;

	PdfOkClickListener(CreatePdfClickListener createListener, Cursor cur) {
		this.createListener = createListener;
		this.cur = cur;
		last_bottom = 51F; 
    	maxhi = 0F;
	}

	public void onClick(DialogInterface dialog1, int id) {    		    		  
		SparseBooleanArray checked = ((AlertDialog)dialog1).getListView().getCheckedItemPositions();

		if(checked.get(0))
		{
			flag_email = true;
		}
		if(checked.get(1))
		{
			flag_img = true;
		}
		if(checked.get(2))
		{
			flag_landscape = true;
		}

		// Only a writer that finishes sets this back to true, which is how PdfResultHandler tells
		// success from failure.
		createListener.itemListener.activity.flag_pdf = false;

		//Create pdf 
		SimpleDateFormat formatter2 = new SimpleDateFormat("_yyyyMMMdd_HHmm");
		Date day1 = new Date();
		final String instance = formatter2.format(day1);

		final ProgressDialog dialog = new ProgressDialog(createListener.itemListener.activity);
		dialog.setMessage("Please wait");
		dialog.setIndeterminate(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		// The handler is in place before the writer starts, since a write that fails at once
		// reports to it straight away.
		createListener.itemListener.activity.mHandler2 = new PdfResultHandler(this, instance);

		new Thread(new PdfWriterTask(this, instance, cur, dialog)).start();	
	}
	
	float last_bottom;
	float maxhi;	

}
