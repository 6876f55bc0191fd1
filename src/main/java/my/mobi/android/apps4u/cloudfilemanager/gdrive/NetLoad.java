/*
 * Callback a loader uses at start and with the fetched Drive files.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import com.google.api.services.drive.model.File;

import java.util.List;

public interface NetLoad {
	public void onLoadingStart();

	public void onSuccess(List<File> entList);

}
