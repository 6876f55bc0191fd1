/*
 * Checks list and file rules one at a time: the adapter's sort orders, extracting a hand-built
 * tar, size strings, and the recursive file listing. listSortOrders hands the adapter File items
 * directly, with no screen involved. The tar test writes ustar headers byte by byte, so the
 * extractor sees regular files, a directory, a pax header, a link and an old-style entry. It then
 * extracts through the browser's context menu and checks which entries became files.
 */
package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

import static my.mobi.android.apps4u.cloudfilemanager.filebrowser.LocalBrowser.*;
import static org.junit.Assert.*;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileItem;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import my.mobi.android.apps4u.cloudfilemanager.TestSupport;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;

@RunWith(RobolectricTestRunner.class)
public class LocalRulesTest {

	/**
	 * Builds an adapter with the given order over a new copy of the items, so each order starts
	 * from the same input order, and returns the names in the order the adapter holds them.
	 */
	private static List<String> order(Activity activity, List<FileItem> items, int order) {
		FilesListAdapter adapter = new FilesListAdapter(activity, null, new ArrayList<FileItem>(items), order);
		List<String> names = new ArrayList<String>();
		for (FileItem item : adapter.getAllFiles()) {
			names.add(item.getName());
		}
		return names;
	}

	@Test
	public void listSortOrders() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<FileItem> items = new ArrayList<FileItem>();
		// Each row is a name, its content (null makes a folder) and its modification time,
		// multiplied by 1,000,000 ms below, so B.doc is oldest at 1,000,000 and zdir newest at
		// 4,000,000.
		String[][] files = {{"c", "22", "2"}, {"a.txt", "333", "3"}, {"zdir", null, "4"}, {"B.doc", "1", "1"}};
		for (String[] f : files) {
			File file = file("w/" + f[0], f[1]);
			file.setLastModified(Long.parseLong(f[2]) * 1000000);
			items.add(new FileItem(file, false));
		}
		// Order 0 puts the folder first and then the names ignoring case; order 1 puts the folder
		// first and then sizes 1, 2 and 3 bytes; order 2 puts the two names with no extension, c
		// and zdir, ahead of doc and txt.
		assertEquals(Arrays.asList("zdir", "a.txt", "B.doc", "c"), order(activity, items, 0));
		assertEquals(Arrays.asList("zdir", "B.doc", "c", "a.txt"), order(activity, items, 1));
		assertEquals(Arrays.asList("c", "zdir", "B.doc", "a.txt"), order(activity, items, 2));
		// Order 3 follows modification time from oldest to newest with no folder-first rule, and
		// order 7 leaves the items exactly as handed in: c, a.txt, zdir, B.doc.
		assertEquals(Arrays.asList("B.doc", "c", "a.txt", "zdir"), order(activity, items, 3));
		assertEquals(Arrays.asList("c", "a.txt", "zdir", "B.doc"), order(activity, items, 7));
	}

	/** Writes one tar entry: a 512-byte header, then the data padded to whole blocks. */
	private static void tar(OutputStream out, String name, char type, String data) throws Exception {
		byte[] header = new byte[512];
		byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
		// The name, mode, size and magic fields go at their ustar offsets; the size is eleven
		// octal digits, so "hello" gives 00000000005.
		String[] fields = {name, "0000644", String.format("%011o", bytes.length), "ustar"};
		int[] offsets = {0, 100, 124, 257};
		for (int i = 0; i < fields.length; i++) {
			byte[] field = fields[i].getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(field, 0, header, offsets[i], field.length);
		}
		// The type flag sits at byte 156: '5' for a directory, '0' or NUL for a regular file, 'x'
		// for a pax header and '2' for a symbolic link.
		header[156] = (byte) type;
		// The ustar checksum counts its own eight-byte field as spaces, so the field is filled
		// with spaces before the bytes are summed.
		Arrays.fill(header, 148, 156, (byte) ' ');
		int sum = 0;
		for (byte b : header) {
			sum += b & 0xff;
		}
		// Six octal digits and a NUL fill seven of the field's bytes, and the eighth stays a
		// space.
		System.arraycopy(String.format("%06o\0", sum).getBytes(StandardCharsets.US_ASCII), 0, header, 148, 7);
		out.write(header);
		out.write(bytes);
		// The data is padded to a whole 512-byte block: 5 bytes get 507 zero bytes, and exactly
		// 512 bytes get (512 - 0) % 512 = 0.
		out.write(new byte[(512 - bytes.length % 512) % 512]);
	}

	@Test
	public void extractsTarEntries() throws Exception {
		File w = file("w", null);
		// Exactly one block of data checks that the extractor reads no padding after an entry that
		// fills its block.
		String block = new String(new char[512]).replace('\0', 'b');
		try (OutputStream out = new FileOutputStream(new File(w, "a.tar"))) {
			tar(out, "dir/", '5', "");
			tar(out, "dir/a.txt", '0', "hello");
			tar(out, "PaxHeader", 'x', "20 mtime=1700000000\n");
			tar(out, "block.bin", '0', block);
			tar(out, "link", '2', "");
			tar(out, "old/style.txt", '\0', "old");
			// Two zero blocks mark the end of the archive.
			out.write(new byte[1024]);
		}
		FileBrowserActivity activity = startInW();
		contextMenu(activity, "a.tar", "Extract");
		// old/style.txt is the last entry, so once its folder is listed, the entries before it
		// have been handled.
		TestSupport.await("the tar extracted", () -> names(activity).contains("old"));
		assertEquals("hello", FileUtils.readFileToString(new File(w, "dir/a.txt")));
		assertEquals(block, FileUtils.readFileToString(new File(w, "block.bin")));
		assertEquals("old", FileUtils.readFileToString(new File(w, "old/style.txt")));
		// The link entry and the pax header give no files; only directories and regular entries
		// are written out.
		assertFalse(new File(w, "link").exists());
		assertFalse(new File(w, "PaxHeader").exists());
	}

	@Test
	public void fileSizesAndFolderListing() throws Exception {
		// 1024 stays in bytes and 1025 switches to KB. 1,048,575 / 1024 is about 1023.999 yet
		// shows 1023, so KB is cut rather than rounded. 5,400,000 / 1,048,576 is about 5.15, shown
		// with one decimal as 5.1.
		assertEquals("1024 B", Utils.getFileSizeString(1024));
		assertEquals("1 KB", Utils.getFileSizeString(1025));
		assertEquals("1023 KB", Utils.getFileSizeString(1024 * 1024 - 1));
		assertEquals("5.1 MB", Utils.getFileSizeString(5400000));

		File d = file("w/d/b.txt", "b").getParentFile();
		file("w/d/.h/x.txt", "x");
		file("w/a.txt", "a");
		// loop links back to w itself, so a listing that followed links into their targets would
		// never end.
		Files.createSymbolicLink(new File(d.getParentFile(), "loop").toPath(), d.getParentFile().toPath());
		List<String> shown = new ArrayList<String>();
		// The listing leaves out .h and its x.txt, and loop appears once without its target being
		// listed again; the names are sorted because the listing order is not fixed.
		for (File f : Utils.listFiles(d.getParentFile(), true, (dir, name) -> true, false)) {
			shown.add(f.getName());
		}
		shown.sort(null);
		assertEquals(Arrays.asList("a.txt", "b.txt", "d", "loop"), shown);
		// With the last flag true and the name d filtered out, the five are a.txt, loop, b.txt, .h
		// and x.txt.
		assertEquals(5, Utils.listFiles(d.getParentFile(), true, (dir, name) -> !name.equals("d"), true).size());
	}
}
