/*
 * Uploads each local file on the AsyncTask worker with a Drive insert that carries the file's
 * content, counting successes instead of stopping at a failure. onPreExecute shows a progress
 * dialog. onPostExecute closes it, compares the count with the list size to choose the toast, and
 * lists the parent folder again with GDriveFilesListTask in the order given at construction.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.net.URLConnection;
import java.util.Collections;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.fileutils.applist.ShowAppEnum;

/**
 * Uploads local files into a Drive folder one after another, then lists that folder again with
 * the given sort order.
 */
public class Uploader extends AsyncTask<Void, Void, Integer> {

	private Drive drive;
	private GDriveFilesListFragment fragment;
	private List<java.io.File> files;
	private GDriveItem parent;
	private int order;
	private ProgressDialog progressDialog;

	public Uploader(Drive drive, GDriveFilesListFragment fragment, List<java.io.File> files, GDriveItem parent, int order) {
		this.drive = drive;
		this.fragment = fragment;
		this.files = files;
		this.parent = parent;
		this.order = order;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(fragment.getActivity(), "", "Uploading...", true);
	}

	/**
	 * Returns how many files were uploaded.
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		int uploaded = 0;
		for (java.io.File file : files) {
			try {
				File body = new File();
				body.setTitle(file.getName());
				body.setParents(Collections.singletonList(new ParentReference().setId(parent.getId())));
				// The MIME type is guessed from the file name's extension; when nothing matches,
				// the generic application/octet-stream is sent instead of null.
				String mimeType = URLConnection.guessContentTypeFromName(file.getName());
				drive.files().insert(body, new FileContent(mimeType != null ? mimeType : "application/octet-stream", file)).execute();
				// Counted only after execute returns, so a file whose request throws is skipped
				// and not counted.
				uploaded++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return uploaded;
	}

	@Override
	protected void onPostExecute(Integer uploaded) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Activity activity = fragment.getActivity();
		// A detached fragment gets neither a toast nor a reload.
		if (activity == null) {
			return;
		}
		// Five files with two failing give "Error in upload: 3 of 5 uploaded". An empty list gives
		// 0 == 0 and the completed toast.
		if (uploaded == files.size()) {
			Toast.makeText(activity, "File upload is completed", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(activity, "Error in upload: " + uploaded + " of " + files.size() + " uploaded", Toast.LENGTH_LONG).show();
		}
		// The reload runs even when some uploads failed, so the list shows whatever did arrive.
		new GDriveFilesListTask((GDriveActivity) activity, order, fragment, parent.getId(), drive, false, 0, false)
				.execute(ShowAppEnum.ALL);
	}
}
