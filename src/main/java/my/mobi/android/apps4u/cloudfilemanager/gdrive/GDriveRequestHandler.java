/*
 * Picasso request handler that loads images from "gdrive" URIs through the signed-in Drive client
 * and keeps them in a bitmap LRU cache. canHandleRequest accepts only that scheme. load reads the
 * gdrivepath and gDriveImageType query parameters. It returns a cached bitmap marked MEMORY, or it
 * downloads and decodes the image, caches it with its type, and returns it marked NETWORK.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.io.InputStream;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.infra.caching.BitmapLruCache;

/**
 * Custom request handler to handle GDrive Image urls
 */
public class GDriveRequestHandler extends RequestHandler {

    private CloudFileManagerApp cloudFileManagerApp;

    private BitmapLruCache bitmapLruCache;

    /**
     * The real image URL travels in the gdrivepath query parameter of a URI with this scheme.
     */
    public static final String SCHEME_GDRIVE = "gdrive";

    public GDriveRequestHandler(CloudFileManagerApp cloudFileManagerAp, BitmapLruCache bitmapLruCache) {
        this.cloudFileManagerApp = cloudFileManagerAp;
        this.bitmapLruCache = bitmapLruCache;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        // The match ignores case, and a URI with no scheme is refused.
        return (scheme != null && SCHEME_GDRIVE.equalsIgnoreCase(scheme));
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        // When the app has no Drive client, no request is made and load returns null.
        Drive mService = cloudFileManagerApp.getDrive();
        Result result = null;
        if (mService != null) {
            try {
                Uri uri = data.uri;
                String downloadPath = uri.getQueryParameter("gdrivepath");
                String imageType = uri.getQueryParameter("gDriveImageType");
                // The cache key is the download URL, not the whole gdrive URI, so the same image
                // is shared across URIs with different image types.
                Bitmap bitmap = bitmapLruCache.get(downloadPath);
                if (bitmap != null) {
                    result = new Result(bitmap, Picasso.LoadedFrom.MEMORY);
                } else {
                    // The request is built through Drive's request factory so that it carries the
                    // Drive client's credentials.
                    HttpResponse respEntity = mService
                            .getRequestFactory()
                            .buildGetRequest(new GenericUrl(downloadPath))
                            .execute();
                    InputStream in = respEntity.getContent();
                    // A stream that does not decode gives a null bitmap, which is still put in the
                    // cache. Either way disconnect closes the stream and releases the connection.
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        respEntity.disconnect();
                    }
                    bitmapLruCache.put(downloadPath, bitmap, imageType);
                    result = new Result(bitmap, Picasso.LoadedFrom.NETWORK);
                }
            } catch (Exception e) {
                // Any failure, including a missing gdrivepath, is only logged, and load then
                // returns null.
                e.printStackTrace();
            }
        }
        return result;
    }

    private boolean isExtension(String path, String extn) {
        return path.endsWith(extn);
    }
}
