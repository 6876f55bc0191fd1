package my.mobi.android.apps4u.cloudfilemanager.gdrive;

/**
 * One row of the Drive side panel. The name is the section type given to the files list.
 */
public class GDriveLeftPaneItem {

	private String name;
	private int resId;
	private boolean checked;

	public GDriveLeftPaneItem(int id, String name, int resId) {
		this.name = name;
		this.resId = resId;
	}

	public String getName() {
		return name;
	}

	public int getResId() {
		return resId;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
