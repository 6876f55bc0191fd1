/*
 * Builds a dialog that takes a folder name and creates that folder on Dropbox. The create call
 * runs on a plain thread while a progress dialog shows. The result comes back to the UI thread,
 * where the dialog is closed and, on success, a DropboxFileItem built from the returned entry goes
 * into the adapter.
 */
package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;

import my.mobi.android.apps4u.cloudfilemanager.R;

/**
 * Asks for a name and creates that folder in the current Dropbox folder (currentPath ends with
 * "/"); the new folder is added at the top of the list.
 */
public class NewFolderDialog extends AlertDialog.Builder {

	private Activity activity;
	private String currentPath;
	private DropboxAPI<AndroidAuthSession> mApi;
	private DropboxFilesListAdapter adapter;

	public NewFolderDialog(Activity activity, String currentPath, DropboxAPI<AndroidAuthSession> api,
			DropboxFilesListAdapter adapter) {
		super(activity);
		this.activity = activity;
		this.currentPath = currentPath;
		this.mApi = api;
		this.adapter = adapter;
	}

	public AlertDialog buildDialog() {
		setTitle("New Folder");
		View view = LayoutInflater.from(activity).inflate(R.layout.rename_dialog, null);
		setView(view);
		final EditText editText = (EditText) view.findViewById(R.id.InputEditText);
		setCancelable(true);
		setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		setPositiveButton("Create", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				final String folderName = editText.getText().toString();
				// An empty name only shows a toast; the dialog still closes on the button click,
				// so the user has to open it again.
				if (folderName.length() == 0) {
					Toast.makeText(activity, "Empty Folder name", Toast.LENGTH_LONG).show();
					return;
				}
				final ProgressDialog progressDialog = ProgressDialog.show(activity, "", "Creating...", true);
				new Thread(new Runnable() {
					public void run() {
						DropboxAPI.Entry entry = null;
						try {
							// For example, currentPath "/Photos/" and name "Trips" ask for
							// "/Photos/Trips"; any exception leaves entry null, which later marks
							// the failure.
							entry = mApi.createFolder(currentPath + folderName);
						} catch (Exception e) {
							e.printStackTrace();
						}
						final DropboxAPI.Entry created = entry;
						// Back on the UI thread, since the progress dialog, the toasts and the
						// adapter's list view must be touched there.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								if (created == null) {
									Toast.makeText(activity, "Unable to create folder " + folderName, Toast.LENGTH_LONG)
											.show();
									return;
								}
								// The item takes its path from the server's entry, and its date
								// comes from the entry's modified text parsed by RESTUtility.
								DropboxFileItem folder = new DropboxFileItem(created.path);
								folder.setDirectory(true);
								folder.setReadOnly(created.readOnly);
								folder.setLastModified(RESTUtility.parseDate(created.modified));
								adapter.add(folder);
								Toast.makeText(activity, "Folder created", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}).start();
			}
		});
		return create();
	}
}
