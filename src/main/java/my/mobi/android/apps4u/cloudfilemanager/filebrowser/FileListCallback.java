package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

/**
 * Implemented by the activity hosting a files list, which keeps and shows the current path.
 */
public interface FileListCallback {

	/**
	 * Implementers must override this exact spelling.
	 */
	void setCurrenPath(String currentPath);

	String getCurrentPath();
}
