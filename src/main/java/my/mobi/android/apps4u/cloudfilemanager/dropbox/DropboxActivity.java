/*
 * The Dropbox screen. It rebuilds an AndroidAuthSession from the token saved in the "cfm"
 * preferences, starts OAuth2 sign-in when the session is not linked, and completes it in onResume.
 * Once linked, it publishes the DropboxAPI to CloudFileManagerApp and shows a
 * DropboxFilesListFragment driven by the PathBar. Back presses trim one path segment until the
 * root is reached and the activity closes. resumeCount lets onResume give up after a second resume
 * that still has no valid session.
 */
package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;


import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.filebrowser.FileListCallback;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.StorageHelper;

public class DropboxActivity extends ActionBarActivity implements FileListCallback {

	/**
	 * ACCESS_KEY holds only the marker "oauth2:", and ACCESS_SECRET holds the OAuth2 token itself.
	 */
	final static public String ACCESS_KEY_NAME = "ACCESS_KEY";
	final static public String ACCESS_SECRET_NAME = "ACCESS_SECRET";

	private DropboxAPI<AndroidAuthSession> mApi;
	private PathBar pathBar;

	/**
	 * Filled in by the background thread started after authentication.
	 */
	public static final String DB_PREF_ACCOUNT_NAME = "db_accountName";

	private static final String APP_KEY = "YOUR_APP_KEY";
	private static final String APP_SECRET = "YOUR_APP_SECRET";

	private SharedPreferences prefs;
	/**
	 * Counts onResume calls since creation or since the last successful authentication.
	 */
	private int resumeCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences must be loaded before buildSession, because loadAuth reads the saved token
		// from them.
		prefs = getSharedPreferences("cfm", Context.MODE_PRIVATE);

		setContentView(R.layout.activity_dropbox);
		// An ad failure is logged and does not stop the screen from opening.
		try {
			AdView adView = (AdView) this.findViewById(R.id.adView);

			AdRequest adRequestSmartBanner = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR) // Emulator
					.addTestDevice("AA27FC2B6099F77BD09A06D63C524EEF")
					.addTestDevice("675697A0AF3C7FB2D2DEC2604BA7E7E4")
					.addTestDevice("8AE72B6C79F77C7920A4F168BD6E1C8D")
					.addTestDevice("0F4F4F364D3E2E09435D3081C9E8246F")
					.addTestDevice("0AC32E63EA27B4DA75A9856CAFCE44B9")
					.addTestDevice("1FDBB73CDEFB33663720814C970DBC07")
					.build();

			adView.loadAd(adRequestSmartBanner);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.mipmap.dropbox);
		actionBar.setTitle("Dropbox");
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) getApplication();

		// We create a new AuthSession so that we can use the Dropbox API.

		AndroidAuthSession session = buildSession();

		mApi = new DropboxAPI<AndroidAuthSession>(session);

		// finish() inside the check does not return from onCreate, so the session check below
		// still runs.
		checkAppKeySetup();

		// For a linked session, files are shown at once. Otherwise sign-in starts, and its result
		// is picked up in onResume.
		if (isValidSession()) {
			viewFiles();
			btFileTransferApp.setDropboxApi(mApi);
		} else {
			mApi.getSession().startOAuth2Authentication(this);
		}
	}

	/**
	 * Moves up one directory. For example, "/a/b" becomes "/a/b/", the last segment is "b/", and
	 * cutting at its last occurrence gives "/a/". The path "/a/" becomes "/". The root "/" is
	 * returned without moving the PathBar, and any parsing failure falls back to "/".
	 */
	public String goOneStepBack(String title) {

		if (!title.equalsIgnoreCase("/")) {

			String lastSegment = "";
			try {
				if (!title.endsWith("/")) {
					title = title + "/";
				}
				String segments[] = title.split("/");

				lastSegment = segments[segments.length - 1] + "/";
				title = title.substring(0, title.lastIndexOf(lastSegment));
			} catch (Exception exp) {
				exp.printStackTrace();
				title = "/";
			}
			setCurrenPath(title);
		}
		return title;
	}

	@Override
	public void onBackPressed() {
		// At the root the activity closes. Deeper down, it moves up one level and reloads the
		// list, but only when the container holds a DropboxFilesListFragment.
		PathBar pathBar = (PathBar) findViewById(R.id.backTextView);
		String title = pathBar.getCurrentDirectory().getAbsolutePath();

		if (title != null && title.equalsIgnoreCase("/")) {
			finish();
		} else {
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentById(R.id.dropbox_container);
			if (fragment instanceof DropboxFilesListFragment) {
				DropboxFilesListFragment dropboxFilesListFragment = (DropboxFilesListFragment) fragment;

				String currentPath = pathBar.getCurrentDirectory().getAbsolutePath();
				String path = goOneStepBack(currentPath);
				dropboxFilesListFragment.updateFileList(path);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dropbox_option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Search opens a separate activity. Home closes this activity instead of moving up a
		// directory.
		case R.id.action_dropbox_search: {
			Intent searchIntent = new Intent(this, DropboxSearchActivity.class);
			startActivity(searchIntent);
			break;
		}
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public boolean isValidSession() {
		boolean isValidSession = false;

		if (mApi == null) {
			isValidSession = false;
		} else {
			String accessKey = prefs.getString(ACCESS_KEY_NAME, null);
			String accessSecret = prefs.getString(ACCESS_SECRET_NAME, null);

			// The session is unlinked only when both saved values are missing. If either is
			// present, the session's own linked state decides.
			if (accessKey == null && accessSecret == null) {
				mApi.getSession().unlink();
				isValidSession = false;
			} else {
				isValidSession = mApi.getSession().isLinked();
			}

		}

		return isValidSession;

	}

	@Override
	protected void onResume() {

		super.onResume();
		resumeCount = resumeCount + 1;
		// mApi is set in onCreate, so this relies on onCreate having run.
		AndroidAuthSession session = mApi.getSession();

		// The next part must be inserted in the onResume() method of the
		// activity from which session.startAuthentication() was called, so
		// that Dropbox authentication completes properly.
		if (session.authenticationSuccessful() && !session.isLinked()) {
			// The counter is reset so the failure check in the else branch starts over after a
			// successful sign-in.
			resumeCount = 0;
			try {

				// Mandatory call to complete the auth
				session.finishAuthentication();

				// Store it locally in our app for later use
				storeAuth(session);

				// accountInfo() is a network call, so it runs off the UI thread. A failure is only
				// logged and leaves the stored name unchanged.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							DropboxAPI.Account accountInfo = mApi.accountInfo();
							String accountName = accountInfo.displayName;

							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(DB_PREF_ACCOUNT_NAME, accountName);
							editor.commit();
						} catch (Exception exp) {
							exp.printStackTrace();
						}

					}
				}).start();
				// The API is published only after finishAuthentication and storeAuth have both
				// succeeded.
				CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) getApplication();
				btFileTransferApp.setDropboxApi(mApi);
				viewFiles();

			} catch (Exception e) {
				showToast("Couldn't authenticate with Dropbox:" + e.getLocalizedMessage());
			}
		} else {
			// no session is valid and twice resume is call
			if (!isValidSession() && resumeCount == 2) {
				// Typical cancel path: onCreate starts sign-in, the first resume does nothing, and
				// returning from the Dropbox screen gives the second resume, which still has no
				// valid session and so closes the activity.
				showToast("Couldn't authenticate with Dropbox:");

				finish();
			}

		}

	}

	/**
	 * Also wires PathBar directory changes to the list fragment, so tapping a path segment reloads
	 * that directory.
	 */
	private void viewFiles() {
		// Create a fragment
		pathBar = (PathBar) findViewById(R.id.backTextView);
		pathBar.setOnDirectoryChangedListener(new PathBar.OnDirectoryChangedListener() {

			@Override
			public void directoryChanged(DropboxFileItem newCurrentDir) {
				FragmentManager fm = getSupportFragmentManager();
				Fragment fragment = fm.findFragmentById(R.id.dropbox_container);
				if (fragment instanceof DropboxFilesListFragment) {
					DropboxFilesListFragment dropboxFilesListFragment = (DropboxFilesListFragment) fragment;
					dropboxFilesListFragment.updateFileList(newCurrentDir.getAbsolutePath());
				}
			}
		});
		FragmentManager fragmentManager = getSupportFragmentManager();

		Bundle bundle = new Bundle();
		boolean showHiddenFiles = getIntent().getBooleanExtra("show_hidden", false);
		bundle.putBoolean("show_hidden", showHiddenFiles);
		CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) getApplication();
		StorageHelper storageHelper = btFileTransferApp.getStorageHelper();
		// Passes the first entry of the memory-card list, so that list must hold at least one
		// entry.
		bundle.putSerializable("memCard", storageHelper.getMemCards().get(0));

		DropboxFilesListFragment dbFragment = new DropboxFilesListFragment();
		dbFragment.setArguments(bundle);
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// replace() keeps a single list fragment in the container even if viewFiles runs more than
		// once.
		fragmentTransaction.replace(R.id.dropbox_container, dbFragment).commit();

	}

	@Override
	protected void onDestroy() {
		resumeCount = 0;
		super.onDestroy();
	}

	private void checkAppKeySetup() {
		// Check to make sure that we have a valid app key
		if (APP_KEY.startsWith("CHANGE") || APP_SECRET.startsWith("CHANGE")) {
			showToast("You must apply for an app key and secret from developers.dropbox.com, and add them to the DBRoulette ap before trying it.");
			finish();
			return;
		}

		// Check if the app has set up its manifest properly.
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		// The test URI is "db-" + APP_KEY + "://1/test". If no activity resolves it, a toast
		// explains the expected manifest entry and the activity finishes.
		String scheme = "db-" + APP_KEY;
		String uri = scheme + "://1/test";
		testIntent.setData(Uri.parse(uri));
		PackageManager pm = getPackageManager();
		if (pm.queryIntentActivities(testIntent, 0).isEmpty()) {
			showToast("URL scheme in your app's " + "manifest is not set up correctly. You should have a "
					+ "com.dropbox.client2.android.AuthActivity with the " + "scheme: " + scheme);
			finish();
		}
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Restores the stored OAuth 2 access token into the session.
	 */
	private void loadAuth(AndroidAuthSession session) {

		// Only the saved secret is used as the token. A missing or empty value for either key
		// leaves the session without a token.
		String key = prefs.getString(ACCESS_KEY_NAME, null);
		String secret = prefs.getString(ACCESS_SECRET_NAME, null);
		if (key == null || secret == null || key.length() == 0 || secret.length() == 0)
			return;

		session.setOAuth2AccessToken(secret);
	}

	/**
	 * Keeps the OAuth 2 access token of the session in the local preferences.
	 */
	private void storeAuth(AndroidAuthSession session) {

		// Store the OAuth 2 access token, if there is one.

		String oauth2AccessToken = session.getOAuth2AccessToken();

		// Without a token nothing is written, so earlier saved values stay as they were.
		if (oauth2AccessToken != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(ACCESS_KEY_NAME, "oauth2:");
			editor.putString(ACCESS_SECRET_NAME, oauth2AccessToken);
			editor.commit();

		}

	}

	private AndroidAuthSession buildSession() {
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
		loadAuth(session);
		return session;
	}

	@Override
	public void setCurrenPath(String currentPath) {
		// pathBar is assigned in viewFiles, so this must not be called before viewFiles has run.
		pathBar.cd(currentPath);

	}

	@Override
	public String getCurrentPath() {
		// The root stays "/" while other paths get a trailing slash, so "/a" becomes "/a/".
		PathBar pathBar = (PathBar) findViewById(R.id.backTextView);
		String title = pathBar.getCurrentDirectory().getAbsolutePath();

		if (!title.equalsIgnoreCase("/"))
			title += "/";
		return title;

	}

}
