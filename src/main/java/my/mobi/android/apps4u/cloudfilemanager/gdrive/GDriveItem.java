package my.mobi.android.apps4u.cloudfilemanager.gdrive;

/**
 * One opened Drive folder on the folder stack: its id and the name shown as the current path.
 */
public class GDriveItem {

	private String id;
	private String name;

	public GDriveItem(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
