/*
 * Shows the four sort choices with the current order preselected. Picking one builds a FileItem
 * comparator from commons-io File comparators and passes it, with the choice's index, to the
 * adapter. Any index other than 1 to 3 falls back to folders first, then case-insensitive name.
 */
package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.Comparator;

import org.apache.commons.io.FileItem;
import org.apache.commons.io.comparator.CompositeFileComparator;
import org.apache.commons.io.comparator.DirectoryFileComparator;
import org.apache.commons.io.comparator.ExtensionFileComparator;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.comparator.SizeFileComparator;

/**
 * Lets the user pick the sort order, in the numbering SearchBaseAdapter uses (0 folders first then
 * name, 1 size, 2 type, 3 date); the adapter sorts and stores the order.
 */
public class SortDialog extends AlertDialog.Builder {
	private FilesListAdapter adapter;
	private int order;

	public SortDialog(Activity activity, FilesListAdapter adapter, int order) {
		super(activity);
		this.adapter = adapter;
		this.order = order;
	}

	public AlertDialog buildDialog() {
		setTitle("Sort by");
		// The checked index is the current order, so the list opens on the active choice.
		setSingleChoiceItems(new CharSequence[]{"Name", "Size", "Type", "Date"}, order,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (adapter != null) {
							// which is both the comparator choice and the order number passed on,
							// so the two stay in step.
							adapter.sort(comparator(which), which);
						}
						dialog.dismiss();
					}
				});
		return create();
	}

	private static Comparator<FileItem> comparator(int order) {
		final Comparator<File> comparator;
		switch (order) {
			case 1:
				comparator = SizeFileComparator.SIZE_COMPARATOR;
				break;
			case 2:
				comparator = ExtensionFileComparator.EXTENSION_COMPARATOR;
				break;
			case 3:
				comparator = LastModifiedFileComparator.LASTMODIFIED_COMPARATOR;
				break;
			default:
				// DIRECTORY_COMPARATOR decides first, and names break ties only among items of the
				// same kind.
				comparator = new CompositeFileComparator(DirectoryFileComparator.DIRECTORY_COMPARATOR,
						NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
		}
		// The commons-io comparators take any File; FileItem is one.
		return new Comparator<FileItem>() {
			@Override
			public int compare(FileItem lhs, FileItem rhs) {
				// The File comparator is applied to FileItems directly, so the ordering comes from
				// the commons-io comparators.
				return comparator.compare(lhs, rhs);
			}
		};
	}
}
