/*
 * Drives the Dropbox screens end to end under Robolectric against a local folder that setUp fills,
 * so each test can check both what the lists show and what ended up on disk. Every test starts
 * from openDropbox, which walks from the main screen into DropboxActivity and waits for the root
 * listing. The app lists and transfers files on its own threads, so each step is followed by an
 * await that idles the main looper until the expected names, dialogs or started intents appear.
 * Helpers play the user's gestures (row clicks, context-menu picks, checkbox taps, menu items) and
 * hand results back to the activity where a picker would. Some tests put a DropboxAPI subclass on
 * the application to count thumbnail streams or to hold a link request until the screen is gone.
 */
package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import static my.mobi.android.apps4u.cloudfilemanager.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.MainActivity;
import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.gallery.GalleryActivity;
import my.mobi.android.apps4u.cloudfilemanager.gallery.ImageSingleton;
import my.mobi.android.apps4u.cloudfilemanager.model.CloudItem;
import my.mobi.android.apps4u.cloudfilemanager.service.UploadService;

import org.apache.commons.io.FileUtils;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.nononsenseapps.filepicker.FilePickerActivity;

import nl.changer.polypicker.ImagePickerActivity;

@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File root;
	/**
	 * Set by openDropbox and null before it, so every helper that reads these needs openDropbox to
	 * have run first.
	 */
	private ActivityController<MainActivity> mainController;
	private ActivityController<DropboxActivity> dropboxController;
	private DropboxActivity activity;
	private DropboxFilesListFragment fragment;

	@Before
	public void setUp() throws Exception {
		root = tmp.newFolder("dropbox");
		// The folder path is passed through a system property that the app's Dropbox layer reads;
		// every listing and file change in these tests is checked against this folder.
		System.setProperty("dropbox.root", root.getPath());
		put("/docs/a.txt", "aaa");
		put("/docs/sub/deep.txt", "d");
		put("/c.txt", "hello world");
		// Root now holds an empty archive folder, docs and c.txt; folders are listed first, which
		// gives archive, docs, c.txt.
		new File(root, "archive").mkdirs();
	}

	private void put(String path, String text) throws Exception {
		FileUtils.writeStringToFile(new File(root, path), text);
	}

	/** Main screen → the Dropbox row → DropboxActivity (the stand-in sign-in) → the root listed. */
	private void openDropbox() {
		// setup() runs create through resume, so the main list is laid out before its row is
		// clicked.
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainController.get();
		ListFragment list = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.item_list);
		// Position 1 is the Dropbox row; the same row's description later shows the linked
		// account.
		list.getListView().performItemClick(null, 1, 1);
		// The click only records the intent, so DropboxActivity is built from it by hand.
		Intent intent = shadowOf(main).getNextStartedActivity();
		dropboxController = Robolectric.buildActivity(DropboxActivity.class, intent).setup();
		activity = dropboxController.get();
		fragment = (DropboxFilesListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dropbox_container);
		// The root listing loads off the main thread, and the adapter stays null until the result
		// is posted back.
		await("root listed", () -> adapter() != null);
	}

	private DropboxFilesListAdapter adapter() {
		return (DropboxFilesListAdapter) fragment.getListAdapter();
	}

	private List<String> names() {
		return names(fragment);
	}

	@SuppressWarnings("unchecked")
	private static List<String> names(ListFragment list) {
		List<String> names = new ArrayList<String>();
		ArrayAdapter<DropboxFileItem> adapter = (ArrayAdapter<DropboxFileItem>) list.getListAdapter();
		// A missing adapter yields an empty list rather than an error, so callers can poll before
		// the first listing arrives.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).getName());
		}
		return names;
	}

	private void awaitNames(String... expected) {
		// The match is exact and ordered, so it also checks the folders-first sorting.
		await("list " + Arrays.toString(expected), () -> names().equals(Arrays.asList(expected)));
	}

	private void click(String name) {
		// Finds the row by its current position, so the name must already be listed.
		fragment.getListView().performItemClick(null, names().indexOf(name), 0);
	}

	private boolean menu(int id) {
		// Goes through the activity's options-menu handling, as a tap on the action bar item
		// would.
		return shadowOf(activity).clickMenuItem(id);
	}

	private boolean context(String name, int id) {
		return context(fragment, name, id);
	}

	private static boolean context(ListFragment list, String name, int id) {
		// A context-menu pick carries the row only through its menu info, so the fake item returns
		// the named row's position.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null,
				names(list).indexOf(name), 0);
		return list.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	private void check(String name) {
		// Builds a fresh row view and taps its checkbox; the adapter keeps the selection, so the
		// view itself can be discarded.
		adapter().getView(names().indexOf(name), null, fragment.getListView()).findViewById(R.id.checkbox).performClick();
	}

	@Test
	public void linkAndBrowse() throws Exception {
		openDropbox();
		awaitNames("archive", "docs", "c.txt");
		final String account = System.getProperty("user.name"); // the stand-in's account name
		// The account name is saved in the background after sign-in, under db_accountName in the
		// cfm preferences.
		await("account name saved", () -> account.equals(activity.getSharedPreferences("cfm", 0).getString("db_accountName", null)));
		// Pausing and resuming the main screen makes its list reread the name, which then shows as
		// the Dropbox row's description.
		mainController.pause().resume();
		ListFragment list = (ListFragment) mainController.get().getSupportFragmentManager().findFragmentById(R.id.item_list);
		assertEquals(account, ((CloudItem) list.getListAdapter().getItem(1)).getDesc());

		PathBar pathBar = (PathBar) activity.findViewById(R.id.backTextView);
		click("docs");
		awaitNames("sub", "a.txt");
		click("sub");
		awaitNames("deep.txt");
		// The path bar reports folders without a trailing slash, while getCurrentPath below ends
		// with one.
		assertEquals("/docs/sub", pathBar.getCurrentDirectory().getAbsolutePath());
		((LinearLayout) pathBar.getChildAt(0)).getChildAt(1).performClick(); // "docs" on the path bar
		awaitNames("sub", "a.txt");
		assertEquals("/docs/", activity.getCurrentPath());
		// Back from a sub-folder moves up one level instead of leaving.
		activity.onBackPressed();
		awaitNames("archive", "docs", "c.txt");
		assertEquals("/", pathBar.getCurrentDirectory().getAbsolutePath());

		// b.txt is longer than c.txt's 11 bytes, so sorting by size puts it last.
		put("/b.txt", "a longer text than c.txt has");
		// Refresh rereads the folder and picks up the file written after the first listing.
		menu(R.id.action_refresh);
		awaitNames("archive", "docs", "b.txt", "c.txt");
		// The file and folder filters work at once on the loaded list, so no await is needed.
		menu(R.id.files);
		assertEquals(Arrays.asList("b.txt", "c.txt"), names());
		menu(R.id.folders);
		assertEquals(Arrays.asList("archive", "docs"), names());
		menu(R.id.all);
		assertEquals(4, names().size());
		menu(R.id.action_sort_files);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Size
		// Folders stay ahead of files; among the files, c.txt (11 bytes) now comes before the
		// longer b.txt.
		assertEquals(Arrays.asList("archive", "docs", "c.txt", "b.txt"), names());
		// The chosen order index is also kept on the application object.
		assertEquals(1, ((CloudFileManagerApp) activity.getApplication()).getOrderSelected());

		// At the root, back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	private void image(String path, int w, int h) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		// Writes a blank image of the given size, as PNG for .png paths and JPEG otherwise, and
		// creates its parent folders first.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), path.endsWith(".png") ? "png" : "jpg", file);
	}

	/** Lets the clock run on, as Picasso hands its results over in batches after 200 ms. */
	private static boolean later() {
		// Returns true so it can sit first in an await condition and move the clock on at each
		// poll.
		ShadowSystemClock.advanceBy(Duration.ofMillis(20));
		return true;
	}

	private static int shownWidth(ImageView view) {
		// Gives -1 while the view holds no bitmap, for example before loading, so a wait on a
		// width keeps polling.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void thumbnailsInTheListAndFullImagesInTheGallery() throws Exception {
		image("/pics/photo.png", 200, 100);
		image("/pics/shot.jpg", 100, 300);
		openDropbox();
		final AtomicInteger openStreams = new AtomicInteger();
		CloudFileManagerApp app = (CloudFileManagerApp) activity.getApplication();
		// Replaces the application's API with one on the same session that counts thumbnail
		// streams opened minus those closed.
		app.setDropboxApi(new DropboxAPI<AndroidAuthSession>(app.getDropboxAPI().getSession()) {
			@Override
			public InputStream getThumbnailStream(String path, ThumbSize size, ThumbFormat format) throws DropboxException {
				openStreams.incrementAndGet();
				return new FilterInputStream(super.getThumbnailStream(path, size, format)) {
					@Override
					public void close() throws IOException {
						openStreams.decrementAndGet();
						super.close();
					}
				};
			}
		});
		click("pics");
		awaitNames("photo.png", "shot.jpg");
		final ImageView png = (ImageView) adapter().getView(0, null, fragment.getListView()).findViewById(R.id.file_icon);
		final ImageView jpg = (ImageView) adapter().getView(1, null, fragment.getListView()).findViewById(R.id.file_icon);
		// The widths match each image fitted into a 64-pixel square: 200×100 becomes 64×32, and
		// 100×300 becomes 100·64/300 ≈ 21 wide.
		await("thumbnails", () -> later() && shownWidth(png) == 64 && shownWidth(jpg) == 21);
		// Zero means every thumbnail stream the list opened was closed again.
		assertEquals(0, openStreams.get());

		click("shot.jpg");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Tapping an image starts the gallery, which is built here from the recorded intent.
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		// Both pages must show full-size images: widths 200 and 100 sum to 300, while the
		// thumbnails would give only 64 + 21.
		await("full images", () -> later() && pager.getChildCount() == 2
				&& shownWidth((ImageView) pager.getChildAt(0).findViewById(R.id.image))
						+ shownWidth((ImageView) pager.getChildAt(1).findViewById(R.id.image)) == 300);
		// shot.jpg is the second image in the folder, so the pager opens on page 1.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("shot.jpg", String.valueOf(gallery.getSupportActionBar().getTitle()));
	}

	private ComponentName viewer(String mimeType) throws Exception {
		// The class name includes the MIME type's length, so the two types used in one test get
		// distinct components.
		ComponentName viewer = new ComponentName("viewer", "viewer.View" + mimeType.length());
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(mimeType);
		// The VIEW filter makes the package manager resolve view intents of this type to the fake
		// component, which gives the app's chooser an entry.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
		return viewer;
	}

	private Intent awaitStarted(String what) {
		// A one-element array lets the lambda keep the intent it polled, because
		// getNextStartedActivity removes it from the queue.
		final Intent[] started = new Intent[1];
		await(what, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	private File download(String name) {
		// Files that are opened, shared or linked are first downloaded into this folder, as the
		// assertions on these paths show.
		return new File(Environment.getExternalStorageDirectory(), "Download/" + name);
	}

	@Test
	public void openImageApkAndOtherFiles() throws Exception {
		image("/pics/a.png", 10, 10);
		image("/pics/b.jpg", 10, 10);
		put("/pics/app.apk", "apk");
		put("/pics/notes.txt", "notes");
		ComponentName textViewer = viewer("text/plain");
		ComponentName installer = viewer("application/vnd.android.package-archive");
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		openDropbox();
		click("pics");
		// The files are sorted by name alone, so images and other files mix.
		awaitNames("a.png", "app.apk", "b.jpg", "notes.txt");

		click("b.jpg");
		// Images go to the gallery, started for a result, and are not downloaded first.
		ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
		// Only the two images are handed to the gallery, so b.jpg sits at index 1 after a.png at
		// index 0.
		assertEquals(1, gallery.intent.getIntExtra("FILE_POSITION", -1));
		assertEquals("remote", gallery.intent.getStringExtra("PATH_TYPE"));
		assertEquals("/pics/a.png", ImageSingleton.getInstance().getItems().get(0).getPath());
		assertEquals(2, ImageSingleton.getInstance().getItems().size());

		click("notes.txt");
		// The text file is downloaded first, and the chooser dialog then lists the registered
		// viewer.
		await("app chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(textViewer, view.getComponent());
		// The viewer gets a file URI to the downloaded copy in the Download folder.
		assertEquals(Uri.fromFile(download("notes.txt")), view.getData());
		assertEquals("notes", FileUtils.readFileToString(download("notes.txt")));

		assertTrue(context("app.apk", 6)); // Open With
		// Open With on an APK starts an install intent with the package-archive type and shows no
		// chooser.
		Intent install = awaitStarted("installer");
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(download("app.apk")), install.getData());
	}

	@Test
	public void shareLinkDownloadAndMove() throws Exception {
		openDropbox();
		awaitNames("archive", "docs", "c.txt");
		context("c.txt", 2); // Share
		// Share downloads the file first, so the send intent appears only after the background
		// copy finishes.
		Intent send = awaitStarted("share");
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(download("c.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("hello world", FileUtils.readFileToString(download("c.txt")));

		context("c.txt", 5); // Send a Link
		Intent link = awaitStarted("link");
		assertEquals("text/plain", link.getType());
		// Only the end of the link is checked, after trim drops the whitespace around it.
		assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).trim().endsWith("/c.txt"));

		context("c.txt", 8); // Download
		// Download asks for a local target folder through a picker started for a result, answered
		// here with a new temp folder.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		final File target = tmp.newFolder("target");
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
		// 11 bytes is the length of "hello world", so the wait ends only once the copy is
		// complete.
		await("downloaded", () -> new File(target, "c.txt").length() == 11);

		context("c.txt", 7); // Move
		picker = shadowOf(activity).getNextStartedActivityForResult();
		// Move opens the Dropbox folder picker, which is built here from the recorded intent so
		// the test can drive it.
		DropboxFilePickerActivity dbPicker = Robolectric.buildActivity(DropboxFilePickerActivity.class, picker.intent).setup().get();
		final android.app.ListFragment folders = (android.app.ListFragment) dbPicker.getFragmentManager().findFragmentByTag("filepicker_fragment");
		// Only folders appear in the picker: archive and docs at the root, and nothing inside the
		// empty archive.
		await("picker lists folders", () -> folders.getListAdapter() != null && folders.getListAdapter().getCount() == 2);
		folders.getListView().performItemClick(null, 0, 0); // archive
		await("in archive", () -> folders.getListAdapter().getCount() == 0);
		dbPicker.findViewById(com.nononsenseapps.filepicker.R.id.button_ok).performClick();
		Intent result = shadowOf(dbPicker).getResultIntent();
		// The picker returns the chosen folder as the data URI and the path of the file being
		// moved in an extra.
		assertEquals("/archive", result.getData().getPath());
		assertEquals("/c.txt", result.getStringExtra("nononsense.intent.FILE_PATH"));
		// Handing the picker's result back to the main screen performs the move and drops c.txt
		// from the root list.
		shadowOf(activity).receiveResult(picker.intent, shadowOf(dbPicker).getResultCode(), result);
		awaitNames("archive", "docs");
		assertTrue(new File(root, "archive/c.txt").exists());
		// Then requests a link from this screen and destroys the screen before the link is made.
		linkAfterLeaving(fragment, "docs", 5, dropboxController, false);
	}

	/**
	 * "Send a Link" on name, with the link made only after the user has left the screen (having
	 * cancelled the dialog first, if cancel): the link thread must not crash nor leave the dialog up.
	 */
	private void linkAfterLeaving(ListFragment list, String name, int id, ActivityController<?> screen, boolean cancel) {
		// Opened only once the screen is gone, so the link request cannot finish before then.
		final CountDownLatch left = new CountDownLatch(1);
		final Thread[] linking = new Thread[1];
		final Throwable[] crash = new Throwable[1];
		CloudFileManagerApp app = (CloudFileManagerApp) RuntimeEnvironment.getApplication();
		app.setDropboxApi(new DropboxAPI<AndroidAuthSession>(app.getDropboxAPI().getSession()) {
			@Override
			public DropboxLink share(String path) throws DropboxException {
				// Records the worker thread so the test can wait for it to end.
				linking[0] = Thread.currentThread();
				try {
					left.await();
				} catch (InterruptedException e) {
					throw new DropboxException(e);
				}
				return super.share(path);
			}
		});
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// An uncaught exception on the link thread would not fail the test, so it is captured in
		// crash and the old handler is restored afterwards.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			context(list, name, id);
			// Must be read straight after the context pick, while the progress dialog is still the
			// latest dialog.
			final Dialog progress = ShadowDialog.getLatestDialog();
			if (cancel) {
				progress.cancel();
			}
			// The screen is torn down before the latch opens, so the link result arrives for a
			// destroyed activity.
			screen.pause().stop().destroy();
			left.countDown();
			await("link thread done", () -> linking[0] != null && !linking[0].isAlive());
			assertNull(crash[0]);
			// The dialog must end up closed even though its screen no longer exists.
			await("dialog closed", () -> !progress.isShowing());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void renameDeleteDetailsAndNewFolder() throws Exception {
		// With confirmation on, the single and multiple deletes below each show a dialog whose
		// positive button is pressed.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("delete_confirmation", true).commit();
		put("/d.txt", "d");
		openDropbox();
		awaitNames("archive", "docs", "c.txt", "d.txt");
		context("c.txt", 4); // Rename
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.InputEditText)).setText("e.txt");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The renamed entry keeps its slot and is not re-sorted.
		awaitNames("archive", "docs", "e.txt", "d.txt");
		assertTrue(new File(root, "e.txt").exists());

		context("d.txt", 9); // Details
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Details shows the item's full Dropbox path.
		assertEquals("/d.txt", ((TextView) dialog.findViewById(R.id.PathTextView)).getText().toString());

		context("d.txt", 3); // Delete
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitNames("archive", "docs", "e.txt");
		// Checking a folder and a file lets one delete remove both, so only docs is left on disk.
		check("archive");
		check("e.txt");
		menu(R.id.action_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitNames("docs");
		assertEquals(Arrays.asList("docs"), Arrays.asList(root.list()));

		menu(R.id.action_new_folder);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.InputEditText)).setText("new");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The new folder is placed at the top of the list.
		awaitNames("new", "docs");
		assertTrue(new File(root, "new").isDirectory());
	}

	private Uri local(String name, String text) throws Exception {
		// Local source files go in the temp root, next to the dropbox folder.
		File file = new File(tmp.getRoot(), name);
		FileUtils.writeStringToFile(file, text);
		return Uri.fromFile(file);
	}

	private void upload(int option, Intent result) {
		// The order matters: the menu opens the source dialog, the chosen item starts a picker for
		// a result, and that result is then answered with the given intent.
		menu(R.id.action_upload_file);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
	}

	@Test
	public void uploadThroughTheChooser() throws Exception {
		openDropbox();
		click("docs");
		awaitNames("sub", "a.txt");
		// The two picks are passed as ClipData, the form used when multiple selection is allowed.
		ClipData clip = ClipData.newRawUri("files", local("one.txt", "1"));
		clip.addItem(new ClipData.Item(local("two.txt", "22")));
		Intent picked = new Intent().putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, true);
		picked.setClipData(clip);
		upload(0, picked);
		// Pending uploads show at once above the listing, newest first, before any upload has run.
		assertEquals(Arrays.asList("two.txt", "one.txt", "sub", "a.txt"), names());
		assertEquals("Uploading...", ((TextView) adapter().getView(0, null, fragment.getListView()).findViewById(R.id.file_size)).getText());
		View row = adapter().getView(names().indexOf("a.txt"), null, fragment.getListView());
		// Rebinding a row used for a.txt to a pending upload must reset it: checkbox hidden, date
		// blank, and a tap selects nothing.
		row = adapter().getView(0, row, fragment.getListView()); // the row reused for two.txt, still uploading
		row.findViewById(R.id.checkbox).performClick();
		assertEquals(View.GONE, row.findViewById(R.id.checkbox).getVisibility());
		assertEquals("", ((TextView) row.findViewById(R.id.file_lastmodified)).getText().toString());
		assertTrue(adapter().getSelectedFiles().isEmpty());
		// The activity only queues the upload service, so the test runs it by hand and the listing
		// update follows.
		Intent service = shadowOf(activity).getNextStartedService();
		Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
		// After the upload, the folder is listed again in sorted order with the real entries.
		awaitNames("sub", "a.txt", "one.txt", "two.txt");
		assertEquals("22", FileUtils.readFileToString(new File(root, "docs/two.txt")));
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Upload completed", done.extras.getString(Notification.EXTRA_TEXT));

		upload(0, new Intent().setData(local("a.txt", "3"))); // a name already taken there
		// A name already taken uploads as "a (1).txt" and leaves the original untouched.
		awaitNames("sub", "a (1).txt", "a.txt", "one.txt", "two.txt");
		assertEquals("aaa", FileUtils.readFileToString(new File(root, "docs/a.txt")));
		// Option 1 takes image URIs from the image picker's extra.
		upload(1, new Intent().putExtra(ImagePickerActivity.EXTRA_IMAGE_URIS, new Parcelable[] { local("p.png", "png") }));
		awaitNames("sub", "a (1).txt", "a.txt", "one.txt", "p.png", "two.txt");
		assertTrue(new File(root, "docs/p.png").exists());
	}

	@Test
	public void shareTheSelectedFilesAndFolders() throws Exception {
		openDropbox();
		awaitNames("archive", "docs", "c.txt");
		// Checking a folder shares its files, including those in sub-folders.
		check("docs");
		check("c.txt");
		menu(R.id.action_share);
		Intent send = awaitStarted("send");
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// Compared as sets because the order of the streams is not checked; docs expands to a.txt
		// and sub/deep.txt, each downloaded under its own name.
		assertEquals(new HashSet<Uri>(Arrays.asList(Uri.fromFile(download("a.txt")), Uri.fromFile(download("deep.txt")),
				Uri.fromFile(download("c.txt")))), new HashSet<Parcelable>(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
		assertEquals("d", FileUtils.readFileToString(download("deep.txt")));
	}

	@Test
	public void searchAsYouTypeThenOpenShareAndLink() throws Exception {
		ComponentName textViewer = viewer("text/plain");
		openDropbox();
		menu(R.id.action_dropbox_search);
		ActivityController<DropboxSearchActivity> searchController = Robolectric.buildActivity(DropboxSearchActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		DropboxSearchActivity search = searchController.get();
		final ListFragment results = (ListFragment) search.getSupportFragmentManager().findFragmentById(android.R.id.content);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(shadowOf(search).getOptionsMenu().findItem(R.id.search));
		// Two queries in a row mimic typing, and only the results for the last one may remain.
		searchView.setQuery("t", false);
		searchView.setQuery("txt", false);
		// The search reaches into sub-folders, so deep.txt matches; the order is not checked.
		await("results", () -> new HashSet<String>(names(results)).equals(new HashSet<String>(Arrays.asList("a.txt", "deep.txt", "c.txt"))));

		results.getListView().performItemClick(null, names(results).indexOf("c.txt"), 0);
		await("app chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(textViewer, shadowOf(search).getNextStartedActivity().getComponent());
		// In the search list the context ids differ from the main list: 2 shares and 3 sends a
		// link.
		context(results, "deep.txt", 2); // Share
		final ShadowActivity shadow = shadowOf(search);
		// peek leaves the intent queued, so the following get can still read it.
		await("share", () -> shadow.peekNextStartedActivity() != null);
		assertEquals(Uri.fromFile(download("deep.txt")), shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
		context(results, "a.txt", 3); // Send a Link
		await("link", () -> shadow.peekNextStartedActivity() != null);
		assertTrue(shadow.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).trim().endsWith("/docs/a.txt"));
		// This time the progress dialog is cancelled before the search screen is destroyed.
		linkAfterLeaving(results, "c.txt", 3, searchController, true);
	}

	/** Waits for the progress dialog to close, and checks that no other dialog came after it. */
	private void awaitDialogGone(String what) {
		// Must be called straight after the action that shows the progress dialog, because it
		// takes the latest dialog.
		final Dialog progress = ShadowDialog.getLatestDialog();
		await(what, () -> !progress.isShowing());
		// A later dialog, such as the app chooser, would become the latest and fail this check.
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void failedDownloadsSendAndOpenNothing() throws Exception {
		viewer("text/plain");
		openDropbox();
		awaitNames("archive", "docs", "c.txt");
		// The listing still shows c.txt, so the actions below fetch a file that no longer exists.
		new File(root, "c.txt").delete(); // gone from Dropbox since the listing
		context("c.txt", 2); // Share
		awaitDialogGone("share");
		click("c.txt");
		awaitDialogGone("open");
		// Neither share nor open may start an activity after the download fails, nor leave a copy
		// behind.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(download("c.txt").exists());

		context("c.txt", 8); // Download
		File target = tmp.newFolder("target");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(target)));
		awaitDialogGone("download");
		// The success toast must not appear, and the target folder must stay empty.
		assertFalse(ShadowToast.getTextOfLatestToast().startsWith("File Sucessfully Downloaded"));
		assertEquals(0, target.list().length);

		new File(root, "archive").delete(); // gone from Dropbox too
		click("archive");
		// Opening a folder that is gone reports the failure in a toast.
		await("listing failure shown", () -> "Unable to list folder /archive".equals(ShadowToast.getTextOfLatestToast()));

		menu(R.id.action_dropbox_search);
		DropboxSearchActivity search = Robolectric.buildActivity(DropboxSearchActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		final ListFragment results = (ListFragment) search.getSupportFragmentManager().findFragmentById(android.R.id.content);
		((SearchView) MenuItemCompat.getActionView(shadowOf(search).getOptionsMenu().findItem(R.id.search))).setQuery("a.txt", false);
		await("result", () -> names(results).equals(Arrays.asList("a.txt")));
		// The result is deleted after it was found, so opening it fails like the cases above.
		new File(root, "docs/a.txt").delete();
		results.getListView().performItemClick(null, 0, 0);
		awaitDialogGone("open result");
	}
}
