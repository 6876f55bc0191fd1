/*
 * Drives the Local Storage screen end to end under Robolectric, with real files made under the
 * emulated external storage root by the LocalBrowser helpers. Each test builds the files it needs,
 * starts the browser (mostly already inside folder w), and then acts through list clicks, toolbar
 * options, context menus and dialog buttons. Some jobs finish on worker threads, so the tests poll
 * with TestSupport.await or wait for the list adapter to be replaced before they check files or
 * rows. Implicit intents only resolve once the test registers a matching activity with the shadow
 * package manager.
 */
package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static my.mobi.android.apps4u.cloudfilemanager.filebrowser.LocalBrowser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.MainActivity;
import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserJobsTest {

	/**
	 * Opens the browser from the main screen and walks into a folder and back out, checking that
	 * the scroll position survives the round trip and that a second Back at the storage root
	 * finishes the screen.
	 */
	@Test
	public void browseOpensFoldersAndBackGoesUpWithTheScrollKeptThenCloses() throws Exception {
		// Forty folders, d00 to d39, make the list longer than one screen, so that selecting row
		// 20 really scrolls it.
		for (int i = 0; i < 40; i++) {
			file(String.format("d%02d/x.txt", i), "x");
		}
		// A dot-file is made so the root listing can be checked for leaving hidden entries out.
		file(".hidden", "h");
		// Item 2 of the main screen's list is the entry that starts the file browser, which is
		// then read back as the next started activity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.item_list)).getListView()
				.performItemClick(null, 2, 2);
		// start builds the browser from the intent the main screen fired and waits until the root
		// has a list adapter.
		FileBrowserActivity activity = start(shadowOf(main).getNextStartedActivity());
		assertTrue(names(activity).containsAll(Arrays.asList("d00", "d39")));
		assertFalse(names(activity).contains(".hidden"));
		ListView list = fragment(activity).getListView();
		// Idling the main looper after setSelection lets the list lay out, so the first visible
		// row is really 20 before the folder is left.
		list.setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();
		// Each listing installs a new adapter, so the old one is kept to tell when the next
		// listing has arrived.
		FilesListAdapter root = adapter(activity);
		click(activity, "d25");
		awaitRelisted(activity, root);
		assertEquals(Arrays.asList("x.txt"), names(activity));
		// The current path carries a trailing slash, so it ends with /d25/ and not /d25.
		assertTrue(activity.getCurrentPath().endsWith("/d25/"));
		FilesListAdapter sub = adapter(activity);
		// Back from d25 lists the root again as a new adapter, and the first visible row must
		// return to 20.
		activity.onBackPressed();
		awaitRelisted(activity, sub);
		assertEquals(20, list.getFirstVisiblePosition());
		assertFalse(activity.isFinishing());
		// At the storage root there is no parent left, so Back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Covers the type filter, a sort picked from the dialog, and toggling the selection.
	 */
	@Test
	public void filterSortAndSelectTheList() throws Exception {
		file("w/big.txt", "123456");
		file("w/small.jpg", "1");
		file("w/sub/b.txt", "1234");
		file("w/sub/a.txt", "12345678");
		FileBrowserActivity activity = startInW();
		// The default order puts folders first and then the names, which gives sub, big.txt and
		// small.jpg.
		assertEquals(Arrays.asList("sub", "big.txt", "small.jpg"), names(activity));
		option(activity, R.id.files);
		assertEquals(Arrays.asList("big.txt", "small.jpg"), names(activity));
		option(activity, R.id.folders);
		assertEquals(Arrays.asList("sub"), names(activity));
		option(activity, R.id.all);
		assertEquals(3, names(activity).size());

		List<String> shown = names(activity);
		option(activity, R.id.action_sort_files);
		// Item 1 of the sort dialog is sort order 1: folders first, then by size ascending, so
		// small.jpg (1 byte) comes before big.txt (6).
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		CloudFileManagerApp app = (CloudFileManagerApp) activity.getApplication();
		// The sort worker is done once it stores the order; until the UI thread runs, the list it
		// shows stays as it was.
		for (long end = System.currentTimeMillis() + 15000; app.getOrderSelected() != 1 && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		assertEquals(1, app.getOrderSelected());
		// The stored order is already 1 here, but the rows still show the old order because the UI
		// thread has not run yet.
		assertEquals(shown, names(activity));
		shadowOf(Looper.getMainLooper()).idle();
		// Once the main looper idles, the new order appears: sub, then small.jpg, then big.txt.
		assertEquals(Arrays.asList("sub", "small.jpg", "big.txt"), names(activity));
		FilesListAdapter w = adapter(activity);
		click(activity, "sub");
		awaitRelisted(activity, w);
		// The order carries into the subfolder: b.txt (4 bytes) comes before a.txt (8).
		assertEquals(Arrays.asList("b.txt", "a.txt"), names(activity));

		// The select option selects every row on the first press and clears them all on the
		// second.
		option(activity, R.id.action_select);
		assertEquals(2, adapter(activity).getSelectedFiles().size());
		option(activity, R.id.action_select);
		assertEquals(0, adapter(activity).getSelectedFiles().size());
	}

	/**
	 * Registers an activity with the shadow package manager that accepts the given action and MIME
	 * type, so implicit intents resolve to it. CATEGORY_DEFAULT is added because startActivity
	 * only matches filters that carry the default category.
	 */
	private static ComponentName app(String pkg, String action, String type) throws Exception {
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(action, type);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
		return component;
	}

	@Test
	public void openAnApkOrAnotherFile() throws Exception {
		File apk = file("w/c.apk", "x");
		File text = file("w/d.txt", "x");
		FileBrowserActivity activity = startInW();
		// Installs from unknown sources are off at first, so tapping the apk brings up a dialog,
		// and its positive button opens the application settings.
		click(activity, "c.apk");
		answer(null, BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		// With unknown sources allowed and an installer registered for the package MIME type, the
		// tap starts a view of the apk's file Uri directly.
		Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		app("installer", Intent.ACTION_VIEW, "application/vnd.android.package-archive");
		click(activity, "c.apk");
		assertEquals(Uri.fromFile(apk), shadowOf(activity).getNextStartedActivity().getData());

		// A single registered text/plain viewer gives the chooser exactly one row, and picking
		// that row targets the viewer with the file's Uri.
		ComponentName viewer = app("viewer", Intent.ACTION_VIEW, "text/plain");
		click(activity, "d.txt");
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, shadowOf(chooser).getItems().length);
		shadowOf(chooser).clickOnItem(0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(viewer, started.getComponent());
		assertEquals(Uri.fromFile(text), started.getData());
	}

	/**
	 * Checks the three share paths: one file as ACTION_SEND, a folder's files as
	 * ACTION_SEND_MULTIPLE, and the ticked selection through a Share dialog.
	 */
	@Test
	public void shareAFileAFoldersFilesOrTheSelection() throws Exception {
		File one = file("w/one.txt", "1");
		file("w/sub/a.txt", "a");
		file("w/sub/deeper/b.txt", "b");
		FileBrowserActivity activity = startInW();
		contextMenu(activity, "one.txt", "Share");
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(Uri.fromFile(one), sent.getParcelableExtra(Intent.EXTRA_STREAM));

		contextMenu(activity, "sub", "Share");
		TestSupport.await("the folder's files sent", () -> shadowOf(activity).peekNextStartedActivity() != null);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		assertEquals(2, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		tick(activity, "one.txt");
		option(activity, R.id.action_share);
		TestSupport.await("the share options", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Share".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// The first row of the Share dialog is the generic multiple send, holding only the ticked
		// one.txt.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Arrays.asList(Uri.fromFile(one)), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		// A registered Bluetooth handler adds a second row to the dialog, and that row targets the
		// handler's component directly.
		ComponentName bluetooth = app("com.android.bluetooth", Intent.ACTION_SEND_MULTIPLE, "image/*");
		// The reset clears the earlier dialog, so the await below can only succeed once the new
		// one is shown.
		ShadowAlertDialog.reset();
		option(activity, R.id.action_share);
		TestSupport.await("the share options", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(bluetooth, sent.getComponent());
		assertEquals(Arrays.asList(Uri.fromFile(one)), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deleteAnItemOrTheSelectionBehindTheConfirmation() throws Exception {
		File one = file("w/one.txt", "1");
		File sub = file("w/sub/a.txt", "a").getParentFile();
		File two = file("w/two.txt", "2");
		FileBrowserActivity activity = startInW();
		// Without the delete_confirmation preference, Delete removes the folder straight away and
		// no dialog is answered.
		contextMenu(activity, "sub", "Delete");
		awaitFile(sub, false);
		TestSupport.await("the row removed", () -> !names(activity).contains("sub"));

		// commit writes the preference at once, and a fresh activity is started so that it reads
		// the new value.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("delete_confirmation", true).commit();
		FileBrowserActivity confirming = startInW();
		tick(confirming, "one.txt");
		tick(confirming, "two.txt");
		option(confirming, R.id.action_delete);
		// With confirmation on, nothing is removed until the positive button is pressed.
		assertTrue(one.exists());
		answer(null, BUTTON_POSITIVE);
		awaitFile(one, false);
		awaitFile(two, false);
		TestSupport.await("the rows removed", () -> names(confirming).isEmpty());
	}

	@Test
	public void renameAnItem() throws Exception {
		File old = file("w/old.txt", "1");
		FileBrowserActivity activity = startInW();
		contextMenu(activity, "old.txt", "Rename");
		// answer idles the main looper, so the rename, the file check and the relisted row can all
		// be checked at once with no polling.
		answer("new.txt", BUTTON_POSITIVE);
		assertFalse(old.exists());
		assertEquals("1", FileUtils.readFileToString(new File(old.getParentFile(), "new.txt")));
		assertEquals(Arrays.asList("new.txt"), names(activity));
	}

	@Test
	public void copyAndPasteIntoAFolderOrTheCurrentOneAndMove() throws Exception {
		File one = file("w/one.txt", "1");
		File two = file("w/two.txt", "2");
		// A null content makes file() create a folder instead of a file.
		File sub = file("w/sub", null);
		File target = file("w/target", null);
		FileBrowserActivity activity = startInW();
		contextMenu(activity, "one.txt", "Copy");
		// The Paste entry's title carries the number of copied items, and pasting onto the folder
		// row puts the copy inside that folder.
		contextMenu(activity, "sub", "Paste(1 item)");
		awaitFile(new File(sub, "one.txt"), true);

		// Move opens the file picker for a result, and handing back the target folder's Uri moves
		// two.txt there and removes the original.
		contextMenu(activity, "two.txt", "Move");
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.nononsenseapps.filepicker.FilePickerActivity", picker.getComponent().getClassName());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
		awaitFile(new File(target, "two.txt"), true);
		awaitFile(two, false);
		TestSupport.await("the moved row gone", () -> !names(activity).contains("two.txt"));

		// A copy of the ticked selection pasted from the toolbar goes into the current folder,
		// target, and relists it; the source stays in place.
		tick(activity, "one.txt");
		option(activity, R.id.action_copy);
		FilesListAdapter w = adapter(activity);
		click(activity, "target");
		awaitRelisted(activity, w);
		FilesListAdapter inTarget = adapter(activity);
		option(activity, R.id.action_paste);
		awaitFile(new File(target, "one.txt"), true);
		awaitRelisted(activity, inTarget);
		assertEquals(Arrays.asList("one.txt", "two.txt"), names(activity));
		assertTrue(one.exists());
	}

	@Test
	public void newFolderOrFile() throws Exception {
		File w = file("w", null);
		FileBrowserActivity activity = startInW();
		option(activity, R.id.action_new_folder);
		// The positive button of the new-item dialog makes a folder and the neutral button makes
		// an empty file, both with the typed name.
		answer("folder", BUTTON_POSITIVE);
		TestSupport.await("the folder listed", () -> names(activity).contains("folder"));
		assertTrue(new File(w, "folder").isDirectory());
		option(activity, R.id.action_new_folder);
		answer("file.txt", BUTTON_NEUTRAL);
		TestSupport.await("the file listed", () -> names(activity).contains("file.txt"));
		assertTrue(new File(w, "file.txt").isFile());
	}

	/**
	 * Reads the entry names of a zip in the order they are stored, for checking what a compress
	 * produced.
	 */
	private static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			zipFile.stream().forEach(e -> names.add(e.getName()));
		}
		return names;
	}

	@Test
	public void compressAnItemOrTheSelectionAndExtract() throws Exception {
		File sub = file("w/sub/a.txt", "a").getParentFile();
		file("w/one.txt", "1");
		file("w/two.txt", "2");
		FileBrowserActivity activity = startInW();
		// Compressing one folder with no name typed gives sub.zip next to it, holding the
		// directory entry sub/ followed by sub/a.txt.
		contextMenu(activity, "sub", "Compress");
		answer(null, BUTTON_POSITIVE);
		File subZip = new File(sub.getParentFile(), "sub.zip");
		TestSupport.await("the zip listed", () -> names(activity).contains("sub.zip"));
		assertEquals(Arrays.asList("sub/", "sub/a.txt"), entries(subZip));

		tick(activity, "one.txt");
		tick(activity, "two.txt");
		// The typed name both gets .zip added, and ticked files are stored by bare name with no
		// folder prefix.
		option(activity, R.id.action_compress);
		answer("both", BUTTON_POSITIVE);
		TestSupport.await("the zip listed", () -> names(activity).contains("both.zip"));
		assertEquals(Arrays.asList("one.txt", "two.txt"), entries(new File(sub.getParentFile(), "both.zip")));

		// sub is deleted first, so the files that appear can only come from extracting sub.zip.
		FileUtils.deleteDirectory(sub);
		contextMenu(activity, "sub.zip", "Extract");
		awaitFile(new File(sub, "a.txt"), true);
		TestSupport.await("the folder listed", () -> names(activity).contains("sub"));
		assertEquals("a", FileUtils.readFileToString(new File(sub, "a.txt")));
	}

	@Test
	public void propertiesOfAnItem() throws Exception {
		File sub = file("w/sub/a.txt", "abc").getParentFile();
		file("w/sub/b.txt", "de");
		FileBrowserActivity activity = startInW();
		contextMenu(activity, "sub", "Properties");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("sub", ((TextView) dialog.findViewById(R.id.NameTextView)).getText().toString());
		assertEquals("Folder", ((TextView) dialog.findViewById(R.id.TypeTextView)).getText().toString());
		// A folder's size is the sum of its files, 3 + 2 = 5 bytes, shown as 5 B.
		assertEquals("5 B", ((TextView) dialog.findViewById(R.id.SizeTextView)).getText().toString());
		assertEquals(sub.getAbsolutePath(), ((TextView) dialog.findViewById(R.id.PathTextView)).getText().toString());
	}
}
