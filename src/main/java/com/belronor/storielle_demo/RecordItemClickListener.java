/*
 * Handles a tap on a story row. It copies the row's record_number text into the activity's
 * record_number, then shows the export dialog, whose Share by Email, Create PDF and Close buttons
 * go to EmailClickListener, CreatePdfClickListener and CancelClickListener. Each of them reaches
 * the activity through this listener's activity field.
 */
package com.belronor.storielle_demo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class RecordItemClickListener implements AdapterView.OnItemClickListener {
	final send_story activity;

	RecordItemClickListener(send_story activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TextView recordNumberView = (TextView) view.findViewById(R.id.record_number);
		// Set before the dialog is shown, so whichever export button is pressed queries this
		// story's row.
		activity.record_number = recordNumberView.getText().toString();	

	       DialogInterface.OnClickListener cancelButtonListener = new CancelClickListener(this);
	       DialogInterface.OnClickListener neutralButtonListener = new CreatePdfClickListener(this);
	       DialogInterface.OnClickListener okButtonListener = new EmailClickListener(this);
	        
	        new AlertDialog.Builder(activity)
	        .setTitle(activity.getString(R.string.Export_selected_story))
	        .setMessage(activity.getString(R.string.Export_files_will))
	        .setPositiveButton(activity.getString(R.string.Share_by_Email), okButtonListener)
	        .setNeutralButton(activity.getString(R.string.Create_PDF), neutralButtonListener)
	        .setNegativeButton(activity.getString(R.string.Close), cancelButtonListener)
	        .show();
	}
}
