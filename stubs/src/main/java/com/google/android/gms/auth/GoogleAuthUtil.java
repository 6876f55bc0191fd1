package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for the play-services GoogleAuthUtil, as called by GoogleAccountCredential:
 * hands out a local token for the account (no network).
 */
public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		// This never throws, unlike play-services.
		return "standin-" + accountName;
	}

	/** Nothing to revoke: the stand-in keeps no tokens. */
	public static void invalidateToken(Context context, String token) {
	}
}
