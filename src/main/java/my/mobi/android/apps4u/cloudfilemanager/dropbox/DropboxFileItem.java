package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import java.io.File;
import java.util.Date;

/**
 * One Dropbox entry, shaped like java.io.File so the commons-io file comparators sort it. Its
 * path is the absolute Dropbox path; name, parent and equality come from that path, and type,
 * size and date come from the entry's metadata rather than the local disk.
 */
public class DropboxFileItem extends File {

	public boolean isChecked;
	private String path;
	private String name;
	private boolean isDir;
	private boolean thumbExists;
	private boolean readOnly;
	private boolean isUploading;
	private long size;
	private long lastModified;
	private String mimeType;

	public DropboxFileItem(String absPath) {
		// File receives the path too, but the getters below answer from the fields, not from
		// java.io.File.
		super(absPath);
		setAbsolutedPath(absPath);
	}

	public DropboxFileItem(String name, boolean isDir) {
		super(name);
		// A bare name serves as both path and name here, and no slash folding is done.
		this.path = name;
		this.name = name;
		this.isDir = isDir;
	}

	/**
	 * Doubled slashes are folded, so "//a.txt" (a root item joined to "/") becomes "/a.txt". The
	 * root "/" keeps "/" as its name.
	 */
	public void setAbsolutedPath(String absPath) {
		// For example, "/a//b" becomes "/a/b".
		path = absPath.replaceAll("/+", "/");
		// "/a/b.txt" gives "b.txt".
		name = path.equals("/") ? "/" : path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public String getAbsolutePath() {
		return path;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * The parent folder's path: "/a" for "/a/b", and "/" for root items.
	 */
	@Override
	public String getParent() {
		int index = path.lastIndexOf('/');
		// For "/a" the index is 0, so the parent is "/". A path with no slash at all also gives
		// "/".
		return index > 0 ? path.substring(0, index) : "/";
	}

	@Override
	public boolean isDirectory() {
		return isDir;
	}

	@Override
	public boolean isFile() {
		return !isDir;
	}

	@Override
	public long length() {
		return size;
	}

	@Override
	public long lastModified() {
		return lastModified;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isThumbExists() {
		return thumbExists;
	}

	public boolean isUploading() {
		return isUploading;
	}

	public void setIsUploading(boolean isUploading) {
		this.isUploading = isUploading;
	}

	public void setDirectory(boolean isDir) {
		this.isDir = isDir;
	}

	public void setThumbExists(boolean thumbExists) {
		this.thumbExists = thumbExists;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setLastModified(Date date) {
		// date must not be null.
		lastModified = date.getTime();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hashCode use the path only, so a refetched item with a new size or checked
		// state still equals the old one.
		return obj instanceof DropboxFileItem && path.equals(((DropboxFileItem) obj).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}
