/*
 * Builds a sort chooser whose rows are indexes into ORDERS. The chosen index goes unchanged to the
 * adapter's sort and to the application, so each label's position is the order code it selects.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;

/**
 * Single-choice dialog of the sort orders of GDriveBaseAdapter; the choice sorts the list and is
 * stored as the application's selected order.
 */
public class SortDialog extends AlertDialog.Builder {

	private static final String[] ORDERS = {"Name", "Size", "Type", "Last modified"};

	private Activity activity;
	private GDriveFilesListAdapter adapter;
	private int order;

	public SortDialog(Activity activity, GDriveFilesListAdapter adapter, int order) {
		super(activity);
		this.activity = activity;
		this.adapter = adapter;
		this.order = order;
	}

	public AlertDialog buildDialog() {
		setTitle("Sort by");
		// order is the index checked when the dialog opens. There is no OK button: a tap sorts,
		// refreshes, records the index and closes the dialog in one step.
		setSingleChoiceItems(ORDERS, order, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				adapter.sort(which);
				// Without this, the list would not be told to redraw after sort.
				adapter.notifyDataSetChanged();
				((CloudFileManagerApp) activity.getApplication()).setOrderSelected(which);
				dialog.dismiss();
			}
		});
		return create();
	}
}
