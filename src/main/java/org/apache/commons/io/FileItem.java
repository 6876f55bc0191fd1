package org.apache.commons.io;

import java.io.File;

/**
 * A listed file with its checked state. It is a File on the same path, so the commons-io
 * comparators sort it and equals/hashCode go by path.
 */
public class FileItem extends File {

	public File file;
	public boolean isChecked;

	public FileItem(File file, boolean isChecked) {
		// Built on the same path, so equality and sorting ignore file and isChecked.
		super(file.getPath());
		this.file = file;
		this.isChecked = isChecked;
	}
}
