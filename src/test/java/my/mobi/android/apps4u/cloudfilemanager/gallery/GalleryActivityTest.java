package my.mobi.android.apps4u.cloudfilemanager.gallery;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;

import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.TestSupport;
import my.mobi.android.apps4u.cloudfilemanager.dropbox.DropboxActivity;
import my.mobi.android.apps4u.cloudfilemanager.filebrowser.FileBrowserActivity;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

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
		for (int i = 0; list.getListAdapter() != null && i < list.getListAdapter().getCount(); i++) {
			if (((File) list.getListAdapter().getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static GalleryActivity openGallery(IntentForResult started) {
		assertEquals(GalleryActivity.class.getName(), started.intent.getComponent().getClassName());
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // layout and the action bar menu
		return gallery;
	}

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
		File notes = write(pics, "notes.txt", "not an image");
		FileBrowserActivity browser = Robolectric
				.buildActivity(FileBrowserActivity.class, new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class))
				.setup().get();
		click(browser, android.R.id.content, "pics");
		click(browser, android.R.id.content, "b.png");
		IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
		GalleryActivity gallery = openGallery(started);
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		assertEquals("b.png", gallery.getTitle().toString());
		assertEquals("2 of 3", shownLabel(pager));

		pager.setCurrentItem(2, false); // swipe to the last image
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("c.png", gallery.getTitle().toString());
		assertEquals("3 of 3", shownLabel(pager));
		Intent share = ActivityChooserModel.get(gallery, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(c), share.getParcelableExtra(Intent.EXTRA_STREAM));

		shadowOf(gallery).clickMenuItem(R.id.gallery_item_delete);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(2, pager.getAdapter().getCount());
		for (int i = 0; i < 3; i++) { // the last Delete finds no image left
			shadowOf(gallery).clickMenuItem(R.id.gallery_item_delete);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		assertEquals(0, pager.getAdapter().getCount());
		gallery.onBackPressed();
		assertTrue(gallery.isFinishing());
		shadowOf(browser).receiveResult(started.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		TestSupport.await("all deleted", () -> !c.exists() && !new File(pics, "a.png").exists() && !new File(pics, "b.png").exists());
		assertTrue(notes.exists());
	}

	@Test
	public void dropboxImageDownloadsToTheFolderPicked() throws Exception {
		File dropbox = tmp.newFolder("dropbox");
		System.setProperty("dropbox.root", dropbox.getAbsolutePath());
		write(new File(dropbox, "holiday"), "beach.jpg", "the beach");
		RuntimeEnvironment.getApplication().getSharedPreferences("cfm", 0).edit().putString("ACCESS_KEY", "oauth2:")
				.putString("ACCESS_SECRET", "token").commit();
		DropboxActivity db = Robolectric
				.buildActivity(DropboxActivity.class, new Intent(RuntimeEnvironment.getApplication(), DropboxActivity.class))
				.setup().get();
		click(db, R.id.dropbox_container, "holiday");
		click(db, R.id.dropbox_container, "beach.jpg");
		GalleryActivity gallery = openGallery(shadowOf(db).getNextStartedActivityForResult());

		shadowOf(gallery).clickMenuItem(R.id.gallery_item_download);
		IntentForResult picker = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals("com.nononsenseapps.filepicker.FilePickerActivity", picker.intent.getComponent().getClassName());
		File target = tmp.newFolder("downloads");
		shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
		final File got = new File(target, "beach.jpg");
		TestSupport.await("beach.jpg downloaded", () -> got.exists() && got.length() == 9);
		assertEquals("the beach", new String(Files.readAllBytes(got.toPath()), "UTF-8"));
	}
}
