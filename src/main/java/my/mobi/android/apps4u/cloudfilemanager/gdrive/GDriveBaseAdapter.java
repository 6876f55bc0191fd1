package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.fileutils.search.SearchBaseAdapter;

import org.apache.commons.io.FilenameUtils;

/**
 * The SearchBaseAdapter of Drive items: mMasterList holds every item, mWorkerList what is shown.
 */
public abstract class GDriveBaseAdapter extends ArrayAdapter<GDriveFileItem> {

	protected Activity activity;
	protected ArrayList<GDriveFileItem> mMasterList = new ArrayList<GDriveFileItem>();
	protected List<GDriveFileItem> mWorkerList = new ArrayList<GDriveFileItem>();
	protected LayoutInflater mInflater;
	protected SimpleDateFormat simpleDateFormat;

	/**
	 * Orders as in SearchBaseAdapter: 0 folders first then name ignoring case, 1 size, 2
	 * extension, 3 last modified; any other value keeps the given order.
	 */
	public GDriveBaseAdapter(Activity activity, List<GDriveFileItem> fileItems, int order) {
		super(activity, 0);
		this.activity = activity;
		mInflater = LayoutInflater.from(activity);
		simpleDateFormat = new SimpleDateFormat(SearchBaseAdapter.LASTMODIFIED_FORMAT);
		if (order >= 0 && order <= 3) {
			Collections.sort(fileItems, comparator(order));
		}
		mWorkerList.addAll(fileItems);
		mMasterList.addAll(fileItems);
	}

	private static Comparator<GDriveFileItem> comparator(final int order) {
		return new Comparator<GDriveFileItem>() {
			@Override
			public int compare(GDriveFileItem a, GDriveFileItem b) {
				switch (order) {
				case 0:
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				case 1:
					return compareLongs(a.length(), b.length());
				case 2:
					return FilenameUtils.getExtension(a.getName()).compareTo(FilenameUtils.getExtension(b.getName()));
				default:
					return compareLongs(a.lastModified(), b.lastModified());
				}
			}
		};
	}

	private static int compareLongs(long a, long b) {
		return a < b ? -1 : (a == b ? 0 : 1);
	}

	/**
	 * Sorts both lists by one of the orders of the constructor.
	 */
	public void sort(int order) {
		Collections.sort(mWorkerList, comparator(order));
		Collections.sort(mMasterList, comparator(order));
	}

	public void reverse() {
		Collections.reverse(mWorkerList);
		notifyDataSetChanged();
	}

	public void update(GDriveFileItem oldFileItem, GDriveFileItem fileItem, int position) {
		mWorkerList.remove(oldFileItem);
		mWorkerList.add(position, fileItem);
		mMasterList.remove(oldFileItem);
		mMasterList.add(position, fileItem);
	}

	@Override
	public void add(GDriveFileItem fileItem) {
		mWorkerList.add(0, fileItem);
		mMasterList.add(0, fileItem);
		notifyDataSetChanged();
	}

	@Override
	public void clear() {
		mWorkerList.clear();
		mMasterList.clear();
	}

	/**
	 * Drops the items (matched by id) from both lists, then refreshes the view when notify is true.
	 */
	public void remove(List<GDriveFileItem> fileItems, boolean notify) {
		mWorkerList.removeAll(fileItems);
		mMasterList.removeAll(fileItems);
		if (notify) {
			notifyDataSetChanged();
		}
	}

	public void reloadToMasterList() {
		if (mMasterList.size() > 0) {
			mWorkerList.clear();
			mWorkerList.addAll(mMasterList);
		}
	}

	public void setSelectNone() {
		for (GDriveFileItem fileItem : mWorkerList) {
			fileItem.isChecked = false;
		}
	}

	public List<GDriveFileItem> getSelectedFiles() {
		List<GDriveFileItem> fileItems = new ArrayList<GDriveFileItem>();
		for (GDriveFileItem fileItem : mWorkerList) {
			if (fileItem.isChecked) {
				fileItems.add(fileItem);
			}
		}
		return fileItems;
	}

	/**
	 * The live worker list, not a copy.
	 */
	public List<GDriveFileItem> getAllFiles() {
		return mWorkerList;
	}

	@Override
	public int getCount() {
		return mWorkerList.size();
	}

	/**
	 * An out-of-range position returns null instead of throwing.
	 */
	@Override
	public GDriveFileItem getItem(int position) {
		return position >= 0 && position < mWorkerList.size() ? mWorkerList.get(position) : null;
	}
}
