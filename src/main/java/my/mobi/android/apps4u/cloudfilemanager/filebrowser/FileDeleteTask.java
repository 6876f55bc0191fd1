/*
 * Deletes the chosen items one at a time in the background and, when done, removes from the
 * adapter only the items that really went. An item that forceDelete refuses is retried with "rm
 * -r" as root when rootEnabled is set. The result is true only when every item was deleted.
 */
package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

import android.app.ProgressDialog;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.fileutils.DeleteTask;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.search.SearchBaseAdapter;

import org.apache.commons.io.FileItem;
import org.apache.commons.io.FileUtils;

/**
 * Deletes files and folders (recursively) in the background, then removes them from the list.
 */
public class FileDeleteTask extends DeleteTask {
	private FilesListFragment listFragment;
	private List<FileItem> fileItems;
	private List<FileItem> deleted = new ArrayList<FileItem>();
	private boolean rootEnabled;
	private ProgressDialog progressDialog;

	public FileDeleteTask(FilesListFragment listFragment, List<FileItem> fileItems, boolean rootEnabled) {
		this.listFragment = listFragment;
		this.fileItems = fileItems;
		this.rootEnabled = rootEnabled;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(listFragment.getActivity(), "", "Deleting...", true);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		for (FileItem fileItem : fileItems) {
			try {
				FileUtils.forceDelete(fileItem.file);
				// Recording successes, not failures, lets onPostExecute drop exactly the rows
				// whose files are gone.
				deleted.add(fileItem);
			} catch (IOException e) {
				e.printStackTrace();
				if (rootEnabled && PasteFileTask.su("rm -r " + PasteFileTask.quote(fileItem.file))) {
					deleted.add(fileItem);
				}
			}
		}
		// With 3 items and one failure, 2 != 3 gives false, so "Delete failed" shows even though
		// two rows vanish.
		return deleted.size() == fileItems.size();
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		SearchBaseAdapter adapter = listFragment.getAdapter();
		if (adapter != null) {
			// The adapter may be null if no listing has been installed yet.
			adapter.remove(deleted);
		}
		if (listFragment.getActivity() != null) {
			Toast.makeText(listFragment.getActivity(), ok ? "Deleted" : "Delete failed", Toast.LENGTH_LONG).show();
		}
	}
}
