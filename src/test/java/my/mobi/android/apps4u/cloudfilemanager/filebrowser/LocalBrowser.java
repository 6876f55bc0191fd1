package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileItem;
import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.TestSupport;

/** Files under the test's storage root and the Local Storage screen driven as the user does. */
final class LocalBrowser {

	/**
	 * Static helpers only.
	 */
	private LocalBrowser() {
	}

	/**
	 * path is relative to the external storage root. A null content makes the folder, with its
	 * parents. Otherwise the text is written, creating parent folders as needed.
	 */
	static File file(String path, String content) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		if (content == null) {
			FileUtils.forceMkdir(file);
		} else {
			FileUtils.writeStringToFile(file, content);
		}
		return file;
	}

	/** Fills in the text field of the dialog shown last and presses one of its buttons. */
	static void answer(String text, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) {
			((EditText) dialog.findViewById(R.id.InputEditText)).setText(text);
		}
		dialog.getButton(button).performClick();
		// Runs whatever the button posted to the UI thread before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void awaitFile(final File file, final boolean exists) {
		// File jobs run off the UI thread, so their results on disk can only be polled.
		TestSupport.await(file + (exists ? " made" : " gone"), () -> file.exists() == exists);
	}

	static FileBrowserActivity start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class));
	}

	static FileBrowserActivity start(Intent intent) {
		final FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
		// The first listing arrives asynchronously. Until then the fragment has no adapter.
		TestSupport.await("the storage root listed", () -> adapter(activity) != null);
		return activity;
	}

	/** Starts the screen and opens the folder w of the storage root. */
	static FileBrowserActivity startInW() {
		FileBrowserActivity activity = start();
		// The root's adapter is kept so the wait below can see it replaced by w's listing.
		FilesListAdapter root = adapter(activity);
		click(activity, "w");
		awaitRelisted(activity, root);
		return activity;
	}

	static FilesListFragment fragment(FileBrowserActivity activity) {
		return (FilesListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	static FilesListAdapter adapter(FileBrowserActivity activity) {
		return (FilesListAdapter) fragment(activity).getListAdapter();
	}

	static List<String> names(FileBrowserActivity activity) {
		List<String> names = new ArrayList<String>();
		for (FileItem item : adapter(activity).getAllFiles()) {
			names.add(item.getName());
		}
		return names;
	}

	/** Waits until the list shown is a new listing of the folder (its adapter replaced). */
	static void awaitRelisted(final FileBrowserActivity activity, final FilesListAdapter old) {
		TestSupport.await("the folder listed again", () -> adapter(activity) != old);
	}

	static void click(FileBrowserActivity activity, String name) {
		ListView list = fragment(activity).getListView();
		int position = names(activity).indexOf(name);
		// The list index serves as both position and id. No row view is passed.
		list.performItemClick(null, position, position);
	}

	/** Ticks the checkbox on the row of name. */
	static void tick(FileBrowserActivity activity, String name) {
		row(activity, name).findViewById(R.id.checkbox).performClick();
	}

	private static View row(FileBrowserActivity activity, String name) {
		ListView list = fragment(activity).getListView();
		int position = names(activity).indexOf(name);
		// Scrolls the row into view so that it has a child view. Children are indexed from the
		// first visible row: position 25 with row 20 on top is child 5.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Picks an item of the options menu the action bar shows; a disabled item does nothing. */
	static void option(FileBrowserActivity activity, int id) {
		// Pending UI work runs first, so the menu reflects the current list and selection.
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		assertTrue("menu item performed", menu.performIdentifierAction(id, 0));
	}

	/** Long-presses the row of name and picks the context-menu entry with the given title. */
	static void contextMenu(FileBrowserActivity activity, String name, String title) {
		// The context menu shows up as an AlertDialog whose adapter holds MenuItems. Titles must
		// match exactly.
		assertTrue(fragment(activity).getListView().showContextMenuForChild(row(activity, name)));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog shadow = shadowOf(menu);
		for (int i = 0; i < shadow.getAdapter().getCount(); i++) {
			if (title.equals(((MenuItem) shadow.getAdapter().getItem(i)).getTitle().toString())) {
				shadow.clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no context entry " + title);
	}
}
