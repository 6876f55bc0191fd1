/*
 * Checks that BitmapLruCache answers from its in-memory LruCache, writes to an attached
 * DiskLruCache only from then on, and refills memory from disk after an eviction. The files on
 * disk are then told apart by their first two bytes, which must show exactly one JPEG and one PNG.
 */
package my.mobi.android.apps4u.cloudfilemanager.infra.caching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Native graphics mode lets Robolectric really draw, read pixels and compress bitmaps, so the
 * getPixel call and the encoded bytes checked below are real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLruCacheTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void memoryFirstThenDiskInTheImageTypeGiven() throws Exception {
		LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(1 << 20);
		BitmapLruCache cache = new BitmapLruCache(memory);
		Bitmap red = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		cache.put("/before-disk.jpg", red, "jpg"); // no disk layer yet: memory only
		assertSame(red, cache.get("/before-disk.jpg"));
		cache.put("/none", null, "png");
		assertNull(cache.get("/none"));

		cache.setDiskLruCache(DiskLruCache.open(tmp.getRoot(), 107, 1, 1 << 20));
		cache.put("/photos/a.jpg", red, "jpg");
		cache.put("/photos/a.png/thumbnail", red, null);
		memory.evictAll();
		// Only memory ever held this key, so evicting memory loses it: the disk layer gets nothing
		// that was put before it was set.
		assertNull(cache.get("/before-disk.jpg"));
		Bitmap back = cache.get("/photos/a.jpg");
		assertEquals(8, back.getWidth());
		// A disk hit is put back into memory as the same object that get returned.
		assertSame(back, memory.get("/photos/a.jpg"));
		assertEquals(Color.RED, cache.get("/photos/a.png/thumbnail").getPixel(3, 3));

		Set<String> magics = new HashSet<String>();
		for (File f : tmp.getRoot().listFiles()) {
			if (!f.getName().startsWith("journal")) {
				try (FileInputStream in = new FileInputStream(f)) {
					magics.add(Integer.toHexString(in.read()) + Integer.toHexString(in.read()));
				}
			}
		}
		assertEquals(new HashSet<String>(Arrays.asList("ffd8", "8950")), magics); // JPEG, PNG
	}
}
