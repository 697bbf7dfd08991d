/*
 * Drives the story reader through Robolectric: each test opens the list with external storage
 * mounted, taps or builds a view_story, and follows every started activity to the next view_story.
 * It checks the title, the page number, button visibility and the speaker icon. Pages turn by taps
 * on the next and previous buttons or by synthetic swipes. Speech goes through the shadow
 * TextToSpeech, sound through the shadow MediaPlayer, and video through the started chooser
 * intent. Row 0 of the list is the sample story.
 */
package com.belronor.storielle_demo;

import static com.belronor.storielle_demo.Host.back;
import static com.belronor.storielle_demo.Host.follow;
import static com.belronor.storielle_demo.Host.launch;
import static com.belronor.storielle_demo.Host.tap;
import static com.belronor.storielle_demo.Host.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job 2: reading a story from the list, page by page. */
@RunWith(RobolectricTestRunner.class)
public class ReadStoryTest {

	/**
	 * Set before each test; the skip-page test assigns it again after inserting its row.
	 */
	private Storielle1Activity list;

	@Before
	public void start() {
		// Set before launch, so the list and the stories it opens see external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		list = launch();
	}

	/**
	 * Returns VISIBLE, INVISIBLE or GONE for the view with that id.
	 */
	private static int shown(Activity page, int id) {
		return page.findViewById(id).getVisibility();
	}

	private static int speakerIcon(Activity page) {
		// Reads back the resource id the speaker's drawable was created from, so tests can compare
		// it with R.drawable ids rather than bitmaps.
		return shadowOf(((ImageView) page.findViewById(R.id.i_speaker)).getDrawable()).getCreatedFromResId();
	}

	/** A quick sideways fling of the finger across the page. */
	private static void swipe(Activity page, float fromX, float toX) {
		// All three events share one down time and stay at y 300, 20 ms apart, so only x moves and
		// the gesture is a fast horizontal fling; swipe(page, 400, 50) sends x 400, then 225, then
		// 50.
		long down = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, 300, 0));
		// Runs whatever the touch handling posted, such as starting the next page, before the
		// caller follows it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheSampleStoryPageByPage() {
		// Row 0 is the sample story: a title page and two text pages.
		tapRow(list, 0);
		view_story title = follow(list, view_story.class);
		assertEquals(list.getString(R.string.sample1), Host.text(title, R.id.t_view_title0));
		assertEquals(Color.BLUE, ((TextView) title.findViewById(R.id.t_view_title0)).getCurrentTextColor());
		assertEquals(View.VISIBLE, shown(title, R.id.i_pict0));
		// The title page shows its picture, pic.jpg.jpg (320 wide).
		assertEquals(320, ((ImageView) title.findViewById(R.id.i_pict0)).getDrawable().getIntrinsicWidth());
		// The title page has nothing before it and shows no page number.
		assertEquals(View.GONE, shown(title, R.id.b_previous_page0));
		assertEquals(View.GONE, shown(title, R.id.t_page_nr));

		// Every page turn starts a new view_story, which follow picks up from the page that
		// started it.
		tap(title, R.id.b_next_page0);
		view_story page1 = follow(title, view_story.class);
		assertEquals("1", Host.text(page1, R.id.t_page_nr));
		assertEquals(list.getString(R.string.sample2), Host.text(page1, R.id.t_view_story0));
		// Page 1 has a video: the speaker opens the video chooser.
		assertEquals(R.drawable.video_arrow, speakerIcon(page1));
		tap(page1, R.id.i_speaker);
		// The speaker does not play the video itself; it starts a chooser wrapping an intent whose
		// data is the page's video file.
		Intent chooser = shadowOf(page1).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent video = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(video.getData().getPath().endsWith("ShowAndTell-demo/1/1/letter.mp4"));

		// A swipe to the left turns to the next page.
		swipe(page1, 400, 50);
		view_story page2 = follow(page1, view_story.class);
		assertEquals("2", Host.text(page2, R.id.t_page_nr));
		assertEquals(list.getString(R.string.sample3), Host.text(page2, R.id.t_view_story0));
		// Page 2 is the sample's last page, so it has no next button.
		assertEquals(View.GONE, shown(page2, R.id.b_next_page0));

		// Page 2's audio flag is "y": the speaker checks for speech data, then speaks the page.
		tap(page2, R.id.i_speaker);
		// The icon turns to stop as soon as the tap lands, before the speech data check has
		// answered.
		assertEquals(R.drawable.stop_speaker, speakerIcon(page2));
		Intent check = shadowOf(page2).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		// Answering CHECK_VOICE_DATA_PASS lets the page create its TextToSpeech; the text is
		// spoken only after onInit reports SUCCESS, so the test calls onInit itself.
		shadowOf(page2).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(list.getString(R.string.sample3), shadowOf(tts).getLastSpokenText());

		// A swipe to the right goes back; Back closes the story.
		swipe(page2, 50, 400);
		view_story again = follow(page2, view_story.class);
		assertEquals("1", Host.text(again, R.id.t_page_nr));
		// Back on a page finishes it instead of opening another.
		back(again);
		assertTrue(again.isFinishing());
	}

	/** A story whose row is gone opens as an empty title page. */
	@Test
	public void aStoryWithoutItsRowOpensEmpty() {
		// No row is tapped here: the reader is started straight away with record number 7, which
		// has no row.
		view_story page = Robolectric.buildActivity(view_story.class, new Intent().putExtra("record_number", "7")).setup().get();
		assertEquals("", Host.text(page, R.id.t_view_title0));
		assertEquals(View.GONE, shown(page, R.id.b_next_page0));
	}

	@Test
	public void speakerPlaysTheSoundFileAndTurnsToStop() throws Exception {
		// Every media source reports 1000 ms long with no preparation delay, so the shadow player
		// can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Puts a file where the title page's sound is looked for; with the provider above, only
		// its presence matters.
		Host.putFile(R.raw.video, Host.storage("1/letter.mp3"));
		tapRow(list, 0);
		view_story title = follow(list, view_story.class);
		assertEquals(R.drawable.speaker, speakerIcon(title));

		tap(title, R.id.i_speaker);
		assertEquals(R.drawable.stop_speaker, speakerIcon(title));
		// A second tap stops playback and brings the plain speaker icon back.
		tap(title, R.id.i_speaker);
		assertEquals(R.drawable.speaker, speakerIcon(title));
	}

	/**
	 * A story of three pages whose second is a placeholder page: reading passes over it both ways.
	 * No screen makes such a page, so its row is written directly.
	 */
	@Test
	public void skipPagesArePassedOverBothWays() {
		ContentValues values = new ContentValues();
		values.put("story_title", "Three pages");
		// Page texts are joined by the same marker the sample story uses; the middle text is the
		// placeholder page.
		values.put("story_text", "one" + "aubsnmq23" + "skip3ecb2skip" + "aubsnmq23" + "three");
		values.put("audio", "nbubsnmq23nbubsnmq23nbubsnmq23n");
		values.put("pages", 4);
		values.put("extra1", "0");
		Host.db().insert("story", null, values);
		// Launched again so the list, already built in start, shows the inserted row as row 0.
		list = launch();

		tapRow(list, 0);
		view_story title = follow(list, view_story.class);
		assertEquals("Three pages", Host.text(title, R.id.t_view_title0));
		tap(title, R.id.b_next_page0);
		view_story one = follow(title, view_story.class);
		assertEquals("one", Host.text(one, R.id.t_view_story0));

		// Next lands on the placeholder, which finishes at once and starts the page after it; that
		// third page shows number 2 and, being last, no next button.
		tap(one, R.id.b_next_page0);
		view_story skip = follow(one, view_story.class);
		view_story three = follow(skip, view_story.class);
		assertTrue(skip.isFinishing());
		assertEquals("three", Host.text(three, R.id.t_view_story0));
		assertEquals("2", Host.text(three, R.id.t_page_nr));
		assertEquals(View.GONE, shown(three, R.id.b_next_page0));

		// Previous passes over the placeholder the other way, back to page one.
		tap(three, R.id.b_previous_page0);
		view_story skipBack = follow(three, view_story.class);
		view_story oneAgain = follow(skipBack, view_story.class);
		assertEquals("one", Host.text(oneAgain, R.id.t_view_story0));
	}

	@Test
	public void swipesStopAtBothEnds() {
		tapRow(list, 0);
		view_story title = follow(list, view_story.class);
		// A right swipe on the title page has no page before it, so nothing is started.
		swipe(title, 50, 400);
		assertNull(shadowOf(title).getNextStartedActivity());

		swipe(title, 400, 50);
		view_story page1 = follow(title, view_story.class);
		swipe(page1, 400, 50);
		view_story page2 = follow(page1, view_story.class);
		// A left swipe on the last page starts nothing either.
		swipe(page2, 400, 50);
		assertNull(shadowOf(page2).getNextStartedActivity());
	}
}
