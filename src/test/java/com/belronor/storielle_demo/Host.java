package com.belronor.storielle_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What a person and Android do around the app in the tests: start it from the launcher, tap, press
 * Back, and start the screen the app asked for. Robolectric records startActivity instead of
 * running it, so each step builds the next screen from the recorded intent.
 */
final class Host {

	private Host() {
	}

	static File storage(String path) {
		return new File(Environment.getExternalStorageDirectory(), "ShowAndTell-demo/" + path);
	}

	static Storielle1Activity launch() {
		return Robolectric.buildActivity(Storielle1Activity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/** Builds the screen that from started last, which must be of class next. */
	static <T extends Activity> T follow(Activity from, Class<T> next) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		assertEquals(next.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(next, intent).setup().get();
	}

	/** Waits for a background thread of the app to start a screen, delivering its messages. */
	static Intent awaitStarted(Activity from) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(from).peekNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(25);
		}
		return null;
	}

	static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tapRow(ListActivity list, int position) {
		ListView listView = list.getListView();
		View row = listView.getAdapter().getView(position, null, listView);
		listView.performItemClick(row, position, listView.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the row of a file browser's list that reads entry, such as "/story.jpg". */
	static void tapEntry(ListActivity browser, String entry) {
		for (int i = 0; i < browser.getListAdapter().getCount(); i++) {
			if (entry.equals(browser.getListAdapter().getItem(i))) {
				tapRow(browser, i);
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	/** A whole press of the Back key, down and up, as the window delivers it. */
	static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void chooseItem(int item) {
		shadowOf(dialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Image from files: DCIM/photo.jpg in the browser, Insert; returns the page it reopens. */
	static add_story pictureFromFiles(add_story page) {
		tap(page, R.id.bb_pict_gallery);
		chooseItem(2); // Image from files
		AndroidFileBrowser browser = follow(page, AndroidFileBrowser.class);
		tapEntry(browser, "/DCIM");
		tapEntry(browser, "/photo.jpg");
		press(DialogInterface.BUTTON_POSITIVE);
		return follow(browser, add_story.class);
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SQLiteDatabase db() {
		return RuntimeEnvironment.getApplication().openOrCreateDatabase("storielle_demo.db", 0, null);
	}

	/** The story row's column as text. */
	static String story(String id, String column) {
		Cursor cur = db().query("story", new String[] { column }, "_id = ?", new String[] { id }, null, null, null);
		return cur.moveToFirst() ? cur.getString(0) : null;
	}

	static String settingsSample() {
		Cursor cur = db().query("tbl_settings", new String[] { "sample" }, null, null, null, null, null);
		cur.moveToFirst();
		return cur.getString(0);
	}

	/** Copies a raw resource of the app to a file, as a person puts a file on the card. */
	static File putFile(int raw, File file) throws IOException {
		file.getParentFile().mkdirs();
		InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(raw);
		OutputStream out = new FileOutputStream(file);
		byte[] buf = new byte[4096];
		for (int len; (len = in.read(buf)) > 0;) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
		return file;
	}

	/** Registers the host's media provider for authority "media". */
	static MediaProvider mediaProvider() {
		return Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
	}

	/**
	 * The host's part: the media provider. A query answers one row whose DATA column (the file's
	 * path) is data; the files it knows by Uri open for reading or writing. Android sends it a
	 * camera's file:// output to scan (scan_file) and hands the camera the content Uri it returns.
	 */
	public static class MediaProvider extends ContentProvider {
		String data;
		final Map<Uri, File> files = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			cursor.addRow(new Object[] { data });
			return cursor;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Uri uri = Uri.parse("content://media/external/images/media/" + (100 + files.size()));
			files.put(uri, new File(arg));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			if (!files.containsKey(uri)) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
