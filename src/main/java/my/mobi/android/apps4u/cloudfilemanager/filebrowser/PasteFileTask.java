package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileItem;
import org.apache.commons.io.FileUtils;

/**
 * Copies or moves files and folders (recursively) into a folder. With root explorer on, an
 * operation that plain file access refuses is run again through "su -c".
 */
public class PasteFileTask extends AsyncTask<Void, Void, Boolean> {
	private String msg;
	private boolean move;
	private FilesListFragment listFragment;
	private File destDir;
	private List<FileItem> srcs;
	private boolean refresh;
	private boolean rootEnabled;
	private ProgressDialog progressDialog;

	/**
	 * @param msg     shown when done
	 * @param move    move the files instead of copying them
	 * @param refresh list the current folder again when done (paste into the current folder)
	 */
	public PasteFileTask(String msg, boolean move, FilesListFragment listFragment, File destDir,
			List<FileItem> srcs, boolean refresh, boolean rootEnabled) {
		this.msg = msg;
		this.move = move;
		this.listFragment = listFragment;
		this.destDir = destDir;
		this.srcs = srcs;
		this.refresh = refresh;
		this.rootEnabled = rootEnabled;
	}

	/**
	 * Runs a shell command as root; true when it exits with 0.
	 */
	static boolean su(String cmd) {
		try {
			// waitFor blocks until the command ends. Any failure to start su, or an interrupt,
			// gives false.
			return Runtime.getRuntime().exec(new String[]{"su", "-c", cmd}).waitFor() == 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Quotes a path for the shell.
	 */
	static String quote(File file) {
		// Single quotes stop all shell expansion; each ' inside becomes '\'' (close, escaped
		// quote, reopen): it's gives 'it'\''s'.
		return "'" + file.getAbsolutePath().replace("'", "'\\''") + "'";
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(listFragment.getActivity(), "", move ? "Moving..." : "Pasting...", true);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean ok = true;
		for (FileItem src : srcs) {
			File file = src.file;
			try {
				if (move) {
					// true creates destDir if missing. The move throws if destDir already holds an
					// item of that name.
					FileUtils.moveToDirectory(file, destDir, true);
				} else if (file.isDirectory()) {
					// Copies the folder itself, as destDir/name, not only its contents.
					FileUtils.copyDirectoryToDirectory(file, destDir);
				} else {
					FileUtils.copyFileToDirectory(file, destDir);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Once any item fails, ok stays false, but the loop goes on with the rest.
				ok &= rootEnabled && su((move ? "mv " : "cp -r ") + quote(file) + " " + quote(destDir));
			}
		}
		return ok;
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
		// A detached fragment gets no toast and no refresh.
		if (listFragment.getActivity() == null) return;
		Toast.makeText(listFragment.getActivity(), ok ? msg : (move ? "Move failed" : "Paste failed"),
				Toast.LENGTH_LONG).show();
		// Moved items leave the folder shown, so a move lists it again too.
		if (refresh || move) {
			FilesListTask.refresh(listFragment);
		}
	}
}
