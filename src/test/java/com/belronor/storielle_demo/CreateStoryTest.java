/*
 * Robolectric tests that drive the Add flow from the list through add_story's title and page
 * screens and check what lands in the story table, the list and the promo screen. Each test starts
 * from a fresh Host.launch(), in which the sample story holds row 1, so the story created here is
 * expected in row 2. The helpers add, addPage and pickColour chain the screens: each tap is
 * followed by Host.follow to get the next activity. Storage is marked mounted before each test.
 */
package com.belronor.storielle_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 (create a story) and 11 (promo screen), from the list's Add button. */
@RunWith(RobolectricTestRunner.class)
public class CreateStoryTest {

	/**
	 * Storage is marked mounted so that no screen under test stops on its storage-state check.
	 */
	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void createStoryWithTwoPagesAndReturnToList() {
		add_story title = add(Host.launch());
		Host.type(title, R.id.e_story_title, "My trip");
		// The picker takes 0x12, 0x34, 0x56 on its red, green and blue sliders, which is stored
		// below as "#123456".
		pickColour(title, R.id.b_title_color, 0x12, 0x34, 0x56);
		pickColour(title, R.id.b_back_color, 0xfe, 0xdc, 0xba);
		Spinner size = (Spinner) title.findViewById(R.id.spinner);
		size.setSelection(3); // "23"
		// Idling the main looper lets the spinner deliver this selection to its listener before
		// the page changes; index 3 of the size list is 23.
		shadowOf(Looper.getMainLooper()).idle();

		// The title page gets no text. Page 1 gets "We left", and page2 is the screen for page 2.
		add_story page2 = addPage(addPage(title, null), "We left");
		Host.type(page2, R.id.e_story_text, "We came home");
		Host.back(page2);

		assertEquals("My trip", Host.story("2", "story_title"));
		assertEquals("3", Host.story("2", "pages"));
		// Page texts are joined with the marker "aubsnmq23", one piece per text page. The title
		// page has no piece, so page 1's text comes first.
		assertEquals("We leftaubsnmq23We came home", Host.story("2", "story_text"));
		// The audio flags are joined with "bubsnmq23", one "n" for each of the three pages
		// counted, the title page included.
		assertEquals("nbubsnmq23nbubsnmq23n", Host.story("2", "audio"));
		assertEquals("#123456", Host.story("2", "title_color"));
		assertEquals("#fedcba", Host.story("2", "back_color"));
		assertEquals(23f, Float.parseFloat(Host.story("2", "font_size")), 0f);
		Storielle1Activity list = Host.follow(page2, Storielle1Activity.class);
		View first = list.getListAdapter().getView(0, null, list.getListView());
		TextView shownTitle = (TextView) first.findViewById(R.id.t_story_title_list);
		assertEquals("My trip", shownTitle.getText().toString());
		// The stored "#123456" is shown as the opaque colour 0xff123456.
		assertEquals(0xff123456, shownTitle.getCurrentTextColor());
		// The list shows 2p for a pages value of 3, since that count includes the title page.
		assertEquals("2p", ((TextView) first.findViewById(R.id.t_page_nr)).getText().toString());
	}

	@Test
	public void colourPickersStartAtTheColourTheyChange() {
		add_story title = add(Host.launch());
		// A new story's title is blue and its background white.
		title.findViewById(R.id.b_title_color).performClick();
		// Children 1 to 3 of the picker's layout are its red, green and blue sliders, as
		// pickColour also assumes.
		assertEquals("title picker red,green,blue", "0,0,255", sliders());
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		title.findViewById(R.id.b_back_color).performClick();
		assertEquals("background picker red,green,blue", "255,255,255", sliders());
	}

	@Test
	public void emptyTitleOrPageTextGivesToastAndSavesNothing() {
		add_story title = add(Host.launch());
		// Add page with an empty title must stop on the toast and start no screen.
		Host.tap(title, R.id.b_add_page);
		assertEquals("Please add a title for the story", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(title).getNextStartedActivity());
		Host.back(title);
		// After Back from the untitled page, row 2 is expected to hold no title.
		assertEquals("no row saved", null, Host.story("2", "story_title"));
		// The settings sample value stays at "1" while no story has been saved; the trial test
		// expects "2" after one save.
		assertEquals("1", Host.settingsSample());

		title = add(Host.follow(title, Storielle1Activity.class));
		Host.type(title, R.id.e_story_title, "Untold");
		add_story page1 = addPage(title, null);
		Host.tap(page1, R.id.b_add_page);
		assertEquals("Please put some text on the page", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(page1).getNextStartedActivity());
		Host.back(page1);
		// The empty page 1 is not stored, so pages stays at the title page's count of 1.
		assertEquals("page 1 not saved", "1", Host.story("2", "pages"));
	}

	@Test
	public void trialAllowsOneNewStoryThenAddShowsStoriesPromo() {
		add_story title = add(Host.launch());
		Host.type(title, R.id.e_story_title, "Only one");
		Host.back(title);
		assertEquals("Only one", Host.story("2", "story_title"));
		assertEquals("2", Host.settingsSample());

		Storielle1Activity list = Host.follow(title, Storielle1Activity.class);
		// With one story already created in the trial, Add is expected to open the promo instead
		// of add_story.
		Host.tap(list, R.id.b_add_story);
		promo promo = Host.follow(list, promo.class);
		assertPromoShows(promo, R.id.Text_options_stories, R.id.Text_options_pages);
	}

	@Test
	public void pageLimitShowsPagesPromo() {
		add_story title = add(Host.launch());
		Host.type(title, R.id.e_story_title, "Long story");
		// From the title page this reaches page 1, then page 2 with "One", then page 3 with "Two".
		add_story page3 = addPage(addPage(addPage(title, null), "One"), "Two");
		Host.type(page3, R.id.e_story_text, "Three");
		Host.tap(page3, R.id.b_add_page);
		promo promo = Host.follow(page3, promo.class);
		assertPromoShows(promo, R.id.Text_options_pages, R.id.Text_options_stories);
		// Pages stays at 3 (title plus two pages), so page 3's text "Three" is not stored when the
		// promo opens.
		assertEquals("3", Host.story("2", "pages"));
	}

	/** The asked text shows, the other stays hidden, and the promo paragraph's link opens. */
	private static void assertPromoShows(promo promo, int shown, int hidden) {
		assertEquals(View.VISIBLE, promo.findViewById(shown).getVisibility());
		assertEquals(View.GONE, promo.findViewById(hidden).getVisibility());
		TextView paragraph = (TextView) promo.findViewById(R.id.promo1);
		assertTrue(paragraph.getMovementMethod() instanceof LinkMovementMethod);
		URLSpan[] links = ((Spanned) paragraph.getText()).getSpans(0, paragraph.length(), URLSpan.class);
		// The promo paragraph holds exactly one link, and clicking it must start an ACTION_VIEW
		// intent.
		assertEquals(1, links.length);
		links[0].onClick(paragraph);
		Intent browse = shadowOf(promo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("https://example.com/picture-stories", browse.getDataString());
	}

	private static add_story add(Storielle1Activity list) {
		Host.tap(list, R.id.b_add_story);
		return Host.follow(list, add_story.class);
	}

	/** Types the page text (if any) and taps Add page, giving the next page's screen. */
	private static add_story addPage(add_story page, String text) {
		if (text != null) {
			Host.type(page, R.id.e_story_text, text);
		}
		Host.tap(page, R.id.b_add_page);
		return Host.follow(page, add_story.class);
	}

	/** Opens the colour picker, moves its red, green and blue sliders (each on screen) and presses OK. */
	private static void pickColour(add_story screen, int button, int red, int green, int blue) {
		Host.tap(screen, button);
		LinearLayout picker = (LinearLayout) shadowOf(Host.dialog()).getView();
		int[] values = { red, green, blue };
		// Sliders sit at children 1 to 3. The height check fails when the picker lays a slider out
		// with no room.
		for (int i = 1; i <= 3; i++) {
			SeekBar slider = (SeekBar) picker.getChildAt(i);
			assertTrue("slider " + i + " has no room to be dragged", slider.getHeight() > 0);
			slider.setProgress(values[i - 1]);
		}
		Host.press(DialogInterface.BUTTON_POSITIVE);
	}

	private static String sliders() {
		// The picker dialog is read only after the main looper runs the pending work that shows
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		LinearLayout picker = (LinearLayout) shadowOf(Host.dialog()).getView();
		return ((SeekBar) picker.getChildAt(1)).getProgress() + "," + ((SeekBar) picker.getChildAt(2)).getProgress()
				+ "," + ((SeekBar) picker.getChildAt(3)).getProgress();
	}
}
