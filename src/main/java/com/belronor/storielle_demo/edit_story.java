/*
 * Lists every saved story, newest first, from the local SQLite story table and lets the user edit
 * or delete one. onCreate opens the database, binds each row through ShowViewBinder, and wires a
 * row click to a three-button dialog. The chosen row's id is read from its record_number text view
 * into a field that the later dialog listeners share. Editing is gated by the edit count in column
 * 11. Deleting removes the page and thumbnail files on external storage, then the row, and then
 * reloads this screen. The database stays open until onDestroy.
 */
package com.belronor.storielle_demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;

public class edit_story extends ListActivity {
	
	/**
	 * Id of the row last clicked, kept as text; it is set on each click before either dialog runs
	 * and is used to build both queries and the file paths.
	 */
	private String record_number = "1";
	public ImageView p;
	private ImageView b_add_story;
	private ImageView b_send_story;
	private ImageView b_edit_story;
	public Uri uri;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setTitle(getString(R.string.Edit_or_delete_a_story));
		
		b_add_story = (ImageView) findViewById(R.id.b_add_story);
		// This screen reuses the main layout, so its add, edit and send buttons are hidden here.
		b_add_story.setVisibility(View.GONE);
		b_edit_story = (ImageView) findViewById(R.id.b_edit_story);
		b_edit_story.setVisibility(View.GONE);
		b_send_story = (ImageView) findViewById(R.id.b_send_story);
		b_send_story.setVisibility(View.GONE);
		 
		// Opened once here and shared by the click listeners and the binder; it is closed in
		// onDestroy.
		db = openOrCreateDatabase("storielle_demo.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
		
		final Cursor cur2 = db.query("story", null, null, null, null, null, "_id DESC"); // order by id desc
		// Ties the cursor to the activity lifecycle so the list can keep using it while shown.
		startManagingCursor(cur2);
		
		//Text size
		if (isTabletDevice(this)) {
			// Tablets get 23 and phones 17; the page label uses this minus 6, so 17 or 11.
			textSize = 23;
		} else {
			textSize = 17;
		}
		
		// The six names line up one to one with the six view ids below; repeats are harmless
		// because the binder reads fixed column indexes rather than the mapped column.
		String[] from = new String[] {"_id", "story_title", "picture", "story_title", "pages", "pages"};
		
		SimpleCursorAdapter adapter1 = new SimpleCursorAdapter(this, R.layout.list_items, cur2, from,
			new int[] {R.id.record_number, R.id.t_story_title_list, R.id.i_thumb, R.id.list_bk1, R.id.t_page_nr, R.id.back});
		
		setListAdapter(adapter1);
		
		// The binder handles every mapped view, so the adapter's default text and image binding
		// never runs.
		adapter1.setViewBinder(new ShowViewBinder());
		
		// Selected item goes to the item edit activity   
		listView = getListView();
		listView.setDividerHeight(0);
		listView.setCacheColorHint(Color.TRANSPARENT);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The binder writes the row's _id into this view, so reading it back recovers the
				// story's key.
				record_number = ((TextView)view.findViewById(R.id.record_number)).getText().toString();
				DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
						Cursor cur2 = db.query("story", null, "_id =  " + "'" + record_number + "'", null, null, null, null);
						cur2.moveToPosition(0);
						int edit_count = 0;
						try { // If Edit_count is empty the try catch will prevent a crash
							// A null or non-numeric value throws NumberFormatException, leaving
							// the count at 0 so editing is allowed.
							edit_count = Integer.parseInt(cur2.getString(11));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						cur2.close();
						if (edit_count <= 2) { // after this many edits the promo is shown instead
							// Counts 0, 1 and 2 open the editor with the story id as both record
							// and first page; 3 or more open the promo screen with the stories
							// message.
							Intent af1 = new Intent(edit_story.this, com.belronor.storielle_demo.edit.class);
							af1.putExtra("record_number", record_number);
							af1.putExtra("first_page", record_number);
							startActivity(af1);
							// Finishing here removes this list from the back stack, so leaving the
							// editor does not return to it.
							edit_story.this.finish();
						} else {
							Intent akk = new Intent(edit_story.this, promo.class);
							akk.putExtra("promo", "stories");
							startActivity(akk);
						}
					}
					
				};
				
				DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				};
				
				// Delete asks for a second confirmation before anything is removed.
				DialogInterface.OnClickListener neutralButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
						DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {

								Cursor cur = db.query("story", null, "_id =  " + "'"	+ record_number + "'", null, null, null,
										null);
								cur.moveToPosition(0);
								
								// Delete the page images first, then the story row
								if (cur.getCount() != 0) {
									if (!cur.isNull(2)) {
										
										// Column 2 is read as the page count; each page has its
										// own numbered folder, from 1 up to that count.
										page_number = cur.getInt(2);
										
										for (int i = 1; i <= page_number; i++) {

											// For a story with id 7 and 3 pages this visits the
											// folders 7/1, 7/2 and 7/3 under the external storage
											// root.
											File images = new File(Environment.getExternalStorageDirectory() + "/ShowAndTell-demo/" + record_number + "/" + i + "/");
											File[] imagelist = images.listFiles();

											// If a folder is missing, listFiles returns null, the
											// length access throws, and the empty catch moves on
											// to the next page.
											try { 
												String[] mFiles = new String[imagelist.length];
												for (int j = 0; j < imagelist.length; j++) {
													mFiles[j] = imagelist[j].getAbsolutePath();
													new File(mFiles[j]).delete();
													// File.delete only removes a folder once it is
													// empty, so only the attempt after the last file is
													// gone can succeed.
													images.delete();
												}
											} catch (Exception e) { 
											}
										}
									}
								}
								cur.close();
								String[] delete_args = { record_number };
								// The row is deleted only after its page count has been read,
								// since the loop above needs it.
								db.delete("story", "_id" + "=?", delete_args);
								
								// Find story thumbnail and delete
							
								File images = new File(Environment.getExternalStorageDirectory() + "/ShowAndTell-demo/" + record_number + "/");
								// The story folder holds the thumbnail; with the page folders
								// already gone it can be emptied and removed the same way.
								File[] imagelist = images.listFiles();

								try { 
									String[] mFiles = new String[imagelist.length];
									for (int i = 0; i < imagelist.length; i++) {
										mFiles[i] = imagelist[i].getAbsolutePath();
										new File(mFiles[i]).delete();
										images.delete();
									}
								} catch (Exception e) { 
								}

								// Restarting this activity rebuilds the list from a fresh query,
								// so the deleted story no longer appears.
								Intent af1 = new Intent(edit_story.this, edit_story.class);
								startActivity(af1);
								edit_story.this.finish();
								
							}
						};

						DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						};

						new AlertDialog.Builder(edit_story.this)
							.setTitle(getString(R.string.Confirm_delete_story))
							.setPositiveButton(getString(R.string.Delete), okButtonListener)
							.setNegativeButton(getString(R.string.Cancel), cancelButtonListener)
							.show();
					}
				};
				new AlertDialog.Builder(edit_story.this)
					.setTitle(getString(R.string.Edit_or_delete_selected_story))
					.setPositiveButton(getString(R.string.Edit), okButtonListener)
					.setNeutralButton(getString(R.string.Delete), neutralButtonListener)
					.setNegativeButton(getString(R.string.Cancel), cancelButtonListener)
					.show();
			}
		}); // end setOnItemClickListener

	// Detect screen density
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float density = metrics.density;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back always returns to Storielle1Activity, clearing the activities above it, and ends
		// this screen; other keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent ii = new Intent(edit_story.this, Storielle1Activity.class);
			ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(ii);
			edit_story.this.finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the connection opened in onCreate, which the click listeners rely on.
		db.close();
	}

	/**
	 * Called once per mapped view for each row; because it returns true for every view, it alone
	 * decides what each view shows.
	 */
	class ShowViewBinder implements SimpleCursorAdapter.ViewBinder {
		// This is the custom class that makes the cursor data appear in the
		// correct format.

		private LinearLayout backgroundLayout;

		@Override
		public boolean setViewValue(View view, Cursor cur, int columnIndex) {

			int viewId = view.getId();

			switch (viewId) {

			case R.id.t_page_nr:
				lt = (TextView) view;
				lt.setTextSize(textSize - 6);
				// A page count of 1, or none at all, hides the label; otherwise it shows the count
				// minus one, so 4 becomes 3p.
				if (cur.isNull(2)
						|| cur.getInt(2) == 1) {

					lt.setVisibility(View.GONE);
				} else {

					lt.setVisibility(1);
					lt.setText(Integer.toString(cur.getInt(2)
							- 1) + "p");
				}
				break;

			case R.id.list_bk1:
				lb = (LinearLayout) view;
				lb
						.setBackgroundResource(R.drawable.picture_frame_default);
				break;

			case R.id.back: // This sets the custom background colour of the parent layout
				backgroundLayout = (LinearLayout) view;
				// Column 10 holds a colour string for Color.parseColor; a null value falls back to
				// white.
				if (!cur.isNull(10))
					backgroundLayout.setBackgroundColor(Color
							.parseColor(cur.getString(10)));
				else
					backgroundLayout.setBackgroundColor(Color.WHITE);
				break;

			case R.id.i_thumb: // This sets the story thumbnail from the story folder
				p = (ImageView) view;
				// The thumbnail is the file pic.jpg.PNG inside the folder named by the row's _id.
				noteDir = new File(Environment.getExternalStorageDirectory() 
						+ "/ShowAndTell-demo/" + cur.getString(0) + "/");
				out = new File(noteDir, "pic.jpg.PNG");
				uri = Uri.fromFile(out);
				p.setImageURI(uri);
				break;

			case R.id.record_number:
				r = (TextView) view;
				// Writes the _id that the click listener later reads back.
				r.setText(Integer.toString(cur.getInt(0)));
				break;

			case R.id.t_story_title_list: // This sets the story name from the database
											
				l = (TextView) view; 
				l.setTextSize(textSize);
				// Column 9 gives the title colour, blue when null, and column 10 the same
				// background as the row; the title text comes from column 3.
				if (cur.isNull(9)) {
					l.setTextColor(Color.BLUE);
				} else {
					l.setTextColor(Color.parseColor(cur.getString(9)));
				}
				if (cur.isNull(10))
					l.setBackgroundColor(Color.WHITE);
				else
					l.setBackgroundColor(Color.parseColor(cur.getString(10))
							);
				l.setText(cur.getString(3));
				break;

			} // end case
			return true;
		} // end setViewValue 
	} // end class ShowViewBinder

	/**
	 * True only for XLARGE screens at 160, 240 or 320 dpi; an XLARGE screen at 480 dpi, or any
	 * smaller screen, returns false. When the screen is XLARGE the context must be an Activity,
	 * because it is cast to read the display metrics.
	 */
	public static boolean isTabletDevice(Context activityContext) { 
		// Verifies if the Generalized Size of   
		// the device is XLARGE and the 
		// density is one of the following: MDPI, HDPI, XHDPI
		boolean device_large = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		if (device_large) {
			DisplayMetrics metrics = new DisplayMetrics();
			Activity activity = (Activity) activityContext;
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
					|| metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				return true;
			}
		}
		return false;
	}
	
	private float textSize;
	private SQLiteDatabase db;
	private ListView listView;
	/**
	 * Page count of the story being deleted, overwritten on each delete.
	 */
	private int page_number;
	// Set up fields for story thumbnail
	public File out; 
	public File noteDir;
	// Set up fields for list UI elements
	public TextView r;
	public TextView l;
	public TextView lt;
	public LinearLayout lb;
	
	
} // end public class edit_story
