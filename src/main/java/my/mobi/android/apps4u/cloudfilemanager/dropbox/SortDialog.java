package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Single choice of the DropboxBaseAdapter sort orders; choosing one sorts the list and stores the
 * order in the application.
 */
public class SortDialog extends AlertDialog.Builder {

	/**
	 * The index is the order number of DropboxBaseAdapter.getComparator (0 name, 1 size, 2
	 * extension, 3 last modified), so the two must stay in step.
	 */
	private static final String[] ORDERS = { "Name", "Size", "Type", "Last Modified" };
	private DropboxFilesListAdapter adapter;
	private int order;

	public SortDialog(Activity activity, DropboxFilesListAdapter adapter, int order) {
		super(activity);
		this.adapter = adapter;
		this.order = order;
	}

	public AlertDialog buildDialog() {
		setTitle("Sort By");
		setCancelable(true);
		// order preselects the current choice; which is passed on as the new order.
		setSingleChoiceItems(ORDERS, order, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (adapter != null) {
					adapter.sort(DropboxBaseAdapter.getComparator(which), which);
				}
				dialog.dismiss();
			}
		});
		return create();
	}
}
