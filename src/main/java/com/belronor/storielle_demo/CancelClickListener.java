/*
 * Handles the Close button of the story export dialog; the click does nothing beyond the dialog
 * closing itself.
 */
package com.belronor.storielle_demo;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final RecordItemClickListener itemListener;

	CancelClickListener(RecordItemClickListener itemListener) {
		this.itemListener = itemListener;
	}
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		// Do nothing
	}
}
