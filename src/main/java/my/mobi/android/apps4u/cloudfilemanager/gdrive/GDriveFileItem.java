/*
 * Models one Google Drive entry, a file or a folder, with metadata copied from a Drive API File.
 * fromFile maps each API field onto the item, and listFiles calls the Drive API to build items for
 * a folder's children. Type checks such as isDoc and isSpreadsheet compare the stored MIME type,
 * and getIcon and getGDocString branch on them. isStarred, isTrashed and canDownload read the
 * stored labels, and isSharable reads the stored permission. Equality and hashing use only the
 * Drive id, so two items with the same id match even if their other fields differ.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import android.app.Activity;
import android.graphics.Bitmap;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;

import java.util.ArrayList;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;

public class GDriveFileItem {

	/**
	 * Defaults to true, so items built with only a name, or with an id and name, count as folders.
	 */
	private boolean isDirectory = true;
	private String name, id, parentId, mimeType;
	private long size, lastModified;
	private String thumbnailLink, iconLink, downloadUrl;
	/**
	 * isRoot starts false; the other flags start false until a setter runs.
	 */
	private boolean isRoot = false, isUploading, isReadOnly, isCopyable, shared, writerCanShare;
	private File.ImageMediaMetadata imageMediaMetadata;
	
	/**
	 * Holds the PDF export link chosen in fromFile, or null when the file has no such link.
	 */
	private String exportDownloadUrl;
	
	/**
	 * While this is null, isStarred, isTrashed and canDownload all return false.
	 */
	private File.Labels labels;
	/**
	 * Only isSharable reads this; it holds the current user's permission on the item.
	 */
	private Permission permission;


	public GDriveFileItem() {

	}

	/**
	 * Stores the argument as the name and leaves id null; the item stays a directory.
	 */
	public GDriveFileItem(String path) {
		this.name = path;
	}

	public GDriveFileItem(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public GDriveFileItem(String name, boolean isDirectory) {
		this.name = name;
		this.isDirectory = isDirectory;
	}

	public void setIsUploading(boolean isUploading) {
		this.isUploading = isUploading;
	}

	public boolean isUploading() {
		return isUploading;
	}
	
	public void setImageMediaMetadata(File.ImageMediaMetadata imageMediaMetadata) {
		this.imageMediaMetadata = imageMediaMetadata;
	}
	
	public File.ImageMediaMetadata getImageMediaMetadata() {
		return imageMediaMetadata;
	}

	public void setRoot(boolean root) {
		isRoot = root;
	}

	public boolean isRoot() {
		return isRoot;
	}

	public long getSize() {
		return size;
	}

	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getParentId() {
		return parentId;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	public String getIconLink() {
		return iconLink;
	}

	public void setIconLink(String iconLink) {
		this.iconLink = iconLink;
	}

	public String getThumbnailLink() {
		return thumbnailLink;
	}

	public void setThumbnailLink(String thumbnailLink) {
		this.thumbnailLink = thumbnailLink;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Returns the same value as getSize.
	 */
	public long length() {
		return size;
	}

	public long lastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}

	public boolean isFile() {
		return !isDirectory;
	}

	/**
	 * Lists the folder's children that are not trashed; empty for a file or when the call fails.
	 */
	public List<GDriveFileItem> listFiles(Drive mApi) {
		List<GDriveFileItem> gDriveFileItems = new ArrayList<GDriveFileItem>();
		if (isDirectory) {
			try {
				// The query quotes this item's id and leaves out trashed children; no page token
				// is set, so only the items of this one response are used.
				List<File> files = mApi.files().list().setQ("'" + id + "' in parents and trashed = false").execute().getItems();
				if (files != null) {
					for (File file : files) {
						// Each child records this folder's id as its parent id.
						gDriveFileItems.add(fromFile(file, id));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return gDriveFileItems;
	}

	/**
	 * Builds an item from a Drive file the way GDriveFilesListTask does.
	 */
	static GDriveFileItem fromFile(File file, String parentId) {
		// The folder test is an exact, case-sensitive match on the Drive folder MIME type.
		GDriveFileItem item = new GDriveFileItem(file.getTitle(), file.getMimeType().equals("application/vnd.google-apps.folder"));
		// Folders and files without a reported size keep a size of 0.
		if (item.isFile() && file.getFileSize() != null) {
			item.setSize(file.getFileSize());
		}
		item.setId(file.getId());
		item.setMimeType(file.getMimeType());
		item.setParentId(parentId);
		item.setIconLink(file.getIconLink());
		item.setThumbnailLink(file.getThumbnailLink());
		// The Drive DateTime value is taken in milliseconds, which the list adapter turns into a
		// Date.
		item.setLastModified(file.getModifiedDate().getValue());
		// Read-only is the negation of the editable flag.
		item.setReadOnly(!file.getEditable());
		item.setIsCopyable(file.getCopyable());
		item.setWriterCanShare(file.getWritersCanShare());
		item.setLabels(file.getLabels());
		item.setPermission(file.getUserPermission());
		item.setShared(file.getShared());
		item.setDownloadUrl(file.getDownloadUrl());
		item.setImageMediaMetadata(file.getImageMediaMetadata());
		if (file.getExportLinks() != null) {
			// Export links map MIME types to URLs; only the PDF entry is kept, so a file without
			// one keeps a null export URL.
			item.setExportDownloadUrl(file.getExportLinks().get("application/pdf"));
		}
		return item;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String toString() {
		return name;
	}

	/**
	 * A null MIME type makes every type check below false; the comparisons ignore case.
	 */
	public boolean isMap() {
		return mimeType != null
				&& mimeType.equalsIgnoreCase("application/vnd.google-apps.map");
	}

	public boolean isSpreadsheet() {
		return mimeType != null
				&& mimeType
						.equalsIgnoreCase("application/vnd.google-apps.spreadsheet");
	}

	public boolean isDoc() {
		return mimeType != null
				&& mimeType
						.equalsIgnoreCase("application/vnd.google-apps.document");
	}
	
	public boolean isSites() {
		return mimeType != null
				&& mimeType
						.equalsIgnoreCase("application/vnd.google-apps.sites");
	}

	public boolean isPPT() {
		return mimeType != null
				&& mimeType
						.equalsIgnoreCase("application/vnd.google-apps.presentation");
	}

	public boolean isForms() {
		return mimeType != null
				&& mimeType.equalsIgnoreCase("application/vnd.google-apps.form");
	}
	
	public boolean isGoogleVideo() {
		return mimeType != null
				&& mimeType.equalsIgnoreCase("application/vnd.google-apps.video");
	}

	/**
	 * Includes forms, so forms count as Google documents even though getIcon has no branch for
	 * them.
	 */
	public boolean isGoogleDocument() {
		return isMap() || isSpreadsheet() || isDoc() || isPPT() || isForms() || isGoogleVideo() || isSites();
	}

	/**
	 * A form or any other type without its own branch falls through to the generic g_drive icon.
	 */
	public Bitmap getIcon(Activity activity) {
		if (isMap()) {
			return Utils.getFileIcon(activity.getResources(), "g_map");
		} else if (isSpreadsheet()) {
			return Utils.getFileIcon(activity.getResources(), "g_sheet");
		} else if (isDoc()) {
			return Utils.getFileIcon(activity.getResources(), "g_doc");
		} else if (isPPT()) {
			return Utils.getFileIcon(activity.getResources(), "g_ppt");
		} else if (isGoogleVideo()) {
			return Utils.getFileIcon(activity.getResources(), "g_video");
		} else if (isSites()) {
			return Utils.getFileIcon(activity.getResources(), "g_site");
		} else {
			return Utils.getFileIcon(activity.getResources(), "g_drive");
		}
	}
	
	
	/**
	 * A Google video, which has no branch here, gets the generic "Google Document" label.
	 */
	public String getGDocString() {
		if (isMap()) {
			return "Google Map";
		} else if (isSpreadsheet()) {
			return "Google Sheets";
		} else if (isDoc()) {
			return "Google Docs";
		} else if (isPPT()) {
			return "Google Slides";
		} else if (isForms()) {
			return "Google Forms";
		} else if (isSites()) {
			return "Google Sites";
		} else {
			return "Google Document";
		}	
	}

	public void setExportDownloadUrl(String downloadUrl) {
		
		this.exportDownloadUrl = downloadUrl;
	}
	
	public String getExportDownloadUrl() {
		return exportDownloadUrl;
	}
	
	 /**
	  * Unlike the type checks above, this test is case-sensitive and matches any MIME type
	  * starting with "image/".
	  */
	 public boolean isImage() {
		 return mimeType != null && mimeType.startsWith("image/");
	 }

	 public void setLabels(File.Labels labels) {
		 this.labels = labels;
	 }
	 
	 public boolean isStarred() {
		return labels != null ? labels.getStarred() : false;
	 }
	 
	 public boolean isTrashed() {
		 return labels != null ? labels.getTrashed() : false;
	 }
	 
	 /**
	  * Returns false when no labels were set; otherwise it returns the negation of the restricted
	  * label.
	  */
	 public boolean canDownload() {
		 return labels != null ? !labels.getRestricted() : false;
	 }

	/**
	 * Selection flag set by the list adapter's checkbox listener and read back when a row is drawn
	 * again.
	 */
	public boolean isChecked;

	public void setIsCopyable(boolean isCopyable) {
		this.isCopyable = isCopyable;
		
	}
	
	public boolean isCopyable() {
		return isCopyable;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}
	
	public boolean isShared() {
		return shared;
	}

	public void setPermission(Permission permission) {
		this.permission = permission;
	}

	public void setWriterCanShare(boolean writerCanShare) {
		this.writerCanShare = writerCanShare;
	}
	
	/**
	 * Only a writer or owner role, in any letter case, can make this true, and then writerCanShare
	 * decides; for example, role "reader" returns false even when writerCanShare is true.
	 */
	public boolean isSharable() {
		boolean shareable = false;
		if (this.permission != null) {
			String role = permission.getRole();
			if (role != null && (role.equalsIgnoreCase("writer") || role.equalsIgnoreCase("owner"))) {
				 shareable = writerCanShare;
			}
		}
		return shareable;
	}

	/**
	 * Hashes only the id, matching equals; every item with a null id gets the same hash, 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GDriveFileItem other = (GDriveFileItem) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
	
}
