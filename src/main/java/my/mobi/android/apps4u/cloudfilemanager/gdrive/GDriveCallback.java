/*
 * Getter and setter for a current path string; the setter also takes a boolean flag.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

public interface GDriveCallback {

	String getCurrentPath();
	
	void setCurrenPath(String path, boolean bringToHeader);

}
