package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import static my.mobi.android.apps4u.cloudfilemanager.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.LruCache;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.squareup.picasso.Request;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.infra.caching.BitmapLruCache;

/** The rules the Drive list rests on: sort orders and filters, Google types, icons, what may be shared, reused rows, images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GDriveRulesTest {

	private static final String G = "application/vnd.google-apps.";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	private static GDriveFileItem item(String name, boolean dir, long size, long modified) {
		GDriveFileItem i = new GDriveFileItem(name, dir);
		// Id equals name, so a removal can be matched by id against a differing name.
		i.setId(name);
		i.setSize(size);
		i.setLastModified(modified);
		return i;
	}

	private static GDriveFileItem typed(String mime) {
		GDriveFileItem i = new GDriveFileItem("x", false);
		i.setMimeType(mime);
		return i;
	}

	private static String names(GDriveBaseAdapter a) {
		List<String> n = new ArrayList<String>();
		for (GDriveFileItem i : a.getAllFiles())
			n.add(i.getName());
		return n.toString();
	}

	/**
	 * File sizes 30, 10, 20 and modified times 3, 1, 2, with the folders at 4 and 5, so each order
	 * gives a distinct result.
	 */
	private final List<GDriveFileItem> items = Arrays.asList(item("beta", true, 0, 4), item("Alpha.txt", false, 30, 3),
			item("gamma.png", false, 10, 1), item("delta.doc", false, 20, 2), item("Zed", true, 0, 5));

	private GDriveFilesListAdapter sorted(int order) {
		return new GDriveFilesListAdapter(activity, new ArrayList<GDriveFileItem>(items), order, true);
	}

	@Test
	public void sortOrdersFiltersAndRemovalById() {
		// Order 0 puts folders first, then names without regard to case, so Alpha.txt comes ahead
		// of delta.doc.
		assertEquals("[beta, Zed, Alpha.txt, delta.doc, gamma.png]", names(sorted(0)));
		// Order 1 sorts by size: 10, 20, 30.
		assertEquals("[beta, Zed, gamma.png, delta.doc, Alpha.txt]", names(sorted(1)));
		// Order 2 sorts by extension: doc, png, txt.
		assertEquals("[beta, Zed, delta.doc, gamma.png, Alpha.txt]", names(sorted(2)));
		// Order 3 sorts by modified time from 1 to 5, without keeping folders first.
		assertEquals("[gamma.png, delta.doc, Alpha.txt, beta, Zed]", names(sorted(3)));
		// An unknown order leaves the list as given.
		assertEquals("[beta, Alpha.txt, gamma.png, delta.doc, Zed]", names(sorted(9)));

		GDriveFilesListAdapter a = sorted(0);
		a.showFiles();
		assertEquals("[Alpha.txt, delta.doc, gamma.png]", names(a));
		a.showFolders();
		assertEquals("[beta, Zed]", names(a));
		a.reloadToMasterList();
		// reverse flips the whole list, so the folders end up last.
		a.reverse();
		assertEquals("[gamma.png, delta.doc, Alpha.txt, Zed, beta]", names(a));
		// Both folders have size 0, and the sort keeps their reversed order: Zed before beta.
		a.sort(1);
		assertEquals("[Zed, beta, gamma.png, delta.doc, Alpha.txt]", names(a));

		GDriveFileItem renamedElsewhere = item("other name", false, 0, 0);
		renamedElsewhere.setId("delta.doc");
		a.showFiles();
		// Matched by id, and applied to the full list even while only files are shown.
		a.remove(Collections.singletonList(renamedElsewhere), true);
		a.reloadToMasterList();
		assertEquals("[beta, Zed, gamma.png, Alpha.txt]", names(a));
	}

	@Test
	public void googleTypesTheirLabelsAndIcons() {
		for (String t : new String[] {"document", "spreadsheet", "presentation", "form", "map", "sites", "video"})
			assertTrue(t, typed(G + t).isGoogleDocument());
		// The MIME type is compared without regard to case. Folders, other types and null are not
		// documents.
		assertTrue(typed("APPLICATION/VND.GOOGLE-APPS.DOCUMENT").isGoogleDocument());
		assertFalse(typed(G + "folder").isGoogleDocument());
		assertFalse(typed("application/pdf").isGoogleDocument());
		assertFalse(typed(null).isGoogleDocument());

		assertEquals("Google Docs", typed(G + "document").getGDocString());
		assertEquals("Google Sheets", typed(G + "spreadsheet").getGDocString());
		assertEquals("Google Slides", typed(G + "presentation").getGDocString());
		// A Google type without its own label falls back to "Google Document".
		assertEquals("Google Document", typed(G + "video").getGDocString());

		String[] types = {"document", "spreadsheet", "presentation", "map", "video", "form"};
		int[] icons = {R.drawable.gdrive_docs, R.drawable.gdrive_sheets, R.drawable.gdrive_ppt, R.drawable.gdrive_map_pointer,
				R.drawable.gdrive_vedio, R.drawable.gdrive};
		// Each type matches its own icon and none of the others. A form uses the generic Drive
		// icon.
		for (int i = 0; i < types.length; i++)
			for (int j = 0; j < icons.length; j++)
				assertEquals(types[i] + " / " + j, i == j,
						typed(G + types[i]).getIcon(activity).sameAs(BitmapFactory.decodeResource(activity.getResources(), icons[j])));
	}

	@Test
	public void sharingNeedsAWriterWhoMayShareAndDownloadAnUnrestrictedFile() {
		GDriveFileItem i = typed("text/plain");
		// Sharing needs both writerCanShare and a writer role, and the role is compared without
		// regard to case.
		assertFalse(i.isSharable());
		// Without labels a file can't be downloaded. Only restricted set to false allows it.
		assertFalse(i.canDownload());
		i.setWriterCanShare(true);
		i.setPermission(new Permission().setRole("reader"));
		assertFalse(i.isSharable());
		i.setPermission(new Permission().setRole("WRITER"));
		assertTrue(i.isSharable());
		i.setWriterCanShare(false);
		assertFalse(i.isSharable());

		i.setLabels(new File.Labels().setRestricted(false));
		assertTrue(i.canDownload());
		i.setLabels(new File.Labels().setRestricted(true));
		assertFalse(i.canDownload());
	}

	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static int width(View row) {
		Object icon = ((ImageView) row.findViewById(R.id.file_icon)).getDrawable();
		return icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap().getWidth() : 0;
	}

	/** Time passes: Picasso hands its results to the UI after a delay on its own looper. */
	private static boolean elapse() {
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		return true;
	}

	@Test
	public void aRecycledRowTakesNothingFromThePreviousRow() throws Exception {
		java.io.File pic = tmp.newFile("pic.png");
		java.nio.file.Files.write(pic.toPath(), png());
		GDriveFileItem image = item("pic.png", false, 1, 1), folder = item("Docs", true, 0, 1), uploading = item("up.txt", false, 1, 1);
		image.setThumbnailLink(Uri.fromFile(pic).toString());
		uploading.setIsUploading(true);
		List<GDriveFileItem> rows = new ArrayList<GDriveFileItem>(Arrays.asList(image, folder, uploading));
		GDriveFilesListAdapter a = new GDriveFilesListAdapter(activity, rows, 0, true);
		View row = a.getView(rows.indexOf(image), null, null);
		// The row is rebound to the folder while the thumbnail still loads, so the late bitmap
		// must not land in it.
		a.getView(rows.indexOf(folder), row, null); // scrolled on while the thumbnail still loads
		final View other = a.getView(rows.indexOf(image), null, null);
		final int[] n = {0};
		// After the thumbnail reaches the fresh row, ten more polls give any stale load time to
		// show.
		await("the thumbnail, and time for any other load", () -> elapse() && width(other) == 300 && ++n[0] > 10);
		assertTrue(width(row) != 300);

		((CheckBox) row.findViewById(R.id.checkbox)).setChecked(true);
		// Rebinding clears the check left from the previous row.
		a.getView(rows.indexOf(uploading), row, null);
		assertFalse(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
		row.findViewById(R.id.checkbox).performClick();
		assertTrue(folder.isChecked);
	}

	@Test
	public void aDriveImageIsDecodedAndItsConnectionReleased() throws Exception {
		MockLowLevelHttpResponse response = new MockLowLevelHttpResponse().setContent(png());
		CloudFileManagerApp app = (CloudFileManagerApp) activity.getApplication();
		// Every request gets the same PNG response from the mock transport.
		app.setDrive(new Drive.Builder(new MockHttpTransport.Builder().setLowLevelHttpResponse(response).build(), new GsonFactory(), null).build());
		Request request = new Request.Builder(Uri.parse("gdrive://image?gdrivepath=" + Uri.encode("http://drive.test/pic.png"))).build();
		Bitmap bitmap = new GDriveRequestHandler(app, new BitmapLruCache(new LruCache<String, Bitmap>(4))).load(request, 0).getBitmap();
		assertEquals(300, bitmap.getWidth());
		// The response's connection has to be released once the bitmap is read.
		assertTrue(response.isDisconnected());
	}
}
