// Stand-in for the Dropbox Core API v1 SDK (not served), working on a local folder.
package com.dropbox.client2.android;

import java.util.UUID;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

/** Sign-in without a server: starting it succeeds at once with a fresh token. */
public class AndroidAuthSession {
	private String pendingToken;
	private String accessToken;

	public AndroidAuthSession(AppKeyPair appKeyPair) {
	}

	/**
	 * This opens no AuthActivity, unlike the SDK, which starts one to sign in.
	 */
	public void startOAuth2Authentication(Context context) {
		pendingToken = UUID.randomUUID().toString();
	}

	public boolean authenticationSuccessful() {
		return pendingToken != null;
	}

	public void finishAuthentication() {
		accessToken = pendingToken;
		pendingToken = null;
	}

	public void setOAuth2AccessToken(String token) {
		accessToken = token;
	}

	public String getOAuth2AccessToken() {
		return accessToken;
	}

	public boolean isLinked() {
		return accessToken != null;
	}

	public void unlink() {
		accessToken = null;
		pendingToken = null;
	}
}
