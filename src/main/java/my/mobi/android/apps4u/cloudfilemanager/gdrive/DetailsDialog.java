package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;

/**
 * Builder whose view lists name, type, size, permissions, last-modified time and Drive id of one
 * Drive item, plus a button that copies the id. Drive items have no path, so the id stands in the
 * path row.
 */
public class DetailsDialog extends AlertDialog.Builder {

	private Activity mContext;
	private GDriveFileItem gDriveFileItem;

	public DetailsDialog(Activity context, GDriveFileItem gDriveFileItem) {
		super(context);
		mContext = context;
		this.gDriveFileItem = gDriveFileItem;
	}

	/**
	 * The title is the given name. Returns the dialog without showing it.
	 */
	public AlertDialog buildDialog(String title) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.dropbox_property_dialog, null);
		setView(view);
		setTitle(title);
		((TextView) view.findViewById(R.id.NameTextView)).setText(gDriveFileItem.getName());

		TextView fileTypeTextView = (TextView) view.findViewById(R.id.TypeTextView);
		TextView fileSizeTextView = (TextView) view.findViewById(R.id.SizeTextView);
		if (gDriveFileItem.isDirectory()) {
			fileTypeTextView.setText("Folder");
			fileSizeTextView.setVisibility(View.GONE);
		} else if (gDriveFileItem.isGoogleDocument()) {
			fileTypeTextView.setText(gDriveFileItem.getGDocString());
			fileSizeTextView.setVisibility(View.GONE);
		} else {
			fileTypeTextView.setText(gDriveFileItem.getMimeType());
			fileSizeTextView.setText(Utils.getFileSizeString(gDriveFileItem.length()));
		}

		String permissions = "Read";
		if (!gDriveFileItem.isReadOnly()) {
			permissions += ",Write";
		}
		((TextView) view.findViewById(R.id.PermissionsTextView)).setText(permissions);
		((TextView) view.findViewById(R.id.LastmodifiedTextView)).setText(new Date(gDriveFileItem.lastModified()).toLocaleString());
		((TextView) view.findViewById(R.id.PathTextView)).setText(gDriveFileItem.getId());

		Button copyPathButton = (Button) view.findViewById(R.id.copyPathButton);
		copyPathButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(mContext, "Copy to clipboard", Toast.LENGTH_SHORT).show();
				ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText("Copy", gDriveFileItem.getId()));
			}
		});
		return create();
	}
}
