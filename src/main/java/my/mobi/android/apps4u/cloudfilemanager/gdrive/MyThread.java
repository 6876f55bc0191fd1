/*
 * Background thread that turns selected Drive items into a flat list of files, downloads each into
 * a local folder and then hands them to a send intent on the UI thread. The progress dialog and
 * the stop flag are set from outside; the dialog must be set before start() for it to be closed.
 * Once the fragment's activity is gone, the thread closes the dialog and sends nothing.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import android.app.ProgressDialog;

import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;

import org.apache.commons.io.FileItem;

class MyThread extends Thread {
	private String downloadPath;

	private List<GDriveFileItem> selectedFiles = null;

	private Drive drive;

	private GDriveFilesListFragment gDriveFilesListFragment;

	private ProgressDialog progressDialog;

	/**
	 * Volatile, so a stopThread call from the UI thread is seen by the download loop.
	 */
	private volatile boolean isRunning = true;

	public MyThread(String downloadPath,
			List<GDriveFileItem> selectedFiles, Drive drive,
			GDriveFilesListFragment gDriveFilesListFragment) {
		this.downloadPath = downloadPath;
		this.selectedFiles = selectedFiles;
		this.drive = drive;
		this.gDriveFilesListFragment = gDriveFilesListFragment;
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;

	}

	/**
	 * Takes effect between files; a download already running is finished first.
	 */
	public void stopThread() {
		isRunning = false;

	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			if (!dirPath.endsWith(File.separator)) {
				dirPath = dirPath + File.separator;
			}
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void run() {
		List<GDriveFileItem> filesToSend = new ArrayList<GDriveFileItem>();
		// A folder is expanded only two levels: its files and the files of its direct subfolders,
		// e.g. A/B/f.txt is included but A/B/C/g.txt is not.
		for (GDriveFileItem fileItem : selectedFiles) {
			if (fileItem.isDirectory()) {
				List<GDriveFileItem> fetchedFiles = fileItem.listFiles(drive);
				for (GDriveFileItem gDriveFileItem : fetchedFiles) {
					if (gDriveFileItem.isFile()) {
						filesToSend.add(gDriveFileItem);

					} else {
						List<GDriveFileItem> files = gDriveFileItem
								.listFiles(drive);
						for (GDriveFileItem gDriveFile : files) {
							if (gDriveFile.isFile()) {
								filesToSend.add(gDriveFile);
							}
						}
					}
				}
			} else {
				filesToSend.add(fileItem);
			}
		}

		if (gDriveFilesListFragment != null) {
			if (gDriveFilesListFragment.getActivity() != null) {
				final List<FileItem> downloadedFiles = new ArrayList<FileItem>();
				for (GDriveFileItem gDriveFileItem : filesToSend) {
					if (isRunning) {
						File downloadDir = new File(downloadPath);
						boolean isDownloadDirExists = true;
						if (!downloadDir.exists()) {
							isDownloadDirExists = downloadDir.mkdir();
						}

						if (isDownloadDirExists) {
							File file = new File(downloadPath
									+ gDriveFileItem.getName());
							// A name that resolves outside the folder is skipped, and the loop
							// goes on to the next file.
							if (!isInsideDir(downloadDir, file)) {
								continue;
							}
							HttpDownloadManager downloadManager = new HttpDownloadManager(
									gDriveFileItem.getDownloadUrl(),
									file.getAbsolutePath(), 
									gDriveFileItem.getSize());
							boolean downloaded = downloadManager
									.download(drive);
							if (downloaded) {
								// The activity is checked after each successful download, since a
								// download can take long enough for the user to leave.
								if (gDriveFilesListFragment.getActivity() == null) {
									if (progressDialog != null) {
										if (progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
									}
									return;
								} else {
									downloadedFiles.add(new FileItem(file,
											false));
								}
							}
						}

					} else {
						// Stopping ends the loop, and the send step below is skipped as well.
						break;
					}
				}

				// The activity is read again here: the user may have left while the last file
				// failed or was skipped, and then only the dialog is closed.
				if (isRunning && gDriveFilesListFragment.getActivity() != null) {
					gDriveFilesListFragment.getActivity().runOnUiThread(
							new Runnable() {

								public void run() {
									if (progressDialog != null) {
										if (progressDialog.isShowing()) {
											try {
												progressDialog.dismiss();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
									Utils.sendViaIntent(gDriveFilesListFragment
											.getActivity(), downloadedFiles,
											"image/*", "Files", "Files");
								}
							});
				} else {
					if (progressDialog != null) {
						if (progressDialog.isShowing()) {
							try {
								progressDialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				}

			}
		}
	}
}
