/*
 * Shows an input prefilled with the item's current name and, on confirm, renames the file inside
 * parentDir. A plain renameTo is tried first, and then "mv" as root when rootEnabled is set. A
 * name that already exists is refused without either attempt. On success, the adapter row at
 * position is swapped for a fresh FileItem, so the listing does not need to be reloaded.
 */
package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.search.SearchBaseAdapter;

import org.apache.commons.io.FileItem;

/**
 * Asks a new name, renames the item within its folder and replaces its row in the list.
 */
public class FileRenameDialog extends AlertDialog.Builder {
	private FilesListFragment listFragment;
	/**
	 * Index of the row in the adapter, which update uses to place the renamed item.
	 */
	private int position;
	private FileItem currentFileItem;
	private File parentDir;
	private boolean rootEnabled;

	public FileRenameDialog(FilesListFragment listFragment, int position, FileItem currentFileItem, File parentDir,
			boolean rootEnabled) {
		super(listFragment.getActivity());
		this.listFragment = listFragment;
		this.position = position;
		this.currentFileItem = currentFileItem;
		this.parentDir = parentDir;
		this.rootEnabled = rootEnabled;
	}

	public AlertDialog buildDialog() {
		setTitle("Rename");
		View view = LayoutInflater.from(listFragment.getActivity()).inflate(R.layout.rename_dialog, null);
		setView(view);
		final EditText editText = (EditText) view.findViewById(R.id.InputEditText);
		editText.setText(currentFileItem.getName());
		setCancelable(true);
		setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		setPositiveButton("Rename", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String newFileName = editText.getText().toString();
				// An empty name is refused here; the dialog still closes, because the button click
				// dismisses it.
				if (newFileName.length() == 0) {
					Toast.makeText(listFragment.getActivity(), "Empty File name", Toast.LENGTH_LONG).show();
					return;
				}
				// The new name is resolved against parentDir, so a name that contains "/" points
				// into a subfolder.
				File newFile = new File(parentDir, newFileName);
				// renameTo would replace an existing file of that name, so that name is refused.
				boolean renamed = !newFile.exists() && (currentFileItem.file.renameTo(newFile) || rootEnabled
						&& PasteFileTask.su("mv " + PasteFileTask.quote(currentFileItem.file) + " " + PasteFileTask.quote(newFile)));
				if (renamed) {
					SearchBaseAdapter adapter = listFragment.getAdapter();
					// A new FileItem is built because File paths are immutable; its checked flag
					// starts as false.
					adapter.update(currentFileItem, new FileItem(newFile, false), position);
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(listFragment.getActivity(), "Rename failed", Toast.LENGTH_LONG).show();
				}
			}
		});
		return create();
	}
}
