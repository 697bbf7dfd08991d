package com.belronor.storielle_demo;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Toast;

class EmailClickListener implements DialogInterface.OnClickListener {
	final RecordItemClickListener itemListener;

	EmailClickListener(RecordItemClickListener itemListener) {
		this.itemListener = itemListener;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		
		// Export needs mounted external storage. Otherwise, for example while shared over USB, a
		// toast shows and no task starts.
		if(    !(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) ){
			Toast.makeText(itemListener.activity, itemListener.activity.getString(R.string.Please_turn_off_USB_storage), Toast.LENGTH_LONG).show();
		}else{
			itemListener.activity.dialog.setMessage(itemListener.activity.getString(R.string.Please_Wait));
			itemListener.activity.dialog.setIndeterminate(true);
			itemListener.activity.dialog.show();

			// The zip is built off the main thread, and the task cancels this progress dialog
			// once it has opened the chooser or failed.
			new Thread(new EmailShareTask(this)).start();
		}
	}

}
