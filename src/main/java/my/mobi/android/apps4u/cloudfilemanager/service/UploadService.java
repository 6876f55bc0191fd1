/*
 * startUpload flattens an UploadRequest into intent extras and starts the service. IntentService
 * queues the intents and handles them one at a time on its worker thread, so two batches never run
 * at once. onHandleIntent reads the extras back, shows a notification keyed by the hash of the
 * upload id, and uploads each path in turn. After each file it updates the bar and broadcasts a
 * status intent built by status(). AbstractUploadServiceReceiver decodes that intent with the
 * package-private keys declared here.
 */
package my.mobi.android.apps4u.cloudfilemanager.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.ParentReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;

/**
 * Uploads the files of an UploadRequest one after another on its worker thread: "DROPBOX" puts
 * each into the target path, "GDRVIE" inserts each into the target Drive folder. It keeps a
 * notification up to date and broadcasts progress after each file, then completion, or the first
 * error (which ends the batch).
 */
public class UploadService extends IntentService {

	/**
	 * These extra keys and status codes are shared with AbstractUploadServiceReceiver; changing
	 * one side without the other breaks the decoding.
	 */
	static final String UPLOAD_ID = "id";
	static final String TARGET = "target";
	static final String STATUS = "status";
	static final String PROGRESS = "progress";
	static final String ERROR_EXCEPTION = "errorException";
	static final String SERVER_RESPONSE_CODE = "serverResponseCode";
	static final String SERVER_RESPONSE_MESSAGE = "serverResponseMessage";
	static final int STATUS_IN_PROGRESS = 1;
	static final int STATUS_COMPLETED = 2;
	static final int STATUS_ERROR = 3;
	private static final String TYPE = "type", PATHS = "paths", ICON = "icon", TITLE = "title",
			PROGRESS_TEXT = "progressText", COMPLETED_TEXT = "completedText", ERROR_TEXT = "errorText",
			AUTO_CLEAR = "autoClear", CHANNEL = "uploads";

	public UploadService() {
		super("UploadService");
	}

	/**
	 * The package-name prefix ties the action to this app; both register and status build it here,
	 * so they always match.
	 */
	static String getActionBroadcast(Context context) {
		return context.getPackageName() + ".uploadservice.broadcast.status";
	}

	public static void startUpload(UploadRequest request) {
		Intent intent = new Intent(request.context, UploadService.class);
		intent.putExtra(UPLOAD_ID, request.uploadId);
		intent.putExtra(TARGET, request.target);
		intent.putExtra(TYPE, request.type);
		intent.putStringArrayListExtra(PATHS, request.paths);
		intent.putExtra(ICON, request.icon);
		intent.putExtra(TITLE, request.title);
		intent.putExtra(PROGRESS_TEXT, request.progress);
		intent.putExtra(COMPLETED_TEXT, request.completed);
		intent.putExtra(ERROR_TEXT, request.error);
		intent.putExtra(AUTO_CLEAR, request.autoClear);
		// Only plain extras travel in the intent; each call queues a separate intent that is
		// handled after any earlier one.
		request.context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uploadId = intent.getStringExtra(UPLOAD_ID);
		String target = intent.getStringExtra(TARGET);
		String type = intent.getStringExtra(TYPE);
		ArrayList<String> paths = intent.getStringArrayListExtra(PATHS);
		// Deriving the id from the upload id makes every update of one batch replace the same
		// notification.
		int notificationId = uploadId.hashCode();

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Notification channels exist from Android 8 (O) on; calling createNotificationChannel
		// again with the same id only updates its name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, intent.getStringExtra(TITLE),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(intent.getIntExtra(ICON, 0)).setContentTitle(intent.getStringExtra(TITLE))
				.setContentText(intent.getStringExtra(PROGRESS_TEXT)).setOngoing(true).setProgress(100, 0, true);
		manager.notify(notificationId, builder.build());

		CloudFileManagerApp app = (CloudFileManagerApp) getApplication();
		try {
			for (int i = 0; i < paths.size(); i++) {
				File file = new File(paths.get(i));
				if ("DROPBOX".equals(type)) {
					InputStream in = new FileInputStream(file);
					try {
						// The remote path is target and file name joined with nothing between
						// them, so "/Photos/" and "a.jpg" give "/Photos/a.jpg"; target needs its
						// trailing slash.
						app.getDropboxAPI().putFile(target + file.getName(), in, file.length(), null, null);
					} finally {
						// The stream is closed even when putFile throws; the exception still
						// reaches the outer catch.
						in.close();
					}
				} else if ("GDRVIE".equals(type)) {
					com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
					body.setTitle(file.getName());
					body.setParents(Collections.singletonList(new ParentReference().setId(target)));
					String mimeType = URLConnection.guessContentTypeFromName(file.getName());
					app.getDrive().files()
							.insert(body, new FileContent(mimeType != null ? mimeType : "application/octet-stream", file))
							.execute();
				}
				// Progress counts files, not bytes, with integer division: three files give 33, 66
				// and then 100.
				int progress = (i + 1) * 100 / paths.size();
				manager.notify(notificationId, builder.setProgress(100, progress, false).build());
				sendBroadcast(status(uploadId, STATUS_IN_PROGRESS).putExtra(PROGRESS, progress));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The notification switches to the error text, stops being ongoing and drops its bar,
			// so the user can dismiss it.
			manager.notify(notificationId, builder.setContentText(intent.getStringExtra(ERROR_TEXT)).setOngoing(false)
					.setProgress(0, 0, false).build());
			// The exception goes as a Serializable extra, which the receiver casts back to
			// Exception.
			sendBroadcast(status(uploadId, STATUS_ERROR).putExtra(ERROR_EXCEPTION, e));
			return;
		}
		// With autoClear the notification is removed; otherwise it is left showing the completed
		// text and can be dismissed.
		if (intent.getBooleanExtra(AUTO_CLEAR, false)) {
			manager.cancel(notificationId);
		} else {
			manager.notify(notificationId, builder.setContentText(intent.getStringExtra(COMPLETED_TEXT)).setOngoing(false)
					.setProgress(0, 0, false).build());
		}
		// 200 and "OK" are fixed here, not read from either server; TARGET is sent back so
		// onCompleted gets the folder path or id.
		sendBroadcast(status(uploadId, STATUS_COMPLETED).putExtra(SERVER_RESPONSE_CODE, 200)
				.putExtra(SERVER_RESPONSE_MESSAGE, "OK").putExtra(TARGET, target));
	}

	/**
	 * A status broadcast kept inside this app.
	 */
	private Intent status(String uploadId, int status) {
		// setPackage limits delivery to receivers inside this app.
		return new Intent(getActionBroadcast(this)).setPackage(getPackageName()).putExtra(UPLOAD_ID, uploadId)
				.putExtra(STATUS, status);
	}
}
