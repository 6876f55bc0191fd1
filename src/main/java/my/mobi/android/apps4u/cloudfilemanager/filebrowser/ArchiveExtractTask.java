/*
 * Extracts an archive into targetDir on a background thread, with a spinner dialog shown while it
 * runs and a toast when it ends. doInBackground sends names ending in ".tar" to untar and every
 * other name to unzip. Both readers pass each entry to write, which makes folders or copies the
 * entry's bytes into a file. The first IOException ends the run with false and leaves the entries
 * already written on disk.
 */
package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

/**
 * Extracts a .zip or .jar (java.util.zip) or a .tar into targetDir.
 */
public class ArchiveExtractTask extends AsyncTask<File, Void, Boolean> {
	private FilesListFragment listFragment;
	private boolean refresh;
	private File targetDir;
	private ProgressDialog progressDialog;

	/**
	 * @param refresh list the current folder again when done
	 */
	public ArchiveExtractTask(FilesListFragment listFragment, boolean refresh, String targetDir) {
		this.listFragment = listFragment;
		this.refresh = refresh;
		this.targetDir = new File(targetDir);
	}

	@Override
	protected void onPreExecute() {
		// The spinner is indeterminate because neither reader knows how many entries remain.
		progressDialog = ProgressDialog.show(listFragment.getActivity(), "", "Extracting...", true);
	}

	@Override
	protected Boolean doInBackground(File... params) {
		File archive = params[0];
		try {
			if (archive.getName().endsWith(".tar")) {
				untar(archive);
			} else {
				unzip(archive);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void unzip(File archive) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(archive));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				// A ZipInputStream ends each entry's data at the entry's end, so -1 lets write
				// copy exactly one entry.
				write(in, entry.getName(), entry.isDirectory(), -1);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Reads 512-byte headers: name (100 bytes), size in octal at 124, type flag at 156 ('5' folder,
	 * '0' or NUL file); each file's data is padded to a 512-byte block. A header with an empty name
	 * ends the archive.
	 */
	private void untar(File archive) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(archive));
		try {
			byte[] header = new byte[512];
			while (true) {
				in.readFully(header);
				String name = field(header, 0, 100);
				if (name.length() == 0) break;
				String sizeField = field(header, 124, 12).trim();
				// The size is octal text, so "0000001750" gives 1000 bytes; a blank field counts
				// as 0.
				long size = sizeField.length() == 0 ? 0 : Long.parseLong(sizeField, 8);
				byte type = header[156];
				if (type == '5' || type == '0' || type == 0) {
					write(in, name, type == '5', size);
				} else {
					// Data of other entry types, such as links, is skipped so that the next read
					// starts on a header.
					IOUtils.skipFully(in, size);
				}
				// Moves past the padding to the next 512-byte block: a size of 1000 skips 24
				// bytes, while sizes of 0 or 1024 skip none.
				IOUtils.skipFully(in, (512 - size % 512) % 512);
			}
		} finally {
			in.close();
		}
	}

	private static String field(byte[] header, int offset, int length) {
		int end = offset;
		while (end < offset + length && header[end] != 0) end++;
		// Stops at the first NUL or at length bytes, whichever comes first, so unused field bytes
		// never reach the string.
		return new String(header, offset, end - offset, Charset.forName("US-ASCII"));
	}

	/**
	 * Writes one entry under targetDir; size -1 reads to the end of the entry's stream.
	 */
	private void write(InputStream in, String name, boolean directory, long size) throws IOException {
		File file = new File(targetDir, name);
		if (directory) {
			FileUtils.forceMkdir(file);
		} else {
			BoundedInputStream entry = new BoundedInputStream(in, size);
			// copyInputStreamToFile closes the stream it reads, and without this the shared
			// archive stream would close after the first file.
			entry.setPropagateClose(false);
			FileUtils.copyInputStreamToFile(entry, file);
		}
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A fragment detached during extraction has no activity, so the toast and the refresh are
		// skipped; the dialog is still dismissed above.
		if (listFragment.getActivity() == null) return;
		Toast.makeText(listFragment.getActivity(), ok ? "Extracted to " + targetDir.getPath() : "Extract failed",
				Toast.LENGTH_LONG).show();
		if (refresh) {
			FilesListTask.refresh(listFragment);
		}
	}
}
