/*
 * Handles Cancel in the PDF options dialog by cancelling that dialog, so no PDF is written.
 */
package com.belronor.storielle_demo;

import android.content.DialogInterface;

class PdfCancelClickListener implements DialogInterface.OnClickListener {
	final CreatePdfClickListener createListener;

	PdfCancelClickListener(CreatePdfClickListener createListener) {
		this.createListener = createListener;
	}

	public void onClick(DialogInterface dialog1, int id) {
		dialog1.cancel();    		  
	}	    		  
}
