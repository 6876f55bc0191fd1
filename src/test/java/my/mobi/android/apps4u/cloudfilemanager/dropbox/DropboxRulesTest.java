/*
 * Checks Dropbox rules that need no server: how DropboxActivity steps back along a path and moves
 * its path bar, how DropboxFileItem splits a path into name and parent, and how
 * DropboxFilesListAdapter orders, filters and removes items. Each test builds its objects directly
 * from small hand-made data, so every expected list can be traced from the names, sizes and dates
 * given.
 */
package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.R;

@RunWith(RobolectricTestRunner.class)
public class DropboxRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void goOneStepBackDropsTheLastFolderAndMovesThePathBar() {
		System.setProperty("dropbox.root", tmp.getRoot().getPath());
		// The folder property and the stored keys are both in place before the activity is
		// created.
		RuntimeEnvironment.getApplication().getSharedPreferences("cfm", 0).edit().putString("ACCESS_KEY", "oauth2:")
				.putString("ACCESS_SECRET", "token").commit();
		DropboxActivity activity = Robolectric.buildActivity(DropboxActivity.class).setup().get();
		PathBar pathBar = (PathBar) activity.findViewById(R.id.backTextView);
		// The result is the parent with a trailing slash, and the path bar shows it without one.
		assertEquals("/a/", activity.goOneStepBack("/a/b"));
		assertEquals("/a", pathBar.getCurrentDirectory().getAbsolutePath());
		// A trailing slash on the input makes no difference.
		assertEquals("/a/", activity.goOneStepBack("/a/b/"));
		// Only the last segment goes, even when it repeats its parent's name.
		assertEquals("/x/", activity.goOneStepBack("/x/x"));
		assertEquals("/", activity.goOneStepBack("/a"));
		assertEquals("/", pathBar.getCurrentDirectory().getAbsolutePath());
		// At the root, the result stays at the root.
		assertEquals("/", activity.goOneStepBack("/"));
	}

	@Test
	public void fileItemTakesNameAndParentFromItsPath() {
		DropboxFileItem item = new DropboxFileItem("/a/b.txt");
		assertEquals("b.txt", item.getName());
		assertEquals("/a", item.getParent());
		assertEquals("/", new DropboxFileItem("/b.txt").getParent());
		// A doubled leading slash collapses to one.
		assertEquals("/b.txt", new DropboxFileItem("//b.txt").getAbsolutePath());
		assertEquals("/", new DropboxFileItem("/").getName());
		DropboxFileItem listed = new DropboxFileItem("b.txt", false);
		listed.setAbsolutedPath("/a/b.txt");
		// An item built from a name and given its path later equals the one built from the full
		// path.
		assertEquals(item, listed);
		assertEquals("/a", listed.getParent());
	}

	private static DropboxFileItem item(String path, boolean dir, long size, long modified) {
		DropboxFileItem item = new DropboxFileItem(path);
		item.setDirectory(dir);
		item.setSize(size);
		item.setLastModified(new Date(modified));
		return item;
	}

	private static List<String> names(DropboxBaseAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).getName());
		}
		return names;
	}

	@Test
	public void adapterSortsFiltersAndRemovesByPath() {
		// A plain activity is enough, because the adapter only needs a context whose application
		// is CloudFileManagerApp.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		List<DropboxFileItem> items = new ArrayList<DropboxFileItem>(Arrays.asList(item("/beta.txt", false, 30, 1000),
				item("/Zeta", true, 0, 4000), item("/alpha.png", false, 10, 3000), item("/Gamma.jpg", false, 20, 2000),
				item("/docs", true, 0, 5000)));
		DropboxFilesListAdapter adapter = new DropboxFilesListAdapter(activity, items, 0, true);
		// Folders come first, then names sort without regard to case: alpha, beta, Gamma.
		assertEquals(Arrays.asList("docs", "Zeta", "alpha.png", "beta.txt", "Gamma.jpg"), names(adapter));

		adapter.showFiles();
		assertEquals(Arrays.asList("alpha.png", "beta.txt", "Gamma.jpg"), names(adapter));
		// Comparator 1 orders the files by size: 10, 20, 30 bytes.
		adapter.sort(DropboxBaseAdapter.getComparator(1), 1);
		assertEquals(Arrays.asList("alpha.png", "Gamma.jpg", "beta.txt"), names(adapter));
		assertEquals(1, ((CloudFileManagerApp) activity.getApplication()).getOrderSelected());
		adapter.showFolders();
		assertEquals(Arrays.asList("docs", "Zeta"), names(adapter));
		// Reloading brings back the folders and files but keeps the size order.
		adapter.reloadToMasterList();
		assertEquals(Arrays.asList("docs", "Zeta", "alpha.png", "Gamma.jpg", "beta.txt"), names(adapter));

		adapter.sort(DropboxBaseAdapter.getComparator(2), 2);
		// Comparator 2 gives jpg, png, txt, which puts the files in order of extension.
		assertEquals(Arrays.asList("docs", "Zeta", "Gamma.jpg", "alpha.png", "beta.txt"), names(adapter));
		adapter.sort(DropboxBaseAdapter.getComparator(3), 3);
		adapter.reverse();
		// Comparator 3 gives beta (1000), Gamma (2000), alpha (3000); reversing yields this list,
		// with the folders still first.
		assertEquals(Arrays.asList("docs", "Zeta", "alpha.png", "Gamma.jpg", "beta.txt"), names(adapter));
		// An index past the last comparator gives null.
		assertNull(DropboxBaseAdapter.getComparator(4));

		// Items built only from paths are enough to remove entries.
		adapter.remove(Arrays.asList(new DropboxFileItem("/Zeta"), new DropboxFileItem("/beta.txt")), true);
		adapter.showFiles();
		assertEquals(Arrays.asList("Gamma.jpg", "alpha.png"), names(adapter));
		adapter.reloadToMasterList();
		// The removal also applies to the master list, leaving docs, alpha.png and Gamma.jpg.
		assertEquals(3, adapter.getCount());
		assertTrue(adapter.getSelectedFiles().isEmpty());
	}
}
