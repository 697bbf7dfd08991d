package com.belronor.storielle_demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Editor for a story that already exists, on add_story's layout. Without a "page" extra it edits
 * the title page (title, title colour, background colour, font size, picture, sound); with "page"
 * N it edits page N (its text, which is piece N-1 of story_text, its text colour, picture and
 * sound). Only that page's piece of the row changes; the other pieces and the page count stay.
 * Files stay where add_story keeps them: ShowAndTell-demo/<record>/ for the title page and
 * ShowAndTell-demo/<record>/<N>/ for page N. The file browsers and the recorder come back here
 * because this screen sends them from="edit".
 */
public class edit extends Activity {

	private Bundle extras;
	private String record_number;
	private SQLiteDatabase db;
	private Cursor cur;
	private EditText e_story_title;
	private EditText e_story_text;
	private TextView t_page_nr;
	private ImageView i_title;
	private ImageView b_add_page;
	private Spinner spinner;
	private LinearLayout mlayout1;
	private File noteDir;
	/**
	 * Path of this page's pic.jpg; the screen copy and the thumbnail add ".jpg" and ".PNG".
	 */
	private String uri_string;
	/**
	 * 0 on the title page, N on page N.
	 */
	private int page;
	/**
	 * The story's last page: the pages column counts the title page too.
	 */
	private int last_page;
	private float textSize;
	private String textSizeString;
	/**
	 * Swallows the spinner's first callback, as in add_story.
	 */
	private Integer flag = 0;
	private int currtentColor = Color.WHITE;
	private int currtentColor_txt = Color.BLACK;
	private int currtentColor_bar = Color.BLUE;
	/**
	 * "none" means the colour was not picked here, so the stored one is kept.
	 */
	private String col_bk = "none";
	private String col_txt = "none";
	private String col_bar = "none";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_story);
		setTitle(getString(R.string.Edit));

		extras = getIntent().getExtras();
		record_number = extras.getString("record_number");

		if (add_story.isTabletDevice(this)) {
			textSize = 23;
		} else {
			textSize = 17;
		}

		db = openOrCreateDatabase("storielle_demo.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
		cur = db.query("story", null, "_id = ?", new String[] { record_number }, null, null, null);
		cur.moveToPosition(0);

		// Columns: 2 pages, 3 title, 4 texts, 6 sound flags, 7 size, 8 text, 9 title and 10
		// background colour.
		if (!cur.isNull(2)) {
			last_page = cur.getInt(2) - 1;
		}
		if (!cur.isNull(7)) {
			textSize = cur.getFloat(7);
		}
		if (!cur.isNull(10)) {
			currtentColor = Color.parseColor(cur.getString(10));
		}
		if (!cur.isNull(8)) {
			currtentColor_txt = Color.parseColor(cur.getString(8));
		}
		if (!cur.isNull(9)) {
			currtentColor_bar = Color.parseColor(cur.getString(9));
		}
		textSizeString = "" + textSize;

		if (getIntent().hasExtra("page")) {
			page = Integer.parseInt(extras.getString("page"));
			noteDir = new File(Environment.getExternalStorageDirectory() + "/ShowAndTell-demo/"
					+ record_number + "/" + page + "/");
		} else {
			noteDir = new File(Environment.getExternalStorageDirectory() + "/ShowAndTell-demo/"
					+ record_number + "/");
		}
		uri_string = new File(noteDir, "pic.jpg").getPath();

		// A picture copied from files replaces any video on the page; a video copied from files
		// shows its first frame. Either way the page gets its screen copy and thumbnail anew.
		if ("sdcard".equals(extras.getString("from"))) {
			new File(noteDir, "letter.mp4").delete();
			makeCopies(BitmapFactory.decodeFile(uri_string));
		}
		if (getIntent().hasExtra("video")) {
			makeCopies(ThumbnailUtils.createVideoThumbnail(new File(noteDir, "letter.mp4").getPath(),
					MediaStore.Images.Thumbnails.FULL_SCREEN_KIND));
		}
		// A recorded or chosen sound is played instead of the voice: this page's flag (piece
		// "page" of the audio column) becomes "n".
		if (getIntent().hasExtra("rec")) {
			ContentValues values = new ContentValues();
			values.put("audio", replacePiece(cur.getString(6), "bubsnmq23", page, "n"));
			db.update("story", values, "_id=?", new String[] { record_number });
		}

		mlayout1 = (LinearLayout) findViewById(R.id.pics_bk1);
		mlayout1.setBackgroundColor(currtentColor);

		e_story_title = (EditText) findViewById(R.id.e_story_title);
		e_story_title.setText(cur.getString(3));
		e_story_title.setTextSize(textSize + 5);
		e_story_title.setTextColor(currtentColor_bar);
		e_story_title.setBackgroundColor(currtentColor);

		e_story_text = (EditText) findViewById(R.id.e_story_text);
		e_story_text.setTextSize(textSize);
		e_story_text.setTextColor(currtentColor_txt);
		e_story_text.setBackgroundColor(currtentColor);
		// "picture" brings back the text typed before a picker opened.
		if (page > 0) {
			if (getIntent().hasExtra("picture")) {
				e_story_text.setText(extras.getString("picture"));
			} else {
				e_story_text.setText(piece(cur.getString(4), "aubsnmq23", page - 1));
			}
		}

		t_page_nr = (TextView) findViewById(R.id.t_page_nr);
		t_page_nr.setTextColor(currtentColor_bar);
		if (page > 0) {
			t_page_nr.setText(getString(R.string.Page) + " " + page);
		} else {
			t_page_nr.setText(R.string.Title_page);
		}

		i_title = (ImageView) findViewById(R.id.i_title);
		if (new File(uri_string + ".jpg").exists()) {
			i_title.setImageURI(Uri.parse(uri_string + ".jpg"));
			i_title.setVisibility(View.VISIBLE);
		}

		ImageView b_title_color = (ImageView) findViewById(R.id.b_title_color);
		b_title_color.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new AmbilWarnaDialog(edit.this, currtentColor_bar, new AmbilWarnaDialog.OnAmbilWarnaListener() {
					public void onCancel(AmbilWarnaDialog dialog) {
					}

					public void onOk(AmbilWarnaDialog dialog, int color) {
						col_bar = "#" + Integer.toHexString(color).substring(2);
						currtentColor_bar = Color.parseColor(col_bar);
						e_story_title.setTextColor(color);
						t_page_nr.setTextColor(color);
					}
				}).show();
			}
		});

		ImageView b_text_color = (ImageView) findViewById(R.id.b_text_color);
		b_text_color.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new AmbilWarnaDialog(edit.this, currtentColor_txt, new AmbilWarnaDialog.OnAmbilWarnaListener() {
					public void onCancel(AmbilWarnaDialog dialog) {
					}

					public void onOk(AmbilWarnaDialog dialog, int color) {
						col_txt = "#" + Integer.toHexString(color).substring(2);
						currtentColor_txt = Color.parseColor(col_txt);
						e_story_text.setTextColor(color);
					}
				}).show();
			}
		});

		ImageView b_back_color = (ImageView) findViewById(R.id.b_back_color);
		b_back_color.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new AmbilWarnaDialog(edit.this, currtentColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
					public void onCancel(AmbilWarnaDialog dialog) {
					}

					public void onOk(AmbilWarnaDialog dialog, int color) {
						col_bk = "#" + Integer.toHexString(color).substring(2);
						currtentColor = Color.parseColor(col_bk);
						mlayout1.setBackgroundColor(color);
						e_story_title.setBackgroundColor(color);
						e_story_text.setBackgroundColor(color);
					}
				}).show();
			}
		});

		// The spinner starts at the stored size when planets_array holds it.
		spinner = (Spinner) findViewById(R.id.spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.planets_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		String[] sizes = getResources().getStringArray(R.array.planets_array);
		for (int i = 0; i < sizes.length; i++) {
			if (Float.parseFloat(sizes[i]) == textSize) {
				spinner.setSelection(i);
			}
		}
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (flag == 0) {
					flag = 1;
				} else {
					textSizeString = parent.getItemAtPosition(pos).toString();
					textSize = Float.parseFloat(textSizeString);
					e_story_title.setTextSize(textSize + 5);
					e_story_text.setTextSize(textSize);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		ImageView btnChange = (ImageView) findViewById(R.id.t_change_font);
		btnChange.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				spinner.performClick();
			}
		});

		// Pictures and videos come from files, as the two browsers that return here copy them.
		ImageView b_pict_gallery = (ImageView) findViewById(R.id.bb_pict_gallery);
		b_pict_gallery.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String[] items = { getString(R.string.Image_from_files), getString(R.string.Video_from_files) };
				new AlertDialog.Builder(edit.this).setTitle(getString(R.string.Select_image_or_video))
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int item) {
								if (item == 0) {
									openPicker(AndroidFileBrowser.class, uri_string);
								} else {
									openPicker(AndroidFileBrowserVideo.class, new File(noteDir, "letter.mp4").getPath());
								}
							}
						}).show();
			}
		});

		// Sounds come from files or from the recorder, both of which return here.
		ImageView b_sound_gallery = (ImageView) findViewById(R.id.bb_sound_gallery);
		b_sound_gallery.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String[] items = { getString(R.string.From_files), getString(R.string.Record_sound_now) };
				new AlertDialog.Builder(edit.this).setTitle(getString(R.string.Select_sound_clip))
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int item) {
								String path = new File(noteDir, "letter.mp3").getPath();
								if (item == 0) {
									openPicker(AndroidFileBrowserAudio.class, path);
								} else {
									openPicker(AudioRecorder.class, path);
								}
							}
						}).show();
			}
		});

		// The add-page button moves on to the next existing page; adding pages stays add_story's
		// job, so it is hidden on the last page.
		b_add_page = (ImageView) findViewById(R.id.b_add_page);
		b_add_page.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (save()) {
					Intent next = new Intent(edit.this, edit.class);
					next.putExtra("record_number", record_number);
					next.putExtra("page", Integer.toString(page + 1));
					startActivity(next);
					finish();
				}
			}
		});

		// The title page edits only the title; text pages edit only the text.
		if (page > 0) {
			e_story_title.setVisibility(View.GONE);
			b_title_color.setVisibility(View.GONE);
		} else {
			e_story_text.setVisibility(View.GONE);
			b_text_color.setVisibility(View.GONE);
		}
		if (page >= last_page) {
			b_add_page.setVisibility(View.GONE);
		}
	}

	/**
	 * Saves this page, then opens a file browser or the recorder, which copies its file to path
	 * and comes back to this page.
	 */
	private void openPicker(Class<?> picker, String path) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, getString(R.string.Please_turn_off_USB_storage), Toast.LENGTH_LONG).show();
		} else if (save()) {
			noteDir.mkdirs();
			Intent launchIntent = new Intent(this, picker);
			launchIntent.putExtra("record_number", record_number);
			launchIntent.putExtra("picture", e_story_text.getText().toString());
			if (page > 0) {
				launchIntent.putExtra("page", Integer.toString(page));
			} else {
				launchIntent.putExtra("first_page", record_number);
			}
			launchIntent.putExtra("path", path);
			launchIntent.putExtra("from", "edit");
			startActivity(launchIntent);
		}
	}

	/**
	 * Writes the title, size, picked colours and this page's text to the row. An empty title, or
	 * an empty text on a page, gives its toast and saves nothing.
	 */
	private boolean save() {
		if (e_story_title.getText().toString().equals("")) {
			Toast.makeText(this, getString(R.string.Please_add_a_title_for_the_story), Toast.LENGTH_LONG).show();
			return false;
		}
		if (page > 0 && e_story_text.getText().toString().equals("")) {
			Toast.makeText(this, getString(R.string.Please_put_some_text_on_the_page), Toast.LENGTH_LONG).show();
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("story_title", e_story_title.getText().toString());
		values.put("font_size", textSizeString);
		if (!col_bk.equals("none")) {
			values.put("back_color", col_bk);
		}
		if (!col_txt.equals("none")) {
			values.put("text_color", col_txt);
		}
		if (!col_bar.equals("none")) {
			values.put("title_color", col_bar);
		}
		if (page > 0) {
			values.put("story_text", replacePiece(cur.getString(4), "aubsnmq23", page - 1, e_story_text.getText().toString()));
		}
		db.update("story", values, "_id=?", new String[] { record_number });
		return true;
	}

	/**
	 * Piece index of a column that joins one piece a page with marker. A column without the
	 * marker is a single piece.
	 */
	private static String piece(String joined, String marker, int index) {
		List<String> pieces = Arrays.asList((joined == null ? "" : joined).split(marker, -1));
		return index < pieces.size() ? pieces.get(index) : "";
	}

	/**
	 * The joined column with piece index replaced by value, or value added after the last piece
	 * when the column has no piece at index.
	 */
	private static String replacePiece(String joined, String marker, int index, String value) {
		List<String> pieces = new ArrayList<String>(Arrays.asList((joined == null ? "" : joined).split(marker, -1)));
		if (index < pieces.size()) {
			pieces.set(index, value);
		} else {
			pieces.add(value);
		}
		StringBuilder result = new StringBuilder(pieces.get(0));
		for (int i = 1; i < pieces.size(); i++) {
			result.append(marker).append(pieces.get(i));
		}
		return result.toString();
	}

	/**
	 * Writes the screen copy (pic.jpg.jpg) and the thumbnail (pic.jpg.PNG) of a picture or video
	 * frame, sized as add_story sizes a picture from files: the longer side of the copy is a share
	 * of the screen's short side, and the thumbnail width a fraction of it.
	 */
	private void makeCopies(Bitmap bm) {
		if (bm == null) {
			Toast.makeText(this, getString(R.string.File_format_not_supported), Toast.LENGTH_LONG).show();
			return;
		}
		double med_coefficient = 0.6;
		double thumb_coefficient = 3.6;
		if (add_story.isTabletDevice(this)) {
			med_coefficient = 0.8;
			thumb_coefficient = 4.5;
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screen_dim_small = Math.min(dm.widthPixels, dm.heightPixels);
		int screen_dim_med = (int) (screen_dim_small * dm.density * med_coefficient);
		int screen_dim_thumb = (int) ((int) (screen_dim_small * dm.density) / thumb_coefficient);

		Bitmap bm_med;
		if (bm.getWidth() >= bm.getHeight()) {
			bm_med = Bitmap.createScaledBitmap(bm, screen_dim_med, bm.getHeight() * screen_dim_med / bm.getWidth(), true);
		} else {
			bm_med = Bitmap.createScaledBitmap(bm, bm.getWidth() * screen_dim_med / bm.getHeight(), screen_dim_med, true);
		}
		Bitmap bm_thumb = Bitmap.createScaledBitmap(bm, screen_dim_thumb,
				bm.getHeight() * screen_dim_thumb / bm.getWidth(), true);
		try {
			OutputStream outStream = new FileOutputStream(uri_string + ".jpg");
			bm_med.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.close();
			OutputStream outStream_thumb = new FileOutputStream(uri_string + ".PNG");
			bm_thumb.compress(Bitmap.CompressFormat.JPEG, 100, outStream_thumb);
			outStream_thumb.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back saves the page, counts one more edit of the story in extra1 (column 11) and returns to
	 * the list. edit_story opens this editor only while that count is at most 2.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (save()) {
				int edit_count = 0;
				try {
					edit_count = Integer.parseInt(cur.getString(11));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				ContentValues values = new ContentValues();
				values.put("extra1", Integer.toString(edit_count + 1));
				db.update("story", values, "_id=?", new String[] { record_number });
			}
			Intent listIntent = new Intent(this, Storielle1Activity.class);
			listIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(listIntent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cur.close();
		db.close();
	}
}
