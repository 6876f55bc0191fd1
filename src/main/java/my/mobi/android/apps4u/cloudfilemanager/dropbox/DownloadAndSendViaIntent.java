/*
 * Downloads one Dropbox item in the background and then hands the local file to another app
 * through an ACTION_SEND intent. The AsyncTask order carries the work: onPreExecute shows a
 * progress dialog on the fragment's activity, doInBackground downloads, and onPostExecute sends
 * the file and then dismisses the dialog. The item and destination come from the constructor, not
 * from execute().
 */
package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

import my.mobi.android.apps4u.cloudfilemanager.MyFragment;

public class DownloadAndSendViaIntent extends AsyncTask<DropboxFileItem, Void, String> {

	private MyFragment dropboxFilesListFragment;
	private DropboxFileItem dropboxFileItem;
	private String path;
	private ProgressDialog progressDialog;

	public DownloadAndSendViaIntent(DropboxFileItem dbEntry, MyFragment dbFileListFrag, String path) {
		dropboxFilesListFragment = dbFileListFrag;
		dropboxFileItem = dbEntry;
		this.path = path;
	}

	@Override
	protected void onPreExecute() {
		// The fragment must be attached when the task starts, because the dialog needs its
		// activity.
		progressDialog = ProgressDialog.show(dropboxFilesListFragment.getActivity(), "", "Dowloading...", true);
	}

	@Override
	protected String doInBackground(DropboxFileItem... params) {

		// The varargs are ignored. The result is the local path returned by the download, and null
		// skips sharing in onPostExecute.
		return DropboxUtils.downloadFile(dropboxFileItem, path, dropboxFilesListFragment.getActivity());
	}

	@Override
	protected void onPostExecute(String path) {
		// With a null result nothing is shared, but the progress dialog is still dismissed below.
		if (path != null) {
			File file = new File(path);
			Uri uri = Uri.fromFile(new File(path));
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "File:" + file.getName());
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Content");
			try {

				dropboxFilesListFragment.getActivity().startActivity(sendIntent);
			} catch (Throwable e) {
				e.printStackTrace();
				if (dropboxFilesListFragment.getActivity() != null) {
					Toast.makeText(dropboxFilesListFragment.getActivity(), "Unable to share " + file.getName(),
							Toast.LENGTH_LONG).show();
				}
			}
		}
		// Dismissal is guarded and its exceptions are logged, since the activity may be gone by
		// the time the download ends.
		if(progressDialog!=null && progressDialog.isShowing()){
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
