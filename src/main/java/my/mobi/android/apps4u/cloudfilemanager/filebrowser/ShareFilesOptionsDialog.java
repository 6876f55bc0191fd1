/*
 * Offers two ways to share the given files: "Send" hands them to any app through an intent, and
 * "Bluetooth" sends them over Bluetooth.
 */
package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;

import org.apache.commons.io.FileItem;

/**
 * Offers to send the files with any app that takes them, or by Bluetooth.
 */
public class ShareFilesOptionsDialog extends AlertDialog.Builder {
	private Activity activity;
	private String mime;
	private List<FileItem> files;
	private String subject;
	private String text;

	public ShareFilesOptionsDialog(Activity activity, String mime, List<FileItem> files, String subject, String text) {
		super(activity);
		this.activity = activity;
		this.mime = mime;
		this.files = files;
		this.subject = subject;
		this.text = text;
	}

	public AlertDialog buildDialog() {
		setTitle("Share");
		setItems(new CharSequence[]{"Send", "Bluetooth"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 is "Send"; any other index, meaning "Bluetooth", takes the else branch.
				if (which == 0) {
					Utils.sendViaIntent(activity, files, mime, subject, text);
				} else {
					Utils.sendUsingBluetoothMultipleFileItems(activity, files, mime);
				}
			}
		});
		return create();
	}
}
