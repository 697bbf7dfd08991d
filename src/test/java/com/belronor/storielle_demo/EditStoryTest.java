/*
 * Robolectric tests of edit_story's dialog and of the edit screen on the sample story, which lives
 * in row 1 and has a title page and two text pages. chooseInDialog opens the dialog for the first
 * row; its buttons are Edit (positive), Delete (neutral) and Cancel (negative). openEditor follows
 * Edit into edit. The tests then check the row through Host.story and files through Host.storage,
 * relative to the story folders edit uses.
 */
package com.belronor.storielle_demo;

import static com.belronor.storielle_demo.Host.back;
import static com.belronor.storielle_demo.Host.dialog;
import static com.belronor.storielle_demo.Host.follow;
import static com.belronor.storielle_demo.Host.launch;
import static com.belronor.storielle_demo.Host.press;
import static com.belronor.storielle_demo.Host.storage;
import static com.belronor.storielle_demo.Host.story;
import static com.belronor.storielle_demo.Host.tap;
import static com.belronor.storielle_demo.Host.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 6 and 7: edit_story's dialog deletes a story or opens the editor, which edits it in place. */
@RunWith(RobolectricTestRunner.class)
public class EditStoryTest {

	private Storielle1Activity list;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		list = launch();
	}

	/** From the list: Edit button, tap the story, and the dialog's Edit / Delete / Cancel. */
	private edit_story chooseInDialog(Storielle1Activity from, int button) {
		// Each call goes from the list to edit_story and taps its first row, which opens the
		// dialog.
		tap(from, R.id.b_edit_story);
		edit_story stories = follow(from, edit_story.class);
		tapRow(stories, 0);
		assertEquals(from.getString(R.string.Edit_or_delete_selected_story), shadowOf(dialog()).getTitle().toString());
		press(button);
		return stories;
	}

	/** Opens the editor on the sample story's title page. */
	private edit openEditor() {
		return follow(chooseInDialog(list, DialogInterface.BUTTON_POSITIVE), edit.class);
	}

	@Test
	public void deleteRemovesTheStoryAndItsFiles() {
		// Delete leads to a confirmation dialog, which is confirmed on the next line.
		edit_story stories = chooseInDialog(list, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(list.getString(R.string.Confirm_delete_story), shadowOf(dialog()).getTitle().toString());
		press(DialogInterface.BUTTON_POSITIVE);

		assertNull(story("1", "story_title"));
		// Both page 1's screen copy and the title page's thumbnail must be gone along with the
		// row.
		assertFalse(storage("1/1/pic.jpg.jpg").exists());
		assertFalse(storage("1/pic.jpg.PNG").exists());
		edit_story again = follow(stories, edit_story.class);
		assertEquals(0, again.getListAdapter().getCount());
		back(again);
		follow(again, Storielle1Activity.class);
	}

	@Test
	public void cancelKeepsTheStory() {
		chooseInDialog(list, DialogInterface.BUTTON_NEUTRAL);
		// The confirmation is cancelled here. The next call then presses Cancel in the first
		// dialog, from a new list.
		press(DialogInterface.BUTTON_NEGATIVE);
		edit_story stories = chooseInDialog(launch(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(list.getString(R.string.sample1), story("1", "story_title"));
		assertTrue(storage("1/1/pic.jpg.jpg").exists());
		assertNull(shadowOf(stories).getNextStartedActivity());
	}

	@Test
	public void editChangesTitleAndOnePageInPlace() throws Exception {
		edit titlePage = openEditor();
		assertEquals(list.getString(R.string.sample1), Host.text(titlePage, R.id.e_story_title));
		assertEquals(View.GONE, titlePage.findViewById(R.id.e_story_text).getVisibility());
		// The title page shows only the title field, and only the title is changed here.
		Host.type(titlePage, R.id.e_story_title, "The Big Blue Boat");

		// The add-page button saves and moves on to each existing page; it is gone on the last.
		tap(titlePage, R.id.b_add_page);
		// Add page saves the title and opens edit on page 1, because the sample has pages after
		// the title page.
		edit page1 = follow(titlePage, edit.class);
		assertEquals(list.getString(R.string.sample2), Host.text(page1, R.id.e_story_text));
		tap(page1, R.id.b_add_page);
		edit page2 = follow(page1, edit.class);
		assertEquals(View.GONE, page2.findViewById(R.id.b_add_page).getVisibility());
		Host.type(page2, R.id.e_story_text, "The boat came home.");
		// Back saves page 2 and returns to the list. It is the only Back in this walk, so the edit
		// count below becomes 1.
		back(page2);

		assertEquals("The Big Blue Boat", story("1", "story_title"));
		// Page 1's piece keeps its sample text, and only page 2's piece after the marker is
		// replaced.
		assertEquals(list.getString(R.string.sample2) + "aubsnmq23" + "The boat came home.", story("1", "story_text"));
		assertEquals("3", story("1", "pages"));
		assertEquals("1", story("1", "extra1"));
		Storielle1Activity listAgain = follow(page2, Storielle1Activity.class);
		android.widget.ListView rows = listAgain.getListView();
		assertEquals("The Big Blue Boat", ((TextView) rows.getAdapter().getView(0, null, rows)
				.findViewById(R.id.t_story_title_list)).getText().toString());
	}

	@Test
	public void pictureFromFilesReplacesThePagesPicture() throws Exception {
		File white = Host.putFile(R.raw.abg, new File(Environment.getExternalStorageDirectory(), "white.jpg"));
		// The sample's screen copy is read first, so the test can tell that returning from the
		// browser rewrote it.
		byte[] sampleCopy = Files.readAllBytes(storage("1/1/pic.jpg.jpg").toPath());
		edit titlePage = openEditor();
		tap(titlePage, R.id.b_add_page);
		edit page1 = follow(titlePage, edit.class);

		tap(page1, R.id.bb_pict_gallery);
		// Item 0 of the media dialog is Image from files, which opens AndroidFileBrowser on page
		// 1's pic.jpg path.
		Host.chooseItem(0);
		AndroidFileBrowser browser = follow(page1, AndroidFileBrowser.class);
		Host.tapEntry(browser, "/white.jpg");
		press(DialogInterface.BUTTON_POSITIVE);
		edit returned = follow(browser, edit.class);
		assertEquals(white.length(), storage("1/1/pic.jpg").length());
		// Returning from the browser must rebuild pic.jpg.jpg from the new picture.
		assertFalse(Arrays.equals(sampleCopy, Files.readAllBytes(storage("1/1/pic.jpg.jpg").toPath())));
		assertEquals(View.VISIBLE, returned.findViewById(R.id.i_title).getVisibility());
		// The page text is carried out in the "picture" extra and typed back in on return, so it
		// still shows the sample text.
		assertEquals(list.getString(R.string.sample2), Host.text(returned, R.id.e_story_text));

		// The picture replaced the page's video, and view_story shows it.
		back(returned);
		Storielle1Activity listAgain = follow(returned, Storielle1Activity.class);
		tapRow(listAgain, 0);
		view_story title = follow(listAgain, view_story.class);
		tap(title, R.id.b_next_page0);
		view_story page = follow(title, view_story.class);
		assertEquals(View.VISIBLE, page.findViewById(R.id.i_pict0).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.i_speaker).getVisibility());
	}

	@Test
	public void soundFromFilesTakesThePlaceOfTheVoice() throws Exception {
		File song = Host.putFile(R.raw.video, new File(Environment.getExternalStorageDirectory(), "song.mp3"));
		edit page = openEditor();
		// Two Add page taps lead from the title page to page 2, whose folder is 1/2/.
		for (int i = 0; i < 2; i++) {
			tap(page, R.id.b_add_page);
			page = follow(page, edit.class);
		}
		tap(page, R.id.bb_sound_gallery);
		Host.chooseItem(0);
		AndroidFileBrowserAudio browser = follow(page, AndroidFileBrowserAudio.class);
		Host.tapEntry(browser, "/song.mp3");
		press(DialogInterface.BUTTON_POSITIVE);
		// Coming back from the browser must land on edit again, not on the list.
		follow(browser, edit.class);

		assertEquals(song.length(), storage("1/2/letter.mp3").length());
		// The expected audio value has three "n" flags, one per page counted in pages, after a
		// sound is taken for page 2.
		assertEquals("nbubsnmq23nbubsnmq23n", story("1", "audio"));
	}

	@Test
	public void theFourthEditOpensThePromo() {
		// Each pass opens the editor and leaves with Back, and each Back adds one to extra1.
		for (int i = 0; i < 3; i++) {
			edit editor = openEditor();
			back(editor);
			list = follow(editor, Storielle1Activity.class);
		}
		// The editor opens only while the count is at most 2, so a count of 3 blocks the next
		// Edit.
		assertEquals("3", story("1", "extra1"));
		// Edit in the dialog now leads to promo instead of edit.
		edit_story stories = chooseInDialog(list, DialogInterface.BUTTON_POSITIVE);
		promo screen = follow(stories, promo.class);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.Text_options_stories).getVisibility());
	}
}
