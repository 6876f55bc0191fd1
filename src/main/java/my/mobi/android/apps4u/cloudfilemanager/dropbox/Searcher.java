package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.util.List;

/**
 * Runs Dropbox searches on its own thread: each setSearchText wakes it up, and it reports to the
 * NetLoad from this thread. Results of a text already replaced by a newer one are dropped.
 */
public class Searcher extends Thread {

	private final Object lock = new Object();
	private DropboxAPI<AndroidAuthSession> mApi;
	private NetLoad netLoad;
	private String searchText;
	private volatile boolean isRunning = true;

	public Searcher(DropboxAPI<AndroidAuthSession> api, NetLoad netLoad) {
		this.mApi = api;
		this.netLoad = netLoad;
	}

	public void setSearchText(String text) {
		synchronized (lock) {
			searchText = text;
			lock.notifyAll();
		}
	}

	public void stopThread() {
		synchronized (lock) {
			isRunning = false;
			lock.notifyAll();
		}
	}

	@Override
	public void run() {
		while (true) {
			String text;
			synchronized (lock) {
				// Sleeps while there is no text. stopThread wakes the thread so it can exit.
				while (isRunning && searchText == null) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						// An interrupt ends the thread.
						return;
					}
				}
				text = searchText;
				// Cleared so each text is searched once. A text set during the search is picked up
				// on the next pass.
				searchText = null;
			}
			if (!isRunning) {
				return;
			}
			netLoad.onLoadingStart();
			try {
				// Searches from the root for up to 1000 results; false leaves deleted entries out.
				List<DropboxAPI.Entry> entries = mApi.search("/", text, 1000, false);
				synchronized (lock) {
					// A non-null searchText means a newer text arrived during the search, so these
					// results are dropped.
					if (isRunning && searchText == null) {
						netLoad.onSuccess(entries);
					}
				}
			} catch (DropboxException e) {
				e.printStackTrace();
			}
		}
	}
}
