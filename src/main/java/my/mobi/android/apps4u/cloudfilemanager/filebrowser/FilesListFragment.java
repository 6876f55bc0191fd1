/*
 * Shows the contents of one local folder as a list and runs the file operations on it: browsing,
 * opening, sharing, deleting, renaming, copy and paste, moving, archiving and extracting. Each
 * listing is loaded by a new FilesListTask run with ShowAppEnum.ALL. The host activity must
 * implement FileListCallback and holds the current path, which the paste, compress, extract and
 * new-folder actions read back. Two static collections on FileBrowserActivity are shared state:
 * positionStack gets the scroll position pushed each time a folder is entered and popped by
 * updateFileList, and copyPaths acts as the clipboard that Copy fills and both Paste entries read.
 * Moving is split over two calls: the context menu remembers the source and starts a folder
 * picker, and onActivityResult starts the move when a folder comes back.
 */
package my.mobi.android.apps4u.cloudfilemanager.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.MyFragment;
import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.MemCard;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.applist.ShowAppEnum;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.search.SearchBaseAdapter;
import my.mobi.android.apps4u.cloudfilemanager.gallery.GalleryActivity;
import my.mobi.android.apps4u.cloudfilemanager.gallery.GalleryItem;
import my.mobi.android.apps4u.cloudfilemanager.gallery.ImageSingleton;
import my.mobi.android.apps4u.cloudfilemanager.gallery.ImagePagerFragment;

import org.apache.commons.io.FileItem;

public class FilesListFragment extends ListFragment implements MyFragment {

    /**
     * Holds the most recent paste started by a Paste entry; the move in onActivityResult uses its
     * own local task instead.
     */
    private PasteFileTask pasteFileTask;
    /**
     * The latest listing task; each navigation replaces it, and onDestroy cancels it if it is
     * still running.
     */
    private FilesListTask filesListTask;

    /**
     * Host activity seen through its callback interface, set in onAttach and cleared in onDetach;
     * it stores the current folder path that several actions read.
     */
    private FileListCallback fileListCallback;
    /**
     * Absolute path of the item chosen for Move, stored before the picker starts because the
     * picker result carries only the destination.
     */
    private String moveSourcePath;

    private SharedPreferences mPrefs;
    /**
     * Both flags come from the default shared preferences ("delete_confirmation" and
     * "root_explorer"), default to false and are read once in onCreate, so a changed setting is
     * seen only when the fragment is created again. rootEnabled is passed to every delete, paste,
     * rename and new-file operation.
     */
    public boolean deleteConfirmation = false;
    public boolean rootEnabled = false;
    /**
     * True until the filter menu has been prepared once, so "all" gets checked initially
     */
    private boolean firstRun;

    /**
     * Turning on the options menu here makes the framework call onPrepareOptionsMenu and
     * onOptionsItemSelected for this fragment.
     */
    public FilesListFragment() {
        super();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        deleteConfirmation = mPrefs.getBoolean("delete_confirmation", false);
        rootEnabled = mPrefs.getBoolean("root_explorer", false);
        // Reset on each creation so that the next menu preparation checks the All filter once.
        firstRun = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Starts the first listing once the list view exists. The arguments bundle must be
        // present, since "memCard" and "show_hidden" are read from it without a null check. A
        // MemCard supplies the start folder; otherwise the external storage root is used.
        super.onActivityCreated(savedInstanceState);
        getListView().setDividerHeight(2);
        setEmptyText("Empty Folder");
        String currentPath = null;
        MemCard mcard = (MemCard) getArguments().getSerializable("memCard");
        if (mcard != null) {
            currentPath = mcard.getPath();
        } else {
            currentPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            // The storage path gets a trailing slash so it matches the form setCurrenPath receives
            // when a folder is opened by tapping, where a slash is appended too; e.g. "/sdcard"
            // becomes "/sdcard/".
            if (!currentPath.endsWith("/")) {
                currentPath = currentPath.concat("/");
            }
        }
        // Registering the list lets a long press open the per-item menu built in
        // onCreateContextMenu.
        registerForContextMenu(getListView());
        // The host learns the start folder before the task runs; the last task argument 0 is the
        // position value a fresh listing gets, unlike updateFileList, which passes a popped one.
        fileListCallback.setCurrenPath(currentPath);
        CloudFileManagerApp btFileTransferApp = ((CloudFileManagerApp) getActivity()
                .getApplication());
        boolean show_hidden = getArguments().getBoolean("show_hidden");
        filesListTask = new FilesListTask(
                btFileTransferApp.getOrderSelected(), this, currentPath,
                btFileTransferApp.getImageLoader(), show_hidden, 0);
        filesListTask.execute(ShowAppEnum.ALL);
    }

    @Override
    public void onAttach(Activity activity) {
        // Fails at once when the host cannot receive callbacks, so later uses of fileListCallback
        // need no type check.
        super.onAttach(activity);

        if (!(activity instanceof FileListCallback)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        fileListCallback = (FileListCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference after detach keeps the fragment from holding the old activity.
        fileListCallback = null;
    }

    /**
     * Reloads a folder listing and consumes the newest entry of the shared positionStack if there
     * is one. The stack is last-in-first-out: opening a folder while scrolled to row 12 pushes 12,
     * and the next updateFileList pops 12 and hands it to FilesListTask as its last argument. With
     * an empty stack, 0 is passed. Unlike a tap, this does not update the host's current path.
     */
    public void updateFileList(String filePath) {
        boolean show_hidden = getArguments().getBoolean("show_hidden");
        CloudFileManagerApp btFileTransferApp = ((CloudFileManagerApp) getActivity()
                .getApplication());
        int itemSelected = 0;
        if (!FileBrowserActivity.positionStack.isEmpty()) {
            itemSelected = FileBrowserActivity.positionStack.getLast();
            FileBrowserActivity.positionStack.removeLast();
        }
        filesListTask = new FilesListTask(
                btFileTransferApp.getOrderSelected(), this, filePath,
                btFileTransferApp.getImageLoader(), show_hidden, itemSelected);
        filesListTask.execute(ShowAppEnum.ALL);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position,
                                long rowId) {
        // A tap on a folder descends into it. A tap on a file installs it, shows it in the gallery
        // or offers apps to open it, depending on its name.
        super.onListItemClick(list, view, position, rowId);

        FilesListAdapter ad = ((FilesListAdapter) getListAdapter());
        FileItem fileItem = ad.getItem(position);
        if (fileItem != null && fileItem.isDirectory()) {
            // Before descending, the first visible row is pushed as a short so that updateFileList
            // can pop it later.
            FileBrowserActivity.positionStack.add((short) getListView()
                    .getFirstVisiblePosition());
            String currentPath = (fileItem.getAbsolutePath());
            // The host gets the path with a trailing slash while the task gets it without one,
            // e.g. "/sdcard/Music/" and "/sdcard/Music".
            fileListCallback.setCurrenPath(currentPath + "/");
            CloudFileManagerApp btFileTransferApp = ((CloudFileManagerApp) getActivity()
                    .getApplication());
            boolean show_hidden = getArguments().getBoolean("show_hidden");
            filesListTask = new FilesListTask(
                    btFileTransferApp.getOrderSelected(), this, currentPath,
                    btFileTransferApp.getImageLoader(), show_hidden, 0);
            filesListTask.execute(ShowAppEnum.ALL);
        } else if (fileItem != null && fileItem.isFile()) {
            String filename = fileItem.file.getName();
            // Only the all-lower and all-upper suffixes are matched, so "app.apk" and "APP.APK" go
            // to installPackage while "app.Apk" falls through to the open branches.
            if (filename.endsWith(".apk") || filename.endsWith(".APK")) {
                installPackage(fileItem.file);
            } else {
                //show file using target app
                if (Utils.isImage(fileItem.getName())) {
                    ImageSingleton.getInstance().reset();
                    Intent galleryIntent = new Intent(getActivity(), GalleryActivity.class);
                    List<FileItem> images = ad.getImages();
                    ArrayList<GalleryItem> galleryItems = new ArrayList<GalleryItem>();
                    for (FileItem row : images) {
                        galleryItems.add(new GalleryItem("file://" + row.getAbsolutePath(), row.getName()));
                    }
                    ImageSingleton.getInstance().addItems(galleryItems);
                    galleryIntent.putExtra("PATH_TYPE", "local");
                    // indexOf relies on FileItem equality; if the tapped item is not found, the
                    // gallery opens at the first image.
                    int imageIndex = images.indexOf(fileItem);
                    if (imageIndex >= 0) {
                        galleryIntent.putExtra("FILE_POSITION", imageIndex);
                    } else {
                        galleryIntent.putExtra("FILE_POSITION", 0);
                    }
                    // This request code routes the gallery's answer to the delete branch in
                    // onActivityResult.
                    startActivityForResult(galleryIntent, ImagePagerFragment.requestCode);
                } else {
                    my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils.showTargetApps(getActivity(), fileItem);
                }
            }
        }
    }

    /**
     * Opens the system package installer for an APK only when the INSTALL_NON_MARKET_APPS secure
     * setting is non-zero; a missing setting reads as 0. Otherwise it shows a dialog whose
     * positive button opens application settings and whose negative button just closes it.
     */
    protected void installPackage(File file) {
        int installNoMarketApps = Settings.Secure.getInt(
                getActivity().getContentResolver(),
                Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        if (installNoMarketApps != 0) {
            try {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(file),
                        "application/vnd.android.package-archive");

                // The intent is started only when some activity resolves it, so no start is
                // attempted when no installer exists; any Throwable raised in this block is
                // printed and swallowed.
                boolean resolved = false;
                ActivityInfo info = intent.resolveActivityInfo(getActivity()
                        .getPackageManager(), 0);
                if (info != null) {
                    resolved = true;
                }
                if (resolved) {
                    startActivity(intent);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.settings_opt_label,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
                            startActivity(intent);
                        }
                    });
            builder.setNegativeButton(R.string.cancel_label,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    });
            builder.setMessage(R.string.install_nonmarket_not_allowed)
                    .create().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the destination picker started by the Move entry. The chosen folder
        // comes back as the Uri; the picker returns nothing else, so the source path is the one
        // remembered at launch.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                String sourcePath = moveSourcePath;

                // A result with no URI, no path or no remembered source starts nothing.
                if (uri != null && uri.getPath() != null && sourcePath != null) {
                    List<FileItem> srcPaths = new ArrayList<FileItem>();
                    // The source is wrapped as a single FileItem, so each Move moves exactly one
                    // item; the destination folder is built from the URI path.
                    srcPaths.add(new FileItem(new File(sourcePath), false));

                    // The true flag makes the task move the file instead of copying it. The later
                    // paste actions pass false.
                    PasteFileTask pasteFileTask = new PasteFileTask("File Moved to "
                            + uri.getPath(), true, this,
                            new File(uri.getPath()), srcPaths, false, rootEnabled);
                    pasteFileTask.execute();
                }
            }
        } else if (requestCode == ImagePagerFragment.requestCode && resultCode == ImagePagerFragment.REQUIRE_REFRESH_CODE && data != null) {
            ArrayList<GalleryItem> toDeletes =
                    (ArrayList<GalleryItem>) data.getSerializableExtra("FILES_TO_DELETE");
            if (toDeletes != null && toDeletes.size() > 0) {
                List<FileItem> files = new ArrayList<FileItem>();
                for (GalleryItem item : toDeletes) {
                    String filepath = item.getPath().substring(7);
                    files.add(new FileItem(new File(filepath), false));
                }
                // All gallery deletions go to one FileDeleteTask without asking for confirmation.
                FileDeleteTask fileDeleteTask = new FileDeleteTask(
                        this, files, rootEnabled);
                fileDeleteTask.execute();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu for one row. The item ids 2 to 11 are the values
        // onContextItemSelected branches on, and the third argument only sets display order.
        super.onCreateContextMenu(menu, v, menuInfo);
        FilesListAdapter ad = ((FilesListAdapter) getListAdapter());
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        FileItem fileItem = ad.getItem(info.position);
        menu.add(0, 2, 1, "Share");
        menu.add(0, 3, 2, "Delete");
        menu.add(0, 4, 3, "Rename");
        menu.add(0, 5, 4, "Copy");
        menu.add(0, 6, 5, "Move");
        if (fileItem.isDirectory()) {
            // Folders get a Paste entry labelled with the clipboard size, e.g. "Paste(3 item)";
            // with an empty clipboard a disabled Paste entry is shown instead.
            if (FileBrowserActivity.copyPaths.size() > 0) {
                menu.add(0, 7, 6, "Paste(" + FileBrowserActivity.copyPaths.size() + " item)");
            } else {
                MenuItem menuItem = menu.add(0, 6, 5, "Paste");
                menuItem.setEnabled(false);
            }
        }
        if (fileItem != null && fileItem.isFile()) {
            menu.add(0, 8, 7, "Open With...");
        }
        // Compress and Extract are chosen by suffix and exclude each other: "a.zip", "a.tar" and
        // "a.jar" get Extract, and any other name, including "a.tar.gz", gets Compress. The check
        // is case-sensitive.
        if (!fileItem.getName().endsWith(".zip") && !fileItem.getName().endsWith(".tar") && !fileItem.getName().endsWith(".jar")) {
            menu.add(0, 9, 8, "Compress");
        }
        if (fileItem.getName().endsWith(".zip") || fileItem.getName().endsWith(".tar") || fileItem.getName().endsWith(".jar")) {
            menu.add(0, 10, 9, "Extract");
        }
        menu.add(0, 11, 10, "Properties");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Runs the chosen long-press action on the row the menu was opened for, found again
        // through the menu info position. Ids not handled here return false so the framework can
        // pass the selection on.
        boolean returnVal = true;
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        FilesListAdapter ad = ((FilesListAdapter) getListAdapter());
        final FileItem fileItem = ad.getItem(mi.position);
        int menuItemId = item.getItemId();
        if (menuItemId == 2) {//share
            // A single file is shared as text/plain with the file as the stream; a failure to
            // start the share is printed.
            if (fileItem.isFile()) {
                final Uri uri = Uri.fromFile(fileItem.file);

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "File:" + fileItem.file.getName());
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Content");
                try {
                    getActivity().startActivity(shareIntent);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else {
                // A folder is walked on a background thread, and only its regular files are
                // collected and sent together. getActivity() is checked because the fragment may
                // be detached when the walk ends, and the empty-folder toast is posted back to the
                // UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FilenameFilter filenameFilter = new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                return true;
                            }
                        };
                        List<File> tempFiles = my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils.listFiles(fileItem.file, true, filenameFilter, false);
                        final List<FileItem> filesToSend = new ArrayList<FileItem>();
                        for (File file : tempFiles) {
                            if (file.isFile()) {
                                filesToSend.add(new FileItem(file, false));
                            }
                        }
                        if (filesToSend.size() > 0) {
                            final Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
                            shareIntent.setType("image/*");
                            ArrayList<Uri> files = new ArrayList<Uri>();
                            for (FileItem filePath : filesToSend) {
                                if (filePath.file.isFile()) {
                                    Uri uri = Uri.fromFile(filePath.file);
                                    files.add(uri);
                                }
                            }
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                            if (getActivity() != null) {
                                startActivity(shareIntent);
                            }
                        } else if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "No file exist in this folder", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        } else if (menuItemId == 3) { //DELETE
            // Delete wraps the one item in a list for FileDeleteTask. With confirmation on, the
            // prepared task is handed to the confirmation helper instead of being executed here.
            List<FileItem> fileItems = new ArrayList<FileItem>();
            fileItems.add(fileItem);
            FileDeleteTask fileDeleteTask = new FileDeleteTask(
                    this, fileItems, rootEnabled);
            if (deleteConfirmation) {
                Utils.showDeleteFileConfirmation(getActivity(), null, fileDeleteTask);
            } else {
                fileDeleteTask.execute();
            }
        } else if (menuItemId == 4) { //RENAME
            // The rename dialog gets the row position and the parent folder along with the item.
            FileRenameDialog fileRenameDialog = new FileRenameDialog(this,
                    mi.position, fileItem, fileItem.file.getParentFile(), rootEnabled);
            fileRenameDialog.buildDialog().show();
        } else if (menuItemId == 5) {//COPY menu
            // Copy replaces the clipboard with just this item; nothing is copied until a Paste.
            FileBrowserActivity.copyPaths.clear();
            FileBrowserActivity.copyPaths.add(fileItem);
        } else if (menuItemId == 6) {//move menu
            // Move opens the picker in folder mode with a single choice and no folder creation,
            // starting at the item's own path. Request code 0 matches the first branch of
            // onActivityResult.
            Intent i = new Intent(getActivity(), FilePickerActivity.class);
            i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
            i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
            i.putExtra("nononsense.intent.MODE", FilePickerActivity.MODE_DIR);
            // The source is remembered for onActivityResult
            moveSourcePath = fileItem.getAbsolutePath();
            i.putExtra("nononsense.intent.FILE_PATH",
                    fileItem.getAbsolutePath());
            i.putExtra("nononsense.intent.FILE_NAME", fileItem.getName());
            i.putExtra("nononsense.intent.DIALOG_TITLE", "Choose Destination");
            startActivityForResult(i, 0);
        } else if (menuItemId == 7) { //Paste Files
            // Long-press Paste copies every clipboard item into the long-pressed folder. move
            // stays false, and the clipboard is not cleared here.
            List<FileItem> fileItems = new ArrayList<FileItem>();
            boolean move = false;
            if (FileBrowserActivity.copyPaths.size() > 0) {
                for (FileItem copiedItem : FileBrowserActivity.copyPaths) {
                    fileItems.add(copiedItem);
                }
            }
            pasteFileTask = new PasteFileTask("File Pasted Successfully", move,
                    this, new File(fileItem.getAbsolutePath()), fileItems, false, rootEnabled);
            pasteFileTask.execute();
        } else if (menuItemId == 8) { //OPEN
            // Images go to any viewer through ACTION_VIEW. onActivityResult has no branch for
            // request code 200, so that result is ignored. Other files use the app chooser helper.
            if (Utils.isImage(fileItem.getName())) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(fileItem.file), "image/*");
                startActivityForResult(intent, 200);
            } else {
                my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils.showTargetApps(getActivity(), fileItem);
            }
        } else if (menuItemId == 9) { //ZIP the files
            // Compress suggests the item's own name and places the archive in the item's parent
            // folder.
            String suggestedName = fileItem.getName();
            List<File> files = new ArrayList<File>();
            files.add(fileItem.file);
            ArchiveDialog archiveDialog = new ArchiveDialog(this, fileItem.file.getParentFile().getAbsolutePath(),
                    suggestedName, files);
            archiveDialog.buildDialog().show();
        } else if (menuItemId == 10) {//UNZIP the files
            // Extract writes into the host's current path, and the archive file is passed to
            // execute.
            ArchiveExtractTask archiveExtractTask = new ArchiveExtractTask(
                    this, true, fileListCallback.getCurrentPath());
            archiveExtractTask.execute(fileItem.file);
        } else if (menuItemId == 11) { //properties
            FilePropertiesDialog propertiesDialog = new FilePropertiesDialog(
                    getActivity());
            propertiesDialog.buildDialog(fileItem.getAbsolutePath()).show();
        } else {
            returnVal = false;
        }
        return returnVal;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs before the options menu is shown. Paste is enabled only when the shared clipboard
        // holds items, and the filter submenu becomes a single-choice group with its icons
        // removed.
        super.onPrepareOptionsMenu(menu);
        MenuItem paste = menu.findItem(R.id.action_paste);
        if (FileBrowserActivity.copyPaths.size() == 0) {
            // The disable call is wrapped so an exception from it is printed rather than raised.
            try {
                paste.setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            paste.setEnabled(true);
        }

        MenuItem item = menu.findItem(R.id.action_filter);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Group 0 is made checkable with exclusive set to true, so checking Files, Folders
                // or All unchecks the other two.
                subMenu.setGroupCheckable(0, true, true);
                MenuItem itemAll = subMenu.findItem(R.id.all);
                MenuItem itemFile = subMenu.findItem(R.id.files);
                MenuItem itemFolder = subMenu.findItem(R.id.folders);
                if (itemAll != null) {
                    itemAll.setIcon(null);
                    itemFile.setIcon(null);
                    itemFolder.setIcon(null);
                    // firstRun makes All checked only on the first preparation; later calls keep
                    // whichever filter the user picked.
                    if (firstRun) {
                        firstRun = false;
                        itemAll.setChecked(true);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handles the toolbar actions. Each handled id returns true, and any other id goes to the
        // superclass. Actions that work on a selection read the adapter's selected files and show
        // a toast when none are selected.
        boolean result;
        int itemId = item.getItemId();
        FilesListAdapter adaptor;
        if (itemId == R.id.action_sort_files) {
            showSortDialog();
            result = true;
        } else if (itemId == R.id.all) {
            // All restores the adapter's full list through reloadToMasterList, while Files and
            // Folders narrow it; each then calls notifyDataSetChanged so the list redraws.
            item.setChecked(true);
            SearchBaseAdapter searchAdaptor = getAdapter();
            if (searchAdaptor != null) {
                searchAdaptor.reloadToMasterList();
                searchAdaptor.notifyDataSetChanged();
            }
            result = true;
        } else if (itemId == R.id.files) {
            item.setChecked(true);
            adaptor = (FilesListAdapter) getAdapter();
            if (adaptor != null) {
                adaptor.showFiles();
                adaptor.notifyDataSetChanged();
            }
            result = true;
        } else if (itemId == R.id.folders) {
            item.setChecked(true);
            adaptor = (FilesListAdapter) getAdapter();
            if (adaptor != null) {
                adaptor.showFolders();
                adaptor.notifyDataSetChanged();
            }
            result = true;
        } else if (itemId == R.id.action_select) {
            adaptor = (FilesListAdapter) getListAdapter();
            if (adaptor != null) {
                // Select toggles between all and none, and the icon and checked state follow the
                // new state.
                if (adaptor.isAllSelected()) {
                    item.setIcon(android.R.drawable.checkbox_off_background);
                    item.setChecked(false);
                    adaptor.setSelectNone();
                } else {
                    item.setIcon(android.R.drawable.checkbox_on_background);
                    item.setChecked(true);
                    adaptor.setSelectAll();
                }
                adaptor.notifyDataSetChanged();
            }
            result = true;
        } else if (itemId == R.id.action_new_folder) {
            showNewFileDialog();
            result = true;
        } else if (itemId == R.id.action_copy) {
            adaptor = (FilesListAdapter) getListAdapter();
            if (adaptor != null) {
                // The clipboard is cleared before the selection is read, so copying with nothing
                // selected leaves it empty.
                FileBrowserActivity.copyPaths.clear();
                List<FileItem> fileItems = adaptor.getSelectedFiles();
                if (fileItems != null && fileItems.size() > 0) {
                    for (FileItem fileItem : fileItems) {
                        FileBrowserActivity.copyPaths.add(fileItem);
                    }
                } else {
                    Toast.makeText(getActivity(), "No Files Selected",
                            Toast.LENGTH_LONG).show();
                }
            }
            result = true;
        } else if (itemId == R.id.action_compress) {
            adaptor = (FilesListAdapter) getListAdapter();
            if (adaptor != null) {
                List<FileItem> fileItems = adaptor.getSelectedFiles();
                if (fileItems != null && fileItems.size() > 0) {
                    List<File> files = new ArrayList<File>();
                    for (FileItem fileItem : fileItems) {
                        files.add(fileItem.file);
                    }
                    // Toolbar Compress targets the current folder with an empty suggested name,
                    // unlike the long-press entry, which suggests the item's own name.
                    ArchiveDialog archiveDialog = new ArchiveDialog(this, fileListCallback.getCurrentPath(), "", files);
                    archiveDialog.buildDialog().show();
                } else {
                    Toast.makeText(getActivity(), "No Files Selected",
                            Toast.LENGTH_LONG).show();
                }
            }
            result = true;
        } else if (itemId == R.id.action_paste) {
            List<FileItem> fileItems = new ArrayList<FileItem>();
            boolean move = false;
            if (FileBrowserActivity.copyPaths.size() > 0) {
                for (FileItem copiedItem : FileBrowserActivity.copyPaths) {
                    fileItems.add(copiedItem);
                }
            }
            // Toolbar Paste copies into the host's current folder and passes true as the sixth
            // argument, where the long-press Paste passes false.
            if (fileItems.size() > 0) {
                pasteFileTask = new PasteFileTask(
                        "File Pasted Successfully", move, this,
                        new File(fileListCallback.getCurrentPath()), fileItems, true, rootEnabled);
                pasteFileTask.execute();
            } else {
                Toast.makeText(getActivity(), "No Files Selected",
                        Toast.LENGTH_LONG).show();
            }
            result = true;
        } else if (itemId == R.id.action_delete) {
            adaptor = (FilesListAdapter) getListAdapter();
            if (adaptor != null) {
                List<FileItem> fileItems = adaptor.getSelectedFiles();
                if (fileItems != null && fileItems.size() > 0) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(
                            this, fileItems, rootEnabled);
                    // Here the confirmation helper also receives the adapter, while the long-press
                    // delete passes null.
                    if (deleteConfirmation) {
                        Utils.showDeleteFileConfirmation(getActivity(), adaptor, fileDeleteTask);
                    } else {
                        fileDeleteTask.execute();
                    }
                } else {
                    Toast.makeText(getActivity(), " No Files Selected",
                            Toast.LENGTH_LONG).show();
                }
            }
            result = true;
        } else if (itemId == R.id.action_share) {
            adaptor = (FilesListAdapter) getListAdapter();
            if (adaptor != null) {
                final List<FileItem> filesToSend = new ArrayList<FileItem>();
                final List<FileItem> fileItems = adaptor.getSelectedFiles();
                if (fileItems != null && fileItems.size() > 0) {
                    // On a background thread, selected folders are expanded into their regular
                    // files and plain files are added as they are. filesToSend is read only after
                    // the loop ends, when the options dialog is built on the UI thread, and only
                    // if the fragment is still attached.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (FileItem fileItem : fileItems) {
                                if (fileItem.isDirectory()) {
                                    FilenameFilter filenameFilter = new FilenameFilter() {
                                        @Override
                                        public boolean accept(File dir, String filename) {
                                            return true;
                                        }
                                    };
                                    List<File> tempFiles = my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils.listFiles(fileItem.file, true, filenameFilter, false);
                                    for (File file : tempFiles) {
                                        if (file.isFile()) {
                                            filesToSend.add(new FileItem(file, false));
                                        }
                                    }
                                } else {
                                    filesToSend.add(fileItem);
                                }
                            }
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShareFilesOptionsDialog shareFilesOptionsDialog = new ShareFilesOptionsDialog(
                                                getActivity(), "image/*", filesToSend, "Files", "Files");
                                        shareFilesOptionsDialog.buildDialog().show();
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    Toast.makeText(getActivity(), " No Files Selected",
                            Toast.LENGTH_LONG).show();
                }
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    protected void showNewFileDialog() {
        // New items are created in the host's current folder.
        NewFileDialog newFileDialog = new NewFileDialog(this, fileListCallback.getCurrentPath(), rootEnabled);
        newFileDialog.buildDialog().show();
    }

    private void showSortDialog() {
        // The sort dialog works on the current adapter with the app-wide sort order, the same
        // order passed to each FilesListTask.
        FilesListAdapter adaptor = (FilesListAdapter) getListAdapter();
        CloudFileManagerApp btFileTransferApp = ((CloudFileManagerApp) getActivity()
                .getApplication());
        SortDialog sortDialog = new SortDialog(getActivity(), adaptor,
                btFileTransferApp.getOrderSelected());
        sortDialog.buildDialog().show();
    }

    @Override
    public void onDestroy() {
        // A listing that is still running is cancelled with interruption allowed; finished or
        // pending tasks are left alone. The shared clipboard is emptied as well, so copied items
        // do not outlive this fragment.
        if (filesListTask != null
                && filesListTask.getStatus() == AsyncTask.Status.RUNNING) {
            filesListTask.cancel(true);
        }
        FileBrowserActivity.copyPaths.clear();
        super.onDestroy();
    }


    @Override
    public SearchBaseAdapter getAdapter() {
        // Exposes the list adapter as a SearchBaseAdapter for MyFragment; the All filter reads the
        // adapter through this method.
        return (SearchBaseAdapter) getListAdapter();
    }
}
