package com.belronor.storielle_demo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

/**
 * Annotate: the drawing screen, started on the page's picture (ExtraSelectedPath) instead of a
 * blank canvas, at the spen_w by spen_h size that add_story worked out for the screen.
 */
public class SPen_annot extends SPen_Example_SAMMEditor {

	@Override
	protected Bitmap startDrawing() {
		Bundle extras = getIntent().getExtras();
		Bitmap picture = BitmapFactory.decodeFile(extras.getString("ExtraSelectedPath"));
		if (getIntent().hasExtra("spen_w")) {
			picture = Bitmap.createScaledBitmap(picture, Integer.parseInt(extras.getString("spen_w")),
					Integer.parseInt(extras.getString("spen_h")), true);
		}
		// Decoded pictures are immutable; the strokes need a copy that can be drawn on.
		return picture.copy(Bitmap.Config.ARGB_8888, true);
	}
}
