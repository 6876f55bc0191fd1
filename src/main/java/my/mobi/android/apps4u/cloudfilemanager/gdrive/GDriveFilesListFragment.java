/*
 * Shows one Google Drive section, chosen by the "TYPE" argument (My Drive, Shared with me, Starred
 * or Trash), as a list where the user can browse folders, open, download, share, rename, copy,
 * paste, trash, restore and upload items. Navigation state lives in static stacks: folderStack
 * holds the open folders and positionStack the scroll position at each level, so opening a folder
 * pushes onto both, goBack pops them, and each change starts a new GDriveFilesListTask. Drive
 * calls run on AsyncTasks or plain threads, and their results are posted back through the
 * activity's UI thread. The static copyPaths carries a copied item from the context Copy action to
 * either Paste path. onAttach must see a GDriveCallback activity before onActivityCreated uses it
 * to set the path title.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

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

import com.google.api.services.drive.Drive;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.MyFragment;
import my.mobi.android.apps4u.cloudfilemanager.R;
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

public class GDriveFilesListFragment extends ListFragment implements MyFragment, GDriveConstants
{
	public static final String TAG = GDriveFilesListFragment.class.getName();
	/**
	 * Request code for the upload file picker. onActivityResult dispatches on it, on
	 * CODE_GB_DOWNLOAD, on the literal 3 and on ImagePagerFragment.requestCode.
	 */
	private static final int CODE_SD = 0;
	private static final int CODE_GB_DOWNLOAD = 2;

	private GDriveCallback gDriveCallback;
	/**
	 * Scroll position saved for each opened folder level, pushed in onListItemClick and popped in
	 * goBack. Values are narrowed to short when pushed. The list is static, so every instance of
	 * this fragment shares it.
	 */
	public static LinkedList<Short> positionStack = new LinkedList<Short>();
	/**
	 * Holds the item copied by the context Copy action. The context Paste empties it, the options
	 * Paste only reads it, onPrepareOptionsMenu enables Paste from its size, and onDestroy clears
	 * it.
	 */
	public static List<GDriveFileItem> copyPaths = new ArrayList<GDriveFileItem>();
	/**
	 * Open folders from the section root downward, with the innermost folder last. An empty stack
	 * means the section root is shown. The list is static and shared by every instance, and
	 * onDestroy clears it.
	 */
	public static LinkedList<GDriveItem> folderStack = new LinkedList<GDriveItem>();
	/**
	 * Loaded from the "delete_confirmation" preference in onCreate. When true, Remove and Delete
	 * first show a confirm dialog and run their task only on the positive button.
	 */
	public boolean deleteConfirmation = false;

	private SharedPreferences mPrefs;
	/**
	 * Passed to every GDriveFilesListTask this fragment starts. onActivityCreated leaves it false
	 * whatever the argument holds.
	 */
	boolean showHidden = true;
	/**
	 * External storage root plus "Download/", set in onCreate. Files opened, installed or shared
	 * are fetched into it before use.
	 */
	private String downloadPath;
	/**
	 * Section name from the "TYPE" argument, compared case-insensitively to choose the title, the
	 * listing and the visible menu items.
	 */
	private String type;
	/**
	 * Picker intent kept between the context Download action and its CODE_GB_DOWNLOAD result,
	 * because it carries the file's URL, name and size.
	 */
	private Intent downloadIntent;

	public GDriveFilesListFragment()
	{
		// Without this, the framework would not call onPrepareOptionsMenu or onOptionsItemSelected
		// on this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A trailing slash is added when missing, so that appending "Download/" gives a proper
		// path, e.g. "/storage/emulated/0" becomes "/storage/emulated/0/Download/".
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		deleteConfirmation = mPrefs.getBoolean("delete_confirmation", false);
		// Reset so that the first onPrepareOptionsMenu after creation checks the "All" filter
		// once.
		firstRun = true;
		if (!sdcardPath.endsWith("/"))
		{
			sdcardPath = sdcardPath.concat("/");
		}
		downloadPath = sdcardPath + "Download/";
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Registration is paired with unregister in onDestroy. Upload callbacks reach this
		// fragment only between the two.
		uploadReceiver.register(getActivity());
		getListView().setDividerHeight(2);
		setEmptyText("Empty Folder");
		// The arguments bundle is required here, because type decides both the title and which
		// listing the task fetches.
		Bundle bundle = getArguments();
		type = bundle.getString("TYPE");
		MemCard memCard = (MemCard) bundle.getSerializable("memCard");
		String path = "/";
		if (memCard != null)
		{
			path = memCard.getPath();
		} else
		{
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (!path.endsWith("/"))
			{
				path.concat("/");
			}
		}

		// Long-press on a row then builds the menu in onCreateContextMenu.
		registerForContextMenu(getListView());
		showHidden = getArguments().getBoolean("show_hidden");
		showHidden = false;

		CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)getActivity().getApplication();
		// An empty folder id is passed to the task when no folder is open.
		String folderId = "";
		// When the static stack still holds folders, the listing resumes at the innermost one with
		// its name as title. Otherwise the title is the section name, and a type matching none of
		// the four names sets no title.
		if (folderStack.size() > 0)
		{
			GDriveItem gDriveItem = folderStack.getLast();
			folderId = gDriveItem.getId();
			gDriveCallback.setCurrenPath(gDriveItem.getName(), false);
		} else
		{
			if (type.equalsIgnoreCase("My Drive"))
			{
				gDriveCallback.setCurrenPath("My Drive", false);
			} else if (type.equalsIgnoreCase("Shared with me"))
			{
				gDriveCallback.setCurrenPath("Shared with me", false);
			} else if (type.equalsIgnoreCase("Starred"))
			{
				gDriveCallback.setCurrenPath("Starred", false);
			} else if (type.equalsIgnoreCase("Trash"))
			{
				gDriveCallback.setCurrenPath("Trash", false);
			}
		}

		// The listing uses the app-wide sort order and Drive client, and starts at scroll position
		// 0. The type is passed as a second execute argument so the task can pick the section.
		gDriveFilesListTask = new GDriveFilesListTask((GDriveActivity)getActivity(), btFileTransferApp.getOrderSelected(),
			this, folderId, btFileTransferApp.getDrive(), showHidden, 0, false);
		gDriveFilesListTask.execute(ShowAppEnum.ALL, type);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Failing here at attach time means gDriveCallback is never used later with an activity of
		// the wrong type.
		if (!(activity instanceof GDriveCallback))
		{
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		gDriveCallback = (GDriveCallback)activity;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		gDriveCallback = null;
	}

	/**
	 * Pops one folder level, restores the scroll position saved when that folder was opened and
	 * reloads the parent listing.
	 */
	public void goBack()
	{
		CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)getActivity().getApplication();
		int previousPosition = 0;
		// With an empty positionStack, the parent listing starts at the top.
		if (!positionStack.isEmpty())
		{
			previousPosition = positionStack.getLast();
			positionStack.removeLast();
		}

		GDriveItem gDriveItem = null;
		// Trace: with stack [A, B], B is removed and A becomes the title and the folder to list.
		// With stack [A], getLast throws once A is removed, and with an empty stack removeLast
		// throws. In both cases the catch shows the section name, gDriveItem stays null and the
		// root is listed.
		try
		{
			folderStack.removeLast();
			gDriveItem = folderStack.getLast();
			GDriveActivity gDriveActivity = (GDriveActivity)getActivity();
			String driveId = gDriveActivity.getGDriveId();
			// When the parent's id equals the activity's Drive id, a fresh copy of that entry is
			// pushed, so the parent then sits twice at the top of the stack.
			if (driveId != null && driveId.equalsIgnoreCase(gDriveItem.getId()))
			{
				folderStack.add(new GDriveItem(gDriveItem.getId(), gDriveItem.getName()));
			}
			gDriveCallback.setCurrenPath(gDriveItem.getName(), true);

		} catch (Exception ex)
		{
			ex.printStackTrace();
			if (type.equalsIgnoreCase("Shared with me"))
			{
				gDriveCallback.setCurrenPath("Shared with me", true);
			} else if (type.equalsIgnoreCase("Starred"))
			{
				gDriveCallback.setCurrenPath("Starred", true);
			} else if (type.equalsIgnoreCase("Trash"))
			{
				gDriveCallback.setCurrenPath("Trash", true);
			} else
			{
				gDriveCallback.setCurrenPath("My Drive", true);
			}
		}

		String folderId = "";
		if (gDriveItem != null)
		{
			folderId = gDriveItem.getId();
		}
		// The saved previousPosition is passed so the parent list opens where the user left it.
		gDriveFilesListTask = new GDriveFilesListTask((GDriveActivity)getActivity(), btFileTransferApp.getOrderSelected(), this,
			folderId, btFileTransferApp.getDrive(), showHidden, previousPosition, false);
		gDriveFilesListTask.execute(ShowAppEnum.ALL, type);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		GDriveFilesListAdapter gDriveFilesListAdapter = (GDriveFilesListAdapter)getListAdapter();
		GDriveFileItem gDriveFileItem = gDriveFilesListAdapter.getItem(position);
		// Rows still marked as uploading ignore taps. Folders push the scroll position and the
		// folder, then load its listing. Files go to openWith.
		if (gDriveFileItem != null && !gDriveFileItem.isUploading() && gDriveFileItem.isDirectory())
		{
			// The scroll position is pushed for each folder opened; goBack pops one position per
			// step back.
			positionStack.add((short)getListView().getFirstVisiblePosition());
			String folderId = gDriveFileItem.getId();
			gDriveCallback.setCurrenPath(gDriveFileItem.getName(), true);
			folderStack.add(new GDriveItem(gDriveFileItem.getId(), gDriveFileItem.getName()));
			CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)getActivity().getApplication();
			gDriveFilesListTask = new GDriveFilesListTask((GDriveActivity)getActivity(), btFileTransferApp.getOrderSelected(),
				this, folderId, btFileTransferApp.getDrive(), showHidden, 0, false);
			// Unlike the other listings, this execute passes no section type.
			gDriveFilesListTask.execute(ShowAppEnum.ALL);
		} else if (gDriveFileItem != null && !gDriveFileItem.isUploading() && gDriveFileItem.isFile())
		{
			openWith(gDriveFileItem);
		}
	}

	/**
	 * Picks one of four ways to open a file. Google documents open as a web view intent. Names
	 * ending in .apk download and install. Images with a download URL open the gallery over every
	 * image in the list. Anything else downloads and is offered to matching apps.
	 */
	private void openWith(final GDriveFileItem gDriveFileItem)
	{
		// Google documents are opened by a view intent built from the file id, with no download.
		if (gDriveFileItem.isGoogleDocument())
		{
			String url = "https://docs.google.com/file/d/" + gDriveFileItem.getId();
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		} else
		{
			String fileName = gDriveFileItem.getName();
			// Only the exact endings ".apk" and ".APK" match, so a name such as "app.Apk" takes
			// the generic branch.
			if (fileName.endsWith(".apk") || fileName.endsWith(".APK"))
			{
				final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Install App", "Downloading...", true, true);
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// Runs on a background thread. A null result means the download failed,
						// and then the dialog is only dismissed.
						final File downloadFile = GDriveUtils.downloadFile(gDriveFileItem, downloadPath, getActivity());
						if (downloadFile != null)
						{
							// If the fragment was detached during the download, getActivity() is
							// null, so the dialog is dismissed and no install starts.
							if (getActivity() == null)
							{
								dismissDialog(progressDialog);
							} else
							{
								getActivity().runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										if (progressDialog != null && progressDialog.isShowing())
										{
											progressDialog.dismiss();
										}

										Utils.installPackage(downloadFile, getActivity());
									}
								});
							}
						} else
						{
							dismissDialog(progressDialog);
						}
					}
				}).start();
			} else
			{
				if (Utils.isImage(gDriveFileItem.getName()) && gDriveFileItem.getDownloadUrl() != null)
				{
					// The gallery's items go through ImageSingleton, reset first so no earlier
					// gallery's items remain. The intent itself carries only the start position
					// and PATH_TYPE.
					ImageSingleton.getInstance().reset();
					Intent intent = new Intent(getActivity(), GalleryActivity.class);
					ArrayList<GalleryItem> paths = new ArrayList<GalleryItem>();
					List<GDriveFileItem> images = ((GDriveFilesListAdapter)getListAdapter()).getImages();
					for (GDriveFileItem item : images)
					{
						GalleryItem galleryItem = new GalleryItem(item.getDownloadUrl(), item.getName());
						galleryItem.setId(item.getId());
						galleryItem.setImageMediaMetadata(item.getImageMediaMetadata());
						galleryItem.setType(1);

						paths.add(galleryItem);
					}
					// indexOf relies on GDriveFileItem equality. Tapping the third image gives 2,
					// and an item not found in the list starts the gallery at 0.
					int pos = images.indexOf(gDriveFileItem);
					if (pos >= 0)
					{
						intent.putExtra("FILE_POSITION", pos);
					} else
					{
						intent.putExtra("FILE_POSITION", 0);
					}

					intent.putExtra("PATH_TYPE", "remote");
					ImageSingleton.getInstance().addItems(paths);
					// The gallery answers with ImagePagerFragment.requestCode, and
					// onActivityResult trashes any images it reports as deleted.
					startActivityForResult(intent, ImagePagerFragment.requestCode);
				} else
				{
					try
					{
						final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "Opening...", true, true);
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								final File downloadedFile = GDriveUtils.downloadFile(gDriveFileItem, downloadPath, getActivity());
								if (downloadedFile != null)
								{
									if (getActivity() == null)
									{
										dismissDialog(progressDialog);
									} else
									{
										getActivity().runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												if (progressDialog != null && progressDialog.isShowing())
												{
													progressDialog.dismiss();
												}
												
												// Only a non-empty download is handed to the app
												// chooser. An empty file just closes the dialog.
												if (downloadedFile != null && downloadedFile.length() > 0)
												{
													Utils.showTargetApps(getActivity(), new FileItem(downloadedFile, false));
												}

											}
										});
									}
								} else
								{
									dismissDialog(progressDialog);
								}
							}
						}).start();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The item ids added here are the cases of onContextItemSelected, and the third argument sets
	 * display order. Trashed items get only Delete forever (11) and Restore (12).
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		GDriveBaseAdapter gDriveBaseAdapter = (GDriveBaseAdapter)getListAdapter();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		GDriveFileItem gDriveFileItem = gDriveBaseAdapter.getItem(info.position);
		if (gDriveFileItem.isTrashed())
		{
			menu.add(0, 11, 10, "Delete forever");
			menu.add(0, 12, 11, "Restore");
		} else
		{
			// Share is offered only for files the item reports as sharable.
			if (gDriveFileItem != null && gDriveFileItem.isFile() && gDriveFileItem.isSharable())
			{
				menu.add(0, 2, 1, "Share");
			}
			menu.add(0, 3, 2, "Remove");
			MenuItem renameMenuItem = menu.add(0, 4, 3, "Rename");
			// Rename is always listed but disabled for read-only items.
			if (gDriveFileItem.isReadOnly())
			{
				renameMenuItem.setEnabled(false);
			} else
			{
				renameMenuItem.setEnabled(true);
			}
			if (gDriveFileItem.isCopyable())
			{
				menu.add(0, 7, 6, "Copy");
			}
			if (gDriveFileItem != null && gDriveFileItem.isFile())
			{		
				if (!gDriveFileItem.isGoogleDocument()) {
					menu.add(0, 5, 4, "Send a Link");
				}
				if (gDriveFileItem.canDownload())
				{
					menu.add(0, 6, 5, "Open With");	
				}								
			}
			if (gDriveFileItem.isDirectory())
			{
				// The label shows the copyPaths count, which the Copy action keeps at one item.
				if (copyPaths.size() > 0)
				{
					menu.add(0, 8, 7, "Paste(" + copyPaths.size() + " item)");
				} else
				{
					// The disabled entry reuses id 9, Download's id. Because it is disabled, it
					// never reaches onContextItemSelected.
					MenuItem menuItem = menu.add(0, 9, 8, "Paste");
					menuItem.setEnabled(false);
				}
			}
			// Download needs a non-Google-document file that reports canDownload.
			if (gDriveFileItem != null && gDriveFileItem.isFile() && !gDriveFileItem.isGoogleDocument() && gDriveFileItem.canDownload())
			{
				menu.add(0, 9, 8, "Download");
			}
			menu.add(0, 10, 9, "Details");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;
		// The row is found again from the menu info's position, so it matches the row long-pressed
		// in onCreateContextMenu.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		GDriveBaseAdapter gDriveBaseAdapter = (GDriveBaseAdapter)getListAdapter();
		final GDriveFileItem gDriveFileItem = gDriveBaseAdapter.getItem(info.position);

		CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)getActivity().getApplication();
		final Drive drive = btFileTransferApp.getDrive();
		switch (item.getItemId())
		{
		case 2:
			// Sharing downloads the file first through DownloadAndSendViaIntent, and only when the
			// internet check passes.
			if (gDriveFileItem.isFile())
			{
				if (Utils.checkIfInternetAvailable(getActivity()))
				{
					DownloadAndSendViaIntent downloadAndSendViaIntent = new DownloadAndSendViaIntent(gDriveFileItem, this, downloadPath, drive);
					downloadAndSendViaIntent.execute(gDriveFileItem);
				} else
				{
					Toast.makeText(getActivity(), "Unable to download File. No Internet Connection", Toast.LENGTH_LONG).show();
				}
			}
			result = true;
			break;
		case 3:
			if (Utils.checkIfInternetAvailable(getActivity()))
			{
				List<GDriveFileItem> gDriveFileItems = new ArrayList<GDriveFileItem>();
				gDriveFileItems.add(gDriveFileItem);
				// The first argument is false here and true for Delete forever (case 11). The task
				// is built before any confirmation, so the dialog's positive button only executes
				// it.
				final GDriveFilesDeleteTask gDriveFilesTrashTask = new GDriveFilesDeleteTask(false, getActivity(), gDriveFileItems, drive, gDriveBaseAdapter,
					true);

				if (deleteConfirmation)
				{
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.delete_cxt_label);
					builder.setCancelable(true);
					// Cancel does nothing, so the task is never executed and the item stays.
					builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							gDriveFilesTrashTask.execute();
						}
					});
					builder.setMessage("Are you sure you want to Remove?");
					builder.create().show();
				} else
				{
					gDriveFilesTrashTask.execute();
				}

			} else
			{
				Toast.makeText(getActivity(), "Unable to Remove. No Internet Connection", Toast.LENGTH_LONG).show();
			}

			result = true;
			break;
		case 4:
			// The row position is passed so the rebuilt item replaces the same row after the
			// patch.
			final RenameDialog renameDialog = new RenameDialog(this, info.position, gDriveFileItem, gDriveBaseAdapter);
			renameDialog.buildDialog().show();
			result = true;
			break;
		case 5:
			// The dialog can be cancelled by the user, but the thread below keeps running.
			final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Send a Link", "Creating...", true, true);
			final Activity activity = getActivity();
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						 // The link is taken from a fresh metadata fetch of the file: the web
						 // content link, or the alternate link when the file has none.
						 com.google.api.services.drive.model.File file  = drive.files().get(gDriveFileItem.getId()).execute();
					    // No intent is sent when the file has no alternate link, even if it has a
					    // web content link. The dialog is still dismissed below.
					    if (file != null && file.getAlternateLink() != null) {					    						    	
					    	 Intent shareIntent = new Intent(Intent.ACTION_SEND);
						     shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						     shareIntent.setType("text/plain");
						     // The chosen link is wrapped in newlines in the shared text.
						     shareIntent.putExtra(Intent.EXTRA_TEXT, "\n" + (file.getWebContentLink() != null ? file.getWebContentLink()
						         : file.getAlternateLink()) + "\n");
						     activity.runOnUiThread(new Runnable() {
							     @Override
									public void run() {
						    		            activity.startActivity(shareIntent);
									}
							    });
					    	}
					    
					} catch (Throwable e)
					{
						e.printStackTrace();
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(activity, "Unable to create a link", Toast.LENGTH_LONG).show();
							}
						});
					}

					// The dialog is dismissed after both success and failure because this runs
					// after the try/catch. It posts through the activity taken before the thread
					// started, as the fragment may have been detached meanwhile.
					activity.runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							if (progressDialog != null && progressDialog.isShowing())
							{
								try
								{
									progressDialog.dismiss();
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}

						}
					});
				}
			}).start();
			result = true;
			break;
		case 6:
			if (gDriveFileItem.isFile())
			{
				openWith(gDriveFileItem);
			}

			result = true;
			break;
		case 7:
			// Copy replaces any earlier copy, so copyPaths never holds more than one item from
			// this path.
			copyPaths.clear();
			copyPaths.add(gDriveFileItem);
			result = true;
			break;
		case 8:
			// copyPaths is copied and then emptied before the target is checked. A read-only
			// target therefore pastes nothing and still clears the copied item.
			List<GDriveFileItem> filesToPaste = new ArrayList<GDriveFileItem>();
			// Always false here, so this paste is a copy and never a move.
			boolean move = false;
			if (copyPaths.size() > 0)
			{
				for (GDriveFileItem file : copyPaths)
				{
					filesToPaste.add(file);
				}
			}

			copyPaths.clear();
			GDriveItem mDir = new GDriveItem(gDriveFileItem.getId(), gDriveFileItem.getName());
			if (mDir != null && gDriveFileItem.isDirectory() && !gDriveFileItem.isReadOnly())
			{
				pasteGDriveItemTask = new PasteGDriveItemTask(btFileTransferApp.getDrive(), "File Pasted Successfully", move, this,
					mDir, filesToPaste, false);
				pasteGDriveItemTask.execute();
			}
			result = true;
			break;
		case 9:
			Intent intent = new Intent(getActivity(), FilePickerActivity.class);
			// The file's URL, name and size ride in this intent, which is kept in downloadIntent: the
			// picker does not return them, so the CODE_GB_DOWNLOAD branch reads them from there.
			intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
			intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
			intent.putExtra("nononsense.intent.DIALOG_TITLE", "Download File To");
			intent.putExtra("nononsense.intent.FILE_PATH", gDriveFileItem.getDownloadUrl());
			intent.putExtra("nononsense.intent.FILE_NAME", gDriveFileItem.getName());
			intent.putExtra("nononsense.intent.FILE_SIZE", gDriveFileItem.getSize());
			// MODE_DIR makes the picker return a directory, used as the download destination.
			intent.putExtra("nononsense.intent.MODE", FilePickerActivity.MODE_DIR);
			downloadIntent = intent;
			startActivityForResult(intent, CODE_GB_DOWNLOAD);

			result = true;
			break;
		case 10:
			// Shows the item's properties, titled with its name.
			DetailsDialog filePropertiesDialog = new DetailsDialog(getActivity(), gDriveFileItem);
			filePropertiesDialog.buildDialog(gDriveFileItem.getName()).show();
			result = true;
			break;
		case 11:
			// Permanent deletion takes the true flag and runs with no confirmation dialog,
			// whatever deleteConfirmation says.
			if (Utils.checkIfInternetAvailable(getActivity()))
			{
				List<GDriveFileItem> gDriveFileItems = new ArrayList<GDriveFileItem>();
				gDriveFileItems.add(gDriveFileItem);

				final GDriveFilesDeleteTask gDriveFilesDeleteTask = new GDriveFilesDeleteTask(true, getActivity(), gDriveFileItems,
					drive, gDriveBaseAdapter, true);
				gDriveFilesDeleteTask.execute();

			} else
			{
				Toast.makeText(getActivity(), "Unable to Delete. No Internet Connection", Toast.LENGTH_LONG).show();
			}

			result = true;
			break;
		case 12:
			if (Utils.checkIfInternetAvailable(getActivity()))
			{
				List<GDriveFileItem> gDriveFileItems = new ArrayList<GDriveFileItem>();
				gDriveFileItems.add(gDriveFileItem);
				// Restoring runs GDriveFilesUnTrashTask on this single item once the internet
				// check passes.
				GDriveFilesUnTrashTask gDriveFilesUnTrashTask = new GDriveFilesUnTrashTask(getActivity(), gDriveFileItems, drive,
					gDriveBaseAdapter, true);
				gDriveFilesUnTrashTask.execute();

			} else
			{
				Toast.makeText(getActivity(), "Unable to Restore. No Internet Connection", Toast.LENGTH_LONG).show();
			}
			result = true;
			break;
		}
		return result;
	}

	/**
	 * Dismisses the dialog only if it is showing. It is also called from background threads, and
	 * anything dismiss throws is only logged.
	 */
	private void dismissDialog(final ProgressDialog progressDialog)
	{
		try
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * True until the first onPrepareOptionsMenu checks "All". Later preparations leave the user's
	 * filter choice alone.
	 */
	private boolean firstRun = true;

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		MenuItem filterMenuItem = menu.findItem(R.id.action_filter);
		if (filterMenuItem != null)
		{
			SubMenu filterSubMenu = filterMenuItem.getSubMenu();
			if (filterSubMenu != null)
			{
				// The true exclusive flag makes filter group 0 act as radio buttons, so checking
				// one item unchecks the others.
				filterSubMenu.setGroupCheckable(0, true, true);
				MenuItem allMenuItem = filterSubMenu.findItem(R.id.all);
				MenuItem filesMenuItem = filterSubMenu.findItem(R.id.files);
				MenuItem folderMenuItem = filterSubMenu.findItem(R.id.folders);
				if (allMenuItem != null)
				{
					allMenuItem.setIcon(null);
					filesMenuItem.setIcon(null);
					folderMenuItem.setIcon(null);

					if (firstRun)
					{
						firstRun = false;
						allMenuItem.setChecked(true);
					}
				}
			}
		}

		MenuItem pasteMenuIem = menu.findItem(R.id.action_paste);
		// Paste is enabled only while copyPaths holds something, so it follows the context Copy
		// and Paste actions.
		if (copyPaths.size() == 0)
		{
			try
			{
				pasteMenuIem.setEnabled(false);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} else
		{
			pasteMenuIem.setEnabled(true);
		}

		MenuItem removeMenuItem = menu.findItem(R.id.action_remove);
		MenuItem searchMenuItem = menu.findItem(R.id.action_gdrive_search);
		MenuItem shareMenu = menu.findItem(R.id.action_share);
		MenuItem newFolderMenuItem = menu.findItem(R.id.action_new_folder);
		MenuItem uploadMenuItem = menu.findItem(R.id.action_upload_file);
		MenuItem deleteMenuItem = menu.findItem(R.id.action_delete);
		MenuItem restoreMenuItem = menu.findItem(R.id.action_restore);
		MenuItem emptyTrashMenuItem = menu.findItem(R.id.action_empty_trash);
		// Empty Trash starts hidden and is shown only for Trash. For example, Shared with me shows
		// Share and Remove but hides Search, New Folder, Upload, Paste, Restore and Delete.
		emptyTrashMenuItem.setVisible(false);
		// A type matching none of the four names leaves these items with their inflated
		// visibility, apart from Empty Trash.
		if (type.equalsIgnoreCase("My Drive"))
		{
			searchMenuItem.setVisible(true);
			shareMenu.setVisible(true);
			newFolderMenuItem.setVisible(true);
			uploadMenuItem.setVisible(true);
			pasteMenuIem.setVisible(true);
			restoreMenuItem.setVisible(false);
			deleteMenuItem.setVisible(false);
			removeMenuItem.setVisible(true);
		} else if (type.equalsIgnoreCase("Shared with me"))
		{
			shareMenu.setVisible(true);
			searchMenuItem.setVisible(false);
			newFolderMenuItem.setVisible(false);
			uploadMenuItem.setVisible(false);
			pasteMenuIem.setVisible(false);
			restoreMenuItem.setVisible(false);
			deleteMenuItem.setVisible(false);
			removeMenuItem.setVisible(true);
		} else if (type.equalsIgnoreCase("Starred"))
		{
			searchMenuItem.setVisible(false);
			shareMenu.setVisible(true);
			newFolderMenuItem.setVisible(false);
			uploadMenuItem.setVisible(false);
			pasteMenuIem.setVisible(false);
			restoreMenuItem.setVisible(false);
			deleteMenuItem.setVisible(false);
			removeMenuItem.setVisible(true);
		} else if (type.equalsIgnoreCase("Trash"))
		{
			restoreMenuItem.setVisible(true);
			deleteMenuItem.setVisible(true);
			searchMenuItem.setVisible(false);
			shareMenu.setVisible(false);
			newFolderMenuItem.setVisible(false);
			filterMenuItem.setVisible(false);
			searchMenuItem.setVisible(false);
			uploadMenuItem.setVisible(false);
			pasteMenuIem.setVisible(false);
			removeMenuItem.setVisible(false);
			emptyTrashMenuItem.setVisible(true);
		}
	}

	/**
	 * Returns true for the items handled here. Restore and any unknown item take their result from
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = true;
		if (item.getItemId() == R.id.action_share)
		{
			final GDriveBaseAdapter adaptor = (GDriveBaseAdapter)getListAdapter();
			if (adaptor != null)
			{
				CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)getActivity().getApplication();
				final Drive drive = btFileTransferApp.getDrive();
				final List<GDriveFileItem> selectedFiles = adaptor.getSelectedFiles();

				if (selectedFiles != null && selectedFiles.size() > 0)
				{
					// The selected files go to MyThread, and cancelling the progress dialog calls
					// stopThread on it.
					MyThread myThread = new MyThread(downloadPath, selectedFiles, drive, this);
					ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "Processing...", true, true,
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									myThread.stopThread();
								}
							});
					myThread.setProgressDialog(progressDialog);
					myThread.start();

				} else
				{
					Toast.makeText(getActivity(), "No Files Selected", Toast.LENGTH_LONG).show();
				}

			}
		} else if (item.getItemId() == R.id.action_sort_files)
		{
			showSortDialog();
		} else if (item.getItemId() == R.id.all)
		{
			// The check mark is set by hand. "All" reloads the adapter's master list, while Files
			// and Folders narrow it through the list adapter.
			item.setChecked(true);
			GDriveBaseAdapter adaptor = (GDriveBaseAdapter)getListAdapter();
			if (adaptor != null)
			{
				adaptor.reloadToMasterList();
				adaptor.notifyDataSetChanged();
			}
		} else if (item.getItemId() == R.id.files)
		{
			item.setChecked(true);
			GDriveFilesListAdapter adaptor = (GDriveFilesListAdapter)getListAdapter();
			if (adaptor != null)
			{
				adaptor.showFiles();
				adaptor.notifyDataSetChanged();
			}

		} else if (item.getItemId() == R.id.folders)
		{
			item.setChecked(true);
			GDriveFilesListAdapter adaptor = (GDriveFilesListAdapter)getListAdapter();
			if (adaptor != null)
			{
				adaptor.showFolders();
				adaptor.notifyDataSetChanged();
			}
		} else if (item.getItemId() == R.id.action_empty_trash)
		{
			// Empties the trash off the UI thread. On success the list is cleared on the UI
			// thread, and failures are only logged.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)getActivity().getApplication();
					Drive drive = btFileTransferApp.getDrive();
					try
					{
						drive.files().emptyTrash().execute();
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								final GDriveFilesListAdapter gDriveFilesListAdapter = (GDriveFilesListAdapter)getListAdapter();
								gDriveFilesListAdapter.clear();
								gDriveFilesListAdapter.notifyDataSetChanged();
							}
						});

					} catch (Exception exception)
					{
						exception.printStackTrace();
					}
				}
			}).start();
		} else if (item.getItemId() == R.id.action_upload_file)
		{
			Intent i;
			// On API level 15 or lower, the library picker opens in multi-select file mode and
			// answers with CODE_SD. Newer versions show FilesChooserOptionsDialog instead.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				i = new Intent(getActivity(), FilePickerActivity.class);
				i.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
				i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
				i.putExtra("nononsense.intent.DIALOG_TITLE", "Select Files");
				i.putExtra("nononsense.intent.MODE", FilePickerActivity.MODE_FILE);
				startActivityForResult(i, CODE_SD);

			} else
			{
				FilesChooserOptionsDialog filesChooserOptionsDialog = new FilesChooserOptionsDialog(this);
				filesChooserOptionsDialog.buildDialog().show();
			}

		} else if (item.getItemId() == R.id.action_refresh)
		{
			CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)getActivity().getApplication();
			Drive drive = btFileTransferApp.getDrive();
			String folderId = "";
			GDriveItem gDriveItem = null;
			try
			{
				// getLast throws on an empty stack. The catch leaves gDriveItem null, so the root
				// is listed with an empty folder id.
				gDriveItem = folderStack.getLast();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			if (gDriveItem != null)
			{
				folderId = gDriveItem.getId();
			}
			// This refresh is the only listing that passes true as the last constructor argument.
			GDriveFilesListTask refreshListTask = new GDriveFilesListTask((GDriveActivity)getActivity(),
				btFileTransferApp.getOrderSelected(), this, folderId, drive, showHidden, 0, true);
			refreshListTask.execute(ShowAppEnum.ALL, type);
		} else if (item.getItemId() == R.id.action_new_folder)
		{
			showNewFileDialog();
		} else if (item.getItemId() == R.id.action_paste)
		{
			List<GDriveFileItem> filesToPaste = new ArrayList<GDriveFileItem>();
			boolean move = false;
			if (copyPaths.size() > 0)
			{
				for (GDriveFileItem file : copyPaths)
				{
					filesToPaste.add(file);
				}
			}

			// With nothing copied, a toast is shown and no task starts.
			if (filesToPaste.size() > 0)
			{
				CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)getActivity().getApplication();
				Drive drive = btFileTransferApp.getDrive();

				// At the section root the stack is empty and the paste goes to Drive's "root"
				// folder. Unlike the context Paste, this path leaves copyPaths untouched.
				GDriveItem mDir = currentFolder();
				if (mDir != null)
				{
					pasteGDriveItemTask = new PasteGDriveItemTask(drive, "File Pasted Successfully", move, this,
						mDir, filesToPaste, true);
					pasteGDriveItemTask.execute();
				}
			} else
			{
				Toast.makeText(getActivity(), "No Files Selected", Toast.LENGTH_LONG).show();
			}
		} else if (item.getItemId() == R.id.action_remove)
		{
			// Trashes every selected row, passing the false flag like the single-item Remove.
			// Cancelling the confirmation also clears the selection.
			final GDriveBaseAdapter adaptor = (GDriveBaseAdapter)getListAdapter();
			if (adaptor != null)
			{
				final List<GDriveFileItem> selectedFiles = adaptor.getSelectedFiles();
				if (selectedFiles != null && selectedFiles.size() > 0)
				{
					CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)getActivity().getApplication();
					final Drive drive = btFileTransferApp.getDrive();

					final GDriveFilesDeleteTask gDriveFilesTrashTask = new GDriveFilesDeleteTask(false, getActivity(), selectedFiles,
						drive, adaptor, true);
					if (deleteConfirmation)
					{
						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.delete_cxt_label);
						builder.setCancelable(true);
						builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								if (adaptor != null)
								{
									adaptor.setSelectNone();
									adaptor.notifyDataSetChanged();
								}
							}
						});
						builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								gDriveFilesTrashTask.execute();
							}
						});
						builder.setMessage("Are you sure you want to delete?");
						builder.create().show();
					} else
					{
						gDriveFilesTrashTask.execute();
					}
				} else
				{
					Toast.makeText(getActivity(), "No Files Selected", Toast.LENGTH_LONG).show();
				}
			}

		} else if (item.getItemId() == R.id.action_delete)
		{
			// Same flow as Remove but with the true flag used by Delete forever.
			final GDriveBaseAdapter adaptor = (GDriveBaseAdapter)getListAdapter();
			if (adaptor != null)
			{
				List<GDriveFileItem> selectedFiles = adaptor.getSelectedFiles();
				if (selectedFiles != null && selectedFiles.size() > 0)
				{
					CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)getActivity().getApplication();
					final Drive drive = btFileTransferApp.getDrive();

					final GDriveFilesDeleteTask gDriveFilesDeleteTask = new GDriveFilesDeleteTask(true, getActivity(), selectedFiles,
						drive, adaptor, true);
					if (deleteConfirmation)
					{
						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.delete_cxt_label);
						builder.setCancelable(true);
						builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								if (adaptor != null)
								{
									adaptor.setSelectNone();
									adaptor.notifyDataSetChanged();
								}
							}
						});
						builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								gDriveFilesDeleteTask.execute();
							}
						});
						builder.setMessage("Are you sure you want to delete?");
						builder.create().show();
					} else
					{
						gDriveFilesDeleteTask.execute();
					}
				} else
				{
					Toast.makeText(getActivity(), "No Files Selected", Toast.LENGTH_LONG).show();
				}
			}
		} else if (item.getItemId() == R.id.action_restore)
		{
			// With no rows selected, nothing happens and no toast is shown. The result of this
			// branch comes from the superclass either way.
			GDriveBaseAdapter adaptor = (GDriveBaseAdapter)getListAdapter();
			if (adaptor != null)
			{
				List<GDriveFileItem> selectedFiles = adaptor.getSelectedFiles();
				if (selectedFiles != null && selectedFiles.size() > 0)
				{
					if (Utils.checkIfInternetAvailable(getActivity()))
					{
						CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)getActivity().getApplication();
						Drive drive = btFileTransferApp.getDrive();
						GDriveFilesUnTrashTask gDriveFilesUnTrashTask = new GDriveFilesUnTrashTask(getActivity(), selectedFiles, drive,
							adaptor, true);
						gDriveFilesUnTrashTask.execute();
					} else
					{
						Toast.makeText(getActivity(), "Unable to Restore. No Internet Connection", Toast.LENGTH_LONG).show();
					}
				}
			}
			handled = super.onOptionsItemSelected(item);
		} else
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intentData)
	{
		// Branches on the request code: file picker upload, code 3 image upload, download
		// destination, and the gallery's refresh result.
		if (requestCode == CODE_SD)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)getActivity().getApplication();
				final Drive drive = btFileTransferApp.getDrive();
				// The multi-select flag is read from the returned intent, not from the request.
				boolean isMultiple = intentData.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", false);
				if (isMultiple)
				{
					// From JELLY_BEAN on, the selection comes as ClipData, and each Uri's path
					// becomes a File. A null clip leaves the list empty, so no upload starts.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						ClipData clip = intentData.getClipData();
						List<File> files = new ArrayList<File>();
						if (clip != null)
						{
							for (int i = 0; i < clip.getItemCount(); i++)
							{
								ClipData.Item item = clip.getItemAt(i);
								Uri uri = item.getUri();
								files.add(new File(uri.getPath()));
							}
						}

						if (files.size() > 0)
						{
							// Uploads go into the innermost open folder, or into Drive's "root"
							// folder at the section root, where the stack is empty.
							GDriveItem gDriveItem = currentFolder();

							if (gDriveItem != null)
							{
								// Initialize a request
								UploadRequest request = new UploadRequest(getActivity(), UUID.randomUUID().toString(), gDriveItem.getId(), "GDRVIE");


								final GDriveFilesListAdapter adapter = (GDriveFilesListAdapter) getListAdapter();
								for(File f : files){
									request.addFileToUpload(f.getPath(), "test", "test", "Type");
									// Each file gets a placeholder row marked as uploading with
									// the target as parent. onListItemClick ignores these rows
									// until a later listing replaces them.
									GDriveFileItem gDriveFileItem = new GDriveFileItem(f.getName(), false);
									gDriveFileItem.setIsUploading(true);
									gDriveFileItem.setParentId(gDriveItem.getId());
									
									adapter.add(gDriveFileItem);
								}
								adapter.notifyDataSetChanged();
								
						        request.setNotificationConfig(R.drawable.ic_launcher, getString(R.string.app_name),
						                              getString(R.string.uploading), getString(R.string.upload_success),
						                              getString(R.string.upload_error), false);
								// The upload runs in UploadService, and progress, errors and
								// completion come back through uploadReceiver.
								UploadService.startUpload(request);
							}
						}
					} else
					{
						// Before JELLY_BEAN, the picker returns plain path strings under
						// "nononsense.intent.PATHS", and the Uploader task sends them.
						List<File> files = new ArrayList<File>();
						ArrayList<String> paths = intentData.getStringArrayListExtra("nononsense.intent.PATHS");
						if (paths != null)
						{
							for (String path : paths)
							{
								files.add(new File(path));
							}
						}

						if (files.size() > 0)
						{
							GDriveItem gDriveItem = currentFolder();

							if (gDriveItem != null)
							{
								Uploader uploader = new Uploader(drive, this, files, gDriveItem,
									btFileTransferApp.getOrderSelected());
								uploader.execute();
							}
						}
					}
				} else
				{
					// A single selection comes back as the intent's data Uri, and a null Uri
					// uploads nothing.
					List<File> files = new ArrayList<File>();
					Uri uri = intentData.getData();
					if (uri != null)
					{
						files.add(new File(uri.getPath()));
						GDriveItem gDriveItem = currentFolder();
						if (gDriveItem != null)
						{
							Uploader uploader = new Uploader(drive, this, files, gDriveItem,
								btFileTransferApp.getOrderSelected());
							uploader.execute();
						}
					}
				}
			}
		} else if (requestCode == 3 && resultCode == Activity.RESULT_OK)
		{
			CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)getActivity().getApplication();
			final Drive drive = btFileTransferApp.getDrive();
			Parcelable[] parcelableUris = intentData
				.getParcelableArrayExtra("nl.changer.changer.nl.polypicker.extra.selected_image_uris");

			// nothing selected
			if (parcelableUris == null)
			{
				return;
			}

			// copy the Parcelable[] into a Uri[]
			Uri[] uris = new Uri[parcelableUris.length];
			// System.arraycopy checks element types at run time, so an element that is not a Uri
			// would throw ArrayStoreException.
			System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);
			List<File> files = new ArrayList<File>();
			if (uris != null)
			{
				for (Uri uri : uris)
				{
					files.add(new File(uri.getPath()));
				}

				if (files.size() > 0)
				{
					try
					{
						GDriveItem gDriveItem = folderStack.getLast();
						Uploader uploader = new Uploader(drive, this, files, gDriveItem,
							btFileTransferApp.getOrderSelected());
						uploader.execute();
					} catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			}
		} else if (CODE_GB_DOWNLOAD == requestCode)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// The destination directory comes from the picker's result, while the URL, size
				// and name come from the intent kept in downloadIntent.
				final Uri uri = intentData.getData();
				final String downloadUrl = downloadIntent.getStringExtra("nononsense.intent.FILE_PATH");
				final long fileFize = downloadIntent.getLongExtra("nononsense.intent.FILE_SIZE", 0);
				final String fileName = downloadIntent.getStringExtra("nononsense.intent.FILE_NAME");
				CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)getActivity().getApplication();
				final Drive drive = btFileTransferApp.getDrive();

				if (uri != null && uri.getPath() != null && downloadUrl != null)
				{
					new Thread(new Runnable()
					{
						// This field initializer runs on the UI thread when the Runnable is
						// created, so the dialog is already showing before the thread starts.
						ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "Downloading...", true, true);

						@Override
						public void run()
						{
							try
							{
								File baseDir = new File(uri.getPath());
								// Only the last component of the name is kept, e.g. "a/b.txt"
								// becomes "b.txt" under baseDir. A null name becomes the literal
								// "null".
								File target = new File(baseDir, new File(String.valueOf(fileName)).getName());
								// The canonical parent of the target must equal the canonical base
								// directory. A name such as ".." fails this test, and the download
								// is dropped after dismissing the dialog.
								if (!baseDir.getCanonicalFile().equals(target.getCanonicalFile().getParentFile()))
								{
									dismissDialog(progressDialog);
									return;
								}
								HttpDownloadManager downloadManager = new HttpDownloadManager(downloadUrl, target.getPath(),
									fileFize);
								// A false result only dismisses the dialog and shows no message.
								if (downloadManager.download(drive))
								{
									if (getActivity() == null)
									{
										dismissDialog(progressDialog);
									} else
									{
										getActivity().runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												if (progressDialog != null && progressDialog.isShowing())
												{
													progressDialog.dismiss();
												}

												Toast.makeText(getActivity(), "File Sucessfully Downloaded " + uri.getPath(),
													Toast.LENGTH_LONG).show();
											}
										});
									}
								} else
								{
									dismissDialog(progressDialog);
								}
							} catch (Throwable e)
							{
								e.printStackTrace();
								getActivity().runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										Toast.makeText(getActivity(),
											"A File with that name already exists at path " + uri.getPath(),
											Toast.LENGTH_LONG).show();
										if (progressDialog != null && progressDialog.isShowing())
										{
											progressDialog.dismiss();
										}
									}
								});
							}
						}
					}).start();
				}
			}
		} else if (requestCode == ImagePagerFragment.requestCode && resultCode == ImagePagerFragment.REQUIRE_REFRESH_CODE && intentData != null)
		{
			// The gallery returns the images deleted there. Each item is rebuilt with its id alone
			// and trashed with the false flag.
			ArrayList<GalleryItem> filesToDelete = (ArrayList<GalleryItem>)intentData.getSerializableExtra("FILES_TO_DELETE");
			if (filesToDelete != null && filesToDelete.size() > 0)
			{
				List<GDriveFileItem> gDriveFileItems = new ArrayList<GDriveFileItem>();
				for (GalleryItem galleryItem : filesToDelete)
				{
					GDriveFileItem gDriveFileItem = new GDriveFileItem();
					gDriveFileItem.setId(galleryItem.getId());
					gDriveFileItems.add(gDriveFileItem);
				}

				CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)getActivity().getApplication();
				Drive drive = btFileTransferApp.getDrive();
				GDriveFilesListAdapter gDriveFilesListAdapter = (GDriveFilesListAdapter)getListAdapter();
				final GDriveFilesDeleteTask gDriveFilesTrashTask = new GDriveFilesDeleteTask(false, getActivity(), gDriveFileItems,
					drive, gDriveFilesListAdapter, true);
				gDriveFilesTrashTask.execute();
			}
		}
	}

	/** The innermost open folder, or Drive's "root" folder at the section root, where the stack is empty. */
	private static GDriveItem currentFolder()
	{
		return folderStack.isEmpty() ? new GDriveItem("root", "My Drive") : folderStack.getLast();
	}

	protected void showNewFileDialog()
	{
		// The new folder is created inside currentFolder(), which is Drive's "root" when no folder
		// is open.
		CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)getActivity().getApplication();
		Drive drive = btFileTransferApp.getDrive();
		GDriveFilesListAdapter adaptor = (GDriveFilesListAdapter)getListAdapter();
		GDriveItem gDriveItem = currentFolder();
		NewFolderDialog newFolderDialog = new NewFolderDialog(getActivity(), gDriveItem.getId(), drive, adaptor);
		newFolderDialog.buildDialog().show();
	}

	private void showSortDialog()
	{
		GDriveFilesListAdapter adaptor = (GDriveFilesListAdapter)getListAdapter();
		CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)getActivity().getApplication();
		// The dialog gets the list adapter and the app-wide sort order.
		SortDialog sortDialog = new SortDialog(getActivity(), adaptor, btFileTransferApp.getOrderSelected());
		sortDialog.buildDialog().show();
	}

	/**
	 * Only the latest listing task is kept, so an earlier listing task that was replaced is not
	 * cancelled in onDestroy.
	 */
	private GDriveFilesListTask gDriveFilesListTask;
	private PasteGDriveItemTask pasteGDriveItemTask;

	@Override
	public void onDestroy()
	{
		// Clearing the static stack and clipboard means a new fragment instance starts at the
		// section root with nothing to paste.
		folderStack.clear();
		// Only tasks in the RUNNING state are cancelled, so a task still pending is left alone.
		if (gDriveFilesListTask != null && gDriveFilesListTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			gDriveFilesListTask.cancel(true);
		}

		if (pasteGDriveItemTask != null && pasteGDriveItemTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			pasteGDriveItemTask.cancel(true);
		}
		// Paired with the registration in onActivityCreated.
		uploadReceiver.unregister(getActivity());
		copyPaths.clear();
		super.onDestroy();
	}

	@Override
	public SearchBaseAdapter getAdapter()
	{
		return (SearchBaseAdapter)getListAdapter();
	}

	/**
	 * RenameDialog patches only the title on Drive. It then puts a rebuilt item at the same
	 * adapter position, from the patched file and the fields kept from the old item.
	 */
	static class RenameDialog extends AlertDialog.Builder
	{
		private MyFragment listFragment;
		private GDriveFileItem currentFileItem;
		/**
		 * Row index of the renamed item, used so the adapter replaces the same row.
		 */
		private int position;
		GDriveBaseAdapter gDriveBaseAdapter;

		public RenameDialog(MyFragment listFragment, int position, GDriveFileItem currentFileItem, GDriveBaseAdapter gDriveBaseAdapter)
		{
			super(listFragment.getActivity());
			this.listFragment = listFragment;
			this.currentFileItem = currentFileItem;
			this.position = position;
			this.gDriveBaseAdapter = gDriveBaseAdapter;
		}

		/**
		 * The parameters are ignored, and the returned dialog still has to be shown by the caller.
		 */
		public AlertDialog buildDialog(Object... params)
		{
			setTitle("Rename");
			View view = LayoutInflater.from(listFragment.getActivity()).inflate(R.layout.rename_dialog, null);
			setView(view);
			final EditText editText = (EditText)view.findViewById(R.id.InputEditText);
			if (currentFileItem != null)
			{
				editText.setText(currentFileItem.getName());
			}
			setCancelable(true);

			this.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			this.setPositiveButton("Rename", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, int id)
				{
					final String newFileName = editText.getText().toString();
					// An empty name sends no request. The name is not trimmed, so a name of only
					// spaces is sent.
					if (newFileName.length() == 0)
					{
						dialog.dismiss();
						Toast.makeText(listFragment.getActivity(), "Empty File name", Toast.LENGTH_LONG).show();
					} else
					{
						final ProgressDialog progressDialog = ProgressDialog
							.show(listFragment.getActivity(), "", "Renaming...", true);
						// Taken before the thread starts, as getActivity() is null once the user has left.
						final Activity activity = listFragment.getActivity();
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp)activity
									.getApplication();
								Drive drive = btFileTransferApp.getDrive();
								try
								{
									com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
									// The patch body sets only the title, so the request changes
									// no other field of the file.
									body.setTitle(newFileName);
									Drive.Files.Patch patchRequest = drive.files().patch(currentFileItem.getId(), body);

									final com.google.api.services.drive.model.File updatedFile = patchRequest.execute();
									activity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											GDriveFileItem gDriveFileItem;
											// The folder MIME type decides whether the rebuilt
											// item is a directory. A file keeps its old size when
											// the patched file reports none.
											if (currentFileItem.getMimeType()
												.equals("application/vnd.google-apps.folder"))
											{
												gDriveFileItem = new GDriveFileItem(newFileName, true);
											} else
											{
												gDriveFileItem = new GDriveFileItem(newFileName, false);
												if (updatedFile.getFileSize() != null)
												{
													gDriveFileItem.setSize(updatedFile.getFileSize());
												} else
												{
													gDriveFileItem.setSize(currentFileItem.getSize());
												}
											}

											gDriveFileItem.setId(currentFileItem.getId());
											gDriveFileItem.setMimeType(currentFileItem.getMimeType());
											gDriveFileItem.setParentId(currentFileItem.getParentId());
											// Permissions, labels and sharing come from the
											// patched file, while the id, MIME type, parent, icon
											// and download URLs are copied from the old item.
											gDriveFileItem.setReadOnly(!updatedFile.getEditable());
											gDriveFileItem.setIsCopyable(updatedFile.getCopyable());
											gDriveFileItem.setWriterCanShare(updatedFile.getWritersCanShare());
											gDriveFileItem.setLabels(updatedFile.getLabels());
											gDriveFileItem.setPermission(updatedFile.getUserPermission());
											gDriveFileItem.setShared(updatedFile.getShared());
											gDriveFileItem.setIconLink(currentFileItem.getIconLink());
											if (updatedFile.getThumbnailLink() != null)
											{
												gDriveFileItem.setThumbnailLink(updatedFile.getThumbnailLink());
											} else
											{
												gDriveFileItem.setThumbnailLink(currentFileItem.getThumbnailLink());
											}
											// The modified time is the device's current time, not
											// a time reported by Drive.
											gDriveFileItem.setLastModified(new Date().getTime());
											gDriveFileItem.setDownloadUrl(currentFileItem.getDownloadUrl());
											if (currentFileItem.getExportDownloadUrl() != null)
											{
												gDriveFileItem.setExportDownloadUrl(currentFileItem
													.getExportDownloadUrl());
											}

											gDriveBaseAdapter.update(currentFileItem, gDriveFileItem, position);

											gDriveBaseAdapter.notifyDataSetChanged();
										}
									});

								} catch (Throwable e)
								{
									e.printStackTrace();
									activity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											Toast.makeText(activity, "Unable to rename " + currentFileItem.getName(),
												Toast.LENGTH_LONG).show();
										}
									});
								}

								// Runs after both outcomes, so the renaming dialog always closes.
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										if (progressDialog != null && progressDialog.isShowing())
										{
											try
											{
												progressDialog.dismiss();
											} catch (Exception e)
											{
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

			return create();
		}
	}
	
	 /**
	  * Receives UploadService events for uploads started in onActivityCreated's result handling.
	  * It is registered in onActivityCreated and unregistered in onDestroy.
	  */
	 private final AbstractUploadServiceReceiver uploadReceiver =
	            new AbstractUploadServiceReceiver() {
	         

				@Override
				public void onProgress(String uploadId, int progress) {	
					 // A toast is shown on every progress callback.
					 Toast.makeText(getActivity(), "Upload File in progress", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onError(String uploadId, Exception exception) {
					 Toast.makeText(getActivity(), "Error in upload", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onCompleted(String uploadId, int serverResponseCode,
						String serverResponseMessage, String id) {
											
					// After the toast, the listing is reloaded for the id reported with the
					// completion, which removes the uploading placeholders.
					Toast.makeText(getActivity(), "File upload is completed", Toast.LENGTH_LONG).show();					

					final CloudFileManagerApp  cloudFileManagerApp = (CloudFileManagerApp)getActivity().getApplication();
					Drive drive = cloudFileManagerApp.getDrive();
					// This listing passes true for the hidden flag instead of the showHidden
					// field.
					GDriveFilesListTask gDriveFilesListTask = new GDriveFilesListTask((GDriveActivity)getActivity(),
						cloudFileManagerApp.getOrderSelected(),
						GDriveFilesListFragment.this, id, drive, true, 0, false);

					gDriveFilesListTask.execute(ShowAppEnum.ALL);
				}
	        };
}
