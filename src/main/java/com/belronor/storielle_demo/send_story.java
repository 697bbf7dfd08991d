/*
 * Lists every stored story, newest first, and lets the user export one. onCreate opens the local
 * SQLite database, binds the story table to list rows through ShowViewBinder, and hands row taps
 * to RecordItemClickListener, which drives the email and PDF export classes. Those classes share
 * state through this activity's package fields: db, record_number, dialog, builder, mHandler2,
 * flag_pdf and page_number. The static zipDirectory builds the email zip, and onDestroy deletes
 * that zip.
 */
package com.belronor.storielle_demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class send_story extends ListActivity{ 
	
	private ImageView b_add_story;
	private ImageView b_edit_story;
	private ImageView b_send_story;
	/**
	 * Opened in onCreate and closed in onDestroy; the export classes query it directly, from
	 * worker threads too.
	 */
	SQLiteDatabase db;	
	 ProgressDialog dialog;
	 public LinearLayout lb;
	 public TextView l;
	 public TextView lt;
	 /**
	  * Set from the tapped row by RecordItemClickListener before any export reads it.
	  */
	 String record_number = "1";
	 int page_number;
	 public ImageView p;
	 public TextView r;
	
	 private ListView listView;
	 Handler mHandler2;
	 public Uri uri;
	 /**
	  * Cleared when PDF options are confirmed and set only by a PdfWriterTask that finishes;
	  * PdfResultHandler reads it to pick success or error.
	  */
	 boolean flag_pdf;
	 public File noteDir;
	 public File out;
	private float fontSize;
	
	 /**
	  * Created once in onCreate and reused by CreatePdfClickListener for every PDF options dialog.
	  */
	 AlertDialog.Builder builder;

	 
   	@Override
       public void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
           setContentView(R.layout.main);  
           setTitle(getString(R.string.Share_a_story));

           // EmailClickListener shows this dialog and EmailShareTask cancels it when the zip step
           // ends.
           dialog = new ProgressDialog(this);
         
          
    
    	   b_add_story = (ImageView)findViewById(R.id.b_add_story);
   	       b_add_story.setVisibility(View.GONE); 
      	   b_edit_story = (ImageView)findViewById(R.id.b_edit_story);
  	       b_edit_story.setVisibility(View.GONE); 
     	   b_send_story = (ImageView)findViewById(R.id.b_send_story);
  	       b_send_story.setVisibility(View.GONE);
           
      	   db = openOrCreateDatabase("storielle_demo.db",SQLiteDatabase.CREATE_IF_NECESSARY, null);
           
    		Cursor cur2 = db.query("story",null, null,
    				null, null, null,
   			        "_id DESC");
           
           startManagingCursor(cur2); 
           
           // The list title text is 23 on tablets and 17 otherwise; the page count label is 6
           // smaller.
           if (isTabletDevice(send_story.this)){

        	   fontSize = 23F;
           }else{

        	   fontSize = 17F;
           }
          
           // Each column here pairs with the view id at the same index. The binder reads fixed
           // column indexes itself, so these names only decide which views get bound.
           String[] from = new String[] { "_id", "story_title", "picture", "story_title", "pages", "pages" };
           
           SimpleCursorAdapter adapter1 = new SimpleCursorAdapter (
           this,
           R.layout.list_items,
           cur2,
           from,
           new int[] { R.id.record_number,R.id.t_story_title_list,R.id.i_thumb,R.id.list_bk1, R.id.t_page_nr, R.id.back } );
        	       
           setListAdapter(adapter1);
           adapter1.setViewBinder(new ShowViewBinder());
	
	       listView = getListView();
	       listView.setDividerHeight(0);
	       listView.setCacheColorHint(Color.TRANSPARENT);
	 
	       builder = new AlertDialog.Builder(this);
	       
	    	listView.setOnItemClickListener(new RecordItemClickListener(send_story.this));
    
	


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        
        final float scale = displayMetrics.density;
        
   	} 

   	public static boolean isTabletDevice(Context activityContext) {
   	    // Verifies if the Generalized Size of the device is XLARGE to be
   	    // considered a Tablet
   	    boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout 
   	                       & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
   	   
   	    // If XLarge, checks if the Generalized Density is at least MDPI
   	    // (160dpi)
   	    if (xlarge) {
   	        // The cast needs the context to be an Activity; onCreate passes this screen.
   	        DisplayMetrics metrics = new DisplayMetrics();
   	        Activity activity = (Activity) activityContext;
   	        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
   	       
   	        // MDPI=160, DEFAULT=160, DENSITY_HIGH=240, DENSITY_MEDIUM=160,
   	        // DENSITY_TV=213, DENSITY_XHIGH=320
   	        if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
   	                ||
   	            metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
   	                ||
   	            metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
   	                ||
   	            metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
   	          return true;
   	       }
   	    }
   	   
   	    // Reached by any screen smaller than extra-large, and by extra-large screens at other
   	    // densities, such as 213 or 480 dpi.
   	    return false;
   	} 

   	
   /**
    * Writes every regular file under directory, at any depth, into zip, with names relative to
    * directory; zip is created or overwritten. A base of /x/5 and a file /x/5/3/pic.jpg.jpg give
    * the entry 3/pic.jpg.jpg.
    */
   public static final void zipDirectory(File directory, File zip) throws IOException {
            ZipOutputStream zos = new ZipOutputStream(new  FileOutputStream(zip));
            zip(directory, directory, zos);
            zos.close();
    }
   private static final void zip(File directory, File base, ZipOutputStream zos) throws IOException {
        // When the folder cannot be listed, listFiles gives null and files.length throws, which
        // EmailShareTask's catch treats as a failed zip.
        File[] files = directory.listFiles();
        byte[] buffer = new byte[8192];
        int read = 0;
        for (int i = 0, n = files.length; i < n; i++) {
                if (files[i].isDirectory()) {
                        zip(files[i], base, zos);
                } else {
                        FileInputStream in = new FileInputStream(files[i]);
                        ZipEntry entry = new ZipEntry(files[i].getPath().substring(base.getPath().length() + 1));
                        zos.putNextEntry(entry);
                        // Copies in 8192-byte chunks until read returns -1 at the end of the file.
                        while (-1 != (read = in.read(buffer))) {
                                zos.write(buffer, 0, read);
                        }
                        in.close();
                }
        }
    } 
   
	
    public void onDestroy()
   	{
    	// The zip that EmailShareTask built is deleted when this screen is destroyed.
    	File zippo = new File(Environment.getExternalStorageDirectory() + "/ShowAndTell-demo/Shared/" + "ShowAndTell.zip");
    	zippo.delete();
   	   	super.onDestroy();
   	   	db.close();
   	}
   	   	   	
	  public boolean onKeyDown(final int keyCode, final KeyEvent event){   	
	    	boolean res=false;
	    	
	    	// Back goes to Storielle1Activity with FLAG_ACTIVITY_CLEAR_TOP, which clears
	    	// activities above an existing instance of it, and finishes this screen; other keys
	    	// get the default handling.
	    	if(keyCode == KeyEvent.KEYCODE_BACK){
	    		Intent ii = new Intent(send_story.this,Storielle1Activity.class);  	    			
   				ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	  	startActivity(ii);  	    			    
	    	  	finish();
	    	  	res=true;
	    	  }else{
	    		res = super.onKeyDown(keyCode, event);
	    	  }
	    	
	    	return res;   	
	    }
	
	/**
	 * Fills each row from fixed cursor indexes rather than the column the adapter mapped: 0 the
	 * record number, 2 page count, 3 title, 9 title colour, 10 background colour. It returns true
	 * for every view, so the adapter's own binding never runs.
	 */
	class ShowViewBinder implements SimpleCursorAdapter.ViewBinder 
	{
		private LinearLayout cellBackground;
		
		public boolean setViewValue(View view, Cursor cur, int columnIndex) 
		{
			switch (view.getId())
			{
				// RecordItemClickListener reads this text back when the row is tapped.
				case R.id.record_number:  
					r = (TextView)view;
					r.setText(Integer.toString(cur.getInt(0)));
					break;				
				case R.id.t_story_title_list:  
					l = (TextView)view;
					l.setTextSize(fontSize);
					if(cur.isNull(9) )
					{
						l.setTextColor(Color.BLUE);
					}
					else
					{
						l.setTextColor(Color.parseColor(cur.getString(9)));
					}
					if(!cur.isNull(10) )
					{
						l.setBackgroundColor(Color.parseColor(cur.getString(10)));
					}
					else
					{
						l.setBackgroundColor(Color.WHITE);
					}
					l.setText(cur.getString(3));
					break;				
				// The thumbnail is pic.jpg.PNG in the story's folder, loaded from a file URI.
				case R.id.i_thumb:
					p = (ImageView)view;			
					noteDir = new File(Environment.getExternalStorageDirectory() + "/ShowAndTell-demo/" + cur.getString(0)  + "/");
					out = new File(noteDir, "pic.jpg" + ".PNG");
					uri = Uri.fromFile(out);
					p.setImageURI(uri);	
					break;
				
				case R.id.t_page_nr:  
					lt = (TextView)view;
					lt.setTextSize(fontSize-6F);
			
					// The label shows the count minus one, so a stored 4 reads "3p"; a count of 1,
					// or null, hides it.
					if(!cur.isNull(2) && cur.getInt(2) != 1)
					{
						lt.setVisibility(View.VISIBLE);
						lt.setText(Integer.toString(cur.getInt(2)-1) + "p" );
					}
					else
					{
						lt.setVisibility(View.GONE);
					}

					break;			
				case R.id.list_bk1:
					lb = (LinearLayout)view;
					lb.setBackgroundResource(R.drawable.picture_frame_default); 
					break;		
				case R.id.back:  
					cellBackground = (LinearLayout)view;
					if(!cur.isNull(10))
					{
						cellBackground.setBackgroundColor( Color.parseColor(cur.getString(10)));
					}
					else
					{
						cellBackground.setBackgroundColor(Color.WHITE);
					}
					break;		
			}		
			return true;
		}
	}
}
