/*
 * Downloads the selected Dropbox files into one local folder on its own thread, then offers the
 * downloaded files for sending through a share intent. run first turns the selection into a flat
 * list of file paths and then downloads them one by one through DropboxUtils. Finally it switches
 * to the UI thread of the fragment's activity to close the progress dialog and send. stopThread,
 * called from another thread, clears the volatile flag that both the download loop and the final
 * step check.
 */
package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;

import org.apache.commons.io.FileItem;

class MyThread extends Thread {
	private String downloadPath;

	private List<DropboxFileItem> selectedFiles;

	private DropboxAPI<AndroidAuthSession> mApi;

	private DropboxFilesListFragment dropboxFilesListFragment;

	private ProgressDialog progressDialog;

	private volatile boolean isRunning = true;

	public MyThread(String downloadPath, List<DropboxFileItem> selectedFiles, DropboxAPI<AndroidAuthSession> api,
			DropboxFilesListFragment dropboxFilesListFragment) {
		this.downloadPath = downloadPath;
		this.selectedFiles = selectedFiles;
		this.mApi = api;
		this.dropboxFilesListFragment = dropboxFilesListFragment;
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	public void stopThread() {
		isRunning = false;
	}

	/**
	 * Lists up to 2000 entries of a folder; on a Dropbox error it returns an empty list, so that
	 * folder adds no paths.
	 */
	private List<DropboxAPI.Entry> listFolder(String path) {
		try {
			return mApi.metadata(path, 2000, null, true, null).contents;
		} catch (DropboxException e) {
			e.printStackTrace();
			return new ArrayList<DropboxAPI.Entry>();
		}
	}

	@Override
	public void run() {
		List<String> pathsToSend = new ArrayList<String>();
		for (DropboxFileItem fileItem : selectedFiles) {
			// A selected folder contributes its own files and the files of its direct subfolders;
			// folders nested deeper are not listed.
			if (fileItem.isDirectory()) {
				for (DropboxAPI.Entry entry : listFolder(fileItem.getAbsolutePath())) {
					if (!entry.isDir) {
						pathsToSend.add(entry.path);
					} else {
						for (DropboxAPI.Entry subEntry : listFolder(entry.path)) {
							if (!subEntry.isDir) {
								pathsToSend.add(subEntry.path);
							}
						}
					}
				}
			} else {
				pathsToSend.add(fileItem.getAbsolutePath());
			}
		}

		final List<FileItem> downloadedFiles = new ArrayList<FileItem>();
		for (String path : pathsToSend) {
			// Cancellation is checked only before each file; a running download is not interrupted.
			if (!isRunning || dropboxFilesListFragment.getActivity() == null) {
				break;
			}
			String localPath = DropboxUtils.downloadFile(new DropboxFileItem(path), downloadPath,
					dropboxFilesListFragment.getActivity());
			if (localPath != null) {
				downloadedFiles.add(new FileItem(new File(localPath), false));
			}
		}

		// Read once and kept, since the fragment may detach at any moment; without an activity
		// there is nothing to send to.
		final Activity activity = dropboxFilesListFragment.getActivity();
		if (activity == null) {
			dismissProgressDialog();
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				dismissProgressDialog();
				// Sends whatever did download, which may be fewer files than were selected.
				if (isRunning) {
					Utils.sendViaIntent(activity, downloadedFiles, "*/*", "Files", "Files");
				}
			}
		});
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
