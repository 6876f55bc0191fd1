// Stand-in for the Dropbox Core API v1 SDK (not served), working on a local folder.
package com.dropbox.client2.session;

/** The app's key and secret; the stand-in's sign-in needs neither. */
public class AppKeyPair {

	public AppKeyPair(String key, String secret) {
	}
}
