package my.mobi.android.apps4u.cloudfilemanager.fileutils;

import java.io.Serializable;

/**
 * A storage root; its path ends with "/", like the folder paths the file lists keep.
 */
public class MemCard implements Serializable {

	private final String path;

	public MemCard(String path) {
		this.path = path.endsWith("/") ? path : path + "/";
	}

	public String getPath() {
		return path;
	}
}
