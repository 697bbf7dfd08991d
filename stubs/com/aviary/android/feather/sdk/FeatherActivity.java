/*
 * Stand-in for the photo editor's FeatherActivity, which no registry here serves. It edits
 * nothing: it writes the picture at its data Uri as JPEG, at the "output-quality" asked for, to
 * the path in its "output" extra and returns RESULT_OK, as the editor does when the user saves.
 */
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FeatherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri output = getIntent().getParcelableExtra("output");
		Bitmap picture = BitmapFactory.decodeFile(getIntent().getData().getPath());
		try {
			OutputStream out = new FileOutputStream(output.getPath());
			picture.compress(Bitmap.CompressFormat.JPEG, getIntent().getIntExtra("output-quality", 100), out);
			out.close();
			setResult(RESULT_OK);
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
