package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Shows the current Dropbox folder as a row of buttons, the root "/" first. Tapping a parent folder
 * goes there and tells the listener; the current folder's button does nothing.
 */
public class PathBar extends HorizontalScrollView {

	public interface OnDirectoryChangedListener {
		void directoryChanged(DropboxFileItem newCurrentDir);
	}

	private final LinearLayout segments;
	private String currentPath;
	private OnDirectoryChangedListener onDirectoryChangedListener;

	public PathBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		segments = new LinearLayout(context);
		addView(segments);
		// Every bar starts at the root until cd is called.
		cd("/");
	}

	public void setOnDirectoryChangedListener(OnDirectoryChangedListener listener) {
		onDirectoryChangedListener = listener;
	}

	public DropboxFileItem getCurrentDirectory() {
		DropboxFileItem currentDirectory = new DropboxFileItem(currentPath);
		currentDirectory.setDirectory(true);
		return currentDirectory;
	}

	/**
	 * Shows path; a trailing slash is dropped, so "/a/b/" and "/a/b" give the same folder.
	 */
	public void cd(String path) {
		// length > 1 keeps the root "/" intact.
		if (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		currentPath = path;
		segments.removeAllViews();
		addSegment("/", "/");
		String segmentPath = "";
		// "/a/b" splits into "", "a", "b". The empty part is skipped, giving the segments "/a" and
		// "/a/b".
		for (String name : path.split("/")) {
			if (name.length() > 0) {
				segmentPath += "/" + name;
				addSegment(name, segmentPath);
			}
		}
		// Posted so the scroll runs after the new buttons are laid out, which leaves the last
		// segment in view.
		post(new Runnable() {
			public void run() {
				fullScroll(FOCUS_RIGHT);
			}
		});
	}

	private void addSegment(String name, final String segmentPath) {
		Button button = new Button(getContext());
		button.setText(name);
		button.setAllCaps(false);
		// The current folder's button gets no listener.
		if (!segmentPath.equals(currentPath)) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// cd runs first, so getCurrentDirectory already returns the tapped folder.
					cd(segmentPath);
					if (onDirectoryChangedListener != null) {
						onDirectoryChangedListener.directoryChanged(getCurrentDirectory());
					}
				}
			});
		}
		segments.addView(button);
	}
}
