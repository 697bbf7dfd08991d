/*
 * Tests the list's Send path end to end: exportDialog opens the send list, taps the sample story
 * and checks the export dialog, and each test then presses a button on it through Host. The
 * positive button zips the story folder together with a db.sat row dump and starts an email
 * chooser. The neutral button opens the PDF options; the PDF's result or error dialog may come
 * later, so the helpers poll for it by idling the main looper and sleeping. The nested Pdf class
 * reads the written file back with regular expressions over its page objects and inflated content
 * streams, so tests can check sheets, sizes, words, images and colours.
 */
package com.belronor.storielle_demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 8 and 9: from the list's Send button, a tapped story is shared as a zip by email or written
 * as a PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareStoryTest {

	/**
	 * The sample story's two page texts; the db.sat and PDF checks compare against them word for
	 * word.
	 */
	private static final String SAMPLE_TEXT_1 = "A little red boat lived in a quiet harbour. Every morning it watched the big ships sail away.";
	private static final String SAMPLE_TEXT_2 = "One day the wind was kind, and the little red boat sailed out to see the sea. Tap the speaker to hear this page.";

	@Before
	public void mount() {
		// Each test starts with storage mounted; the no-storage test unmounts it later on purpose.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void shareByEmailZipsTheStoryWithItsRowAndOpensTheEmailChooser() throws Exception {
		send_story send = exportDialog(Host.launch());
		Host.press(DialogInterface.BUTTON_POSITIVE);

		// May be null, hence the message on the assert that follows.
		Intent chooser = Host.awaitStarted(send);
		assertNotNull("no email chooser", chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Picture Stories", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The zip goes to the Shared folder on storage and is attached as a file: Uri.
		File zip = Host.storage("Shared/ShowAndTell.zip");
		assertEquals(Uri.fromFile(zip), email.getParcelableExtra(Intent.EXTRA_STREAM));
		assertFalse("progress dialog left open", progressShowing());

		// The zip holds the story folder (title page and page folder 1) as it is, plus db.sat.
		TreeMap<String, byte[]> entries = unzip(zip);
		// Keys are relative to the story folder, so the page folder's picture is 1/pic.jpg.jpg;
		// each is removed from the zip's entries once its bytes match, which must leave only
		// db.sat.
		TreeMap<String, byte[]> folder = files(Host.storage("1"), "");
		assertTrue(folder.containsKey("1/pic.jpg.jpg"));
		for (String name : folder.keySet()) {
			assertArrayEquals(name, folder.get(name), entries.remove(name));
		}
		assertEquals(Collections.singleton("db.sat"), entries.keySet());
		// The row dump puts each field on its own line, with absent values written as null and a
		// trailing newline.
		assertEquals("3\nThe Little Red Boat\n" + SAMPLE_TEXT_1 + "aubsnmq23" + SAMPLE_TEXT_2
				+ "\nnbubsnmq23nbubsnmq23y\n17.0\nnull\nnull\nnull\n",
				new String(entries.get("db.sat"), StandardCharsets.UTF_8));
		// The dump is written for the zip but must not stay behind in the story folder.
		assertFalse("db.sat is left in the story folder", Host.storage("1/db.sat").exists());
	}

	@Test
	public void shareByEmailWithoutStorageShowsTheToastAndWritesNothing() throws Exception {
		send_story send = exportDialog(Host.launch());
		// Storage is unmounted only after the dialog is open, so the check that fails is the one
		// the export itself makes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		Host.press(DialogInterface.BUTTON_POSITIVE);

		assertEquals("The SD card is not available. Please turn off USB storage.", ShadowToast.getTextOfLatestToast());
		// Nothing is written; not even the Shared folder is created.
		assertFalse(Host.storage("Shared").exists());
		assertNull(shadowOf(send).getNextStartedActivity());
		assertFalse(progressShowing());
	}

	@Test
	public void createPdfWritesTitlePageAndOnePagePerStoryPage() throws Exception {
		exportDialog(Host.launch());
		// Neutral opens the PDF options instead of exporting straight away.
		Host.press(DialogInterface.BUTTON_NEUTRAL);

		AlertDialog options = Host.dialog();
		assertEquals("PDF options", shadowOf(options).getTitle().toString());
		ListView items = options.getListView();
		assertEquals("Email the PDF", items.getItemAtPosition(0).toString());
		assertEquals("Include images", items.getItemAtPosition(1).toString());
		assertEquals("Landscape orientation", items.getItemAtPosition(2).toString());
		// Defaults: no email, images included, portrait.
		assertFalse(items.isItemChecked(0));
		assertTrue(items.isItemChecked(1));
		assertFalse(items.isItemChecked(2));
		Host.press(DialogInterface.BUTTON_POSITIVE);

		// A progress dialog can come between the options and the result; awaitDialogAfter passes
		// over both.
		AlertDialog created = awaitDialogAfter(options);
		assertEquals("PDF created", shadowOf(created).getTitle().toString());
		// onlyPdf also fails unless this run wrote exactly one file.
		File file = onlyPdf();
		assertTrue(file.getName(), file.getName().matches("ShowAndTell_\\d{4}\\w{3}\\d{2}_\\d{4}\\.pdf"));
		assertEquals("PDF file: SD-Card/ShowAndTell-demo/PDF/" + file.getName(), shadowOf(created).getMessage().toString());
		assertFalse("progress dialog left open", progressShowing());

		Pdf pdf = new Pdf(file);
		// The title page plus one sheet per story page, none long enough to flow over.
		assertEquals(3, pdf.pages.size());
		assertEquals(words("The Little Red Boat"), pdf.words(0));
		assertEquals(words(SAMPLE_TEXT_1), pdf.words(1));
		assertEquals(words(SAMPLE_TEXT_2), pdf.words(2));
		// The title page's picture and page 1's picture; page 2 has none.
		assertEquals(2, pdf.images());
		for (int i = 0; i < 3; i++) {
			// 612 by 792 points is a portrait letter sheet; size drops the .0 the MediaBox
			// carries.
			assertEquals("612 792", pdf.size(i));
		}
	}

	/** The three options together: no pictures, landscape pages, and the PDF sent by email. */
	@Test
	public void createPdfOptionsLeaveOutImagesTurnPagesAndEmailThePdf() throws Exception {
		send_story send = exportDialog(Host.launch());
		Host.press(DialogInterface.BUTTON_NEUTRAL);
		// Each chooseItem toggles one option: email on, images off, landscape on.
		Host.chooseItem(0);
		Host.chooseItem(1);
		Host.chooseItem(2);
		Host.press(DialogInterface.BUTTON_POSITIVE);

		Intent chooser = Host.awaitStarted(send);
		assertNotNull("no email chooser", chooser);
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		File file = onlyPdf();
		assertEquals(Uri.fromFile(file), email.getParcelableExtra(Intent.EXTRA_STREAM));

		Pdf pdf = new Pdf(file);
		assertEquals(3, pdf.pages.size());
		assertEquals(0, pdf.images());
		for (int i = 0; i < 3; i++) {
			// Landscape swaps width and height.
			assertEquals("792 612", pdf.size(i));
		}
		assertEquals(words(SAMPLE_TEXT_1), pdf.words(1));
	}

	/**
	 * A page text longer than a sheet goes on over further sheets: every line once, in order, on
	 * the sheet, in the story's text colour; the next story page starts a sheet of its own.
	 */
	@Test
	public void createPdfFlowsALongPageOverFurtherSheets() throws Exception {
		// Eighty short lines, w001 to w080, more than one sheet holds.
		List<String> lines = new ArrayList<String>();
		for (int i = 1; i <= 80; i++) {
			lines.add(String.format("w%03d", i));
		}
		Storielle1Activity list = Host.launch();
		// No screen makes a page this long: it is set up in the row, with a text colour.
		ContentValues values = new ContentValues();
		values.put("story_text", String.join("\n", lines) + "aubsnmq23" + SAMPLE_TEXT_2);
		values.put("text_color", "#FF0000");
		// Row 1 is the sample story; the colour is stored as a hex string.
		Host.db().update("story", values, "_id=1", null);

		Pdf pdf = createPdf(list);
		int sheets = pdf.pages.size();
		// More than four sheets means the long page took at least three, between the title sheet
		// and page two's sheet.
		assertTrue("long page not flowed over: " + sheets + " sheets", sheets > 4);
		List<String> flowed = new ArrayList<String>();
		List<Integer> notRed = new ArrayList<Integer>();
		// Sheets between the title and the last one hold only the flowed page; each must have
		// text, none drawn below the bottom edge, and set red with the fill operator 1 0 0 rg.
		for (int i = 1; i < sheets - 1; i++) {
			assertFalse("empty sheet " + i, pdf.words(i).isEmpty());
			flowed.addAll(pdf.words(i));
			assertTrue("text below the sheet " + i, pdf.lowestText(i) > 0);
			if (!pdf.pages.get(i).contains("1 0 0 rg")) {
				notRed.add(i);
			}
		}
		// Joined in order, the flowed sheets must give back the 80 lines exactly, none dropped or
		// doubled.
		assertEquals(lines, flowed);
		assertEquals(words(SAMPLE_TEXT_2), pdf.words(sheets - 1));
		assertEquals("sheets not in the story's text colour", Collections.emptyList(), notRed);
	}

	/** A title line and a page paragraph each taller than a sheet are cut over sheets, every word kept. */
	@Test
	public void createPdfCutsALineTallerThanASheet() throws Exception {
		List<String> title = new ArrayList<String>();
		List<String> text = new ArrayList<String>();
		// w0001 to w0200 make the title and w0201 to w1500 page one, each one line with no line
		// break to cut at.
		for (int i = 1; i <= 1500; i++) {
			(i <= 200 ? title : text).add(String.format("w%04d", i));
		}
		Storielle1Activity list = Host.launch();
		ContentValues values = new ContentValues();
		values.put("story_title", String.join(" ", title));
		values.put("story_text", String.join(" ", text) + "aubsnmq23" + SAMPLE_TEXT_2);
		Host.db().update("story", values, "_id=1", null);

		Pdf pdf = createPdf(list);
		List<String> drawn = new ArrayList<String>();
		for (int i = 0; i < pdf.pages.size(); i++) {
			drawn.addAll(pdf.words(i));
			assertTrue("text below the sheet " + i, pdf.lowestText(i) > 0);
		}
		// All words across all sheets, in order, must equal the title, then page one, then page
		// two.
		title.addAll(text);
		title.addAll(words(SAMPLE_TEXT_2));
		assertEquals(title, drawn);
	}

	@Test
	public void createPdfThatCannotBeWrittenShowsTheErrorDialog() throws Exception {
		// The PDF folder's name is taken by a file, so the PDF cannot be opened for writing.
		File taken = Host.storage("PDF");
		taken.getParentFile().mkdirs();
		assertTrue(taken.createNewFile());

		exportDialog(Host.launch());
		Host.press(DialogInterface.BUTTON_NEUTRAL);
		AlertDialog options = Host.dialog();
		Host.press(DialogInterface.BUTTON_POSITIVE);

		AlertDialog error = awaitDialogAfter(options);
		assertEquals("Error", shadowOf(error).getTitle().toString());
		assertEquals("Could not create the PDF file.", shadowOf(error).getMessage().toString());
		assertTrue(taken.isFile());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		// Closing the error must leave no progress dialog behind either.
		assertFalse("\"Please wait\" left open after the error", progressShowing());
	}

	/** Taps Send in the list, and the sample story in the send list. */
	private static send_story exportDialog(Storielle1Activity list) {
		Host.tap(list, R.id.b_send_story);
		// The send list is a separate activity, started from the list like a story page.
		send_story send = Host.follow(list, send_story.class);
		Host.tapRow(send, 0);
		assertEquals("Export the selected story", shadowOf(Host.dialog()).getTitle().toString());
		return send;
	}

	/** Creates the sample story's PDF with the options as they are offered, and reads it. */
	private static Pdf createPdf(Storielle1Activity list) throws Exception {
		exportDialog(list);
		Host.press(DialogInterface.BUTTON_NEUTRAL);
		AlertDialog options = Host.dialog();
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("PDF created", shadowOf(awaitDialogAfter(options)).getTitle().toString());
		return new Pdf(onlyPdf());
	}

	/** Waits for the PDF writer's result dialog, shown after the given one and its progress. */
	private static AlertDialog awaitDialogAfter(AlertDialog before) throws InterruptedException {
		// Up to 400 rounds of 25 ms, about ten seconds, idling the main looper each round so
		// posted dialog work runs; the first latest dialog that is neither the given one nor a
		// progress dialog is the result.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog latest = Host.dialog();
			if (latest != before && !(latest instanceof ProgressDialog)) {
				return latest;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("no result dialog: the PDF writer did not report back");
	}

	/** Whether "Please wait" still shows once its task has had time to close it. */
	private static boolean progressShowing() throws InterruptedException {
		// Same polling as awaitDialogAfter; true only if a progress dialog is still showing after
		// all 400 rounds.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean showing = false;
			for (Dialog shown : ShadowDialog.getShownDialogs()) {
				showing |= shown instanceof ProgressDialog && shown.isShowing();
			}
			if (!showing) {
				return false;
			}
			Thread.sleep(25);
		}
		return true;
	}

	private static File onlyPdf() {
		// Fails unless the PDF folder exists and holds exactly one file.
		File[] pdfs = Host.storage("PDF").listFiles();
		assertNotNull(pdfs);
		assertEquals(1, pdfs.length);
		return pdfs[0];
	}

	private static TreeMap<String, byte[]> unzip(File zip) throws Exception {
		// A TreeMap keeps entries by name, so the comparisons and the leftover key set do not
		// depend on zip order.
		TreeMap<String, byte[]> entries = new TreeMap<String, byte[]>();
		ZipFile zipFile = new ZipFile(zip);
		for (ZipEntry entry : Collections.list(zipFile.entries())) {
			InputStream in = zipFile.getInputStream(entry);
			entries.put(entry.getName(), in.readAllBytes());
			in.close();
		}
		zipFile.close();
		return entries;
	}

	/** Every file under dir by its path relative to dir. */
	private static TreeMap<String, byte[]> files(File dir, String prefix) throws Exception {
		TreeMap<String, byte[]> files = new TreeMap<String, byte[]>();
		// listFiles gives null for a missing folder, so the folder must exist.
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				files.putAll(files(file, prefix + file.getName() + "/"));
			} else {
				files.put(prefix + file.getName(), Files.readAllBytes(file.toPath()));
			}
		}
		return files;
	}

	/**
	 * The written PDF, read the simple way pdfjet writes it: its page objects in order, each
	 * page's content stream inflated, and the text drawn on it.
	 */
	private static final class Pdf {
		final String raw;
		final List<String> pages = new ArrayList<String>();
		final List<String> sizes = new ArrayList<String>();

		Pdf(File file) throws Exception {
			// ISO-8859-1 maps each byte to one char, so string offsets are byte offsets and the
			// deflated streams can be cut out and turned back into the same bytes.
			raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
			assertTrue("not a PDF", raw.startsWith("%PDF-"));
			assertTrue("PDF not finished", raw.trim().endsWith("%%EOF"));
			// Each match is one page object: its MediaBox width and height and the object number
			// of its single content stream; non-greedy matching keeps a match inside one object,
			// and the newline after /Page keeps /Pages out.
			Matcher page = Pattern.compile(
					"/Type /Page\n.*?/MediaBox \\[0\\.0 0\\.0 ([\\d.]+) ([\\d.]+)\\].*?/Contents \\[ (\\d+) 0 R \\]",
					Pattern.DOTALL).matcher(raw);
			while (page.find()) {
				sizes.add(page.group(1) + " " + page.group(2));
				pages.add(content(Integer.parseInt(page.group(3))));
			}
			// The page tree's count must agree with the page objects found.
			Matcher count = Pattern.compile("/Type /Pages\n.*?/Count (\\d+)", Pattern.DOTALL).matcher(raw);
			assertTrue(count.find());
			assertEquals(pages.size(), Integer.parseInt(count.group(1)));
		}

		private String content(int object) throws Exception {
			// The header is matched exactly as written; /Length gives the byte count of the
			// deflated data after stream.
			Matcher obj = Pattern.compile("(?m)^" + object + " 0 obj\n<<\n/Filter /FlateDecode\n/Length (\\d+)\n>>\nstream\n")
					.matcher(raw);
			assertTrue("no content stream " + object, obj.find());
			byte[] deflated = raw.substring(obj.end(), obj.end() + Integer.parseInt(obj.group(1)))
					.getBytes(StandardCharsets.ISO_8859_1);
			Inflater inflater = new Inflater();
			inflater.setInput(deflated);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Inflates the whole stream into memory, 4096 bytes at a time.
			while (!inflater.finished()) {
				out.write(buf, 0, inflater.inflate(buf));
			}
			return out.toString(StandardCharsets.ISO_8859_1);
		}

		int images() {
			// Counts image objects in the whole file; the limit -1 keeps a match at the very end
			// counted.
			return raw.split("/Subtype /Image", -1).length - 1;
		}

		String size(int page) {
			// Example: "612.0 792.0" becomes "612 792".
			return sizes.get(page).replace(".0", "");
		}

		/** The words drawn on the page, in order. */
		List<String> words(int page) {
			List<String> words = new ArrayList<String>();
			// Each word is drawn as one hex string shown with TJ; hex turns it back into bytes.
			Matcher word = Pattern.compile("\\[<([0-9A-F]*)>\\] TJ").matcher(pages.get(page));
			while (word.find()) {
				words.add(new String(hex(word.group(1)), StandardCharsets.ISO_8859_1));
			}
			return words;
		}

		/** The lowest baseline of the page's text, from the sheet's bottom edge. */
		float lowestText(int page) {
			float lowest = Float.MAX_VALUE;
			// Text positions come from Tm matrices 1 0 0 1 x y, whose y is the baseline above the
			// bottom edge; a page with no text gives Float.MAX_VALUE.
			Matcher word = Pattern.compile("1 0 0 1 [\\d.]+ ([\\d.-]+) Tm").matcher(pages.get(page));
			while (word.find()) {
				lowest = Math.min(lowest, Float.parseFloat(word.group(1)));
			}
			return lowest;
		}

		private static byte[] hex(String hex) {
			// Two hex digits per byte, so "4142" gives the bytes 0x41 and 0x42; an odd last digit
			// is dropped.
			byte[] bytes = new byte[hex.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			return bytes;
		}
	}

	private static List<String> words(String text) {
		// Splits on single spaces, matching the one-word-per-TJ text that words(int) reads back.
		return Arrays.asList(text.split(" "));
	}
}
