/*
 * The first test changes settings through the UI and checks that other screens act on them: cache
 * size, cache clearing, delete confirmation, root access and hidden files. The second test checks
 * how setDiskCacheSize maps preference keys to byte counts in the "cfm" preferences.
 */
package my.mobi.android.apps4u.cloudfilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.filebrowser.FileBrowserActivity;
import my.mobi.android.apps4u.cloudfilemanager.filebrowser.FilesListFragment;

import org.apache.commons.io.FileItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private final CloudFileManagerApp app = (CloudFileManagerApp) RuntimeEnvironment.getApplication();

	@Test
	public void settingsFromTheMainMenuChangeWhatTheScreensRead() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric records the started intent instead of launching it, so SettingsActivity is
		// built from that intent by hand.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListView prefs = (ListView) fragment.getView().findViewById(android.R.id.list);
		// Tapping each of the first three preferences flips it; the later checks expect delete
		// confirmation and root access to be on and hidden files to be listed.
		for (int i = 0; i < 3; i++) { // delete_confirmation, root_explorer, show_hidden
			prefs.performItemClick(null, i, 0);
		}
		prefs.performItemClick(null, 3, 0); // image cache size: 25 MB
		shadowOf(Looper.getMainLooper()).idle();
		// The first entry of the size list dialog is 25 MB.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the dialog closes on a posted frame
		// 25 << 20 is 26,214,400 bytes, the same as 25 * 1024 * 1024.
		assertEquals(25 << 20, app.getSharedPreferences("cfm", 0).getInt("CACHE_SIZE", 0));
		final File cache = app.getDiskCacheDir(app, "images_cache");
		// The cache opens off the main thread; a journal file in its folder shows that it has
		// opened.
		TestSupport.await("image cache opened", () -> new File(cache, "journal").exists());
		// A dummy entry file, so that clearing the cache has something to remove.
		new File(cache, "0123abcd.0").createNewFile();
		prefs.performItemClick(null, 4, 0); // clear image cache
		TestSupport.await("cache emptied", () -> cache.list().length == 0);

		// A dot-file in external storage that is listed only if show_hidden took effect.
		new File(Environment.getExternalStorageDirectory(), ".hidden").createNewFile();
		ListView rows = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.item_list)).getListView();
		// Row 2 is Local Storage; the click starts FileBrowserActivity, whose intent is taken from
		// the shadow and built below.
		rows.performItemClick(rows.getChildAt(2), 2, 2); // Local Storage
		final FilesListFragment local = (FilesListFragment) Robolectric.buildActivity(FileBrowserActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get().getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		// The fragment's flags are read directly to check that the toggled settings reached it.
		assertTrue(local.deleteConfirmation && local.rootEnabled);
		TestSupport.await("local storage listed", () -> local.getListAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < local.getListAdapter().getCount(); i++) {
			// Each entry is a FileItem, whose getName is the file's name.
			names.add(((FileItem) local.getListAdapter().getItem(i)).getName());
		}
		assertTrue(names.toString(), names.contains(".hidden"));
	}

	@Test
	public void diskCacheSizeKeysMapToBytes() {
		SharedPreferences cfm = app.getSharedPreferences("cfm", 0);
		// "SIZE_50MB" mapping to 50 shows the key match ignores case, and "other" falls back to
		// 200 MB, that is 209,715,200 bytes.
		String[] keys = { "size_25mb", "SIZE_50MB", "size_100mb", "size_150mb", "size_200mb", "other" };
		int[] mb = { 25, 50, 100, 150, 200, 200 };
		for (int i = 0; i < keys.length; i++) {
			app.setDiskCacheSize(keys[i]);
			// The key is the assertion message, so a failure names the key that mapped wrongly.
			assertEquals(keys[i], mb[i] * 1024 * 1024, cfm.getInt("CACHE_SIZE", 0));
		}
	}
}
