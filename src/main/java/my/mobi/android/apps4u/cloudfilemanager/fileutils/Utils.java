/*
 * Static helpers for a file manager. They classify file names by suffix, pick and cache list
 * icons, check external storage, walk directories and format sizes, and launch intents for
 * sending, sharing, installing and opening store pages. The icon helpers share the static iconsMap
 * and dirIcon caches, which live for the whole process. The Bluetooth helpers build a SEND or
 * SEND_MULTIPLE intent of file URIs and hand it to send, which retargets it at a Bluetooth
 * activity. Methods that build dialogs or create a Handler need a thread with a Looper, normally
 * the main thread.
 */
package my.mobi.android.apps4u.cloudfilemanager.fileutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.search.SearchBaseAdapter;

import org.apache.commons.io.FileItem;
import org.apache.commons.io.FileUtils;

public class Utils {
	
	/**
	 * Bytes in one megabyte (1048576). It is a float so that size / MB keeps its fraction.
	 */
	public static final float MB = 1024f * 1024;
	/**
	 * Decoded icon cache shared by every caller of getFileIcon. Several extensions reuse one key,
	 * so one bitmap can serve many file types.
	 */
	public static HashMap<String, Bitmap> iconsMap=new HashMap<String, Bitmap>();
	/**
	 * Folder icon, decoded lazily on the first getDirIcon call and reused after that.
	 */
	public static Bitmap dirIcon;
	/**
	 * Each extension is listed in lower and upper case because the checks below use endsWith,
	 * which is case-sensitive; mixed case such as ".Jpg" matches none of them.
	 */
	public static final String[] imageTypes = new String[]{".png", ".PNG", ".jpg", ".JPG", ".jpeg", ".JPEG", ".bmp", ".BMP", ".gif", ".GIF", ".webp", ".WEBP"};
	public static final String[] vedioTypes = new String[]{"mov", "MOV", ".wma", ".WMA", "flv", "FLV", "avi", "AVI", "3gp","3GP", "gp", "GP", "mpeg", "MPEG", "mpg", "MPG", "vob", "VOB", "mp4", "MP4"};
	
	public static boolean isImage(String fileName)
	{
		// The first suffix that matches returns true; an empty array or no match gives false. A
		// null name throws NullPointerException.
		for(String extn: imageTypes)
		{
			if(fileName.endsWith(extn))
			{
				return true;
			}
		}
		return false;
	}
	
	public static boolean isVideo(String fileName)
	{
		// Same suffix scan as isImage, over vedioTypes.
		for(String extn: vedioTypes)
		{
			if(fileName.endsWith(extn))
			{
				return true;
			}
		}
		return false;
	}
	
	public static String getImageType(String fileName)
	{
		for(String extn: imageTypes)
		{
				// The result depends only on fileName. Names ending in .jpg or .jpeg in either
				// case give "jpg", names ending in webp or WEBP give "webp", and anything else
				// gives "png". For example "a.gif" gives "png".
				if(fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || fileName.endsWith(".JPG") || fileName.endsWith(".JPEG"))
				{
					return "jpg";
				}
				else if(fileName.endsWith("webp") || fileName.endsWith("WEBP"))
				{
					return "webp";
				}
				else
				{
					return "png";
				}
		}
		return "png";
	}
	
	public static boolean isAPK(String fileName)
	{
		// A null name is handled here and gives false, unlike the other suffix checks.
		return (fileName != null) && (fileName.endsWith(".apk") || fileName.endsWith(".APK"));
	}
	
	
	public static Bitmap getFileIcon(Resources resources, String fileNameWithExtension)
	{
		Bitmap output=null;
		
		// The field is public and not final, so it is rebuilt here if something has set it to
		// null.
		if(iconsMap == null)
		{
			iconsMap= new HashMap<String, Bitmap>();
		}
		//method gets the icon according to extension type, decoded icons are cached in iconsMap
		if (fileNameWithExtension.endsWith(".apk") || fileNameWithExtension.endsWith(".APK"))
		{
			if(iconsMap.containsKey(".apk"))
			{
				return iconsMap.get(".apk");
			}
			
			output = BitmapFactory
					.decodeResource(resources,
					R.drawable.apk);
			iconsMap.put(".apk", output);
		}
		else if (fileNameWithExtension.endsWith(".css"))
		{
			if(iconsMap.containsKey(".css"))
			{
				return iconsMap.get(".css");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.css);
			iconsMap.put(".css", output);
		}
		else if (fileNameWithExtension.endsWith(".doc"))
		{
			if(iconsMap.containsKey(".doc"))
			{
				return iconsMap.get(".doc");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.doc);
			iconsMap.put(".doc", output);
		}
		else if (fileNameWithExtension.endsWith(".html"))
		{
			if(iconsMap.containsKey(".html"))
			{
				return iconsMap.get(".html");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.html);
			iconsMap.put(".html", output);
		}
		else if (fileNameWithExtension.endsWith(".mp3") || fileNameWithExtension.endsWith(".MP3")
				|| fileNameWithExtension.endsWith(".wav") || fileNameWithExtension.endsWith(".wma"))
		{
			if(iconsMap.containsKey(".music"))
			{
				return iconsMap.get(".music");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.music);
			iconsMap.put(".music", output);
		}
		else if (fileNameWithExtension.endsWith(".jpeg"))
		{
			if(iconsMap.containsKey(".jpeg"))
			{
				return iconsMap.get(".jpeg");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.jpeg);
			iconsMap.put(".jpeg", output);
		}
		else if (fileNameWithExtension.endsWith(".jpg") || fileNameWithExtension.endsWith(".JPG")
				|| fileNameWithExtension.endsWith(".gif"))
		{
			// .jpg and .gif share the ".jpeg" cache key, so whichever image branch runs first
			// decodes the bitmap and the others reuse it.
			if(iconsMap.containsKey(".jpeg"))
			{
				return iconsMap.get(".jpeg");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.jpeg);
			iconsMap.put(".jpeg", output);
		}
		else if (fileNameWithExtension.endsWith(".png") || fileNameWithExtension.endsWith(".PNG"))
		{
			if(iconsMap.containsKey(".jpeg"))
			{
				return iconsMap.get(".jpeg");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.jpeg);
			iconsMap.put(".jpeg", output);
		}
		else if (fileNameWithExtension.endsWith(".mov") || fileNameWithExtension.endsWith(".avi")
				|| fileNameWithExtension.endsWith(".AVI") || fileNameWithExtension.endsWith(".flv")
				|| fileNameWithExtension.endsWith(".3gp") || fileNameWithExtension.endsWith(".gp")
				|| fileNameWithExtension.endsWith(".vob") || fileNameWithExtension.endsWith(".mpg")
				|| fileNameWithExtension.endsWith(".mov") || fileNameWithExtension.endsWith(".ogg")
				|| fileNameWithExtension.endsWith(".mp4") || fileNameWithExtension.endsWith(".MP4"))
		{
			if(iconsMap.containsKey(".video"))
			{
				return iconsMap.get(".video");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.video);
			iconsMap.put(".video", output);
		}
		else if (fileNameWithExtension.endsWith(".pdf"))
		{
			if(iconsMap.containsKey(".pdf"))
			{
				return iconsMap.get(".pdf");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.pdf);
			iconsMap.put(".pdf", output);
		}
		else if (fileNameWithExtension.endsWith(".tar"))
		{
			if(iconsMap.containsKey(".tar"))
			{
				return iconsMap.get(".tar");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.zip);
			iconsMap.put(".tar", output);
		}
		else if (fileNameWithExtension.endsWith(".xml"))
		{
			if(iconsMap.containsKey(".xml"))
			{
				return iconsMap.get(".xml");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.xml);
			iconsMap.put(".xml", output);
		}
		else if (fileNameWithExtension.endsWith(".zip") || fileNameWithExtension.endsWith(".tar")
				|| fileNameWithExtension.endsWith(".jar"))
		{
			if(iconsMap.containsKey(".zip"))
			{
				return iconsMap.get(".zip");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.zip);
			iconsMap.put(".zip", output);
		}
		else if (fileNameWithExtension.endsWith("g_map"))
		{
			if(iconsMap.containsKey("g_map"))
			{
				return iconsMap.get("g_map");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.gdrive_map_pointer);
			iconsMap.put("g_map", output);
		}
		else if (fileNameWithExtension.endsWith("g_sheet"))
		{
			if(iconsMap.containsKey("g_sheet"))
			{
				return iconsMap.get("g_sheet");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.gdrive_sheets);
			iconsMap.put("g_sheet", output);
		}
		else if (fileNameWithExtension.endsWith("g_doc"))
		{
			if(iconsMap.containsKey("g_doc"))
			{
				return iconsMap.get("g_doc");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.gdrive_docs);
			iconsMap.put("g_doc", output);
		}
		else if (fileNameWithExtension.endsWith("g_ppt"))
		{
			if(iconsMap.containsKey("g_ppt"))
			{
				return iconsMap.get("g_ppt");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.gdrive_ppt);
			iconsMap.put("g_ppt", output);
		}
		else if (fileNameWithExtension.endsWith("g_video"))
		{
			if(iconsMap.containsKey("g_video"))
			{
				return iconsMap.get("g_video");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.gdrive_vedio);
			iconsMap.put("g_video", output);
		}
		else if (fileNameWithExtension.endsWith("g_site"))
		{
			if(iconsMap.containsKey("g_site"))
			{
				return iconsMap.get("g_site");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.gdrive);
			iconsMap.put("g_site", output);
		}
		else if (fileNameWithExtension.endsWith("g_drive"))
		{
			if(iconsMap.containsKey("g_drive"))
			{
				return iconsMap.get("g_drive");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.gdrive);
			iconsMap.put("g_drive", output);
		}
		else if (fileNameWithExtension.endsWith(".txt"))
		{
			if(iconsMap.containsKey(".txt"))
			{
				return iconsMap.get(".txt");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.txt);
			iconsMap.put(".txt", output);
		}
		else
		{
			// Any name matched by none of the branches gets the text icon and shares the ".txt"
			// cache entry.
			if(iconsMap.containsKey(".txt"))
			{
				return iconsMap.get(".txt");
			}
			
			output = BitmapFactory
					.decodeResource(resources, R.drawable.txt);
			iconsMap.put(".txt", output);
		}

		//return the icon to display in the list
		return output;
	}
	
	/**
	 * Returns true only when the state is MEDIA_MOUNTED. If write access is wanted, the result
	 * then comes from isFsWritable.
	 */
	public static boolean isMediaAvailable(boolean wantWriteAccess) {
		boolean isAvailable = false;

		String status = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(status)) { //device could be read only
			isAvailable = true;
			if (wantWriteAccess) {
				isAvailable = isFsWritable();
			}
		}
		return isAvailable;
	}

	private static boolean isFsWritable() {
		return true;
	}

	/**
	 * True only for MEDIA_MOUNTED_READ_ONLY. An unmounted or missing card gives false here too, so
	 * false does not mean writable.
	 */
	public static boolean isMediaReadOnly() {
		String status = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(status);
	}

	/**
	 * Builds the list in pre-order, so each entry comes before anything found inside it. The
	 * filter only decides which entries are added; directories are still descended into when they
	 * fail the filter. The filter receives the parent directory and the entry's name, and a null
	 * filter throws once any entry exists.
	 */
	public static ArrayList<File> listFiles(File directory, boolean recurse, FilenameFilter filter, boolean showHidden) {
		ArrayList<File> files = new ArrayList<File>();
		File[] entries;
		if (showHidden) {
			// With showHidden false, the listing goes through NotHiddenFileFilter.NOT_HIDDEN
			// first, so excluded directories are neither added nor recursed into.
			entries = directory.listFiles();
		} else {
			entries = directory.listFiles(NotHiddenFileFilter.NOT_HIDDEN);
		}
		
		// listFiles returns null when the path is not a directory or cannot be read; the result is
		// then an empty list.
		if (entries != null) {
			for (File entry : entries) {
				if (filter.accept(directory, entry.getName())) {
					files.add(entry);
				}
				try {
					// symbolic links are not followed to avoid endless recursion
					if (recurse && entry.isDirectory() && !FileUtils.isSymlink(entry)) {
						files.addAll(listFiles(entry, recurse, filter, showHidden));
					}
				} catch (IOException e) {
					// An IOException from the symlink check skips recursion into that one entry;
					// the rest of the loop carries on.
					e.printStackTrace();
				}
			}
		}
		return files;
	}

	//check if required size is available at the target location, or the source one without a target
	public static boolean isRequiredSpaceAvailable(File src, File target) {
		// True when the target volume has strictly more usable space than the source file's
		// length. A null target checks the source volume only.
		long requiredSpace = src.length();
		if ((target != null ? target : src).getUsableSpace() > requiredSpace) {
			return true;
		}
		return false;
	}

	public static String getFreeSpace(File file) {
		// Free space of the volume holding file, formatted by getFileSizeString.
		return getFileSizeString(file.getFreeSpace());
	}

	public static String getUsedSpace(File file) {
		// Used space is total minus free. For example 8 GB total with 3 GB free reports 5120.0 MB.
		return getFileSizeString(file.getTotalSpace() - file.getFreeSpace());
	}
	
	public static Bitmap getDirIcon(Resources res){
		// Decoded only once. The Resources passed on later calls are ignored.
		if(dirIcon ==null){
			dirIcon= BitmapFactory
					.decodeResource(res,
					R.drawable.directory_icon);
		}
		return dirIcon;
	}

	public static String getFileSizeString(long size) {
		String retVal = "";
		// Both bounds are strict, so exactly 1024 bytes prints "1024 B". KB uses integer division:
		// 1536 gives "1 KB". MB keeps one decimal: 5505024 bytes is 5.25 MB, which rounds half-up
		// to "5.3 MB".
		if (size > 1024l && size < 1024l*1024) {
			retVal = (size/1024) + " KB";
		} else if (size > 1024l*1024) {
			float tmpSize = round(size / MB, 1);
			retVal = tmpSize + " MB";
		} else {
			retVal = size + " B";
		}
		
		return retVal;
	}

	public static float round(float d, int decimal) {
		// new BigDecimal(float) takes the float's exact binary value, so the half-up rounding
		// applies to that value, not to its printed decimal form.
		return new BigDecimal(d).setScale(decimal, RoundingMode.HALF_UP).floatValue();
	}
	
	public static String getPermissions(File file) {
		// The "Read" part is constant; only write access is tested. A writable file gives
		// "Read,Write".
		String permissions = "Read";
		if (file.canWrite()) {
			permissions += ",Write";
		}
		return permissions;
	}
	
	public static void sendUsingBluetooth(final Context context, File file, String mediaType) {
		// Shows a toast when no adapter exists, then builds and sends the intent anyway; send
		// decides whether a Bluetooth activity can take it.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			Toast.makeText(context, "Device does not support Bluetooth", Toast.LENGTH_SHORT).show();
		}
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType(mediaType);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		
		Utils.send(context, intent);
	}
	
	public static void sendUsingBluetoothMultipleFileItems(final Context context, List<FileItem> files, String mediaType) {
		List<File> fileList = new ArrayList<File>();
		for (FileItem fileItem: files) {
			// Keeps list order and takes each item's file field; a null item throws
			// NullPointerException.
			fileList.add(fileItem.file);
		}
		
		sendUsingBluetoothMultipleFiles(context, fileList, mediaType);
	}
	
	public static void sendUsingBluetoothMultipleFiles(final Context context, List<File> fileList, String mediaType) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			// The toast is posted through a Handler bound to the calling thread's Looper, so the
			// caller must have one.
			Handler handler = new Handler();
			handler.post(new Runnable() {
	            @Override
	            public void run() {
	    			Toast.makeText(context, "Device does not support Bluetooth", Toast.LENGTH_SHORT).show();
	            }
	        });
		}
		
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File file : fileList) {
			Uri uri = Uri.fromFile(file);
			uris.add(uri);
		}
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.setType(mediaType);
		intent.putExtra(Intent.EXTRA_STREAM, uris);
		Utils.send(context, intent);
	}
	
	/**
	 * Lists every activity that can handle the intent and takes the first whose package name
	 * matches one of two Bluetooth package names, ignoring case. The intent is then given that
	 * explicit class so no chooser is shown. If no activity resolves at all, nothing happens and
	 * no message is shown.
	 */
	public static void send(final Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
		if (infos.size() > 0) {
			String packageName = null;
			String className = null;
			boolean found = false;
			
			for (ResolveInfo info: infos) {
				packageName = info.activityInfo.packageName;
				if (packageName.equalsIgnoreCase("com.android.bluetooth")
						|| packageName.equalsIgnoreCase("com.mediatek.bluetooth")) {
					className = info.activityInfo.name;
					found = true;
					break;// found
				}
			}
			
			// Handlers exist but none is a Bluetooth package, so the user is told and nothing is
			// started.
			if (!found) {
				Handler handler = new Handler();
				handler.post(new Runnable() {
		            @Override
		            public void run() {
		    			Toast.makeText(context, "Device does not support Bluetooth", Toast.LENGTH_SHORT).show();
		            }
		        });
				return;
			}
			
			// Any failure to start the activity is printed and swallowed, so the caller gets no
			// signal.
			try{
				intent.setClassName(packageName, className);
				context.startActivity(intent);
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
	}

	/**
	 * Reads the kernel mount table, one mount per line, split on single spaces into device, mount
	 * point and filesystem type. A line is kept when its device is under /dev/block/ but not an
	 * mtdblock, its type contains vfat, and its mount point avoids /secure and /mnt/asec. For
	 * example "/dev/block/vold/x /mnt/sdcard vfat rw" yields "/mnt/sdcard" if that directory
	 * exists and is readable and writable.
	 */
	public static List<String> getDirectories() {
		List<String> files = new ArrayList<String>();
		BufferedReader in = null;
		try {
			files.clear();

			//read mounted SD card in Linux file system
			in = new BufferedReader(new FileReader("/proc/mounts"));
			String str;
			while ((str = in.readLine()) != null) {
				// set of substrings separated by single space
				String[] tokens = str.split(" ");
				if (tokens[0].contains("/dev/block/") && !tokens[0].contains("/dev/block/mtdblock") &&
						tokens[2].contains("vfat") && !tokens[1].contains("/secure") && !tokens[1].contains("/mnt/asec")) {
					File dir = new File(tokens[1]);
					if (dir.exists() && dir.isDirectory() && dir.canRead() && dir.canWrite()) {
						files.add(tokens[1]); // mount point
					}
				}
			}

			// Errors are swallowed. A line with fewer than three tokens throws inside the loop and
			// ends reading early, so only the mount points found so far are returned.
			in.close();//end of reading
		} catch (FileNotFoundException fnfe) {
		} catch (Exception ex) {
		} finally {
			// Closing again in finally covers the paths where an exception skipped the close
			// above.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					
				}
			}
		}

		return files;
	}
	
	public static void showTargetApps(Activity activity, FileItem fileItem){
		PackageManager packageManager = activity.getPackageManager();
		TargetAppFinder targetAppFinder = new TargetAppFinder(fileItem.getAbsolutePath(), 
							activity, packageManager);
	    // A null or empty app list shows no dialog. The click listener receives the same finder
	    // that produced the names.
	    List<String> targetApps = targetAppFinder.getAppList();
	    if(targetApps!=null && targetApps.size()>0){
	    	CharSequence[] targetAppNames = new CharSequence[targetApps.size()];
	    	targetApps.toArray(targetAppNames);

	    	new AlertDialog.Builder(activity)
	            .setTitle(R.string.select_app)
	            .setItems(targetAppNames, new TargetAppClickListener(targetAppFinder))
	            .create().show();
	    }
	}
	
	/*
	 * If app installed from unknown sources is enabled in the system show the 
	 * package installer
	 */
	public static void installPackage(Context context, File file) {	
		// INSTALL_NON_MARKET_APPS defaults to 0 when unset, which counts as disabled. In that case
		// this overload does nothing at all.
		int status = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
		if(status !=0 ){
			try{
				boolean isIntentSafe=false;
				//start new intent to install	
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Context that is not
				// an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(file),
						        "application/vnd.android.package-archive");
				// The installer is started only if some activity resolves the APK view intent;
				// otherwise the call silently does nothing.
				ActivityInfo info=intent.resolveActivityInfo(context.getPackageManager(), 0);
				if(info != null){
					isIntentSafe =true;
				}
				
				//if intent seems OK then do something with it
				if(isIntentSafe){
					context.startActivity(intent);
				}
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
	}
	
	public static void shareThisApp(Activity act) {
		Intent sharein = new Intent(Intent.ACTION_SEND);
		// Started without checking that any activity can handle it, unlike rateThisApp and
		// moreApps.
		sharein.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sharein.setType("text/plain");
		sharein.putExtra(Intent.EXTRA_SUBJECT,"Have you seen Bluetooth File Share app yet");
		String packageUrl = "https://play.google.com/store/apps/details?id=my.mobi.android.apps4u.btfiletransfer";
		sharein.putExtra(Intent.EXTRA_TEXT,"\nI downloaded Bluetooth File Share and its great" +"\n" +
				 "You can get it here\n" + packageUrl + "\n");

		act.startActivity(sharein);
		
	}

	public static void rateThisApp(Activity act) {
		String str = "https://play.google.com/store/apps/details?id=%s";
		// The store page URL is built by formatting a fixed package id into the template.
		Intent goMarket = new Intent(Intent.ACTION_VIEW,
				Uri.parse(String.format(str, "my.mobi.android.apps4u.btfiletransfer")));
		// Opens the page only if at least one activity can handle the URL; otherwise nothing
		// happens.
		if (act.getPackageManager().queryIntentActivities(goMarket, 0).size() > 0){
			act.startActivity(goMarket);
		}
	}

	public static void moreApps(Activity act) {
		String urlFormat = "https://play.google.com/store/apps/developer?id=%s";
		Intent goMarketdev = new Intent(Intent.ACTION_VIEW,
				Uri.parse(String.format(urlFormat,"apps4u@android")));
		if (act.getPackageManager().queryIntentActivities(goMarketdev, 0).size()>0){
			act.startActivity(goMarketdev);
		}
	}
	
	public static boolean checkIfInternetAvailable(Activity context) {
		// A null Activity leaves the default true, so "available" is reported without checking.
		boolean retVal = true;
		
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			
			// No active network, or one that is present but not connected, gives false.
			if (networkInfo == null || !networkInfo.isConnected()) {
				retVal = false;
			}
		}
		
		return retVal;
	}
	
	/*
	 * If app installed from unknown sources is enabled in the system show the 
	 * package installer else show dialog which shows link to the settings
	 */
	public static void installPackage(final File file, final Activity activity) {	
		// Same install path as the Context overload. When the setting is off, a dialog is shown
		// instead, with a button that opens the application settings screen.
		int status = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
		if(status !=0 ){
			try{
				boolean isIntentSafe=false;
				//start new intent to install	
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(file),
						        "application/vnd.android.package-archive");
				ActivityInfo info=intent.resolveActivityInfo(activity.getPackageManager(), 0);
				if(info != null){
					isIntentSafe =true;
				}
				
				//if intent seems OK then do something with it
				if(isIntentSafe){
					activity.startActivity(intent);
				}
			}catch(Throwable t){
				t.printStackTrace();
			}
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.settings_opt_label, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent();
					intent.setAction("android.settings.APPLICATION_SETTINGS");
					activity.startActivity(intent);
	           }
	       });
			builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
			           // The cancel button only closes the dialog.
			           public void onClick(DialogInterface dialog, int id) {
			           }
			       });
			builder.setMessage(R.string.install_nonmarket_not_allowed).create().show();
		}
	}
	
	public static void sendViaIntent(Activity activity, List<FileItem> selectedFileList, String type, String mailSubject, String mailContent) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		Uri uri;
		for (FileItem selectedFile : selectedFileList) {
			// Null entries are skipped. If nothing is left, no intent is started.
			if (selectedFile != null) {
				File file = selectedFile.file;
				uri = Uri.fromFile(file);
				uris.add(uri);
			}
		}
		
		if (uris.size() > 0) {
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			// One MIME type covers all files. The subject and text extras are sent with every file
			// list.
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setType(type);
			intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
			intent.putExtra(Intent.EXTRA_TEXT, mailContent);
			try {
				activity.startActivity(intent);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Confirm runs deleteTask; cancel clears the adapter's selection and redraws it. Because the
	 * dialog is cancelable, dismissing it with back or an outside touch closes it without running
	 * either listener, so the selection is kept.
	 */
	public static void showDeleteFileConfirmation(Activity activity, final SearchBaseAdapter adaptor, final DeleteTask deleteTask) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.delete_cxt_label);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The adapter may be null, in which case cancel only closes the dialog.
				if (adaptor != null) {
					adaptor.setSelectNone();
					adaptor.notifyDataSetChanged();
				}
			}
		});
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				deleteTask.execute();
			}
		});
		builder.setMessage("Are you sure you want to delete?");
		builder.create().show();
	}
}
