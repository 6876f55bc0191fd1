/*
 * Lists one local folder off the UI thread and, when done, installs a new FilesListAdapter holding
 * the results on the fragment, then scrolls to the saved position. refresh builds such a task for
 * the folder the host activity reports as current, reading the sort order and image loader from
 * the application and the hidden-files flag from the fragment's arguments.
 */
package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.fileutils.FileTransferApp;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.ImageLoader;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.applist.ShowAppEnum;

import org.apache.commons.io.FileItem;

/**
 * Lists a local folder in the background and installs a fresh adapter on the fragment when done.
 */
public class FilesListTask extends AsyncTask<ShowAppEnum, Void, List<FileItem>> {
	private FilesListFragment listFragment;
	private String searchPath;
	private ImageLoader imageLoader;
	private boolean showHidden;
	/**
	 * Index of the first visible row, restored after the new adapter is set so that the view does
	 * not jump to the top.
	 */
	private int previousPosition;
	private int order;

	public FilesListTask(int order, FilesListFragment listFragment, String searchPath, ImageLoader imageLoader,
			boolean showHidden, int previousPosition) {
		this.order = order;
		this.listFragment = listFragment;
		this.searchPath = searchPath;
		this.imageLoader = imageLoader;
		this.showHidden = showHidden;
		this.previousPosition = previousPosition;
	}

	/**
	 * Lists the fragment's current folder again, keeping the scroll position.
	 */
	static void refresh(FilesListFragment fragment) {
		Activity activity = fragment.getActivity();
		// A detached fragment has no activity to read the path or app from, so nothing is listed.
		if (activity == null) return;
		FileTransferApp app = (FileTransferApp) activity.getApplication();
		// The host activity is cast to FileListCallback, so refresh works only for fragments
		// hosted by such an activity.
		new FilesListTask(app.getOrderSelected(), fragment, ((FileListCallback) activity).getCurrentPath(),
				app.getImageLoader(), fragment.getArguments().getBoolean("show_hidden"),
				fragment.getListView().getFirstVisiblePosition()).execute(ShowAppEnum.ALL);
	}

	@Override
	protected List<FileItem> doInBackground(ShowAppEnum... params) {
		List<FileItem> fileItems = new ArrayList<FileItem>();
		// The filter accepts every name; hidden entries are kept or left out only through
		// showHidden.
		List<File> files = Utils.listFiles(new File(searchPath), false, new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return true;
			}
		}, showHidden);
		for (File file : files) {
			// Each listed file becomes an unchecked item, so a refresh clears any selection.
			fileItems.add(new FileItem(file, false));
		}
		return fileItems;
	}

	@Override
	protected void onPostExecute(List<FileItem> fileItems) {
		// A task whose fragment is detached leaves the fragment untouched.
		Activity activity = listFragment.getActivity();
		if (activity == null) return;
		FilesListAdapter adapter = new FilesListAdapter(activity, imageLoader, fileItems, order);
		listFragment.setListAdapter(adapter);
		// A fresh adapter replaces the old one, so items checked before the refresh are no longer
		// selected.
		listFragment.getListView().setSelection(previousPosition);
	}
}
