/*
 * Builds a dialog with the properties of one local path, read straight from the file system when
 * buildDialog runs. A folder shows "Folder" as its type and the total size of everything under it.
 * A file's type is looked up from its extension. The copy button puts the full path on the system
 * clipboard.
 */
package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Shows name, type, size (a folder's total), permissions, last-modified time and path of a local
 * file, plus a button that copies the path.
 */
public class FilePropertiesDialog extends AlertDialog.Builder {
	private Activity activity;

	public FilePropertiesDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	public AlertDialog buildDialog(final String absPath) {
		File file = new File(absPath);
		// The layout is inflated with no parent, so setView is what attaches it to the dialog.
		View view = LayoutInflater.from(activity).inflate(R.layout.dropbox_property_dialog, null);
		setView(view);
		// Values are read once here, so the dialog does not follow later changes to the file.
		setTitle(file.getName());
		((TextView) view.findViewById(R.id.NameTextView)).setText(file.getName());
		((TextView) view.findViewById(R.id.TypeTextView)).setText(file.isDirectory() ? "Folder"
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(file.getName())));
		((TextView) view.findViewById(R.id.SizeTextView)).setText(Utils.getFileSizeString(
				file.isDirectory() ? FileUtils.sizeOfDirectory(file) : file.length()));
		((TextView) view.findViewById(R.id.PermissionsTextView)).setText(Utils.getPermissions(file));
		((TextView) view.findViewById(R.id.LastmodifiedTextView)).setText(new Date(file.lastModified()).toLocaleString());
		((TextView) view.findViewById(R.id.PathTextView)).setText(absPath);
		// absPath is final so this listener can still use it after buildDialog has returned.
		view.findViewById(R.id.copyPathButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(activity, "Copy to clipboard", Toast.LENGTH_SHORT).show();
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				// The path goes onto the clipboard as plain text labelled "Copy", replacing
				// whatever was there before.
				clipboard.setPrimaryClip(ClipData.newPlainText("Copy", absPath));
			}
		});
		return create();
	}
}
