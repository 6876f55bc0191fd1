package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.content.AsyncTaskLoader;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;

/**
 * The file picker over the Dropbox folders. The result's data is "dropbox:" + the chosen path, and
 * it hands back every extra it was started with (the caller's FILE_PATH and FILE_NAME).
 */
public class DropboxFilePickerActivity extends AbstractFilePickerActivity<DropboxAPI.Entry> {

	@Override
	protected AbstractFilePickerFragment<DropboxAPI.Entry> getFragment(String startPath, int mode,
			boolean allowMultiple, boolean allowCreateDir) {
		DropboxFilePickerFragment fragment = new DropboxFilePickerFragment();
		fragment.setArgs(startPath, mode, allowMultiple, allowCreateDir);
		return fragment;
	}

	@Override
	public void onFilePicked(Uri uri) {
		// Every extra the picker was started with is copied back, so the caller gets its own
		// FILE_PATH and FILE_NAME with the result.
		setResult(RESULT_OK, new Intent().setData(uri).putExtras(getIntent()));
		finish();
	}

	public static class DropboxFilePickerFragment extends AbstractFilePickerFragment<DropboxAPI.Entry> {

		@Override
		protected boolean isDir(DropboxAPI.Entry entry) {
			return entry.isDir;
		}

		@Override
		protected DropboxAPI.Entry getParent(DropboxAPI.Entry entry) {
			// The parent is worked out from the path text: "/a/b" gives "/a". The root's parent is
			// the root itself.
			return getPath(new DropboxFileItem(entry.path).getParent());
		}

		/**
		 * A folder entry for the path; its contents are listed by the loader.
		 */
		@Override
		protected DropboxAPI.Entry getPath(String path) {
			// No network call is made here. The entry carries only the path and the folder flag
			// until the loader lists it.
			DropboxAPI.Entry entry = new DropboxAPI.Entry();
			entry.path = path;
			entry.isDir = true;
			return entry;
		}

		@Override
		protected String getFullPath(DropboxAPI.Entry entry) {
			return entry.path;
		}

		@Override
		protected String getName(DropboxAPI.Entry entry) {
			return entry.fileName();
		}

		@Override
		protected DropboxAPI.Entry getRoot() {
			return getPath("/");
		}

		@Override
		protected Uri toUri(DropboxAPI.Entry entry) {
			// "/a/b.txt" gives the URI "dropbox:/a/b.txt".
			return new Uri.Builder().scheme("dropbox").path(entry.path).build();
		}

		/**
		 * Folders first, then by name ignoring case.
		 */
		@Override
		protected Comparator<DropboxAPI.Entry> getComparator() {
			return new Comparator<DropboxAPI.Entry>() {
				public int compare(DropboxAPI.Entry lhs, DropboxAPI.Entry rhs) {
					if (lhs.isDir != rhs.isDir) {
						// Folders sort before files whatever their names.
						return lhs.isDir ? -1 : 1;
					}
					return lhs.fileName().compareToIgnoreCase(rhs.fileName());
				}
			};
		}

		/**
		 * Lists the current folder; in MODE_DIR only its folders.
		 */
		@Override
		protected Loader<List<DropboxAPI.Entry>> getLoader() {
			final DropboxAPI<AndroidAuthSession> api = ((CloudFileManagerApp) getActivity().getApplication()).getDropboxAPI();
			return new AsyncTaskLoader<List<DropboxAPI.Entry>>(getActivity()) {
				@Override
				public List<DropboxAPI.Entry> loadInBackground() {
					List<DropboxAPI.Entry> entries = new ArrayList<DropboxAPI.Entry>();
					try {
						// A single listing is capped at 2000 entries.
						for (DropboxAPI.Entry entry : api.metadata(currentPath.path, 2000, null, true, null).contents) {
							// Deleted entries can come back in the listing and are skipped.
							// MODE_DIR keeps folders only.
							if (!entry.isDeleted && (entry.isDir || mode != MODE_DIR)) {
								entries.add(entry);
							}
						}
					} catch (Exception e) {
						// On failure, whatever was gathered so far is returned, which may be an
						// empty list.
						e.printStackTrace();
					}
					return entries;
				}

				@Override
				protected void onStartLoading() {
					// Loads on every start; there is no cached result, so returning to the folder
					// lists it again.
					forceLoad();
				}
			};
		}

		/**
		 * Not offered: the move picker is started with EXTRA_ALLOW_CREATE_DIR false.
		 */
		@Override
		public void onNewFolder(String name) {
		}
	}
}
