package com.androidsx.rateme;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the rate-me library's timer: counts launches and keeps the first launch date, and
 * whether the user has rated or declined, in its own SharedPreferences.
 */
public final class RateMeDialogTimer {
	private static final String PREFS = "rateme";
	private static final String LAUNCH_TIMES = "launch_times";
	private static final String FIRST_LAUNCH = "first_launch";
	private static final String OPT_OUT = "opt_out";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private RateMeDialogTimer() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void onStart(Context context) {
		SharedPreferences prefs = prefs(context);
		SharedPreferences.Editor editor = prefs.edit().putInt(LAUNCH_TIMES, prefs.getInt(LAUNCH_TIMES, 0) + 1);
		if (!prefs.contains(FIRST_LAUNCH)) {
			editor.putLong(FIRST_LAUNCH, System.currentTimeMillis());
		}
		editor.commit();
	}

	public static boolean shouldShowRateDialog(Context context, int installDays, int launchTimes) {
		SharedPreferences prefs = prefs(context);
		long firstLaunch = prefs.getLong(FIRST_LAUNCH, System.currentTimeMillis());
		return !prefs.getBoolean(OPT_OUT, false) && prefs.getInt(LAUNCH_TIMES, 0) >= launchTimes
				&& System.currentTimeMillis() - firstLaunch >= installDays * DAY_MILLIS;
	}

	/** Called by the dialog once the user has rated, given feedback or declined. */
	static void setOptOut(Context context) {
		prefs(context).edit().putBoolean(OPT_OUT, true).commit();
	}
}
