/*
 * Restores a batch of Drive files from the trash on a background thread behind a modal
 * "Restoring..." dialog. doInBackground calls untrash for each item. onPostExecute removes the
 * items from the given adapter only if every call succeeded, and then closes the dialog.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.api.services.drive.Drive;

import java.util.List;

public class GDriveFilesUnTrashTask extends AsyncTask<Object, Void, Integer> {

    /**
     * Passed unchanged to the adapter's remove call.
     */
    private boolean notifyAdapter = true;

    /**
     * These two codes are the task's only results, despite the names, they report the outcome of
     * the restore.
     */
    public static final int DELETE_SUCESSFUL = 1;

    public static final int DELETE_UNSUCESSFUL = 2;

    protected List<GDriveFileItem> grDriveFileItems;

    protected ProgressDialog progressDialog;

    protected Drive drive;

    protected  Activity activity;

    private GDriveBaseAdapter gDriveBaseAdapter;

    public GDriveFilesUnTrashTask(Activity activity,
                               List<GDriveFileItem> grDriveFileItems,
                               Drive drive,
                               GDriveBaseAdapter gDriveBaseAdapter,
                               boolean notifyAdapter) {
        this.activity = activity;
        this.grDriveFileItems = grDriveFileItems;
        this.drive = drive;
        this.gDriveBaseAdapter = gDriveBaseAdapter;
        this.notifyAdapter = notifyAdapter;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog
                .show(activity, "", "Restoring...", true);
    }
    @Override
    protected Integer doInBackground(Object... params) {
        // Starts as success; a single failed untrash turns the whole result into
        // DELETE_UNSUCESSFUL.
        int result = DELETE_SUCESSFUL;

        // Each file is restored on its own; a failure is logged and the rest still run, and the
        // result is then unsuccessful.
        for (GDriveFileItem gDriveFileItem : grDriveFileItems) {
            try {
                drive.files().untrash(gDriveFileItem.getId()).execute();
            } catch (Exception e) {
                e.printStackTrace();
                result = DELETE_UNSUCESSFUL;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // After a partial failure nothing is removed from the list, even though some files may
        // already be restored on Drive.
        if (result == DELETE_SUCESSFUL) {
            //remove the restored items from the files list
            gDriveBaseAdapter.remove(grDriveFileItems,notifyAdapter);
        } else if (result == DELETE_UNSUCESSFUL) {
        }
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
