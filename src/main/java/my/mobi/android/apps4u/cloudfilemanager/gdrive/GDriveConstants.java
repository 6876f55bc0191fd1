/*
 * Holds shared string constants: a key whose value is TYPE, and six section names such as My
 * Drive, Trash and Starred.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

public interface GDriveConstants {
	public static final String TYPE_KEY = "TYPE";
	public static final String SHARED_WITH_ME = "Shared with me";
	public static final String MY_DRIVE = "My Drive";
	public static final String TRASH = "Trash";
	public static final String UPLOADS= "Uploads";
	public static final String RECENT = "Recent";
	public static final String STARRED = "Starred";
}
