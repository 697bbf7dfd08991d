/*
 * Lists stored stories from a local SQLite database and, on the first run, seeds it with a sample
 * story and its media files. onCreate opens the database and creates the story and tbl_settings
 * tables if absent. It treats an empty tbl_settings as a first run: it inserts a settings row,
 * broadcasts a home-screen shortcut, copies raw resources to external storage and inserts the
 * sample story. It then fills null extra1 values, binds stories newest first through
 * ShowViewBinder, and wires the row and button handlers that start other screens; the one database
 * handle serves all of these until onDestroy closes it.
 */
package com.belronor.storielle_demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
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
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class Storielle1Activity extends ListActivity {

	private Cursor cur2;//cursor for story's list
	/**
	 * Set by ShowViewBinder to the most recently bound views and files; each bind overwrites them,
	 * so they describe only the last row drawn.
	 */
	public TextView l,r;
	public ImageView p;
	private ImageView b_add_story,b_edit_story,b_send_story;
	/**
	 * Title size in sp, chosen in onCreate (23 on tablets, 17 otherwise); the page label uses this
	 * minus 6.
	 */
	private float textSize; 
	/**
	 * Holds the _id text of the last clicked row, which is passed to view_story as its extra.
	 */
	private String textSizeString,record_number = "1";
	public File noteDir,out;
	/**
	 * Opened in onCreate, queried again by the add button handler, and closed in onDestroy.
	 */
	private SQLiteDatabase db;
	private Bundle extras;
	public Uri uri;
	public LinearLayout lb;
	private LinearLayout backgroundLayout;
	private ListView listView;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		extras = getIntent().getExtras();
		
		// Shown only when the starting intent carries a "message" extra.
		if (getIntent().hasExtra("message"))
		{Toast.makeText(this, extras.getString("message"), Toast.LENGTH_LONG).show();}

		
		db = openOrCreateDatabase("storielle_demo.db",SQLiteDatabase.CREATE_IF_NECESSARY|SQLiteDatabase.OPEN_READWRITE, null);
		db.setVersion(1);
		db.setLocale(Locale.getDefault());
		db.setLockingEnabled(true);		

		// The column order fixes the indexes read elsewhere: 0 _id, 2 pages, 3 story_title, 9
		// title_color, 10 back_color, 11 extra1.
		db.execSQL("CREATE TABLE IF NOT EXISTS story (_id INTEGER PRIMARY KEY AUTOINCREMENT,story_date DATE,pages INTEGER,story_title TEXT,story_text TEXT,picture TEXT,audio TEXT,font_size FLOAT,text_color TEXT,title_color TEXT,back_color TEXT,extra1 TEXT,extra2 TEXT,extra3 TEXT,extra4 TEXT,extra5 TEXT,extra6 TEXT,extra7 TEXT,extra8 TEXT);");
		// Column 1, sample, is read back by the add button to choose between add_story and promo.
		db.execSQL("CREATE TABLE IF NOT EXISTS tbl_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT,sample TEXT,color1 TEXT,color2 TEXT,color3 TEXT,extra1 TEXT,extra2 TEXT,extra3 TEXT,extra4 TEXT,extra5 TEXT);");

		//Settings for Tablets or Smartphones
		if(isTabletDevice(this)){textSize=23;}else{textSize=17;}

		// Float.toString gives "23.0" or "17.0", so dropping ".0" leaves "23" or "17".
		textSizeString = Float.toString(textSize);textSizeString = textSizeString.replace(".0", "");//Converting text size to String


		Cursor cur1 = db.query("tbl_settings", null, null, null, null, null, null);
		cur1.moveToPosition(0);
		// An empty settings table marks the first run; the insert below makes the table non-empty,
		// so seeding happens once per database.
		if (cur1.getCount() == 0)
		{
			ContentValues values = new ContentValues();	
			values.put("sample", "1");
			db.insert("tbl_settings", null, values);
			addShortcut();

			// The sample story's folder is 1 with a nested folder 1 inside it; mkdirs leaves
			// existing folders as they are.
			File dir = new File(Environment.getExternalStorageDirectory()+"/ShowAndTell-demo/1/");
			File dir2 = new File(Environment.getExternalStorageDirectory()+"/ShowAndTell-demo/1/1/");
			try{
				dir.mkdirs();
			}
			catch(Exception e){}
			try{
				dir2.mkdirs();
			}
			catch(Exception e){}

			File file = new File(dir, "pic.jpg.jpg");
			InputStream in = getResources().openRawResource(R.raw.pic_jpg);
			OutputStream out = null;
			try {
				out = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// The raw resource is copied in 1024-byte chunks until read returns -1 at end of
			// stream. When the card cannot be written, out stays null: each write and close below
			// then fails into its catch, and the sample is listed without its files.
			byte[] buff = new byte[1024];
			int read = 0;
			try {
				while ((read = in.read(buff)) > 0) {
					out.write(buff, 0, read);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Same copy steps as above; this PNG is the file the list thumbnail loads for story
			// folder 1.
			file = new File(dir, "pic.jpg.PNG");
			in = getResources().openRawResource(R.raw.pic_png);
			out = null;
			try {
				out = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
			}
			buff = new byte[1024];
			read = 0;
			try {
				while ((read = in.read(buff)) > 0) {
					out.write(buff, 0, read);
				}
			} catch (Exception e) {
			}

			try {
				in.close();
			} catch (IOException e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}

			// Same copy steps, writing the plain pic.jpg into folder 1.
			file = new File(dir, "pic.jpg");
			in = getResources().openRawResource(R.raw.pic);
			out = null;
			try {
				out = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
			}
			buff = new byte[1024];
			read = 0;
			try {
				while ((read = in.read(buff)) > 0) {
					out.write(buff, 0, read);
				}
			} catch (Exception e) {
			}

			try {
				in.close();
			} catch (IOException e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}


			// The remaining three copies go into the nested folder, starting with the video
			// resource.
			file = new File(dir2, "letter.mp4");
			in = getResources().openRawResource(R.raw.video);
			out = null;
			try {
				out = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
			}
			buff = new byte[1024];
			read = 0;
			try {
				while ((read = in.read(buff)) > 0) {
					out.write(buff, 0, read);
				}
			} catch (Exception e) {
			}

			try {
				in.close();
			} catch (IOException e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}

			// Same copy steps, for the nested folder's JPG.
			file = new File(dir2, "pic.jpg.jpg");
			in = getResources().openRawResource(R.raw.vjpg);
			out = null;
			try {
				out = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
			}
			buff = new byte[1024];
			read = 0;
			try {
				while ((read = in.read(buff)) > 0) {
					out.write(buff, 0, read);
				}
			} catch (Exception e) {
			}

			try {
				in.close();
			} catch (IOException e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}

			// Same copy steps, for the nested folder's PNG.
			file = new File(dir2, "pic.jpg.PNG");
			in = getResources().openRawResource(R.raw.vpng);
			out = null;
			try {
				out = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
			}
			buff = new byte[1024];
			read = 0;
			try {
				while ((read = in.read(buff)) > 0) {
					out.write(buff, 0, read);
				}
			} catch (Exception e) {
			}

			try {
				in.close();
			} catch (IOException e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}
			
			
			// The sample row stores pages as 3, which the list shows as "2p", and font_size as the
			// trimmed string such as "17"; the token between the two sample strings is stored
			// verbatim in story_text.
			ContentValues values6 = new ContentValues();
			values6.put("font_size",textSizeString);
			values6.put("story_title",getString(R.string.sample1));
			values6.put("story_text",getString(R.string.sample2)+"aubsnmq23"+getString(R.string.sample3));
			values6.put("audio","nbubsnmq23nbubsnmq23y");
			values6.put("pages","3");
			values6.put("extra1","0");
			db.insert("story", null, values6);		
			
			
		}
		cur1.close();


		// Newest first by _id; startManagingCursor ties this cursor to the activity lifecycle, and
		// the adapter below reads it.
		cur2 = db.query("story", null, null, null, null, null, "_id DESC");
		startManagingCursor(cur2);	
		
		
		if(cur2.getCount()!=0)
		{
			
			cur2.moveToFirst();
			
			while(!cur2.isAfterLast())
			{
				// Index 11 is extra1; rows where it is null get "0". The updates change the table
				// but not the rows this open cursor already holds.
				if(cur2.isNull(11)==true)
				{
					ContentValues values1 = new ContentValues();
					values1.put("extra1","0");
					db.update("story", values1, "_id=?",new String[] {Integer.toString(cur2.getInt(0))});
				}
				
				
				cur2.moveToNext();
			}
			
			
			
		}

	
		// Six views are paired with columns, but ShowViewBinder handles every view and reads its
		// own fixed column indexes, so these names only decide which views are bound.
		String[] from = { "picture","_id","story_title","story_title", "pages","pages"};
		int[] to = {R.id.i_thumb,R.id.record_number,R.id.t_story_title_list,R.id.list_bk1,R.id.t_page_nr,R.id.back};
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_items,cur2,from,to);
		setListAdapter(adapter);
		adapter.setViewBinder(new ShowViewBinder());

		listView = getListView();
		listView.setDividerHeight(0);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{ 
				Intent myIntent1 = new Intent(view.getContext(), view_story.class);

				// The hidden record_number view holds the row _id as text, set by the binder, so
				// that value is what view_story receives.
				record_number = ((TextView) view.findViewById(R.id.record_number)).getText().toString();
				myIntent1.putExtra("record_number", record_number);
				startActivity(myIntent1);

			}
		});

		b_add_story = (ImageView) findViewById(R.id.b_add_story);
		b_add_story.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Cursor curs =  db.query("tbl_settings", null, null, null, null,null, null);
				curs.moveToFirst();
				// Reads the sample column of the first settings row; the "1" written on the first
				// run opens add_story and closes this list, while any larger number opens promo
				// with "stories" and keeps the list open.
				if (Integer.parseInt(curs.getString(1)) <= 1)
				{
					Intent ii = new Intent(Storielle1Activity.this, add_story.class);
					startActivity(ii);
					finish();
				}
				
				else 
				{
					Intent akk = new Intent(Storielle1Activity.this, promo.class);						
					akk.putExtra("promo", "stories");
					startActivity(akk);
				}	
				curs.close();

			}
		});
		b_edit_story = (ImageView) findViewById(R.id.b_edit_story);
		b_edit_story.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent ii = new Intent(Storielle1Activity.this, edit_story.class);
				// The edit and send buttons both clear activities above the target and then finish
				// this list.
				ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(ii);
				finish();
			}
		});
		b_send_story = (ImageView) findViewById(R.id.b_send_story);
		b_send_story.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent ii = new Intent(Storielle1Activity.this,send_story.class);
				ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(ii);
				finish();
			}
		});

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float logicalDensity = metrics.density; 



	}

	

	/**
	 * Returns true only for an extra-large screen whose density is one of default, medium, high or
	 * extra-high; any other extra-large density, and every smaller screen, gives false.
	 */
	public static boolean isTabletDevice(Context activityContext) {

		boolean device_large = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

		if (device_large)
		{			
			DisplayMetrics metrics = new DisplayMetrics();
			// The cast needs an Activity context to reach the window manager; onCreate passes this
			// activity.
			Activity activity = (Activity) activityContext;
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);	


			if(metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT  
					|| metrics.densityDpi == DisplayMetrics.DENSITY_HIGH 
					|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM 
					|| metrics.densityDpi==DisplayMetrics.DENSITY_XHIGH)
				device_large = true;
			else
				device_large = false;

		}

		return device_large;
	}	    

	/**
	 * Broadcasts a launcher request to add a home-screen shortcut that starts this activity with
	 * the app name and launcher icon; onCreate calls it only on the first run.
	 */
	private void addShortcut() {
		Intent shortcutIntent = new Intent(getApplicationContext(),Storielle1Activity.class);

		shortcutIntent.setAction(Intent.ACTION_MAIN);
		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getText(R.string.app_name));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(getApplicationContext(),R.drawable.ic_launcher));

		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(addIntent);
	}

	/**
	 * Fills each list row by view id from the current cursor row, reading columns by index rather
	 * than by the names given to the adapter.
	 */
	class ShowViewBinder implements SimpleCursorAdapter.ViewBinder {
		private TextView pageNumberView;

		public boolean setViewValue(View view, Cursor cur, int columnIndex) {
			switch(view.getId()) {

			case R.id.i_thumb:
				p = (ImageView)view;
				// The folder name comes from column 0, the _id, so row 1 loads
				// /ShowAndTell-demo/1/pic.jpg.PNG, the file the first run copied.
				noteDir = new File(Environment.getExternalStorageDirectory()+"/ShowAndTell-demo/"+cur.getString(0)+"/");  
				out = new File(noteDir,"pic.jpg.PNG");
				uri = Uri.fromFile(out);	
				p.setImageURI(uri);				
				break;

			case R.id.record_number:
				r = (TextView) view;
				r.setText(Integer.toString(cur.getInt(0)));
				
				break;
				
			case R.id.t_story_title_list:
				l = (TextView) view;
				l.setTextSize(textSize);

				// Column 9 is title_color; null gives blue, otherwise a parseable string such as
				// "#FF0000" is applied.
				if (cur.isNull(9) == true)
				{
					l.setTextColor(Color.BLUE);
				}				
				else			 
				{
					l.setTextColor(Color.parseColor(cur.getString(9)));
				}
				// Column 10 is back_color; without it the title background is white.
				if (cur.isNull(10) == false)
				{l.setBackgroundColor(Color.parseColor(cur.getString(10)));	}
				else
				{l.setBackgroundColor(Color.WHITE);}

				l.setText(cur.getString(3));
				break;

			case R.id.t_page_nr:
				pageNumberView= (TextView)view;
				pageNumberView.setTextSize(textSize-6);
				// Column 2 is pages; the label shows one less than the count, so 3 shows "2p",
				// while 1 or null hides it.
				if (cur.isNull(2) == true)
				{
					pageNumberView.setVisibility(View.GONE);
				}
				else
				{

					if(cur.getInt(2) != 1)
					{

						pageNumberView.setVisibility(1);
						pageNumberView.setText(Integer.toString(cur.getInt(2)-1)+"p");

					}	
					else
					{pageNumberView.setVisibility(View.GONE);}
				}

				break;
			case R.id.list_bk1:
				lb = (LinearLayout)view;
				lb.setBackgroundResource(R.drawable.picture_frame_default);
				break;
			case R.id.back:
				backgroundLayout = (LinearLayout)view;
				// Uses the same back_color as the title, so the whole row shares one background,
				// white when unset.
				if (cur.isNull(10) == false)
				{backgroundLayout.setBackgroundColor(Color.parseColor(cur.getString(10)));}
				else
				{backgroundLayout.setBackgroundColor(Color.WHITE);}
				break;

			default:
				break;
			}
			// Returning true for every view, including unmatched ids, tells the adapter the view
			// is handled and skips its default binding.
			return true;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation: Yes finishes the activity, No only dismisses the dialog, and
		// returning true keeps the default back action from also closing it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {

					finish();

				}
			};
			DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			};
			AlertDialog alert = new AlertDialog.Builder(Storielle1Activity.this).setIcon(R.drawable.ic_launcher).setTitle(
					getString(R.string.Exit)).setPositiveButton(
							getString(R.string.Yes), okButtonListener).setNegativeButton(
									getString(R.string.No), cancelButtonListener).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The shared database handle stays open for the whole life of the activity and is closed
		// only here.
		db.close();
	}

}
