/*
 * Drives the sound menu of page 1 of a new story through Robolectric and checks where each choice
 * leaves the page's clip file, the speaker icon and the stored story. Each test builds the page
 * with newPage, picks a menu entry by position through choose, and follows the activities that
 * choice opens. The expected clip location is held in letter, which is set before each test, and
 * stored values for story "2" are read back with Host.story.
 */
package com.belronor.storielle_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 5: the sound button's menu on page 1 of a new story (story 2). */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	/**
	 * Positions of the entries in the sound menu, in the order choose passes them to
	 * Host.chooseItem.
	 */
	private static final int PLAYLIST = 0, FILES = 1, RECORD = 2, VOICE = 3, NO_SOUND = 4;

	private File letter;

	@Before
	public void mount() {
		// Set before each test so that any code checking the storage state sees a mounted card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The path where the tests expect the page's clip to land. No test writes it directly, so
		// any content found there came from the app.
		letter = Host.storage("2/1/letter.mp3");
	}

	@Test
	public void recordNowSavesTheClipToThePage() throws IOException {
		add_story page = newPage();
		AudioRecorder recorder = startRecorder(page);
		File temp = recordClip(recorder);

		// Playback uses the media info that recordClip registered for the temp path.
		Host.tap(recorder, R.id.rec_play_button);
		assertTrue(recorder.mp.isPlaying());
		Host.tap(recorder, R.id.rec_stop__play_button);
		assertTrue(recorder.findViewById(R.id.rec_play_button).isEnabled());
		Host.tap(recorder, R.id.rec_save_button);

		// Save returns to the page editor. The clip's text is now at letter and the temp file is
		// gone.
		add_story back = Host.follow(recorder, add_story.class);
		assertEquals("clip", read(letter));
		assertFalse(temp.exists());
		assertEquals(View.VISIBLE, back.findViewById(R.id.i_speaker).getVisibility());
		// The text typed before opening the recorder must survive the round trip.
		assertEquals("La la", Host.text(back, R.id.e_story_text));
	}

	@Test
	public void recorderDiscardAndBackKeepNoClip() throws IOException {
		add_story page = newPage();
		AudioRecorder recorder = startRecorder(page);
		File temp = recordClip(recorder);

		// Discard deletes the temp file and resets the buttons so a new recording can start.
		Host.tap(recorder, R.id.rec_discard_button);
		assertFalse(temp.exists());
		assertTrue(recorder.findViewById(R.id.rec_start_button).isEnabled());
		assertFalse(recorder.findViewById(R.id.rec_save_button).isEnabled());

		// A second recording left by Back keeps neither file and opens no activity.
		recordClip(recorder);
		Host.back(recorder);
		assertFalse(temp.exists());
		assertFalse(letter.exists());
		assertTrue(recorder.isFinishing());
		assertNull(shadowOf(recorder).getNextStartedActivity());
	}

	@Test
	public void fromFilesCopiesTheChosenFile() throws IOException {
		add_story back = fromFiles(newPage());
		assertEquals("song", read(letter));
		assertEquals(View.VISIBLE, back.findViewById(R.id.i_speaker).getVisibility());
	}

	@Test
	public void fromPlaylistCopiesThePickedClip() throws IOException {
		File clip = write(new File(Environment.getExternalStorageDirectory(), "Music/tune.mp3"), "tune");
		// The media provider hands back this path as the picked row's data, so the content Uri
		// ending in 7 leads to tune.mp3.
		Host.mediaProvider().data = clip.getPath();
		add_story page = newPage();
		// A pick given up once leaves the next one working.
		choose(page, PLAYLIST);
		// The first pick is cancelled, so the second choose must start a fresh pick.
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		choose(page, PLAYLIST);

		IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
		// The pick must come back with request code 997.
		assertEquals(997, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "7")));

		add_story back = Host.follow(page, add_story.class);
		assertEquals("tune", read(letter));
		assertEquals(View.VISIBLE, back.findViewById(R.id.i_speaker).getVisibility());
	}

	@Test
	public void noSoundDeletesTheClipAndVoiceSetsTheFlag() throws IOException {
		add_story page = fromFiles(newPage());
		// No sound deletes the copied clip and hides the speaker.
		choose(page, NO_SOUND);
		assertFalse(letter.exists());
		assertEquals(View.GONE, page.findViewById(R.id.i_speaker).getVisibility());

		// Voice shows the speaker even though no clip file exists.
		choose(page, VOICE);
		assertEquals(View.VISIBLE, page.findViewById(R.id.i_speaker).getVisibility());
		Host.back(page);
		// Back stores the story, so its saved page count and audio value can be read.
		assertEquals("2", Host.story("2", "pages"));
		assertEquals("nbubsnmq23y", Host.story("2", "audio"));
	}

	@Test
	public void voiceThenAClipKeepsOneFlagPerPage() throws IOException {
		add_story page = newPage();
		choose(page, VOICE);
		// A clip chosen after Voice changes the stored audio value expected for the page.
		page = fromFiles(page);
		Host.back(page);
		assertEquals("2", Host.story("2", "pages"));
		assertEquals("nbubsnmq23n", Host.story("2", "audio"));
	}

	@Test
	public void voiceIsKeptThroughAPictureFromFiles() throws IOException {
		add_story page = newPage();
		choose(page, VOICE);
		// Choosing a picture must not clear a Voice choice already made.
		Host.putFile(R.raw.pic, new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg"));
		page = Host.pictureFromFiles(page);
		assertEquals(View.VISIBLE, page.findViewById(R.id.i_speaker).getVisibility());
		Host.tap(page, R.id.b_add_page);
		assertEquals("nbubsnmq23y", Host.story("2", "audio"));
	}

	/** From the list: Add, a title, Add page, and page 1's text. */
	private static add_story newPage() {
		Storielle1Activity list = Host.launch();
		Host.tap(list, R.id.b_add_story);
		add_story title = Host.follow(list, add_story.class);
		Host.type(title, R.id.e_story_title, "Song");
		Host.tap(title, R.id.b_add_page);
		// The second editor, opened by Add page, is page 1.
		add_story page = Host.follow(title, add_story.class);
		Host.type(page, R.id.e_story_text, "La la");
		return page;
	}

	private static void choose(add_story page, int item) {
		// The item is a menu position; see the constants above.
		Host.tap(page, R.id.bb_sound_gallery);
		Host.chooseItem(item);
	}

	private static AudioRecorder startRecorder(add_story page) {
		choose(page, RECORD);
		return Host.follow(page, AudioRecorder.class);
	}

	/**
	 * Start, then Stop. Robolectric's MediaRecorder writes nothing, so the host writes the file a
	 * device's recorder would have written, and tells the player how long it is.
	 */
	private static File recordClip(AudioRecorder recorder) throws IOException {
		Host.tap(recorder, R.id.rec_start_button);
		// The temp name is the recorder intent's "path" extra followed by ".temp.mp3", so an extra
		// of P gives P.temp.mp3.
		String temp = recorder.getIntent().getStringExtra("path") + ".temp.mp3";
		// The player is told the file lasts 2000 ms and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(temp), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The file is written between Start and Stop, as a device's recorder would write it during
		// recording.
		write(new File(temp), "clip");
		Host.tap(recorder, R.id.rec_stop_button);
		return new File(temp);
	}

	/** Puts song.mp3 in Music on the card, browses to it from the sound menu and inserts it. */
	private static add_story fromFiles(add_story page) throws IOException {
		write(new File(Environment.getExternalStorageDirectory(), "Music/song.mp3"), "song");
		choose(page, FILES);
		AndroidFileBrowserAudio browser = Host.follow(page, AndroidFileBrowserAudio.class);
		// Each entry in the browser is tapped by its leading-slash name: first the folder, then
		// the file.
		Host.tapEntry(browser, "/Music");
		Host.tapEntry(browser, "/song.mp3");
		// The positive button confirms the insert, which returns to the page editor.
		Host.press(DialogInterface.BUTTON_POSITIVE);
		return Host.follow(browser, add_story.class);
	}

	private static File write(File file, String text) throws IOException {
		// Creates Music and any other missing parents, and returns the file so callers can chain
		// on it.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws IOException {
		// Decodes as UTF-8 to match write, so the tests compare exact text.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
