package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Saves one Drive URL to a local file with a GET through the Drive client, so the request carries
 * the account's authorisation.
 */
public class HttpDownloadManager {

	private String url;
	private String destFilePath;
	private long expectedSize;

	/**
	 * An expectedSize of 0 or less means the size is unknown and is not checked.
	 */
	public HttpDownloadManager(String url, String destFilePath, long expectedSize) {
		this.url = url;
		this.destFilePath = destFilePath;
		this.expectedSize = expectedSize;
	}

	/**
	 * Blocks until the download ends. Returns false when the request fails, or when a known size
	 * does not match what arrived (that file is then deleted).
	 */
	public boolean download(Drive drive) {
		File file = new File(destFilePath);
		try {
			HttpResponse response = drive.getRequestFactory().buildGetRequest(new GenericUrl(url)).execute();
			OutputStream out = new FileOutputStream(file);
			try {
				response.download(out);
			} finally {
				out.close();
				response.disconnect();
			}
			if (expectedSize <= 0 || file.length() == expectedSize) {
				return true;
			}
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
