package com.google.android.gms.auth;

/** Stand-in for the play-services class of the same name: a failed Google sign-in. */
public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
