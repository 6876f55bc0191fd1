/*
 * Asks for a name and creates either a folder ("Folder") or an empty file ("File") with that name
 * in currentPath. create tries normal file access first, and then "mkdir" or "touch" as root when
 * rootEnabled is set and nothing with that name exists. Success relists the current folder;
 * failure shows a toast naming the entry.
 */
package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import my.mobi.android.apps4u.cloudfilemanager.R;

/**
 * Asks a name and creates a folder or an empty file of that name in the current folder.
 */
public class NewFileDialog extends AlertDialog.Builder {
	private FilesListFragment listFragment;
	/**
	 * Captured when the dialog is built, so the entry goes where the user was at that moment.
	 */
	private String currentPath;
	private boolean rootEnabled;

	public NewFileDialog(FilesListFragment listFragment, String currentPath, boolean rootEnabled) {
		super(listFragment.getActivity());
		this.listFragment = listFragment;
		this.currentPath = currentPath;
		this.rootEnabled = rootEnabled;
	}

	public AlertDialog buildDialog() {
		setTitle("New");
		View view = LayoutInflater.from(listFragment.getActivity()).inflate(R.layout.rename_dialog, null);
		setView(view);
		final EditText editText = (EditText) view.findViewById(R.id.InputEditText);
		setCancelable(true);
		setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		// Both buttons share create, and only the folder flag differs between them.
		setPositiveButton("Folder", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				create(editText.getText().toString(), true);
			}
		});
		setNeutralButton("File", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				create(editText.getText().toString(), false);
			}
		});
		return create();
	}

	private void create(String name, boolean folder) {
		if (name.length() == 0) {
			Toast.makeText(listFragment.getActivity(), "Empty File name", Toast.LENGTH_LONG).show();
			return;
		}
		File file = new File(currentPath, name);
		boolean created;
		try {
			// mkdir and createNewFile return false when the name already exists, so an existing
			// entry counts as a failure.
			created = folder ? file.mkdir() : file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			created = false;
		}
		// The exists check keeps an existing name from being retried as root, so that case still
		// ends in the failure toast.
		if (!created && rootEnabled && !file.exists()) {
			created = PasteFileTask.su((folder ? "mkdir " : "touch ") + PasteFileTask.quote(file));
		}
		if (created) {
			// A successful create relists the whole folder rather than inserting a single row, so
			// the sort order is kept.
			FilesListTask.refresh(listFragment);
		} else {
			Toast.makeText(listFragment.getActivity(), "Could not create " + name, Toast.LENGTH_LONG).show();
		}
	}
}
