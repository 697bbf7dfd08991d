/*
 * Handles OK on the PDF-created alert; the click does nothing beyond the alert closing itself.
 */
package com.belronor.storielle_demo;

import android.content.DialogInterface;

class PdfSuccessDialogListener implements DialogInterface.OnClickListener {
	final PdfResultHandler resultHandler;

	PdfSuccessDialogListener(PdfResultHandler resultHandler) {
		this.resultHandler = resultHandler;
	}

	public void onClick(DialogInterface dialog, int whichButton) { 

	}	    		  
}
