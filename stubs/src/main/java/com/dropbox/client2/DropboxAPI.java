// Stand-in for the Dropbox Core API v1 SDK (not served), working on a local folder.
package com.dropbox.client2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dropbox.client2.exception.DropboxException;

/**
 * The Dropbox server is a local folder: system property dropbox.root, else "dropbox" in
 * java.io.tmpdir. Paths are Dropbox style ("/", "/a/b.txt").
 */
public class DropboxAPI<SESS_T> {

	public static class Entry {
		public long bytes;
		public String modified;
		public String mimeType;
		public String path;
		public boolean isDir;
		public boolean thumbExists;
		public boolean readOnly;
		public boolean isDeleted;
		public List<Entry> contents;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	public static class Account {
		public String displayName;
	}

	public static class DropboxLink {
		public String url;
	}

	public enum ThumbSize {
		ICON_64x64(64);

		final int bound;

		ThumbSize(int bound) {
			this.bound = bound;
		}
	}

	public enum ThumbFormat {
		PNG, JPEG
	}

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	public Account accountInfo() throws DropboxException {
		Account account = new Account();
		account.displayName = System.getProperty("user.name");
		return account;
	}

	/**
	 * hash and rev are ignored here; in the Dropbox SDK a matching hash makes the call fail as not
	 * modified, and rev asks for an older revision.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
			throws DropboxException {
		path = norm(path);
		File file = existing(path);
		Entry entry = entry(path, file);
		if (list && entry.isDir) {
			entry.contents = new ArrayList<Entry>();
			for (File child : file.listFiles()) {
				// The Dropbox API fails with a server error when a folder holds more than
				// fileLimit entries; this stub quietly returns only the first fileLimit children.
				if (entry.contents.size() >= fileLimit) {
					break;
				}
				entry.contents.add(entry(child(path, child), child));
			}
		}
		return entry;
	}

	public void getFile(String path, String rev, OutputStream os, ProgressListener listener)
			throws DropboxException {
		// rev is ignored, so the current local file is always read, where Dropbox would serve that
		// revision.
		path = norm(path);
		File file = existing(path);
		if (file.isDirectory()) {
			throw new DropboxException(path + " is a folder");
		}
		try (InputStream in = new FileInputStream(file)) {
			copy(in, os, file.length(), listener);
		} catch (IOException e) {
			throw new DropboxException(e);
		}
	}

	/** As on Dropbox, a name already taken gets a free one: "a.txt" becomes "a (1).txt". */
	public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener)
			throws DropboxException {
		path = norm(path);
		String folder = path.substring(0, path.lastIndexOf('/') + 1), name = path.substring(folder.length());
		int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
		// parentRev is ignored, so an existing file is never overwritten; the Dropbox API
		// overwrites it when parentRev names the file's latest revision.
		for (int n = 1; new File(root(), path).exists(); n++) {
			path = folder + name.substring(0, dot) + " (" + n + ")" + name.substring(dot);
		}
		File file = new File(root(), path);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			copy(is, out, length, listener);
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		return entry(path, file);
	}

	public void delete(String path) throws DropboxException {
		deleteTree(existing(norm(path)));
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	public Entry move(String fromPath, String toPath) throws DropboxException {
		File from = existing(norm(fromPath));
		toPath = norm(toPath);
		File to = new File(root(), toPath);
		if (to.exists()) {
			throw new DropboxException(toPath + " already exists");
		}
		to.getParentFile().mkdirs();
		if (!from.renameTo(to)) {
			throw new DropboxException("Cannot move " + fromPath + " to " + toPath);
		}
		return entry(toPath, to);
	}

	public Entry createFolder(String path) throws DropboxException {
		path = norm(path);
		File folder = new File(root(), path);
		if (folder.exists() || !folder.mkdirs()) {
			throw new DropboxException("Cannot create folder " + path);
		}
		return entry(path, folder);
	}

	/** Files and folders under path whose names contain query, ignoring case. */
	public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted)
			throws DropboxException {
		path = norm(path);
		List<Entry> found = new ArrayList<Entry>();
		// includeDeleted is ignored; in the Dropbox API it adds deleted files to the results, and
		// this local folder keeps no deleted files.
		search(path, existing(path), query.toLowerCase(Locale.US), fileLimit, found);
		return found;
	}

	private static void search(String path, File folder, String query, int limit, List<Entry> found) {
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (found.size() >= limit) {
				return;
			}
			String childPath = child(path, child);
			if (child.getName().toLowerCase(Locale.US).contains(query)) {
				found.add(entry(childPath, child));
			}
			search(childPath, child, query, limit, found);
		}
	}

	/** The link is a file: URL of the local file that stands for path. */
	public DropboxLink share(String path) throws DropboxException {
		DropboxLink link = new DropboxLink();
		link.url = "file://" + existing(norm(path)).getAbsolutePath();
		return link;
	}

	/** The image at path scaled to fit the size asked, keeping its aspect. */
	public InputStream getThumbnailStream(String path, ThumbSize size, ThumbFormat format)
			throws DropboxException {
		Bitmap image = BitmapFactory.decodeFile(existing(norm(path)).getAbsolutePath());
		if (image == null) {
			throw new DropboxException(path + " is not an image");
		}
		float scale = Math.min((float) size.bound / image.getWidth(), (float) size.bound / image.getHeight());
		Bitmap thumb = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
				Math.max(1, Math.round(image.getHeight() * scale)), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumb.compress(format == ThumbFormat.JPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static File root() {
		String root = System.getProperty("dropbox.root");
		File folder = root != null ? new File(root) : new File(System.getProperty("java.io.tmpdir"), "dropbox");
		folder.mkdirs();
		return folder;
	}

	/** "a//b/" becomes "/a/b"; the root is "/". */
	private static String norm(String path) {
		path = ("/" + path).replaceAll("/+", "/");
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	private static String child(String folderPath, File child) {
		return (folderPath.equals("/") ? "" : folderPath) + "/" + child.getName();
	}

	private static File existing(String path) throws DropboxException {
		File file = new File(root(), path);
		if (!file.exists()) {
			throw new DropboxException(path + " not found");
		}
		return file;
	}

	private static Entry entry(String path, File file) {
		Entry entry = new Entry();
		entry.path = path;
		entry.isDir = file.isDirectory();
		entry.bytes = entry.isDir ? 0 : file.length();
		entry.modified = RESTUtility.dateFormat().format(new Date(file.lastModified()));
		if (!entry.isDir) {
			String mimeType = URLConnection.guessContentTypeFromName(file.getName());
			entry.mimeType = mimeType != null ? mimeType : "application/octet-stream";
			entry.thumbExists = entry.mimeType.startsWith("image/");
		}
		return entry;
	}

	private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener)
			throws IOException {
		byte[] buffer = new byte[8192];
		long copied = 0;
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
			copied += n;
			if (listener != null) {
				listener.onProgress(copied, total);
			}
		}
	}
}
