/*
 * Draws Drive items as list rows with an icon, name, size or type label, modified date and an
 * optional checkbox, using the lists held by GDriveBaseAdapter. showFolders and showFiles replace
 * mWorkerList with a filtered copy of mMasterList. sort just calls the base class's reverse. Each
 * row view keeps a ViewHolder, and selection is stored in each item's isChecked field, so it is
 * kept when row views are reused for other items. Remote thumbnails load through the application's
 * shared Picasso instance.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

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

public class GDriveFilesListAdapter extends GDriveBaseAdapter {

	private boolean showCheckBox;
	private Picasso picassoInstance;
	
	public GDriveFilesListAdapter(Activity context, List<GDriveFileItem> gFiles, int order, boolean showCheckBox) {
		super(context, gFiles, order);
		this.showCheckBox = showCheckBox;
		CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) context .getApplication();
		// The Picasso instance comes from the application object, so the activity passed in must
		// belong to CloudFileManagerApp.
		this.picassoInstance = btFileTransferApp.getGallertPicasso();
	}

	/**
	 * Keeps only directories from the master list; no change notification is sent here, so the
	 * caller must refresh the list view.
	 */
	public void showFolders() {
		ArrayList<GDriveFileItem> allFiles = mMasterList;
		ArrayList<GDriveFileItem> folders = new ArrayList<GDriveFileItem>();
		for (GDriveFileItem gDriveFileItem : allFiles) {
			if (gDriveFileItem.isDirectory()) {
				folders.add(gDriveFileItem);
			}
		}
		mWorkerList.clear();
		mWorkerList = folders;
	}

	/**
	 * Decides by file name through Utils.isImage, not by MIME type as GDriveFileItem.isImage does.
	 */
	public List<GDriveFileItem> getImages() {
		List<GDriveFileItem> images = new ArrayList<GDriveFileItem>();
		List<GDriveFileItem> files = getAllFiles();
		for (GDriveFileItem gDriveFileItem : files) {
			if (Utils.isImage(gDriveFileItem.getName())) {
				images.add(gDriveFileItem);
			}
		}
		return images;
	}

	/**
	 * Same as showFolders but keeps non-directories, again without notifying the view.
	 */
	public void showFiles() {
		ArrayList<GDriveFileItem> allFiles = mMasterList;
		ArrayList<GDriveFileItem> files = new ArrayList<GDriveFileItem>();
		for (GDriveFileItem fileItem : allFiles) {
			if (fileItem.isFile()) {
				files.add(fileItem);
			}
		}
		mWorkerList.clear();
		mWorkerList = files;
	}

	public void sort() {
		reverse();
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so it changes whenever the shown list is filtered or
		// reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_gdrive_files, null);
			holder = new ViewHolder();
			// file icon
			holder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
			// filename
			holder.fileName = (TextView) convertView
					.findViewById(R.id.file_name);
			// filesize
			holder.fileSize = (TextView) convertView
					.findViewById(R.id.file_size);
			holder.lastModified = (TextView) convertView
					.findViewById(R.id.file_lastmodified);
			holder.verticalLine = convertView
					.findViewById(R.id.vertical_line);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkbox);
			holder.overlay_icon = (ImageView) convertView.findViewById(R.id.overlay_icon);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		 // Looked up on every call rather than cached in the holder, and captured by the checkbox
		 // listener so that checking a box recolors this row.
		 final TableLayout itemRowLayout = (TableLayout)convertView.findViewById(R.id.item_row_layout);
		
		final GDriveFileItem fileItem = getItem(position);

		if (fileItem != null) {
			// A recycled view may still wait for the previous row's thumbnail; that load is dropped.
			picassoInstance.cancelRequest(holder.icon);
			// Uploading rows skip the thumbnail step and have nothing to select, so a recycled
			// view's checkbox drops the previous row's listener before its state is cleared.
			if (fileItem.isUploading()) {
				holder.checkBox.setOnCheckedChangeListener(null);
				holder.checkBox.setChecked(false);
				holder.icon.setImageBitmap(Utils.getFileIcon(
						activity.getResources(), fileItem.getName()));
				holder.fileSize.setVisibility(View.VISIBLE);
				holder.fileSize.setText("Uploading...");
				holder.fileName.setText(fileItem.getName());
			} else {
				if (showCheckBox) {
					holder.checkBox.setVisibility(View.VISIBLE);
				} else {
					holder.checkBox.setVisibility(View.GONE);
				}
				// The listener is set before the saved state is applied further down, so that
				// setChecked call runs it with the item's own value and also sets the matching
				// background.
				holder.checkBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton arg0,
									boolean isChecked) {
								if (isChecked) {
									fileItem.isChecked = true;
									itemRowLayout
											.setBackgroundResource(R.color.color_list_item_selected);
									
									
								} else {
									itemRowLayout.setBackgroundResource(0);
									fileItem.isChecked = false;
								}

							}
						});
				if (fileItem != null) {
					// lastModified holds milliseconds, which is what Date expects.
					final Date lastModified = new Date(fileItem.lastModified());
					
					String fileName = fileItem.getName();
					holder.fileName.setText(fileName);
					// Hidden first so a reused view never keeps a star marker; only starred
					// folders show it again.
					holder.overlay_icon.setVisibility(View.GONE);
					if (fileItem.isDirectory()) {
						if (fileItem.isStarred()) {
							holder.overlay_icon.setVisibility(View.VISIBLE);
						}
						holder.lastModified.setVisibility(View.VISIBLE);
						if(fileItem.isShared()) {
							holder.icon.setImageBitmap(BitmapFactory.decodeResource(
									activity.getResources(), R.drawable.ic_folder_shared_grey600_36dp));
						} else {
							holder.icon.setImageBitmap(BitmapFactory.decodeResource(
									activity.getResources(), R.drawable.ic_folder_grey600_36dp));
						}
						
						// Folders show no size or divider, only the modified date.
						holder.fileSize.setVisibility(View.GONE);
						holder.verticalLine.setVisibility(View.GONE);
						holder.lastModified.setText(simpleDateFormat
								.format(lastModified));
					} else {
						holder.fileSize.setVisibility(View.VISIBLE);
						// Google-native files show a type label such as "Google Sheets" in the
						// size field and hide the date.
						if (fileItem.isGoogleDocument()) {
							holder.icon.setImageBitmap(fileItem
									.getIcon(activity));
							holder.lastModified.setVisibility(View.GONE);
							holder.verticalLine.setVisibility(View.GONE);
							holder.fileSize
									.setText(fileItem.getGDocString());
						} else {
							holder.icon.setImageBitmap(Utils.getFileIcon(
									activity.getResources(), fileName));
							holder.lastModified.setVisibility(View.VISIBLE);

							holder.verticalLine.setVisibility(View.VISIBLE);
							holder.fileSize.setText(Utils
									.getFileSizeString(fileItem
											.length()));
							holder.lastModified.setText(simpleDateFormat
									.format(lastModified));
						}

					}

					// Restores selection from the item, not the reused view, so a recycled row
					// never shows another item's check or highlight.
					if (fileItem.isChecked) {
						itemRowLayout.setBackgroundResource(R.color.color_list_item_selected);
						holder.checkBox.setChecked(true);
					} else {
						itemRowLayout.setBackgroundResource(0);
						holder.checkBox.setChecked(false);
					}

					// Folders and these Google types keep their local icon; forms are not in this
					// list, so a form with a thumbnail or icon link has it loaded over its local
					// icon.
					if (fileItem.isDirectory() || fileItem.isMap()
							|| fileItem.isSpreadsheet() || fileItem.isDoc()
							|| fileItem.isPPT() || fileItem.isSites() || fileItem.isGoogleVideo()) {
					} else {
						// A thumbnail link is preferred and the icon link is the fallback; with
						// neither, the local icon set above stays.
						if (fileItem.getThumbnailLink() != null) {
							Uri uri =Uri.parse(fileItem.getThumbnailLink());
							picassoInstance.load(uri).into(holder.icon);
						} else if(fileItem.getIconLink() != null) {
							Uri uri =Uri.parse(fileItem.getIconLink());
							picassoInstance.load(uri).into(holder.icon);
						}
					}
				}
			}
		}
		return convertView;
	}

	
	 /**
	  * Caches the row's child views so findViewById runs only when a new row view is inflated.
	  */
	 static class ViewHolder {
		ImageView icon;
		TextView fileName;
		TextView fileSize;
		TextView lastModified;
		View verticalLine;
		CheckBox checkBox;
		ImageView overlay_icon;
	}
}
