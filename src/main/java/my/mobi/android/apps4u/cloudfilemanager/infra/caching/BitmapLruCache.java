package my.mobi.android.apps4u.cloudfilemanager.infra.caching;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Two-level bitmap cache: the shared memory LruCache, and a DiskLruCache once one is set. On
 * disk each bitmap is stored compressed in its image type, under the MD5 hex of its key.
 */
public class BitmapLruCache {

	private final LruCache<String, Bitmap> memoryCache;
	// Set from a worker thread once the disk cache is open; memory only until then.
	private volatile DiskLruCache diskLruCache;

	public BitmapLruCache(LruCache<String, Bitmap> memoryCache) {
		this.memoryCache = memoryCache;
	}

	public void setDiskLruCache(DiskLruCache diskLruCache) {
		this.diskLruCache = diskLruCache;
	}

	/**
	 * A bitmap found only on disk is put back in memory.
	 */
	public Bitmap get(String key) {
		Bitmap bitmap = memoryCache.get(key);
		// The volatile field is read once, so the null check and the use see the same cache.
		DiskLruCache disk = diskLruCache;
		if (bitmap == null && disk != null) {
			try {
				DiskLruCache.Snapshot snapshot = disk.get(diskKey(key));
				if (snapshot != null) {
					try {
						// A stream that does not decode gives null. That is returned as a miss and
						// is not put in memory.
						bitmap = BitmapFactory.decodeStream(snapshot.getInputStream(0));
					} finally {
						snapshot.close();
					}
					if (bitmap != null) {
						memoryCache.put(key, bitmap);
					}
				}
			} catch (Exception e) {
				// A disk error counts as a miss; get does not fail because of it.
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * A null bitmap is ignored. imageType is "jpg", "png", "webp" or null (PNG).
	 */
	public void put(String key, Bitmap bitmap, String imageType) {
		if (bitmap == null) {
			return;
		}
		// Memory is filled first, so a bitmap is cached even before the disk cache is set.
		memoryCache.put(key, bitmap);
		DiskLruCache disk = diskLruCache;
		if (disk == null) {
			return;
		}
		try {
			// null while another thread writes the same entry: that one is stored.
			DiskLruCache.Editor editor = disk.edit(diskKey(key));
			if (editor != null) {
				OutputStream out = editor.newOutputStream(0);
				boolean written;
				try {
					// 90 is the quality for JPEG and WEBP; PNG is lossless and ignores it.
					written = bitmap.compress(compressFormat(imageType), 90, out);
				} finally {
					// The stream is closed before commit or abort.
					out.close();
				}
				// A failed compress aborts the edit, so no partial entry is left on disk.
				if (written) {
					editor.commit();
				} else {
					editor.abort();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any value other than "jpg" or "webp", "jpeg" included, gives PNG.
	 */
	private static Bitmap.CompressFormat compressFormat(String imageType) {
		if ("jpg".equals(imageType)) {
			return Bitmap.CompressFormat.JPEG;
		} else if ("webp".equals(imageType)) {
			return Bitmap.CompressFormat.WEBP;
		}
		return Bitmap.CompressFormat.PNG;
	}

	// DiskLruCache keys must match [a-z0-9_-]{1,64}.
	private static String diskKey(String key) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(Charset.forName("UTF-8")));
		// %032x keeps leading zeros, so the key is always 32 hex characters. Signum 1 reads the
		// digest as a positive number.
		return String.format("%032x", new BigInteger(1, digest));
	}
}
