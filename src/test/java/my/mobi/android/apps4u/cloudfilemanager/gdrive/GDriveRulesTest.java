package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.R;

/** The rules the Drive list rests on: sort orders and filters, Google types, icons, what may be shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GDriveRulesTest {

	private static final String G = "application/vnd.google-apps.";
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	private static GDriveFileItem item(String name, boolean dir, long size, long modified) {
		GDriveFileItem i = new GDriveFileItem(name, dir);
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

	private final List<GDriveFileItem> items = Arrays.asList(item("beta", true, 0, 4), item("Alpha.txt", false, 30, 3),
			item("gamma.png", false, 10, 1), item("delta.doc", false, 20, 2), item("Zed", true, 0, 5));

	private GDriveFilesListAdapter sorted(int order) {
		return new GDriveFilesListAdapter(activity, new ArrayList<GDriveFileItem>(items), order, true);
	}

	@Test
	public void sortOrdersFiltersAndRemovalById() {
		assertEquals("[beta, Zed, Alpha.txt, delta.doc, gamma.png]", names(sorted(0)));
		assertEquals("[beta, Zed, gamma.png, delta.doc, Alpha.txt]", names(sorted(1)));
		assertEquals("[beta, Zed, delta.doc, gamma.png, Alpha.txt]", names(sorted(2)));
		assertEquals("[gamma.png, delta.doc, Alpha.txt, beta, Zed]", names(sorted(3)));
		assertEquals("[beta, Alpha.txt, gamma.png, delta.doc, Zed]", names(sorted(9)));

		GDriveFilesListAdapter a = sorted(0);
		a.showFiles();
		assertEquals("[Alpha.txt, delta.doc, gamma.png]", names(a));
		a.showFolders();
		assertEquals("[beta, Zed]", names(a));
		a.reloadToMasterList();
		a.reverse();
		assertEquals("[gamma.png, delta.doc, Alpha.txt, Zed, beta]", names(a));
		a.sort(1);
		assertEquals("[Zed, beta, gamma.png, delta.doc, Alpha.txt]", names(a));

		GDriveFileItem renamedElsewhere = item("other name", false, 0, 0);
		renamedElsewhere.setId("delta.doc");
		a.showFiles();
		a.remove(Collections.singletonList(renamedElsewhere), true);
		a.reloadToMasterList();
		assertEquals("[beta, Zed, gamma.png, Alpha.txt]", names(a));
	}

	@Test
	public void googleTypesTheirLabelsAndIcons() {
		for (String t : new String[] {"document", "spreadsheet", "presentation", "form", "map", "sites", "video"})
			assertTrue(t, typed(G + t).isGoogleDocument());
		assertTrue(typed("APPLICATION/VND.GOOGLE-APPS.DOCUMENT").isGoogleDocument());
		assertFalse(typed(G + "folder").isGoogleDocument());
		assertFalse(typed("application/pdf").isGoogleDocument());
		assertFalse(typed(null).isGoogleDocument());

		assertEquals("Google Docs", typed(G + "document").getGDocString());
		assertEquals("Google Sheets", typed(G + "spreadsheet").getGDocString());
		assertEquals("Google Slides", typed(G + "presentation").getGDocString());
		assertEquals("Google Document", typed(G + "video").getGDocString());

		String[] types = {"document", "spreadsheet", "presentation", "map", "video", "form"};
		int[] icons = {R.drawable.gdrive_docs, R.drawable.gdrive_sheets, R.drawable.gdrive_ppt, R.drawable.gdrive_map_pointer,
				R.drawable.gdrive_vedio, R.drawable.gdrive};
		for (int i = 0; i < types.length; i++)
			for (int j = 0; j < icons.length; j++)
				assertEquals(types[i] + " / " + j, i == j,
						typed(G + types[i]).getIcon(activity).sameAs(BitmapFactory.decodeResource(activity.getResources(), icons[j])));
	}

	@Test
	public void sharingNeedsAWriterWhoMayShareAndDownloadAnUnrestrictedFile() {
		GDriveFileItem i = typed("text/plain");
		assertFalse(i.isSharable());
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
}
