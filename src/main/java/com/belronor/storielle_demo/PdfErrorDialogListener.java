/*
 * Handles OK on the could-not-create-PDF alert; the click does nothing beyond the alert closing
 * itself.
 */
package com.belronor.storielle_demo;

import android.content.DialogInterface;

class PdfErrorDialogListener implements DialogInterface.OnClickListener {
	final PdfResultHandler resultHandler;

	PdfErrorDialogListener(PdfResultHandler resultHandler) {
		this.resultHandler = resultHandler;
	}

	public void onClick(DialogInterface dialog, int whichButton) { 

	}	    		  
}
