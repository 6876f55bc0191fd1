/*
 * A background task walks external storage, skipping folders whose names start with a dot, and
 * fills images and the list in the same order, so a checked row's position indexes its file; OK
 * with nothing checked finishes with RESULT_CANCELED.
 */
package nl.changer.polypicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the polypicker image picker (built in code): lists the images on storage, lets
 * several be checked, and returns them as a Parcelable[] of file Uris under EXTRA_IMAGE_URIS.
 */
public class ImagePickerActivity extends Activity {
	public static final String EXTRA_IMAGE_URIS = "nl.changer.changer.nl.polypicker.extra.selected_image_uris";
	private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" };

	private final List<File> images = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);
		listView.setAdapter(adapter);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button done = new Button(this);
		done.setText(android.R.string.ok);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnChecked();
			}
		});
		root.addView(done);
		setContentView(root);

		new AsyncTask<Void, Void, List<File>>() {
			@Override
			protected List<File> doInBackground(Void... params) {
				List<File> found = new ArrayList<File>();
				collectImages(Environment.getExternalStorageDirectory(), found);
				return found;
			}

			@Override
			protected void onPostExecute(List<File> found) {
				images.addAll(found);
				for (File image : found) {
					adapter.add(image.getName());
				}
			}
		}.execute();
	}

	private static void collectImages(File dir, List<File> found) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			String name = child.getName().toLowerCase();
			if (child.isDirectory()) {
				if (!name.startsWith(".")) {
					collectImages(child, found);
				}
				continue;
			}
			for (String extension : IMAGE_EXTENSIONS) {
				if (name.endsWith(extension)) {
					found.add(child);
					break;
				}
			}
		}
	}

	private void returnChecked() {
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		List<Parcelable> uris = new ArrayList<Parcelable>();
		for (int i = 0; i < images.size(); i++) {
			if (checked.get(i)) {
				uris.add(Uri.fromFile(images.get(i)));
			}
		}
		if (uris.isEmpty()) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_IMAGE_URIS, uris.toArray(new Parcelable[uris.size()])));
		}
		finish();
	}
}
