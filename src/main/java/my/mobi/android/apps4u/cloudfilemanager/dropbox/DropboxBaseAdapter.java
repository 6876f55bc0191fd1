package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.fileutils.FileTransferApp;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.search.SearchBaseAdapter;

import org.apache.commons.io.comparator.CompositeFileComparator;
import org.apache.commons.io.comparator.DirectoryFileComparator;
import org.apache.commons.io.comparator.ExtensionFileComparator;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.comparator.SizeFileComparator;

/**
 * SearchBaseAdapter for Dropbox items: mMasterList holds every item, mWorkerList what is shown
 * (narrowed by the Files/Folders filters, reordered by sort and reverse). Both hold the same
 * instances, so isChecked set on an item shows in either list.
 */
public abstract class DropboxBaseAdapter extends ArrayAdapter<DropboxFileItem> {

	protected Activity activity;
	protected List<DropboxFileItem> mWorkerList = new ArrayList<DropboxFileItem>();
	protected ArrayList<DropboxFileItem> mMasterList = new ArrayList<DropboxFileItem>();
	protected LayoutInflater mInflater;
	protected SimpleDateFormat simpleDateFormat;

	/**
	 * Sorts fileItems (the caller's list) in the given order, as SearchBaseAdapter does.
	 */
	public DropboxBaseAdapter(Activity activity, List<DropboxFileItem> fileItems, int order) {
		// No layout resource and no items are passed to ArrayAdapter. getCount and getItem are
		// served from mWorkerList instead.
		super(activity, 0);
		this.activity = activity;
		mInflater = LayoutInflater.from(activity);
		simpleDateFormat = new SimpleDateFormat(SearchBaseAdapter.LASTMODIFIED_FORMAT);
		Comparator<File> comparator = getComparator(order);
		if (comparator != null) {
			// Sorts in place, so the caller's list is reordered too.
			Collections.sort(fileItems, comparator);
		}
		// Both lists take the same instances, so a change made through one item is seen in both
		// lists.
		mWorkerList.addAll(fileItems);
		mMasterList.addAll(fileItems);
	}

	/**
	 * The orders of SearchBaseAdapter: 0 folders first then name ignoring case, 1 size, 2
	 * extension, 3 last modified; any other value gives null (order kept).
	 */
	public static Comparator<File> getComparator(int order) {
		switch (order) {
			case 0:
				// For order 0 the sorted result is [folderA, folderB, a.txt, B.txt]: folders come
				// first, then names in alphabetical order with case ignored.
				return new CompositeFileComparator(DirectoryFileComparator.DIRECTORY_COMPARATOR,
						NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
			case 1:
				return SizeFileComparator.SIZE_COMPARATOR;
			case 2:
				return ExtensionFileComparator.EXTENSION_COMPARATOR;
			case 3:
				return LastModifiedFileComparator.LASTMODIFIED_COMPARATOR;
		}
		return null;
	}

	/**
	 * Sorts both lists and stores the order in the application.
	 */
	public void sort(Comparator<File> comparator, int order) {
		// Both lists are sorted, so that reloadToMasterList shows the same order as the filtered
		// view.
		Collections.sort(mWorkerList, comparator);
		Collections.sort(mMasterList, comparator);
		((FileTransferApp) activity.getApplication()).setOrderSelected(order);
		notifyDataSetChanged();
	}

	public void reverse() {
		// Only the shown list is reversed. mMasterList keeps the sorted order, so
		// reloadToMasterList undoes the reversal.
		Collections.reverse(mWorkerList);
		notifyDataSetChanged();
	}

	/**
	 * Replaces oldFileItem, shown at position, by fileItem in both lists.
	 */
	public void update(DropboxFileItem oldFileItem, DropboxFileItem fileItem, int position) {
		// position indexes mWorkerList, which may be filtered. The master list entry is therefore
		// found by path equality instead.
		mWorkerList.set(position, fileItem);
		mMasterList.set(mMasterList.indexOf(oldFileItem), fileItem);
	}

	@Override
	public void add(DropboxFileItem fileItem) {
		// New items go to the top of both lists, whatever the current sort order.
		mWorkerList.add(0, fileItem);
		mMasterList.add(0, fileItem);
		notifyDataSetChanged();
	}

	@Override
	public void clear() {
		mWorkerList.clear();
		mMasterList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Removes the items (matched by path) from both lists; notify refreshes the list view.
	 */
	public void remove(List<DropboxFileItem> fileItems, boolean notify) {
		// removeAll matches by DropboxFileItem.equals, that is by path, so different instances of
		// the same entry are removed too.
		mWorkerList.removeAll(fileItems);
		mMasterList.removeAll(fileItems);
		if (notify) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Shows every item again; an empty master list leaves the worker list as it is.
	 */
	public void reloadToMasterList() {
		if (mMasterList.size() > 0) {
			// This is a fresh copy, so later filtering of the worker list leaves mMasterList
			// intact.
			mWorkerList = new ArrayList<DropboxFileItem>(mMasterList);
		}
	}

	public void setSelectNone() {
		for (DropboxFileItem fileItem : mWorkerList) {
			// Clears only the items currently shown.
			fileItem.isChecked = false;
		}
	}

	public List<DropboxFileItem> getSelectedFiles() {
		List<DropboxFileItem> fileItems = new ArrayList<DropboxFileItem>();
		// Only shown items are returned; items filtered out are not included even if checked.
		for (DropboxFileItem fileItem : mWorkerList) {
			if (fileItem.isChecked) {
				fileItems.add(fileItem);
			}
		}
		return fileItems;
	}

	@Override
	public int getCount() {
		return mWorkerList.size();
	}

	/**
	 * An out-of-range position returns null instead of throwing.
	 */
	@Override
	public DropboxFileItem getItem(int position) {
		return position >= 0 && position < mWorkerList.size() ? mWorkerList.get(position) : null;
	}

	/**
	 * The live worker list, not a copy.
	 */
	public List<DropboxFileItem> getAllFiles() {
		return mWorkerList;
	}
}
