/*
 * Lets the user browse external storage for a video file, copy it to a destination taken from the
 * launching intent, and go back to the screen that asked for it. The external storage directory is
 * listed first. Taps go through onListItemClick, which rebuilds a File from the row text and
 * passes it to browseTo. A directory is re-listed by fill, while a plain file triggers a
 * confirmation dialog whose Insert button runs openFile and copy. After copying, the "from" extra
 * decides whether edit or add_story is started, and the browser finishes.
 */
package com.belronor.storielle_demo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class AndroidFileBrowserVideo extends ListActivity{
    /**
     * Launching intent's extras: the "path" destination, the "from" routing value, and the values
     * copied onto the return intent.
     */
    private Bundle extras;
    private File src;
    private File dst;
    /**
     * External storage directory set by browseToRoot; fill uses it to keep ".." off the top-level
     * listing.
     */
    private File root;
    /**
     * Held at RELATIVE, so rows are relative paths written in fill and rejoined in
     * onListItemClick; both must agree.
     */
    private final DISPLAYMODE mDisplayMode = DISPLAYMODE.RELATIVE;
    /**
     * Row strings behind the adapter, indexed the same way as the list positions onListItemClick
     * gets.
     */
    private ArrayList<String> mDirectoryEntries = new ArrayList<String>();
    private File mCurrentDirectory = new File( "/" );

    private enum DISPLAYMODE{
        ABSOLUTE, RELATIVE;
    }

    /** Called when the activity is first created.*/

    public void onCreate( final Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        extras = getIntent().getExtras();
        this.mCurrentDirectory = root;
        browseToRoot();
    }

    /**
     * This function browses to the external storage directory.
     */
    private void browseToRoot(){
    	// Must be set before browseTo runs, because fill reads root.getPath().
    	root = Environment.getExternalStorageDirectory();
        this.browseTo( root );
    }


    /**
     * This function browses up one level according to the field: currentDirectory
     */
    private void upOneLevel(){
        // The guard skips the move when the current directory is the file system root.
        if(this.mCurrentDirectory.getParent() != null) 
            this.browseTo(this.mCurrentDirectory.getParentFile() );
    }

    private void browseTo( final File dir){
        // Only a directory becomes the current directory; a file goes to the dialog instead.
        if(dir.isDirectory()){
            this.mCurrentDirectory = dir;
            fill( this.mCurrentDirectory.listFiles() );
        }else{
            final OnClickListener okButtonListener = new OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					// The copy happens only when the user presses Insert for this file.
					openFile( dir );
				}
			};

            final OnClickListener cancelButtonListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			};

            // The message shows the bare file name; Cancel's listener is empty, so pressing it
            // only dismisses the dialog.
            new AlertDialog.Builder(this)
              .setTitle(getString(R.string.Select_video_file))
              .setMessage(dir.getName())
              .setPositiveButton(getString(R.string.Insert), okButtonListener)
              .setNegativeButton(getString(R.string.Cancel), cancelButtonListener)
              .show();
        }
    }

    private void fill(File[] files) {
        // A folder that cannot be read lists as empty, so the way back up stays.
        if(files == null){
            files = new File[0];
        }
        this.mDirectoryEntries.clear();

        // Row 0 is always ".", which re-lists the current directory.
        this.mDirectoryEntries.add(".");

        // ".." appears only below root, so the list never offers a way above external storage.
        if(this.mCurrentDirectory.getParent() != null && !mCurrentDirectory.getPath().equals(root.getPath())){
            this.mDirectoryEntries.add("..");
        }
        switch(this.mDisplayMode){
            case ABSOLUTE:
                for(File file : files){
                    this.mDirectoryEntries.add(file.getPath());
                }
            break;
            case RELATIVE: 
                // Removing this many characters leaves the leading separator, e.g.
                // /storage/emulated/0/Movies under /storage/emulated/0 becomes /Movies.
                final int currentPathStringLenght = this.mCurrentDirectory.getAbsolutePath().length();
                for(File file : files){
                	// A file is listed only when its name ends in one of these exact video
                	// suffixes; case must match.
                	if(file.toString().endsWith(".mp4") || file.toString().endsWith(".3gp")|| file.toString().endsWith(".MP4") || file.toString().endsWith(".3GP")){
                		this.mDirectoryEntries.add(file.getAbsolutePath().substring(currentPathStringLenght));
                	}
                	// Directories are always listed so the user can descend.
                	if(file.isDirectory()) {
                		this.mDirectoryEntries.add(file.getAbsolutePath().substring(currentPathStringLenght));
                	}
                }
            	
           break;
        }
        // Each entry becomes one file_row row in the order fill added it.
        final ArrayAdapter<String> directoryList = 
            new ArrayAdapter<String>(this, 
                    R.layout.file_row, this.mDirectoryEntries);

        this.setListAdapter(directoryList);
    }
    
    private void openFile( File f ){
	    src = f;
	    // The copy target is the "path" extra; FileOutputStream truncates any existing file there.
	    dst = new File(extras.getString("path"));
        // A failing copy is caught here, so no activity starts and the browser stays on screen.
        try {
			copy(src,dst);
		} catch (IOException e) {
		}
	}
    
    void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // A return of -1 from read ends the loop, and each pass writes exactly the len bytes just
        // read.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
        // "from" equal to "edit" sends the user back to edit; any other value goes to add_story.
        if(extras.getString("from").equals("edit")){
		        Intent pic = new Intent(this,edit.class);
		        // CLEAR_TOP reuses an existing instance of the target by closing the activities
		        // above it; finish() then closes this browser.
		        pic.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        pic.putExtra("record_number",extras.getString("record_number"));
		        pic.putExtra("picture", extras.getString("picture"));
		        // Both return paths set the "video" extra to "video" alongside the record number
		        // and picture.
		        pic.putExtra("video", "video");
		        if(getIntent().hasExtra("page")){
				   // The page value is parsed and turned back into a string, so "07" arrives as
				   // "7".
				   pic.putExtra("page", Integer.toString(Integer.parseInt(extras.getString("page"))));
				}
		        if(getIntent().hasExtra("first_page")){
		 			pic.putExtra("first_page", extras.getString("first_page"));
				}
		        startActivity(pic);  
				finish();        
        }else{
		        // Unlike the edit path, this one passes page through unparsed and also forwards
		        // voice_flag when it is present.
		        Intent pic = new Intent(this,add_story.class);
		        pic.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        pic.putExtra("record_number",extras.getString("record_number"));
		        pic.putExtra("picture", extras.getString("picture"));
		        pic.putExtra("video", "video");
		        if(getIntent().hasExtra("page")){
				   pic.putExtra("page", extras.getString("page"));
				}
		        if(getIntent().hasExtra("first_page")){
		 			pic.putExtra("first_page", extras.getString("first_page"));
				}
		        if(getIntent().hasExtra("voice_flag")){
		 			pic.putExtra("voice_flag", extras.getString("voice_flag"));
				}
		        startActivity(pic);  
				finish();
        }
    }

    @Override
    protected void onListItemClick( final ListView l, 
            final View v, final int selectionRowID, final long id) {
        // The click position indexes mDirectoryEntries directly, because the adapter was built
        // from that list.
        final String selectedFileString = this.mDirectoryEntries.get(selectionRowID);
        if(selectedFileString.equals(".")){
            // Re-listing the current directory picks up changes made on storage since the last
            // fill.
            this.browseTo(this.mCurrentDirectory);
        }
        else if(selectedFileString.equals("..")){
            this.upOneLevel();
        }else{
            File clickedFile = null;
            switch(this.mDisplayMode){
                case RELATIVE:
                    // Each row begins with a separator, so appending it gives the full path, e.g.
                    // /storage/emulated/0 plus /Movies.
                    clickedFile = new File(this.mCurrentDirectory.getAbsolutePath()
                            + this.mDirectoryEntries.get(selectionRowID));
                break;
                 case ABSOLUTE:
                     clickedFile = new File(selectedFileString);
                break;
            }
            if(clickedFile != null)
            this.browseTo(clickedFile);
        }
    }
}
