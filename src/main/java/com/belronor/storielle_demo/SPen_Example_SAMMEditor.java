package com.belronor.storielle_demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Drawing screen that add_story opens for "Draw" on the devices its brand checks name. The finger
 * paints strokes onto a blank canvas. Save, or Back, writes the drawing as JPEG to the "path" extra
 * and reopens add_story on the same page with from="spen", which builds the page's copies from it.
 * add_story finished itself when it opened this screen, so there is nothing else to go back to.
 */
public class SPen_Example_SAMMEditor extends Activity {

	private Bundle extras;
	private Bitmap drawing;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.app_name).toString());
		extras = getIntent().getExtras();
		drawing = startDrawing();

		Button b_save = new Button(this);
		b_save.setText(R.string.Save);
		b_save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(b_save);
		layout.addView(new DrawingView(this));
		setContentView(layout);
	}

	/**
	 * The canvas to draw on: white, as wide as the screen and three quarters as high as it is wide.
	 */
	protected Bitmap startDrawing() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Bitmap blank = Bitmap.createBitmap(metrics.widthPixels, metrics.widthPixels * 3 / 4,
				Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.WHITE);
		return blank;
	}

	private void save() {
		try {
			OutputStream out = new FileOutputStream(extras.getString("path"));
			drawing.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Intent pic = new Intent(this, add_story.class);
		pic.putExtra("record_number", extras.getString("record_number"));
		pic.putExtra("picture", extras.getString("picture"));
		pic.putExtra("from", "spen");
		if (getIntent().hasExtra("page")) {
			pic.putExtra("page", extras.getString("page"));
		}
		if (getIntent().hasExtra("first_page")) {
			pic.putExtra("first_page", extras.getString("first_page"));
		}
		if (getIntent().hasExtra("video_annot")) {
			pic.putExtra("video_annot", extras.getString("video_annot"));
		}
		startActivity(pic);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			save();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the drawing at its own size and paints each move of the finger onto it as a line.
	 */
	private class DrawingView extends View {

		private final Canvas canvas = new Canvas(drawing);
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float lastX, lastY;

		DrawingView(Context context) {
			super(context);
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(6);
			paint.setStrokeCap(Paint.Cap.ROUND);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(drawing.getWidth(), drawing.getHeight());
		}

		@Override
		protected void onDraw(Canvas screen) {
			screen.drawBitmap(drawing, 0, 0, null);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() != MotionEvent.ACTION_DOWN) {
				canvas.drawLine(lastX, lastY, event.getX(), event.getY(), paint);
				invalidate();
			}
			lastX = event.getX();
			lastY = event.getY();
			return true;
		}
	}
}
