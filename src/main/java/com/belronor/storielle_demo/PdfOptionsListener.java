/*
 * Receives each checkbox toggle in the PDF options dialog and does nothing; PdfOkClickListener
 * reads the checked positions on OK.
 */
package com.belronor.storielle_demo;

import android.content.DialogInterface;

class PdfOptionsListener implements DialogInterface.OnMultiChoiceClickListener {
	final CreatePdfClickListener createListener;

	PdfOptionsListener(CreatePdfClickListener createListener) {
		this.createListener = createListener;
	}
	public void onClick(DialogInterface dialogInterface, int item, boolean state) {

	}	
}
