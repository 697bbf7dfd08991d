/*
 * Builds a shareable zip of one story on a worker thread. It writes the story row's fields into a
 * db.sat file inside the story's folder, zips that whole folder into one shared zip, and deletes
 * db.sat again. When neither step failed, it opens a send chooser with the zip attached. flg_zip
 * is the failure mark both steps set. At the end of run it cancels the progress dialog that
 * EmailClickListener showed.
 */
package com.belronor.storielle_demo;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

class EmailShareTask implements Runnable {
	private File zipped;
	private boolean flg_zip;
	private File dbSatFile;
	private File dirz;
	final EmailClickListener emailListener;

	EmailShareTask(EmailClickListener emailListener) {
		this.emailListener = emailListener;
	}

	@Override
	public void run() {
		Cursor cur = emailListener.itemListener.activity.db.query("story", null, "_id = ?", new String[] { emailListener.itemListener.activity.record_number }, null, null, null);
		cur.moveToPosition(0);

		try {
			// The folder name is column 0 of the row, the value the list shows as the record
			// number, under the app folder on external storage.
			dirz = new File(Environment.getExternalStorageDirectory() + "/ShowAndTell-demo/" + Integer.toString(cur.getInt(0)) + "/");

			try{
				dirz.mkdir();
			}catch (Exception e) {
				e.printStackTrace();
			}

			dbSatFile =  new File(dirz, "db.sat");

			FileWriter dbSatWriter = new FileWriter(dbSatFile);
			BufferedWriter out = new BufferedWriter(dbSatWriter);

			// db.sat holds one value per line: page count, title, page texts, column 6, font size
			// as a float, body colour, title colour, background colour. Null strings are written
			// as "null"; line breaks inside the title or texts are written as "cubsnmq23".
			out.write(Integer.toString(cur.getInt(2)) + "\n" + String.valueOf(cur.getString(3)).replace("\n", "cubsnmq23") + "\n" + String.valueOf(cur.getString(4)).replace("\n", "cubsnmq23") + "\n" + cur.getString(6) + "\n" + cur.getFloat(7) + "\n" + cur.getString(8) + "\n"+ cur.getString(9) + "\n"+ cur.getString(10) + "\n"); 
			out.close();
			cur.close();
		} catch (IOException e) {
			e.printStackTrace();

			// A failed write only sets the mark; zipping is still tried, but the chooser will not
			// open.
			flg_zip = true;
		}

		try {
			File noteDirz = new File(Environment.getExternalStorageDirectory() + "/ShowAndTell-demo/Shared/");
			try{
				noteDirz.mkdirs();
			}catch (Exception e) {
				e.printStackTrace();
			}

			zipped = new File(Environment.getExternalStorageDirectory()+"/ShowAndTell-demo/Shared/" + "ShowAndTell.zip");

			// Entries are named relative to dirz, so db.sat lands at the top of the archive beside
			// the story's other files and subfolders.
			send_story.zipDirectory(dirz,zipped);

		}catch (Exception e) {
			e.printStackTrace();
			
			flg_zip = true;
		}

		// db.sat exists on disk only to be zipped, and it is removed whether zipping worked or
		// not.
		dbSatFile.delete();

		if(!flg_zip)
		{
			Uri u = Uri.parse("file://" +zipped.getPath());

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,emailListener.itemListener.activity.getString(R.string.app_name));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,emailListener.itemListener.activity.getString(R.string.shared_story_attached));
			emailIntent.putExtra(Intent.EXTRA_STREAM, u);
			emailIntent.setType("text/plain");
			emailListener.itemListener.activity.startActivity(Intent.createChooser(emailIntent, emailListener.itemListener.activity.getString(R.string.Choose)));
			flg_zip = false;
		}
		// "Please wait" closes whether or not the zip could be made.
		emailListener.itemListener.activity.dialog.cancel();
	}
}
