package my.mobi.android.apps4u.cloudfilemanager.fileutils;

import android.content.DialogInterface;

/**
 * Starts the app picked from the list of TargetAppFinder.getAppList.
 */
public class TargetAppClickListener implements DialogInterface.OnClickListener {

	private final TargetAppFinder targetAppFinder;

	public TargetAppClickListener(TargetAppFinder targetAppFinder) {
		this.targetAppFinder = targetAppFinder;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		targetAppFinder.startApp(which);
	}
}
