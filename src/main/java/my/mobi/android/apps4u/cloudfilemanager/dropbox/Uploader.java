/*
 * Keeps what is needed to list the folder again afterwards (order, showHidden, the fragment)
 * beside the upload inputs. A progress dialog opens on the UI thread before the work starts, and
 * the files are put one after another. On completion the dialog closes, a fresh
 * DropboxFilesListTask reloads currentPath and a toast gives the count.
 */
package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.fileutils.applist.ShowAppEnum;

import org.apache.commons.io.IOUtils;

/**
 * Uploads local files into the current Dropbox folder (currentPath ends with "/") on a background
 * thread, then reloads that folder's list and reports how many went up.
 */
public class Uploader extends AsyncTask<Void, Void, Integer> {

	private int order;
	private boolean showHidden;
	private DropboxAPI<AndroidAuthSession> mApi;
	private DropboxFilesListFragment fragment;
	private List<File> files;
	private String currentPath;
	private ProgressDialog progressDialog;

	public Uploader(int order, boolean showHidden, DropboxAPI<AndroidAuthSession> api,
			DropboxFilesListFragment fragment, List<File> files, String currentPath) {
		this.order = order;
		this.showHidden = showHidden;
		this.mApi = api;
		this.fragment = fragment;
		this.files = files;
		this.currentPath = currentPath;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(fragment.getActivity(), "", "Uploading...", true);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// A failure on one file is only printed and the loop goes on with the rest.
		int uploaded = 0;
		for (File file : files) {
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(file);
				// The target is currentPath plus the file's name, e.g. "/Docs/" + "a.txt" gives
				// "/Docs/a.txt"; the length tells the API how many bytes the stream supplies.
				mApi.putFile(currentPath + file.getName(), inputStream, file.length(), null, null);
				uploaded++;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
		}
		return uploaded;
	}

	@Override
	protected void onPostExecute(Integer uploaded) {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Activity activity = fragment.getActivity();
		// The fragment may have been detached during the upload; then neither the reload nor the
		// toast can run.
		if (activity == null) {
			return;
		}
		new DropboxFilesListTask(order, fragment, currentPath, mApi, showHidden, 0).execute(ShowAppEnum.ALL);
		// With 3 files of which one failed, this reads "2 of 3 file(s) uploaded".
		Toast.makeText(activity, uploaded + " of " + files.size() + " file(s) uploaded", Toast.LENGTH_LONG).show();
	}
}
