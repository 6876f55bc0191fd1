package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import com.dropbox.client2.DropboxAPI;

import java.util.List;

/**
 * Callbacks from a Dropbox network load; implementers may receive them on a background thread.
 */
public interface NetLoad {
	public void onLoadingStart();

	/**
	 * entList holds the results of the latest load.
	 */
	public void onSuccess(List<DropboxAPI.Entry> entList);

}
