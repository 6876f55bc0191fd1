package my.mobi.android.apps4u.cloudfilemanager.service;

import android.content.Context;

import java.util.ArrayList;

/**
 * One batch of local files for UploadService: its id, the target (a Dropbox folder path or a
 * Drive folder id), the type ("DROPBOX" or "GDRVIE") and the notification texts.
 */
public class UploadRequest {

	final Context context;
	final String uploadId;
	final String target;
	/**
	 * Must match the service's type strings exactly. Any other value uploads nothing, yet
	 * completion is still reported.
	 */
	final String type;
	/**
	 * Files are uploaded in the order added; a path added twice is uploaded twice.
	 */
	final ArrayList<String> paths = new ArrayList<String>();
	/**
	 * Without setNotificationConfig the icon is 0 and the texts are null.
	 */
	int icon;
	String title, progress, completed, error;
	boolean autoClear;

	public UploadRequest(Context context, String uploadId, String target, String type) {
		this.context = context;
		this.uploadId = uploadId;
		this.target = target;
		this.type = type;
	}

	/**
	 * Only the path is used: the file keeps its own name, and the type comes from that name.
	 */
	public void addFileToUpload(String path, String param, String fileName, String contentType) {
		paths.add(path);
	}

	/**
	 * With autoClear the notification is removed once the upload has completed.
	 */
	public void setNotificationConfig(int icon, String title, String progress, String completed, String error,
			boolean autoClear) {
		this.icon = icon;
		this.title = title;
		this.progress = progress;
		this.completed = completed;
		this.error = error;
		this.autoClear = autoClear;
	}
}
