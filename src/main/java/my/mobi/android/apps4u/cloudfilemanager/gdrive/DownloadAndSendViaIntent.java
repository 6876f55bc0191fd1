package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.api.services.drive.Drive;

import java.io.File;

import my.mobi.android.apps4u.cloudfilemanager.MyFragment;

/**
 * Downloads one Drive file off the UI thread, then offers the local copy through an ACTION_SEND
 * chooser. The varargs passed to execute are ignored; the constructor's item and path are used.
 * The download goes through GDriveUtils, which takes the Drive client from the application.
 */
public class DownloadAndSendViaIntent extends AsyncTask<GDriveFileItem, Void, File> {

	private MyFragment listFragment;
	private GDriveFileItem gDriveFileItem;
	private String path;
	private ProgressDialog progressDialog;

	public DownloadAndSendViaIntent(GDriveFileItem gDriveFileItem, MyFragment listFragment, String path, Drive drive) {
		this.listFragment = listFragment;
		this.gDriveFileItem = gDriveFileItem;
		this.path = path;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(listFragment.getActivity(), "", "Dowloading...", true);
	}

	@Override
	protected File doInBackground(GDriveFileItem... params) {
		return GDriveUtils.downloadFile(gDriveFileItem, path, listFragment.getActivity());
	}

	@Override
	protected void onPostExecute(File file) {
		if (file != null) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "File:" + file.getName());
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Content");
			try {
				listFragment.getActivity().startActivity(sendIntent);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
