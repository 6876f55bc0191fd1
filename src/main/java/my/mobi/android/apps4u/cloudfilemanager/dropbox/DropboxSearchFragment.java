/*
 * Searches Dropbox from a SearchView and lets the user open or share the matching entries. Each
 * non-empty query clears the list and passes the text to a Searcher thread. That thread is started
 * in onActivityCreated and stopped on close or destroy. Results arrive in onSuccess, which
 * rebuilds the list on the UI thread. Tapping a file, or using the context menu, downloads it to
 * downloadPath, then installs it if it is an APK or offers apps to open it. Images are sent to the
 * gallery instead. The menu can also share a file or create a Dropbox link for it on a background
 * thread.
 */
package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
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

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.MyFragment;
import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.search.SearchBaseAdapter;
import my.mobi.android.apps4u.cloudfilemanager.gallery.GalleryActivity;
import my.mobi.android.apps4u.cloudfilemanager.gallery.GalleryItem;
import my.mobi.android.apps4u.cloudfilemanager.gallery.ImageSingleton;

import org.apache.commons.io.FileItem;

public class DropboxSearchFragment extends ListFragment implements MyFragment, NetLoad,TextView.OnEditorActionListener,SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	private DropboxAPI<AndroidAuthSession> mDropboxApi;
	private DropboxFilesListAdapter adapter = null;
	private SearchView searchView = null;
	private Searcher searcher;
	/**
	 * Holds "<external storage>/Download/". It is set only in onCreateOptionsMenu, so downloads
	 * rely on the options menu having been built first.
	 */
	private String downloadPath;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText("No Items");
		// Starts with an empty adapter without checkboxes, so the list exists before any result
		// arrives.
		initAdapter(new ArrayList<DropboxFileItem>());
		setHasOptionsMenu(true);
		registerForContextMenu(getListView());
		CloudFileManagerApp cloudFileManagerApp = (CloudFileManagerApp) getActivity().getApplication();
		mDropboxApi = cloudFileManagerApp.getDropboxAPI();
		// The searcher receives this fragment as its callback target, which is how results reach
		// onSuccess.
		searcher = new Searcher(mDropboxApi, this);
		searcher.start();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		inflater.inflate(R.menu.dropbox_search_actions, menu);
		configureSearchView(menu);
		// Makes sure there is exactly one separator, e.g. "/storage/emulated/0" becomes
		// "/storage/emulated/0/Download/".
		if (!sdcardPath.endsWith("/")) 
			sdcardPath += "/";
		
		downloadPath = sdcardPath + "Download/";
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The search thread is stopped with the fragment so it does not outlive the screen.
		searcher.stopThread();
	}

	/**
	 * Consumes every editor action and takes no action of its own.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if((event != null && (event.getAction() == KeyEvent.ACTION_UP))) {
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Empty text is ignored, so clearing the box keeps the last results. For other text the
		// progress view replaces the list until onSuccess shows it again.
		if(!TextUtils.isEmpty(newText) && (newText.length() >= 1)) {
			setListShown(false); 
			adapter.clear(); 
			adapter.notifyDataSetChanged();
			searcher.setSearchText(newText);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false lets the SearchView carry out its default submit action.
		return false;
	}

	@Override
	public boolean onClose() {
		// Closing the search view stops the searcher, and nothing here starts it again.
		searcher.stopThread();
		return true;
	}
	
	@Override
	public SearchBaseAdapter getAdapter() {
		return null;
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position,long id) {
		super.onListItemClick(listView, view, position, id);
		final ArrayAdapter<DropboxFileItem> adapter = (ArrayAdapter<DropboxFileItem>) getListAdapter();
		final DropboxFileItem dropboxFileItem = adapter.getItem(position);
		// Only files respond to a tap; folders and null items are ignored.
		if (dropboxFileItem != null && dropboxFileItem.isDirectory()) {
			// folders in search results are not opened
		} else if (dropboxFileItem != null && dropboxFileItem.isFile()) {
			openWith(dropboxFileItem);
		}
	}
	
	private void configureSearchView(Menu menu) {
		MenuItem searchItem = menu.findItem(R.id.search);
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Takes the searchable configuration for this activity, and the view stays expanded rather
		// than shown as an icon.
		searchView.setSearchableInfo(searchableInfo);
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);
	}

	
	private void initAdapter(ArrayList<DropboxFileItem> startingPoint) {
		CloudFileManagerApp cloudFileManagerApp = (CloudFileManagerApp) getActivity().getApplication();
		adapter = new DropboxFilesListAdapter(getActivity(), startingPoint, cloudFileManagerApp.getOrderSelected(), false);
		setListAdapter(adapter);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, final View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		ArrayAdapter<DropboxFileItem> adapter = (ArrayAdapter<DropboxFileItem>) getListAdapter();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		DropboxFileItem dropboxFileItem = adapter.getItem(info.position);
		// Item ids 2, 3 and 4 are the values onContextItemSelected switches on. Open With is
		// offered only for files.
		menu.add(Menu.NONE, 2, 1, "Share");
		menu.add(Menu.NONE, 3, 2, "Send a Link");
		if (dropboxFileItem != null && dropboxFileItem.isFile()) {
			menu.add(Menu.NONE, 4, 3, "Open With");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ArrayAdapter<DropboxFileItem> adapter = (ArrayAdapter<DropboxFileItem>) getListAdapter();
		final DropboxFileItem dropboxFileItem = adapter.getItem(info.position);
		final int itemId = item.getItemId();
		// Share only acts on files and only when a connection is available; the download goes to
		// downloadPath.
		if (itemId == 2) {
			if (dropboxFileItem.isFile()) {
				boolean isInternetPresent = Utils.checkIfInternetAvailable(getActivity());
				if(isInternetPresent) {
					DownloadAndSendViaIntent downloadAndSendViaIntent = 
							new DownloadAndSendViaIntent(dropboxFileItem, this, downloadPath);
					downloadAndSendViaIntent.execute(dropboxFileItem);
				} else {
					Toast.makeText(getActivity(), "Unable to download File. No Internet Connection",Toast.LENGTH_LONG).show();
				}
			} 
		} else if (itemId == 3) {
			final CloudFileManagerApp cloudFileManagerApp = (CloudFileManagerApp)getActivity().getApplication();
			// Indeterminate and cancelable; it is dismissed from the worker thread's final UI
			// post.
			final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Send a Link","Creating...", true, true);
			// Taken before the thread starts, as getActivity() is null once the user has left.
			final Activity activity = getActivity();
			new Thread(new Runnable() {
				@Override
				public void run()  {
					DropboxAPI<AndroidAuthSession> mApi =  cloudFileManagerApp.getDropboxAPI();
					try {
						// Creates a Dropbox share link and sends its URL as plain text through
						// ACTION_SEND. A null link or URL sends nothing and shows no error.
						DropboxAPI.DropboxLink dropboxLink = mApi.share(dropboxFileItem.getAbsolutePath());
						if(dropboxLink  != null && dropboxLink.url != null) {
							final Intent shareIntent = new Intent(Intent.ACTION_SEND);    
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
						// Catches any Throwable, so runtime errors from the share call also end in
						// the toast instead of killing the thread.
						e.printStackTrace();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "Unable to create a link", Toast.LENGTH_LONG).show();
							}
						});
					}	
					// The dialog is dismissed whether or not sharing succeeded.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(progressDialog != null && progressDialog.isShowing()) {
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
		} else if (itemId == 4) {
			if (dropboxFileItem.isFile()) {
				openWith(dropboxFileItem);
			} 
		} else {
			// Unknown ids return false so other handlers can process the selection.
			result = false;
		}

		return result;
	}
	
	private void openWith(final DropboxFileItem dropboxFileItem) {
		String fileName = dropboxFileItem.getName();
		// The check covers only the lowercase and uppercase ".apk" suffixes.
		if (fileName.endsWith(".apk") || fileName.endsWith(".APK")) {
			final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Install App", "Downloading...", true, true);
			new Thread(new Runnable() {
				@Override
				public void run()  {
					// The download blocks this worker thread. A null or empty path means it
					// failed. If the fragment has been detached meanwhile, the dialog is dismissed
					// and nothing is installed.
					final String filePath = DropboxUtils.downloadFile(dropboxFileItem, downloadPath, getActivity());
					if(getActivity() == null) {
						if(progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} else {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								// A failed download (null) installs nothing.
								if (filePath != null && filePath.length() > 0) {
									DropboxUtils.installPackage(new File(filePath), getActivity());
								}
							}
						});
					}
				}
			}).start();
		} else {
			// Images are not downloaded here. ImageSingleton is reset and given just this one
			// remote item, and the gallery opens at position 0.
			if(Utils.isImage(dropboxFileItem.getAbsolutePath())) {
				ImageSingleton.getInstance().reset();
				Intent i = new Intent(getActivity(), GalleryActivity.class);
				ArrayList<GalleryItem> paths = new ArrayList<GalleryItem>();
				paths.add(new GalleryItem(dropboxFileItem.getAbsolutePath(),dropboxFileItem.getName()));
				i.putExtra("FILE_POSITION", 0);
				i.putExtra("PATH_TYPE","remote");
				ImageSingleton.getInstance().addItems(paths);
				startActivity(i);
			} else {
				final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "Opening...", true, true);
				new Thread(new Runnable() {
					@Override
					public void run()  {
						// Same download path as the APK case; when it succeeds, the user picks an
						// app for the downloaded file.
						final String filePath = DropboxUtils.downloadFile(dropboxFileItem, downloadPath, getActivity());
						if(getActivity() == null) {
							if(progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} else {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(progressDialog != null && progressDialog.isShowing()) {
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
	public void onSuccess(final List<DropboxAPI.Entry> entList) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setListShown(true);
				adapter.clear(); 
				adapter.notifyDataSetChanged();
				for (DropboxAPI.Entry ent:entList) {
					DropboxFileItem dropboxFileItem;
					if(ent.isDir) {
						dropboxFileItem = new DropboxFileItem(ent.fileName(), true);
					}
					else {
						dropboxFileItem = new DropboxFileItem(ent.fileName(), false);
					}
					dropboxFileItem.setThumbExists(ent.thumbExists);
					dropboxFileItem.setReadOnly(ent.readOnly);
					dropboxFileItem.setSize(ent.bytes);
					dropboxFileItem.setAbsolutedPath(ent.path);
					dropboxFileItem.setMimeType(ent.mimeType);
					dropboxFileItem.setLastModified(RESTUtility.parseDate(ent.modified));
					adapter.add(dropboxFileItem);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onLoadingStart() {
		
	}
}
