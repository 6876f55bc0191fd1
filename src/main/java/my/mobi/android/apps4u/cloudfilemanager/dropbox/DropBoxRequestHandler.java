/*
 * A Picasso RequestHandler that loads images for "dropbox" URIs. The URI path is the Dropbox path,
 * and the "type" query parameter chooses between a 64x64 thumbnail and the full file. Each load
 * first checks the shared BitmapLruCache, then fetches through the app's DropboxAPI, decodes,
 * stores the bitmap in the cache and returns it tagged MEMORY or NETWORK. The load returns null
 * when there is no API, no type parameter, or a failure.
 */
package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;
import my.mobi.android.apps4u.cloudfilemanager.infra.caching.BitmapLruCache;

public class DropBoxRequestHandler extends RequestHandler {

	public static final String SCHEME_DROPBOX = "dropbox";
	private CloudFileManagerApp cloudFileManagerApp;
	private BitmapLruCache bitmapLruCache;

	public DropBoxRequestHandler(CloudFileManagerApp app, BitmapLruCache memCache) {
		cloudFileManagerApp = app;
		bitmapLruCache = memCache;
	}

	@Override
	public boolean canHandleRequest(Request data) {
		String scheme = data.uri.getScheme();
		return (scheme != null) && (SCHEME_DROPBOX.equalsIgnoreCase(scheme));
	}

	@Override
	public Result load(Request data, int networkPolicy) throws IOException {
		DropboxAPI<AndroidAuthSession> dropboxApi = cloudFileManagerApp.getDropboxAPI();
		if (dropboxApi != null) {
			try {
				Uri uri = data.uri;
				String path = uri.getPath();
				String type = uri.getQueryParameter("type");
				// A URI without a "type" parameter is accepted by canHandleRequest but falls
				// through to the null result.
				if (type != null) {
					Bitmap resultBitmap = null;
					if (type.equalsIgnoreCase("thumbnail")) {// thumbnail
																// request
						resultBitmap = bitmapLruCache.get(path + "/" + type);
						if (resultBitmap != null) {
							return new Result(resultBitmap, Picasso.LoadedFrom.MEMORY);
						}
						// PNG is the default. Only the suffixes ".jpg", ".JPG" and ".jpeg" switch
						// to JPEG, so "a.JPEG" or "a.Jpg" still asks for PNG.
						com.dropbox.client2.DropboxAPI.ThumbFormat format = DropboxAPI.ThumbFormat.PNG;
						if (isExtension(path, ".jpg") || isExtension(path, ".JPG") || isExtension(path, ".jpeg")) {
							format = DropboxAPI.ThumbFormat.JPEG;
						}

						InputStream in = dropboxApi.getThumbnailStream(path, DropboxAPI.ThumbSize.ICON_64x64, format);
						// The thumbnail stream is closed whether or not it decodes; a failed decode
						// gives a null bitmap, which the cache ignores.
						try {
							resultBitmap = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
						bitmapLruCache.put(path + "/" + type, resultBitmap, null);
						return new Result(resultBitmap, Picasso.LoadedFrom.NETWORK);
					} else {
						// Any type value other than "thumbnail" loads the full file, cached under
						// the bare path.
						resultBitmap = bitmapLruCache.get(path);
						if (resultBitmap != null) {
							return new Result(resultBitmap, Picasso.LoadedFrom.MEMORY);
						}
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						try {
							// The whole file is buffered in memory before it is decoded.
							dropboxApi.getFile(path, null, outputStream, null);
							byte[] bytes = outputStream.toByteArray();
							resultBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
							// The full image is cached with its image type, while thumbnails are
							// cached with null.
							String imageType = Utils.getImageType(path);
							bitmapLruCache.put(path, resultBitmap, imageType);
							return new Result(resultBitmap, Picasso.LoadedFrom.NETWORK);
						} catch (Throwable e) {
							e.printStackTrace();
						} finally {
							if (outputStream != null) {
								outputStream.close();
							}
						}

					}
				}
			} catch (DropboxException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * A case-sensitive suffix test.
	 */
	private boolean isExtension(String path, String extn) {
		return path.endsWith(extn);
	}

}
