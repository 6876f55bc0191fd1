/*
 * Deletes or trashes a list of Drive items in the background while a modal progress dialog is
 * shown. onPreExecute shows the dialog. doInBackground then makes one Drive call per item.
 * onPostExecute removes the items from the adapter only when every call succeeded, and then
 * dismisses the dialog. The items and the adapter come from the constructor, and the arguments
 * passed to execute are ignored.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.api.services.drive.Drive;

import java.util.List;

public class GDriveFilesDeleteTask extends AsyncTask<Object, Void, Integer> {

	protected List<GDriveFileItem> grDriveFileItems;
	/**
	 * Result codes returned by doInBackground and checked in onPostExecute.
	 */
	public static final int DELETE_SUCESSFUL = 1;
	public static final int DELETE_UNSUCESSFUL = 2;
	protected Activity activity;
	protected Drive drive;
	
	protected ProgressDialog progressDialog;
	private GDriveBaseAdapter gDriveBaseAdapter;
	private boolean notifyAdapter = true;
	private boolean deleteForever = false;

	/**
	 * 
	 * @param deleteForever delete for good (True) else move to trash (False)
	 * @param grDriveBaseAdapter Adapter for refreshing views
	 * @param notifyAdapter passed to the adapter when removing the items
	 */
	public GDriveFilesDeleteTask(boolean deleteForever, Activity activity, List<GDriveFileItem> files, Drive drive, GDriveBaseAdapter grDriveBaseAdapter, boolean notifyAdapter) {
		this.activity = activity;
		this.grDriveFileItems	= files;
		this.drive = drive;
		this.gDriveBaseAdapter = grDriveBaseAdapter;
		this.notifyAdapter = notifyAdapter;
		this.deleteForever = deleteForever;
	}
	
	@Override
	protected void onPreExecute() {
		if(deleteForever) {
			progressDialog = ProgressDialog.show(activity, "",
					"Deleting...", true);
		} else {
			progressDialog = ProgressDialog.show(activity, "",
					"Removing...", true);
		}
	};
	
	@Override
	protected Integer doInBackground(Object... params) {
		// Starts as success; one exception switches it to failure, but the loop still tries the
		// remaining items.
		int result = DELETE_SUCESSFUL;
		for(GDriveFileItem gDriveFileItem : grDriveFileItems) {
			try {
				if(deleteForever) {
					// Permanent deletion; the other branch only moves the file to the trash.
					drive.files().delete(gDriveFileItem.getId()).execute();
				} else {
					drive.files().trash(gDriveFileItem.getId()).execute();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				result = DELETE_UNSUCESSFUL;
			}
		}
		// Any failed call reports failure, and the adapter then keeps all the items.
		return result;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if(result == DELETE_SUCESSFUL) {
			gDriveBaseAdapter.remove(grDriveFileItems, notifyAdapter);
		} else if(result == DELETE_UNSUCESSFUL) {
			
		}
		// An error while dismissing the dialog is printed, not thrown.
		if(progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

}
