/*
 * Shows one page of a stored story as a reader page, with its text, picture and optional
 * narration. onCreate reads the story's row from the local SQLite database by the record_number
 * extra. It works out from the page extra which page this is, then picks the text piece, the voice
 * setting and the page's media folder on external storage. Paging starts a fresh instance of this
 * activity with a new page extra and finishes the current one, whether from buttons or swipes. The
 * speaker button drives one shared toggle_speaker state across recorded audio, video and
 * text-to-speech, and the navigation, back and destroy paths stop whatever is playing.
 */
package com.belronor.storielle_demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.Engine;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belronor.storielle_demo.SimpleGestureFilter.SimpleGestureListener;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Receives swipe callbacks from the gesture filter built in onCreate and the init callback of the
 * speech engine built in onActivityResult.
 */
public class view_story extends Activity implements OnInitListener, SimpleGestureListener {

	private ImageButton b_next_page0, b_previous_page0;

	private TextView t_page_nr,t_view_title0, t_view_story0;

	/**
	 * Row id of the story, passed as a string extra and used both in the query and in the media
	 * folder path.
	 */
	private String record_number;

	/**
	 * next_page is the one-based index of this page's text piece, and 0 on the title page once
	 * onCreate ends. voice_page is one higher on text pages because the voice list has an entry
	 * for the title. page_number is stored column 2 plus one.
	 */
	private int next_page, voice_page, page_number;

	private Bundle extras;

	private boolean hide_prev, hide_next, voice_flag, video_flag;

	private SQLiteDatabase db;

	private Cursor cur;

	private int currtentColor, currtentColor_txt, currtentColor_bar;

	/**
	 * fl is the story text size and is replaced by the stored size when present; fl_base keeps the
	 * device default for the page label.
	 */
	private float fl, fl_base;

	private LinearLayout mlayout;
	private ScrollView mlayouts;
	private FrameLayout mlayoutb,mlayoutb4;
	private ImageView i_speaker, i_pict0;

	/**
	 * Request code that matches the speech data check launched by the speaker button to its result
	 * in onActivityResult.
	 */
	private static final int MY_DATA_CHECK_CODE = 12334;
	private TextToSpeech mTts;

	private File noteDir, out, outa , outv ;

	private String PicFileName = "pic.jpg", audFileName = "letter.mp3";

	private Uri uri, uria, uriv;

	private String uri_string;

	protected MediaPlayer mp;

	/**
	 * Set together with the stop icon when audio or speech starts, and cleared with the speaker
	 * icon when it stops or ends.
	 */
	protected boolean toggle_speaker;
	
	private SimpleGestureFilter detector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_story);
		setTitle(getText(R.string.app_name).toString());

		detector = new SimpleGestureFilter(this, this);
		extras = getIntent().getExtras();

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Opened here and closed with the cursor in onDestroy.
		db = this.openOrCreateDatabase("storielle_demo.db", SQLiteDatabase.CREATE_IF_NECESSARY,
				null);

		record_number = extras.getString("record_number");

		cur = db
				.query("story", null, "_id =  ?", new String[] { record_number },
						null, null, null);
		// An unknown id yields no row, and the count checks below then keep the default size and
		// colours.
		cur.moveToPosition(0);
		//tablet check
		if (isTabletDevice(this)) {
			fl = 23;
			fl_base = 23;
		} else {
			fl = 17;
			fl_base = 17;
		}

		// Column 7 overrides the text size, and columns 10, 8 and 9 hold colour strings for
		// background, text and title/label. A null column keeps white, black or blue, and a string
		// Color.parseColor cannot read throws IllegalArgumentException.
		if (cur.getCount() > 0) {
			if (!cur.isNull(7))
				fl = cur.getFloat(7);
			if (cur.isNull(10))
				currtentColor = Color.WHITE;
			else
				currtentColor = Color.parseColor(cur.getString(10));
			if (cur.isNull(8))
				currtentColor_txt = Color.BLACK;
			else
				currtentColor_txt = Color.parseColor(cur.getString(8));
			if (cur.isNull(9))
				currtentColor_bar = Color.BLUE;
			else
				currtentColor_bar = Color.parseColor(cur.getString(9));

		}

		mlayout = (LinearLayout) this.findViewById(R.id.view_bk1);
		mlayout.setBackgroundColor(currtentColor);
		
		mlayouts = (ScrollView) this.findViewById(R.id.scroll_read_bk);
		mlayouts.setBackgroundColor(currtentColor);
		
		mlayoutb4 = (FrameLayout) this.findViewById(R.id.blah4);
		mlayoutb4.setBackgroundColor(currtentColor);
		
		mlayoutb = (FrameLayout) this.findViewById(R.id.blah5);
		mlayoutb.setBackgroundColor(currtentColor);

		t_view_title0 = (TextView) this.findViewById(R.id.t_view_title0);
		// The title is 9 units larger than the story text. The page label uses the device
		// base size, not the stored size.
		t_view_title0.setTextSize(fl + 9);
		t_view_title0.setTextColor(currtentColor_bar);
		if (cur.getCount() > 0)
			t_view_title0.setText(cur.getString(3));

		// Example: a stored 4 in column 2 makes page_number 5, so hide_next is set once next_page
		// reaches 3.
		if (cur.getCount() != 0) {
			if (!cur.isNull(2)) {
				page_number = cur.getInt(2) + 1;
			} else {
				page_number = 1;
			}
		} else {
			page_number = 1;
		}

		// Example mapping: no page extra or "-1" gives the title page in the record's own folder.
		// "0" gives next_page 1, voice_page 2 and subfolder 1. Any other n, such as "2", gives
		// next_page 3, voice_page 4 and subfolder 3.
		if (getIntent().hasExtra("page")) {
			if (extras.getString("page").equals("-1")) {// title
				next_page = -1;
				voice_page = 1;
				noteDir = new File(Environment.getExternalStorageDirectory()
						+ "/ShowAndTell-demo/" + record_number + "/");
				t_view_title0.setVisibility(1);
			} else if (extras.getString("page").equals("0")) { 
				next_page = 1;
				voice_page = 2;
				noteDir = new File(Environment.getExternalStorageDirectory()
						+ "/ShowAndTell-demo/" + record_number + "/1" + "/");
				t_view_title0.setVisibility(View.GONE);
			} else {
				next_page = Integer.parseInt(extras.getString("page")) + 1;
				voice_page = Integer.parseInt(extras.getString("page")) + 2;
				noteDir = new File(Environment.getExternalStorageDirectory()
						+ "/ShowAndTell-demo/" + record_number + "/"
						+ next_page + "/");
				t_view_title0.setVisibility(View.GONE);
			}
		} else {
			next_page = 1;
			voice_page = 1;
			noteDir = new File(Environment.getExternalStorageDirectory()
					+ "/ShowAndTell-demo/" + record_number + "/");
			t_view_title0.setVisibility(1);
		}

		// decide whether this page is read out by text-to-speech
		if (cur.getCount() != 0) {
			if (!cur.isNull(6)) {
				if (cur.getString(6).contains("bubsnmq23")) {
					Pattern S = Pattern.compile("bubsnmq23");
					String[] pieces = new String[page_number];
					pieces = S.split(cur.getString(6));
					if (!pieces[voice_page - 1].substring(0, 1).equals("n")) {
						voice_flag = true;
					}

				} else {
					if (!getIntent().hasExtra("page")) {
						if (!cur.getString(6).substring(0, 1).equals("n")) {
							voice_flag = true;
						}
					}
				}
			}
		}

		// The page's picture, video and audio are looked up by fixed file names inside noteDir.
		out = new File(noteDir, PicFileName);
		outv = new File(noteDir, "letter.mp4");
		outa = new File(noteDir, audFileName);

		uri = Uri.fromFile(out);
		uria = Uri.fromFile(outa);
		uriv = Uri.fromFile(outv);

		uri_string = uri.toString();

		uri_string = uri_string.substring(6);

		t_page_nr = (TextView) this.findViewById(R.id.t_page_nr);
		t_page_nr.setTextSize(fl_base);
		t_page_nr.setShadowLayer(2, 2, 2, Color.GRAY);
		t_page_nr.setTextColor(currtentColor_bar);

		// page number
		if (voice_page > 1) {
			t_page_nr.setVisibility(1);
			if (getIntent().hasExtra("page_number"))
				t_page_nr.setText(Integer.toString(voice_page - 2));
			else
				t_page_nr.setText(Integer.toString(voice_page - 1));
		} else {
			t_page_nr.setVisibility(View.GONE);
		}

		t_view_story0 = (TextView) this.findViewById(R.id.t_view_story0);
		t_view_story0.setText("");
		t_view_story0.setTextSize(fl);
		t_view_story0.setTextColor(currtentColor_txt);

		i_pict0 = (ImageView) this.findViewById(R.id.i_pict0);
		if (out.exists() || outv.exists()) {
			i_pict0.setVisibility(1);
		}

		i_pict0.setImageURI(Uri.parse(uri_string + ".jpg"));

		i_speaker = (ImageView) this.findViewById(R.id.i_speaker);

		// Video takes priority over narration and audio for the icon, and video_flag keeps a later
		// tap from being treated as a stop.
		if (outv.exists()) {
			i_speaker.setImageResource(R.drawable.video_arrow);
			i_speaker.setVisibility(1);
			video_flag = true;
		} else {
			if (voice_flag || outa.exists()) {
				i_speaker.setImageResource(R.drawable.speaker);
				i_speaker.setVisibility(1);
			} else {
				i_speaker.setVisibility(View.GONE);
			}
		}

		i_speaker.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap while playing stops playback. Otherwise the first available source starts,
				// in this order: video through a chooser, then text-to-speech, then the recorded
				// audio.
				if (toggle_speaker && !video_flag) {
					if (mp != null) {
						try {
							mp.stop();
							mp.release();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
					if (mTts != null) {
						mTts.stop();
					}

					i_speaker.setImageResource(R.drawable.speaker);
					toggle_speaker = false;
				} else if (outv.exists()) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(uriv, "video/mp4");

					try {
						startActivity(Intent.createChooser(intent, "choose"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (voice_flag) {
					// An engine from an earlier tap is shut down before the check builds a new one.
					if (mTts != null) {
						mTts.shutdown();
					}
					// Speech starts only after this check returns to onActivityResult, which
					// builds the engine whose onInit speaks.
					Intent checkIntent = new Intent();
					checkIntent
							.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
					startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
					i_speaker.setImageResource(R.drawable.stop_speaker);
					toggle_speaker = true;
				} else if (outa.exists()) {
					// A player left from an earlier tap that played to its end is released first.
					if (mp != null) {
						mp.release();
					}
					mp = MediaPlayer.create(getBaseContext(),
							uria);
					mp.setVolume(1, 1);
					mp.start();
					// When the audio ends by itself, this listener resets the icon and the flag.
					mp.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							i_speaker.setImageResource(R.drawable.speaker);
							toggle_speaker = false;
						}
					});
					i_speaker.setImageResource(R.drawable.stop_speaker);
					toggle_speaker = true;
				}
			}
		});

		// story text for this page
		if (next_page != -1) {
			if (getIntent().hasExtra("page")) {
				if (cur.getString(4).contains("aubsnmq23")) {
					Pattern S = Pattern.compile("aubsnmq23");
					String[] pieces = new String[page_number];
					pieces = S.split(cur.getString(4));
					// A piece equal to the skip marker is never shown; the page forwards itself in
					// the direction it was entered from. Example: page "2" gives next_page 3, so
					// entered backwards it opens page "1" with the previous flag, and entered
					// forwards it opens page "3".
					if (!pieces[next_page - 1].equals("skip3ecb2skip")) {
						t_view_story0.setText(pieces[next_page - 1]);
					} else {
						if(getIntent().hasExtra("previous")){	
							Intent af = new Intent(view_story.this, view_story.class);
							af.putExtra("record_number", record_number);
							af.putExtra("previous", "previous");
							af.putExtra("page", Integer.toString(next_page - 2));
							startActivity(af);
							finish();
						}else{
							Intent af = new Intent(view_story.this, view_story.class);
							af.putExtra("record_number", record_number);
							af.putExtra("page", Integer.toString(next_page));
							af.putExtra("page_number", Integer.toString(next_page-1));
							startActivity(af);
	
							finish();
						}
					}
				} else {
					t_view_story0.setText(cur.getString(4));
				}
			} else {
				t_view_story0.setVisibility(View.GONE);
				next_page = 0;
				hide_prev = true;
			}
		}else{
			t_view_story0.setVisibility(View.GONE);
			next_page = 0;
			hide_prev = true;
		}
		if(next_page >= (page_number-2))
			hide_next = true;
		
		b_previous_page0 = (ImageButton) findViewById(R.id.b_previous_page0);
		if (hide_prev) {
			b_previous_page0.setVisibility(View.GONE);
		} else {
			b_previous_page0.setVisibility(1);
		}
		b_previous_page0.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Perform action onClick
				if (hide_prev)
					;
				else {
					// Playback is stopped, and the engine shut down, before this instance
					// finishes.
					if (toggle_speaker) {// shut off sound
						if (mp != null) {
							try {
								mp.stop();
								mp.release();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						}
						i_speaker.setImageResource(R.drawable.speaker);
						toggle_speaker = false;

						if (mTts != null) {// shut off tts
							mTts.stop();
							mTts.shutdown();
						}
					}
					Intent af = new Intent(view_story.this, view_story.class);
					af.putExtra("record_number", record_number);
					af.putExtra("previous", "previous");
					// Subtracting 2 turns next_page into the previous page's extra. Example:
					// next_page 1 sends "-1" and reopens the title page.
					next_page = next_page - 2;
					af.putExtra("page", Integer.toString(next_page));
					startActivity(af);
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
					finish();
				}
			}

		});

		b_next_page0 = (ImageButton) findViewById(R.id.b_next_page0);
		if (hide_next) {
			b_next_page0.setVisibility(View.GONE);
		} else {
			b_next_page0.setVisibility(1);
		}

		b_next_page0.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Perform action onClick
				if (hide_next)
					;
				else {
					if (toggle_speaker) {// shut off sound
						if (mp != null) {
							try {
								mp.stop();
								mp.release();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}

						}
						i_speaker.setImageResource(R.drawable.speaker);
						toggle_speaker = false;

						if (mTts != null) {// shut off tts
							mTts.stop();
							mTts.shutdown();
						}
					}

					// next_page already equals the next page's extra, since a page opened with
					// extra n has next_page n+1. On the title page, 0 opens page "0".
					Intent af = new Intent(view_story.this, view_story.class);
					af.putExtra("record_number", record_number);
					af.putExtra("page", Integer.toString(next_page));
					startActivity(af);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_right);
					finish();
				}
			}

		});
	}

	/**
	 * Sets the default locale, registers a completion callback, and speaks the title on the title
	 * page or the story text on other pages, flushing any queued speech.
	 */
	@Override
	public void onInit(int status) {
		mTts.setLanguage(Locale.getDefault());

		mTts.setOnUtteranceCompletedListener(new OnUtteranceCompletedListener() {
			@Override
			public void onUtteranceCompleted(String utteranceId) {
				// The completion callback is not tied to the UI thread, so the icon and flag
				// updates are posted to it.
				runOnUiThread(new Runnable() {
					public void run() {
						i_speaker.setImageResource(R.drawable.speaker);
						toggle_speaker = false;
					}
				});
			}
		});

		// The utterance id is set so that the engine reports completion to the listener above.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Engine.KEY_PARAM_UTTERANCE_ID, "BAGEL_MESSAGE");

		if (next_page == 0) {
			mTts.speak(t_view_title0.getText().toString(), TextToSpeech.QUEUE_FLUSH,
					params);
		} else if (t_view_story0.getText().toString() != "") {
			mTts.speak(t_view_story0.getText().toString(), TextToSpeech.QUEUE_FLUSH,
					params);
		}

	}

	// insures that there is speech data.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both outcomes try to build the engine, and the install screen opens only if construction
		// throws.
		if (requestCode == MY_DATA_CHECK_CODE) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// success, create the TTS instance
				mTts = new TextToSpeech(this, this);
			} else {
				// missing data, install it if the engine cannot be created
				try {
					mTts = new TextToSpeech(this, this);
				} catch (Exception e) {
					e.printStackTrace();
					Intent installIntent = new Intent();
					installIntent
							.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					startActivity(installIntent);
				}
			}

		}

	}

	// on the fly checks if device is a tablet
	public static boolean isTabletDevice(Context activityContext) {
		// Verifies if the Generalized Size of the device is XLARGE to be
		// considered a Tablet
		boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

		// If XLarge, checks if the Generalized Density is at least MDPI
		// (160dpi)
		if (xlarge) {
			// The cast needs an Activity context, so any other Context throws ClassCastException.
			// Densities outside the four listed, such as 213, return false even on xlarge screens.
			DisplayMetrics metrics = new DisplayMetrics();
			Activity activity = (Activity) activityContext;
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// MDPI=160, DEFAULT=160, DENSITY_HIGH=240, DENSITY_MEDIUM=160,
			// DENSITY_TV=213, DENSITY_XHIGH=320
			if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
					|| metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {

				// Yes, this is a tablet!
				return true;
			}
		}

		// No, this is not a tablet!
		return false;
	}
	
	// Catch OnTouchEvents and pass that data to SimpleGestureFilter
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// Call onTouchEvent of SimpleGestureFilter class
		this.detector.onTouchEvent(me);
		// The detector sees every touch before normal dispatch, so swipes register over the scroll
		// view and buttons too, and the event is still delivered.
		return super.dispatchTouchEvent(me);
	}

	@Override
	public void onSwipe(int direction) {
		// Swipes repeat the next and previous button logic, including the hide flag checks and the
		// next_page arithmetic.
		switch (direction) {
		case SimpleGestureFilter.SWIPE_LEFT:// Swipe left next page 
			if (hide_next)
				;
			else {
				if (toggle_speaker) {// shut off sound
					if (mp != null) {
						try {
							mp.stop();
							mp.release();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}

					i_speaker.setImageResource(R.drawable.speaker);
					toggle_speaker = false;

					if (mTts != null) {// shut off tts
						mTts.stop();
						mTts.shutdown();
					}
				}

				Intent af = new Intent(view_story.this, view_story.class);
				af.putExtra("record_number", record_number);
				af.putExtra("page", Integer.toString(next_page));
				startActivity(af);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_right);
				finish();
			}
			break;
		case SimpleGestureFilter.SWIPE_RIGHT:// Swipe right previous page
			if (hide_prev)
				;
			else {
				if (toggle_speaker) {// shut off sound
					if (mp != null) {
						try {
							mp.stop();
							mp.release();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}

					}
					i_speaker.setImageResource(R.drawable.speaker);
					toggle_speaker = false;

					if (mTts != null) {// shut off tts
						mTts.stop();
						mTts.shutdown();
					}
				}

				Intent af = new Intent(view_story.this, view_story.class);
				af.putExtra("record_number", record_number);
				af.putExtra("previous", "previous");
				next_page -= 2;
				af.putExtra("page", Integer.toString(next_page));
				startActivity(af);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_left);
				finish();
			}
			break;

		}
		

	}

	@Override
	public void onDoubleTap() {

	}

	@Override
	public void onDestroy() {
		
		// Releases whichever player or engine this page created, and the story's row.
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}
		if (mp != null) {
			try {
				mp.stop();
				mp.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			
		}
		// The cursor and database opened in onCreate are closed here.
		cur.close();
		db.close();
		
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops playback the same way the navigation paths do, then finishes and consumes the
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (toggle_speaker) {// shut off sound
				if (mp != null) {
					try {
						mp.stop();
						mp.release();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}

				i_speaker.setImageResource(R.drawable.speaker);
				toggle_speaker = false;
				if (mTts != null) {// shut off tts
					mTts.stop();
					mTts.shutdown();
				}
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/* Stops playback when the activity pauses with the screen off */
	@Override
	protected void onPause() {
		super.onPause();
		PowerManager myPM = (PowerManager) getSystemService(POWER_SERVICE);
		boolean isScreenOn = myPM.isScreenOn();
		// With the screen on, playback carries on through the pause.
		if (!isScreenOn) {
			if (toggle_speaker) {// shut off sound
				if (mp != null) {
					try {
						mp.stop();
						mp.release();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}

				i_speaker.setImageResource(R.drawable.speaker);
				toggle_speaker = false;
				if (mTts != null) {// shut off tts
					mTts.stop();
					mTts.shutdown();
				}
			}

		}
	}

	
}
