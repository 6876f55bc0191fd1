/*
 * Downloads one Drive item into a local folder and returns the saved file, or null. Before
 * downloading, the target path is checked to stay inside that folder.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import android.app.Activity;

import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;

public class GDriveUtils {

	
	/**
	 * Returns null for a null item, a missing download URL, a folder that cannot be created, a
	 * name resolving outside the folder, or a failed download; the Drive client comes from the
	 * activity's application.
	 */
	public static File downloadFile(GDriveFileItem gDriveFileItem,String downloadPath,Activity activity) {
		if(gDriveFileItem!=null){
			if(gDriveFileItem.getDownloadUrl()!=null){
				File downloadDir = new File(downloadPath);
				boolean isDownloadDirExists = true;
				if (!downloadDir.exists()) {
					// mkdir creates only the last path element, so the parent must already exist.
					isDownloadDirExists = downloadDir.mkdir();
				}

				if (isDownloadDirExists) {
					// The folder path must end with a separator; e.g. "…/Download/" plus "a.pdf"
					// gives "…/Download/a.pdf".
					File file = new File(downloadPath
							+ gDriveFileItem.getName());
					if (!isInsideDir(downloadDir, file)) {
						return null;
					}
					HttpDownloadManager downloadManager = new HttpDownloadManager(
							gDriveFileItem.getDownloadUrl(),
							file.getAbsolutePath(),gDriveFileItem.getSize()			);
					CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) activity
							.getApplication();
					Drive drive = btFileTransferApp.getDrive();
					boolean downloaded = downloadManager.download(drive);
					if (downloaded) {
						return file;
					} else {
						return null;
					}
				}

			}
		}
		return null;
	}

	/**
	 * The separator appended to the folder path stops a sibling like "/sdcard/Download2/x" from
	 * passing for "/sdcard/Download"; an IOException while resolving paths counts as outside.
	 */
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
}
