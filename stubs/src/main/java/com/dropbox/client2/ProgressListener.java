// Stand-in for the Dropbox Core API v1 SDK (not served), working on a local folder.
package com.dropbox.client2;

/** Told how many bytes of a transfer have been copied so far. */
public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);
}
