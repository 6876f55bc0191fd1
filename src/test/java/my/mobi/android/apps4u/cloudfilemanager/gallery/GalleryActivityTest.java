/*
 * Exercises the image gallery opened from the local browser and from the Dropbox screen, by
 * building the activities through Robolectric and idling the main looper so pages and menu items
 * exist. The local test pages through the images, checks the share intent, deletes through the
 * menu and hands the result back so the browser removes the files. The Dropbox tests download into
 * a folder picked through the file picker, and one lets a download fail on a FIFO after the
 * gallery is destroyed. The last test covers a gallery fed from ImageSingleton and a GalleryItem
 * serialization round trip.
 */
package my.mobi.android.apps4u.cloudfilemanager.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.internal.widget.ActivityChooserModel;
import android.support.v7.widget.ShareActionProvider;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.TestSupport;
import my.mobi.android.apps4u.cloudfilemanager.dropbox.DropboxActivity;
import my.mobi.android.apps4u.cloudfilemanager.filebrowser.FileBrowserActivity;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

	/**
	 * A fresh temporary folder per test holds the Dropbox root and the download targets.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File write(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, name))) {
			w.write(text);
		}
		return new File(dir, name);
	}

	/** Waits for the activity's list, then clicks the row of that name as the user does. */
	private static void click(FragmentActivity activity, int container, final String name) {
		final ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(container);
		TestSupport.await(name + " listed", () -> position(list, name) >= 0);
		list.getListView().performItemClick(null, position(list, name), 0);
	}

	private static int position(ListFragment list, String name) {
		// A null adapter means the folder has not been listed yet, which also yields -1.
		for (int i = 0; list.getListAdapter() != null && i < list.getListAdapter().getCount(); i++) {
			if (((File) list.getListAdapter().getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Checks that the started intent targets the gallery, builds it from that intent, and runs the
	 * main looper for 200 ms so the pager and the action bar menu exist.
	 */
	private static GalleryActivity openGallery(IntentForResult started) {
		assertEquals(GalleryActivity.class.getName(), started.intent.getComponent().getClassName());
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // layout and the action bar menu
		return gallery;
	}

	/**
	 * The page whose left edge equals the pager's scroll offset is the one on screen; null means
	 * no page lines up.
	 */
	private static String shownLabel(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return ((TextView) pager.getChildAt(i).findViewById(R.id.image_mover)).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void localGallerySwipesSharesAndDeletesThroughTheList() throws Exception {
		File pics = new File(Environment.getExternalStorageDirectory(), "pics");
		write(pics, "a.png", "a");
		write(pics, "b.png", "b");
		File c = write(pics, "c.png", "c");
		// notes.txt is not an image, so the gallery holds three pages and b.png shows as 2 of 3.
		File notes = write(pics, "notes.txt", "not an image");
		FileBrowserActivity browser = Robolectric
				.buildActivity(FileBrowserActivity.class, new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class))
				.setup().get();
		click(browser, android.R.id.content, "pics");
		click(browser, android.R.id.content, "b.png");
		// The browser starts the gallery for a result, which is later fed back to it.
		IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
		GalleryActivity gallery = openGallery(started);
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		assertEquals("b.png", gallery.getTitle().toString());
		assertEquals("2 of 3", shownLabel(pager));

		// Index 2 is the third image, c.png; without smooth scrolling the move lands at once.
		pager.setCurrentItem(2, false); // swipe to the last image
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("c.png", gallery.getTitle().toString());
		assertEquals("3 of 3", shownLabel(pager));
		// The share action provider's intent follows the current page, here c.png.
		Intent share = ActivityChooserModel.get(gallery, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(c), share.getParcelableExtra(Intent.EXTRA_STREAM));

		shadowOf(gallery).clickMenuItem(R.id.gallery_item_delete);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(2, pager.getAdapter().getCount());
		// Three further deletes leave zero images: two remove a.png and b.png, and the third finds
		// nothing.
		for (int i = 0; i < 3; i++) { // the last Delete finds no image left
			shadowOf(gallery).clickMenuItem(R.id.gallery_item_delete);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		assertEquals(0, pager.getAdapter().getCount());
		gallery.onBackPressed();
		assertTrue(gallery.isFinishing());
		// The gallery's result code and data go back to the browser, which removes the three
		// deleted images in the background and leaves notes.txt alone.
		shadowOf(browser).receiveResult(started.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		TestSupport.await("all deleted", () -> !c.exists() && !new File(pics, "a.png").exists() && !new File(pics, "b.png").exists());
		assertTrue(notes.exists());
	}

	/** Signed in to the Dropbox stand-in, the image holiday/name tapped: the gallery it asks for. */
	private IntentForResult dropboxImage(String name, String content) throws Exception {
		// The folder path is passed through the dropbox.root property, and the image is written
		// under holiday in it.
		File dropbox = tmp.newFolder("dropbox");
		System.setProperty("dropbox.root", dropbox.getAbsolutePath());
		write(new File(dropbox, "holiday"), name, content);
		// The stored access key and secret let the Dropbox screen open without a sign-in step.
		RuntimeEnvironment.getApplication().getSharedPreferences("cfm", 0).edit().putString("ACCESS_KEY", "oauth2:")
				.putString("ACCESS_SECRET", "token").commit();
		DropboxActivity db = Robolectric
				.buildActivity(DropboxActivity.class, new Intent(RuntimeEnvironment.getApplication(), DropboxActivity.class))
				.setup().get();
		click(db, R.id.dropbox_container, "holiday");
		click(db, R.id.dropbox_container, name);
		return shadowOf(db).getNextStartedActivityForResult();
	}

	@Test
	public void dropboxImageDownloadsToTheFolderPicked() throws Exception {
		GalleryActivity gallery = openGallery(dropboxImage("beach.jpg", "the beach"));

		shadowOf(gallery).clickMenuItem(R.id.gallery_item_download);
		IntentForResult picker = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals("com.nononsenseapps.filepicker.FilePickerActivity", picker.intent.getComponent().getClassName());
		File target = tmp.newFolder("downloads");
		shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
		final File got = new File(target, "beach.jpg");
		// The await also checks the length, 9 bytes for "the beach", so it does not pass on a file
		// that is only partly written.
		TestSupport.await("beach.jpg downloaded", () -> got.exists() && got.length() == 9);
		assertEquals("the beach", new String(Files.readAllBytes(got.toPath()), "UTF-8"));

		// After the only image is deleted, Download starts no picker.
		shadowOf(gallery).clickMenuItem(R.id.gallery_item_delete);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		shadowOf(gallery).clickMenuItem(R.id.gallery_item_download); // no image left to download
		assertNull(shadowOf(gallery).getNextStartedActivityForResult());
	}

	@Test
	public void dropboxDownloadFailingAfterTheGalleryClosedIsDropped() throws Exception {
		// 1 << 20 gives 1,048,576 characters.
		char[] big = new char[1 << 20]; // more than a pipe holds
		Arrays.fill(big, 'x');
		ActivityController<GalleryActivity> controller = Robolectric
				.buildActivity(GalleryActivity.class, dropboxImage("big.jpg", new String(big)).intent).setup();
		GalleryActivity gallery = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		shadowOf(gallery).clickMenuItem(R.id.gallery_item_download);
		IntentForResult picker = shadowOf(gallery).getNextStartedActivityForResult();
		// The target is a pipe: the download waits on it while the gallery closes, then its
		// reader goes away unread and the download fails.
		File target = tmp.newFolder("downloads");
		final File pipe = new File(target, "big.jpg");
		// mkfifo must exit with 0, so the host needs that tool for this test to run.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
		final Thread[] worker = new Thread[1];
		// The worker is found by its stack: it is blocked in FileOutputStream.open inside
		// DropboxUtils.downloadFile, waiting for a reader on the FIFO.
		TestSupport.await("the download waiting on the pipe", () -> {
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				String trace = Arrays.toString(e.getValue());
				if (trace.contains("DropboxUtils.downloadFile") && trace.contains("FileOutputStream.open")) {
					worker[0] = e.getKey();
				}
			}
			return worker[0] != null;
		});
		final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		// Any exception escaping the worker is recorded, so the final check sees crashes that
		// would otherwise only show in the log.
		worker[0].setUncaughtExceptionHandler((t, e) -> crashes.add(e));
		// The gallery is destroyed while the worker is still blocked, so the failure arrives after
		// the activity has gone.
		controller.pause().stop().destroy();
		// Opening the FIFO for reading lets the worker's open return, and closing it at once
		// leaves the download writing into a pipe with no reader.
		new FileInputStream(pipe).close();
		// Within 15 s the worker must have ended, with no file left at the target and no uncaught
		// exception.
		worker[0].join(15000);
		assertFalse(worker[0].isAlive());
		assertFalse(pipe.exists());
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	public void galleryWithoutAPathTypeShowsLocalImagesAndItemsKeepTheirType() throws Exception {
		File a = write(tmp.newFolder("pics"), "a.png", "a");
		// ImageSingleton is a shared instance, so it is reset before this test adds its single
		// item.
		ImageSingleton.getInstance().reset();
		ImageSingleton.getInstance().addItem(new GalleryItem(Uri.fromFile(a).toString(), "a.png"));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				GalleryActivity.class).putExtra(ImagePagerFragment.FILE_POSITION, 0)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("a.png", gallery.getTitle().toString());
		assertEquals("1 of 1", shownLabel((ViewPager) gallery.findViewById(R.id.pager)));

		// A type 1 item is written and read back through Java serialization, and must keep its
		// type and stay equal to the original.
		GalleryItem drive = new GalleryItem("folder/d.jpg", "d.jpg"); // as a deleted Drive image is handed back
		drive.setType(1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(drive);
		}
		GalleryItem back = (GalleryItem) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(1, back.getType());
		assertEquals(drive, back);
	}
}
