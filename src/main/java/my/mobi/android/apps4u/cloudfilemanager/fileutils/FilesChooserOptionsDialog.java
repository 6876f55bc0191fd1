package my.mobi.android.apps4u.cloudfilemanager.fileutils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.nononsenseapps.filepicker.FilePickerActivity;

import nl.changer.polypicker.ImagePickerActivity;

/**
 * Asks what to upload: files (file picker, several, request 0) or images (image picker,
 * request 3). The picker is started on the fragment, which gets the result.
 */
public class FilesChooserOptionsDialog {

	private static final int CODE_FILES = 0;
	private static final int CODE_IMAGES = 3;
	private final Fragment fragment;

	public FilesChooserOptionsDialog(Fragment fragment) {
		this.fragment = fragment;
	}

	public AlertDialog buildDialog() {
		CharSequence[] options = { "Files", "Images" };
		return new AlertDialog.Builder(fragment.getActivity())
				.setTitle("Upload")
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent(fragment.getActivity(), FilePickerActivity.class);
							intent.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, true);
							intent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
							intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
							fragment.startActivityForResult(intent, CODE_FILES);
						} else {
							fragment.startActivityForResult(new Intent(fragment.getActivity(), ImagePickerActivity.class),
									CODE_IMAGES);
						}
					}
				}).create();
	}
}
