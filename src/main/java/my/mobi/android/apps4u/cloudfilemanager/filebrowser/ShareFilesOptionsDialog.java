package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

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
				Intent intent = sendIntent();
				if (which == 1) {
					intent.setPackage("com.android.bluetooth");
				}
				try {
					activity.startActivity(intent);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		return create();
	}

	/**
	 * ACTION_SEND for one file, ACTION_SEND_MULTIPLE for several.
	 */
	private Intent sendIntent() {
		Intent intent;
		if (files.size() == 1) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(files.get(0).file));
		} else {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (FileItem fileItem : files) {
				uris.add(Uri.fromFile(fileItem.file));
			}
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType(mime);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}
}
