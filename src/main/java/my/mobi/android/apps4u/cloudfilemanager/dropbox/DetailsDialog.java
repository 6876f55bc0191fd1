/*
 * Builds a read-only property dialog for one Dropbox item: it inflates a layout and fills in the
 * name (also the title), MIME type or "Folder", size, permissions, last-modified time and absolute
 * path, all from the DropboxFileItem given to the constructor. A button on the dialog copies that
 * path to the system clipboard. The class extends AlertDialog.Builder, so the dialog exists only
 * once buildDialog has been called.
 */
package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;

import org.apache.commons.io.FilenameUtils;

public class DetailsDialog extends AlertDialog.Builder {

	private Context mContext;
	private DropboxFileItem dropboxFileItem;

	public DetailsDialog(Context context, DropboxFileItem dbFileItem) {
		super(context);
		mContext = context;
		dropboxFileItem = dbFileItem;
	}

	/**
	 * The varargs are never read; each call inflates a fresh view, binds it to this builder and
	 * returns a new dialog from create().
	 */
	public AlertDialog buildDialog(Object... params) {

		View view = LayoutInflater.from(mContext).inflate(R.layout.dropbox_property_dialog, null);

		setView(view);
		TextView fileNameTextView = (TextView) view.findViewById(R.id.NameTextView);
		fileNameTextView.setText(dropboxFileItem.getName());
		setTitle(dropboxFileItem.getName());

		TextView fileTypeTextView = (TextView) view.findViewById(R.id.TypeTextView);
		if (dropboxFileItem.isFile()) {
			MimeTypeMap type = MimeTypeMap.getSingleton();
			// The type is looked up from the extension alone, so "notes.txt" gives the MIME type
			// for "txt". A name with no extension, or an extension MimeTypeMap does not know,
			// gives null and leaves the field empty.
			String text = type.getMimeTypeFromExtension(FilenameUtils.getExtension(dropboxFileItem.getName()));
			fileTypeTextView.setText(text);
		} else {
			fileTypeTextView.setText("Folder");
		}
		TextView fileSizeTextView = (TextView) view.findViewById(R.id.SizeTextView);

		// An item that reports neither file nor directory keeps the size view visible but never
		// sets its text.
		if (dropboxFileItem.isFile()) {
			long fileLength = dropboxFileItem.length();
			fileSizeTextView.setText(Utils.getFileSizeString(fileLength));
		} else if (dropboxFileItem.isDirectory()) {
			fileSizeTextView.setVisibility(View.GONE);
		}

		TextView permissionsTextView = (TextView) view.findViewById(R.id.PermissionsTextView);

		// Read is always listed and Write is appended unless the item is read-only, giving "Read"
		// or "Read,Write".
		String permissions = "Read";
		if (!dropboxFileItem.isReadOnly()) {
			permissions += ",Write";
		}
		permissionsTextView.setText(permissions);
		TextView lastModifiedTextView = (TextView) view.findViewById(R.id.LastmodifiedTextView);
		// lastModified() is passed to Date as milliseconds since the epoch.
		lastModifiedTextView.setText(new Date(dropboxFileItem.lastModified()).toLocaleString());

		TextView pathTextView = (TextView) view.findViewById(R.id.PathTextView);
		pathTextView.setText(dropboxFileItem.getAbsolutePath());

		Button copyPathButton = (Button) view.findViewById(R.id.copyPathButton);
		copyPathButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(mContext, "Copy to clipboard", Toast.LENGTH_SHORT).show();
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// The clip text is the same absolute path shown in the path view. "Copy" is only
				// the clip's label.
				ClipData clip = ClipData.newPlainText("Copy", dropboxFileItem.getAbsolutePath());
				clipboard.setPrimaryClip(clip);
			}
		});

		return create();

	}
}
