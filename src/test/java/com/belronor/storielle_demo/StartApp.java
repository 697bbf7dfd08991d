package com.belronor.storielle_demo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of starting the app, run by name (README), not a test: on a device Android does
 * this, here Robolectric. External storage is mounted, as on a device, and the launcher starts
 * Storielle1Activity. Given -Dimport=/path/story.zip, the zip is then opened as a person opens a
 * zip attachment: Android hands it to ImportEmail in a VIEW intent, and the list it opens is shown.
 * Prints each list row's title and page badge, and the toast if one shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity list = Host.launch();

		String zip = System.getProperty("import");
		if (zip != null && zip.length() > 0) {
			Intent view = new Intent(Intent.ACTION_VIEW);
			view.setDataAndType(Uri.fromFile(new File(zip)), "application/zip");
			ImportEmail importEmail = Robolectric.buildActivity(ImportEmail.class, view).setup().get();
			// ImportEmail works on a thread of its own, then opens the list from the main looper.
			Intent next = Host.awaitStarted(importEmail);
			list = next == null ? importEmail : Robolectric.buildActivity(Storielle1Activity.class, next).setup().get();
		}

		System.out.println("== " + list.getClass().getSimpleName());
		if (list instanceof Storielle1Activity) {
			ListAdapter rows = ((Storielle1Activity) list).getListAdapter();
			for (int i = 0; i < rows.getCount(); i++) {
				View row = rows.getView(i, null, ((Storielle1Activity) list).getListView());
				TextView badge = (TextView) row.findViewById(R.id.t_page_nr);
				System.out.println("row: " + ((TextView) row.findViewById(R.id.t_story_title_list)).getText()
						+ (badge.getVisibility() == View.VISIBLE ? "  [" + badge.getText() + "]" : ""));
			}
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
