/*
 * Builds the new-folder prompt on the rename_dialog layout. On Create, it runs the Drive insert on
 * a plain background thread while a modal progress dialog is up. The result comes back to the UI
 * thread through runOnUiThread, which closes the progress dialog and then either adds the item to
 * the shared adapter or reports the failure. The activity, parent id, Drive client and adapter are
 * fixed at construction and read only when Create is pressed.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.util.Collections;

import my.mobi.android.apps4u.cloudfilemanager.R;

/**
 * Asks for a name and creates a Drive folder of that name in the parent folder, off the UI
 * thread; the new folder is added at the top of the list.
 */
public class NewFolderDialog extends AlertDialog.Builder {

	private Activity activity;
	private String parentFolderId;
	private Drive drive;
	private GDriveFilesListAdapter adapter;

	public NewFolderDialog(Activity activity, String parentFolderId, Drive drive, GDriveFilesListAdapter adapter) {
		super(activity);
		this.activity = activity;
		this.parentFolderId = parentFolderId;
		this.drive = drive;
		this.adapter = adapter;
	}

	public AlertDialog buildDialog() {
		setTitle("New Folder");
		View view = LayoutInflater.from(activity).inflate(R.layout.rename_dialog, null);
		setView(view);
		// Final because the click listener below reads the text only when Create is pressed, not
		// when the dialog is built.
		final EditText editText = (EditText) view.findViewById(R.id.InputEditText);
		setCancelable(true);
		setNegativeButton("Cancel", null);
		setPositiveButton("Create", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String name = editText.getText().toString();
				// An empty name shows a toast and creates nothing; a name made only of spaces is
				// not rejected here and is sent as the title.
				if (name.length() == 0) {
					Toast.makeText(activity, "Empty Folder name", Toast.LENGTH_LONG).show();
					return;
				}
				// The last argument makes the bar indeterminate; the dialog stays up until the
				// UI-thread callback below dismisses it.
				final ProgressDialog progressDialog = ProgressDialog.show(activity, "", "Creating...", true);
				new Thread(new Runnable() {
					@Override
					public void run() {
						GDriveFileItem created = null;
						try {
							File body = new File();
							body.setTitle(name);
							// This MIME type is what makes Drive create a folder rather than an
							// empty file.
							body.setMimeType("application/vnd.google-apps.folder");
							body.setParents(Collections.singletonList(new ParentReference().setId(parentFolderId)));
							// Any failure of the request or of fromFile leaves created null, which
							// the UI callback reports as "Unable to create folder".
							created = GDriveFileItem.fromFile(drive.files().insert(body).execute(), parentFolderId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Copied into a final local so the anonymous UI-thread Runnable can
						// capture it.
						final GDriveFileItem folder = created;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Checked before dismissing, so a dialog that is no longer showing
								// is left alone.
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								if (folder != null) {
									// The adapter is changed only here on the UI thread, never
									// from the worker thread.
									adapter.add(folder);
									Toast.makeText(activity, "Folder " + name + " created", Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(activity, "Unable to create folder " + name, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}).start();
			}
		});
		return create();
	}
}
