/*
 * Lets the user search Google Drive from a search view and act on the matching items. Each change
 * of query text clears the list and hands the text to a Searcher thread started in
 * onActivityCreated. Matches come back through onSuccess, which rebuilds the adapter on the UI
 * thread. A tap or the context menu then opens or shares a result, or sends a link to it; opening
 * and link creation run Drive calls on new threads and post back through the activity while a
 * progress dialog is shown. The download folder is set only when the options menu is created, so
 * downloads rely on that having happened first.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.util.ArrayList;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.MyFragment;
import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.search.SearchBaseAdapter;

import org.apache.commons.io.FileItem;

public class GDriveSearchFragment extends ListFragment implements
		MyFragment, NetLoad, TextView.OnEditorActionListener,
		SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	/**
	 * Holds the current search results; onSuccess empties and refills it on each reply, and it is
	 * the same object that setListAdapter installs.
	 */
	private GDriveFilesListAdapter adapter = null;

	private SearchView searchView = null;

	/**
	 * Stays null until onCreateOptionsMenu runs; share and open both download into this folder.
	 */
	private String downloadPath;

	/**
	 * Lives from onActivityCreated until onDestroy and receives every non-empty query text.
	 */
	private Searcher searcher;
	private Drive drive ;

	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText("No Items");
		// Starts with an empty list, and the empty text is shown until results arrive; the call
		// needs getActivity(), so it is made here rather than earlier.
		initAdapter(new ArrayList<GDriveFileItem>());
		setHasOptionsMenu(true);
		registerForContextMenu(getListView());
		CloudFileManagerApp app = (CloudFileManagerApp)getActivity().getApplication();
		drive = app.getDrive();
		// The fragment passes itself to the searcher together with the Drive client from the
		// application object, and starts it once.
		searcher = new Searcher(drive, this);
		searcher.start();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		String sdcardPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		inflater.inflate(R.menu.dropbox_search_actions, menu);

		configureSearchView(menu);

		// A separator is appended only when missing, e.g. "/storage/emulated/0" becomes
		// "/storage/emulated/0/Download/", so plain string concatenation later forms valid file
		// paths.
		if (!sdcardPath.endsWith("/"))
			sdcardPath = sdcardPath.concat("/");
		downloadPath = sdcardPath + "Download/";
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the searcher after the fragment is torn down, so no new search starts for a dead
		// fragment.
		searcher.stopThread();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if ((event != null && event.getAction() == KeyEvent.ACTION_UP)) {
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Only non-empty text starts a search, so clearing the field leaves the previous results
		// in place.
		if (!TextUtils.isEmpty(newText) && newText.length() >= 1) {
		
			// The list is hidden and emptied first, so stale matches are not shown while the new
			// search runs; onSuccess shows it again.
			setListShown(false);
			adapter.clear();
			adapter.notifyDataSetChanged();
			searcher.setSearchText(newText);
		}

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onClose() {
		searcher.stopThread();
		return true;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);
		// This local name hides the field but reads the same adapter that initAdapter installed.
		ArrayAdapter<GDriveFileItem> adapter = (ArrayAdapter<GDriveFileItem>) getListAdapter();

		GDriveFileItem gDriveFileItem = adapter.getItem(position);
		if (gDriveFileItem != null && gDriveFileItem.isDirectory()) {

		} else if (gDriveFileItem != null && gDriveFileItem.isFile()) {
			// Files are downloaded and offered to other apps, or opened in a browser when they are
			// Google documents.
			openWith(gDriveFileItem);
			

		}

	}

	private void configureSearchView(Menu menu) {
		MenuItem searchItem = menu.findItem(R.id.search);
		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo info = searchManager
				.getSearchableInfo(getActivity().getComponentName());
		// The search widget is the action view of the menu item R.id.search from the inflated
		// menu.
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setSearchableInfo(info);
		// Keeps the field expanded, so the user can type without first tapping an icon.
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);

	}

	private void initAdapter(ArrayList<GDriveFileItem> startingPoint) {
		CloudFileManagerApp app = (CloudFileManagerApp)getActivity().getApplication();
		// The sort order comes from the app-wide setting read at creation time; later changes to
		// it do not reach this adapter.
		adapter = new GDriveFilesListAdapter(getActivity(),
				startingPoint, app.getOrderSelected(), false);
		setListAdapter(adapter);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		ArrayAdapter<GDriveFileItem> adapter = (ArrayAdapter<GDriveFileItem>) getListAdapter();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		GDriveFileItem gDriveFileItem = adapter.getItem(info.position);
		// Item ids 2, 3 and 4 are the values onContextItemSelected branches on; Share is added for
		// every row.
		menu.add(0, 2, 1, "Share");
	
		// Google documents get no link entry, and only files get Open With.
		if (gDriveFileItem != null && !gDriveFileItem.isGoogleDocument()) {
			menu.add(0, 3, 2, "Send a Link");
		}
		if (gDriveFileItem != null && gDriveFileItem.isFile()) {
			menu.add(0, 4, 3, "Open With");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retVal = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final ArrayAdapter<GDriveFileItem> adapter = (ArrayAdapter<GDriveFileItem>) getListAdapter();
		final GDriveFileItem gDriveFileItem = adapter
				.getItem(info.position);
		int itemId = item.getItemId();

		// Share acts only on files and only when a connection is available; for a directory
		// nothing happens, yet the selection still counts as handled.
		if (itemId == 2) {
			if (gDriveFileItem.isFile()) {
				if (Utils.checkIfInternetAvailable(getActivity())) {
					DownloadAndSendViaIntent downloadAndSendViaIntent = new DownloadAndSendViaIntent(
							gDriveFileItem, this, downloadPath, drive);
					downloadAndSendViaIntent.execute(gDriveFileItem);
				} else {
					Toast.makeText(getActivity(),
							"Unable to download File. No Internet Connection",
							Toast.LENGTH_LONG).show();
				}
			} 
		} else if (itemId == 3) {
			final CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) getActivity()
					.getApplication();
			// The dialog is indeterminate and cancelable; it is dismissed from the worker thread's
			// final UI post whether or not the link was sent.
			final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
					"Send a Link", "Creating...", true, true);
			final Activity activity = getActivity();
			new Thread(new Runnable() {
				@Override
				public void run() {
					Drive drive = btFileTransferApp.getDrive();
					try {						
						// Fresh metadata is fetched by id, because the search result may not carry
						// both link fields.
						File file = drive.files().get(gDriveFileItem.getId())
								.execute();
						// The text sent is the web content link, or the alternate link when the
						// file has none.
						if (file != null && file.getAlternateLink() != null) {
							final Intent sendIntent = new Intent(
									Intent.ACTION_SEND);
							// NEW_TASK is set because the intent is built off the UI thread and
							// then started from the activity.
							sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							sendIntent.setType("text/plain");
							sendIntent
									.putExtra(
											Intent.EXTRA_TEXT,
											"\n" + (file.getWebContentLink() != null ? file.getWebContentLink()
													: file.getAlternateLink()) + "\n");
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									activity.startActivity(sendIntent);
								}
							});
						}
					} catch (Throwable t) {
						// A failure is reported; the dialog is still dismissed below.
						t.printStackTrace();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "Unable to create a link", Toast.LENGTH_LONG).show();
							}
						});
					}
					// The activity taken before the thread started is used, as the fragment may
					// have been detached meanwhile.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(progressDialog!=null){
								if (progressDialog.isShowing()) {
									try {
										progressDialog.dismiss();
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							}
						}
					});
				}
			}).start();

		} else if(itemId == 4) {
			if (gDriveFileItem.isFile()) {
				openWith(gDriveFileItem);
			}
		} else{
			retVal = false;
		}
		return retVal;
	}
	

	/**
	 * Takes one of three paths: Google documents open in a browser by id without downloading, APK
	 * files are downloaded and installed, and anything else is downloaded and offered to other
	 * apps.
	 */
	private void openWith(final GDriveFileItem gDriveFileItem) {
		final ProgressDialog progressDialog;
		if (gDriveFileItem.isGoogleDocument()) {
			String embeddedLinkUrl = "https://docs.google.com/file/d/"
					+ gDriveFileItem.getId();
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(embeddedLinkUrl));
			startActivity(i);

		} else {
			final String fileName = gDriveFileItem.getName();
			// Only the exact suffixes ".apk" and ".APK" match; a name such as "app.Apk" takes the
			// generic opening path.
			if (fileName.endsWith(".apk") || fileName.endsWith(".APK")) {
				
				progressDialog = ProgressDialog.show(getActivity(),
						"Install App", "Downloading...", true, true);
				new Thread(new Runnable() {
					public void run() {
						// The result is null when the item has no download URL, its name resolves
						// outside the download folder, or the download fails.
						final java.io.File file = GDriveUtils.downloadFile(
								gDriveFileItem,
								downloadPath, getActivity());
						
						// A null activity means the fragment was detached during the download, so
						// only the dialog is closed and nothing is installed.
						if (getActivity() == null) {
							if (progressDialog != null) {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
						} else {
							if (file != null) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										if (progressDialog != null) {
											if (progressDialog.isShowing()) {
												progressDialog.dismiss();
											}
										}
										Utils.installPackage(file, getActivity());
									}
								});
							} else {
								// On a failed download the dialog simply closes, with no message
								// to the user.
								if (progressDialog != null) {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
							}
						}

					}
				}).start();
			} else {

				// Same flow as the APK branch, except that the file goes to a chooser of target
				// apps instead of the installer.
				progressDialog = ProgressDialog.show(getActivity(), "",
						"Opening...", true, true);
				new Thread(new Runnable() {
					public void run() {
						final java.io.File file = GDriveUtils.downloadFile(
								gDriveFileItem,
								downloadPath, getActivity());
						if (getActivity() == null) {
							if (progressDialog != null) {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
						} else {
							if (file != null) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										if (progressDialog != null) {
											if (progressDialog.isShowing()) {
												progressDialog.dismiss();
											}
										}
										Utils.showTargetApps(getActivity(),
												new FileItem(file, false));
									}
								});
							} else {
								if (progressDialog != null) {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
							}
						}

					}
				}).start();
			}
		}
	}

	@Override
	public void onSuccess(final List<File> entList) {
		// Results are applied through runOnUiThread, so they may be delivered from any thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				setListShown(true);
				// The list is replaced, not appended to, so each reply shows only the matches for
				// the latest search.
				adapter.clear();
				adapter.notifyDataSetChanged();
				for (File file : entList) {
					GDriveFileItem gDriveFileItem ;
					// The folder MIME type marks a directory; a size is set only for files whose
					// size is not null.
					if(file.getMimeType().equals("application/vnd.google-apps.folder")){
						gDriveFileItem = new GDriveFileItem(file.getTitle(), true);
					} else{
						gDriveFileItem = new GDriveFileItem(file.getTitle(), false);
						if(file.getFileSize()!=null){
							gDriveFileItem.setSize(file.getFileSize());
						}
					}
					List<ParentReference> parentReferences = file.getParents();
					if (parentReferences != null) {
						// only the first parent is used
						for (ParentReference parentReference : parentReferences) {
							gDriveFileItem.setParentId(parentReference.getId());
							break;
						}
					}
					gDriveFileItem.setId(file.getId());
					gDriveFileItem.setMimeType(file.getMimeType());
					gDriveFileItem.setIconLink(file.getIconLink());
					gDriveFileItem.setThumbnailLink(file.getThumbnailLink());
					// The modified date is stored as the DateTime value, milliseconds since the
					// epoch.
					gDriveFileItem.setLastModified(file.getModifiedDate()
							.getValue());
					gDriveFileItem.setReadOnly(!(file.getEditable()));
					gDriveFileItem.setLabels(file.getLabels());
					gDriveFileItem.setPermission(file.getUserPermission());
					gDriveFileItem.setShared(file.getShared());
					gDriveFileItem.setIsCopyable(file.getCopyable());
					gDriveFileItem.setWriterCanShare(file.getWritersCanShare());
					// Items without a direct download URL keep none, and GDriveUtils.downloadFile
					// returns null for them.
					if (file.getDownloadUrl() != null) {
						gDriveFileItem.setDownloadUrl(file.getDownloadUrl());
					}
					gDriveFileItem.setImageMediaMetadata(file
							.getImageMediaMetadata());
					if (file.getExportLinks() != null) {
						// Only the PDF export link is kept; it is null when the file offers no PDF
						// export.
						String downloadUrl = file.getExportLinks().get(
								"application/pdf");
						gDriveFileItem.setExportDownloadUrl(downloadUrl);
					}

					adapter.add(gDriveFileItem);
				}
				// The list is notified once after all items are added, rather than once per item.
				adapter.notifyDataSetChanged();
			}
		});

	}

	@Override
	public SearchBaseAdapter getAdapter() {
		return null;
	}

	@Override
	public void onLoadingStart() {
	}

}
