package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the given items on Dropbox on a background thread, then removes the deleted ones from
 * the adapter; items that failed stay listed. showProgress shows a progress dialog while it runs
 * (off for the deletions marked in the gallery).
 */
public class DropboxFilesDeleteTask extends AsyncTask<Void, Void, List<DropboxFileItem>> {

	private Activity activity;
	private List<DropboxFileItem> dropboxFileItems;
	private DropboxAPI<AndroidAuthSession> mApi;
	private DropboxBaseAdapter dropboxBaseAdapter;
	private boolean showProgress;
	private ProgressDialog progressDialog;

	public DropboxFilesDeleteTask(Activity activity, List<DropboxFileItem> files, DropboxAPI<AndroidAuthSession> api,
			DropboxBaseAdapter dropboxBaseAdapter, boolean showProgress) {
		this.activity = activity;
		this.dropboxFileItems = files;
		this.mApi = api;
		this.dropboxBaseAdapter = dropboxBaseAdapter;
		this.showProgress = showProgress;
	}

	@Override
	protected void onPreExecute() {
		if (showProgress) {
			// The dialog is created only when showProgress is set; progressDialog otherwise stays
			// null.
			progressDialog = ProgressDialog.show(activity, "", "Deleting...", true);
		}
	}

	@Override
	protected List<DropboxFileItem> doInBackground(Void... params) {
		// A failure on one item is only printed and the loop goes on, so the rest are still tried.
		List<DropboxFileItem> deleted = new ArrayList<DropboxFileItem>();
		for (DropboxFileItem dropboxFileItem : dropboxFileItems) {
			try {
				mApi.delete(dropboxFileItem.getAbsolutePath());
				// An item is added only after delete returned without an exception.
				deleted.add(dropboxFileItem);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(List<DropboxFileItem> deleted) {
		// Runs on the UI thread. Items are matched by path, and the list view is refreshed.
		dropboxBaseAdapter.remove(deleted, true);
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				// dismiss can throw once the activity has gone, so the exception is caught and
				// printed.
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
