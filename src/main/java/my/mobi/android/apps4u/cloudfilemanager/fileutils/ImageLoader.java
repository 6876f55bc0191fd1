package my.mobi.android.apps4u.cloudfilemanager.fileutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows thumbnails of local images: decoded off the UI thread, kept in the shared memory cache
 * under the file's path. The view keeps what it shows until its thumbnail is ready; the
 * thumbnail is dropped if the view was given another image meanwhile (a recycled row).
 */
public class ImageLoader {

	// Target thumbnail edge in pixels; images are subsampled by powers of two down to about this.
	private static final int THUMB_SIZE = 96;
	private final LruCache<String, Bitmap> cache;
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());
	// The path each view asked for last. Only touched on the UI thread.
	private final Map<ImageView, String> imageViews = new WeakHashMap<ImageView, String>();

	public ImageLoader(LruCache<String, Bitmap> cache) {
		this.cache = cache;
	}

	public void displayImage(final String absolutePath, final ImageView imageView) {
		imageViews.put(imageView, absolutePath);
		Bitmap bitmap = cache.get(absolutePath);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		final Bitmap placeholder = shownBitmap(imageView);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap thumbnail = decodeThumbnail(absolutePath);
				if (thumbnail == null) {
					return;
				}
				cache.put(absolutePath, thumbnail);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (absolutePath.equals(imageViews.get(imageView)) && shownBitmap(imageView) == placeholder) {
							imageView.setImageBitmap(thumbnail);
						}
					}
				});
			}
		});
	}

	private static Bitmap shownBitmap(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	private static Bitmap decodeThumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= THUMB_SIZE && options.outHeight / (sampleSize * 2) >= THUMB_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
