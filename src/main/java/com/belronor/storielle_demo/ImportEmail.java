/*
 * Takes a file shared into the app through the launching intent's data URI, copies it to
 * Shared/st.zip on external storage and, on a background thread, unzips it into a story folder
 * numbered from the last row of sqlite_sequence. It reads the folder's db.sat text file into one
 * new row of the story table and adds one to the "sample" value in tbl_settings. The outcome is
 * written to textTochange2 and signalled to mHandler2, which opens Storielle1Activity with that
 * text and finishes. handel() must run before the thread starts, because the thread sends to
 * mHandler2. onDestroy deletes the copied zip and db.sat.
 */
package com.belronor.storielle_demo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ImportEmail extends Activity {
	private SQLiteDatabase db;

	protected String textTochange2;
	private Handler mHandler2;
	/**
	 * Set true only once the shared file has been copied in full; the thread reads it to choose
	 * between importing and reporting failure, and clears it at the end.
	 */
	private boolean flag_zip;
	protected java.io.File db_check;
	private java.io.File sharedZip;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String state;
		state = Environment.getExternalStorageState();
		// When external storage is not mounted, only a toast is shown and the activity stays open
		// with nothing imported.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(ImportEmail.this,
					getString(R.string.Please_turn_off_USB_storage),
					Toast.LENGTH_LONG).show();
		} else {
			handel();
			dialog = new ProgressDialog(ImportEmail.this);
			db = openOrCreateDatabase("storielle_demo.db",
					SQLiteDatabase.CREATE_IF_NECESSARY, null);
			final Uri data = getIntent().getData();
			if (data != null) {
				getIntent().setData(null);
				try {
					final InputStream in = getContentResolver()
							.openInputStream(data);
					final InputStreamReader s = new InputStreamReader(in);
					final File dirz_shared = new File(Environment
							.getExternalStorageDirectory()
							+ "/ShowAndTell-demo/Shared" + "/");
					try {
						dirz_shared.mkdirs();
					} catch (final Exception e) {
						e.printStackTrace();
					}
					sharedZip = new File(Environment.getExternalStorageDirectory()
							+ "/ShowAndTell-demo/Shared/st.zip");
					// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
					final OutputStream out = new FileOutputStream(sharedZip);
					final byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
					flag_zip = true;
				} catch (final Exception e) {

					e.printStackTrace();
					// A failure to open, create or copy the file closes the activity without
					// sending any message.
					finish();
					return;
				}
				dialog.setMessage("Please wait");
				dialog.setIndeterminate(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

				// File and database work runs off the main thread; since the handler was created
				// in onCreate with no looper given, handleMessage and the activity switch run on
				// the main thread.
				final Thread t = new Thread(new Runnable() {

					// Starts at 0 and keeps that value when sqlite_sequence has one row or none,
					// so the story folder is then named 0.
					private int record_number;

					@Override
					public void run() {
						if (flag_zip) {

							// sqlite_sequence holds name and seq, so getInt(1) is the seq of its
							// last row; a last seq of 7 gives folder 8. The value 0 can only come
							// from a seq of -1.
							final Cursor cur_r = db.query("sqlite_sequence",
									null, null, null, null, null, null);
							if (cur_r.getCount() > 1) {
								cur_r.moveToLast();
								final int last_rec = cur_r.getInt(1);
								record_number = last_rec + 1;
								if (record_number == 0) {
									record_number = 1;
								}
							}
							cur_r.close();
							final File dir = new File(
									Environment.getExternalStorageDirectory()
											+ "/ShowAndTell-demo/"
											+ record_number + "/");
							try {
								dir.mkdirs();
								// The boolean from unzipToFile is not used; whether db.sat exists
								// in the folder decides between import and the invalid-file path.
								unzipToFile(sharedZip.getPath(), dir.getPath());
								db_check = new File(dir + "/" + "db.sat");

								if (db_check.exists()) {
									FileInputStream fstream;
									try {
										fstream = new FileInputStream(db_check);
										if (fstream != null) {
											final InputStreamReader inputreader = new InputStreamReader(
													fstream);
											final BufferedReader buffreader = new BufferedReader(
													inputreader);
											String line;
											// Holds at most ten lines, and unread slots stay empty
											// strings. An eleventh line goes past the array, and
											// the outer catch then reports "Story import failed"
											// and deletes the folder.
											String lines[] = new String[10];
											lines[0] = "";
											lines[1] = "";
											lines[2] = "";
											lines[3] = "";
											lines[4] = "";
											lines[5] = "";
											lines[6] = "";
											lines[7] = "";
											lines[8] = "";
											lines[9] = "";
											int i = 0;
											do {
												line = buffreader.readLine();
												if (line == null)
													break;
												lines[i] = line;
												i++;

											} while (true);
											buffreader.close();

											// The insert uses a second connection that is closed
											// right after, while db stays open for the
											// tbl_settings update.
											final SQLiteDatabase db1 = openOrCreateDatabase(
													"storielle_demo.db",
													SQLiteDatabase.CREATE_IF_NECESSARY,
													null);
											final ContentValues values6 = new ContentValues();
											// The line order is pages, title, text, audio, font
											// size, then text, title and back colours. Lines 9 and
											// 10 are never read. A literal "null" colour leaves
											// that column unset. "cubsnmq23" in the title and
											// text stands for a line break.
											values6.put("pages", Integer
													.parseInt(lines[0]));
											values6.put("story_title",
													lines[1].replace("cubsnmq23", "\n"));
											values6.put("story_text",
													lines[2].replace("cubsnmq23", "\n"));
											values6.put("audio",
													lines[3]);
											values6.put("font_size",
													Float.valueOf(lines[4]));

											if (!lines[5].equals("null")) {
												values6.put("text_color",
														lines[5]);
											}
											if (!lines[6].equals("null")) {
												values6.put("title_color",
														lines[6]);
											}
											if (!lines[7].equals("null")) {
												values6.put("back_color",
														lines[7]);
											}
											db1.insert("story", null, values6);
											db1.close();

											// Reads the first row of tbl_settings, parses its
											// second column as an int, adds one and writes it back
											// as text to "sample" in the row with _id 1; "3"
											// becomes "4".
											Cursor curs = db.query(
													"tbl_settings", null, null,
													null, null, null, null);
											curs.moveToFirst();
											Log.w("wwwwwwwwwwwwwwwwwwww222",
													curs.getString(1));
											final ContentValues valuess = new ContentValues();

											int sample_c = Integer.parseInt(curs
													.getString(1)) + 1;
											valuess.put("sample",
													Integer.toString(sample_c));
											db.update("tbl_settings", valuess,
													"_id=?",
													new String[] { "1" });
											curs.close();
											curs = null;
										}
										// The handler ignores mesg2.obj and reads textTochange2,
										// so the field has to be set before the message is sent.
										Message mesg2 = new Message();
										textTochange2 = "Story imported";
										mesg2.obj = textTochange2;
										mHandler2.sendMessage(mesg2);

										try {
											dialog.cancel();
										} catch (final Exception e) {
											e.printStackTrace();
										}
									} catch (final FileNotFoundException e) {
										e.printStackTrace();
									} catch (final IOException e) {
										e.printStackTrace();
									}
								} else {
									// Nothing of an invalid zip stays in the folder that the
									// next story will use.
									deleteFolder(dir);
									Message mesg2 = new Message();
									textTochange2 = "Import file not valid";
									mesg2.obj = textTochange2;
									mHandler2.sendMessage(mesg2);

									try {
										dialog.cancel();
									} catch (final Exception e) {
										e.printStackTrace();
									}

								}
							} catch (final Exception e) {
								// A db.sat that cannot be read, such as one with a page count
								// that is no number, fails the import like an invalid zip.
								e.printStackTrace();
								deleteFolder(dir);
								Message mesg2 = new Message();
								textTochange2 = "Story import failed";
								mesg2.obj = textTochange2;
								mHandler2.sendMessage(mesg2);

								try {
									dialog.cancel();
								} catch (final Exception e1) {
									e1.printStackTrace();
								}
							}
						} else {
							Message mesg2 = new Message();
							textTochange2 = "Story import failed";
							mesg2.obj = textTochange2;
							mHandler2.sendMessage(mesg2);

						}
						// Cleared once the thread has finished, after the import succeeded or
						// failed.
						flag_zip = false;
					}
				});
				t.start();
			}
		}
	}

	private String currentLine;

	/**
	 * Accepts only content URIs; each line read is added to buf and shown as a toast. The last
	 * toast shows currentLine, which holds null once the read loop has ended normally.
	 */
	private void importData(final Uri data) {
		String scheme;
		scheme = data.getScheme();
		if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			return;
		}
		try {
			final ContentResolver cr = getBaseContext().getContentResolver();
			final InputStream is = cr.openInputStream(data);
			if (is == null) {
				return;
			}
			final StringBuffer buf = new StringBuffer();

			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));

			if (is != null) {
				while ((currentLine = reader.readLine()) != null) {
					buf.append(currentLine + "\n");
					Toast.makeText(ImportEmail.this, currentLine,
							Toast.LENGTH_LONG).show();
				}
			}

			is.close();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}

		Toast.makeText(ImportEmail.this, currentLine, Toast.LENGTH_LONG).show();
	}

	/**
	 * Writes every entry under destDirectoryName and extracts each entry whose name ends in ".zip"
	 * into a folder named after it without the extension, so "a/b.zip" goes into "a/b". Any
	 * exception returns false and leaves files already written in place.
	 */
	public boolean unzipToFile(final String srcZipFileName,
			final String destDirectoryName) {
		try {
			BufferedInputStream bufIS = null;
			// Open the ZIP file
			final File destDirectory = new File(destDirectoryName);
			destDirectory.mkdirs();
			final File file = new File(srcZipFileName);
			final ZipFile zipFile = new ZipFile(file, ZipFile.OPEN_READ);
			final Enumeration zipFileEntries = zipFile.entries();
			// The trailing separator keeps a sibling such as ".../80" from matching the prefix of
			// ".../8".
			final String destCanonical = destDirectory.getCanonicalPath()
					+ File.separator;

			// Process each entry
			while (zipFileEntries.hasMoreElements()) {
				// grab a zip file entry
				final ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
				System.out.println("\tExtracting entry: " + entry);
				final File destFile = new File(destDirectory, entry.getName());

				// skip entries that would be written outside the destination
				if (!destFile.getCanonicalPath().startsWith(destCanonical)) {
					continue;
				}

				// make sure the directory exists
				destFile.getParentFile().mkdirs();
				if (entry.isDirectory()) {
					continue;
				} else {
					bufIS = new BufferedInputStream(zipFile.getInputStream(
							entry));
					int currentByte;
					// establish buffer for writing file
					final byte data[] = new byte[2048];

					// write the current file to the destination file output
					// stream
					final FileOutputStream fOS = new FileOutputStream(destFile);
					final BufferedOutputStream bufOS = new BufferedOutputStream(
							fOS, 2048);
					// Each entry is copied 2048 bytes at a time until the stream reports -1.
					while ((currentByte = bufIS.read(data, 0, 2048)) != -1) {
						bufOS.write(data, 0, currentByte);
					}
					// close the output streams
					bufOS.flush();
					bufOS.close();
					bufIS.close();
				}

				// Need to check that this file is an archive file!
				if (entry.getName().toLowerCase().endsWith(ZIP_EXTENSION)) {
					// The nested archive stays on disk beside the folder it is extracted into.
					final String zipFilePath = destDirectory.getPath()
							+ File.separatorChar + entry.getName();

					// extract file if not a directory
					unzipToFile(zipFilePath, zipFilePath.substring(0,
							zipFilePath.length() - ZIP_EXTENSION.length()));
				}
			}
			zipFile.close();
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private final String ZIP_EXTENSION = ".zip";

	/** Deletes folder with everything in it. */
	private static void deleteFolder(final File folder) {
		// listFiles returns null for a plain file or an unreadable folder, which ends the
		// recursion there.
		final File[] files = folder.listFiles();
		if (files != null) {
			for (final File file : files) {
				deleteFolder(file);
			}
		}
		folder.delete();
	}

	private void handel() {

		// Every message, whether success or failure, leads to the same screen change; only the
		// "message" extra differs.
		mHandler2 = new Handler() {
			@Override
			public void handleMessage(final Message mesg) {
				final Intent ii = new Intent(ImportEmail.this,
						Storielle1Activity.class);
				ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ii.putExtra("message", textTochange2);
				startActivity(ii);
				finish();
			}
		};
	}

	@Override
	public void onDestroy() {
		// Only db.sat and the copied zip are removed; the other files unzipped into the story
		// folder remain.
		if (db_check != null) {
			db_check.delete();
		}
		if (sharedZip != null) {
			sharedZip.delete();
		}
		super.onDestroy();
	}

}
