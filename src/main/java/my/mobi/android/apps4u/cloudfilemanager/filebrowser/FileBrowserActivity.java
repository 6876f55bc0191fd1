package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.MemCard;

import org.apache.commons.io.FileItem;

/**
 * Hosts the local storage browser (FilesListFragment) and keeps the current path in the action
 * bar. Back goes up one folder until the storage root, then closes.
 */
public class FileBrowserActivity extends ActionBarActivity implements FileListCallback {

	/**
	 * Static, so it outlives any one activity instance; it is cleared only when a fresh fragment
	 * is added.
	 */
	public static LinkedList<Short> positionStack = new LinkedList<Short>();
	/**
	 * Static, so copied items survive leaving and reopening this activity.
	 */
	public static List<FileItem> copyPaths = new ArrayList<FileItem>();

	private String currentPath;
	private String rootPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_action_sd_storage);
		actionBar.setTitle("Local Storage");
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		CloudFileManagerApp app = (CloudFileManagerApp) getApplication();
		MemCard memCard = app.getStorageHelper().getMemCards().get(0);
		rootPath = memCard.getPath();
		// After recreation the fragment manager restores the fragment, so none is added and the
		// stack is kept.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			// Scroll positions of an earlier visit do not belong to this listing.
			positionStack.clear();
			Bundle bundle = new Bundle();
			bundle.putSerializable("memCard", memCard);
			bundle.putBoolean("show_hidden",
					PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_hidden", false));
			FilesListFragment fragment = new FilesListFragment();
			fragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onBackPressed() {
		// File drops a trailing "/", so "/sdcard/" equals "/sdcard" here.
		if (new File(currentPath).equals(new File(rootPath))) {
			finish();
		} else {
			// The callback keeps the path with a trailing "/", the listing takes it without.
			String parent = new File(currentPath).getParent();
			setCurrenPath(parent + "/");
			((FilesListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).updateFileList(parent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.file_browser_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up closes the browser at once, while Back climbs one folder at a time.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setCurrenPath(String currentPath) {
		this.currentPath = currentPath;
		getSupportActionBar().setSubtitle(currentPath);
		// The action bar's menu is prepared only when invalidated: Paste is enabled once items
		// copied elsewhere reach the folder shown.
		supportInvalidateOptionsMenu();
	}

	@Override
	public String getCurrentPath() {
		return currentPath;
	}
}
