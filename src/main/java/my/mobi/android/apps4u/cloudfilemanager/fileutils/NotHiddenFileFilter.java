package my.mobi.android.apps4u.cloudfilemanager.fileutils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files that are not hidden.
 */
public class NotHiddenFileFilter implements FileFilter {

	public static final NotHiddenFileFilter NOT_HIDDEN = new NotHiddenFileFilter();

	private NotHiddenFileFilter() {
	}

	@Override
	public boolean accept(File file) {
		return !file.isHidden();
	}
}
