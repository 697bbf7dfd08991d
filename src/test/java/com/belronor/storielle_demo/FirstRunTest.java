/*
 * Robolectric tests for the app's first start on a fresh install. The list screen is launched as
 * the launcher would start it. The tests check that the sample story is seeded as record 1 in the
 * database, with its files under the app's folder on external storage, that one home-screen
 * shortcut is requested, and that the list shows one row for it. They also cover a first start
 * whose folder cannot be made, and the toast and Back confirmation of the list screen. State is
 * read back through Host's database and storage helpers.
 */
package com.belronor.storielle_demo;

import static com.belronor.storielle_demo.Host.back;
import static com.belronor.storielle_demo.Host.dialog;
import static com.belronor.storielle_demo.Host.launch;
import static com.belronor.storielle_demo.Host.press;
import static com.belronor.storielle_demo.Host.storage;
import static com.belronor.storielle_demo.Host.story;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the first run seeds the sample story, and the list shows it. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	/**
	 * Runs before each test, so every launch finds external storage reported as mounted.
	 */
	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Robolectric records broadcasts sent through the application instead of delivering them, so
	 * this counts every recorded install-shortcut request since the test began.
	 */
	private int shortcutRequests() {
		int count = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void firstRunSeedsTheSampleStoryOnceAndListsIt() {
		Storielle1Activity list = launch();

		// The settings row's sample column holds "1", the id of the seeded story.
		assertEquals("1", Host.settingsSample());
		assertEquals(list.getString(R.string.sample1), story("1", "story_title"));
		assertEquals(list.getString(R.string.sample2) + "aubsnmq23" + list.getString(R.string.sample3),
				story("1", "story_text"));
		// The row's pages column holds "3", yet the list row below reads "2p", so the two counts
		// differ by one.
		assertEquals("3", story("1", "pages"));
		assertEquals("nbubsnmq23nbubsnmq23y", story("1", "audio"));
		// The title page's picture with its two copies, and the same copies plus a video under
		// subfolder 1.
		for (String file : new String[] { "1/pic.jpg", "1/pic.jpg.jpg", "1/pic.jpg.PNG", "1/1/letter.mp4",
				"1/1/pic.jpg.jpg", "1/1/pic.jpg.PNG" }) {
			// File.length() is 0 for a missing file, so this one check covers both existence and
			// content; the file name labels any failure.
			assertTrue(file, storage(file).length() > 0);
		}
		assertEquals(1, shortcutRequests());

		ListView listView = list.getListView();
		assertEquals(1, listView.getAdapter().getCount());
		// A null convertView makes the adapter build a fresh row, as the list would for its first
		// row.
		View row = listView.getAdapter().getView(0, null, listView);
		assertEquals(list.getString(R.string.sample1),
				((TextView) row.findViewById(R.id.t_story_title_list)).getText().toString());
		assertEquals("2p", ((TextView) row.findViewById(R.id.t_page_nr)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.i_thumb)).getDrawable());

		// A later start neither seeds again nor asks for a second shortcut.
		launch();
		// The second launch shares the first one's application and database, so an unchanged count
		// of 1 means no second shortcut request was sent.
		assertEquals(1, shortcutRequests());
		// Counts every row of the story table; 1 means the sample was not inserted again.
		assertEquals(1, Host.db().query("story", null, null, null, null, null, null).getCount());
	}

	/** A first run that cannot write to the card still lists the sample story, without pictures. */
	@Test
	public void firstRunWithoutWritableStorageStillListsTheSample() throws Exception {
		// The app's folder name is taken by a file, so nothing can be written under it.
		File taken = storage("");
		// The parent must exist for createNewFile to succeed; createNewFile returns true only if
		// nothing was there yet.
		taken.getParentFile().mkdirs();
		assertTrue(taken.createNewFile());

		Storielle1Activity list = launch();
		// The blocking file is left in place as a file.
		assertTrue(taken.isFile());
		assertEquals(1, list.getListView().getAdapter().getCount());
		assertEquals(list.getString(R.string.sample1), story("1", "story_title"));
	}

	@Test
	public void messageShowsAsToastAndBackAsksBeforeExit() {
		// Built directly rather than through launch, because the list must receive the message
		// extra.
		Storielle1Activity list = Robolectric.buildActivity(Storielle1Activity.class,
				new Intent().putExtra("message", "Story imported")).setup().get();
		assertEquals("Story imported", ShadowToast.getTextOfLatestToast());

		back(list);
		// Back does not finish the screen at once; it opens the Exit dialog first.
		assertEquals(list.getString(R.string.Exit), shadowOf(dialog()).getTitle().toString());
		press(DialogInterface.BUTTON_NEGATIVE);
		// The negative button keeps the list open.
		assertFalse(list.isFinishing());

		back(list);
		press(DialogInterface.BUTTON_POSITIVE);
		// The positive button finishes the screen.
		assertTrue(list.isFinishing());
	}
}
