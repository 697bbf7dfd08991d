package com.belronor.storielle_demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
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

import com.aviary.android.feather.sdk.FeatherActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

import yuku.ambilwarna.AmbilWarnaDialog;

public class add_story extends Activity implements OnInitListener {

	/**
	 * Extras of the launching intent, read throughout onCreate. The "page", "first_page",
	 * "picture", "video" and "rec" extras decide which screen is shown and which image processing
	 * runs.
	 */
	private Bundle extras;
	/**
	 * Story row _id as text. It names the story's folder under ShowAndTell-demo and is passed on
	 * to every screen this activity starts.
	 */
	private String record_number;
	/**
	 * Opened in onCreate and closed in onDestroy; every query, insert and update in this class
	 * goes through it.
	 */
	private SQLiteDatabase db;
	private EditText e_story_title;
	/**
	 * Cursor on the story row, positioned on its first row in onCreate and kept open. Add page and
	 * Back read the earlier page text (column 4) and sound flags (column 6) from it, and it is
	 * closed in onDestroy.
	 */
	private Cursor cur;
	private ImageView i_title;
	private ImageView i_speaker;
	private EditText e_story_text;
	/**
	 * Text written to the story_text column, with page texts joined by the "aubsnmq23" separator.
	 * For example, "Once" followed by "upon" is stored as "Onceaubsnmq23upon".
	 */
	protected String story_text;
	private TextView t_page_nr;
	private ImageView b_pict_gallery;
	private ImageView b_sound_gallery;
	private ImageView b_back_color;
	private ImageView b_title_color;
	private ImageView b_text_color;
	/**
	 * Files in the page folder: pic.jpg is the source image, letter.mp3 the page sound, letter.mp4
	 * the page video and pic.jpg.jpg the medium image shown on screen.
	 */
	private File out;
	private File outa;
	private File outv;
	/**
	 * Medium image path. The editor works on this file instead of pic.jpg when the page holds a
	 * video.
	 */
	private File outjpg;
	private Uri uri;
	private Uri uria;
	private Uri uriv;
	private Uri urijpg;
	private ImageView b_add_page;
	/**
	 * Name of the source image. The medium image and the thumbnail are named by appending ".jpg"
	 * and ".PNG" to its path.
	 */
	private String PicFileName = "pic.jpg";
	/**
	 * Name of the page sound file; when it exists, the speaker icon is shown.
	 */
	private String audFileName = "letter.mp3";
	String[] mFiles = null;
	String[] mFiles1 = null;
	private Spinner spinner;
	/**
	 * Value written to font_size. It is the current size without a trailing ".0" until the spinner
	 * replaces it with the chosen item text, such as "27".
	 */
	private String textSizeString;
	/**
	 * The size in float text form, such as "23.0", used only to find the spinner entry to
	 * preselect.
	 */
	private String textSizeRaw;
	/**
	 * Size in points for the page text; the title is drawn five points larger.
	 */
	private float textSize;
	/**
	 * Page folder: ShowAndTell-demo/<record>/ for the title page and
	 * ShowAndTell-demo/<record>/<page0>/ for a page. It is created with mkdirs before pickers
	 * start and again in copy().
	 */
	private File noteDir;
	/**
	 * Set to "capture" when a photo is taken, and forwarded as the picture_source extra on
	 * relaunch; null otherwise.
	 */
	private String picture_source;
	private File dst;
	/**
	 * Path form of pic.jpg. substring(6) drops the "file:/" prefix of the file URI and leaves a
	 * path that starts with two slashes, for example "//sdcard/x/pic.jpg", which still names the
	 * same absolute file. Annotating a video page appends ".jpg" to this field.
	 */
	private String uri_string;
	/**
	 * Spinner guard. It stays 0 until the first selection callback, which comes from the initial
	 * selection and is ignored so that the stored size is kept.
	 */
	private Integer flag = 0;
	private LinearLayout mlayout1;
	/**
	 * Opaque white is the page background when the row stores no colour.
	 */
	private int currtentColor = Color.WHITE;
	private int currtentColor_txt = Color.BLACK;
	private int currtentColor_bar = Color.BLUE;
	/**
	 * Colours picked in this session, as "#rrggbb". "none" means no pick was made, and the
	 * matching column is then left out of every insert and update.
	 */
	private String col_bk = "none";
	private String col_txt = "none";
	private String col_bar = "none";
	/**
	 * Holds the same path as uri_string at creation but is never reassigned, so it still names
	 * pic.jpg after annotation has changed uri_string.
	 */
	private String uri_string1;
	private MediaPlayer mp;
	/**
	 * True while letter.mp3 is playing or speech has been requested from the speaker, and the icon
	 * then shows stop. The next speaker tap, the sound dialog, Add page, Back, the end of
	 * playback, or a pause with the screen off sets it false again.
	 */
	protected boolean toggle_speaker;
	/**
	 * Base size: 23 on tablets and 17 otherwise. The page label is drawn six points smaller.
	 */
	private float fl_base;
	/**
	 * Marks a page read aloud by text-to-speech. It decides whether "y" or "n" is written as the
	 * sound flag on save, and it is passed on as the voice_flag extra.
	 */
	private boolean voice_flag;
	/**
	 * Set when a video file is chosen, so that copy() adds the "video" extra and the relaunched
	 * screen builds frames from letter.mp4.
	 */
	private boolean video_flag;
	/**
	 * 1 on the title page. On a page it is one more than the label shows; for example, page_number
	 * 3 is labelled "Page 2".
	 */
	private int page_number;
	private int record_number_int;
	private TextToSpeech mTts;
	private static final int MY_DATA_CHECK_CODE = 12334;
	private float density;
	private int screen_height;
	private int screen_width;
	/**
	 * Holds the pic_orientation extra, the EXIF orientation of a gallery pick. "1" and "6" select
	 * their own scaling branches; otherwise it stays "none".
	 */
	private String exif_present;
	/**
	 * EXIF orientation tag of the picked gallery file. It is read in onActivityResult and
	 * forwarded by copy() as pic_orientation.
	 */
	private String pic_orientation;
	/**
	 * Sizing factors for each source. A med coefficient multiplies the screen's short side by
	 * density to give the medium image's width in landscape branches and its height in portrait
	 * ones. A thumb coefficient divides the same product to give the thumbnail's width. The _spen
	 * set serves the "spen" source, the _aviary set the editor result in portrait, and the plain
	 * set everything else.
	 */
	private double med_coefficient_land_spen;
	private double thumb_coefficient_land_spen;
	private double med_coefficient_portrait_spen;
	private double thumb_coefficient_portrait_spen;
	private double med_coefficient_land_aviary;
	private double thumb_coefficient_land_aviary;
	private double med_coefficient_portrait_aviary;
	private double thumb_coefficient_portrait_aviary;

	/**
	 * Plain factors, used by the sdcard, EXIF, gallery, camera and video branches and by landscape
	 * editor results.
	 */
	private double med_coefficient_land;
	private double thumb_coefficient_land;
	private double med_coefficient_portrait;
	private double thumb_coefficient_portrait;

	private int new_picture_width;
	private int new_picture_height;
	private int new_picture_height_thumb;
	/**
	 * Folder index of the page: the "page" extra, minus one when a picture is returning, so that
	 * it matches the folder the pickers wrote into.
	 */
	private int page0;
	/**
	 * Holds a Configuration orientation value; landscape applies when no capture has set it. It is
	 * forwarded as the camera_orientation extra.
	 */
	private int currOrientation = Configuration.ORIENTATION_LANDSCAPE;
	/**
	 * Source of a returned picture, read from the "from" extra, for example "spen" or "sdcard".
	 * "none" lets the EXIF, gallery or camera branches decide.
	 */
	private String from;
	/**
	 * The medium image's fixed side in pixels, recomputed in each branch before use.
	 */
	private int screen_dim_med;
	/**
	 * The thumbnail's width in pixels, or its height for portrait video.
	 */
	private int screen_dim_thumb;
	/**
	 * Shorter screen side in pixels, the base for both the medium and the thumbnail sizes.
	 */
	private int screen_dim_small;
	private int picture_height;
	private int picture_width;

	/**
	 * Path of letter.mp3 in the same form as uri_string, handed to the sound file browser.
	 */
	private String uri_stringa;

	/**
	 * Non-null only after a recreation, because onSaveInstanceState stores "tilted". The picture
	 * and video blocks in onCreate are then skipped, so rotating the device does not rebuild the
	 * images.
	 */
	private String tilt_flag;

	/**
	 * Path of letter.mp4 in the same form, handed to the video file browser.
	 */
	private String uri_stringv;
	/**
	 * Set when a sound is picked from the playlist. copy() then adds "rec" and clears voice_flag,
	 * so a picked sound replaces speech.
	 */
	protected boolean gallery_sound;
	/**
	 * Set to "yes" when reading the audio result intent throws, which blocks the copy for that
	 * result.
	 */
	private String aud_catch;
	/**
	 * The same guard for video results.
	 */
	private String vvid_catch;

	/**
	 * Spinner position preselected from the stored size; it stays 0 when the size matches none of
	 * the listed values.
	 */
	private Integer spinnerIndex = 0;

	/**
	 * Set before a gallery image pick. copy() turns it into the picture_from_gallery extra, which
	 * selects the gallery scaling branches.
	 */
	protected boolean picture_from_gallery;

	private String debug = "start";

	/**
	 * Returns true only for an extra-large screen layout whose density is default, medium, high or
	 * extra-high. Any smaller layout, or an extra-large one with another density, returns false.
	 * The context must be an Activity, because it is cast to read the display metrics. The result
	 * selects the larger size factors in onCreate and is checked again in several scaling
	 * branches.
	 */
	static public boolean isTabletDevice(Context activityContext) {
		// Verifies if the Generalized Size of the device is XLARGE to be
		// considered a Tablet
		boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

		if (xlarge) {
			DisplayMetrics metrics = new DisplayMetrics();
			Activity activity = (Activity) activityContext;
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
					|| metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Builds the screen in a fixed order: flags and size factors first, then the story row and
	 * page number, colours and size, the page folder and file paths, the image or video processing
	 * for a returning pick, the views and their listeners, and finally the speaker, image and page
	 * label state.
	 */
	@Override
	/** Called when the activity is first created. */

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_story);
		
		// Any recreation restores "tilted" here, which blocks the one-time image and video
		// processing further down.
		if (savedInstanceState != null) {
			tilt_flag = savedInstanceState.getString("tilt_flag");
		}
		
		// Each launch starts with no speech, video, playlist sound or gallery pick; the extras
		// below may turn voice_flag on.
		voice_flag = false;
		video_flag = false;
		gallery_sound = false;
		picture_from_gallery = false;
		toggle_speaker = false;
		aud_catch = "none";
		vvid_catch = "none";
		exif_present = "none";
		from = "none";
		page_number = 0;

		// Makes the volume keys change the media volume rather than the ringer while this screen
		// is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		extras = getIntent().getExtras();

		// Worked example for a phone of 720 by 1280 pixels with density 2.0. The short side is
		// 720, so a landscape medium image is (int)(720 * 2.0 * 0.6) = 864 pixels wide and its
		// thumbnail (int)(720 * 2.0) / 3.6 = 400 pixels wide.
		if (isTabletDevice(this) == true) {
			textSize = 23;

			fl_base = 23;
			thumb_coefficient_land = 4.5;
			thumb_coefficient_portrait = 6.5;
			med_coefficient_land = 0.8;
			med_coefficient_portrait = 0.55;

			thumb_coefficient_land_aviary = 4.5;
			thumb_coefficient_portrait_aviary = 6;
			med_coefficient_land_aviary = 0.8;
			med_coefficient_portrait_aviary = 0.75;

			thumb_coefficient_land_spen = 4.5;
			thumb_coefficient_portrait_spen = 6.5;
			med_coefficient_land_spen = 0.8;
			med_coefficient_portrait_spen = 0.7;

		} else {
			textSize = 17;

			fl_base = 17;
			thumb_coefficient_land = 3.6;
			thumb_coefficient_portrait = 6;
			med_coefficient_land = 0.6;
			med_coefficient_portrait = 0.5;

			thumb_coefficient_land_aviary = 4.5;
			thumb_coefficient_portrait_aviary = 5;
			med_coefficient_land_aviary = 0.8;
			med_coefficient_portrait_aviary = 0.65;

			thumb_coefficient_land_spen = 3.6;
			thumb_coefficient_portrait_spen = 5.3;
			med_coefficient_land_spen = 0.6;
			med_coefficient_portrait_spen = 0.7;
		}

		// Creates the database file when it is missing. The tables themselves must already exist,
		// since this class only queries, inserts and updates them.
		db = this.openOrCreateDatabase("storielle_demo.db",
				SQLiteDatabase.CREATE_IF_NECESSARY, null);

		if (getIntent().hasExtra("record_number")) {
			record_number = extras.getString("record_number");
		} else {
			// Without a record_number extra, the next id comes from SQLite's sqlite_sequence row
			// for the story table, whose column 1 is seq. A stored seq of 5 gives record "6"; with
			// no such row, the record is "1".
			Cursor cur_r = db.query("sqlite_sequence", null, "name = 'story'",
					null, null, null, null);
			if (cur_r.getCount() > 0) {
				cur_r.moveToLast();
				// moveToLast takes the last matching row, and its seq plus one becomes the new id.
				record_number_int = cur_r.getInt(1) + 1;
			} else {
				record_number_int = 1;
			}
			record_number = Integer.toString(record_number_int);
			cur_r.close();
		}

		// Column indices read from this row: 2 page count, 3 title, 4 joined page text, 6 joined
		// sound flags, 7 font size, 8 text colour, 9 title colour, 10 background colour. A missing
		// row gives a count of 0.
		cur = db.query("story", null, "_id =  '" + record_number + "'", null,
				null, null, null);
		cur.moveToPosition(0);

		// The stored page count plus one. A story with pages 3 opens at page_number 4, and a new
		// or empty row opens at 1. A "page" extra overrides this further down.
		if (cur.getCount() != 0) {
			if (!cur.isNull(2)) {
				page_number = cur.getInt(2) + 1;
			} else {
				page_number = 1;
			}

		} else {
			page_number = 1;
		}

		// "rec" marks a playlist sound and clears speech, while "voice_flag" sets it. When both
		// extras are present, the later check leaves voice_flag true.
		if (getIntent().hasExtra("rec")) {
			voice_flag = false;
		}

		if (getIntent().hasExtra("voice_flag")) {
			voice_flag = true;
		}

		// nếu là bản ghi hiện tại chúng ta phải kiểm tra thiết lập hiện tại
		if (cur.getCount() != 0) {
			// Stored settings replace the defaults. Colours are parsed from the "#rrggbb" text the
			// pickers save; a null column keeps a white background, black text or a blue title.
			if (!cur.isNull(7)) {
				textSize = cur.getFloat(7);
			}
			if (cur.isNull(10)) {
				currtentColor = Color.WHITE;
			} else {
				currtentColor = Color.parseColor(cur.getString(10));
			}
			if (cur.isNull(8)) {
				currtentColor_txt = Color.BLACK;
			} else {
				currtentColor_txt = Color.parseColor(cur.getString(8));
			}
			if (cur.isNull(9)) {
				currtentColor_bar = Color.BLUE;
			} else {
				currtentColor_bar = Color.parseColor(cur.getString(9));
			}

		}

		// A float always prints with a fractional part, so 23f becomes "23.0", saved as "23". This
		// is the font_size value saved until the spinner replaces it with the item text.
		textSizeString = "" + textSize;
		textSizeString = textSizeString.replace(".0", "");
		// Kept with its ".0", because the index match below compares against strings of that form.
		textSizeRaw = "" + textSize;

		t_page_nr = (TextView) findViewById(R.id.t_page_nr);

		b_text_color = (ImageView) findViewById(R.id.b_text_color);
		// The picker opens at the current text colour; cancelling it leaves everything unchanged.
		b_text_color.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(add_story.this,
						currtentColor_txt,
						new AmbilWarnaDialog.OnAmbilWarnaListener() {
							@Override
							public void onCancel(AmbilWarnaDialog dialog) {
							}

							@Override
							public void onOk(AmbilWarnaDialog dialog, int color) {
								// Drops the two alpha digits of the picked ARGB value: 0xFF336699
								// gives "ff336699" and therefore "#336699".
								col_txt = "#"
										+ Integer.toHexString(color)
												.substring(2);
								e_story_text.setTextColor(color);
								// Parsed back so that the next picker opens at the colour just
								// chosen.
								currtentColor_txt = Color.parseColor(col_txt);
							}

						});

				dialog.show();
			}
		});

		b_title_color = (ImageView) findViewById(R.id.b_title_color);
		// The title colour also tints the page number label, and it is stored as title_color.
		b_title_color.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(add_story.this,
						currtentColor_bar,
						new AmbilWarnaDialog.OnAmbilWarnaListener() {
							@Override
							public void onCancel(AmbilWarnaDialog dialog) {
							}

							@Override
							public void onOk(AmbilWarnaDialog dialog, int color) {
								col_bar = "#"
										+ Integer.toHexString(color)
												.substring(2);
								e_story_title.setTextColor(color);
								// The page label keeps the title colour so that both read as one
								// header.
								t_page_nr.setTextColor(color);
								currtentColor_bar = Color.parseColor(col_bar);
							}

						});

				dialog.show();
			}
		});
		mlayout1 = (LinearLayout) findViewById(R.id.pics_bk1);
		mlayout1.setBackgroundColor(currtentColor);
		b_back_color = (ImageView) findViewById(R.id.b_back_color);

		// The background colour is applied to the layout and to both text fields so the page reads
		// as one surface; it is stored as back_color.
		b_back_color.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(add_story.this,
						currtentColor,
						new AmbilWarnaDialog.OnAmbilWarnaListener() {
							@Override
							public void onCancel(AmbilWarnaDialog dialog) {
							}

							@Override
							public void onOk(AmbilWarnaDialog dialog, int color) {
								mlayout1.setBackgroundColor(color);
								e_story_title.setBackgroundColor(color);
								e_story_text.setBackgroundColor(color);
								col_bk = "#"
										+ Integer.toHexString(color)
												.substring(2);
								currtentColor = Color.parseColor(col_bk);
							}

						});

				dialog.show();
			}
		});

		// Maps the stored size to a spinner position. The positions must follow the item order of
		// R.array.planets_array, because the spinner listener reads the item text back as the
		// size. For example, a stored 27.0 selects position 4.
		if (textSizeRaw.equals("15.0"))
			spinnerIndex = 0;
		;
		if (textSizeRaw.equals("17.0"))
			spinnerIndex = 1;
		;
		if (textSizeRaw.equals("19.0"))
			spinnerIndex = 2;
		;
		if (textSizeRaw.equals("23.0"))
			spinnerIndex = 3;
		;
		if (textSizeRaw.equals("27.0"))
			spinnerIndex = 4;
		;
		if (textSizeRaw.equals("31.0"))
			spinnerIndex = 5;
		;
		if (textSizeRaw.equals("35.0"))
			spinnerIndex = 6;
		;
		if (textSizeRaw.equals("39.0"))
			spinnerIndex = 7;
		;
		if (textSizeRaw.equals("43.0"))
			spinnerIndex = 8;
		;
		if (textSizeRaw.equals("47.0"))
			spinnerIndex = 9;
		;
		if (textSizeRaw.equals("51.0"))
			spinnerIndex = 10;
		;

		// The spinner items come from R.array.planets_array, and each item's text is parsed as a
		// size.
		spinner = (Spinner) findViewById(R.id.spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.planets_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// The selection is set before the listener is attached, and flag still skips the first
		// callback the spinner delivers.
		spinner.setSelection(spinnerIndex);
		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

		ImageView btnChange = (ImageView) findViewById(R.id.t_change_font);
		btnChange.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The font image only opens the spinner's dropdown.
				spinner.performClick();
			}
		});

		// Any screen opened with a "page" extra gets the step title.
		if (getIntent().hasExtra("page")) {
			setTitle(getString(R.string.Add_a_step));

			page_number = Integer.parseInt(extras.getString("page")) + 1;

		}

		// A "page" extra numbers the screen and picks its folder. Opened by Add page with page
		// "3", the screen gets page_number 4 and folder 3. When a picture returns, the extra holds
		// the page's own page_number and a "picture" extra is present, so both values drop by one:
		// page "4" gives page_number 4 and folder 3 again.
		if (getIntent().hasExtra("page")) {
			page_number = Integer.parseInt(extras.getString("page")) + 1;
			page0 = Integer.parseInt(extras.getString("page"));
			if (getIntent().hasExtra("picture")) {
				page0 = page0 - 1;
				page_number = page_number - 1;
				// The doubled slash after the storage root names the same directory as the branch
				// below.
				noteDir = new File(Environment.getExternalStorageDirectory() + "//ShowAndTell-demo/"
								+record_number+"/"+page0+"/" );
			} else {
						noteDir = new File(Environment
								.getExternalStorageDirectory()
								+ "/ShowAndTell-demo/"
								+ record_number
								+ "/" + page0 + "/");
			}
		} else {
			// The title page keeps its media directly in the story folder.
			noteDir = new File(Environment.getExternalStorageDirectory()
					+ "/ShowAndTell-demo/" + record_number + "/");
		}

		// Every path below is derived from noteDir, so noteDir must be settled before this point.
		out = new File(noteDir, PicFileName);
		outa = new File(noteDir, audFileName);
		outv = new File(noteDir, "letter.mp4");
		// The medium image is pic.jpg with ".jpg" appended, that is pic.jpg.jpg; the thumbnail
		// adds ".PNG" in the same way.
		outjpg = new File(noteDir, PicFileName + ".jpg");
		uri = Uri.fromFile(out);
		uria = Uri.fromFile(outa);
		uriv = Uri.fromFile(outv);
		urijpg = Uri.fromFile(outjpg);
		// uri_string and uri_string1 start out equal.
		uri_string = uri.toString();
		uri_string = uri_string.substring(6);
		uri_string1 = uri.toString();
		uri_string1 = uri_string1.substring(6);

		// The sound and video paths are built the same way, and pickers and file browsers receive
		// them as the "path" extra.
		uri_stringa = uria.toString();
		uri_stringa = uri_stringa.substring(6);

		uri_stringv = uriv.toString();
		uri_stringv = uri_stringv.substring(6);

		// The display size and density feed the size factors. They change on rotation, but
		// tilt_flag prevents reprocessing then.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		screen_height = dm.heightPixels;
		screen_width = dm.widthPixels;

		density = dm.density;

		// The shorter side is used so that sizes do not depend on the current orientation.
		if (screen_width < screen_height) {
			screen_dim_small = screen_width;
		} else {
			screen_dim_small = screen_height;
		}

		// Runs only for a returning picture: a "picture" extra with non-null text, no "rec" or
		// "video" extra, and no recreation. The "picture" extra carries the page text as well as
		// marking the return.
		if (getIntent().hasExtra("picture") && !getIntent().hasExtra("rec")
				&& !getIntent().hasExtra("video")
				&& extras.getString("picture") != null && tilt_flag == null) {
			Bitmap bm = null;

			try {
				// Reads only the bounds first. It then decodes at full size up to 2000 pixels per
				// side, at half size up to 4000, and at a quarter beyond that, so a 3000 by 2000
				// image decodes as 1500 by 1000. Any failure leaves bm null, and nothing is
				// written.
				BitmapFactory.Options options_temp = new BitmapFactory.Options();
				options_temp.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(uri_string, options_temp);

				if (options_temp.outWidth <= 2000
						&& options_temp.outHeight <= 2000) {
					bm = BitmapFactory.decodeFile(uri_string);
				} else if (options_temp.outWidth <= 4000
						&& options_temp.outHeight <= 4000) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					bm = BitmapFactory.decodeFile(uri_string, options);
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 4;
					bm = BitmapFactory.decodeFile(uri_string, options);
				}
			} catch (Exception ex) {
			}

			// For an annotated video frame, the medium image itself becomes the source and
			// replaces the decode above.
			if (getIntent().hasExtra("video_annot")) {
				try {
					bm = BitmapFactory.decodeFile(uri_string + ".jpg");

				} catch (Exception e) {

					e.printStackTrace();
				}
			}

			// The orientation and source extras are read only here, to choose the scaling branch.
			if (extras.getString("pic_orientation") != null) {
				exif_present = extras.getString("pic_orientation");
			}
			if (extras.getString("from") != null) {
				from = extras.getString("from");
			}

			Bitmap bm_med = null;
			Bitmap bm_thumb = null;

			// Each branch writes a medium JPEG to pic.jpg.jpg and a thumbnail to pic.jpg.PNG,
			// overwriting earlier ones. The thumbnail keeps the .PNG name while holding JPEG data,
			// which decodeFile reads by content.
			if (bm != null) {

				if (from.equals("spen")) {

					try {
						if (!getIntent().hasExtra("video_annot")) {
							// Deleting letter.mp4 turns a video page back into a picture page. The
							// speaker and sound views are set again from the files near the end of
							// onCreate.
							if (outv.delete()) {
								b_sound_gallery
										.setVisibility(ImageView.VISIBLE);

								i_speaker.setImageResource(R.drawable.speaker);
								i_speaker.setVisibility(ImageView.GONE);
							}
						}
					} catch (Exception e) {

					}

					// A width at least equal to the height counts as landscape, so a square
					// picture takes this branch.
					if (bm.getWidth() >= bm.getHeight()) {

												debug = "spen landscape";

						// In landscape the medium width is fixed and the height keeps the aspect
						// ratio. With screen_dim_med 864, a 1600 by 1200 picture becomes 864 by
						// 648; with a thumbnail width of 400, the thumbnail becomes 400 by 300.
						screen_dim_med = (int) (screen_dim_small * density * med_coefficient_land_spen);
						// The inner cast truncates the product before the division: (int)(720 *
						// 2.0) / 3.6 = 1440 / 3.6 = 400.
						screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land_spen);

						picture_width = bm.getWidth();
						picture_height = bm.getHeight();

						new_picture_height = (picture_height * screen_dim_med)
								/ picture_width;
						new_picture_height_thumb = (picture_height * screen_dim_thumb)
								/ picture_width;
						
						try {
							bm_med = Bitmap.createScaledBitmap(bm,
									screen_dim_med, new_picture_height, true);
						} catch (Exception e1) {
						}
						try {
							bm_thumb = Bitmap.createScaledBitmap(bm,
									screen_dim_thumb, new_picture_height_thumb,
									true);
						} catch (Exception e1) {
						}

						File file;
						file = new File(uri_string + ".jpg");
						OutputStream outStream = null;

						try {
							outStream = new FileOutputStream(file);
							try {
								// Written at quality 100. If scaling failed, bm_med is null and
								// compress throws into the empty catch, but the stream is still
								// flushed and closed, so the file ends up empty.
								bm_med.compress(Bitmap.CompressFormat.JPEG,
										100, outStream);
							} catch (Exception e) {
							}
							;
							outStream.flush();
							outStream.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}

						File file_thumb;
						file_thumb = new File(uri_string + ".PNG");
						OutputStream outStream_thumb = null;

						try {

							outStream_thumb = new FileOutputStream(file_thumb);
							try {
								bm_thumb.compress(
										Bitmap.CompressFormat.JPEG, 100,
										outStream_thumb);
							} catch (Exception e) {
							}
							;
							outStream_thumb.flush();
							outStream_thumb.close();

						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}
					} else {

						debug = "sdcard portrait";

						// In portrait the medium height is fixed and the width keeps the ratio.
						// The thumbnail is still sized by width, so a 1200 by 1600 picture with a
						// thumbnail width of 400 gives a 400 by 533 thumbnail.
						screen_dim_med = (int) (screen_dim_small * density * med_coefficient_portrait_spen);
						screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_portrait_spen);
						picture_width = bm.getWidth();
						picture_height = bm.getHeight();

						// On the phone, (int)(1440 * 0.7) = 1008 is the medium height, and a 1200
						// by 1600 picture gets width 1200 * 1008 / 1600 = 756.
						new_picture_width = (picture_width * screen_dim_med)
								/ picture_height;
						new_picture_height_thumb = (picture_height * screen_dim_thumb)
								/ picture_width;
						
						
						try {
							bm_med = Bitmap.createScaledBitmap(bm,
									new_picture_width, screen_dim_med, true);
						} catch (Exception e1) {
						}
						try {
							bm_thumb = Bitmap.createScaledBitmap(bm,
									screen_dim_thumb, new_picture_height_thumb,
									true);
						} catch (Exception e1) {
						}

						File file;
						file = new File(uri_string + ".jpg");
						OutputStream outStream = null;

						try {
							outStream = new FileOutputStream(file);

							try {
								bm_med.compress(Bitmap.CompressFormat.JPEG,
										100, outStream);
							} catch (Exception e) {
							}
							;
							outStream.flush();
							outStream.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}

						File file_thumb;
						file_thumb = new File(uri_string + ".PNG");
						OutputStream outStream_thumb = null;

						try {
							outStream_thumb = new FileOutputStream(file_thumb);
							try {
								bm_thumb.compress(
										Bitmap.CompressFormat.JPEG, 100,
										outStream_thumb);
							} catch (Exception e) {
							}
							;
							outStream_thumb.flush();
							outStream_thumb.close();

						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}
					}

				}

				else if (from.equals("sdcard")) {
					// Same steps as the spen case, but with the plain factors, and letter.mp4 is
					// deleted without the annotation exception.
					try {
						if (outv.delete()) {
							b_sound_gallery.setVisibility(ImageView.VISIBLE);

							i_speaker.setImageResource(R.drawable.speaker);
							i_speaker.setVisibility(ImageView.GONE);
						}
					} catch (Exception e) {

					}

					if (bm.getWidth() >= bm.getHeight()) {

												debug = "sdcard landscape";

						screen_dim_med = (int) (screen_dim_small * density * med_coefficient_land);

						if (isTabletDevice(this)) {
							screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
						} else {
							screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
						}

						picture_width = bm.getWidth();
						picture_height = bm.getHeight();
						
						new_picture_height = (picture_height * screen_dim_med)
								/ picture_width;
						new_picture_height_thumb = (picture_height * screen_dim_thumb)
								/ picture_width;
						


						try {
							bm_med = Bitmap.createScaledBitmap(bm,
									screen_dim_med, new_picture_height, true);
						} catch (Exception e1) {
						}
						try {
							bm_thumb = Bitmap.createScaledBitmap(bm,
									screen_dim_thumb, new_picture_height_thumb,
									true);
						} catch (Exception e1) {
						}

						File file;
						file = new File(uri_string + ".jpg");
						OutputStream outStream = null;

						try {
							outStream = new FileOutputStream(file);
							try {
								bm_med.compress(Bitmap.CompressFormat.JPEG,
										100, outStream);
							} catch (Exception e) {
							}
							;
							outStream.flush();
							outStream.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}

						File file_thumb;
						file_thumb = new File(uri_string + ".PNG");
						OutputStream outStream_thumb = null;

						try {

							outStream_thumb = new FileOutputStream(file_thumb);
							try {
								bm_thumb.compress(
										Bitmap.CompressFormat.JPEG, 100,
										outStream_thumb);
							} catch (Exception e) {
							}
							;
							outStream_thumb.flush();
							outStream_thumb.close();

						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}

					} else {

						debug = "sdcard portrait";

						screen_dim_med = (int) (screen_dim_small * density * med_coefficient_land);

						if (isTabletDevice(this)) {
							screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
						} else {
							screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
						}

						picture_width = bm.getWidth();
						picture_height = bm.getHeight();
						
						
						new_picture_width = (picture_width * screen_dim_med)
								/ picture_height;
						new_picture_height_thumb = (picture_height * screen_dim_thumb)
								/ picture_width;
						
						
						try {
							bm_med = Bitmap.createScaledBitmap(bm,
									new_picture_width, screen_dim_med, true);
						} catch (Exception e1) {
						}
						try {
							bm_thumb = Bitmap.createScaledBitmap(bm,
									screen_dim_thumb, new_picture_height_thumb,
									true);
						} catch (Exception e1) {
						}

						File file;
						file = new File(uri_string + ".jpg");
						OutputStream outStream = null;

						try {
							outStream = new FileOutputStream(file);

							try {
								bm_med.compress(Bitmap.CompressFormat.JPEG,
										100, outStream);
							} catch (Exception e) {
							}
							;
							outStream.flush();
							outStream.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}

						File file_thumb;
						file_thumb = new File(uri_string + ".PNG");
						OutputStream outStream_thumb = null;

						try {
							outStream_thumb = new FileOutputStream(file_thumb);

							try {
								bm_thumb.compress(
										Bitmap.CompressFormat.JPEG, 100,
										outStream_thumb);
							} catch (Exception e) {
							}
							;
							outStream_thumb.flush();
							outStream_thumb.close();

						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}

					}

				}

				else if (exif_present.equals("1")) {

					// EXIF orientation "1" is the normal upright orientation, so the picture is
					// scaled by its own shape without rotation.
					if (bm.getWidth() >= bm.getHeight()) {

												debug = "gallery exif landscape";

						screen_dim_med = (int) (screen_dim_small * density * med_coefficient_land);
						screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);

						picture_width = bm.getWidth();
						picture_height = bm.getHeight();
						new_picture_height = (picture_height * screen_dim_med)
								/ picture_width;
						new_picture_height_thumb = (picture_height * screen_dim_thumb)
								/ picture_width;
						
						
						try {
							bm_med = Bitmap.createScaledBitmap(bm,
									screen_dim_med, new_picture_height, true);
						} catch (Exception e1) {
						}
						try {
							bm_thumb = Bitmap.createScaledBitmap(bm,
									screen_dim_thumb, new_picture_height_thumb,
									true);
						} catch (Exception e1) {
						}
						;

						File file;
						file = new File(uri_string + ".jpg");
						OutputStream outStream = null;

						try {

							outStream = new FileOutputStream(file);
							try {
								bm_med.compress(Bitmap.CompressFormat.JPEG,
										100, outStream);
							} catch (Exception e) {
							}
							;
							outStream.flush();
							outStream.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}

						File file_thumb;
						file_thumb = new File(uri_string + ".PNG");
						OutputStream outStream_thumb = null;

						try {

							outStream_thumb = new FileOutputStream(file_thumb);
							try {
								bm_thumb.compress(
										Bitmap.CompressFormat.JPEG, 100,
										outStream_thumb);
							} catch (Exception e) {
							}
							;
							outStream_thumb.flush();
							outStream_thumb.close();

						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}
					} else {

						debug = "gallery exif portrait ???????";

						screen_dim_med = (int) (screen_dim_small * density * med_coefficient_land);

						if (isTabletDevice(this)) {
							screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
						} else {
							screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
						}

						picture_width = bm.getWidth();
						picture_height = bm.getHeight();

						new_picture_width = (picture_width * screen_dim_med)
								/ picture_height;
						new_picture_height_thumb = (picture_height * screen_dim_thumb)
								/ picture_width;
						
						
						try {
							bm_med = Bitmap.createScaledBitmap(bm,
									new_picture_width, screen_dim_med, true);
						} catch (Exception e1) {
						}

						try {
							bm_thumb = Bitmap.createScaledBitmap(bm,
									screen_dim_thumb, new_picture_height_thumb,
									true);
						} catch (Exception e1) {
						}
						;

						File file;
						file = new File(uri_string + ".jpg");
						OutputStream outStream = null;
						try {

							outStream = new FileOutputStream(file);
							try {
								bm_med.compress(Bitmap.CompressFormat.JPEG,
										100, outStream);
							} catch (Exception e) {
							}
							;
							outStream.flush();
							outStream.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}

						File file_thumb;
						file_thumb = new File(uri_string + ".PNG");
						OutputStream outStream_thumb = null;

						try {

							outStream_thumb = new FileOutputStream(file_thumb);
							try {
								bm_thumb.compress(
										Bitmap.CompressFormat.JPEG, 100,
										outStream_thumb);
							} catch (Exception e) {
							}
							;
							outStream_thumb.flush();
							outStream_thumb.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}

					}
				}

				else if (exif_present.equals("6")) {

					// EXIF orientation "6" means the stored pixels must turn 90 degrees clockwise
					// to stand upright, so both images are scaled in their stored shape and then
					// rotated. With a medium size of 720 on the phone, a stored 1600 by 1200
					// picture scales to 960 by 720 and turns to 720 by 960. Its thumbnail scales
					// to 400 by 300 and turns to 300 by 400.
					debug = "gallery exif portrait";

					screen_dim_med = (int) (screen_dim_small * density * med_coefficient_portrait);

					if (isTabletDevice(this)) {
						screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
					} else {
						screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
					}
					
					picture_width = bm.getWidth();
					picture_height = bm.getHeight();
					// One rotation matrix is shared by both images.
					Matrix matrix1 = new Matrix();
					matrix1.postRotate(90);

					new_picture_width = (picture_width * screen_dim_med)
							/ picture_height;
					new_picture_height_thumb = (picture_height * screen_dim_thumb)
							/ picture_width;

					try {
						bm_med = Bitmap.createScaledBitmap(bm,
								new_picture_width, screen_dim_med, true);
					} catch (Exception e1) {
					}

					// The rotation copies the whole scaled bitmap, so the width and height given
					// here must equal the sizes just passed to createScaledBitmap.
					bm_med = Bitmap.createBitmap(bm_med, 0, 0,
							new_picture_width, screen_dim_med, matrix1, true);

					try {
						bm_thumb = Bitmap.createScaledBitmap(bm,
								screen_dim_thumb, new_picture_height_thumb,
								true);
					} catch (Exception e1) {
					}
					;

					// The thumbnail is turned the same way, so its stored width becomes
					// new_picture_height_thumb.
					bm_thumb = Bitmap.createBitmap(bm_thumb, 0, 0,
							screen_dim_thumb, new_picture_height_thumb,
							matrix1, true);

					{

						File file;
						file = new File(uri_string + ".jpg");
						OutputStream outStream = null;

						try {

							outStream = new FileOutputStream(file);
							try {
								bm_med.compress(Bitmap.CompressFormat.JPEG,
										100, outStream);
							} catch (Exception e) {
							}
							;
							outStream.flush();
							outStream.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}

						File file_thumb;
						file_thumb = new File(uri_string + ".PNG");
						OutputStream outStream_thumb = null;

						try {

							outStream_thumb = new FileOutputStream(file_thumb);
							try {
								bm_thumb.compress(
										Bitmap.CompressFormat.JPEG, 100,
										outStream_thumb);
							} catch (Exception e) {
							}
							;
							outStream_thumb.flush();
							outStream_thumb.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}
					}

				}

				else if (getIntent().hasExtra("picture_from_gallery")) {

					// A gallery pick without EXIF "1" or "6" is sized by its pixel shape alone and
					// is not rotated.
					if (bm.getWidth() >= bm.getHeight()) {

												debug = "gallery no exif landscape";

						screen_dim_med = (int) (screen_dim_small * density * med_coefficient_land);

						if (isTabletDevice(this)) {
							screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
						} else {
							screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
						}

						picture_width = bm.getWidth();
						picture_height = bm.getHeight();

						new_picture_height = (picture_height * screen_dim_med)
								/ picture_width;
						new_picture_height_thumb = (picture_height * screen_dim_thumb)
								/ picture_width;

						try {
							bm_med = Bitmap.createScaledBitmap(bm,
									screen_dim_med, new_picture_height, true);
						} catch (Exception e1) {
						}
						;
						try {
							bm_thumb = Bitmap.createScaledBitmap(bm,
									screen_dim_thumb, new_picture_height_thumb,
									true);
						} catch (Exception e1) {
						}
						;

						File file;
						file = new File(uri_string + ".jpg");
						OutputStream outStream = null;

						try {

							outStream = new FileOutputStream(file);
							try {
								bm_med.compress(Bitmap.CompressFormat.JPEG,
										100, outStream);
							} catch (Exception e) {
							}
							;
							outStream.flush();
							outStream.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}

						File file_thumb;
						file_thumb = new File(uri_string + ".PNG");
						OutputStream outStream_thumb = null;

						try {

							outStream_thumb = new FileOutputStream(file_thumb);
							try {
								bm_thumb.compress(
										Bitmap.CompressFormat.JPEG, 100,
										outStream_thumb);
							} catch (Exception e) {
							}
							;
							outStream_thumb.flush();
							outStream_thumb.close();

						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}

					} else {

						debug = "gallery no exif portrait";

						// Gallery portrait takes both sizes from the portrait factors. On the 720
						// pixel phone the medium image is 720 pixels high and the thumbnail 1440 /
						// 6 = 240 pixels wide.
						screen_dim_med = (int) (screen_dim_small * density * med_coefficient_portrait);

						if (isTabletDevice(this)) {
							screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_portrait);
						} else {
							screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_portrait);
						}

						picture_width = bm.getWidth();
						picture_height = bm.getHeight();

						new_picture_width = (picture_width * screen_dim_med)
								/ picture_height;
						new_picture_height_thumb = (picture_height * screen_dim_thumb)
								/ picture_width;
						
						try {
							bm_med = Bitmap.createScaledBitmap(bm,
									new_picture_width, screen_dim_med, true);
						} catch (Exception e1) {
						}

						try {
							bm_thumb = Bitmap.createScaledBitmap(bm,
									screen_dim_thumb, new_picture_height_thumb,
									true);
						} catch (Exception e1) {
						}
						
						

						File file;
						file = new File(uri_string + ".jpg");
						OutputStream outStream = null;

						try {

							outStream = new FileOutputStream(file);

							try {
								bm_med.compress(Bitmap.CompressFormat.JPEG,
										100, outStream);
							} catch (Exception e) {
							}
							;
							outStream.flush();
							outStream.close();
						} catch (FileNotFoundException e) {

						} catch (IOException e) {
						}

						File file_thumb;
						file_thumb = new File(uri_string + ".PNG");
						OutputStream outStream_thumb = null;

						try {

							outStream_thumb = new FileOutputStream(file_thumb);
							try {
								bm_thumb.compress(
										Bitmap.CompressFormat.JPEG, 100,
										outStream_thumb);
							} catch (Exception e) {
							}
							;
							outStream_thumb.flush();
							outStream_thumb.close();

						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}
						}
				} 

				else if (extras.getString("camera_orientation").equals("2")) {

					// Reached by camera captures and by other returns without a source, EXIF or
					// gallery mark. camera_orientation carries the Configuration orientation at
					// capture time, and "2" (landscape) needs no rotation.
					debug = "camera landscape"
							+ extras.getString("camera_orientation");

					
					screen_dim_med = (int) (screen_dim_small * density * med_coefficient_land);
					screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
				

					picture_width = bm.getWidth();
					picture_height = bm.getHeight();
					
					new_picture_height = (picture_height * screen_dim_med)
							/ picture_width;
					new_picture_height_thumb = (picture_height * screen_dim_thumb)
							/ picture_width;
					

					try {
						bm_med = Bitmap.createScaledBitmap(bm, screen_dim_med,
								new_picture_height, true);
					} catch (Exception e1) {
					}
					
					
					try {
						bm_thumb = Bitmap.createScaledBitmap(bm,
								screen_dim_thumb, new_picture_height_thumb,
								true);
					} catch (Exception e1) {
					}
					

					File file;
					file = new File(uri_string + ".jpg");
					OutputStream outStream = null;

					try {

						outStream = new FileOutputStream(file);

						try {
							bm_med.compress(Bitmap.CompressFormat.JPEG, 100,
									outStream);
						} catch (Exception e) {
						}
						;
						outStream.flush();
						outStream.close();
					} catch (FileNotFoundException e) {

					} catch (IOException e) {
					}

					File file_thumb;
					file_thumb = new File(uri_string + ".PNG");
					OutputStream outStream_thumb = null;

					try {

						outStream_thumb = new FileOutputStream(file_thumb);
						try {
							bm_thumb.compress(Bitmap.CompressFormat.JPEG,
									100, outStream_thumb);
						} catch (Exception e) {
						}
						;
						outStream_thumb.flush();
						outStream_thumb.close();

					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
				}

				else if (extras.getString("camera_orientation").equals("1")) { 

					// "1" is portrait: the picture is scaled in its stored shape and then turned
					// 90 degrees.
					debug = "camera portrait reversed.."
							+ extras.getString("camera_orientation");

					screen_dim_med = (int) (screen_dim_small * density * med_coefficient_portrait);
					if (isTabletDevice(this)) {
						screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
					} else {
						screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
					}

					picture_width = bm.getWidth();
					picture_height = bm.getHeight();
					
					new_picture_width = (picture_width * screen_dim_med)
							/ picture_height;
					new_picture_height_thumb = (picture_height * screen_dim_thumb)
							/ picture_width;
					
					
					Matrix matrix1 = new Matrix();
					matrix1.postRotate(90);

					try {
						bm_med = Bitmap.createScaledBitmap(bm,
								new_picture_width, screen_dim_med, true);
					} catch (Exception e1) {
					}

					bm_med = Bitmap.createBitmap(bm_med, 0, 0,
							new_picture_width, screen_dim_med, matrix1, true);

					try {
						bm_thumb = Bitmap.createScaledBitmap(bm,
								screen_dim_thumb, new_picture_height_thumb,
								true);
					} catch (Exception e1) {
					}
					
					

					bm_thumb = Bitmap.createBitmap(bm_thumb, 0, 0,
							screen_dim_thumb, new_picture_height_thumb,
							matrix1, true);
					File file;
					file = new File(uri_string + ".jpg");
					OutputStream outStream = null;

					try {

						outStream = new FileOutputStream(file);
						try {
							bm_med.compress(Bitmap.CompressFormat.JPEG, 100,
									outStream);
						} catch (Exception e) {
						}
						;
						outStream.flush();
						outStream.close();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}

					File file_thumb;
					file_thumb = new File(uri_string + ".PNG");
					OutputStream outStream_thumb = null;

					try {

						outStream_thumb = new FileOutputStream(file_thumb);
						try {
							bm_thumb.compress(Bitmap.CompressFormat.JPEG,
									100, outStream_thumb);
						} catch (Exception e) {
						}
						;
						outStream_thumb.flush();
						outStream_thumb.close();

					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
				}
				
				else {

					// Any other value, including "0" for undefined, turns the picture 270 degrees
					// instead.
					debug = "camera portrait.."
							+ extras.getString("camera_orientation");

					screen_dim_med = (int) (screen_dim_small * density * med_coefficient_portrait);

					if (isTabletDevice(this)) {
						screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
					} else {
						screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
					}
					
					picture_width = bm.getWidth();
					picture_height = bm.getHeight();
					
					
					new_picture_width = (picture_width * screen_dim_med)
							/ picture_height;
					new_picture_height_thumb = (picture_height * screen_dim_thumb)
							/ picture_width;
					
					
					Matrix matrix1 = new Matrix();
					// 270 degrees is a quarter turn counter-clockwise, the opposite of the "1"
					// case.
					matrix1.postRotate(270);
					try {
						bm_med = Bitmap.createScaledBitmap(bm,
								new_picture_width, screen_dim_med, true);
					} catch (Exception e1) {
					}

					bm_med = Bitmap.createBitmap(bm_med, 0, 0,
							new_picture_width, screen_dim_med, matrix1, true);

					try {
						bm_thumb = Bitmap.createScaledBitmap(bm,
								screen_dim_thumb, new_picture_height_thumb,
								true);
					} catch (Exception e1) {
					}

					bm_thumb = Bitmap.createBitmap(bm_thumb, 0, 0,
							screen_dim_thumb, new_picture_height_thumb,
							matrix1, true);
					File file;
					file = new File(uri_string + ".jpg");
					OutputStream outStream = null;

					try {

						outStream = new FileOutputStream(file);
						try {
							bm_med.compress(Bitmap.CompressFormat.JPEG, 100,
									outStream);
						} catch (Exception e) {
						}
						;
						outStream.flush();
						outStream.close();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}

					
					
					
					
					File file_thumb;
					file_thumb = new File(uri_string + ".PNG");
					OutputStream outStream_thumb = null;

					try {

						outStream_thumb = new FileOutputStream(file_thumb);
						try {
							bm_thumb.compress(Bitmap.CompressFormat.JPEG,
									100, outStream_thumb);
						} catch (Exception e) {
						}
						;
						outStream_thumb.flush();
						outStream_thumb.close();

					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}

				}

				// Frees all three bitmaps once the files have been written.
				bm.recycle();
				bm_med.recycle();
				bm_thumb.recycle();

				}

		}
		// Build the preview and thumbnail images from the selected video
		if (getIntent().hasExtra("video") && tilt_flag == null) {

			// The video is read from letter.mp4 in this page's folder.
			File big_version;
			big_version = new File(noteDir, "letter.mp4");
			String big_version_path = big_version.getPath();

			// A video's frames get the same file names as a picture, so the page shows the frame
			// like one. Only the existence of letter.mp4 marks the page as a video page. A video from
			// AndroidFileBrowserVideo comes without camera_orientation and counts as landscape, the
			// value copy() passes when no capture set it.
			if (extras.getString("camera_orientation", "2").equals("2")) {

				// Landscape video: the medium width and the thumbnail width are fixed, and the
				// heights follow the full frame's ratio.
				debug = "video landscape"
						+ extras.getString("camera_orientation");

				screen_dim_med = (int) (screen_dim_small * density * med_coefficient_land);

				if (isTabletDevice(this)) {
					screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
				} else {
					screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
				}

				// A missing or empty letter.mp4 has length 0, and the unsupported-format toast is
				// shown instead.
				if (big_version.length() != 0) {
					Bitmap bmv;

					// The full-screen frame becomes the medium image. The thumbnail height is
					// computed from the full frame's ratio, so both images share one aspect ratio.
					bmv = ThumbnailUtils.createVideoThumbnail(big_version_path,
							MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);

					picture_width = bmv.getWidth();
					picture_height = bmv.getHeight();
					new_picture_height = (picture_height * screen_dim_med)
							/ picture_width;
					new_picture_height_thumb = (picture_height * screen_dim_thumb)
							/ picture_width;
					
					try {
						bmv = Bitmap.createScaledBitmap(bmv, screen_dim_med,
								new_picture_height, true);
					} catch (Exception e1) {
					}
					Bitmap bmv_thumb;

					// The mini frame is the source for the thumbnail.
					bmv_thumb = ThumbnailUtils.createVideoThumbnail(
							big_version_path,
							MediaStore.Images.Thumbnails.MINI_KIND);

					// If scaling fails, the unscaled mini frame is kept and written as the
					// thumbnail.
					try {
						bmv_thumb = Bitmap.createScaledBitmap(bmv_thumb,
								screen_dim_thumb, new_picture_height_thumb,
								true);
					} catch (Exception e1) {
					}
					
					
					File file;
					file = new File(noteDir, "pic.jpg.jpg");
					OutputStream outStream = null;

					try {

						outStream = new FileOutputStream(file);
						try {
							bmv.compress(Bitmap.CompressFormat.JPEG, 100,
									outStream);
						} catch (Exception e) {
						}
						;
						outStream.flush();
						outStream.close();
					} catch (FileNotFoundException e) {

					} catch (IOException e) {
					}

					File file_thumb;
					file_thumb = new File(noteDir, "pic.jpg.PNG");
					OutputStream outStream_thumb = null;

					try {

						outStream_thumb = new FileOutputStream(file_thumb);
						try {
							// Unlike the picture thumbnails, this one is encoded as PNG data.
							bmv_thumb.compress(Bitmap.CompressFormat.PNG,
									100, outStream_thumb);
						} catch (Exception e) {
						}
						;
						outStream_thumb.flush();
						outStream_thumb.close();

					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}

				} else {
					// Nothing is written in this case, so the page shows no frame.
					Toast.makeText(this,
							getString(R.string.File_format_not_supported),
							Toast.LENGTH_LONG).show();
				}

			} else {

				// Portrait video: the heights are fixed at screen_dim_med and screen_dim_thumb,
				// and the widths follow the ratio. A 720 by 1280 frame with a medium size of 864
				// becomes 486 by 864.
				debug = "video portrait"
						+ extras.getString("camera_orientation");

				screen_dim_med = (int) (screen_dim_small * density * med_coefficient_land);

				if (isTabletDevice(this)) {
					screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
					
				} else {
					screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
				}

				if (big_version.length() != 0) {
					Bitmap bmv;

					bmv = ThumbnailUtils.createVideoThumbnail(big_version_path,
							MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);

					picture_width = bmv.getWidth();
					picture_height = bmv.getHeight();

					new_picture_width = (picture_width * screen_dim_med)
							/ picture_height;
					// The thumbnail width also follows the full frame: with a thumbnail height of
					// 400, a 720 by 1280 frame gives 225.
					int new_picture_width_thumb = (picture_width * screen_dim_thumb)
							/ picture_height;
					
					try {
						bmv = Bitmap.createScaledBitmap(bmv, new_picture_width,
								screen_dim_med, true);
					} catch (Exception e1) {
					}
					Bitmap bmv_thumb;

					bmv_thumb = ThumbnailUtils.createVideoThumbnail(
							big_version_path,
							MediaStore.Images.Thumbnails.MINI_KIND);

					try {
						bmv_thumb = Bitmap.createScaledBitmap(bmv_thumb,
								new_picture_width_thumb, screen_dim_thumb,
								true);
					} catch (Exception e1) {
					}
					
					

					File file;
					file = new File(noteDir, "pic.jpg.jpg");
					OutputStream outStream = null;

					try {

						outStream = new FileOutputStream(file);
						try {
							bmv.compress(Bitmap.CompressFormat.JPEG, 100,
									outStream);
						} catch (Exception e) {
						}
						;
						outStream.flush();
						outStream.close();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}

					File file_thumb;
					file_thumb = new File(noteDir, "pic.jpg.PNG");
					OutputStream outStream_thumb = null;

					try {

						outStream_thumb = new FileOutputStream(file_thumb);
						try {
							bmv_thumb.compress(Bitmap.CompressFormat.PNG,
									100, outStream_thumb);
						} catch (Exception e) {
						}
						;
						outStream_thumb.flush();
						outStream_thumb.close();

					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}

				} else {
					Toast.makeText(this,
							getString(R.string.File_format_not_supported),
							Toast.LENGTH_LONG).show();
				}

			}
		}

		// The title comes from the stored row and is drawn five points larger than the page text.
		e_story_title = (EditText) findViewById(R.id.e_story_title);

		if (cur.getCount() != 0) {
			e_story_title.setText(cur.getString(3));
		}

		e_story_title.setTextSize(textSize + 5);
		e_story_title.setTextColor(currtentColor_bar);
		e_story_title.setBackgroundColor(currtentColor);

		e_story_text = (EditText) findViewById(R.id.e_story_text);

		e_story_text.setTextSize(textSize);
		e_story_text.setTextColor(currtentColor_txt);
		e_story_text.setBackgroundColor(currtentColor);

		

		// On a page, the "picture" extra holds the text typed before a picker opened, so that text
		// survives the relaunch.
		if (getIntent().hasExtra("page")) {

			if (getIntent().hasExtra("picture")) {
				e_story_text.setText(extras.getString("picture"));
			} else {
				e_story_text.setText("");
			}
		} else {
			e_story_text.setText("");
		}
		
		
		// Sound button. Any playing sound or speech is stopped first and the speech engine is shut
		// down. A page with empty visible text, or an empty title, is then refused with a toast;
		// otherwise a five-item sound dialog opens.
		b_sound_gallery = (ImageView) findViewById(R.id.bb_sound_gallery);
		b_sound_gallery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				
				
				if (toggle_speaker){
					if (mp != null) {
						try {
							mp.stop();
							mp.release();
						} catch (IllegalStateException e) {
						}
					}

					i_speaker.setImageResource(R.drawable.speaker);
					toggle_speaker = false;

					if (mTts != null) {
						mTts.stop();
						mTts.shutdown();
					}
				}
				
				
				
				// The text check applies only on page screens. The title check applies to both
				// kinds of screen, and on a page screen the hidden title field still holds the
				// stored title.
				if (e_story_text.getText().toString().equals("")
						&& (e_story_text.getVisibility() == View.VISIBLE)
						&& getIntent().hasExtra("page")) {
					Toast.makeText(
							add_story.this,
							getString(R.string.Please_put_some_text_on_the_page),
							Toast.LENGTH_LONG).show();
				}

				else if (!e_story_title.getText().toString().equals("")) {

					// Items by index: 0 playlist, 1 file browser, 2 recorder, 3 speech, 4 no
					// sound.
					String[] items = { getString(R.string.From_PlayList),
							getString(R.string.From_files),
							getString(R.string.Record_sound_now),
							getString(R.string.Let_The_Voice_read_it),
							getString(R.string.No_sound) };

					AlertDialog.Builder builder = new AlertDialog.Builder(
							add_story.this);
					builder.setTitle(getString(R.string.Select_sound_clip));
					builder.setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int item) {
									// Recording hands AudioRecorder the letter.mp3 path in this
									// page's folder, together with the page text and numbering.
									if (item == 2) {

										Intent launchIntent = new Intent(
												add_story.this,
												AudioRecorder.class);
										try {
											// The folder is created before the recorder starts, so
											// the recording has a place to be written.
											noteDir.mkdirs();
										} catch (Exception e) {

										}
										;
										launchIntent.putExtra("record_number",
												record_number);

										launchIntent.putExtra("picture",
												e_story_text.getText()
														.toString());
										// The same three-way choice appears before every launch in
										// this class. A page passes its page_number; a screen that
										// has first_page passes "bbb"; a fresh title screen passes
										// "aaa" and first creates the story row if it is missing.
										if (getIntent().hasExtra("page")) {
											launchIntent.putExtra("page",
													Integer.toString(page_number));
										} else if (getIntent().hasExtra(
												"first_page")) {
											launchIntent.putExtra("first_page", "bbb");
										} else {
											// "aaa" marks a title screen that created or found the
											// row before launching.
											launchIntent.putExtra("first_page", "aaa");
											ContentValues values1 = new ContentValues();
											values1.put("font_size",
													textSizeString);
											if (!col_bk.equals("none")) {
												values1.put("back_color",
														col_bk);
											}
											if (!col_txt.equals("none")) {
												values1.put("text_color",
														col_txt);
											}
											if (!col_bar.equals("none")) {
												values1.put("title_color",
														col_bar);
											}
											values1.put("story_title",
													e_story_title.getText()
															.toString());
											Cursor cur2 = db
													.query("story",
															null,
															"_id =  '"
																	+ record_number
																	+ "'", null,
															null, null, null);
											cur2.moveToPosition(0);

											// A new story row also raises the "sample" counter in
											// tbl_settings row 1 by one, for example from "4" to
											// "5". tbl_settings needs a row with a number in
											// column 1.
											if (cur2.getCount() == 0) {
												db.insert("story", null, values1);
											
												// tbl_settings is read whole and its first row is
												// used.
												Cursor curs = db.query(
														"tbl_settings", null,
														null, null, null, null,
														null);

												
												curs.moveToFirst();

												Log.w("wwwwwwwwwwwwwwwwwwww222",
														curs.getString(1));

												ContentValues initialValues2 = new ContentValues();
												initialValues2.put("sample",
														Integer.toString(Integer
																.parseInt(curs
																		.getString(1)) + 1));

												db.update("tbl_settings",
														initialValues2,
														"_id=?",
														new String[] { "1" });
									

											}
										}

										// Replaces "pic.jpg" in the source image path to get
										// letter.mp3 in the same folder.
										launchIntent.putExtra(
												"path",
												uri_string1.replace(
														"pic.jpg", "letter.mp3"));
										launchIntent.putExtra("from", "word");
										startActivity(launchIntent);

									}
									else if (item == 0) {

										if (!Environment
												.getExternalStorageState()
												.equals(
														Environment.MEDIA_MOUNTED)) {
											Toast.makeText(
													add_story.this,
													getString(R.string.Please_turn_off_USB_storage),
													Toast.LENGTH_LONG).show();
										} else {

											// Marks the pick so that the relaunch from copy()
											// carries "rec" and turns speech off.
											gallery_sound = true;

											// One brand gets a generic content picker for audio;
											// all other devices get the media store's audio pick.
											// Both results return as request 997.
											if (Build.BRAND
													.equalsIgnoreCase("SEMC")) {
												Intent intent = new Intent(
														Intent.ACTION_GET_CONTENT);
												intent.setType("audio/*");
												startActivityForResult(intent,
														997);
											} else {

												Intent audioPickerIntent = new Intent(
														Intent.ACTION_PICK,
														android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
												startActivityForResult(
														audioPickerIntent, 997);
											}

										}
									}

									else if (item == 1) {

										if (!Environment
												.getExternalStorageState()
												.equals(
														Environment.MEDIA_MOUNTED)) {
											Toast.makeText(
													add_story.this,
													getString(R.string.Please_turn_off_USB_storage),
													Toast.LENGTH_LONG).show();
										} else {

											// The sound file browser gets the same row handling
											// and the letter.mp3 path.
											Intent launchIntent = new Intent(
													add_story.this,
													AndroidFileBrowserAudio.class);
											try {
												noteDir.mkdirs();
											} catch (Exception e) {
											
											}
											;

											launchIntent.putExtra("record_number",
													record_number);
											launchIntent.putExtra("picture",
													e_story_text.getText()
															.toString());
											if (getIntent().hasExtra("page")) {
												launchIntent.putExtra(
														"page",
														Integer.toString(page_number));
											} else if (getIntent().hasExtra(
													"first_page")) {
												launchIntent.putExtra("first_page",
														"bbb");
											} else {
												launchIntent.putExtra("first_page",
														"aaa");
												ContentValues values1 = new ContentValues();
												values1.put("font_size",
														textSizeString);
												if (!col_bk.equals("none")) {
													values1.put("back_color",
															col_bk);
												}
												if (!col_txt.equals("none")) {
													values1.put("text_color",
															col_txt);
												}
												if (!col_bar.equals("none")) {
													values1.put("title_color",
															col_bar);
												}
												values1.put(
														"story_title",
														e_story_title.getText()
																.toString());
												Cursor cur2 = db
														.query("story",
																null,
																"_id =  '"
																		+ record_number
																		+ "'",
																null, null,
																null, null);
												cur2.moveToPosition(0);

												if (cur2.getCount() == 0) {
													db.insert("story", null,
															values1);
												
													Cursor curs = db.query(
															"tbl_settings",
															null, null, null,
															null, null, null);

													
													curs.moveToFirst();

													Log.w("wwwwwwwwwwwwwwwwwwww222",
															curs.getString(1));

													ContentValues initialValues2 = new ContentValues();
													initialValues2
															.put("sample",
																	Integer.toString(Integer
																			.parseInt(curs
																					.getString(1)) + 1));

													db.update("tbl_settings",
															initialValues2,
															"_id=?",
															new String[] { "1" });
									

												}
											}

											launchIntent.putExtra("path", uri_stringa);
											launchIntent.putExtra("from", "word");
											startActivity(launchIntent);

										}
									}

									else if (item == 4) {
										// Removing letter.mp3 hides the speaker at once; if the
										// delete fails, the speaker stays visible.
										try {
											// No sound: deletes letter.mp3 and stores the current
											// size and colours, with the "n" flag on the title page.
											if (outa.delete()) { 
												i_speaker
														.setVisibility(ImageView.GONE);
											}
										} catch (Exception e) {

										}
										ContentValues storyValues = new ContentValues();
										// The audio column holds one y/n flag per page, joined by
										// "bubsnmq23". On the title page the flag alone replaces
										// it. A page's flag is appended once, by Add page or Back,
										// from voice_flag: appending it here as well would store
										// it twice when a picker reopens the page. Example: "y"
										// followed by "n" is stored as "ybubsnmq23n".
										if (!getIntent().hasExtra("page")) {
											storyValues.put("audio", "n");
										}

										storyValues.put("font_size",
												textSizeString);
										if (!col_bk.equals("none")) {
											storyValues.put("back_color",
													col_bk);
										}
										if (!col_txt.equals("none")) {
											storyValues.put("text_color",	col_txt);
										}
										if (!col_bar.equals("none")) {
											storyValues.put("title_color",	col_bar);
										}
										

										// Only updates, so for a story without a row nothing is
										// stored. voice_flag is cleared so that later saves write
										// "n".
										db.update("story", storyValues,
												"_id=?",
												new String[] { record_number });
										voice_flag = false;

									} else if (item == 3) {

										// Speech: stores size, colours and title, and on the title
										// page the "y" flag; a page's flag waits for Add page or
										// Back, as above. The row is inserted when the story has
										// none yet.
										ContentValues storyValues = new ContentValues();
										if (!getIntent().hasExtra("page")) {
											storyValues.put("audio", "y");
										}

										storyValues.put("font_size",
												textSizeString);
										if (!col_bk.equals("none")) {
											storyValues.put("back_color",
													col_bk);
										}
										if (!col_txt.equals("none")) {
											storyValues.put("text_color",
													col_txt);
										}
										if (!col_bar.equals("none")) {
											storyValues.put("title_color",
													col_bar);
										}
										storyValues.put(
												"story_title",
												e_story_title.getText()
														.toString());
										// Speech needs the title stored as well, so a missing row
										// is inserted with these values and an existing row is
										// updated.
										Cursor cur2 = db.query("story", null,
												"_id =  '" + record_number
														+ "'", null, null,
												null, null);
										cur2.moveToPosition(0);

										if (cur2.getCount() == 0) {
											db.insert("story", null,
													storyValues);
									
											Cursor curs = db.query(
													"tbl_settings", null, null,
													null, null, null, null);

		
											curs.moveToFirst();

											Log.w("wwwwwwwwwwwwwwwwwwww222",
													curs.getString(1));

											ContentValues initialValues2 = new ContentValues();
											initialValues2.put("sample", Integer
													.toString(Integer
															.parseInt(curs
																	.getString(1)) + 1));

											db.update("tbl_settings",
													initialValues2, "_id=?",
													new String[] { "1" });
										

										} else {

											db.update("story",
													storyValues,
													"_id=?",
													new String[] { record_number });

										}
										// The speaker then becomes visible, and a tap on it reads
										// the page aloud.
										voice_flag = true;
										i_speaker
												.setVisibility(ImageView.VISIBLE);

									}
								}
							});

					AlertDialog alert = builder.create();
					alert.show();

				} else {
					Toast.makeText(
							add_story.this,
							getString(R.string.Please_add_a_title_for_the_story),
							Toast.LENGTH_LONG).show();
				}

			}
		});

		

		// Picture button. It applies the same text and title checks as the sound button, then
		// opens a picture dialog whose items depend on the device checks below and on whether an
		// image is already shown.
		b_pict_gallery = (ImageView) findViewById(R.id.bb_pict_gallery);
		b_pict_gallery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

					
				if (e_story_text.getText().toString().equals("")
						&& (e_story_text.getVisibility() == View.VISIBLE)
						&& getIntent().hasExtra("page")) {
					Toast.makeText(
							add_story.this,
							getString(R.string.Please_put_some_text_on_the_page),
							Toast.LENGTH_LONG).show();
				}

				else if (!e_story_title.getText().toString().equals("")) {

					// Devices whose brand, manufacturer and model match none of these strings get
					// the list below. Matching devices get the list in the else branch, which adds
					// pen drawing and annotation.
					if (!(Build.BRAND.toLowerCase().contains("samsung")
							|| Build.MANUFACTURER.toLowerCase().contains(
									"samsung")
							|| Build.MODEL.toLowerCase().contains("sch-")
							|| Build.MODEL.toLowerCase().contains("sgh-")
							|| Build.MODEL.toLowerCase().contains("shv-")
							|| Build.MODEL.toLowerCase().contains("shw-")
							|| Build.MODEL.toLowerCase().contains("sph-")
							|| Build.MODEL.toLowerCase().contains("yp-")
							|| Build.MODEL.toLowerCase().contains("sc-")
							|| Build.MODEL.toLowerCase().contains("gt-b")
							|| Build.MODEL.toLowerCase().contains("gt-i")
							|| Build.MODEL.toLowerCase().contains("gt-n")
							|| Build.MODEL.toLowerCase().contains("gt-p")
							|| Build.MODEL.toLowerCase().contains("gt-s")

							|| Build.MODEL.toLowerCase().contains("nexus s")
							|| Build.MODEL.toLowerCase().contains(
									"galaxy nexus")

					)) {

						// Seven items at indices 0 to 6: draw, gallery image, image file, camera,
						// gallery video, video file and record video.
						String[] items = { getString(R.string.Draw),
								getString(R.string.Image_from_Gallery),
								getString(R.string.Image_from_files),
								getString(R.string.Take_picture_now),
								getString(R.string.Video_from_Gallery),
								getString(R.string.Video_from_files),
								getString(R.string.Record_video_now) };

						// When an image is already shown, rotate, edit and remove are added at
						// indices 7, 8 and 9.
						if (i_title.getVisibility() == ImageView.VISIBLE) {
							items = new String[] { getString(R.string.Draw),
									getString(R.string.Image_from_Gallery),
									getString(R.string.Image_from_files),
									getString(R.string.Take_picture_now),
									getString(R.string.Video_from_Gallery),
									getString(R.string.Video_from_files),
									getString(R.string.Record_video_now),
									getString(R.string.Rotate_picture),
									getString(R.string.Aviary_edit),
									getString(R.string.No_image_or_video) };
						}

						// Creating the dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(
								add_story.this);

						// Setting the title
						builder.setTitle(getString(R.string.Select_image_or_video));

						// Setting the items
						builder.setItems(items,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialogInterface,
											int item) {

										// Draw copies the bundled abg image to
										// ShowAndTell-demo/abg.jpg and opens it in
										// FeatherActivity. The result, request 888888, is written
										// to this page's pic.jpg path and handled in
										// onActivityResult.
										if (item == 0) {

											try {
												noteDir.mkdirs();
											} catch (Exception e) {

											}
											;

											// abg.jpg goes to the shared folder, not the page
											// folder, and is overwritten on each draw.
											File noteDirAv = null;
											File dst_aviary = null;

											try {

												noteDirAv = new File(
														Environment
																.getExternalStorageDirectory()
																+ "/ShowAndTell-demo/");
												noteDirAv.mkdirs();
											} catch (Exception e) {

											}
											;
											dst_aviary = new File(noteDirAv,
													"abg.jpg");
											// khởi tạo cho asset tập tin của bộ
											// nhớ người dùng
											InputStream in = getBaseContext()
													.getResources()
													.openRawResource(R.raw.abg);
											OutputStream out = null;
											try {
												out = new FileOutputStream(
														dst_aviary);
											} catch (FileNotFoundException e2) {
												e2.printStackTrace();
											}

											// sao chép tập tin
											byte[] buf = new byte[1024];
											// Copies in 1 KB blocks until read reports no more
											// bytes.
											int len;
											try {
												while ((len = in.read(buf)) > 0) {
													out.write(buf, 0, len);
												}
											} catch (IOException e1) {
												e1.printStackTrace();
											}

											try {
												in.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
											try {
												out.close();
											} catch (IOException e) {
												e.printStackTrace();
											}

											Intent newIntent = new Intent(
													add_story.this,
													FeatherActivity.class);
											newIntent
													.setData(Uri
															.fromFile(dst_aviary));
											newIntent
													.putExtra(
															"extra-api-key-secret",
															"YOUR_AVIARY_API_SECRET");
											newIntent.putExtra(
													"output-quality", 100);
											// Only drawing, text, crop and orientation tools are
											// offered for drawing.
											newIntent.putExtra("tools-list",
													new String[] { "DRAW",
															"TEXT", "CROP",
															"ORIENTATION" });

											
											// The output is given as a bare path without a scheme.
											// It is the same pic.jpg path that onActivityResult
											// decodes for request 888888.
											newIntent
													.putExtra(
															"output",
															Uri.parse(uri
																	.getPath()));
											newIntent
													.putExtra(
															"output-format",
															Bitmap.CompressFormat.JPEG
																	.name());

											startActivityForResult(newIntent,
													888888);

										} else if (item == 1) {

											try {
												noteDir.mkdirs();
											} catch (Exception e) {

											}
											;

											// Gallery image: the picture_from_gallery mark reaches
											// the relaunch through copy().
											picture_from_gallery = true;
											Intent photoPickerIntent = new Intent(
													Intent.ACTION_PICK,
													android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
											startActivityForResult(
													photoPickerIntent, 999);

										} else if (item == 2) {

											if (!Environment
													.getExternalStorageState()
													.equals(
															Environment.MEDIA_MOUNTED)) {
												Toast.makeText(
														add_story.this,
														getString(R.string.Please_turn_off_USB_storage),
														Toast.LENGTH_LONG)
														.show();
											} else {

												// The picture file browser receives the pic.jpg path
												// and the speech mark, so both survive its return.
												Intent launchIntent = new Intent(
														add_story.this,
														AndroidFileBrowser.class);
												try {
													noteDir.mkdirs();
												} catch (Exception e) {

												}
												;

												launchIntent.putExtra("record_number",
														record_number);
												launchIntent.putExtra("picture",
														e_story_text.getText()
																.toString());
												if (getIntent().hasExtra(
														"page")) {
													launchIntent.putExtra(
															"page",
															Integer.toString(page_number));
												} else if (getIntent()
														.hasExtra("first_page")) {
													launchIntent.putExtra(
															"first_page", "bbb");
												} else {
													launchIntent.putExtra(
															"first_page", "aaa");
													ContentValues values1 = new ContentValues();
													values1.put("font_size",
															textSizeString);
													if (!col_bk.equals("none")) {
														values1.put(
																"back_color",
																col_bk);
													}
													if (!col_txt
															.equals("none")) {
														values1.put(
																"text_color",
																col_txt);
													}
													if (!col_bar
															.equals("none")) {
														values1.put(
																"title_color",
																col_bar);
													}
													values1.put(
															"story_title",
															e_story_title
																	.getText()
																	.toString());
													Cursor cur2 = db
															.query("story",
																	null,
																	"_id =  '"
																			+ record_number
																			+ "'",
																	null, null,
																	null, null);
													cur2.moveToPosition(0);

													if (cur2.getCount() == 0) {
														db.insert("story", null,
																values1);
												
														Cursor curs = db
																.query("tbl_settings",
																		null,
																		null,
																		null,
																		null,
																		null,
																		null);

														
														curs.moveToFirst();

														Log.w("wwwwwwwwwwwwwwwwwwww222",
																curs.getString(1));

														ContentValues initialValues2 = new ContentValues();
														initialValues2
																.put("sample",
																		Integer.toString(Integer
																				.parseInt(curs
																						.getString(1)) + 1));

														db.update(
																"tbl_settings",
																initialValues2,
																"_id=?",
																new String[] { "1" });
									

													}
												}

												launchIntent.putExtra("path",
														uri_string1);
												if (voice_flag) {
													launchIntent.putExtra("voice_flag", "voice_flag");
												}
												launchIntent.putExtra("from", "word");
												startActivity(launchIntent);

											}

										} else if (item == 3) {
											// Camera: the current orientation is recorded before
											// the capture, and the camera is asked to write
											// straight to pic.jpg. The result, request 999,
											// relaunches the screen with camera_orientation taken
											// from that record.
											picture_source = "capture";
											try {
												noteDir.mkdirs();
											} catch (Exception e) {

											}
											;
											// Holds a Configuration value, 1 for portrait or 2 for
											// landscape, which onCreate turns into a rotation.
											currOrientation = getResources()
													.getConfiguration().orientation;
											Intent imageCaptureIntent = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);
											// EXTRA_OUTPUT names pic.jpg in the page folder.
											imageCaptureIntent.putExtra(
													MediaStore.EXTRA_OUTPUT,uri);
											imageCaptureIntent
													.putExtra(
															MediaStore.EXTRA_VIDEO_QUALITY,
															0);
											startActivityForResult(
													imageCaptureIntent, 999);

										} else if (item == 4) {

											if (!Environment
													.getExternalStorageState()
													.equals(
															Environment.MEDIA_MOUNTED)) {
												Toast.makeText(
														add_story.this,
														getString(R.string.Please_turn_off_USB_storage),
														Toast.LENGTH_LONG)
														.show();
											} else {

												try {
													noteDir.mkdirs();
												} catch (Exception e) {

												}
												;

												// Gallery video and video capture both return as
												// request 998.
												Intent intent = new Intent(
														Intent.ACTION_PICK, null);
												intent.setType("video/*");
												startActivityForResult(intent,
														998);

											}
										} else if (item == 5) {

											if (!Environment
													.getExternalStorageState()
													.equals(
															Environment.MEDIA_MOUNTED)) {
												Toast.makeText(
														add_story.this,
														getString(R.string.Please_turn_off_USB_storage),
														Toast.LENGTH_LONG)
														.show();
											} else {
												// The video file browser receives the letter.mp4
												// path and the speech mark.
												Intent launchIntent = new Intent(
														add_story.this,
														AndroidFileBrowserVideo.class);
												try {
													noteDir.mkdirs();
												} catch (Exception e) {

												}
												;

												launchIntent.putExtra("record_number",
														record_number);
												launchIntent.putExtra("picture",
														e_story_text.getText()
																.toString());
												if (getIntent().hasExtra(
														"page")) {
													launchIntent.putExtra(
															"page",
															Integer.toString(page_number));
												} else if (getIntent()
														.hasExtra("first_page")) {
													launchIntent.putExtra(
															"first_page", "bbb");
												} else {
													launchIntent.putExtra(
															"first_page", "aaa");

													ContentValues values1 = new ContentValues();
													values1.put("font_size",
															textSizeString);
													if (!col_bk.equals("none")) {
														values1.put(
																"back_color",
																col_bk);
													}
													if (!col_txt
															.equals("none")) {
														values1.put(
																"text_color",
																col_txt);
													}
													if (!col_bar
															.equals("none")) {
														values1.put(
																"title_color",
																col_bar);
													}
													values1.put(
															"story_title",
															e_story_title
																	.getText()
																	.toString());
													Cursor cur2 = db
															.query("story",
																	null,
																	"_id =  '"
																			+ record_number
																			+ "'",
																	null, null,
																	null, null);
													cur2.moveToPosition(0);

													if (cur2.getCount() == 0) {
														db.insert("story", null,
																values1);
													
														Cursor curs = db
																.query("tbl_settings",
																		null,
																		null,
																		null,
																		null,
																		null,
																		null);

														
														curs.moveToFirst();

														Log.w("wwwwwwwwwwwwwwwwwwww222",
																curs.getString(1));

														ContentValues initialValues2 = new ContentValues();
														initialValues2
																.put("sample",
																		Integer.toString(Integer
																				.parseInt(curs
																						.getString(1)) + 1));

														db.update(
																"tbl_settings",
																initialValues2,
																"_id=?",
																new String[] { "1" });
										
													}
												}

												launchIntent.putExtra("path",
														uri_stringv);
												if (voice_flag) {
													launchIntent.putExtra("voice_flag", "voice_flag");
												}
												launchIntent.putExtra("from", "word");
												startActivity(launchIntent);

											}
										} else if (item == 6) {

											if (!Environment
													.getExternalStorageState()
													.equals(
															Environment.MEDIA_MOUNTED)) {
												Toast.makeText(
														add_story.this,
														getString(R.string.Please_turn_off_USB_storage),
														Toast.LENGTH_LONG)
														.show();
											} else {

												try {
													noteDir.mkdirs();
												} catch (Exception e) {

												}
												;

												// A recorded video comes back through the same 998
												// handling as a gallery video.
												Intent videoCaptureIntent = new Intent(
														MediaStore.ACTION_VIDEO_CAPTURE);
												startActivityForResult(
														videoCaptureIntent, 998);

											}
										} else if (item == 7) {

											// Rotate turns the medium image and the thumbnail 90
											// degrees each and rewrites them in place, so pic.jpg
											// itself stays unrotated. Nothing happens when the
											// medium image does not decode.
											Bitmap bm = BitmapFactory
													.decodeFile(uri_string
															+ ".jpg");
											;

											Bitmap bm1_med;
											Bitmap bm1_thumb;

											if (bm != null) {

												picture_width = bm.getWidth();
												picture_height = bm.getHeight();
												Matrix matrix1 = new Matrix();
												matrix1.postRotate(90);

												// The rotated bitmap takes its full size from the
												// decoded image, so width and height swap.
												bm1_med = Bitmap.createBitmap(
														bm, 0, 0, picture_width,
														picture_height,
														matrix1, true);

												Bitmap bm2 = BitmapFactory
														.decodeFile(uri_string
																+ ".PNG");

												picture_width = bm2.getWidth();
												picture_height = bm2
														.getHeight();

												// The thumbnail is rewritten as JPEG data under the
												// .PNG name, like the other thumbnails here.
												bm1_thumb = Bitmap.createBitmap(
														bm2, 0, 0, picture_width,
														picture_height,
														matrix1, true);

											File file;
											file = new File(uri_string + ".jpg");
											OutputStream outStream = null;

											try {

												outStream = new FileOutputStream(
														file);
												try {
													(bm1_med)
															.compress(
																	Bitmap.CompressFormat.JPEG,
																	100,
																	outStream);
												} catch (Exception e) {
												}
												;
												outStream.flush();
												outStream.close();
											} catch (FileNotFoundException e) {
											} catch (IOException e) {
											}

											File file_thumb;
											// Both rotated images overwrite their files, so each
											// further rotation turns them by another quarter.
											file_thumb = new File(uri_string
													+ ".PNG");
											OutputStream outStream_thumb = null;

											try {

												outStream_thumb = new FileOutputStream(
														file_thumb);
												try {
													(bm1_thumb)
															.compress(
																	Bitmap.CompressFormat.JPEG,
																	100,
																	outStream_thumb);
												} catch (Exception e) {
												}
												;
												outStream_thumb.flush();
												outStream_thumb.close();

											} catch (FileNotFoundException e) {
											} catch (IOException e) {
											}

											bm.recycle();
											bm2.recycle();

											// The two calls make the view drop the cached image
											// and load the rewritten file.
											i_title.setImageURI(Uri
															.parse(uri_string
																	+ ".kjpg"));
											i_title.setImageURI(Uri.parse(uri_string+ ".jpg"));

											}

										} else if (item == 8) {

											// Edit: a video page edits its medium frame and other
											// pages edit pic.jpg. In both cases the result goes to
											// pic.jpg, and request 888888 rebuilds both images
											// from it.
											Intent newIntent = new Intent(
													getBaseContext(),
													FeatherActivity.class);

											if (outv.exists()) {
												newIntent.setData(urijpg);
											} else {
												newIntent.setData(uri);
											}

											newIntent
													.putExtra(
															"extra-api-key-secret",
															"YOUR_AVIARY_API_SECRET");
											newIntent.putExtra(
													"output-quality", 100);
											newIntent
													.putExtra(
															"tools-list",
															new String[] {
																	"SHARPNESS",
																	"REDEYE",
																	"CROP",
																	"WHITEN",
																	"DRAW",
																	"TEXT",
																	"ORIENTATION",
																	"BLEMISH",
																	"BLUR",
																	"MEME",
																	"LIGHTING",
																	"ENHANCE",
																	"COLOR",
																	"VIGNETTE",
																	"FOCUS",
																	"SPLASH",
																	"OVERLAYS" });

											
											newIntent
													.putExtra(
															"output",
															Uri.parse(uri
																	.getPath()));
											newIntent
													.putExtra(
															"output-format",
															Bitmap.CompressFormat.JPEG
																	.name());

											startActivityForResult(newIntent,
													888888);
										} else if (item == 9) {

											// Remove deletes the source, medium and thumbnail
											// images and any video. If a video was removed, the
											// sound button returns and the speaker is hidden.
											try {
												out.delete();
												new File(uri_string + ".jpg")
														.delete();
												new File(uri_string + ".PNG")
														.delete();

												if (outv.delete()) {
													b_sound_gallery
															.setVisibility(ImageView.VISIBLE);

													i_speaker
															.setImageResource(R.drawable.speaker);
													i_speaker
															.setVisibility(ImageView.GONE);
												}

												// Pointing the view at a missing file drops the old
												// image before the view is hidden.
												i_title.setImageURI(Uri
																.parse(uri_string
																		+ ".kjpg"));

												i_title.setVisibility(ImageView.GONE);
											} catch (Exception e) {
											}

										}
									}
								});

						// Showing the dialog
						AlertDialog alert = builder.create();
						alert.show();

					}

					else { // SAMSUNG


						// Matching devices get the same seven base items, but draw leads to the
						// pen editor.
						String[] items = { getString(R.string.Draw),
								getString(R.string.Image_from_Gallery),
								getString(R.string.Image_from_files),
								getString(R.string.Take_picture_now),
								getString(R.string.Video_from_Gallery),
								getString(R.string.Video_from_files),
								getString(R.string.Record_video_now) };

						// On matching devices, rotate, annotate, edit and remove take indices 7 to
						// 10.
						if (i_title.getVisibility() == ImageView.VISIBLE) {
							items = new String[] { getString(R.string.Draw),
									getString(R.string.Image_from_Gallery),
									getString(R.string.Image_from_files),
									getString(R.string.Take_picture_now),
									getString(R.string.Video_from_Gallery),
									getString(R.string.Video_from_files),
									getString(R.string.Record_video_now),
									getString(R.string.Rotate_picture),
									getString(R.string.Annotate),
									getString(R.string.Aviary_edit),
									getString(R.string.No_image_or_video) };
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(
								add_story.this);

						// Setting the title
						builder.setTitle(getString(R.string.Select_image_or_video));

						// Setting the items
						builder.setItems(items,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialogInterface,
											int item) {

										// Pen drawing opens SPen_Example_SAMMEditor with the
										// page's pic.jpg path, the page text and its numbering.
										if (item == 0) {
											Intent launchIntent = new Intent(
													add_story.this,
													SPen_Example_SAMMEditor.class);

											try {
												noteDir.mkdirs();
											} catch (Exception e) {

											}
											;
											launchIntent.putExtra("record_number",
													record_number);

											launchIntent.putExtra("picture",
													e_story_text.getText()
															.toString());
											if (getIntent().hasExtra("page")) {
												launchIntent.putExtra("page",
														Integer.toString(page_number));
											} else if (getIntent().hasExtra(
													"first_page")) {
												launchIntent.putExtra("first_page",
														"bbb");
											} else {
												launchIntent.putExtra("first_page",
														"aaa");
												ContentValues values1 = new ContentValues();
												values1.put("font_size",
														textSizeString);
												if (!col_bk.equals("none")) {
													values1.put("back_color",
															col_bk);
												}
												if (!col_txt.equals("none")) {
													values1.put("text_color",
															col_txt);
												}
												if (!col_bar.equals("none")) {
													values1.put("title_color",
															col_bar);
												}
												values1.put("story_title",
														e_story_title.getText()
																.toString());
												Cursor cur2 = db
														.query("story",
																null,
																"_id =  '"
																		+ record_number
																		+ "'",
																null, null,
																null, null);
												cur2.moveToPosition(0);

												if (cur2.getCount() == 0) {
													db.insert("story", null,
															values1);
												
													Cursor curs = db.query(
															"tbl_settings",
															null, null, null,
															null, null, null);

													
													curs.moveToFirst();

													Log.w("wwwwwwwwwwwwwwwwwwww222",
															curs.getString(1));

													ContentValues initialValues2 = new ContentValues();
													initialValues2
															.put("sample",
																	Integer.toString(Integer
																			.parseInt(curs
																					.getString(1)) + 1));

													db.update("tbl_settings",
															initialValues2,
															"_id=?",
															new String[] { "1" });
												

												}
											}
											launchIntent.putExtra("path", uri_string1);
											launchIntent.putExtra("from", "word");
											startActivity(launchIntent);
											// This screen finishes at once and does not wait for a
											// result.
											finish();
										} else if (item == 1) {

											try {
												noteDir.mkdirs();
											} catch (Exception e) {

											}
											;

											picture_from_gallery = true;
											Intent photoPickerIntent = new Intent(
													Intent.ACTION_PICK,
													android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
											startActivityForResult(
													photoPickerIntent, 999);

										} else if (item == 2) {

											if (!Environment
													.getExternalStorageState()
													.equals(
															Environment.MEDIA_MOUNTED)) {
												Toast.makeText(
														add_story.this,
														getString(R.string.Please_turn_off_USB_storage),
														Toast.LENGTH_LONG)
														.show();
											} else {

												Intent launchIntent = new Intent(
														add_story.this,
														AndroidFileBrowser.class);
												try {
													noteDir.mkdirs();
												} catch (Exception e) {

												}
												;

												launchIntent.putExtra("record_number",
														record_number);
												launchIntent.putExtra("picture",
														e_story_text.getText()
																.toString());
												if (getIntent().hasExtra(
														"page")) {
													launchIntent.putExtra(
															"page",
															Integer.toString(page_number));
												} else if (getIntent()
														.hasExtra("first_page")) {
													launchIntent.putExtra(
															"first_page", "bbb");
												} else {
													launchIntent.putExtra(
															"first_page", "aaa");
													ContentValues values1 = new ContentValues();
													values1.put("font_size",
															textSizeString);
													if (!col_bk.equals("none")) {
														values1.put(
																"back_color",
																col_bk);
													}
													if (!col_txt
															.equals("none")) {
														values1.put(
																"text_color",
																col_txt);
													}
													if (!col_bar
															.equals("none")) {
														values1.put(
																"title_color",
																col_bar);
													}
													values1.put(
															"story_title",
															e_story_title
																	.getText()
																	.toString());
													Cursor cur2 = db
															.query("story",
																	null,
																	"_id =  '"
																			+ record_number
																			+ "'",
																	null, null,
																	null, null);
													cur2.moveToPosition(0);

													if (cur2.getCount() == 0) {
														db.insert("story", null,
																values1);
										
														Cursor curs = db
																.query("tbl_settings",
																		null,
																		null,
																		null,
																		null,
																		null,
																		null);

														
														curs.moveToFirst();

														Log.w("wwwwwwwwwwwwwwwwwwww222",
																curs.getString(1));

														ContentValues initialValues2 = new ContentValues();
														initialValues2
																.put("sample",
																		Integer.toString(Integer
																				.parseInt(curs
																						.getString(1)) + 1));

														db.update(
																"tbl_settings",
																initialValues2,
																"_id=?",
																new String[] { "1" });
											

													}
												}

												launchIntent.putExtra("path",
														uri_string1);
												if (voice_flag) {
													launchIntent.putExtra("voice_flag", "voice_flag");
												}
												launchIntent.putExtra("from", "word");
												startActivity(launchIntent);

											}

										} else if (item == 3) {
											// Camera capture, as on other devices.
											picture_source = "capture";
											try {
												noteDir.mkdirs();
											} catch (Exception e) {

											}
											;
											currOrientation = getResources()
													.getConfiguration().orientation;
											Intent imageCaptureIntent = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);
											imageCaptureIntent.putExtra(
													MediaStore.EXTRA_OUTPUT,uri);
											imageCaptureIntent
													.putExtra(
															MediaStore.EXTRA_VIDEO_QUALITY,
															0);
											startActivityForResult(
													imageCaptureIntent, 999);

										} else if (item == 4) {

											if (!Environment
													.getExternalStorageState()
													.equals(
															Environment.MEDIA_MOUNTED)) {
												Toast.makeText(
														add_story.this,
														getString(R.string.Please_turn_off_USB_storage),
														Toast.LENGTH_LONG)
														.show();
											} else {

												try {
													noteDir.mkdirs();
												} catch (Exception e) {

												}
												;

												Intent intent = new Intent(
														Intent.ACTION_PICK, null);
												intent.setType("video/*");
												startActivityForResult(intent,
														998);

											}
										} else if (item == 5) {

											if (!Environment
													.getExternalStorageState()
													.equals(
															Environment.MEDIA_MOUNTED)) {
												Toast.makeText(
														add_story.this,
														getString(R.string.Please_turn_off_USB_storage),
														Toast.LENGTH_LONG)
														.show();
											} else {
												Intent launchIntent = new Intent(
														add_story.this,
														AndroidFileBrowserVideo.class);
												try {
													noteDir.mkdirs();
												} catch (Exception e) {

												}
												;

												launchIntent.putExtra("record_number",
														record_number);
												launchIntent.putExtra("picture",
														e_story_text.getText()
																.toString());
												if (getIntent().hasExtra(
														"page")) {
													launchIntent.putExtra(
															"page",
															Integer.toString(page_number));
												} else if (getIntent()
														.hasExtra("first_page")) {
													launchIntent.putExtra(
															"first_page", "bbb");
												} else {
													launchIntent.putExtra(
															"first_page", "aaa");

													ContentValues values1 = new ContentValues();
													values1.put("font_size",
															textSizeString);
													if (!col_bk.equals("none")) {
														values1.put(
																"back_color",
																col_bk);
													}
													if (!col_txt
															.equals("none")) {
														values1.put(
																"text_color",
																col_txt);
													}
													if (!col_bar
															.equals("none")) {
														values1.put(
																"title_color",
																col_bar);
													}
													values1.put(
															"story_title",
															e_story_title
																	.getText()
																	.toString());
													Cursor cur2 = db
															.query("story",
																	null,
																	"_id =  '"
																			+ record_number
																			+ "'",
																	null, null,
																	null, null);
													cur2.moveToPosition(0);

													if (cur2.getCount() == 0) {
														db.insert("story", null,
																values1);
										
														Cursor curs = db
																.query("tbl_settings",
																		null,
																		null,
																		null,
																		null,
																		null,
																		null);

														
														curs.moveToFirst();

														Log.w("wwwwwwwwwwwwwwwwwwww222",
																curs.getString(1));

														ContentValues initialValues2 = new ContentValues();
														initialValues2
																.put("sample",
																		Integer.toString(Integer
																				.parseInt(curs
																						.getString(1)) + 1));

														db.update(
																"tbl_settings",
																initialValues2,
																"_id=?",
																new String[] { "1" });
										

													}
												}

												launchIntent.putExtra("path",
														uri_stringv);
												if (voice_flag) {
													launchIntent.putExtra("voice_flag", "voice_flag");
												}
												launchIntent.putExtra("from", "word");
												startActivity(launchIntent);

											}
										} else if (item == 6) {

											if (!Environment
													.getExternalStorageState()
													.equals(
															Environment.MEDIA_MOUNTED)) {
												Toast.makeText(
														add_story.this,
														getString(R.string.Please_turn_off_USB_storage),
														Toast.LENGTH_LONG)
														.show();
											} else {

												try {
													noteDir.mkdirs();
												} catch (Exception e) {

												}
												;

												Intent videoCaptureIntent = new Intent(
														MediaStore.ACTION_VIDEO_CAPTURE);
												startActivityForResult(
														videoCaptureIntent, 998);

											}
										} else if (item == 7) {

											// Rotate, as on other devices.
											Bitmap bm = BitmapFactory
													.decodeFile(uri_string
															+ ".jpg");
											;

											Bitmap bm1_med;
											Bitmap bm1_thumb;

											if (bm != null) {

												picture_width = bm.getWidth();
												picture_height = bm.getHeight();
												Matrix matrix1 = new Matrix();
												matrix1.postRotate(90);

												bm1_med = Bitmap.createBitmap(
														bm, 0, 0, picture_width,
														picture_height,
														matrix1, true);

												Bitmap bm2 = BitmapFactory
														.decodeFile(uri_string
																+ ".PNG");

												picture_width = bm2.getWidth();
												picture_height = bm2
														.getHeight();

												bm1_thumb = Bitmap.createBitmap(
														bm2, 0, 0, picture_width,
														picture_height,
														matrix1, true);

											File file;
											file = new File(uri_string + ".jpg");
											OutputStream outStream = null;

											try {

												outStream = new FileOutputStream(
														file);
												try {
													(bm1_med)
															.compress(
																	Bitmap.CompressFormat.JPEG,
																	100,
																	outStream);
												} catch (Exception e) {
												}
												;
												outStream.flush();
												outStream.close();
											} catch (FileNotFoundException e) {
											} catch (IOException e) {
											}

											File file_thumb;
											file_thumb = new File(uri_string
													+ ".PNG");
											OutputStream outStream_thumb = null;

											try {

												outStream_thumb = new FileOutputStream(
														file_thumb);
												try {
													(bm1_thumb)
															.compress(
																	Bitmap.CompressFormat.JPEG,
																	100,
																	outStream_thumb);
												} catch (Exception e) {
												}
												;
												outStream_thumb.flush();
												outStream_thumb.close();

											} catch (FileNotFoundException e) {
											} catch (IOException e) {
											}

											bm.recycle();
											bm2.recycle();

											i_title.setImageURI(Uri
															.parse(uri_string
																	+ ".kjpg"));
											i_title.setImageURI(Uri
															.parse(uri_string+ ".jpg"));

											}

										} else if (item == 8) {

											// Annotate opens SPen_annot. A video page annotates
											// its medium frame, marked with "video_annot", and the
											// pen canvas size is worked out from the picture and
											// the screen.
											Intent launchIntent = new Intent(add_story.this, SPen_annot.class);

											try {
												noteDir.mkdirs();
											} catch (Exception e) {

											}
											;

											launchIntent.putExtra("record_number", record_number);

											launchIntent.putExtra("picture", e_story_text.getText().toString());
											if (getIntent().hasExtra("page")) {
												launchIntent.putExtra("page",Integer.toString(page_number));
											} else if (getIntent().hasExtra("first_page")){
												launchIntent.putExtra("first_page", "bbb");
											} else {
												launchIntent.putExtra("first_page","aaa");
												ContentValues values1 = new ContentValues();
												values1.put("font_size",textSizeString);
												if (!col_bk.equals("none")) {
													values1.put("back_color", col_bk);
												}
												if (!col_txt.equals("none")) {
													values1.put("text_color",col_txt);
												}
												if (!col_bar.equals("none")) {
													values1.put("title_color",col_bar);
												}
												values1.put("story_title",e_story_title.getText().toString());
												Cursor cur2 = db.query("story",null,"_id =  '"+ record_number+ "'", null, null,null, null);
												cur2.moveToPosition(0);

												if (cur2.getCount() == 0) {
													db.insert("story", null,values1);
										
													Cursor curs = db.query("tbl_settings",null, null, null, null, null,null);


													curs.moveToFirst();

													Log.w("wwwwwwwwwwwwwwwwwwww222",
															curs.getString(1));

													ContentValues initialValues2 = new ContentValues();
													initialValues2.put("sample",Integer.toString(Integer.parseInt(curs.getString(1)) + 1));

													db.update("tbl_settings",initialValues2,"_id=?",
															new String[] { "1" });
										
												}
						}

										// Appending ".jpg" changes the uri_string field for the
										// rest of this instance, not only for this launch;
										// uri_string1 keeps the pic.jpg path.
										if (outv.exists()) {
											uri_string = uri_string
													+ ".jpg";
											launchIntent.putExtra("video_annot",
													"va");
										}

										// "path" and "ExtraSelectedPath" both carry the file to
										// annotate.
										launchIntent.putExtra("path", uri_string);
										launchIntent.putExtra("from", "word");
										launchIntent.putExtra("ExtraSelectedPath",uri_string);

										// The EXIF orientation decides whether the canvas height
										// follows the picture's height-to-width ratio or, for
										// rotated tags, its width-to-height ratio.
										ExifInterface exif = null;

										try {
											exif = new ExifInterface(
													uri_string);
										} catch (IOException e) {
											e.printStackTrace();
										}

										// The tag is read as text, such as "1" or "6", or null
										// when absent.
										String spen_orientation = exif
												.getAttribute(ExifInterface.TAG_ORIENTATION);

										Bitmap bm = null;
										try {
											// The same bounds-first sampled decode as in onCreate,
											// so very large pictures are read at half or quarter
											// size.
											BitmapFactory.Options options_temp = new BitmapFactory.Options();

											options_temp.inJustDecodeBounds = true;

											BitmapFactory.decodeFile(
													uri_string, options_temp);

											if (options_temp.outWidth <= 2000
													&& options_temp.outHeight <= 2000) {
												bm = BitmapFactory
														.decodeFile(uri_string);
											} else if (options_temp.outWidth <= 4000
													&& options_temp.outHeight <= 4000) {
												BitmapFactory.Options options = new BitmapFactory.Options();
												options.inSampleSize = 2;
												bm = BitmapFactory.decodeFile(
														uri_string, options);
											} else {
												BitmapFactory.Options options = new BitmapFactory.Options();
												options.inSampleSize = 4;
												bm = BitmapFactory.decodeFile(
														uri_string, options);
											}

											
										}

										catch (Exception ex) {
										}

										// The display metrics are read again into the fields
										// before sizing.
										if (bm != null) {

											int picture_w;
											int picture_h;
											int screen_h;
											int screen_w;

											DisplayMetrics metrics = new DisplayMetrics();
											getWindowManager()
													.getDefaultDisplay()
													.getMetrics(metrics);

											screen_height = metrics.heightPixels;
											screen_width = metrics.widthPixels;
											density = metrics.density;

											
											// With orientation null, "0" or "1", the canvas width
											// is the screen width and the height keeps the
											// picture's ratio: 1200 by 900 on a 720 pixel wide
											// screen gives 720 by 540. Other tags swap the ratio
											// and give 720 by 960.
											if (spen_orientation == null
													|| spen_orientation
															.equals("0")) {

												picture_w = bm.getWidth();
												picture_h = bm.getHeight();

												
												screen_w = metrics.widthPixels;
												screen_h = picture_h * screen_w
														/ picture_w;

											} else if (spen_orientation
													.equals("1")) {

												picture_w = bm.getWidth();
												picture_h = bm.getHeight();

												
												screen_w = metrics.widthPixels;
												screen_h = picture_h * screen_w
														/ picture_w;
												
												

											} else {

												picture_w = bm.getWidth();
												picture_h = bm.getHeight();

												
												screen_w = metrics.widthPixels;
												screen_h = picture_w * screen_w
														/ picture_h;
												
								
											}

											int currOrientation = getResources()
													.getConfiguration().orientation;
											// In landscape the canvas is halved, so 720 by 540 is
											// sent as 360 by 270. A picture that fails to decode
											// sends no size at all.
											if (currOrientation == Configuration.ORIENTATION_LANDSCAPE) {

												launchIntent.putExtra("spen_w", Integer
														.toString(screen_w / 2));

												launchIntent.putExtra("spen_h", Integer
														.toString(screen_h / 2));

											} else {

												launchIntent.putExtra("spen_w", Integer
														.toString(screen_w));

												launchIntent.putExtra("spen_h", Integer
														.toString(screen_h));

											}

										}

								
								// Annotation replaces this screen.
								startActivity(launchIntent);
								finish();

								}
								
								
								
								 else if (item == 9) { // Aviary
		
		
									
								     	   // Edit, as on other devices.
								     	   Intent newIntent = new Intent(getBaseContext(), FeatherActivity.class);
		
								     	   if (outv.exists()){
								     		   newIntent.setData(urijpg);
								     	   }
								     	   else {
								     		   newIntent.setData(uri);
								     	   }
								           newIntent.putExtra("extra-api-key-secret", "YOUR_AVIARY_API_SECRET");
								           newIntent.putExtra("output-quality", 100);
								           newIntent.putExtra("tools-list", new String[]{ 
								        		   "SHARPNESS", 
								        		   "REDEYE", 
								        		   "CROP", 
								        		   "WHITEN", 
								        		   "DRAW", 
								        		   "TEXT", 
								        		   "ORIENTATION", 
								        		   "BLEMISH", 
								        		   "BLUR",
								        		   "MEME", 
								        		   "LIGHTING", 
								        		   "ENHANCE", 
								        		   "COLOR", 
								        		   "VIGNETTE", 
								        		   "FOCUS", 
								        		   "SPLASH", 
								        		   "OVERLAYS"});
		
		           
										   newIntent.putExtra("output", Uri.parse(uri.getPath()));
								           newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
		        
							        	 startActivityForResult(newIntent, 888888);
		         }
							        	 
							        	 
							        	 
											else if (item == 10) {
	
										// Remove, as on other devices.
										try {
											out.delete();
											new File(uri_string + ".jpg")
													.delete();
											new File(uri_string + ".PNG")
													.delete();

											if (outv.delete()) {
												b_sound_gallery
														.setVisibility(ImageView.VISIBLE);

												i_speaker
														.setImageResource(R.drawable.speaker);
												i_speaker
														.setVisibility(ImageView.GONE);
											}

											i_title.setImageURI(Uri.parse(uri_string+ ".kjpg"));

											i_title.setVisibility(ImageView.GONE);
										} catch (Exception e) {
										}

									}
								}
							});

						// Showing the dialog
						AlertDialog alert = builder.create();
						alert.show();
					}

					
				}

				else {
					Toast.makeText(
							add_story.this,
							getString(R.string.Please_add_a_title_for_the_story),
							Toast.LENGTH_LONG).show();
				}

			}
		});

		
		
		// Add page stops any sound, enforces the page limit, checks the text and title, then saves
		// this page into the row and opens the next page screen.
		b_add_page = (ImageView) findViewById(R.id.b_add_page);
		b_add_page.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				
				if (toggle_speaker){
					if (mp != null) {
						try {
							mp.stop();
							mp.release();
						} catch (IllegalStateException e) {
						}
					}

					i_speaker.setImageResource(R.drawable.speaker);
					toggle_speaker = false;

					if (mTts != null) {
						mTts.stop();
						mTts.shutdown();
					}
				}
				
				
				
				// Page limit; past it the promo screen is shown instead
				if (page_number < 4) {

				
				// On the title screen the text field is hidden, so only the title is checked.
				if (e_story_text.getText().toString().equals("")
						&& (e_story_text.getVisibility() == View.VISIBLE)) {
					Toast.makeText(
							add_story.this,
							getString(R.string.Please_put_some_text_on_the_page),
							Toast.LENGTH_LONG).show();
				}

				else if (!e_story_title.getText().toString().equals("")) {
				
				// The next screen's "page" extra is this page_number, so it opens as page_number +
				// 1 in folder page_number.
				Intent af1 = new Intent(add_story.this, add_story.class);

				af1.putExtra("record_number", record_number);
				af1.putExtra("page", Integer.toString(page_number));
				af1.putExtra("first_page", "ccc");

				ContentValues values4 = new ContentValues();

				 
				values4.put("font_size", textSizeString);
				if (!col_bk.equals("none")) {
					values4.put("back_color",col_bk);
				}
				if (!col_txt.equals("none")) {
					values4.put("text_color", col_txt);
				}
				if (!col_bar.equals("none")) {
					values4.put("title_color",col_bar);
				}
				values4.put("story_title", e_story_title.getText().toString());
				Cursor cur2 = db
						.query("story", null, "_id =  '" + record_number
								+ "'", null, null, null, null);

								
				cur2.moveToPosition(0);

		

				// The row is inserted first when it is missing, so the update below has a row to
				// change.
				if (cur2.getCount() == 0) {
					db.insert("story", null, values4);
			
					Cursor curs = db.query("tbl_settings", null, null, null, null, null, null);
					curs.moveToFirst();

					Log.w("wwwwwwwwwwwwwwwwwwww222", curs.getString(1));

					ContentValues initialValues2 = new ContentValues();
					initialValues2.put(
							"sample",
							Integer.toString(Integer
									.parseInt(curs.getString(1)) + 1));

					db.update("tbl_settings", initialValues2, "_id=?",
							new String[] { "1" });
			

				}

				ContentValues storyValues = new ContentValues();
				// The stored page count is this page_number. From the title page (1) the count
				// becomes 1, and the next screen has page_number 2.
				storyValues.put("pages", page_number);
				storyValues.put("story_title", e_story_title.getText()
						.toString());

				// On a page screen whose row already holds text, this page's text is appended
				// after the separator. On the title screen, or when the stored text is null or
				// empty, the field's text alone is stored, and on the title screen that field is
				// empty.
				if (cur.getCount() != 0) {
					if (!cur.isNull(4)) {
						if (!(getIntent().hasExtra("page") && !cur.getString(
								4).equals(""))) {
							story_text = e_story_text.getText().toString();
						} else {
							story_text = cur.getString(4) + "aubsnmq23"
									+ e_story_text.getText().toString();
						}
					} else {
						story_text = e_story_text.getText().toString();
					}

				} else {
					story_text = e_story_text.getText().toString();
				}

				// A page's sound flag is added to the row here, from voice_flag as it stands at
				// the tap.
				if (voice_flag) {
					String audio_text;
					if (getIntent().hasExtra("page")) {
						audio_text = cur.getString(6) + "bubsnmq23" + "y";
					} else {
						audio_text = "y";
					}

					storyValues.put("audio", audio_text);

				} else {
					String audio_text;
					if (getIntent().hasExtra("page")) {
						audio_text = cur.getString(6) + "bubsnmq23" + "n";
					} else {
						audio_text = "n";
					}

					storyValues.put("audio", audio_text);

					
				}
				 
				storyValues.put("story_text", story_text);
				storyValues.put("font_size", textSizeString);
				if (!col_bk.equals("none")) {
					storyValues.put("back_color", col_bk);
				}
				if (!col_txt.equals("none")) {
					storyValues.put("text_color",col_txt);
				}
				if (!col_bar.equals("none")) {
					storyValues.put("title_color", col_bar);
				}
				db.update("story", storyValues, "_id=?",
						new String[] { record_number });

				// The next screen also receives "new_page". This screen finishes after starting
				// it.
				af1.putExtra("new_page", "new_page");
				startActivity(af1);
				finish();
				}


				else {
					Toast.makeText(
							add_story.this,
							getString(R.string.Please_add_a_title_for_the_story),
							Toast.LENGTH_LONG).show();
				}
				
				}
				
				else {
							// From page_number 4 on, a tap opens promo with the "pages" extra
							// instead of a new page, and nothing is saved.
							Intent akk  = new Intent(add_story.this, promo.class);
							akk.putExtra("promo", "pages");
						
				            startActivity(akk);
				}

			}
		});

		// A long press on the image opens the rotate, annotate and edit menu.
		i_title = (ImageView) findViewById(R.id.i_title);
		registerForContextMenu(i_title);

		i_speaker = (ImageView) findViewById(R.id.i_speaker);

		// The speaker's role follows the files. A video page shows the video arrow and hides the
		// sound button; a page with speech or letter.mp3 shows the speaker; other pages hide it.
		if (outv.exists()) {

			i_speaker.setImageResource(R.drawable.video_arrow);
			i_speaker.setVisibility(ImageView.VISIBLE);
			b_sound_gallery.setVisibility(ImageView.GONE);
		} else {

			if (voice_flag || outa.exists()) {
				i_speaker.setImageResource(R.drawable.speaker);
				i_speaker.setVisibility(ImageView.VISIBLE);
				b_sound_gallery.setVisibility(ImageView.VISIBLE);
			} else {
				i_speaker.setVisibility(ImageView.GONE);
				b_sound_gallery.setVisibility(ImageView.VISIBLE);
			}
		}

		i_speaker.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// A second tap stops playback or speech. The engine is only stopped here; it is
				// shut down on the next speech tap, by the sound or page buttons, on Back, or on
				// destroy.
				if (toggle_speaker) {

					if (mp != null) {
						try {
							mp.stop();
							mp.release();
						} catch (IllegalStateException e) {
						}
					}
					if (mTts != null) {
						mTts.stop();
					}

					i_speaker.setImageResource(R.drawable.speaker);
					toggle_speaker = false;
				} else {
					// Video plays in an outside viewer chosen through a chooser. A failure to
					// start is ignored, and toggle_speaker stays false for video.
					if (outv.exists()) {
						Intent i = new Intent();
						i.setAction(android.content.Intent.ACTION_VIEW);
						i.setDataAndType(uriv, "video/mp4");
						try {
							startActivity(Intent.createChooser(i, "choose"));
						} catch (Exception e) {
						}
						;
					} else if (voice_flag) {
						// An engine from an earlier tap is shut down before the check builds a new one.
						if (mTts != null) {
							mTts.shutdown();
						}
						// Speech starts with the voice data check. Its result creates the engine,
						// and onInit speaks.
						Intent checkIntent = new Intent();
						checkIntent
								.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
						startActivityForResult(checkIntent,MY_DATA_CHECK_CODE);

						i_speaker.setImageResource(R.drawable.stop_speaker);
						toggle_speaker = true;

					} else if (outa.exists()) {
						// A player left from an earlier tap that played to its end is released first.
						if (mp != null) {
							mp.release();
						}
						mp = MediaPlayer.create(getBaseContext(), uria);
						mp.setVolume(1.0f, 1.0f);
						mp.start();

						// The listener restores the speaker icon when the sound ends on its own.
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								i_speaker
										.setImageResource(R.drawable.speaker);
								toggle_speaker = false;
							}
						});
						i_speaker.setImageResource(R.drawable.stop_speaker);
						toggle_speaker = true;

					}

				}

			}
		});

		
		
		// Any file ending in ".jpg" in the page folder, pic.jpg or the medium image, makes the
		// medium image visible.
		FilenameFilter select11 = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".jpg");
			}
		};

		// A missing folder makes listFiles return null, and no image is shown.
		File[] imagelist11 = noteDir.listFiles(select11);

		if (imagelist11 != null) {
			if (imagelist11.length != 0) {


				i_title.setImageURI(Uri.parse(uri_string1+ ".jpg"));
				i_title.setVisibility(ImageView.VISIBLE);

				
			}
		}
		
		// A page screen edits the text and its colour, and the title screen edits the title and
		// its colour. Add page shows on both.
		if (getIntent().hasExtra("page")) {
			e_story_text.setVisibility(View.VISIBLE);
			b_text_color.setVisibility(View.VISIBLE);
			e_story_title.setVisibility(View.GONE);
			b_title_color.setVisibility(View.GONE);
			b_add_page.setVisibility(ImageView.VISIBLE);

		} else {
			e_story_text.setVisibility(View.GONE);
			b_text_color.setVisibility(View.GONE);
			e_story_title.setVisibility(View.VISIBLE);
			b_title_color.setVisibility(View.VISIBLE);
			b_add_page.setVisibility(ImageView.VISIBLE);

		}

		t_page_nr.setTextSize(fl_base - 6);
		t_page_nr.setTextColor(currtentColor_bar);
		// Labels count pages from one after the title: page_number 3 shows "Page 2", and 1 shows
		// the title page label. The label size is fl_base minus 6, that is 17 on tablets and 11 on
		// phones.
		if (page_number > 1) {
			t_page_nr.setVisibility(ImageView.VISIBLE);
			t_page_nr.setText(getString(R.string.Page) + " "
					+ Integer.toString(page_number - 1));

		} else {
			t_page_nr.setText(R.string.Title_page);

		}

	}


	/**
	 * Handles the editor (888888), image pick or capture (999), audio (997), video (998) and the
	 * TTS data check. resultCode is read only for the pick or capture and the TTS check.
	 */
	@Override
	protected final void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Editor result. pic.jpg is decoded whole and both derived images are rebuilt from it,
		// whatever the result code, so a cancelled edit rebuilds them from the unchanged file.
		if (requestCode == 888888) {
			Bitmap bm_med = null;
			Bitmap bm_thumb = null;
			// Decoded without sampling. If decoding fails, bm is null and the first call on it
			// lands in the outer catch, which leaves the old images in place.
			Bitmap bm = BitmapFactory.decodeFile(uri_string);
			try {

				if (bm.getWidth() >= bm.getHeight()) {

							debug = "sdcard landscape";

				
					// A landscape result uses the plain factors and a portrait one the _aviary
					// factors. On the 720 pixel phone, a portrait medium image is (int)(720 * 2.0
					// * 0.65) = 936 pixels high.
					screen_dim_med = (int) (screen_dim_small * density * med_coefficient_land);

					if (isTabletDevice(this)) {
						screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
					} else {
						screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_land);
					}

					picture_width = bm.getWidth();
					picture_height = bm.getHeight();
					
					
					new_picture_height = (picture_height * screen_dim_med)
							/ picture_width;
					new_picture_height_thumb = (picture_height * screen_dim_thumb)
							/ picture_width;
					
					
					try {
							bm_med = Bitmap.createScaledBitmap(bm, screen_dim_med,	new_picture_height, true);
						} catch (Exception e) {
						}
						try {
							bm_thumb = Bitmap.createScaledBitmap(bm, screen_dim_thumb, new_picture_height_thumb,true);
						} catch (Exception e) {
						}
						
						File file;
						file = new File(uri_string + ".jpg");
						OutputStream outStream = null;

						try {

							outStream = new FileOutputStream(file);
							try {
								bm_med.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
							} catch (Exception e) {
							}
							;
							outStream.flush();
							outStream.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}

						File file_thumb;
						file_thumb = new File(uri_string + ".PNG");
						OutputStream outStream_thumb = null;

						try {

							outStream_thumb = new FileOutputStream(file_thumb);
							try {
								bm_thumb.compress( Bitmap.CompressFormat.JPEG, 100, outStream_thumb);
							} catch (Exception e) {
							}
							;
							outStream_thumb.flush();
							outStream_thumb.close();

						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}

						

				} else {

					debug = "gallery no exif portrait";

				
					screen_dim_med = (int) (screen_dim_small * density * med_coefficient_portrait_aviary);

					if (isTabletDevice(this)) {
						screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_portrait_aviary);
					} else {
						screen_dim_thumb = (int) ((int) (screen_dim_small * density) / thumb_coefficient_portrait_aviary);
					}

					

					picture_width = bm.getWidth();
					picture_height = bm.getHeight();

					// In portrait the width follows the ratio: a 900 by 1200 picture at height 936
					// becomes 702 wide.
					new_picture_width = (picture_width * screen_dim_med) / picture_height;
					new_picture_height_thumb = (picture_height * screen_dim_thumb)	/ picture_width;

					
					try {
							bm_med = Bitmap.createScaledBitmap(bm, new_picture_width, screen_dim_med, true);
						} catch (Exception e) {
						}
						try {
							bm_thumb = Bitmap.createScaledBitmap(bm, screen_dim_thumb, new_picture_height_thumb, true);
						} catch (Exception e) {
						}

						File file;
						file = new File(uri_string + ".jpg");
						OutputStream outStream = null;

						try {

							outStream = new FileOutputStream(file);
							try {
								bm_med.compress(Bitmap.CompressFormat.JPEG,100, outStream);
							} catch (Exception e) {
							}
							;
							outStream.flush();
							outStream.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}

						File file_thumb;
						file_thumb = new File(uri_string + ".PNG");
						OutputStream outStream_thumb = null;

						try {

							outStream_thumb = new FileOutputStream(file_thumb);
							try {
								bm_thumb.compress( Bitmap.CompressFormat.JPEG, 100, outStream_thumb);
							} catch (Exception e) {
							}
							;
							outStream_thumb.flush();
							outStream_thumb.close();

						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}

					}

				

				// Point the view at a missing file first so the same URI is reloaded
				i_title.setImageURI(Uri.parse(uri_string + ".kjpg"));
				i_title.setImageURI(Uri.parse(uri_string + ".jpg"));

				i_title.setVisibility(ImageView.VISIBLE);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 999 covers both gallery picks and camera captures. A cancelled pick or capture leaves the
		// page as it was.
		if (requestCode == 999 && resultCode == RESULT_OK) {

			Uri _uri = null;

			try {
				// A null result intent throws here and leaves _uri null, which sends a capture to
				// the else branch below.
				_uri = data.getData();
			} catch (Exception e) {
			}

			// Gallery results from one brand also skip this branch and are handled like a capture.
			if (_uri != null && !Build.BRAND.equalsIgnoreCase("SEMC")) {

				// The media store's DATA column gives the file path, and the file's EXIF
				// orientation is kept for the relaunch.
				Cursor cursor = getContentResolver().query(_uri,
						new String[] { android.provider.MediaStore.Images.ImageColumns.DATA },
						null, null, null);
				cursor.moveToFirst();
				
				// The path of the picked image as the media store records it.
				String imageFilePath = cursor.getString(0);
				File src = null;
				InputStream inputStream = null;
				OutputStream outputStream = null;
				
				
				ExifInterface exif = null;

				try {
					src = new File(imageFilePath);
					try {
						// If the constructor fails, exif stays null and the next line throws,
						// which also leads to the fallback below.
						exif = new ExifInterface(imageFilePath);
					} catch (Exception e) {
						e.printStackTrace();
					}

					pic_orientation = exif
							.getAttribute(ExifInterface.TAG_ORIENTATION);

				}

				catch (Exception e) {

					// If the path or its EXIF cannot be read, the content is read through the
					// resolver instead. With a display name, it is copied to cache/temporary,
					// which becomes the source; without one, it is decoded and written to
					// cache/temporary1, which becomes the source.
					int nameIndex = cursor
							.getColumnIndex(OpenableColumns.DISPLAY_NAME);

					if (nameIndex != -1) {
						try {

							File cacheDir = getCacheDir();
							File cacheFile = new File(cacheDir, "temporary");

							inputStream = getContentResolver().openInputStream(
									_uri);
							outputStream = new FileOutputStream(cacheFile);

							byte[] buffer = new byte[1024];
							int read;
							while ((read = inputStream.read(buffer)) != -1) {
								outputStream.write(buffer, 0, read);
							}
							src = cacheFile;
						} catch (IOException e2) {
							e2.printStackTrace();
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
							if (outputStream != null) {
								try {
									outputStream.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
						}
					} else {

						try {
							InputStream ist = getContentResolver()
									.openInputStream(_uri);
							Bitmap bitmap = BitmapFactory.decodeStream(ist);
							ist.close();

							File cacheDir = getCacheDir();
							File cacheFile = new File(cacheDir, "temporary1");

							cacheFile.createNewFile();
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							try {
								bitmap.compress(Bitmap.CompressFormat.PNG, 0,
										bos);
								byte[] bitmapdata = bos.toByteArray();
								FileOutputStream fos = new FileOutputStream(
										cacheFile);
								fos.write(bitmapdata);
								fos.close();
								src = cacheFile;
							} catch (Exception e1) {
								e1.printStackTrace();
							}

						} catch (FileNotFoundException e1) {

							src = new File("dummy");
							e1.printStackTrace();

						} catch (IOException e1) {

							src = new File("dummy");
							e1.printStackTrace();

						}

					}

					e.printStackTrace();

				}

				Log.w("wwwwwwwwwwwwwwwwwww src", src.getPath());

				// A new picture replaces any video on the page.
				try {
					if (outv.delete()) {
						b_sound_gallery.setVisibility(ImageView.VISIBLE);

						i_speaker.setImageResource(R.drawable.speaker);
						i_speaker.setVisibility(ImageView.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The picture is copied to pic.jpg in the page folder, and copy() then relaunches
				// this screen and finishes it. A failed copy, including one from the "dummy"
				// source, only shows a toast, and the screen stays open.
				dst = new File(noteDir + "/" + PicFileName);

				try {
					copy(src, dst);
				} catch (IOException e) {
					Toast.makeText(
							add_story.this,
							getString(R.string.Picture_missing_from_Gallery_please_check_picture),
							Toast.LENGTH_LONG).show();

				}

				// Closed after copy() has already started the relaunch.
				cursor.close();

			} else {
				// Capture: pic.jpg has already been written, so the screen relaunches directly
				// with the page text, the capture mark and the orientation.
				try {
					if (outv.delete()) {
						b_sound_gallery.setVisibility(ImageView.VISIBLE);

						i_speaker.setImageResource(R.drawable.speaker);
						i_speaker.setVisibility(ImageView.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				Intent af1 = new Intent(add_story.this, add_story.class);

				af1.putExtra("record_number", record_number);
				af1.putExtra("picture", e_story_text.getText().toString());
				af1.putExtra("picture_source", picture_source);

				if (getIntent().hasExtra("page")) {
					af1.putExtra("page", Integer.toString(page_number));
				} else if (getIntent().hasExtra("first_page")) {
					af1.putExtra("first_page", "bbb");
				} else {
					// "dd" marks the title screen after a capture; the row is created first when
					// it is missing.
					af1.putExtra("first_page", "dd");
					ContentValues values4 = new ContentValues();
					values4.put("font_size", textSizeString);
					if (!col_bk.equals("none")) {
						values4.put("back_color", col_bk);
					}
					if (!col_txt.equals("none")) {
						values4.put("text_color", col_txt);
					}
					if (!col_bar.equals("none")) {
						values4.put("title_color", col_bar);
					}
					values4.put("story_title", e_story_title.getText()
							.toString());
					Cursor cur2 = db.query("story", null, "_id =  '"
							+ record_number + "'", null, null, null, null);
					cur2.moveToPosition(0);

					if (cur2.getCount() == 0) {
						db.insert("story", null, values4);
				
						Cursor curs = db.query("tbl_settings", null, null,
								null, null, null, null);

						
						curs.moveToFirst();

						Log.w("wwwwwwwwwwwwwwwwwwww222", curs.getString(1));

						ContentValues initialValues2 = new ContentValues();
						initialValues2.put("sample", Integer.toString(Integer
								.parseInt(curs.getString(1)) + 1));

						db.update("tbl_settings", initialValues2, "_id=?",
								new String[] { "1" });
				

					}
				}

				// Sent as text, for example "1" for portrait, which onCreate turns 90 degrees.
				af1.putExtra("camera_orientation",
						Integer.toString(currOrientation));

				startActivity(af1);
				finish();

			}
		}

		// Playlist sound: the file named by the media store is copied to letter.mp3 in the page
		// folder, and copy() relaunches with "rec".
		if (requestCode == 997) {

			Uri _uri = null;
			aud_catch = "none";

			try {
				_uri = data.getData();
			} catch (Exception e) {
				aud_catch = "yes";

			}

			// data is null when the pick is cancelled. Reading it throws and sets aud_catch, so
			// nothing is copied; the next pick starts clear again.
			if (aud_catch.equals("none") && _uri != null) {

				// The audio file's path as the media store records it.
				Cursor cursor = getContentResolver().query(_uri,
						new String[] { android.provider.MediaStore.Audio.Media.DATA },
						null, null, null);
				cursor.moveToFirst();

				String audioFilePath = cursor.getString(0);

				File src = new File(audioFilePath);

				// The same letter.mp3 path that the recorder and the file browser receive.
				dst = new File(uri_string1.replace("pic.jpg", "letter.mp3"));

				try {
					copy(src, dst);
				} catch (IOException e) {
				}
				cursor.close();
			}

		}

		// Video pick or capture. Only paths that contain "mp4" or "3gp" anywhere are accepted:
		// "/DCIM/clip.3gp" passes, while "/DCIM/clip.webm" gets a toast.
		if (requestCode == 998) {

			Uri _uri = null;
			vvid_catch = "none";

			try {
				_uri = data.getData();
			} catch (Exception e) {
				vvid_catch = "yes";

			}
			if (vvid_catch.equals("none") && _uri != null) {

				Cursor cursor = getContentResolver().query(_uri,
						new String[] { android.provider.MediaStore.Video.Media.DATA },
						null, null, null);
				cursor.moveToFirst();

				String videoFilePath = cursor.getString(0);

				File src = new File(videoFilePath);

				// The check looks at the whole path string, not only its ending.
				if (videoFilePath.contains("mp4")
						|| videoFilePath.contains("3gp")) {
					// video_flag is set before copy() so that its relaunch carries "video".
					dst = new File(uri_string1.replace("pic.jpg", "letter.mp4"));

					video_flag = true;

					try {
						// The sound, medium image and thumbnail are removed first, so the
						// relaunched screen shows only the frames built from letter.mp4.
						outa.delete();

						new File(uri_string + ".jpg").delete();
						File file_thumb = new File(uri_string + ".PNG");
						if (file_thumb.delete()) {
							i_title.setImageURI(Uri.parse(uri_string + ".kjpg"));

							i_title.setVisibility(ImageView.GONE);
						}
					} catch (Exception e) {
					}

					try {
						copy(src, dst);
					} catch (IOException e) {
					}

					
					cursor.close();
					voice_flag = false;

					b_sound_gallery.setVisibility(ImageView.GONE);
				}

				else {
					cursor.close();
					Toast.makeText(this,
							getString(R.string.Video_file_type_not_supported),
							Toast.LENGTH_LONG).show();
				}
			}

		}
		if (requestCode == MY_DATA_CHECK_CODE) {
			// The engine is created only when voice data is present. Otherwise the data install
			// screen opens, and the speaker icon stays on stop until it is tapped again.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// success, create the TTS instance
				mTts = new TextToSpeech(this, this);
			} else {
				// missing ,install it
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}
	}

	/**
	 * Copies src to dst byte for byte, then starts a new add_story describing the result and
	 * finishes this one. Callers pass the page's pic.jpg, letter.mp3 or letter.mp4 as dst. An
	 * IOException from either stream reaches the caller before any relaunch.
	 */
	void copy(File src, File dst) throws IOException {

		try {
			// The page folder must exist before the output stream opens.
			noteDir.mkdirs();
		} catch (Exception e) {

		}
		;

		// A missing source throws FileNotFoundException here, which callers report with a toast or
		// ignore.
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		// Chuyển đổi và ghi đè dữ liệu
		byte[] buf = new byte[1024];
		int len;
		// Copies in 1 KB blocks; an empty source gives an empty file and still leads to the
		// relaunch.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();

		Intent pic = new Intent(this, add_story.class);

		// The extras tell onCreate what to process: "video" for frames; "picture" with the page
		// text; the source, EXIF and camera orientations; and the gallery mark.
		if (video_flag) {
			pic.putExtra("video", "video");
		}

		pic.putExtra("record_number", record_number);
		pic.putExtra("picture", e_story_text.getText().toString());
		pic.putExtra("picture_source", picture_source);
		pic.putExtra("pic_orientation", pic_orientation);
		// Landscape unless a capture recorded another orientation.
		pic.putExtra("camera_orientation", Integer.toString(currOrientation));

		if (picture_from_gallery) {
			pic.putExtra("picture_from_gallery", "picture_from_gallery");
		}

		// A playlist sound replaces speech, so voice_flag is cleared before it decides the
		// "voice_flag" extra.
		if (gallery_sound) {
			pic.putExtra("rec", "rec");
			voice_flag = false;
		}

		if (voice_flag) {
			pic.putExtra("voice_flag", "voice_flag");
		}

		// Same row handling as at the launch points, except that the speech case only updates and
		// both title cases pass "bbb".
		if (getIntent().hasExtra("page")) {
			pic.putExtra("page", Integer.toString(page_number));
		} else if (getIntent().hasExtra("first_page") || voice_flag) {
			// Speech screens and returning title screens already have a row, so this case only
			// updates it.
			pic.putExtra("first_page", "bbb");
			ContentValues values4 = new ContentValues();
			values4.put("font_size", textSizeString);
			if (!col_bk.equals("none")) {
				values4.put("back_color", col_bk);
			}

			if (!col_txt.equals("none")) {
				values4.put("text_color", col_txt);
			}

			if (!col_bar.equals("none")) {
				values4.put("title_color", col_bar);
			}

			values4.put("story_title", e_story_title.getText().toString());

			db.update("story", values4, "_id=?", new String[] { record_number });

		} else {
			pic.putExtra("first_page", "bbb");
			ContentValues values4 = new ContentValues();
			values4.put("font_size", textSizeString);
			if (!col_bk.equals("none")) {
				values4.put("back_color", col_bk);
			}

			if (!col_txt.equals("none")) {
				values4.put("text_color", col_txt);
			}

			if (!col_bar.equals("none")) {
				values4.put("title_color", col_bar);
			}

			values4.put("story_title", e_story_title.getText().toString());
			Cursor cur2 = db.query("story", null, "_id =  '" + record_number
					+ "'", null, null, null, null);
			cur2.moveToPosition(0);

			// A fresh title screen creates its row here when none exists, and raises the
			// tbl_settings counter.
			if (cur2.getCount() == 0) {
				db.insert("story", null, values4);
		
				Cursor curs = db.query("tbl_settings", null, null, null, null,
						null, null);

				
				curs.moveToFirst();

				Log.w("wwwwwwwwwwwwwwwwwwww222", curs.getString(1));

				ContentValues initialValues2 = new ContentValues();
				initialValues2.put("sample", Integer.toString(Integer
						.parseInt(curs.getString(1)) + 1));

				db.update("tbl_settings", initialValues2, "_id=?",
						new String[] { "1" });
				

			}
		}

		// Finishing lets the relaunched screen replace this one in the back stack.
		startActivity(pic);
		finish();

	}

	/**
	 * Builds the image's long-press menu: rotate (id 0), annotate (id 1) and edit (id 2). Annotate
	 * is removed unless the device matches the same brand, manufacturer and model strings as the
	 * picture dialog.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		menu.add(0, 0, 0, getString(R.string.Rotate_picture));
		menu.add(1, 1, 1, getString(R.string.Annotate));
		menu.add(2, 2, 2, getString(R.string.Aviary_edit));

		if (!(Build.MODEL.toLowerCase().contains("galaxy nexus")
				|| Build.MODEL.toLowerCase().contains("nexus s")
				|| Build.MODEL.toLowerCase().contains("sch-")
				|| Build.MODEL.toLowerCase().contains("sgh-")
				|| Build.MODEL.toLowerCase().contains("shv-")
				|| Build.MODEL.toLowerCase().contains("shw-")
				|| Build.MODEL.toLowerCase().contains("sph-")
				|| Build.MODEL.toLowerCase().contains("yp-")
				|| Build.MODEL.toLowerCase().contains("sc-")
				|| Build.MODEL.toLowerCase().contains("gt-b")
				|| Build.MODEL.toLowerCase().contains("gt-i")
				|| Build.MODEL.toLowerCase().contains("gt-n")
				|| Build.MODEL.toLowerCase().contains("gt-p")
				|| Build.MODEL.toLowerCase().contains("gt-s")

				|| Build.MANUFACTURER.toLowerCase().contains("samsung") || (Build.BRAND
				.toLowerCase().contains("samsung"))
		)) {
			// removeItem removes by item id, here the annotate entry.
			menu.removeItem(1);

		}

	}

	/**
	 * Item ids match the menu above. Rotate and edit work as in the picture dialog; annotate
	 * starts SPen_annot and finishes this screen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// Only the medium image and the thumbnail are turned, and nothing happens when the
			// medium image does not decode.
			Bitmap bm = BitmapFactory.decodeFile(uri_string + ".jpg");

			Bitmap bm1_med;
			Bitmap bm1_thumb;

			if (bm != null) {

				picture_width = bm.getWidth();
				picture_height = bm.getHeight();
				Matrix matrix1 = new Matrix();
				matrix1.postRotate(90);

				bm1_med = Bitmap.createBitmap(bm, 0, 0, picture_width,picture_height, matrix1, true);

				Bitmap bm2 = BitmapFactory.decodeFile(uri_string + ".PNG");

				picture_width = bm2.getWidth();
				picture_height = bm2.getHeight();

				bm1_thumb = Bitmap.createBitmap(bm2, 0, 0, picture_width,
						picture_height, matrix1, true);

			File file;
			file = new File(uri_string + ".jpg");
			OutputStream outStream = null;

			try {

				outStream = new FileOutputStream(file);
				try {

					bm1_med.compress(Bitmap.CompressFormat.JPEG, 100,
							outStream);

				} catch (Exception e) {
				}
				;
				outStream.flush();
				outStream.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}

			File file_thumb;
			file_thumb = new File(uri_string + ".PNG");
			OutputStream outStream_thumb = null;

			try {

				outStream_thumb = new FileOutputStream(file_thumb);
				try {

					bm1_thumb.compress(Bitmap.CompressFormat.JPEG, 100,
							outStream_thumb);

				} catch (Exception e) {
				}
				;
				outStream_thumb.flush();
				outStream_thumb.close();

			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}

			bm.recycle();
			bm2.recycle();

			// The two calls make the view drop the cached image and load the rewritten file.
			i_title.setImageURI(Uri.parse(uri_string + ".kjpg"));
			i_title.setImageURI(Uri.parse(uri_string + ".jpg"));

			}
			return true;

		case 1:

			Intent launchIntent = new Intent(add_story.this, SPen_annot.class);

			try {
				noteDir.mkdirs();
			} catch (Exception e) {

			}
			;
			launchIntent.putExtra("record_number", record_number);

			launchIntent.putExtra("picture", e_story_text.getText().toString());
			if (getIntent().hasExtra("page")) {
				launchIntent.putExtra("page", Integer.toString(page_number));
			} else if (getIntent().hasExtra("first_page")) {
				launchIntent.putExtra("first_page", "bbb");
			} else {
				launchIntent.putExtra("first_page", "aaa");
				ContentValues values1 = new ContentValues();
				values1.put("font_size", textSizeString);
				if (!col_bk.equals("none")) {
					values1.put("back_color", col_bk);
				}
				if (!col_txt.equals("none")) {
					values1.put("text_color", col_txt);
				}
				if (!col_bar.equals("none")) {
					values1.put("title_color", col_bar);
				}
				values1.put("story_title", e_story_title.getText().toString());
				Cursor cur2 = db.query("story", null, "_id =  '"
						+ record_number + "'", null, null, null, null);
				cur2.moveToPosition(0);

				if (cur2.getCount() == 0) {
					db.insert("story", null, values1);
			
					Cursor curs = db.query("tbl_settings", null, null, null,
							null, null, null);

					
					curs.moveToFirst();

					Log.w("wwwwwwwwwwwwwwwwwwww222", curs.getString(1));

					ContentValues initialValues2 = new ContentValues();
					initialValues2.put("sample", Integer.toString(Integer
							.parseInt(curs.getString(1)) + 1));

					db.update("tbl_settings", initialValues2, "_id=?",
							new String[] { "1" });
				
				}
			}

			// For a video page the annotated image is the medium frame, and uri_string keeps its
			// ".jpg" suffix afterwards.
			if (outv.exists()) {
				uri_string = uri_string + ".jpg";
				launchIntent.putExtra("video_annot", "va");
			}

			launchIntent.putExtra("path", uri_string);
			launchIntent.putExtra("from", "word");
			launchIntent.putExtra("ExtraSelectedPath", uri_string);

			ExifInterface exif = null;

			try {
				exif = new ExifInterface(uri_string);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The tag is read as text, or null when absent.
			String spen_orientation = exif
					.getAttribute(ExifInterface.TAG_ORIENTATION);

			Bitmap bmpen = null;
			try {
				
				BitmapFactory.Options options_temp = new BitmapFactory.Options();

				options_temp.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(uri_string, options_temp);

				if (options_temp.outWidth <= 2000
						&& options_temp.outHeight <= 2000) {
					bmpen = BitmapFactory.decodeFile(uri_string);
				} else if (options_temp.outWidth <= 4000
						&& options_temp.outHeight <= 4000) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					bmpen = BitmapFactory.decodeFile(uri_string, options);
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 4;
					bmpen = BitmapFactory.decodeFile(uri_string, options);
				}
				
				
			}

			catch (Exception ex) {
			}

			if (bmpen != null) {

				int picture_w;
				int picture_h;
				int screen_h;
				int screen_w;

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				screen_height = metrics.heightPixels;
				screen_width = metrics.widthPixels;
				density = metrics.density;

				// Canvas sizing as in the dialog's annotate item: 1200 by 900 on a 720 pixel wide
				// screen gives 720 by 540, or 360 by 270 in landscape.
				if (spen_orientation == null || spen_orientation.equals("0")) {

					picture_w = bmpen.getWidth();
					picture_h = bmpen.getHeight();

					

					screen_w = metrics.widthPixels;
					screen_h = picture_h * screen_w / picture_w;


				} else if (spen_orientation.equals("1")) {

					picture_w = bmpen.getWidth();
					picture_h = bmpen.getHeight();

			
					screen_w = metrics.widthPixels;
					screen_h = picture_h * screen_w / picture_w;
					
					


				} else {

					picture_w = bmpen.getWidth();
					picture_h = bmpen.getHeight();

			

					screen_w = metrics.widthPixels;
					screen_h = picture_w * screen_w / picture_h;
					
				
				}

				int currOrientation = getResources().getConfiguration().orientation;
				if (currOrientation == Configuration.ORIENTATION_LANDSCAPE) {

					launchIntent.putExtra("spen_w", Integer.toString(screen_w / 2));

					launchIntent.putExtra("spen_h", Integer.toString(screen_h / 2));

		
				} else {

					launchIntent.putExtra("spen_w", Integer.toString(screen_w));

					launchIntent.putExtra("spen_h", Integer.toString(screen_h));

				}

			}

			
			startActivity(launchIntent);
			finish();
			return true;

		case 2:
			Intent newIntent = new Intent(this, FeatherActivity.class);
			// A video page edits its medium frame and other pages edit pic.jpg; the result lands
			// in pic.jpg for request 888888.
			if (outv.exists()) {
				newIntent.setData(urijpg);
			} else {
				newIntent.setData(uri);
			}

			newIntent.putExtra("extra-api-key-secret",
					"YOUR_AVIARY_API_SECRET");
			newIntent.putExtra("output-quality", 100);

			newIntent
					.putExtra(
							"tools-list",
							new String[] { "SHARPNESS", "REDEYE", "CROP",
									"WHITEN", "DRAW", "TEXT", "ORIENTATION",
									"BLEMISH", "BLUR", "MEME", "LIGHTING",
									"ENHANCE", "COLOR", "VIGNETTE", "FOCUS",
									"SPLASH", "OVERLAYS" });

			// The output is the bare pic.jpg path, the file onActivityResult decodes.
			newIntent.putExtra("output", Uri.parse(uri.getPath()));
			newIntent.putExtra("output-format",
					Bitmap.CompressFormat.JPEG.name());

			startActivityForResult(newIntent, 888888);
			return true;

		default:
		}
		// Any other id goes to the default handling.
		return super.onContextItemSelected(item);
	}



	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Always stores "tilted", so onCreate in any recreated instance skips the image and video
		// processing.
		savedInstanceState.putString("tilt_flag", "tilted");
	}
	
	/**
	 * Back stops playback or speech and saves the page unless its text or the title is missing. It
	 * then opens the story list and finishes; the key is always consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (toggle_speaker) {
				if (mp != null) {
					try {
						mp.stop();
						mp.release();
					} catch (IllegalStateException e) {
					}
				}

				i_speaker.setImageResource(R.drawable.speaker);
				toggle_speaker = false;

				if (mTts != null) {
					mTts.stop();
					mTts.shutdown();
				}
			}

			// A page with empty visible text, or an empty title, is left without saving anything.
			if ((e_story_text.getText().toString().equals("")
					&& (e_story_text.getVisibility() == View.VISIBLE) && getIntent()
					.hasExtra("page"))
					|| (e_story_title.getText().toString().equals(""))) {
			} else {
				// A fresh title screen without speech creates the story row here if needed; the
				// other screens rely on a row already existing.
				if (getIntent().hasExtra("page")
						|| getIntent().hasExtra("first_page") || voice_flag) {
					
				} else {
					ContentValues values4 = new ContentValues();
					values4.put("font_size", textSizeString);
					if (!col_bk.equals("none")) {
						values4.put("back_color", col_bk);
					}
					if (!col_txt.equals("none")) {
						values4.put("text_color", col_txt);
					}
					if (!col_bar.equals("none")) {
						values4.put("title_color", col_bar);
					}
					values4.put("story_title", e_story_title.getText()
							.toString());
					Cursor cur2 = db.query("story", null, "_id =  '"
							+ record_number + "'", null, null, null, null);
					cur2.moveToPosition(0);

					if (cur2.getCount() == 0) {
						db.insert("story", null, values4);
				
						Cursor curs = db.query("tbl_settings", null, null,
								null, null, null, null);

						
						curs.moveToFirst();

						Log.w("wwwwwwwwwwwwwwwwwwww222", curs.getString(1));

						ContentValues initialValues2 = new ContentValues();
						initialValues2.put("sample", Integer
								.toString(Integer.parseInt(curs
										.getString(1)) + 1));

						db.update("tbl_settings", initialValues2, "_id=?",
								new String[] { "1" });
									

					

					}
				}

				// The save follows Add page: page count, title, text appended after the separator
				// on pages, the sound flag appended on pages, size and chosen colours.
				ContentValues storyValues = new ContentValues();

				storyValues.put("pages", page_number);
				storyValues.put("story_title", e_story_title.getText()
						.toString());

				// On a page whose row holds text, the new text is appended; otherwise the field's
				// text alone is stored.
				if (getIntent().hasExtra("page")
						&& !cur.getString(4).equals("")) {
					story_text = cur.getString(4) + "aubsnmq23"
							+ e_story_text.getText().toString();
				} else {
					story_text = e_story_text.getText().toString();
				}

				if (voice_flag) {
					String audio_text;
					if (getIntent().hasExtra("page")) {
						audio_text = cur.getString(6) + "bubsnmq23" + "y";
					} else {
						audio_text = "y";
					}

					storyValues.put("audio", audio_text);

				
				} else {
					String audio_text;
					if (getIntent().hasExtra("page")) {
						audio_text = cur.getString(6) + "bubsnmq23" + "n";
					} else {
						audio_text = "n";
					}

					storyValues.put("audio", audio_text);

				}

				if (e_story_text.getText().equals("")) {
					storyValues.put("story_text", story_text
							+ "Please add text to the page");
				} else {
					storyValues.put("story_text", story_text);

				}

				// Size and colours are saved as on the other save paths, leaving out colours that
				// were not picked.
				storyValues.put("font_size", textSizeString);
				if (!col_bk.equals("none")) {
					storyValues.put("back_color", col_bk);
				}
				if (!col_txt.equals("none")) {
					storyValues.put("text_color", col_txt);
				}
				if (!col_bar.equals("none")) {
					storyValues.put("title_color", col_bar);
				}

				

				db.update("story", storyValues, "_id=?",
						new String[] { record_number });

			}

			// With CLEAR_TOP, if the story list is already in the task, the screens above it are
			// removed and it is brought back.
			Intent listIntent = new Intent(this, Storielle1Activity.class);
			listIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(listIntent);
			finish();

			return true;
		}

		// Other keys keep their default handling.
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Releases speech, playback and the story's row. The catch covers a player that a toggle
	 * already stopped and released.
	 */
	@Override

	public void onDestroy() {

		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}

		if (mp != null) {
			try {
				mp.stop();
				mp.release();
			} catch (IllegalStateException e) {
			}
		}
		// The row cursor stays open for the life of the screen because Add page and Back read it;
		// it is closed here before the database.
		cur.close();
		db.close();

		super.onDestroy();

	}

	@Override
	public void onInit(int status) {
		// Speaks in the device's default language.
		mTts.setLanguage(Locale.getDefault());

		// The listener restores the speaker icon once the utterance ends, and the change is posted
		// to the UI thread.
		mTts.setOnUtteranceCompletedListener(new OnUtteranceCompletedListener() {
			public void onUtteranceCompleted(String arg0) {

				runOnUiThread(new Runnable() {
					public void run() {
						i_speaker.setImageResource(R.drawable.speaker);
						toggle_speaker = false;
					}
				});

			}
		});

		HashMap<String, String> params = new HashMap<String, String>();
		// The completion listener is called only for utterances that carry an id, so one is set
		// here.
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "BAGEL_MESSAGE");
		// Speak your text now
		if (page_number == 1) {
			// The title page reads its title and pages read their text, each replacing anything
			// queued before.
			mTts.speak(e_story_title.getText().toString(), TextToSpeech.QUEUE_FLUSH,
					params);
		} else {
			if (e_story_text.getText().toString() != "") {
				mTts.speak(e_story_text.getText().toString(),
						TextToSpeech.QUEUE_FLUSH, params);
			}

		}

	}

	/**
	 * Applies a spinner pick: the item text becomes both the stored size and the float size of the
	 * text fields.
	 */
	public class MyOnItemSelectedListener implements OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			// The first callback comes from the initial selection and would overwrite the stored
			// size with the item text, so it is skipped.
			if (flag == 0) {
				flag = 1;
			} else {

				// That is the textSize
				textSizeString = parent.getItemAtPosition(pos).toString();
				// "27" becomes "27.00" and parses to 27.0. Unparsable text keeps the old float,
				// although textSizeString already holds the new text.
				String s1 = textSizeString + ".00";
				try {
					textSize = Float.valueOf(s1.trim()).floatValue();
				} catch (NumberFormatException nfe) {
				}

				// The title stays five points larger, for example 32 for size 27.
				e_story_title.setTextSize(textSize + 5);
				e_story_text.setTextSize(textSize);

			}

		}

		/**
		 * No selection leaves the size unchanged.
		 */
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	/**
	 * Stops sound and speech only when the pause comes from the screen turning off. Other pauses,
	 * such as opening a picker, leave them running.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Checks whether the screen is on at the moment of the pause.
		boolean screenOn = powerManager.isScreenOn();

		if (!screenOn) {

			if (toggle_speaker) {
				if (mp != null) {
					try {
						mp.stop();
						mp.release();
					} catch (IllegalStateException e) {
					}
				}

				i_speaker.setImageResource(R.drawable.speaker);
				toggle_speaker = false;

				if (mTts != null) {
					mTts.stop();
					mTts.shutdown();
				}
			}

		}

	}

}
