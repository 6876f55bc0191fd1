/*
 * Builds a name dialog prefilled with suggestedName. The positive button settles the archive name
 * and starts zip, which writes the archive in an AsyncTask behind a progress dialog. add walks
 * each file recursively and writes entries named relative to the chosen items. On completion the
 * fragment's list is refreshed whether or not compression worked.
 */
package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import my.mobi.android.apps4u.cloudfilemanager.R;

import org.apache.commons.io.FileUtils;

/**
 * Asks the archive name, then zips the files (folders with their contents) into
 * targetDir/name.zip and lists the folder again.
 */
public class ArchiveDialog extends AlertDialog.Builder {
	private FilesListFragment listFragment;
	private String targetDir;
	private String suggestedName;
	private List<File> files;

	public ArchiveDialog(FilesListFragment listFragment, String targetDir, String suggestedName, List<File> files) {
		super(listFragment.getActivity());
		this.listFragment = listFragment;
		this.targetDir = targetDir;
		this.suggestedName = suggestedName;
		this.files = files;
	}

	public AlertDialog buildDialog() {
		setTitle("Compress");
		View view = LayoutInflater.from(listFragment.getActivity()).inflate(R.layout.rename_dialog, null);
		setView(view);
		final EditText editText = (EditText) view.findViewById(R.id.InputEditText);
		editText.setText(suggestedName);
		setCancelable(true);
		setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		setPositiveButton("Compress", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String name = editText.getText().toString();
				if (name.length() == 0) {
					Toast.makeText(listFragment.getActivity(), "Empty File name", Toast.LENGTH_LONG).show();
				} else {
					// The .zip suffix is added only when missing: "photos" becomes "photos.zip",
					// and "photos.zip" stays as it is.
					zip(new File(targetDir, name.endsWith(".zip") ? name : name + ".zip"));
				}
			}
		});
		return create();
	}

	private void zip(final File zipFile) {
		final ProgressDialog progressDialog = ProgressDialog.show(listFragment.getActivity(), "", "Compressing...", true);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
					try {
						for (File file : files) {
							add(out, file, file.getName());
						}
					} finally {
						// The finally closes the archive even when adding a file throws, and the
						// IOException then turns into false.
						out.close();
					}
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				try {
					// Guarded, since dismissing can throw if the dialog's window is already gone.
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// There is nothing to show or refresh once the fragment has left its activity.
				if (listFragment.getActivity() == null) return;
				Toast.makeText(listFragment.getActivity(), ok ? "Compressed to " + zipFile.getName() : "Compress failed",
						Toast.LENGTH_LONG).show();
				FilesListTask.refresh(listFragment);
			}
		}.execute();
	}

	private static void add(ZipOutputStream out, File file, String name) throws IOException {
		if (file.isDirectory()) {
			// A name ending in "/" marks a folder entry, so empty folders are kept in the archive.
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			File[] children = file.listFiles();
			// listFiles returns null when the folder cannot be read; the folder entry then stays
			// without contents.
			if (children != null) {
				for (File child : children) {
					// Entry names build up from the selected item: folder "docs" holding "a.txt"
					// gives "docs/" then "docs/a.txt".
					add(out, child, name + "/" + child.getName());
				}
			}
		} else {
			out.putNextEntry(new ZipEntry(name));
			// The bytes go into the entry opened just above; closeEntry must follow before the
			// next putNextEntry.
			FileUtils.copyFile(file, out);
			out.closeEntry();
		}
	}
}
