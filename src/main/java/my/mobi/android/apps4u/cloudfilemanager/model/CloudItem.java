package my.mobi.android.apps4u.cloudfilemanager.model;

/**
 * A row of the main screen: a storage (id 1 GDrive, 2 Dropbox, 50 local), its icon and the
 * signed-in account's name as description (null when none).
 */
public class CloudItem {

	private final int id;
	private final String name;
	private final int resourceId;
	/**
	 * null when no account is signed in.
	 */
	private String desc;
	private boolean clickable;
	private boolean visible;

	/**
	 * desc starts null and clickable starts false until they are set.
	 */
	public CloudItem(int id, String name, int resourceId) {
		this.id = id;
		this.name = name;
		this.resourceId = resourceId;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getResourceId() {
		return resourceId;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
