/*
 * Lists one Google Drive folder or one Drive view on a background thread and shows the result in a
 * list fragment. onPreExecute can show a modal "Refreshing..." dialog. doInBackground finds the
 * folder id, builds a query, reads every page of results and turns each Drive File into a
 * GDriveFileItem. onPostExecute installs a new GDriveFilesListAdapter and restores the scroll
 * position. The failed flag carries a listing error from the background step to the UI step. At
 * the top of My Drive the root folder is also pushed onto GDriveFilesListFragment.folderStack and
 * recorded on the activity.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.ListFragment;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.MyFragment;

public class GDriveFilesListTask extends AsyncTask<Object, Void, List<GDriveFileItem>> implements GDriveConstants {

    private String TAG = GDriveFilesListTask.class.getName();

    private ProgressDialog progressDialog;
    /**
     * Chosen per run by the caller; when false no dialog is created, and the later dismiss checks
     * skip it because progressDialog stays null.
     */
    private boolean showProgressBar = false;
    /**
     * Set only by the generic catch in doInBackground and read in onPostExecute to show a toast;
     * the Play Services and authorization catches leave it false.
     */
    private boolean failed = false;

    /**
     * Row to select once the new adapter is installed, so a refresh keeps the user's place in the
     * list.
     */
    protected int previousPosition;
    /**
     * Passed unchanged to the adapter built in onPostExecute.
     */
    private int order;

    protected MyFragment listFragment;
    /**
     * Folder id to list; an empty string means the top level of the chosen view.
     */
    protected String searchPath;
    protected boolean showHidden;
    private Drive mApi;
    private GDriveActivity activity;

    /**
     * Only stores its arguments; the view name is supplied later as params[1] of execute.
     */
    public GDriveFilesListTask(
            GDriveActivity activity,
            int order,
            MyFragment listFragment,
            String searchPath,
            Drive api,
            boolean showHidden,
            int previousPosition,
            boolean showProgress) {
        this.activity = activity;
        this.listFragment = listFragment;
        this.searchPath = searchPath;
        this.showHidden = showHidden;
        mApi = api;
        this.previousPosition = previousPosition;
        this.order = order;
        this.showProgressBar = showProgress;
    }

    @Override
    protected void onPreExecute() {
        if (showProgressBar) {
            progressDialog = ProgressDialog
                    .show(activity, "", "Refreshing...", true);
        }
    }

    @Override
    protected List<GDriveFileItem> doInBackground(Object... params) {
        // params[1] names the view, such as "Shared with me". A missing or non-String argument is
        // caught and the default stays; execute() with no arguments throws
        // ArrayIndexOutOfBoundsException here, so the task lists "My Drive".
        String type = "My Drive";
        try {
            type = (String) params[1];
        } catch (Exception e) {
        }
        List<GDriveFileItem> fileItems = new ArrayList<GDriveFileItem>();
        try {
            String folderId = searchPath;
            // Only the top of My Drive needs the extra about request to learn the root id. That
            // root becomes the folder that is listed, the first entry of the folder stack and the
            // activity's current Drive id.
            if (searchPath.length() == 0
                    && type.equalsIgnoreCase("My Drive")) {
                About about = mApi.about().get().execute();
                folderId = about.getRootFolderId();
                GDriveFilesListFragment.folderStack.add(new GDriveItem(folderId, "My Drive"));
                activity.setGDriveId(folderId);
            }

            Drive.Files.List fileList = mApi.files().list();
            // A folder id lists that folder's children in any view; at a view's top level (no
            // folder id) the other views query the whole account, and an unknown type sends the
            // list request with no query at all.
            if (type.equalsIgnoreCase("My Drive") || folderId.length() > 0) {
                // For folder id "abc" the query is "abc" in parents and trashed = false, with the
                // quotes included.
                fileList.setQ("\"" + folderId + "\"" + " in parents and trashed = false");
            } else if (type.equalsIgnoreCase("Shared with me")) {
                fileList.setQ("sharedWithMe and trashed = false");
            } else if (type.equalsIgnoreCase("Starred")) {
                fileList.setQ("starred and trashed = false");
            } else if (type.equalsIgnoreCase("Trash")) {
                fileList.setQ("trashed = true");
            }
            // Drive sends a listing a page at a time; each page's token asks for the next one.
            List<File> result = new ArrayList<File>();
            do {
                FileList files = fileList.execute();
                if (files.getItems() != null)
                    result.addAll(files.getItems());
                // The token is copied from each response before the loop test, so a null or empty
                // token from the last page ends the loop.
                fileList.setPageToken(files.getNextPageToken());
            } while (fileList.getPageToken() != null && fileList.getPageToken().length() > 0);

            if (result != null) {
                GDriveFileItem gDriveFileItem;
                for (File file : result) {
                    // The Drive folder MIME type alone decides whether an item is a folder; only
                    // non-folders get a size, and only when Drive reports one.
                    if (file.getMimeType().equals("application/vnd.google-apps.folder")) {
                        gDriveFileItem = new GDriveFileItem(file.getTitle(), true);
                    } else {//not a folder
                        gDriveFileItem = new GDriveFileItem(file.getTitle(), false);
                        if (file.getFileSize() != null)
                            gDriveFileItem.setSize(file.getFileSize());

                    }
                    gDriveFileItem.setId(file.getId());
                    gDriveFileItem.setMimeType(file.getMimeType());
                    // Records the folder that was listed. In Shared with me, Starred and Trash at
                    // the top level, folderId is still the empty searchPath, so those items get an
                    // empty parent id.
                    gDriveFileItem.setParentId(folderId);
                    gDriveFileItem.setIconLink(file.getIconLink());
                    gDriveFileItem.setThumbnailLink(file.getThumbnailLink());
                    // DateTime.getValue gives milliseconds since the epoch.
                    gDriveFileItem.setLastModified(file.getModifiedDate().getValue());
                    // The item stores the inverse of Drive's editable flag.
                    gDriveFileItem.setReadOnly(!file.getEditable());
                    gDriveFileItem.setIsCopyable(file.getCopyable());
                    gDriveFileItem.setWriterCanShare(file.getWritersCanShare());
                    gDriveFileItem.setLabels(file.getLabels());
                    gDriveFileItem.setPermission(file.getUserPermission());
                    gDriveFileItem.setShared(file.getShared());
                    if (file.getDownloadUrl() != null) {
                        gDriveFileItem.setDownloadUrl(file.getDownloadUrl());
                    }
                    gDriveFileItem.setImageMediaMetadata(file.getImageMediaMetadata());
                    if (file.getExportLinks() != null) {
                        // Only the PDF export link is kept; it is null when Drive offers no PDF
                        // export for the file.
                        String downloadUrl = file.getExportLinks().get("application/pdf");
                        gDriveFileItem.setExportDownloadUrl(downloadUrl);
                    }

                    fileItems.add(gDriveFileItem);
                }
            }
        } catch (final GooglePlayServicesAvailabilityIOException availabilityException) {
            // Neither this catch nor the next sets failed, so the list shows whatever items were
            // built without an error toast while the activity handles the problem.
            availabilityException.printStackTrace();
            if (activity != null)
                activity.showGooglePlayServicesAvailabilityErrorDialog(availabilityException
                        .getConnectionStatusCode());
        } catch (UserRecoverableAuthIOException userRecoverableException) {
            userRecoverableException.printStackTrace();
            if (activity != null)
                activity.startActivityForResult(
                        userRecoverableException.getIntent(), GDriveActivity.REQUEST_AUTHORIZATION);
        } catch (Exception e) {
            e.printStackTrace();
            // Items mapped before the exception stay in fileItems and are still shown.
            failed = true;
        }
        // The return value is never null; after a failure it holds the items built up to that
        // point, which may be none.
        return fileItems;
    }

    protected void onPostExecute(List<GDriveFileItem> fileItems) {


        // A cancelled task leaves the list as it was.
        if (!isCancelled()) {
            GDriveBaseAdapter adapter = null;
            // This local hides the activity field; it is the fragment's current host, which is
            // null once the fragment is detached.
            Activity activity = listFragment.getActivity();
            if (listFragment instanceof ListFragment) {
                // The fragment may already be detached by the time the listing arrives; the
                // progress dialog is then closed before returning.
                if (activity == null) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
                // Every run replaces the previous adapter with a fresh one built from this
                // listing.
                adapter = new GDriveFilesListAdapter(activity, fileItems,
                        order, true);
                ((ListFragment) listFragment).setListAdapter(adapter);
                ((ListFragment) listFragment).getListView().setSelection(
                        previousPosition);
                // A failed listing is reported, so that it does not pass for an empty folder.
                if (failed) {
                    Toast.makeText(activity, "Unable to list files", Toast.LENGTH_LONG).show();
                }
            }
            adapter.notifyDataSetChanged();
            // The dismiss is wrapped in a try block because it can throw, for example once the
            // dialog's window has gone; the error is only logged.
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

}
