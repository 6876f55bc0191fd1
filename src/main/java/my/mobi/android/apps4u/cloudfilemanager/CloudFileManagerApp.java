/*
 * Builds the shared image-loading setup when the process starts: one Picasso instance whose
 * Dropbox and Google Drive request handlers share a BitmapLruCache. That cache is backed by a disk
 * cache that a worker thread opens and attaches later. The class also holds the Dropbox and Drive
 * clients that other code stores here, and keeps the disk cache size in shared preferences.
 */
package my.mobi.android.apps4u.cloudfilemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.api.services.drive.Drive;
import com.jakewharton.disklrucache.DiskLruCache;
import com.squareup.picasso.Picasso;

import java.io.File;

import my.mobi.android.apps4u.cloudfilemanager.dropbox.DropBoxRequestHandler;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.FileTransferApp;
import my.mobi.android.apps4u.cloudfilemanager.gdrive.GDriveRequestHandler;
import my.mobi.android.apps4u.cloudfilemanager.infra.caching.BitmapLruCache;

import org.apache.commons.io.FileUtils;

public class CloudFileManagerApp extends FileTransferApp {
 
	protected SharedPreferences mPrefs;

	private Picasso.Builder picassoBuilder;
	private Picasso galleryPicassoInstance;
	
    public static final int DISK_CACHE_SIZE = 1024 * 1024 * 100; // 100MB
	public static final String DISK_CACHE_SUBDIR = "images_cache";
	/**
	 * DiskLruCache discards a cache stored under another version, so changing this value empties
	 * the image cache on the next start.
	 */
	public static final int DISK_CACHE_VERSION = 107;
	
	private DropboxAPI<AndroidAuthSession> mApi;

	private Drive drive;

	@Override
	public void onCreate() {
	
		mPrefs = getSharedPreferences(MainActivity.PREF_NAME, 0);
		
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
		    try {
		        // Loading AsyncTask here initialises it on the main thread, as older platform
		        // versions need.
		        Class.forName("android.os.AsyncTask");
		    } catch(Throwable ignore) {
		    }
		}
		
		super.onCreate();
		picassoBuilder = new Picasso.Builder(getApplicationContext());
		picassoBuilder.indicatorsEnabled(false);
		picassoBuilder.loggingEnabled(false);
		final BitmapLruCache bitmapLruCache = new BitmapLruCache(lruCache);
		final File cacheDir = getDiskCacheDir(this, "images_cache");

		// Opening the disk cache does I/O, so it runs off the main thread; Picasso is built at
		// once and the disk layer is attached when opening finishes, or stays unset if it fails.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (cacheDir != null) {
						// The size is read only here, so a value saved by setDiskCacheSize takes
						// effect on the next start.
						int cacheSize = CloudFileManagerApp.this.getDiskCacheSize();
						DiskLruCache disklrucache = DiskLruCache.open(cacheDir,DISK_CACHE_VERSION,1,cacheSize);
						
						bitmapLruCache.setDiskLruCache(disklrucache);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}).start();
		picassoBuilder.addRequestHandler(new DropBoxRequestHandler(this,bitmapLruCache));
		picassoBuilder.addRequestHandler(new GDriveRequestHandler(this,bitmapLruCache));
		galleryPicassoInstance = picassoBuilder.build();
		
	}
	public void setDropboxApi(DropboxAPI<AndroidAuthSession> mApi){
		this.mApi = mApi;
	}
	
	public void setDrive(Drive drive){
		this.drive = drive;
	}
	
	public Drive getDrive(){
		return drive;
	}
	
	
	

	public DropboxAPI<AndroidAuthSession> getDropboxAPI(){
		return mApi;
	}
	
	public Picasso getGallertPicasso(){
		return galleryPicassoInstance;
	}

	public File getDiskCacheDir(Context context, String uniqueName) {
		String cachePath;
		// External cache is preferred when external storage is mounted or built in; otherwise, or
		// when that returns null, the internal cache directory is used, with "/images_cache"
		// appended.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
        	if(getExternalCacheDir() != null){
        		cachePath = this.getExternalCacheDir().getPath();
        	}else if(context.getCacheDir() != null){
        		cachePath = context.getCacheDir().getPath();
        	}else{
        		cachePath = null;
        	}
        } else {
            if(context.getCacheDir() != null){
            	cachePath = context.getCacheDir().getPath();
            }else{
            	cachePath = null;
            }
        }
		
		return new File(cachePath + File.separator + uniqueName);
	}

	public void clearCache() {
		final File cacheDir = getDiskCacheDir(this, "images_cache");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Removes the files inside the directory but keeps the directory itself, on a
					// worker thread.
					FileUtils.cleanDirectory(cacheDir);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}
	private int getDiskCacheSize() {
		return mPrefs.getInt("CACHE_SIZE", CloudFileManagerApp.DISK_CACHE_SIZE);
	}

	public void setDiskCacheSize(String preferenceKey) {
		int size = 0;
		getResources();
		
		// Keys match case-insensitively, so "SIZE_50MB" gives 50*1024*1024 = 52,428,800 bytes, and
		// any unlisted key falls through to 200 MB, which is 209,715,200 bytes.
		if (preferenceKey
				.equalsIgnoreCase("size_25mb")) {
			size = 25 *1024 * 1024;

		}else if (preferenceKey
				.equalsIgnoreCase("size_50mb")) {
			size = 50 *1024 * 1024;

		}
		else if (preferenceKey
				.equalsIgnoreCase("size_100mb")) {
			size = 100 *1024 * 1024;

		}
		else if (preferenceKey
				.equalsIgnoreCase("size_150mb")) {
			size = 150 *1024 * 1024;

		}
		else {
			size = 200 * 1024 * 1024;
		}
		mPrefs.edit().putInt("CACHE_SIZE", size).commit();
	}

	
}
