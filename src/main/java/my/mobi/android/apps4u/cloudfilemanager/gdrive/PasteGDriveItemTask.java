/*
 * Runs Drive copy or move requests for a list of items on the AsyncTask worker, between a progress
 * dialog opened in onPreExecute and closed in onPostExecute. doInBackground tries every item even
 * after a failure and reduces the outcome to one flag. onPostExecute turns that flag into a toast
 * and, when asked, starts GDriveFilesListTask on the target with the application's stored sort
 * order.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.util.Collections;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.applist.ShowAppEnum;

/**
 * Copies the items into the target folder, or moves them there when move is true. msg is shown
 * when every item went through; with reload true the target folder is listed afterwards.
 */
public class PasteGDriveItemTask extends AsyncTask<Void, Void, Boolean> {

	private Drive drive;
	private String msg;
	private boolean move;
	private GDriveFilesListFragment fragment;
	private GDriveItem target;
	private List<GDriveFileItem> items;
	private boolean reload;
	private ProgressDialog progressDialog;

	public PasteGDriveItemTask(Drive drive, String msg, boolean move, GDriveFilesListFragment fragment, GDriveItem target,
			List<GDriveFileItem> items, boolean reload) {
		this.drive = drive;
		this.msg = msg;
		this.move = move;
		this.fragment = fragment;
		this.target = target;
		this.items = items;
		this.reload = reload;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(fragment.getActivity(), "", move ? "Moving..." : "Pasting...", true);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean done = true;
		for (GDriveFileItem item : items) {
			try {
				File body = new File();
				// Each item gets a fresh body, so the patch and the copy both send a parent list
				// that holds only the target.
				body.setParents(Collections.singletonList(new ParentReference().setId(target.getId())));
				if (move) {
					drive.files().patch(item.getId(), body).execute();
				} else {
					// Only a copy gets a title, taken from the item, so the new file in the target
					// keeps the source's name.
					body.setTitle(item.getName());
					drive.files().copy(item.getId(), body).execute();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failed item clears the flag but the loop goes on. With three items and the
				// second failing, the first and third are still pasted and the toast says "Unable
				// to paste".
				done = false;
			}
		}
		return done;
	}

	@Override
	protected void onPostExecute(Boolean done) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Activity activity = fragment.getActivity();
		// The fragment may be detached when the task ends; with no activity, neither the toast nor
		// the reload is attempted, though the progress dialog was already dismissed above.
		if (activity == null) {
			return;
		}
		Toast.makeText(activity, done ? msg : "Unable to paste", Toast.LENGTH_LONG).show();
		if (reload) {
			CloudFileManagerApp app = (CloudFileManagerApp) activity.getApplication();
			// The reload lists target.getId() in the application's current sort order rather than
			// in an order passed to this task.
			new GDriveFilesListTask((GDriveActivity) activity, app.getOrderSelected(), fragment, target.getId(), drive, false, 0,
					false).execute(ShowAppEnum.ALL);
		}
	}
}
