/*
 * Browses external storage for audio files, copies the confirmed one to a path given by the
 * launching intent, and reopens the calling screen. Opening the activity lists the storage root.
 * Each directory tap or "." or ".." row goes back through browseTo, which either relists through
 * fill or, for a plain file, shows a confirmation dialog. Confirming runs openFile and then copy,
 * which writes the file and starts either edit or add_story, depending on the "from" extra. Rows
 * are stored relative to mCurrentDirectory, and onListItemClick joins them back onto it, so those
 * two parts share one encoding.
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

public class AndroidFileBrowserAudio extends ListActivity{
    /**
     * Extras of the launching intent, read in openFile for the destination and in copy for routing
     * and forwarded values.
     */
    private Bundle extras;
    private File src;
    private File dst;
    /**
     * Set in browseToRoot to the external storage directory; fill hides ".." while the listing is
     * at this directory.
     */
    private File root;
    /**
     * Always RELATIVE: fill stores each row as the path after mCurrentDirectory, and
     * onListItemClick appends it back the same way.
     */
    private final DISPLAYMODE mDisplayMode = DISPLAYMODE.RELATIVE;
    /**
     * Backing list for the adapter, with positions matching the on-screen rows that
     * onListItemClick receives.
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
    	// Assigned before browseTo so that fill can compare the current directory against it.
    	root = Environment.getExternalStorageDirectory();
        this.browseTo( root );
    }


    /**
     * This function browses up one level according to the field: currentDirectory
     */
    private void upOneLevel(){
        // At the file system root getParent is null and the call does nothing.
        if(this.mCurrentDirectory.getParent() != null) 
            this.browseTo(this.mCurrentDirectory.getParentFile() );
    }

    private void browseTo( final File dir){
        // Directories are entered and listed; anything else is offered for import through the
        // dialog below.
        if(dir.isDirectory()){
            this.mCurrentDirectory = dir;
            fill( this.mCurrentDirectory.listFiles() );
        }else{
            final OnClickListener okButtonListener = new OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					// Only the positive button triggers the copy, using the file that was tapped.
					openFile( dir );
				}
			};

            final OnClickListener cancelButtonListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			};

            // Pressing Cancel runs an empty listener, so the dialog just closes and the listing is
            // unchanged.
            new AlertDialog.Builder(this)
              .setTitle(getString(R.string.Select_audio_file))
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

        // "." always comes first and re-lists the current directory when tapped.
        this.mDirectoryEntries.add(".");

        // No ".." row at the storage root, which keeps navigation through the list inside external
        // storage.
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
                // The substring keeps the leading separator, e.g. /storage/emulated/0/Music under
                // /storage/emulated/0 gives /Music.
                final int currentPathStringLenght = this.mCurrentDirectory.getAbsolutePath().length();
                for(File file : files){
                	
                	// Only names with one of these literal audio suffixes are listed; the
                	// comparison is case-sensitive.
                	if(file.toString().endsWith(".mp3") || file.toString().endsWith(".MP3")|| file.toString().endsWith(".mP3")|| file.toString().endsWith(".3gpp")|| file.toString().endsWith(".3GPP")|| file.toString().endsWith(".mP3")){
                		this.mDirectoryEntries.add(file.getAbsolutePath().substring(currentPathStringLenght));
                	}
                	// Directories are listed regardless of their suffix so they can be opened.
                	if(file.isDirectory()) {
                		this.mDirectoryEntries.add(file.getAbsolutePath().substring(currentPathStringLenght));
                	}
                }
           break;
        }
        // Rows use the file_row layout and appear in the order fill added them.
        final ArrayAdapter<String> directoryList = 
            new ArrayAdapter<String>(this, 
                    R.layout.file_row, this.mDirectoryEntries);

        this.setListAdapter(directoryList);
    }
    
    private void openFile( File f ){
	    src = f;
	    // The target path comes from the "path" extra, and an existing file there is overwritten.
	    dst = new File(extras.getString("path"));
        // An IOException from copy is caught here, leaving the browser open with no activity
        // started.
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
        // The loop stops when read returns -1, and only the len bytes filled in each pass are
        // written.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
        // "edit" in the "from" extra returns to edit; any other value returns to add_story.
        if(extras.getString("from").equals("edit")){
	    	       Intent audio = new Intent(this,edit.class);
	       		   // CLEAR_TOP reuses an existing edit instance by closing what sits above it, and
	       		   // finish() then removes this browser.
	       		   audio.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	       		   audio.putExtra("record_number",extras.getString("record_number"));
	       		   // Both return paths set "rec" to "rec"; this path sends only the record number
	       		   // and the page alongside it.
	       		   audio.putExtra("rec", "rec");	    	       		   
	       		   if(getIntent().hasExtra("page")){
		    		   audio.putExtra("page", extras.getString("page"));
		    		}
	       		   startActivity(audio);
	    	   	   finish();   	   
        }else{
	    	   	   // The add_story path also forwards "picture" and "first_page" when present,
	    	   	   // unlike the edit path.
	    	   	   Intent audio = new Intent(this,add_story.class);
	    	   	   audio.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	   	   audio.putExtra("record_number",extras.getString("record_number"));
	    	   	   audio.putExtra("picture", extras.getString("picture"));
	    	   	   audio.putExtra("rec", "rec");
	    	   	   if(getIntent().hasExtra("page")){
		    		   audio.putExtra("page", extras.getString("page"));
		    		}
	    	   	   if(getIntent().hasExtra("first_page")){
		   			   audio.putExtra("first_page", extras.getString("first_page"));
		   			}
	    	   	   startActivity(audio);
	    	   	   finish();
		}
    }

    @Override
    protected void onListItemClick( final ListView l, 
            final View v, final int selectionRowID, final long id) {
        // The row index maps directly into mDirectoryEntries because the adapter was built from
        // that list.
        final String selectedFileString = this.mDirectoryEntries.get(selectionRowID);
        if(selectedFileString.equals(".")){
            // Tapping "." re-lists the directory so that changes on storage appear.
            this.browseTo(this.mCurrentDirectory);
        }
        else if(selectedFileString.equals("..")){
            this.upOneLevel();
        }else{
            File clickedFile = null;
            switch(this.mDisplayMode){
                case RELATIVE:
                    // Rows start with a separator, so concatenation yields the full path, e.g.
                    // /storage/emulated/0 plus /Music.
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
