/*
 * Runs MainActivity end to end under Robolectric against a local Drive server (DriveStandInServer)
 * rooted in target/start/drive and a Dropbox folder under target/start/dropbox. It then prints the
 * storage rows and renders the window's decor view offscreen into target/screen.png. The server is
 * stopped in finally, whether the run succeeds or throws.
 */
package my.mobi.android.apps4u.cloudfilemanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import my.mobi.android.apps4u.cloudfilemanager.model.CloudItem;
import standin.drive.DriveStandInServer;

/**
 * The start command (README): boots the app in Robolectric with the Drive stand-in server on a
 * free loopback port and the Dropbox stand-in folder, launches MainActivity, prints the rows it
 * shows and saves a screenshot to target/screen.png. Not named *Test, so the test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		File base = new File("target/start");
		File driveRoot = new File(base, "drive");
		File dropboxRoot = new File(base, "dropbox");
		driveRoot.mkdirs();
		dropboxRoot.mkdirs();
		// Set before the activity is built, so it is already in place when the app starts.
		System.setProperty("dropbox.root", dropboxRoot.getAbsolutePath());
		DriveStandInServer server = new DriveStandInServer(driveRoot);
		// start returns the server's root URL, which is written to the app's preferences as
		// drive_root_url before MainActivity is created.
		String rootUrl = server.start();
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_NAME, 0).edit()
				.putString("drive_root_url", rootUrl).commit();
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Runs the tasks posted to the main looper, so the list has been filled before it is
			// read.
			ShadowLooper.idleMainLooper();
			ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.item_list);
			ListAdapter adapter = list.getListAdapter();
			System.out.println("Drive stand-in: " + rootUrl + "  Dropbox stand-in: " + dropboxRoot.getAbsolutePath());
			for (int i = 0; i < adapter.getCount(); i++) {
				CloudItem item = (CloudItem) adapter.getItem(i);
				// Each row prints its name, followed by the account description in parentheses
				// when one is set.
				System.out.println(item.getName() + (item.getDesc() != null ? " (" + item.getDesc() + ")" : ""));
			}
			View v = activity.getWindow().getDecorView();
			// The view is measured and laid out by hand at 480x800 because nothing attaches the
			// window to a real screen; the bitmap below has the same size.
			v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, 480, 800);
			Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(b));
			try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
				// The quality argument has no effect for PNG, which is lossless.
				b.compress(Bitmap.CompressFormat.PNG, 100, o);
			}
			System.out.println("Screenshot: target/screen.png");
		} finally {
			server.stop();
		}
	}
}
