/*
 * Shows file items in a list through two lists holding the same items: a master list of every
 * item, and a worker list that the view reads and that filtering, reversing and sorting replace or
 * reorder. The constructor sorts the given items by an order code and copies them into both lists.
 * Add and remove change both lists, while filter results are built from a snapshot of the master
 * list and become the new worker list when published. Selection is kept in each item's isChecked
 * flag, and the selection methods read only the worker list.
 */
package my.mobi.android.apps4u.cloudfilemanager.fileutils.search;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.fileutils.FileTransferApp;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.ImageLoader;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;

import org.apache.commons.io.FileItem;
import org.apache.commons.io.comparator.CompositeFileComparator;
import org.apache.commons.io.comparator.DirectoryFileComparator;
import org.apache.commons.io.comparator.ExtensionFileComparator;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.comparator.SizeFileComparator;

public abstract class SearchBaseAdapter extends ArrayAdapter<FileItem> {

	/**
	 * Pattern for simpleDateFormat: month abbreviation, day, year, then a 12-hour clock time with
	 * an AM/PM marker.
	 */
	public static final String LASTMODIFIED_FORMAT = "MMM dd, yyyy hh:mm a";
	/**
	 * Only setSelectAll and setSelectNone change this flag in this class.
	 */
	protected boolean isAllSelected = false;
	/**
	 * Guards the master-list snapshot taken in performFiltering, which Android runs on a
	 * background thread.
	 */
	private final Object mLock = new Object();
	private Filter filter;
	protected SimpleDateFormat simpleDateFormat;

	protected Activity activity;
	/**
	 * Backs getCount and getItem, so the view shows exactly this list.
	 */
	protected List<FileItem> mWorkerList = new ArrayList<FileItem>();
	/**
	 * Holds every item regardless of filtering and is the source for filtering and
	 * reloadToMasterList.
	 */
	protected List<FileItem> mMasterList = new ArrayList<FileItem>();
	protected LayoutInflater mInflater;
	protected int imageWidth = 48;
	protected ImageLoader mImageLoader;

	public SearchBaseAdapter(Activity activity, ImageLoader imageLoader, List<FileItem> fileItems, int orderSelected) {

		// Resource id 0 is passed because rows come from this class's own lists, not from
		// ArrayAdapter's storage.
		super(activity, 0);

		this.activity = activity;
		mInflater = LayoutInflater.from(activity);
		mImageLoader = imageLoader;
		simpleDateFormat = new SimpleDateFormat(LASTMODIFIED_FORMAT);

		// Sorts the caller's list in place: 0 puts directories first, then names ignoring case; 1
		// sorts by size, 2 by extension and 3 by last-modified time; any other value keeps the
		// given order.
		switch (orderSelected) {
			case 0:
				Collections.sort(fileItems, new CompositeFileComparator(DirectoryFileComparator.DIRECTORY_COMPARATOR,
								NameFileComparator.NAME_INSENSITIVE_COMPARATOR));
				break;
			case 1:
				Collections.sort(fileItems, SizeFileComparator.SIZE_COMPARATOR);
				break;
			case 2:
				Collections.sort(fileItems, ExtensionFileComparator.EXTENSION_COMPARATOR);
				break;
			case 3:
				Collections.sort(fileItems, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
				break;
		}

		// Both lists start with the same items in the same order.
		for (FileItem fileItem : fileItems) {
			mWorkerList.add(fileItem);
			mMasterList.add(fileItem);
		}
	}

	public void reverse() {
		// Only the worker list is reversed, so a later filter or reloadToMasterList shows the
		// unreversed order again.
		Collections.reverse(mWorkerList);
		notifyDataSetChanged();
	}

	/**
	 * The position is that of oldFileItem in mWorkerList; in mMasterList fileItem takes
	 * oldFileItem's own slot, which differs once a filter has narrowed mWorkerList.
	 */
	public void update(FileItem oldFileItem, FileItem fileItem, int position) {
		mWorkerList.remove(oldFileItem);
		mWorkerList.add(position, fileItem);
		// oldFileItem must be in mMasterList, since indexOf returns -1 otherwise and add at -1
		// throws.
		int masterPosition = mMasterList.indexOf(oldFileItem);
		mMasterList.remove(oldFileItem);
		mMasterList.add(masterPosition, fileItem);
	}

	public List<FileItem> getImages() {
		List<FileItem> images = new ArrayList<FileItem>();

		// Only the items the view currently shows are scanned, so images hidden by a filter are
		// left out.
		List<FileItem> files = getAllFiles();

		for (FileItem fileItem : files) {
			if (Utils.isImage(fileItem.getName()))
				images.add(fileItem);
		}
		return images;
	}

	public void add(FileItem fileItem) {
		try {
			// New items go to the top of both lists, and failures are printed rather than thrown.
			mWorkerList.add(0, fileItem);
			mMasterList.add(0, fileItem);
			notifyDataSetChanged();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void remove(FileItem fileItem) {
		try {
			// List.remove drops only the first equal occurrence from each list, and the view is
			// notified even if removal failed.
			mWorkerList.remove(fileItem);
			mMasterList.remove(fileItem);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	public void reloadToMasterList() {
		int masterListSize = mMasterList.size();

		// When the master list is empty, the worker list is kept as it is. No change notification
		// is sent here.
		if (masterListSize > 0) {
			mWorkerList.clear();
			for (FileItem fileItem : mMasterList) {
				mWorkerList.add(fileItem);
			}
		}

	}

	public Filter getFilter() {

		// The filter is created once and reused by later calls.
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected Filter.FilterResults performFiltering(CharSequence prefix) {

					FilterResults results = new FilterResults();
					// Matching ignores case and finds the text anywhere in the name, so "ab"
					// matches "CrAB.txt".
					String prefixString = prefix.toString().toLowerCase();

					if (mMasterList == null) {
						synchronized (mLock) {
							mMasterList = new ArrayList<FileItem>(mWorkerList);
						}
					}
					ArrayList<FileItem> values;
					// Filtering loops over this copy, not over the live master list.
					synchronized (mLock) {
						values = new ArrayList<FileItem>(mMasterList);
					}

					int count = values.size();
					ArrayList<FileItem> newValues = new ArrayList<FileItem>();

					for (int i = 0; i < count; i++) {
						final FileItem value = values.get(i);
						final String valueText = value.getName().toLowerCase();

						if (valueText.contains(prefixString)) {
							newValues.add(value);
						}
					}

					results.values = newValues;
					results.count = newValues.size();

					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {

					// Android calls this on the UI thread, so the filtered list replaces the
					// worker list there. Later reverse, sort and selection calls act only on the
					// filtered items, and zero matches invalidate the view.
					mWorkerList = (List<FileItem>) results.values;
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
		}

		return filter;
	}

	public void remove(List<FileItem> fileItems) {
		try {
			// If removing one item throws, the loop stops there and earlier removals stay.
			for (FileItem fileItem : fileItems) {
				mWorkerList.remove(fileItem);
				mMasterList.remove(fileItem);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	/**
	 * Sorts this list according to the order induced by the specified
	 * {@link Comparator}.
	 * 
	 * @param comparator
	 *            the comparator used to sort the list
	 * @param orderSelected
	 *            the sort order to store in the application
	 */
	public void sort(final Comparator<FileItem> comparator, final int orderSelected) {
		// The sort runs on a new thread over a copy of mWorkerList, so the list the UI thread
		// reads is left alone; the sorted copy replaces it on the UI thread.
		final List<FileItem> sortedList = new ArrayList<FileItem>(mWorkerList);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// sort the copy off the UI thread
				Collections.sort(sortedList, comparator);

				// The chosen order code is saved on the application object from the background
				// thread before the sorted list is shown.
				FileTransferApp fileManager = (FileTransferApp) activity.getApplication();
				fileManager.setOrderSelected(orderSelected);

				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The swap is made on the UI thread so the view never reads a list that is
						// still being sorted.
						mWorkerList = sortedList;
						notifyDataSetChanged();
					}
				});
			}
		});
		thread.start();
	}

	public void setSelectAll() {
		// Only shown items are marked; items hidden by a filter keep their flag.
		for (FileItem fileItem : mWorkerList)
			fileItem.isChecked = true;

		isAllSelected = true;
	}

	public void setSelectNone() {
		for (FileItem fileItem : mWorkerList)
			fileItem.isChecked = false;

		isAllSelected = false;
	}

	public boolean isAllSelected() {
		return isAllSelected;
	}

	public List<FileItem> getSelectedFiles() {
		List<FileItem> fileItems = new ArrayList<FileItem>();
		for (FileItem fileItem : mWorkerList) {
			// Checked items come back in the worker list's current order.
			if (fileItem.isChecked)
				fileItems.add(fileItem);
		}

		return fileItems;
	}

	public int getCount() {
		return mWorkerList.size();
	}

	public FileItem getItem(int position) {
		FileItem fileItem = null;

		// An out-of-range position yields null instead of an exception.
		try {
			fileItem = mWorkerList.get(position);
		} catch (Throwable e) {
		}

		return fileItem;
	}

	public long getItemId(int position) {
		// The id is just the position, so ids change whenever the list is reordered or filtered.
		return position;
	}

	public List<FileItem> getAllFiles() {
		// Returns the live worker list, not a copy, so a caller's changes affect the adapter
		// directly.
		return mWorkerList;
	}

	/**
	 * Holds one row's views so they can be reused for another row.
	 */
	public static class ViewHolder {
		public CheckBox checkBox;
		public ImageView icon;
		public TextView fileSize;
		public TextView lastModified;
		public TextView fileName;
	}

}
