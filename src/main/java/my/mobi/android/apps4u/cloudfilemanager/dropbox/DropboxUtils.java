package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers for Dropbox files on the device.
 */
public class DropboxUtils {

	/**
	 * Downloads the item into targetDir (which ends with "/") under the item's name, creating the
	 * folder when needed. Runs the network call on the calling thread, so it must not be the UI
	 * thread. Returns the local path, or null when the download failed (a partial file is removed).
	 */
	public static String downloadFile(DropboxFileItem dropboxFileItem, String targetDir, Activity activity) {
		// Plain concatenation, so targetDir needs its trailing "/": "/sdcard/x/" + "a.txt".
		File file = new File(targetDir + dropboxFileItem.getName());
		FileOutputStream outputStream = null;
		try {
			// The parent is targetDir, which is created with any missing folders.
			file.getParentFile().mkdirs();
			outputStream = new FileOutputStream(file);
			((CloudFileManagerApp) activity.getApplication()).getDropboxAPI().getFile(
					dropboxFileItem.getAbsolutePath(), null, outputStream, null);
			// Closed before returning, so the file is complete on disk when its path is handed
			// back.
			outputStream.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			IOUtils.closeQuietly(outputStream);
			// A non-null stream means the file was created, so the file is deleted only in that
			// case. If opening failed, there is nothing to remove.
			if (outputStream != null) {
				file.delete();
			}
			return null;
		}
	}

	public static void installPackage(File file, Activity activity) {
		Utils.installPackage(file, activity);
	}
}
