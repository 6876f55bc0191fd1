// Stand-in for the Dropbox Core API v1 SDK (not served), working on a local folder.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

/** Receives the db-APP_KEY scheme in the manifest; sign-in needs no screen here, so it just closes. */
public class AuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
