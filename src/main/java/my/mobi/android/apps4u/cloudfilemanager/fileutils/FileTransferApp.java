package my.mobi.android.apps4u.cloudfilemanager.fileutils;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Application base: the memory bitmap cache, the storage cards, the selected sort order and the
 * loader of local thumbnails.
 */
public class FileTransferApp extends Application {

	protected LruCache<String, Bitmap> lruCache;
	private StorageHelper storageHelper;
	private ImageLoader imageLoader;
	// Written from the sort worker thread, read on the UI thread.
	private volatile int orderSelected = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// An eighth of the heap, measured in bytes.
		lruCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
		storageHelper = new StorageHelper();
		imageLoader = new ImageLoader(lruCache);
	}

	public int getOrderSelected() {
		return orderSelected;
	}

	public void setOrderSelected(int orderSelected) {
		this.orderSelected = orderSelected;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public StorageHelper getStorageHelper() {
		return storageHelper;
	}
}
