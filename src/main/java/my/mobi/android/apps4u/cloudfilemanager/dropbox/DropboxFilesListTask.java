/*
 * Lists one Dropbox folder on a background thread, then shows the result in the fragment's list on
 * the UI thread. doInBackground turns each entry that is not deleted into a DropboxFileItem and
 * records whether the request failed. onPostExecute builds a new adapter from those items,
 * restores the previous scroll position and warns the user when the listing failed.
 */
package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.ListFragment;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.MyFragment;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.applist.ShowAppEnum;

public class DropboxFilesListTask extends  AsyncTask<ShowAppEnum, Void, List<DropboxFileItem>> {
	protected MyFragment listFragment;
	protected String searchPath;
	protected boolean showHidden;
	private DropboxAPI<AndroidAuthSession> mApi;
	/**
	 * List position selected again after the new adapter is installed, so the scroll position
	 * survives a reload.
	 */
	protected int previousPosition;
	private int order;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
	 * visible on the UI thread.
	 */
	private boolean failed;
	
	public DropboxFilesListTask(int order, MyFragment listFragment, String searchPath,DropboxAPI<AndroidAuthSession> api, boolean showHidden,int previousPosition) {
		this.listFragment = listFragment;
		this.searchPath = searchPath;
		this.showHidden = showHidden;
		this.mApi = api;
		this.previousPosition = previousPosition;
		this.order = order;
	}

	@Override
	protected List<DropboxFileItem> doInBackground(ShowAppEnum... params) {
		List<DropboxFileItem> fileItems = new ArrayList<DropboxFileItem>();
		try {
			// Requests the folder's children, at most 2000 of them, with listing enabled and no
			// hash or revision.
			DropboxAPI.Entry dirent = mApi.metadata(searchPath, 2000, null, true, null);
			for (DropboxAPI.Entry ent : dirent.contents) {
				if(!ent.isDeleted) {
					DropboxFileItem dropboxFileItem;
					if(ent.isDir) {
						dropboxFileItem = new DropboxFileItem(ent.fileName(), true);
					}
					else {
						dropboxFileItem = new DropboxFileItem(ent.fileName(), false);
					}
					dropboxFileItem.setThumbExists(ent.thumbExists);
					dropboxFileItem.setReadOnly(ent.readOnly);
					dropboxFileItem.setSize(ent.bytes);
					dropboxFileItem.setAbsolutedPath(ent.path);
					dropboxFileItem.setMimeType(ent.mimeType);
					// The modified field is a string from the API and is parsed into a Date here.
					dropboxFileItem.setLastModified(RESTUtility.parseDate(ent.modified));
					fileItems.add(dropboxFileItem);
				}
			}
		} catch (DropboxException e) {
			e.printStackTrace();
			failed = true;
		}
		return fileItems;
	}
	
	@Override
	protected void onPostExecute(List<DropboxFileItem> fileItems) {
		if (!isCancelled()) {
			DropboxBaseAdapter adapter = null;
			Activity activity = listFragment.getActivity();
			if (listFragment instanceof ListFragment) {
				// If the fragment is no longer attached, nothing is shown.
				if (activity == null) return;
				adapter = new DropboxFilesListAdapter(activity,fileItems, order,true);
				((ListFragment)listFragment).setListAdapter(adapter);
				((ListFragment)listFragment).getListView().setSelection(previousPosition);
				// A failed listing shows as an empty folder, so the user is told it failed.
				if (failed) {
					Toast.makeText(activity, "Unable to list folder " + searchPath, Toast.LENGTH_LONG).show();
				}
			}
			adapter.notifyDataSetChanged();
		}
	}
}
