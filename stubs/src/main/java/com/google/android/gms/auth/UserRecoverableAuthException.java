package com.google.android.gms.auth;

import android.content.Intent;

/** Stand-in for the play-services class of the same name: a sign-in failure the user can fix through an Intent. */
public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent == null ? null : new Intent(intent);
	}
}
