package com.belronor.storielle_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 10: a story zip opened from an email reaches ImportEmail in a VIEW intent and becomes a new
 * story.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportStoryTest {

	private static final String[] ROW = { "pages", "story_title", "story_text", "audio", "font_size", "text_color",
			"title_color", "back_color" };

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void aSharedStoryOpenedFromAnEmailBecomesTheNextStory() throws Exception {
		Storielle1Activity first = Host.launch();
		// The sample story gets colours and a page text with a line break, so that they travel too.
		ContentValues colours = new ContentValues();
		colours.put("story_text", "Bread\nMilkaubsnmq23Eggs");
		colours.put("text_color", "#112233");
		colours.put("title_color", "#445566");
		colours.put("back_color", "#FFEEDD");
		Host.db().update("story", colours, "_id=1", null);
		File zip = shareByEmail(first);

		ActivityController<ImportEmail> importing = open(zip);
		Storielle1Activity list = Host.follow(importing.get(), Storielle1Activity.class);
		assertTrue(importing.get().isFinishing());
		importing.pause().stop().destroy();

		assertEquals("Story imported", ShadowToast.getTextOfLatestToast());
		for (String column : ROW) {
			assertEquals(column, Host.story("1", column), Host.story("2", column));
		}
		assertEquals("#FFEEDD", Host.story("2", "back_color"));
		assertEquals("Bread\nMilkaubsnmq23Eggs", Host.story("2", "story_text"));
		assertNull("more than one row imported", Host.story("3", "_id"));
		assertEquals(files(Host.storage("1")), files(Host.storage("2")));
		assertEquals("2", Host.settingsSample());
		assertFalse(Host.storage("Shared/st.zip").exists());

		assertEquals(2, list.getListAdapter().getCount());
		View top = list.getListAdapter().getView(0, null, list.getListView());
		assertEquals("2", ((TextView) top.findViewById(R.id.record_number)).getText().toString());
		assertEquals("The Little Red Boat", ((TextView) top.findViewById(R.id.t_story_title_list)).getText().toString());
		assertEquals("2p", ((TextView) top.findViewById(R.id.t_page_nr)).getText().toString());
	}

	@Test
	public void aZipWithoutDbSatIsNotValidAndAddsNothing() throws Exception {
		importFails("Import file not valid");
	}

	/** A db.sat whose page count is no number, as from another app, fails the import. */
	@Test
	public void aDbSatThatCannotBeReadFailsAndAddsNothing() throws Exception {
		importFails("Story import failed", "db.sat", "two\nTitle\nText\nn\n17.0\nnull\nnull\nnull\n");
	}

	/** Imports a zip of pic.jpg.jpg and the named entries, which must end with the toast given. */
	private static void importFails(String toast, String... entries) throws Exception {
		Host.launch();
		File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "other.zip");
		zip.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("pic.jpg.jpg"));
		out.write(new byte[] { 1, 2, 3 });
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		out.close();

		ActivityController<ImportEmail> importing = open(zip);
		Storielle1Activity list = Host.follow(importing.get(), Storielle1Activity.class);
		importing.pause().stop().destroy();

		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertNull(Host.story("2", "_id"));
		assertEquals("1", Host.settingsSample());
		assertEquals(1, list.getListAdapter().getCount());
		// The next story made gets folder 2: the zip's files must not wait for it there.
		assertFalse("the zip's files are left in the next story's folder", Host.storage("2/pic.jpg.jpg").exists());
	}

	/**
	 * Shares the sample story by email from the list, and keeps the attachment as an email app
	 * saves it, in Download.
	 */
	private static File shareByEmail(Storielle1Activity list) throws Exception {
		Host.tap(list, R.id.b_send_story);
		send_story send = Host.follow(list, send_story.class);
		Host.tapRow(send, 0);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertNotNull("no email chooser", Host.awaitStarted(send));
		// Taken off the started screens, so that waiting for the import's screen can't stop at it.
		Intent chooser = shadowOf(send).getNextStartedActivity();
		Uri attached = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ShowAndTell.zip");
		saved.getParentFile().mkdirs();
		Files.copy(new File(attached.getPath()).toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return saved;
	}

	/**
	 * Opens the zip as Android hands an opened attachment to the app: a VIEW intent of type
	 * application/zip, resolved by the manifest to ImportEmail; waits for it to open the list.
	 */
	private static ActivityController<ImportEmail> open(File zip) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip");
		List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
		assertEquals(1, handlers.size());
		assertEquals(ImportEmail.class.getName(), handlers.get(0).activityInfo.name);
		ActivityController<ImportEmail> importing = Robolectric.buildActivity(ImportEmail.class, view).setup();
		assertNotNull("the import opened nothing", Host.awaitStarted(importing.get()));
		return importing;
	}

	/** Every file under dir, by its path relative to dir, with its content. */
	private static TreeMap<String, String> files(File dir) throws Exception {
		TreeMap<String, String> files = new TreeMap<String, String>();
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				for (java.util.Map.Entry<String, String> inner : files(file).entrySet()) {
					files.put(file.getName() + "/" + inner.getKey(), inner.getValue());
				}
			} else {
				files.put(file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
			}
		}
		return files;
	}
}
