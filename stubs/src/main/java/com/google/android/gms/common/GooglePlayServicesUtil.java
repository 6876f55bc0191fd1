package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Stand-in for the play-services GooglePlayServicesUtil: only the error dialog. */
public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/** A plain dialog naming the error; there is nothing to resolve, so requestCode is not used. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are unavailable (code " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
