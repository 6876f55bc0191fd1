package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.List;

/**
 * Worker that searches Drive titles. It waits for a text from setSearchText, keeping only the
 * latest one, and hands the untrashed matches to NetLoad on this thread (an empty list when the
 * call fails). stopThread ends it.
 */
public class Searcher extends Thread {

	private Drive drive;
	private NetLoad netLoad;
	private String searchText;
	private volatile boolean running = true;

	public Searcher(Drive drive, NetLoad netLoad) {
		this.drive = drive;
		this.netLoad = netLoad;
	}

	public synchronized void setSearchText(String searchText) {
		this.searchText = searchText;
		notify();
	}

	public synchronized void stopThread() {
		running = false;
		notify();
	}

	/**
	 * Blocks until a text arrives or the thread is stopped. Once stopped it returns null, which
	 * ends run and drops any pending text.
	 */
	private synchronized String nextText() throws InterruptedException {
		while (running && searchText == null) {
			wait();
		}
		String text = searchText;
		// Cleared so each text is searched once. Texts set during a search overwrite one another,
		// and only the last one is searched next.
		searchText = null;
		return running ? text : null;
	}

	@Override
	public void run() {
		try {
			String text;
			while ((text = nextText()) != null) {
				netLoad.onLoadingStart();
				List<File> files = null;
				try {
					// Backslashes are escaped before quotes, or the backslash added for a quote
					// would be doubled: it's becomes it\'s.
					String escaped = text.replace("\\", "\\\\").replace("'", "\\'");
					files = drive.files().list().setQ("title contains '" + escaped + "' and trashed = false").execute().getItems();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// No result is delivered after stopThread.
				if (running) {
					netLoad.onSuccess(files != null ? files : new ArrayList<File>());
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
