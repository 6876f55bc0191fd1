package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import static my.mobi.android.apps4u.cloudfilemanager.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.MainActivity;
import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.gallery.GalleryActivity;
import my.mobi.android.apps4u.cloudfilemanager.model.CloudItem;
import my.mobi.android.apps4u.cloudfilemanager.service.UploadService;
import nl.changer.polypicker.ImagePickerActivity;
import standin.drive.DriveStandInServer;

/** The Drive jobs run from MainActivity's GDrive row against the Drive stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GDriveJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private DriveStandInServer server;
	private String url;
	private File root;
	private GDriveActivity activity;
	private ActivityController<MainActivity> main;

	@After
	public void stop() {
		if (server != null)
			server.stop();
	}

	/** The sidecar lines, files "path=content" (path ending in / a folder), the server started. */
	private void drive(String sidecar, String... files) throws Exception {
		root = tmp.newFolder("drive");
		for (String f : files) {
			// Limit 2 keeps any "=" inside the content. An entry without "=", such as "Docs/", is
			// a folder and never reads kv[1]. For "b.png=" the second part is empty.
			String[] kv = f.split("=", 2);
			File file = new File(root, kv[0]);
			file.getParentFile().mkdirs();
			if (kv[0].endsWith("/"))
				file.mkdirs();
			else if (kv[0].endsWith(".png"))
				ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", file);
			else
				Files.write(file.toPath(), kv[1].getBytes("UTF-8"));
		}
		// Written into the drive root itself, so it is listed beside the files, which is why its
		// name is in the trash test's final listing. Each line is id.key=value, and the id becomes
		// the Drive file id.
		Files.write(new File(root, ".drive-standin.properties").toPath(), sidecar.getBytes("UTF-8"));
		server = new DriveStandInServer(root);
		url = server.start();
		// Points the app at this server. The account is added so the account chooser has one to
		// return.
		prefs().edit().putString("drive_root_url", url).commit();
		shadowOf(AccountManager.get(app)).addAccount(new Account("jane@example.com", "com.google"));
	}

	private android.content.SharedPreferences prefs() {
		return app.getSharedPreferences(MainActivity.PREF_NAME, 0);
	}

	private ListView rows() {
		return ((ListFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.item_list)).getListView();
	}

	/** MainActivity, its GDrive row clicked, the GDriveActivity it starts. */
	private void open(String expected) {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Row 0 is the GDrive row.
		rows().performItemClick(rows().getAdapter().getView(0, null, rows()), 0, 0);
		// Built from the intent MainActivity started, so it sees the same extras.
		activity = Robolectric.buildActivity(GDriveActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		if (expected != null)
			awaitNames(expected);
	}

	/**
	 * Storing the account name first skips the account chooser that open() otherwise leaves
	 * pending.
	 */
	private void signedIn(String expected) {
		prefs().edit().putString("accountName", "jane@example.com").commit();
		open(expected);
	}

	private GDriveFilesListFragment list() {
		return (GDriveFilesListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.gdrive_container);
	}

	private static GDriveBaseAdapter adapter(ListFragment f) {
		return (GDriveBaseAdapter) f.getListAdapter();
	}

	private static String names(ListFragment f) {
		List<String> n = new ArrayList<String>();
		for (GDriveFileItem i : adapter(f).getAllFiles())
			n.add(i.getName());
		return n.toString();
	}

	/**
	 * A missing name never yields -1 here, because find throws first.
	 */
	private static int pos(ListFragment f, String name) {
		return adapter(f).getAllFiles().indexOf(find(f, name));
	}

	private static GDriveFileItem find(ListFragment f, String name) {
		for (GDriveFileItem i : adapter(f).getAllFiles())
			if (i.getName().equals(name))
				return i;
		throw new AssertionError("no " + name + " in " + names(f));
	}

	private void awaitNames(final String expected) {
		await("list " + expected, () -> list() != null && list().getListAdapter() != null && names(list()).equals(expected));
	}

	private void click(String name) {
		list().onListItemClick(list().getListView(), null, pos(list(), name), 0);
	}

	/** Long press on the row: the context menu as the fragment builds it, then the item chosen. */
	private static void context(ListFragment f, String name, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(f.getActivity());
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, pos(f, name), 0);
		menu.setCurrentMenuInfo(info);
		f.onCreateContextMenu(menu, f.getListView(), info);
		// Titles are matched by prefix and disabled items are skipped, so a title may carry a
		// suffix and a greyed-out action fails the test instead of running.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().startsWith(title) && menu.getItem(i).isEnabled()) {
				f.onContextItemSelected(menu.getItem(i));
				return;
			}
		fail("no " + title + " for " + name);
	}

	private void menu(int id) {
		list().onOptionsItemSelected(new RoboMenuItem(id));
	}

	private void tick(String name) {
		((CheckBox) adapter(list()).getView(pos(list(), name), null, list().getListView()).findViewById(R.id.checkbox)).setChecked(true);
	}

	private void section(int row) {
		ListView panel = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.gdrive_left_panel)).getListView();
		// Left panel rows: 0 My Drive, 1 Shared with me, 2 Starred, 3 the trashed files.
		panel.performItemClick(null, row, row);
	}

	private static AlertDialog dialog() {
		// ProgressDialog is itself an AlertDialog, so the progress shown during a job would
		// otherwise be taken for the dialog asked for.
		await("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void positive(String text) {
		AlertDialog d = dialog();
		if (text != null)
			((EditText) d.findViewById(R.id.InputEditText)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static Intent started(final Activity a) {
		// One-element array, because the lambda cannot assign a local.
		final Intent[] i = new Intent[1];
		await("an activity started", () -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		return i[0];
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private Properties sidecar() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(root, ".drive-standin.properties"))) {
			p.load(in);
		}
		return p;
	}

	private File local(String name, String content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	private File downloaded(String name) {
		// Open and Share download into the public Download folder.
		return new File(android.os.Environment.getExternalStorageDirectory(), "Download/" + name);
	}

	/** True once a request waits for the stand-in, which answers one at a time under its own lock. */
	private static boolean waiting() {
		// Only a thread BLOCKED with a server frame on top counts, so a request still being built
		// or one already being answered does not.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			if (t.getKey().getState() == Thread.State.BLOCKED && t.getValue().length > 0
					&& t.getValue()[0].getClassName().equals(DriveStandInServer.class.getName()))
				return true;
		return false;
	}

	private static void handles(String action, String type, String pkg) throws Exception {
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
		IntentFilter filter = new IntentFilter(action, type);
		filter.addDataScheme("file");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, filter);
	}

	@Test
	public void chooseAccountThenBrowseMyDrive() throws Exception {
		List<String> files = new ArrayList<String>(Arrays.asList("Docs/a.txt=aaaa", "Docs/Sub/", "b.png=", "c.txt=c"));
		for (int i = 0; i < 101; i++)
			files.add("Docs/Sub/" + i + ".txt=" + i); // more than one page of a listing
		drive("", files.toArray(new String[0]));
		open(null);
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "jane@example.com"));
		assertEquals("jane@example.com", prefs().getString("accountName", null));
		awaitNames("[Docs, b.png, c.txt]");
		// Pausing and resuming MainActivity makes the GDrive row show the chosen account.
		main.pause().resume();
		assertEquals("jane@example.com", ((CloudItem) rows().getAdapter().getItem(0)).getDesc());

		click("Docs");
		awaitNames("[Sub, a.txt]");
		assertEquals("Docs", activity.getCurrentPath());
		click("Sub");
		// 101 rows means the second page was fetched and appended to the first.
		await("both pages", () -> adapter(list()).getCount() == 101);
		activity.onBackPressed();
		awaitNames("[Sub, a.txt]");
		activity.onBackPressed();
		awaitNames("[Docs, b.png, c.txt]");
		assertEquals("My Drive", activity.getCurrentPath());

		Files.write(new File(root, "d.txt").toPath(), "ddddd".getBytes());
		menu(R.id.action_refresh);
		awaitNames("[Docs, b.png, c.txt, d.txt]");
		menu(R.id.files);
		assertEquals("[b.png, c.txt, d.txt]", names(list()));
		menu(R.id.folders);
		assertEquals("[Docs]", names(list()));
		menu(R.id.all);
		menu(R.id.action_sort_files);
		// Entry 1 orders files by size after the folders: c.txt at 1 byte, d.txt at 5, then the
		// image.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("[Docs, c.txt, d.txt, b.png]", names(list()));
		activity.onBackPressed();
		// Back from My Drive's root leaves the screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sharedStarredAndTrashSections() throws Exception {
		// Ids S, D and T: shared.txt is also shared, Docs is starred, and old.txt is trashed and
		// so left out of My Drive.
		drive("S.path=shared.txt\nS.shared=true\nD.path=Docs\nD.starred=true\nT.path=old.txt\nT.trashed=true\n",
				"Docs/a.txt=a", "Docs/Alpha/Beta/b.txt=b", "shared.txt=s", "old.txt=o", "plain.txt=p");
		signedIn("[Docs, plain.txt, shared.txt]");
		section(1);
		awaitNames("[shared.txt]");
		assertEquals("Shared with me", activity.getCurrentPath());
		section(2);
		awaitNames("[Docs]");
		click("Docs");
		awaitNames("[Alpha, a.txt]");
		click("Alpha");
		awaitNames("[Beta]");
		click("Beta");
		awaitNames("[b.txt]");
		activity.onBackPressed(); // a folder inside the section lists that folder, not the section
		awaitNames("[Beta]");
		assertEquals("Alpha", activity.getCurrentPath());
		Files.write(new File(root, "Docs/Alpha/c.txt").toPath(), "c".getBytes());
		menu(R.id.action_refresh);
		awaitNames("[Beta, c.txt]");
		activity.onBackPressed();
		awaitNames("[Alpha, a.txt]");
		activity.onBackPressed();
		awaitNames("[Docs]");
		assertEquals("Starred", activity.getCurrentPath());
		menu(R.id.action_refresh);
		// Captured now, because the refresh's progress dialog must be dismissed when the section
		// changes before the listing comes back.
		AlertDialog refreshing = ShadowAlertDialog.getLatestAlertDialog();
		section(3); // left before the refreshed listing arrives
		// Runs the fragment swap at once instead of on a later loop.
		activity.getSupportFragmentManager().executePendingTransactions();
		awaitNames("[old.txt]");
		assertFalse(refreshing.isShowing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** Time passes: Picasso hands its results to the UI after a delay on its own looper. */
	private static boolean elapse() {
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		return true;
	}

	@Test
	public void thumbnailsAndGalleryImagesThroughTheGDriveHandler() throws Exception {
		drive("", "c.txt=c", "pic.png=");
		signedIn("[c.txt, pic.png]");
		final ImageView icon = (ImageView) adapter(list()).getView(1, null, list().getListView()).findViewById(R.id.file_icon);
		// Each poll lets the main looper run. The list thumbnail is 220 wide and the full image
		// 300, so the two loads are told apart.
		await("thumbnail", () -> elapse() && icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 220);

		click("pic.png");
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("remote", intent.getStringExtra("PATH_TYPE"));
		final GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		await("full image", () -> {
			ImageView v = (ImageView) gallery.findViewById(R.id.image);
			return elapse() && v != null && v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 300;
		});
		File cache = ((CloudFileManagerApp) app).getDiskCacheDir(app, "images_cache");
		// The full image must also reach the disk cache directory.
		await("disk cache entry", () -> cache.list().length > 1);
	}

	@Test
	public void openDocumentApkAndOtherFiles() throws Exception {
		// A Google document opens as its web link by id G instead of being downloaded.
		drive("G.path=Notes\nG.mime=application/vnd.google-apps.document\n", "Notes=", "app.apk=APK", "c.txt=hello");
		signedIn("[app.apk, c.txt, Notes]");
		click("Notes");
		assertEquals("https://docs.google.com/file/d/G", started(activity).getDataString());

		// A file-scheme text/plain viewer is registered so opening c.txt has an app to resolve to.
		handles(Intent.ACTION_VIEW, "text/plain", "viewer.app");
		click("c.txt");
		shadowOf(dialog()).clickOnItem(0);
		Intent view = started(activity);
		assertEquals("viewer.app", view.getComponent().getPackageName());
		// The viewer gets the downloaded local copy.
		assertEquals(Uri.fromFile(downloaded("c.txt")), view.getData());
		assertEquals("hello", read(downloaded("c.txt")));

		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		handles(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "installer.app");
		context(list(), "app.apk", "Open With");
		Intent install = started(activity);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at a local copy holding the apk's bytes.
		assertEquals("APK", read(new File(install.getData().getPath())));
	}

	@Test
	public void shareSendLinkDownloadToFolderAndDetails() throws Exception {
		// Id C fixes both the link and the path shown in Details.
		drive("C.path=c.txt\n", "c.txt=hello");
		signedIn("[c.txt]");
		context(list(), "c.txt", "Share");
		Intent send = started(activity);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(downloaded("c.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("hello", read(downloaded("c.txt")));

		context(list(), "c.txt", "Send a Link");
		// The link is the server URL plus download/<id>?export=download, wrapped in newlines.
		assertEquals("\n" + url + "download/C?export=download\n", started(activity).getStringExtra(Intent.EXTRA_TEXT));

		context(list(), "c.txt", "Download");
		File dest = tmp.newFolder("dest");
		// Download first asks for a target folder, and the result names dest.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(dest)));
		// 5 bytes, the length of "hello".
		await("downloaded to the folder", () -> new File(dest, "c.txt").length() == 5);

		context(list(), "c.txt", "Details");
		AlertDialog details = dialog();
		assertEquals("c.txt", ((TextView) details.findViewById(R.id.NameTextView)).getText().toString());
		assertEquals("text/plain", ((TextView) details.findViewById(R.id.TypeTextView)).getText().toString());
		// The path field shows the file id, not a folder path.
		assertEquals("C", ((TextView) details.findViewById(R.id.PathTextView)).getText().toString());
	}

	@Test
	public void removeRenameCopyPasteAndNewFolder() throws Exception {
		drive("E.path=e.txt\nF.path=f.txt\n", "Docs/", "c.txt=c", "e.txt=e", "f.txt=f");
		// With confirmation on, Remove opens a dialog that positive(null) accepts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("delete_confirmation", true).commit();
		signedIn("[Docs, c.txt, e.txt, f.txt]");
		context(list(), "e.txt", "Remove");
		positive(null);
		awaitNames("[Docs, c.txt, f.txt]");
		tick("f.txt");
		menu(R.id.action_remove);
		positive(null);
		awaitNames("[Docs, c.txt]");
		// Remove moves files to the trash: they stay on disk and only their trashed flags are set,
		// hence the ids E and F in the sidecar.
		assertEquals("true", sidecar().getProperty("E.trashed"));
		assertEquals("true", sidecar().getProperty("F.trashed"));

		context(list(), "c.txt", "Rename");
		positive("r.txt");
		awaitNames("[Docs, r.txt]");
		assertEquals("c", read(new File(root, "r.txt")));

		context(list(), "r.txt", "Copy");
		// Paste on a folder row copies into that folder.
		context(list(), "Docs", "Paste");
		await("pasted", () -> new File(root, "Docs/r.txt").exists());
		context(list(), "r.txt", "Copy");
		click("Docs");
		awaitNames("[r.txt]");
		menu(R.id.action_paste);
		// A second paste into a folder that already holds r.txt takes the name "r (1).txt".
		awaitNames("[r (1).txt, r.txt]");

		menu(R.id.action_new_folder);
		positive("New");
		awaitNames("[New, r (1).txt, r.txt]");
		assertTrue(new File(root, "Docs/New").isDirectory());
	}

	@Test
	public void trashDeleteForeverRestoreAndEmpty() throws Exception {
		StringBuilder s = new StringBuilder();
		// Five trashed files with ids a to e, beside keep.txt.
		for (String id : new String[] {"a", "b", "c", "d", "e"})
			s.append(id).append(".path=").append(id).append(".txt\n").append(id).append(".trashed=true\n");
		drive(s.toString(), "a.txt=a", "b.txt=b", "c.txt=c", "d.txt=d", "e.txt=e", "keep.txt=k");
		signedIn("[keep.txt]");
		section(3);
		awaitNames("[a.txt, b.txt, c.txt, d.txt, e.txt]");
		context(list(), "a.txt", "Delete forever");
		awaitNames("[b.txt, c.txt, d.txt, e.txt]");
		// Delete forever removes the file itself.
		assertFalse(new File(root, "a.txt").exists());
		context(list(), "b.txt", "Restore");
		awaitNames("[c.txt, d.txt, e.txt]");
		tick("c.txt");
		tick("d.txt");
		menu(R.id.action_restore);
		awaitNames("[e.txt]");
		// Restore removes the trashed flag entirely instead of setting it false.
		assertNull(sidecar().getProperty("b.trashed"));
		assertNull(sidecar().getProperty("d.trashed"));
		menu(R.id.action_empty_trash);
		awaitNames("[]");
		assertFalse(new File(root, "e.txt").exists());
		// Only a and e are gone. Restored files stay, and the sidecar file is listed too.
		assertEquals(Arrays.asList(".drive-standin.properties", "b.txt", "c.txt", "d.txt", "keep.txt"), sorted(root.list()));
	}

	private static List<String> sorted(String[] names) {
		List<String> l = new ArrayList<String>(Arrays.asList(names));
		Collections.sort(l);
		return l;
	}

	@Test
	public void uploadSeveralFilesThroughUploadService() throws Exception {
		drive("", "c.txt=c");
		signedIn("[c.txt]");
		menu(R.id.action_upload_file);
		shadowOf(dialog()).clickOnItem(0);
		// Two clip items make a multi-file pick, which goes to UploadService.
		ClipData clip = new ClipData("Paths", new String[0], new ClipData.Item(Uri.fromFile(local("u1.txt", "one"))));
		clip.addItem(new ClipData.Item(Uri.fromFile(local("u2.txt", "two"))));
		Intent picked = new Intent().putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
		picked.setClipData(clip);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
		// Rows for pending uploads sit at the top while uploading, the last picked first.
		assertEquals("[u2.txt, u1.txt, c.txt]", names(list()));
		TextView size = (TextView) adapter(list()).getView(0, null, list().getListView()).findViewById(R.id.file_size);
		assertEquals("Uploading...", size.getText().toString());

		// Robolectric does not run the started service, so it is created and started here by hand.
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
		// Once uploaded, the list is reloaded in name order.
		awaitNames("[c.txt, u1.txt, u2.txt]");
		assertEquals("two", read(new File(root, "u2.txt")));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(app.getString(R.string.upload_success),
				shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText().toString());
	}

	@Test
	public void uploadOneFileAndPickedImagesThroughUploader() throws Exception {
		drive("", "c.txt=c");
		signedIn("[c.txt]");
		menu(R.id.action_upload_file);
		shadowOf(dialog()).clickOnItem(0);
		// A single picked file comes back as data, not clip data, and uploads without
		// UploadService being started.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(local("u1.txt", "one"))));
		awaitNames("[c.txt, u1.txt]");

		menu(R.id.action_upload_file);
		// Entry 1 opens the image picker.
		shadowOf(dialog()).clickOnItem(1);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
		Parcelable[] uris = {Uri.fromFile(local("p1.jpg", "1")), Uri.fromFile(local("p2.jpg", "22"))};
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(ImagePickerActivity.EXTRA_IMAGE_URIS, uris));
		awaitNames("[c.txt, p1.jpg, p2.jpg, u1.txt]");
		assertEquals("22", read(new File(root, "p2.jpg")));
	}

	@Test
	public void shareSelectedFilesWithTheContentsOfSelectedFolders() throws Exception {
		drive("", "Docs/a.txt=a", "Docs/Sub/s.txt=s", "c.txt=c", "d.txt=d");
		signedIn("[Docs, c.txt, d.txt]");
		// A ticked folder shares its files, subfolders included: a from Docs and s from Docs/Sub,
		// plus c.
		tick("Docs");
		tick("c.txt");
		menu(R.id.action_share);
		Intent send = started(activity);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		List<String> sent = new ArrayList<String>();
		for (Uri u : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM))
			sent.add(read(new File(u.getPath())));
		Collections.sort(sent);
		assertEquals("[a, c, s]", sent.toString());

		adapter(list()).setSelectNone();
		new File(root, "d.txt").delete(); // the batch's last file fails to download
		tick("d.txt");
		final AlertDialog processing;
		// Holding the server's monitor stalls its request handling, so the download stays
		// outstanding while the section changes. The share dialog must still end up closed.
		synchronized (server) {
			menu(R.id.action_share);
			processing = ShadowAlertDialog.getLatestAlertDialog();
			// Without first waiting for a blocked request thread, the section could change before
			// the download is even sent.
			await("the download asked for", GDriveJobsTest::waiting);
			section(1); // left while the download waits
			activity.getSupportFragmentManager().executePendingTransactions();
		}
		await("the share dialog closed", () -> !processing.isShowing());
	}

	@Test
	public void searchAsYouTypeThenOpenShareAndSendALink() throws Exception {
		drive("G.path=Report\nG.mime=application/vnd.google-apps.document\nR.path=Docs/report.txt\n",
				"Docs/report.txt=r", "Report=", "other.txt=o");
		signedIn("[Docs, other.txt, Report]");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_gdrive_search));
		ActivityController<GDriveSearchActivity> screen = Robolectric.buildActivity(GDriveSearchActivity.class, started(activity)).setup();
		GDriveSearchActivity search = screen.get();
		final GDriveSearchFragment f = (GDriveSearchFragment) search.getSupportFragmentManager().findFragmentById(android.R.id.content);
		MenuItem item = shadowOf(search).getOptionsMenu().findItem(R.id.search);
		((android.support.v7.widget.SearchView) android.support.v4.view.MenuItemCompat.getActionView(item)).setQuery("REP", false);
		await("results", () -> adapter(f).getCount() == 2);
		f.onListItemClick(f.getListView(), null, pos(f, "Report"), 0);
		assertEquals("https://docs.google.com/file/d/G", started(search).getDataString());
		context(f, "report.txt", "Share");
		assertEquals(Uri.fromFile(downloaded("report.txt")), started(search).getParcelableExtra(Intent.EXTRA_STREAM));
		context(f, "report.txt", "Send a Link");
		assertEquals("\n" + url + "download/R?export=download\n", started(search).getStringExtra(Intent.EXTRA_TEXT));

		final AlertDialog creating;
		// Leaving the screen here stalls the request the same way the share test does.
		synchronized (server) { // the link request waits for the stand-in until the screen is left
			context(f, "report.txt", "Send a Link");
			creating = ShadowAlertDialog.getLatestAlertDialog();
			// The screen is destroyed while the link request is held, and the dialog must still
			// close.
			screen.pause().stop().destroy();
		}
		await("the link dialog closed", () -> !creating.isShowing());
	}

	@Test
	public void aFailedDriveCallLeavesTheItemsListed() throws Exception {
		drive("T.path=old.txt\nT.trashed=true\n", "c.txt=c", "old.txt=o");
		signedIn("[c.txt]");
		section(3);
		awaitNames("[old.txt]");
		// Stopped and nulled so @After does not stop it twice. Every later call fails.
		server.stop();
		server = null;
		context(list(), "old.txt", "Delete forever");
		// The latest dialog here is the job's progress dialog, which has to close even when the
		// call fails.
		await("delete done", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		context(list(), "old.txt", "Restore");
		await("restore done", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// A failed delete or restore leaves the item listed.
		assertEquals("[old.txt]", names(list()));

		section(0); // My Drive's root can't be listed, so no folder is open
		await("the listing failure shown", () -> "Unable to list files".equals(ShadowToast.getTextOfLatestToast()));
		menu(R.id.action_new_folder);
		positive("New");
		await("the folder failure shown", () -> "Unable to create folder New".equals(ShadowToast.getTextOfLatestToast()));
	}
}
