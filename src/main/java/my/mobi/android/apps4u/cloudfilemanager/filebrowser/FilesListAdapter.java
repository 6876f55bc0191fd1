/*
 * Adapter for local folder listings built on SearchBaseAdapter's master and worker lists.
 * showFolders and showFiles rebuild the worker list from the master list, keeping only directories
 * or only regular files. getView fills a recycled row for each item: name, date, size for files,
 * and an icon that image files replace with a loaded thumbnail. A row's checkbox writes back to
 * the item's isChecked flag and tints the row, so the selection lives in the items rather than in
 * the views.
 */
package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.ImageLoader;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.search.SearchBaseAdapter;

import org.apache.commons.io.FileItem;

/**
 * Adapter for local folder listings: rows with a selection checkbox, file-type icons and image
 * thumbnails, filtered into folders or files from the master list.
 */
public class FilesListAdapter extends SearchBaseAdapter {

	public FilesListAdapter(Activity activity, ImageLoader imageLoader, List<FileItem> fileItems, int order) {
		super(activity, imageLoader, fileItems, order);
	}

	public void showFolders() {
		List<FileItem> folders = new ArrayList<FileItem>();
		for (FileItem fileItem : mMasterList) {
			// isDirectory and isFile come from File, so a path that no longer exists appears in
			// neither filtered list.
			if (fileItem.isDirectory()) {
				folders.add(fileItem);
			}
		}
		// The worker list is replaced rather than changed, so mMasterList keeps every item for the
		// next filter.
		mWorkerList = folders;
	}

	public void showFiles() {
		List<FileItem> files = new ArrayList<FileItem>();
		for (FileItem fileItem : mMasterList) {
			if (fileItem.isFile()) {
				files.add(fileItem);
			}
		}
		mWorkerList = files;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled, so every field below is set on each call.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_dropbox_files, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
			holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
			holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
			holder.lastModified = (TextView) convertView.findViewById(R.id.file_lastmodified);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// These two views are looked up on each call, because the holder keeps only the five views
		// cached above.
		final TableLayout itemRowLayout = (TableLayout) convertView.findViewById(R.id.item_row_layout);
		View verticalLine = convertView.findViewById(R.id.vertical_line);
		final FileItem fileItem = getItem(position);
		// A null item leaves the recycled row as it was and returns it unchanged.
		if (fileItem == null) {
			return convertView;
		}
		// The listener is replaced before setChecked below, so it always marks the current item.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				fileItem.isChecked = isChecked;
				itemRowLayout.setBackgroundResource(isChecked ? R.color.color_list_item_selected : 0);
			}
		});
		String fileName = fileItem.getName();
		holder.fileName.setText(fileName);
		if (fileItem.isDirectory()) {
			holder.icon.setImageBitmap(Utils.getDirIcon(activity.getResources()));
			// Folders hide the size and its divider; the file branch makes them visible again,
			// because a recycled row may come from a folder.
			holder.fileSize.setVisibility(View.GONE);
			verticalLine.setVisibility(View.GONE);
		} else {
			holder.icon.setImageBitmap(Utils.getFileIcon(activity.getResources(), fileName));
			// The type icon is set first and the loader then fills in the thumbnail, so an image
			// row is never empty while it loads.
			if (Utils.isImage(fileName)) {
				mImageLoader.displayImage(fileItem.getAbsolutePath(), holder.icon);
			}
			holder.fileSize.setVisibility(View.VISIBLE);
			verticalLine.setVisibility(View.VISIBLE);
			holder.fileSize.setText(Utils.getFileSizeString(fileItem.length()));
		}
		holder.lastModified.setText(simpleDateFormat.format(new Date(fileItem.lastModified())));
		itemRowLayout.setBackgroundResource(fileItem.isChecked ? R.color.color_list_item_selected : 0);
		// setChecked fires the new listener, which writes back the same value and the same
		// background, so the item stays unchanged.
		holder.checkBox.setChecked(fileItem.isChecked);
		return convertView;
	}
}
