/*
 * Answers the Create PDF button of the export dialog. It loads the selected story row, then builds
 * an options dialog on the activity's shared builder. The dialog has three checkboxes (email the
 * PDF, include images, landscape) and OK and Cancel buttons. The open row cursor goes to
 * PdfOkClickListener, which passes it to the writer thread, so it is not closed here.
 */
package com.belronor.storielle_demo;

import android.content.DialogInterface;
import android.database.Cursor;

class CreatePdfClickListener implements DialogInterface.OnClickListener {
	final RecordItemClickListener itemListener;

	CreatePdfClickListener(RecordItemClickListener itemListener) {
		this.itemListener = itemListener;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		Cursor cur = itemListener.activity.db.query("story", null, "_id = ?", new String[] { itemListener.activity.record_number }, null, null, null);

		// The query matches _id against the record number taken from the tapped row, and position
		// 0 is that single story.
		cur.moveToPosition(0);

        final CharSequence[] items = {itemListener.activity.getText(R.string.Email_PDF), itemListener.activity.getText(R.string.Include_Images),itemListener.activity.getText(R.string.Orientation_Landscape)};
        boolean[] states = new boolean[3];
        states[1] = true; // by default send images
        
		final DialogInterface.OnMultiChoiceClickListener multiChoicelistener = new PdfOptionsListener(this);
		itemListener.activity.builder.setTitle(R.string.PDF_Options);
        itemListener.activity.builder.setMultiChoiceItems(items, states, multiChoicelistener);
        itemListener.activity.builder.setPositiveButton(itemListener.activity.getText(R.string.OK), new PdfOkClickListener(this,cur));
        
        itemListener.activity.builder.setNegativeButton(itemListener.activity.getText(R.string.Cancel), new PdfCancelClickListener(this));
        itemListener.activity.builder.create().show();	
	}	
}
