/*
 * Shows the contents of a Dropbox folder as a list and turns user actions on it into Dropbox API
 * calls. Each time the list must be shown or reloaded (startup at the root, opening a folder,
 * going back through updateFileList, refresh, a finished move or upload), a new
 * DropboxFilesListTask is built and run with the app's sort order, the show-hidden flag and a
 * scroll position. Context-menu and options-menu handlers either call the API directly (delete,
 * rename, link, share) or start picker activities whose results come back through
 * onActivityResult, keyed on request codes. Network work runs on plain threads or async tasks and
 * posts UI changes back with runOnUiThread, checking getActivity() for null because the fragment
 * may have been detached in the meantime. The current Dropbox path lives in the host activity
 * through FileListCallback, while positionStack and copyPaths are static and shared by all
 * instances.
 */
package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.MyFragment;
import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.filebrowser.FileListCallback;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.FilesChooserOptionsDialog;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.MemCard;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.applist.ShowAppEnum;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.search.SearchBaseAdapter;
import my.mobi.android.apps4u.cloudfilemanager.gallery.GalleryActivity;
import my.mobi.android.apps4u.cloudfilemanager.gallery.GalleryItem;
import my.mobi.android.apps4u.cloudfilemanager.gallery.ImageSingleton;
import my.mobi.android.apps4u.cloudfilemanager.gallery.ImagePagerFragment;
import my.mobi.android.apps4u.cloudfilemanager.service.AbstractUploadServiceReceiver;
import my.mobi.android.apps4u.cloudfilemanager.service.UploadRequest;
import my.mobi.android.apps4u.cloudfilemanager.service.UploadService;

import org.apache.commons.io.FileItem;

public class DropboxFilesListFragment extends ListFragment implements MyFragment {

	/**
	 * Host activity, set in onAttach and cleared in onDetach. It holds the current Dropbox path
	 * that the refresh, upload, move and new-folder handlers read.
	 */
	private FileListCallback fileListCallback;
	/**
	 * Local folder that files are downloaded into before they are installed or opened. It is built
	 * in onCreate from the external storage root, so "/storage/emulated/0" becomes
	 * "/storage/emulated/0/Download/".
	 */
	private String downloadPath;
	private SharedPreferences mPrefs;
	/**
	 * Read from the "delete_confirmation" preference in onCreate. When it is true, both the single
	 * delete and the bulk delete ask before the delete task runs.
	 */
	public boolean deleteConfirmation = false;
	/**
	 * Handed to every listing and upload task. onActivityCreated overwrites it from the
	 * "show_hidden" argument.
	 */
	boolean showHidden = true;
	/**
	 * Set true in onCreate and cleared the first time onPrepareOptionsMenu finds the filter
	 * submenu. This way "All" is checked only once, and later filter choices are not reset each
	 * time the menu is prepared.
	 */
	private boolean firstRun;
	/**
	 * Request codes for startActivityForResult: CODE_SD for a local file upload, CODE_DB for the
	 * move picker, CODE_DB_DOWNLOAD for the download target picker. Gallery results use 200.
	 */
	public static final int CODE_SD = 0;
	public static final int CODE_DB = 1;
	public static final int CODE_DB_DOWNLOAD = 2;
	/**
	 * Request code for the multi-image picker, whose result carries URIs under the picker's own
	 * extra key.
	 */
	public static final int INTENT_REQUEST_GET_IMAGES = 3;
	/**
	 * Static, so it outlives any single fragment instance. Each entry is the first visible row of
	 * a parent folder, stored as a short, so row indexes above 32767 wrap around.
	 */
	public static LinkedList<Short> positionStack = new LinkedList<Short>();

	/**
	 * Static list that onDestroy clears; nothing else in this class reads or fills it.
	 */
	public static List<FileItem> copyPaths = new ArrayList<FileItem>();
	/**
	 * Latest listing task started from the fragment, which onDestroy cancels if it is still
	 * running. The refresh action uses a local task, which this field does not track.
	 */
	private DropboxFilesListTask dropboxFilesListTask;
	/**
	 * Dropbox path of the file chosen for Download. It is kept between starting the picker and
	 * handling the CODE_DB_DOWNLOAD result.
	 */
	private String downloadSourcePath;

	public DropboxFilesListFragment() {
		// Turning the options menu on here makes the framework call onPrepareOptionsMenu and
		// onOptionsItemSelected for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		deleteConfirmation = mPrefs.getBoolean("delete_confirmation", false);
		firstRun = true;

		// Makes sure there is exactly one slash before "Download/", whether or not the storage
		// root already ends in one.
		if (!sdcardPath.endsWith("/")) {
			sdcardPath = sdcardPath.concat("/");
		}
		downloadPath = sdcardPath + "Download/";
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Registered here and unregistered in onDestroy. Upload-service events reach this fragment
		// only between those two calls.
		uploadReceiver.register(getActivity());
		getListView().setDividerHeight(2);
		setEmptyText("Empty Folder");

		// Uses getArguments() without a null check, so the fragment must be created with an
		// arguments bundle.
		MemCard memCard = (MemCard) getArguments().getSerializable("memCard");
		if (memCard != null) {
			memCard.getPath();
		} else {
			String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (!sdcardPath.endsWith("/")) {
				sdcardPath.concat("/");
			}
		}
		registerForContextMenu(getListView());
		// The listing always starts at the Dropbox root and at the top of the list, whatever the
		// memCard argument holds.
		fileListCallback.setCurrenPath("/");
		// The flag comes from arguments and is read before the first task is built, because the
		// task takes it at construction.
		showHidden = getArguments().getBoolean("show_hidden");
		CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) getActivity().getApplication();
		dropboxFilesListTask = new DropboxFilesListTask(btFileTransferApp.getOrderSelected(), this, "/",
				btFileTransferApp.getDropboxAPI(), showHidden, 0);
		dropboxFilesListTask.execute(ShowAppEnum.ALL);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast when the host lacks the callbacks, so every later use of fileListCallback can
		// rely on the cast.
		if (!(activity instanceof FileListCallback)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		fileListCallback = (FileListCallback) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		fileListCallback = null;
	}

	/**
	 * Reloads currentPath and restores the scroll row saved when that folder was left. It pops the
	 * last entry of positionStack, or uses 0 when the stack is empty. For example, opening "/A"
	 * while row 12 is at the top pushes 12; a later call with "/" pops 12 and the root listing
	 * scrolls back there.
	 */
	public void updateFileList(String currentPath) {
		CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) getActivity().getApplication();
		int pos = 0;
		if (!positionStack.isEmpty()) {
			pos = positionStack.getLast();
			positionStack.removeLast();
		}
		dropboxFilesListTask = new DropboxFilesListTask(btFileTransferApp.getOrderSelected(), this, currentPath,
				btFileTransferApp.getDropboxAPI(), showHidden, pos);
		dropboxFilesListTask.execute(ShowAppEnum.ALL);

	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);

		DropboxFilesListAdapter dropboxFilesListAdapter = (DropboxFilesListAdapter) getListAdapter();
		DropboxFileItem dropboxFileItem = dropboxFilesListAdapter.getItem(position);

		// Rows flagged as uploading are placeholders added in onActivityResult, and taps on them
		// do nothing. A null item is also ignored.
		if (dropboxFileItem != null && !dropboxFileItem.isUploading() && dropboxFileItem.isDirectory()) {
			// Pushed only when a folder is opened. The matching pop happens in updateFileList when
			// the user navigates back.
			positionStack.add((short) getListView().getFirstVisiblePosition());
			String newPath = dropboxFileItem.getAbsolutePath();

			// The new path is stored in the host before the task starts, so refresh and upload
			// target the folder that is opening.
			fileListCallback.setCurrenPath(newPath);
			CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) getActivity().getApplication();
			// A newly opened folder starts at scroll row 0; only going back restores a saved row.
			dropboxFilesListTask = new DropboxFilesListTask(btFileTransferApp.getOrderSelected(), this, newPath,
					btFileTransferApp.getDropboxAPI(), showHidden, 0);
			dropboxFilesListTask.execute(ShowAppEnum.ALL);
		} else if (dropboxFileItem != null && !dropboxFileItem.isUploading() && dropboxFileItem.isFile()) {
			openWith(dropboxFileItem);
		}

	}

	/**
	 * Chooses by file type. APKs are downloaded into downloadPath and then installed. Images open
	 * the gallery with remote paths and no download. Any other file is downloaded and offered to
	 * matching apps.
	 */
	private void openWith(final DropboxFileItem dropboxFileItem) {
		String fileName = dropboxFileItem.getName();
		// Only the two exact-case suffixes count; a name such as "x.Apk" takes the generic open
		// path.
		if (fileName.endsWith(".apk") || fileName.endsWith(".APK")) {
			// The dialog is cancelable with no cancel listener, so cancelling it only hides it
			// while the download keeps running.
			final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Install App", "Downloading...",
					true, true);
			new Thread(new Runnable() {
				public void run() {
					// Blocks the worker thread until the download ends. A null or empty result
					// means nothing is installed, and only the dialog is dismissed.
					final String filePath = DropboxUtils.downloadFile(dropboxFileItem, downloadPath, getActivity());
					// With the fragment detached there is no activity to post to, so the dismiss
					// is done straight from the worker thread.
					if (getActivity() == null) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} else {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								if (filePath != null && filePath.length() > 0) {
									DropboxUtils.installPackage(new File(filePath), getActivity());
								}
							}
						});
					}
				}
			}).start();

		} else {

			// Images are not downloaded here. The gallery gets the remote paths, and PATH_TYPE
			// "remote" tells it where they live.
			if (Utils.isImage(dropboxFileItem.getAbsolutePath())) {
				// The image list goes through the singleton, which is reset first so items from an
				// earlier gallery do not remain. The intent carries only the start index and the
				// path type.
				ImageSingleton.getInstance().reset();
				Intent intent = new Intent(getActivity(), GalleryActivity.class);
				ArrayList<GalleryItem> images = new ArrayList<GalleryItem>();

				DropboxFilesListAdapter dropBaseAdapter = (DropboxFilesListAdapter) getListAdapter();
				List<DropboxFileItem> finalList = dropBaseAdapter.getImages();

				for (DropboxFileItem item : finalList) {
					images.add(new GalleryItem(item.getAbsolutePath(), item.getName()));
				}
				// The index is taken within the image-only list, not the whole listing. With two
				// folders and then three images, tapping the second image gives 1, not 3. An item
				// that is not found falls back to 0.
				int pos = finalList.indexOf(dropboxFileItem);
				if (pos >= 0) {
					intent.putExtra("FILE_POSITION", pos);
				} else {
					intent.putExtra("FILE_POSITION", 0);
				}
				intent.putExtra("PATH_TYPE", "remote");

				ImageSingleton.getInstance().addItems(images);

				// Deletions made in the gallery come back through the
				// ImagePagerFragment.requestCode branch of onActivityResult.
				startActivityForResult(intent, ImagePagerFragment.requestCode);
			} else {
				final ProgressDialog progressDialog = ProgressDialog
						.show(getActivity(), "", "Opening...", true, true);

				new Thread(new Runnable() {
					public void run() {
						// Same download-then-dispatch pattern as the APK branch, but the finished
						// file is handed to Utils.showTargetApps.
						final String filePath = DropboxUtils.downloadFile(dropboxFileItem, downloadPath, getActivity());
						if (getActivity() == null) {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} else {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									if (filePath != null && filePath.length() > 0) {
										Utils.showTargetApps(getActivity(), new FileItem(new File(filePath), false));
									}
								}
							});
						}
					}
				}).start();

			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		DropboxBaseAdapter dropboxBaseAdapter = (DropboxBaseAdapter) getListAdapter();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		DropboxFileItem dropboxFileItem = dropboxBaseAdapter.getItem(info.position);
		// Item ids 2 to 9 are the contract with onContextItemSelected. Ids 6 and 8 are added only
		// for files, so they never appear for folders.
		menu.add(0, 2, 1, "Share");
		menu.add(0, 3, 2, "Delete");
		menu.add(0, 4, 3, "Rename");
		menu.add(0, 5, 4, "Send a Link");
		if (dropboxFileItem != null && dropboxFileItem.isFile()) {
			menu.add(0, 6, 5, "Open With");
		}
		menu.add(0, 7, 6, "Move");
		if (dropboxFileItem != null && dropboxFileItem.isFile()) {
			menu.add(0, 8, 7, "Download");
		}
		menu.add(0, 9, 8, "Details");
	}

	// This method is called when user selects an Item in the Context menu
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		DropboxBaseAdapter dropboxBaseAdapter = (DropboxBaseAdapter) getListAdapter();
		// The item is looked up again from the adapter using the row the menu was opened on. All
		// branches below dereference it without a null check.
		final DropboxFileItem dropboxFileItem = dropboxBaseAdapter.getItem(info.position);

		int itemId = item.getItemId();
		if (itemId == 2) {
			// Share only acts on files. For a folder nothing happens, yet the selection is still
			// reported as handled.
			if (dropboxFileItem.isFile()) {
				if (Utils.checkIfInternetAvailable(getActivity())) {
					DownloadAndSendViaIntent downloadAndSendViaIntent = new DownloadAndSendViaIntent(dropboxFileItem,
							this, downloadPath);
					downloadAndSendViaIntent.execute(dropboxFileItem);
				} else {
					// Without a network connection no download task is started, and only this
					// toast appears.
					Toast.makeText(getActivity(), "Unable to download File. No Internet Connection", Toast.LENGTH_LONG)
							.show();
				}
			}
			handled = true;
		} else if (itemId == 3) {
			if (Utils.checkIfInternetAvailable(getActivity())) {
				CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) getActivity().getApplication();
				final DropboxAPI<AndroidAuthSession> mApi = btFileTransferApp.getDropboxAPI();
				List<DropboxFileItem> dropboxFileItems = new ArrayList<DropboxFileItem>();
				// A one-element list lets the single delete reuse the task that bulk delete uses.
				dropboxFileItems.add(dropboxFileItem);
				final DropboxFilesDeleteTask dropboxFilesDeleteTask = new DropboxFilesDeleteTask(getActivity(),
						dropboxFileItems, mApi, dropboxBaseAdapter, true);
				// The task is built before the question is asked, so Confirm only executes it and
				// Cancel leaves it unstarted.
				if (deleteConfirmation) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.delete_cxt_label);
					builder.setCancelable(true);
					builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dropboxFilesDeleteTask.execute();
						}
					});
					builder.setMessage("Are you sure you want to delete?");
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					dropboxFilesDeleteTask.execute();
				}

			} else {
				Toast.makeText(getActivity(), "Unable to Delete. No Internet Connection", Toast.LENGTH_LONG).show();
			}

			handled = true;
		} else if (itemId == 4) {
			// The row position is passed so the dialog can replace that row in the adapter once
			// the rename succeeds.
			RenameDialog renameDialog = new RenameDialog(this, info.position, dropboxFileItem, dropboxBaseAdapter);
			renameDialog.buildDialog().show();
			handled = true;
		} else if (itemId == 5) {
			final CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) getActivity().getApplication();
			// Taken before the thread starts, as getActivity() is null once the user has left.
			final Activity activity = getActivity();
			final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Send a Link", "Creating...",
					true, true);
			new Thread(new Runnable() {
				public void run() {
					final DropboxAPI<AndroidAuthSession> mApi = btFileTransferApp.getDropboxAPI();
					try {
						// A blocking network call, hence the worker thread. A null link or URL
						// sends no intent and shows no toast; only the progress dialog is
						// dismissed.
						DropboxAPI.DropboxLink dropboxLink = mApi.share(dropboxFileItem.getAbsolutePath());
						if (dropboxLink != null && dropboxLink.url != null) {

							final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							// The activity is started through the captured activity reference, and
							// the NEW_TASK flag is set on the share intent.
							shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, "\n" + dropboxLink.url + "\n");
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									activity.startActivity(shareIntent);
								}
							});

						}
					} catch (Throwable e) {
						// Catching Throwable sends API errors and runtime failures alike to the
						// "Unable to create a link" toast.
						e.printStackTrace();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(activity, "Unable to create a link", Toast.LENGTH_LONG).show();
							}
						});
					}

					// Runs after both the success and the failure path. The inner try keeps a
					// failing dismiss, for example when its window is already gone, from throwing
					// on the UI thread.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (progressDialog != null && progressDialog.isShowing()) {
								try {
									progressDialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}).start();
			handled = true;

		} else if (itemId == 6) {
			if (dropboxFileItem.isFile()) {
				openWith(dropboxFileItem);
			}
			handled = true;
		} else if (itemId == 7) {
			// The Dropbox folder picker opens in directory mode with the source path and name. The
			// CODE_DB branch of onActivityResult reads nononsense.intent.FILE_PATH and FILE_NAME
			// back from the result intent.
			Intent i = new Intent(getActivity(), DropboxFilePickerActivity.class);
			i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
			i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
			i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
			i.putExtra("nononsense.intent.FILE_PATH", dropboxFileItem.getAbsolutePath());
			i.putExtra("nononsense.intent.FILE_NAME", dropboxFileItem.getName());
			startActivityForResult(i, CODE_DB);
			handled = true;
		} else if (itemId == 8) {
			// This picker browses local storage, and the chosen target folder comes back as the
			// result's data URI.
			Intent intent = new Intent(getActivity(), FilePickerActivity.class);
			intent.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
			intent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
			intent.putExtra("nononsense.intent.DIALOG_TITLE", "Download File To");

			intent.putExtra("nononsense.intent.FILE_PATH", dropboxFileItem.getAbsolutePath());
			intent.putExtra("nononsense.intent.FILE_NAME", dropboxFileItem.getName());

			intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
			// The picker does not return FILE_PATH, so the CODE_DB_DOWNLOAD branch reads it from here.
			downloadSourcePath = dropboxFileItem.getAbsolutePath();

			startActivityForResult(intent, CODE_DB_DOWNLOAD);
			handled = true;
		} else if (itemId == 9) {
			// The detail dialog is given the item and its absolute path.
			DetailsDialog filePropertiesDialog = new DetailsDialog(getActivity(), dropboxFileItem);
			filePropertiesDialog.buildDialog(dropboxFileItem.getAbsolutePath()).show();
			handled = true;
		}
		return handled;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.action_filter);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Makes All, Files and Folders an exclusive checkable group, so checking one
				// unchecks the others.
				subMenu.setGroupCheckable(Menu.NONE, true, true);
				MenuItem itemAll = subMenu.findItem(R.id.all);
				MenuItem itemFile = subMenu.findItem(R.id.files);
				MenuItem itemFolder = subMenu.findItem(R.id.folders);
				// Only itemAll is null-checked; itemFile and itemFolder are assumed to exist
				// whenever it does.
				if (itemAll != null) {
					itemAll.setIcon(null);
					itemFile.setIcon(null);
					itemFolder.setIcon(null);
					if (firstRun) {
						firstRun = false;
						itemAll.setChecked(true);

					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.action_sort_files) {
			showSortDialog();
			handled = true;
		} else if (itemId == R.id.all) {
			// The three filter actions only change what the adapter shows from data it already
			// has; none of them reloads from Dropbox. reloadToMasterList brings back the full
			// listing.
			item.setChecked(true);
			DropboxBaseAdapter adaptor = (DropboxBaseAdapter) getListAdapter();
			if (adaptor != null) {
				adaptor.reloadToMasterList();
				adaptor.notifyDataSetChanged();
			}
			handled = true;
		} else if (itemId == R.id.files) {
			item.setChecked(true);
			DropboxFilesListAdapter adaptor = (DropboxFilesListAdapter) getListAdapter();
			if (adaptor != null) {
				adaptor.showFiles();
				adaptor.notifyDataSetChanged();
			}
			handled = true;
		} else if (itemId == R.id.folders) {
			item.setChecked(true);
			DropboxFilesListAdapter adaptor = (DropboxFilesListAdapter) getListAdapter();
			if (adaptor != null) {
				adaptor.showFolders();
				adaptor.notifyDataSetChanged();
			}
			handled = true;
		} else if (itemId == R.id.action_upload_file) {
			// On API 15 and below, the library picker is opened with multiple selection, and its
			// paths come back in EXTRA_PATHS. Newer versions show FilesChooserOptionsDialog, which
			// is given this fragment.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Intent i = new Intent(getActivity(), FilePickerActivity.class);
				i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, true);
				i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
				i.putExtra("nononsense.intent.DIALOG_TITLE", "Select Files");
				i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
				startActivityForResult(i, CODE_SD);
			} else {
				FilesChooserOptionsDialog filesChooserOptionsDialog = new FilesChooserOptionsDialog(this);
				filesChooserOptionsDialog.buildDialog().show();
			}
			handled = true;
		} else if (itemId == R.id.action_refresh) {
			final CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) getActivity().getApplication();
			final DropboxAPI<AndroidAuthSession> mApi = btFileTransferApp.getDropboxAPI();
			DropboxFilesListTask dropboxFilesListTask = new DropboxFilesListTask(
					btFileTransferApp.getOrderSelected(), this, fileListCallback.getCurrentPath(), mApi, showHidden, 0);
			dropboxFilesListTask.execute(ShowAppEnum.ALL);
			handled = true;
		} else if (itemId == R.id.action_share) {
			DropboxBaseAdapter adaptor = (DropboxBaseAdapter) getListAdapter();
			if (adaptor != null) {

				final DropboxAPI<AndroidAuthSession> mApi = ((CloudFileManagerApp) getActivity().getApplication())
						.getDropboxAPI();
				List<DropboxFileItem> selectedFiles = adaptor.getSelectedFiles();
				if (selectedFiles != null && selectedFiles.size() > 0) {
					// Cancelling the progress dialog calls stopThread. The dialog is handed to the
					// thread before it starts, so the thread can reach it.
					final MyThread myThread = new MyThread(downloadPath, selectedFiles, mApi, this);
					final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "Processing...",
							true, true, new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									myThread.stopThread();
								}
							});
					myThread.setProgressDialog(progressDialog);

					myThread.start();

				} else {
					Toast.makeText(getActivity(), " No Files Selected", Toast.LENGTH_LONG).show();
				}
			}
			handled = true;
		} else if (itemId == R.id.action_new_folder) {
			showNewFileDialog();
			handled = true;
		} else if (itemId == R.id.action_delete) {
			final DropboxBaseAdapter adaptor = (DropboxBaseAdapter) getListAdapter();
			if (adaptor != null) {

				List<DropboxFileItem> selectedFiles = adaptor.getSelectedFiles();
				if (selectedFiles != null && selectedFiles.size() > 0) {
					final DropboxAPI<AndroidAuthSession> mApi = ((CloudFileManagerApp) getActivity().getApplication())
							.getDropboxAPI();
					final DropboxFilesDeleteTask dropboxFilesDeleteTask = new DropboxFilesDeleteTask(getActivity(),
							selectedFiles, mApi, adaptor, true);
					if (deleteConfirmation) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.delete_cxt_label);
						builder.setCancelable(true);
						// In bulk delete, Cancel also clears the selection so the checked rows do
						// not stay marked.
						builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (adaptor != null) {
									adaptor.setSelectNone();
									adaptor.notifyDataSetChanged();
								}
							}
						});
						builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dropboxFilesDeleteTask.execute();
							}
						});
						builder.setMessage("Are you sure you want to delete?");
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						dropboxFilesDeleteTask.execute();
					}

				} else {
					Toast.makeText(getActivity(), "No Files Selected", Toast.LENGTH_LONG).show();
				}
			}

			handled = true;
		} else {
			// Ids not handled here go to the superclass, and its answer is returned.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void showSortDialog() {
		DropboxFilesListAdapter adaptor = (DropboxFilesListAdapter) getListAdapter();
		CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) getActivity().getApplication();
		// The adapter and the current sort order are passed to SortDialog.
		SortDialog sortDialog = new SortDialog(getActivity(), adaptor, btFileTransferApp.getOrderSelected());
		sortDialog.buildDialog().show();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
		// Each branch is chosen by request code and needs RESULT_OK, except the gallery branch,
		// which needs REQUIRE_REFRESH_CODE. Any other result is ignored.
		if (requestCode == CODE_SD && resultCode == Activity.RESULT_OK) {

			final CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) getActivity().getApplication();
			final DropboxAPI<AndroidAuthSession> mApi = btFileTransferApp.getDropboxAPI();
			// The flag is read from the result intent. If the result does not carry it, the
			// single-URI path below is used.
			boolean allowMuliSelect = intentData.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
			if (allowMuliSelect) {

				// On Jelly Bean and above, the selected files are uploaded by UploadService in the
				// background, with placeholder rows shown meanwhile. Below Jelly Bean, paths come
				// in EXTRA_PATHS and the Uploader task uploads them.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					// For JellyBean and above
					ClipData clip = intentData.getClipData();

					List<File> files = new ArrayList<File>();
					if (clip != null) {
						for (int i = 0; i < clip.getItemCount(); i++) {
							ClipData.Item item = clip.getItemAt(i);
							Uri uri = item.getUri();
							files.add(new File(uri.getPath()));
						}
					}
					if (files.size() > 0) {
						// A random UUID names this upload request, and its target is the current
						// Dropbox folder.
						UploadRequest request = new UploadRequest(getActivity(), UUID.randomUUID().toString(),
								fileListCallback.getCurrentPath(), "DROPBOX");
						DropboxFilesListAdapter adapter = (DropboxFilesListAdapter) getListAdapter();
						for (File f : files) {
							request.addFileToUpload(f.getPath(), "test", "test", "Type");
							// The placeholder carries only the file name and the uploading flag,
							// which makes onListItemClick ignore it.
							final DropboxFileItem dropboxFileItem = new DropboxFileItem(f.getName(), false);
							dropboxFileItem.setIsUploading(true);

							adapter.add(dropboxFileItem);

						}
						adapter.notifyDataSetChanged();
						request.setNotificationConfig(R.drawable.ic_launcher, getString(R.string.app_name),
								getString(R.string.uploading), getString(R.string.upload_success),
								getString(R.string.upload_error), false);
						// Progress, errors and completion come back through uploadReceiver;
						// onCompleted reloads the list.
						UploadService.startUpload(request);
					}
				} else {
					List<File> files = new ArrayList<File>();
					ArrayList<String> filePaths = intentData
							.getStringArrayListExtra(FilePickerActivity.EXTRA_PATHS);
					if (filePaths != null) {
						for (String filePath : filePaths) {
							File file = new File(filePath);
							files.add(file);
						}
					}
					if (files.size() > 0) {
						Uploader uploader = new Uploader(btFileTransferApp.getOrderSelected(), showHidden, mApi, this,
								files, fileListCallback.getCurrentPath());
						uploader.execute();
					}
				}
			} else {
				List<File> files = new ArrayList<File>();
				// A single selection arrives as the data URI. A null URI means nothing is
				// uploaded.
				Uri uri = intentData.getData();
				if (uri != null) {
					files.add(new File(uri.getPath()));

					Uploader uploader = new Uploader(btFileTransferApp.getOrderSelected(), showHidden, mApi, this,
							files, fileListCallback.getCurrentPath());
					uploader.execute();
				}

			}

		} else if (requestCode == INTENT_REQUEST_GET_IMAGES && resultCode == Activity.RESULT_OK) {

			final CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) getActivity().getApplication();
			final DropboxAPI<AndroidAuthSession> mApi = btFileTransferApp.getDropboxAPI();
			Parcelable[] parcelableUris = intentData
					.getParcelableArrayExtra("nl.changer.changer.nl.polypicker.extra.selected_image_uris");
			if (parcelableUris == null) {
				return;
			}

			// Java doesn't allow array casting, this is a little hack
			Uri[] uris = new Uri[parcelableUris.length];
			// System.arraycopy checks each element as it stores it, so an element that is not a
			// Uri throws ArrayStoreException.
			System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);
			List<File> files = new ArrayList<File>();

			if (uris != null) {
				for (Uri uri : uris) {
					files.add(new File(uri.getPath()));

				}
				// Picked images go through the same Uploader task as the pre-Jelly Bean file path.
				if (files.size() > 0) {
					Uploader uploader = new Uploader(btFileTransferApp.getOrderSelected(), showHidden, mApi, this,
							files, fileListCallback.getCurrentPath());
					uploader.execute();
				}

			}

		} else if (CODE_DB_DOWNLOAD == requestCode && resultCode == Activity.RESULT_OK) {

			// The data URI is the chosen local folder. The source Dropbox path was kept in
			// downloadSourcePath when the picker was started.
			final Uri uri = intentData.getData();
			final String dropboxFilePath = downloadSourcePath;
			if (uri != null && uri.getPath() != null && dropboxFilePath != null) {
				new Thread(new Runnable() {

					// This field initializer runs when the Runnable is constructed on the UI
					// thread, before start(), so the dialog appears before the worker begins.
					ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "Downloading...", true,
							true);

					public void run() {
						try {

							// A trailing slash is added because the target is passed as a
							// directory prefix. A failed download (null) goes to the error branch.
							if (DropboxUtils.downloadFile(new DropboxFileItem(dropboxFilePath), uri.getPath() + "/",
									getActivity()) == null) {
								throw new IllegalStateException("Download failed: " + dropboxFilePath);
							}
							// After a successful download with the fragment detached, nothing is
							// posted to the UI.
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										if (progressDialog != null && progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
										Toast.makeText(getActivity(), "File Sucessfully Downloaded " + uri.getPath(),
												Toast.LENGTH_LONG).show();

									}
								});
							}
						} catch (Throwable e) {
							// Every failure, including a null download result, shows the same
							// toast text.
							e.printStackTrace();

							if (getActivity() == null) {
								return;
							}
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getActivity(),
											"A File with that name already exists at path " + uri.getPath(),
											Toast.LENGTH_LONG).show();
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}

								}
							});

						}

					}

				}).start();
			}

		} else if (CODE_DB == requestCode && resultCode == Activity.RESULT_OK) {

			final CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) getActivity().getApplication();

			final DropboxAPI<AndroidAuthSession> mApi = btFileTransferApp.getDropboxAPI();
			// The data URI is the chosen Dropbox folder, and the source path and name come back as
			// extras from the picker.
			final Uri uri = intentData.getData();
			final String filePath = intentData.getStringExtra("nononsense.intent.FILE_PATH");
			final String fileName = intentData.getStringExtra("nononsense.intent.FILE_NAME");
			if (uri != null && uri.getPath() != null && filePath != null) {
				new Thread(new Runnable() {

					ProgressDialog progressDialog = ProgressDialog
							.show(getActivity(), "", "Moving...", true, true);

					public void run() {
						try {

							// The target is the chosen folder plus the original name, so moving
							// "/A/b.txt" into "/C" gives "/C/b.txt".
							mApi.move(filePath, uri.getPath() + "/" + fileName);
							if (getActivity() == null) {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							} else {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {

										// On success the current folder is reloaded at the top, so
										// the moved item disappears from the list.
										DropboxFilesListTask dropboxFilesListTask = new DropboxFilesListTask(
												btFileTransferApp.getOrderSelected(), DropboxFilesListFragment.this,
												fileListCallback.getCurrentPath(), mApi, showHidden, 0);
										dropboxFilesListTask.execute(ShowAppEnum.ALL);
										if (progressDialog != null && progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
										Toast.makeText(getActivity(), "File Moved to " + uri.getPath(),
												Toast.LENGTH_LONG).show();

									}
								});
							}
						} catch (Throwable e) {
							// Any failure from the move, whatever its cause, leads to the same
							// message.
							e.printStackTrace();

							if (getActivity() == null) {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								return;
							}
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getActivity(),
											"A File with that name already exists at path " + uri.getPath(),
											Toast.LENGTH_LONG).show();
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}

								}
							});

						}

					}

				}).start();
			}

		} else if (requestCode == ImagePagerFragment.requestCode && resultCode == ImagePagerFragment.REQUIRE_REFRESH_CODE) {
			if (intentData != null) {
				// An unchecked cast: the extra must be a serialized ArrayList of GalleryItem.
				ArrayList<GalleryItem> filesToDelete = (ArrayList<GalleryItem>) intentData
						.getSerializableExtra("FILES_TO_DELETE");

				if (filesToDelete != null && filesToDelete.size() > 0) {
					List<DropboxFileItem> dropboxFileItems = new ArrayList<DropboxFileItem>();
					for (GalleryItem fileToDelete : filesToDelete) {
						dropboxFileItems.add(new DropboxFileItem(fileToDelete.getPath()));
					}

					final DropboxAPI<AndroidAuthSession> mApi = ((CloudFileManagerApp) getActivity().getApplication())
							.getDropboxAPI();
					DropboxBaseAdapter dropBaseAdapter = (DropboxBaseAdapter) getListAdapter();
					final DropboxFilesDeleteTask deleteTask = new DropboxFilesDeleteTask(getActivity(),
							dropboxFileItems, mApi, dropBaseAdapter, false);
					deleteTask.execute();
				}
			}
		}
	}

	/**
	 * Rename dialog that keeps the target item, its row and the adapter. buildDialog's Rename
	 * button moves the item within its parent folder on a worker thread, then swaps the row for an
	 * item built from the entry the server returns.
	 */
	static class RenameDialog extends AlertDialog.Builder {

		private MyFragment listFragment;
		private DropboxFileItem currentFileItem;
		private int position;
		DropboxBaseAdapter dropboxBaseAdapter;

		public RenameDialog(MyFragment listFragment, int position, DropboxFileItem currentFileItem,
				DropboxBaseAdapter dropboxBaseAdapter) {
			super(listFragment.getActivity());
			this.listFragment = listFragment;
			this.currentFileItem = currentFileItem;
			this.position = position;
			this.dropboxBaseAdapter = dropboxBaseAdapter;

		}

		public AlertDialog buildDialog(Object... params) {
			this.setTitle("Rename");
			View view = LayoutInflater.from(listFragment.getActivity()).inflate(R.layout.rename_dialog, null);
			this.setView(view);
			final EditText editText = (EditText) view.findViewById(R.id.InputEditText);
			if (currentFileItem != null) {
				editText.setText(currentFileItem.getName());
			}
			this.setCancelable(true);
			this.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			this.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					final String newFileName = editText.getText().toString();
					// Only an empty string is rejected; a name made of spaces goes on to the
					// server.
					if (newFileName.length() == 0) {
						dialog.dismiss();
						Toast.makeText(listFragment.getActivity(), "Empty File name", Toast.LENGTH_LONG).show();
					} else {
						// Unlike the other progress dialogs in this file, this one is not
						// cancelable.
						final ProgressDialog progressDialog = ProgressDialog.show(listFragment.getActivity(), "",
								"Renaming...", true);
						// Taken before the thread starts, as getActivity() is null once the user has left.
						final Activity activity = listFragment.getActivity();
						new Thread(new Runnable() {
							public void run() {
								final CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) activity
										.getApplication();
								final DropboxAPI<AndroidAuthSession> mApi = btFileTransferApp.getDropboxAPI();
								try {
									// A rename is a move inside the same parent: "/A/old.txt" with
									// "new.txt" becomes "/A/new.txt". The returned Entry supplies
									// the new item's metadata.
									final DropboxAPI.Entry ent = mApi.move(currentFileItem.getAbsolutePath(),
											currentFileItem.getParent() + "/" + newFileName);

									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// The replacement row is built from the server's
											// entry: kind, thumbnail, read-only flag, size, MIME
											// type and the modified date parsed by RESTUtility.
											DropboxFileItem dropboxFileItem = new DropboxFileItem(
													currentFileItem.getParent() + "/" + newFileName);

											if (ent.isDir) {
												dropboxFileItem.setDirectory(true);
											} else {
												dropboxFileItem.setDirectory(false);
											}
											dropboxFileItem.setThumbExists(ent.thumbExists);
											dropboxFileItem.setReadOnly(ent.readOnly);
											dropboxFileItem.setSize(ent.bytes);
											dropboxFileItem.setMimeType(ent.mimeType);
											dropboxFileItem.setLastModified(RESTUtility.parseDate(ent.modified));

											// The row saved from the context menu tells the
											// adapter which entry to replace.
											dropboxBaseAdapter.update(currentFileItem, dropboxFileItem, position);
											dropboxBaseAdapter.notifyDataSetChanged();

										}
									});

								} catch (Throwable e) {
									e.printStackTrace();
									activity.runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(activity, "Unable to rename " + currentFileItem.getName(),
													Toast.LENGTH_LONG).show();
										}
									});
								}

								// Dismisses after both the success and the failure path, and
								// guards against dismiss throwing.
								activity.runOnUiThread(new Runnable() {
									public void run() {
										if (progressDialog != null && progressDialog.isShowing()) {
											try {
												progressDialog.dismiss();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});

							}
						}).start();
					}
				}
			});
			return this.create();
		}

	}

	protected void showNewFileDialog() {
		CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) getActivity().getApplication();
		DropboxAPI<AndroidAuthSession> mApi = btFileTransferApp.getDropboxAPI();
		DropboxFilesListAdapter adaptor = (DropboxFilesListAdapter) getListAdapter();
		// The new folder is created in the path the host reports as current, and the adapter is
		// passed so the dialog can show it.
		NewFolderDialog newFolderDialog = new NewFolderDialog(getActivity(), fileListCallback.getCurrentPath(), mApi,
				adaptor);
		newFolderDialog.buildDialog().show();
	}

	@Override
	public void onDestroy() {
		// Only a task in the RUNNING state is cancelled; one still pending or already finished is
		// left as it is.
		if (dropboxFilesListTask != null && dropboxFilesListTask.getStatus() == AsyncTask.Status.RUNNING) {
			dropboxFilesListTask.cancel(true);
		}
		copyPaths.clear();
		// Matches the register call in onActivityCreated.
		uploadReceiver.unregister(getActivity());

		super.onDestroy();
	}

	@Override
	public SearchBaseAdapter getAdapter() {
		// The list adapter must be a SearchBaseAdapter subtype, or this cast throws.
		return (SearchBaseAdapter) getListAdapter();
	}

	/**
	 * Built with the fragment, registered in onActivityCreated and unregistered in onDestroy. Each
	 * callback uses getActivity().
	 */
	private final AbstractUploadServiceReceiver uploadReceiver = new AbstractUploadServiceReceiver() {
		@Override
		public void onProgress(String uploadId, int progress) {

			// Shows a toast on every progress callback the service sends.
			Toast.makeText(getActivity(), "Your Upload File in progress", Toast.LENGTH_LONG).show();

		}

		@Override
		public void onError(String uploadId, Exception exception) {

			Toast.makeText(getActivity(), "Error in upload", Toast.LENGTH_LONG).show();

		}

		@Override
		public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage, String filePath) {

			// Starts a fresh listing at the path the service reports, at scroll row 0, and stores
			// it in dropboxFilesListTask so onDestroy can cancel it.
			Toast.makeText(getActivity(), "Your file upload is completed", Toast.LENGTH_LONG).show();
			CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) getActivity().getApplication();
			btFileTransferApp.getDropboxAPI();
			dropboxFilesListTask = new DropboxFilesListTask(btFileTransferApp.getOrderSelected(), DropboxFilesListFragment.this, filePath,
					btFileTransferApp.getDropboxAPI(), showHidden, 0);
			dropboxFilesListTask.execute(ShowAppEnum.ALL);

		}
	};
}
