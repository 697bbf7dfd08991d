/*
 * Lets the user walk the external storage tree, pick an image file, copy it to a destination named
 * by the launching intent, and then return to the calling screen. onCreate lists the external
 * storage directory. fill turns the current directory's contents into row strings. onListItemClick
 * turns a tapped row back into a File and hands it to browseTo. browseTo either descends into a
 * directory or asks for confirmation on a file, after which openFile and copy write the bytes and
 * start the next activity with the caller's extras. mCurrentDirectory and root are shared state
 * that both fill and the click handler read.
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

public class AndroidFileBrowser extends ListActivity{
    /**
     * Extras of the launching intent: openFile reads the destination "path" from it, and copy
     * reads "from" and the values it passes on.
     */
    private Bundle extras;
    private File src;
    private File dst;
    /**
     * External storage directory, set in browseToRoot. fill compares against it so that no ".."
     * row appears at the top level.
     */
    private File root;
    /**
     * Fixed at RELATIVE, so fill writes rows as paths relative to mCurrentDirectory and
     * onListItemClick rebuilds them the same way; the two switches must stay in step.
     */
    private final DISPLAYMODE mDisplayMode = DISPLAYMODE.RELATIVE;
    /**
     * Row strings shown in the list: index i here is row i on screen, which onListItemClick relies
     * on.
     */
    private ArrayList<String> mDirectoryEntries = new ArrayList<String>();
    private File mCurrentDirectory = new File( "/" );

    /**
     * The different ways of displaying the directory contents
     */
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
    	// root has to be set here before browseTo reaches fill, because fill reads root.getPath().
    	root = Environment.getExternalStorageDirectory();
        this.browseTo( root );
    }


    /**
     * This function browses up one level according to the field: currentDirectory
     */
    private void upOneLevel(){
        // getParent is null only at the file system root, where there is nowhere higher to go.
        if(this.mCurrentDirectory.getParent() != null) 
            this.browseTo(this.mCurrentDirectory.getParentFile() );
    }

    private void browseTo( final File dir){
        // A directory replaces the listing; any other File is treated as the chosen file and needs
        // confirmation first.
        if(dir.isDirectory()){
            this.mCurrentDirectory = dir;
            fill( this.mCurrentDirectory.listFiles() );
        }else{
            final OnClickListener okButtonListener = new OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					// Runs only when Insert is pressed; dir is the chosen file, captured by the
					// listener because the parameter is final.
					openFile( dir );
				}
			};
            /* Cancel-button listener */
            final OnClickListener cancelButtonListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				 /* Do nothing */
				}
			};
			
            // The dialog shows only the file name, and Cancel's listener is empty, so pressing it
            // just closes the dialog.
            new AlertDialog.Builder(this)
              .setTitle(getString(R.string.Select_Picture_File))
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

        // Row 0 is always ".", which the click handler treats as a refresh of the current
        // directory.
        this.mDirectoryEntries.add(".");

        // ".." is offered only below root, so the list never lets the user climb above the
        // external storage directory.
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
                // Cutting this many characters keeps the leading separator, e.g.
                // /storage/emulated/0/DCIM under /storage/emulated/0 becomes /DCIM.
                final int currentPathStringLenght = this.mCurrentDirectory.getAbsolutePath().length();
                for(File file : files){
                	// Only names ending in one of these exact image suffixes are listed; the match
                	// is case-sensitive, so a name ending in .Jpg is not shown.
                	if(file.toString().endsWith(".jpg") || file.toString().endsWith(".JPG")|| file.toString().endsWith(".JPEG")|| file.toString().endsWith(".png")|| file.toString().endsWith(".PNG")|| file.toString().endsWith(".gif")|| file.toString().endsWith(".GIF")|| file.toString().endsWith(".jpeg")){
                		this.mDirectoryEntries.add(file.getAbsolutePath().substring(currentPathStringLenght));
                	}
                	// Directories are listed whatever their name, so the user can descend into
                	// them.
                	if(file.isDirectory()) {
                		this.mDirectoryEntries.add(file.getAbsolutePath().substring(currentPathStringLenght));
                	}
                }
            	
           break;
        }
        // Each string of mDirectoryEntries becomes one row drawn with the file_row layout, in list
        // order.
        final ArrayAdapter<String> directoryList = 
            new ArrayAdapter<String>(this, 
                    R.layout.file_row, this.mDirectoryEntries);

        this.setListAdapter(directoryList);
    }
    
    private void openFile( File f ){
	    src = f;
	    // The selected file is written to the path in the "path" extra, and FileOutputStream
	    // replaces any file already there.
	    dst = new File(extras.getString("path"));
        // If copy throws an IOException it is caught here, so no next activity is started and the
        // browser stays open.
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
        // read returns -1 at the end of the stream, which ends the loop; each pass writes only the
        // len bytes actually read.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
        // The "from" extra picks the screen to return to: "edit" goes to edit, and any other value
        // goes to add_story.
        if(extras.getString("from").equals("edit")){
		        Intent pic = new Intent(this,edit.class);
		        // CLEAR_TOP brings an existing instance of the target forward by closing the
		        // activities above it, and finish() then closes this browser as well.
		        pic.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        pic.putExtra("record_number",extras.getString("record_number"));
		        pic.putExtra("picture", extras.getString("picture"));
		        // The caller's own "from" value is not passed back; the next screen always
		        // receives "sdcard".
		        pic.putExtra("from", "sdcard");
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
		        // This path forwards everything the edit path does, plus voice_flag when the
		        // caller supplied it.
		        Intent pic = new Intent(this,add_story.class);
		        pic.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        pic.putExtra("record_number",extras.getString("record_number"));
		        pic.putExtra("picture", extras.getString("picture"));
		        pic.putExtra("from", "sdcard");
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
        // selectionRowID indexes the same list the adapter was built from, so it maps straight to
        // the row string.
        final String selectedFileString = this.mDirectoryEntries.get(selectionRowID);
        if(selectedFileString.equals(".")){
            // Re-listing the current directory picks up files added or removed since the last
            // fill.
            this.browseTo(this.mCurrentDirectory);
        }
        else if(selectedFileString.equals("..")){
            this.upOneLevel();
        }else{
            File clickedFile = null;
            switch(this.mDisplayMode){
                case RELATIVE:
                    // Each row already begins with a separator, so plain concatenation rebuilds
                    // the full path, e.g. /storage/emulated/0 plus /DCIM.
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
