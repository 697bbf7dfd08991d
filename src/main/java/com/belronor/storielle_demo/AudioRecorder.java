/*
 * Records a microphone clip into a temporary file beside the path given in the "path" extra, lets
 * the user play it back, and then either renames it onto that path on Save or deletes it on
 * Discard or Back. onCreate wires six buttons whose enabled states step through Start, Stop, Play
 * or Stop play, and Save or Discard, with each handler enabling only the next allowed buttons. A
 * single MediaRecorder, created with the activity, is shared by Start, Stop, Save, Back and
 * onDestroy. The chronometer t times both recording and playback. Save returns to edit or
 * add_story, chosen by the "from" extra.
 */
package com.belronor.storielle_demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class AudioRecorder extends Activity {
	private Button rec_start;
	private Button rec_stop;
	private Button rec_play;
	private Button rec_discard;
	private Button rec_stop_play;
	private Button rec_save;
	private Bundle extras;
	private Chronometer t;
	/**
	 * Created once with the activity and never reset after a successful Stop; it is released on
	 * Save, on Back and in onDestroy.
	 */
	private MediaRecorder recorder1 = new MediaRecorder();
	/**
	 * Offset in milliseconds, parsed once from the chronometer's initial text and subtracted from
	 * each new clock base so the display counts on from that value instead of zero.
	 */
	private int stoppedMilliseconds = 0;
	private TextView top_text;
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorder);
		setTitle(getText(R.string.app_name).toString());
		extras = getIntent().getExtras();
		// The title text below is drawn five points larger than this base size, so 24 or 22.
		if (isTabletDevice(AudioRecorder.this))
			fontSize = 19;
		else
			fontSize = 17;

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		t = (Chronometer) findViewById(R.id.Chronometer01);
		// The text is "MM:SS" or "H:MM:SS"; "01:30" splits into two parts and gives 1*60*1000 +
		// 30*1000 = 90000, while "00:00" gives 0.
		String[] durationP = t.getText().toString().split(":");
		if (durationP.length == 2) {
			stoppedMilliseconds = Integer.parseInt(durationP[0]) * 60 * 1000
					+ Integer.parseInt(durationP[1]) * 1000;
		} else if (durationP.length == 3) {
			stoppedMilliseconds = Integer.parseInt(durationP[0]) * 60 * 60
					* 1000 + Integer.parseInt(durationP[1]) * 60 * 1000
					+ Integer.parseInt(durationP[2]) * 1000;
		}

		top_text = (TextView) findViewById(R.id.se);
		top_text.setTextSize(fontSize + 5);
		top_text.setText(getString(R.string.Record_Sound_Clip));
		rec_start = (Button) findViewById(R.id.rec_start_button);
		rec_start.setTextSize(fontSize);
		rec_start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// MediaRecorder needs source, format, encoder and output file set in this order
				// before prepare. The clip goes to path + ".temp.mp3", so the file at "path" is
				// only replaced when Save is pressed.
				recorder1.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder1.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder1.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder1.setOutputFile(extras.getString("path").toString()
						+ ".temp.mp3");
				recorder1.setMaxDuration(500000); // 500 seconds
				recorder1.setMaxFileSize(10000000); // Approx. 10 megabytes

				// If the recorder cannot be prepared, for example when the output path cannot be
				// written, it is reset and Start stays as it was.
				try {
					recorder1.prepare();
				} catch (final IllegalStateException e) {
					recorder1.reset();
					return;
				} catch (final IOException e) {
					recorder1.reset();
					return;
				}
				recorder1.start();
				t.setTextColor(Color.RED);
				// Setting the base to now minus the offset makes the display show the time since
				// Start plus that offset.
				t.setBase(SystemClock.elapsedRealtime() - stoppedMilliseconds);
				t.start();
				rec_stop.setEnabled(true);
				rec_start.setEnabled(false);
			}
		});

		rec_stop = (Button) findViewById(R.id.rec_stop_button);
		rec_stop.setTextSize(fontSize);
		rec_stop.setEnabled(false);
		rec_stop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				recorder1.stop();
				t.stop();

				t.setTextColor(Color.GREEN);
				// Start stays disabled after Stop; only Discard enables it again, so at most one
				// clip exists on this screen at a time.
				rec_stop.setEnabled(false);
				rec_start.setEnabled(false);

				rec_play.setEnabled(true);
				rec_save.setEnabled(true);
				rec_discard.setEnabled(true);
			}
		});
		rec_play = (Button) findViewById(R.id.rec_play_button);
		rec_play.setTextSize(fontSize);
		rec_play.setEnabled(false);
		rec_play.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				// A fresh player is made on each Play press; it is released either when playback
				// completes or by Stop play.
				mp = new MediaPlayer();

				rec_stop_play.setEnabled(true);
				rec_play.setEnabled(false);
				try {
					// Playback reads the temporary file, since the clip has not been renamed to
					// its final path yet.
					mp.setDataSource(extras.getString("path").toString()
							+ ".temp.mp3");
				} catch (final IllegalArgumentException e) {
					e.printStackTrace();
				} catch (final IllegalStateException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				}
				try {
					mp.prepare();
				} catch (final IllegalStateException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				}
				mp.start();
				// The timer restarts from the same offset, so during playback it counts playback
				// time.
				t.setBase(SystemClock.elapsedRealtime() - stoppedMilliseconds);
				t.start();

				// On completion the timer halts, Play is enabled again and the player is released.
				mp.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(final MediaPlayer mp) {
						t.stop();
						rec_play.setEnabled(true);
						rec_stop_play.setEnabled(false);
						mp.release();
					}
				});
			}
		});
		rec_stop_play = (Button) findViewById(R.id.rec_stop__play_button);
		rec_stop_play.setEnabled(false);
		rec_stop_play.setTextSize(fontSize);
		rec_stop_play.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				t.stop();
				mp.stop();
				mp.release();
				rec_stop_play.setEnabled(false);
				rec_play.setEnabled(true);
			}
		});
		rec_save = (Button) findViewById(R.id.rec_save_button);
		rec_save.setTextSize(fontSize);
		rec_save.setEnabled(false);

		rec_save.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				// No more recording happens after a clip is kept, so the recorder is released
				// before the temporary file is renamed onto the path from the "path" extra.
				recorder1.release();
				final File file_old = new File(extras.getString("path")
						.toString() + ".temp.mp3");

				final File file_new = new File(extras.getString("path")
						.toString());
				file_old.renameTo(file_new);

				// Exactly "edit" goes back to edit; any other value goes to add_story, which also
				// receives the "picture" and, if present, "first_page" extras.
				if (extras.getString("from").equals("edit")) {
					final Intent pic = new Intent(AudioRecorder.this,
							edit.class);
					// CLEAR_TOP brings an existing instance of the target activity forward and
					// drops the activities above it; the "rec" extra marks that a clip was
					// recorded.
					pic.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					pic.putExtra("record_number",
							extras.getString("record_number"));
					pic.putExtra("rec", "rec");
					if (getIntent().hasExtra("page")) {
						pic.putExtra("page", extras.getString("page"));
					}
					startActivity(pic);
					finish();
				} else {
					final Intent pic = new Intent(AudioRecorder.this,
							add_story.class);
					pic.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					pic.putExtra("record_number",
							extras.getString("record_number"));
					pic.putExtra("picture", extras.getString("picture"));
					pic.putExtra("rec", "rec");
					if (getIntent().hasExtra("page")) {
						pic.putExtra("page", extras.getString("page"));
					}
					if (getIntent().hasExtra("first_page")) {
						pic.putExtra("first_page",
								extras.getString("first_page"));
					}
					startActivity(pic);
					finish();
				}
			}
		});

		rec_discard = (Button) findViewById(R.id.rec_discard_button);
		rec_discard.setTextSize(fontSize);
		rec_discard.setEnabled(false);
		rec_discard.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				// Discard deletes the temporary file and puts the buttons back to their state
				// after onCreate, with only Start enabled.
				final File file = new File(extras.getString("path").toString()
						+ ".temp.mp3");
				file.delete();

				rec_stop.setEnabled(false);
				rec_start.setEnabled(true);

				rec_play.setEnabled(false);
				rec_save.setEnabled(false);
				rec_discard.setEnabled(false);

				t.setTextColor(Color.GREEN);
				// Only the text is reset; stoppedMilliseconds keeps the value read in onCreate.
				t.setText("00:00");
			}
		});
	}

	/**
	 * Null until the first Play press; onDestroy checks for that before releasing it.
	 */
	protected MediaPlayer mp;
	private float fontSize;
	private Float fl5;
	private LinearLayout bk_mlayout;
	private TextView output4;
	private SQLiteDatabase db;
	private int currtentColor = Color.parseColor("#EAF8F8");
	private int currtentColor_bar = Color.parseColor("#95DB82");
	private int currtentColor_txt = Color.parseColor("#29331A");
	private String col_bk = "#EAF8F8";
	private String col_txt = "#29331A";
	private String col_line = "#95DB82";
	private ScrollView bk_w;

	/**
	 * True only when the screen layout size is XLARGE and the density is default, medium, high or
	 * xhigh; an xlarge screen at any other density returns false. The context is cast to Activity,
	 * so the caller must pass an Activity.
	 */
	public static boolean isTabletDevice(final Context activityContext) {
		final boolean device_large = ((activityContext.getResources()
				.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

		if (device_large) {
			final DisplayMetrics metrics = new DisplayMetrics();

			final Activity activity = (Activity) activityContext;
			activity.getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
					|| metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				return true;
			}

		}
		return false;

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Back deletes the temporary clip, releases the recorder and closes the screen, and
		// returns true so the event is consumed; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final File file = new File(extras.getString("path").toString()
					+ ".temp.mp3");
			file.delete();
			recorder1.release();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The recorder, and a player that may still be playing, go with the screen.
		recorder1.release();
		if (mp != null) {
			mp.release();
		}
		super.onDestroy();
	}
}
