/*
 * Binds Dropbox file items to list rows, reusing each row's child views through a ViewHolder kept
 * as the row's tag. The base adapter holds the full list in mMasterList and the displayed list in
 * mWorkerList. showFolders and showFiles replace the displayed list with a filtered copy of the
 * full one. getView fills a row in one of three ways: uploading items, folders and files. It wires
 * a checkbox that writes the selection back onto the item, and it asks the shared Picasso instance
 * for a thumbnail when the item reports one.
 */
package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;

public class DropboxFilesListAdapter extends DropboxBaseAdapter {
	/**
	 * Fixed at construction and applied only to rows that are not uploading. The search screen
	 * passes false and the folder listing passes true.
	 */
	private boolean showCheckBox;
	/**
	 * Taken from the application object and used for every row: getView cancels the row's pending
	 * load and may start a new one on each bind.
	 */
	private Picasso picassoInstance;
	
	public DropboxFilesListAdapter(Activity context, List<DropboxFileItem> allFiles,int order, boolean showCheckBox) {
		super(context, allFiles, order);
		this.showCheckBox = showCheckBox;
		CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) context.getApplication();
		picassoInstance = btFileTransferApp.getGallertPicasso();
	}
		 
	/**
	 * The new list replaces mWorkerList while mMasterList is left whole, so showFiles can still
	 * filter from every item afterwards. No change notification is sent here.
	 */
	public void showFolders() {
		ArrayList<DropboxFileItem> allFiles = mMasterList;
		ArrayList<DropboxFileItem> folders = new ArrayList<DropboxFileItem>();
		for (DropboxFileItem fileItem : allFiles) {
			if (fileItem.isDirectory()) {
				folders.add(fileItem);
			}
		}
		mWorkerList.clear();
		mWorkerList = folders;
	}
	
	/**
	 * Filters getAllFiles() by file name with Utils.isImage and returns a new list, which is empty
	 * when nothing matches.
	 */
	public List<DropboxFileItem> getImages() {
		List<DropboxFileItem> images = new ArrayList<DropboxFileItem>();
		List<DropboxFileItem> files = getAllFiles();
		for (DropboxFileItem fileItem : files) {
			if (Utils.isImage(fileItem.getName())) {
				images.add(fileItem);
			}
		} 
		return images;
	}
	
	/**
	 * Mirror of showFolders that keeps items for which isFile() is true, again leaving mMasterList
	 * as it was.
	 */
	public void showFiles() {
		ArrayList<DropboxFileItem> allFiles = mMasterList;
		ArrayList<DropboxFileItem> files = new ArrayList<DropboxFileItem>();
		for (DropboxFileItem fileItem : allFiles) {
			if (fileItem.isFile()) {
				files.add(fileItem);
			}
		}
		mWorkerList.clear();
		mWorkerList = files;
	}
	
	/**
	 * Does no ordering of its own and only delegates to the base class's reverse().
	 */
	public void sort() {
		reverse(); 
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it identifies a row only until the list contents change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up only when a row is first inflated; recycled rows get their holder
		// back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_dropbox_files, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
			holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
			holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
			holder.lastModified = (TextView) convertView.findViewById(R.id.file_lastmodified);
			holder.verticalLine =  convertView.findViewById(R.id.vertical_line);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		} 
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The row layout is not cached in the holder, so it is looked up on every bind. It is
		// final so the checkbox listener can recolour it.
		final TableLayout itemRowLayout = (TableLayout) convertView.findViewById(R.id.item_row_layout);
		final DropboxFileItem fileItem = getItem(position);
		if (fileItem != null) {
			// A recycled row may still be loading another item's thumbnail; that load is dropped.
			picassoInstance.cancelRequest(holder.icon);
			if(fileItem.isUploading()) {
				holder.icon.setImageBitmap(Utils.getFileIcon(activity.getResources(), fileItem.getName()));
				holder.fileSize.setVisibility(View.VISIBLE);
				holder.fileSize.setText("Uploading...");
				holder.fileName.setText(fileItem.getName());
				// An item still uploading cannot be selected, and a recycled row may still hold
				// another item's checkbox, date or background.
				holder.checkBox.setOnCheckedChangeListener(null);
				holder.checkBox.setChecked(false);
				holder.checkBox.setVisibility(View.GONE);
				holder.verticalLine.setVisibility(View.VISIBLE);
				holder.lastModified.setText("");
				itemRowLayout.setBackgroundResource(0);
			} else {
				if(showCheckBox) { 
					holder.checkBox.setVisibility(View.VISIBLE);
				}
				else {
					holder.checkBox.setVisibility(View.GONE);
				}
				
				// A fresh listener is set on every bind so it captures this row's current item. It
				// is attached before the setChecked calls below, so those calls fire it with the
				// item's own state, which rewrites isChecked unchanged and sets the matching
				// background.
				holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
           
					@Override
					public void onCheckedChanged(CompoundButton arg0,boolean isChecked) {
						if (isChecked) {
							fileItem.isChecked = true;
							itemRowLayout.setBackgroundResource(R.color.color_list_item_selected);
						} else {
							itemRowLayout.setBackgroundResource(0);
							fileItem.isChecked = false;
						}
					}
				});
				
				if (fileItem != null) {
					String fileName = fileItem.getName();
					holder.fileName.setText(fileName);
					if (fileItem.isDirectory()) {
						// The top-level Public folder gets its own icon; the path comparison
						// ignores case.
						if (fileItem.getAbsolutePath().equalsIgnoreCase("/Public")) {
							holder.icon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),R.drawable.folder_public48));
						} else {
							holder.icon.setImageBitmap (BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder48));
						}

						holder.fileSize.setVisibility(View.GONE);
						holder.verticalLine.setVisibility(View.GONE);
						
					} else {
						holder.icon.setImageBitmap(Utils.getFileIcon(activity.getResources(), fileName));
						holder.fileSize.setVisibility(View.VISIBLE);
						holder.verticalLine.setVisibility(View.VISIBLE);
						holder.fileSize.setText(Utils.getFileSizeString(fileItem.length()));
					}

					// The item's lastModified value is taken as milliseconds since the epoch and
					// is formatted with the base class's simpleDateFormat.
					final Date lastModified = new Date(fileItem.lastModified());
					holder.lastModified.setText(simpleDateFormat.format(lastModified));
					// The background and checkbox are reset from the item in both branches so a
					// recycled row never keeps another item's selection.
					if (fileItem.isChecked) {
						itemRowLayout.setBackgroundResource(R.color.color_list_item_selected);
						holder.checkBox.setChecked(true);
					}
					else {
						itemRowLayout.setBackgroundResource(0);
						holder.checkBox.setChecked(false);
					}
					
					
					// The item's absolute path becomes an encoded path segment of a "dropbox"
					// scheme URI with type=thumbnail. Picasso can load it only through a request
					// handler for that scheme. The jpeg placeholder replaces the type icon set
					// above until the load finishes.
					if(fileItem.isThumbExists()) {
						Uri uri = new Uri.Builder()
								.scheme("dropbox")
								.appendPath(fileItem.getAbsolutePath())
								.appendQueryParameter("type", "thumbnail")
								.build();
						picassoInstance.load(uri)
						.placeholder(R.drawable.jpeg)
						.into(holder.icon);
					} 
				}
			}
		}
		return convertView;
	}

	/**
	 * Child views of one row, created once per inflated row and stored as its tag.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView fileName;
		TextView fileSize;
		TextView lastModified;
		CheckBox checkBox;
		View verticalLine;
	}
}
