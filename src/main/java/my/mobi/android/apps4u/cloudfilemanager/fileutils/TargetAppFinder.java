package my.mobi.android.apps4u.cloudfilemanager.fileutils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Finds the apps that can view a file, by the mime type of its extension (any type when unknown),
 * and starts the one chosen.
 */
public class TargetAppFinder {

	private final Activity activity;
	private final PackageManager packageManager;
	private final Intent viewIntent;
	private final List<ResolveInfo> targetApps;

	public TargetAppFinder(String absPath, Activity activity, PackageManager packageManager) {
		this.activity = activity;
		this.packageManager = packageManager;
		String extension = FilenameUtils.getExtension(absPath).toLowerCase();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.setDataAndType(Uri.fromFile(new File(absPath)), mimeType != null ? mimeType : "*/*");
		targetApps = packageManager.queryIntentActivities(viewIntent, 0);
	}

	public List<String> getAppList() {
		List<String> labels = new ArrayList<String>();
		for (ResolveInfo resolveInfo : targetApps) {
			labels.add(resolveInfo.loadLabel(packageManager).toString());
		}
		return labels;
	}

	/**
	 * Starts the app at the given index of getAppList with the file.
	 */
	public void startApp(int index) {
		ResolveInfo resolveInfo = targetApps.get(index);
		Intent intent = new Intent(viewIntent);
		intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
		activity.startActivity(intent);
	}
}
