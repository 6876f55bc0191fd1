/*
 * Turns UploadService's status broadcasts into three callbacks for subclasses, chosen by the
 * status code carried in each intent. The receiver listens on the package-specific action from
 * getActionBroadcast. Each register must be matched by an unregister on the same activity.
 */
package my.mobi.android.apps4u.cloudfilemanager.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Receives the status broadcasts of UploadService between register and unregister.
 */
public abstract class AbstractUploadServiceReceiver extends BroadcastReceiver {

	public void register(Activity activity) {
		IntentFilter filter = new IntentFilter(UploadService.getActionBroadcast(activity));
		// On TIRAMISU and later the receiver is registered with RECEIVER_NOT_EXPORTED, so it takes
		// broadcasts only from inside this app; older versions have no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(this, filter);
		}
	}

	public void unregister(Activity activity) {
		activity.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String uploadId = intent.getStringExtra(UploadService.UPLOAD_ID);
		// A missing status reads as 0, which matches no case, so the intent is ignored.
		switch (intent.getIntExtra(UploadService.STATUS, 0)) {
		case UploadService.STATUS_IN_PROGRESS:
			onProgress(uploadId, intent.getIntExtra(UploadService.PROGRESS, 0));
			break;
		case UploadService.STATUS_ERROR:
			onError(uploadId, (Exception) intent.getSerializableExtra(UploadService.ERROR_EXCEPTION));
			break;
		case UploadService.STATUS_COMPLETED:
			// UploadService always puts 200 and "OK" here on completion, along with the request's
			// target.
			onCompleted(uploadId, intent.getIntExtra(UploadService.SERVER_RESPONSE_CODE, 0),
					intent.getStringExtra(UploadService.SERVER_RESPONSE_MESSAGE), intent.getStringExtra(UploadService.TARGET));
			break;
		}
	}

	public abstract void onProgress(String uploadId, int progress);

	public abstract void onError(String uploadId, Exception exception);

	/**
	 * pathOrId is the request's target: the Dropbox folder path or the Drive folder id.
	 */
	public abstract void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage,
			String pathOrId);
}
