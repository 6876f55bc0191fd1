/*
 * Robolectric tests of the main screen: the storage rows and their account descriptions, when the
 * rate dialog appears, and signing out from a row's popup. Each test writes preferences before
 * building the activity, so the activity finds them already set when it is created.
 */
package my.mobi.android.apps4u.cloudfilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidsx.rateme.RateMeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import my.mobi.android.apps4u.cloudfilemanager.model.CloudItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The activity's own preference file, where the tests seed account names and tokens and then
	 * check that they were removed.
	 */
	private final SharedPreferences cfm = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_NAME, 0);

	/**
	 * Idles the main looper before every lookup, so adapter changes posted by a click are applied
	 * before the rows are read.
	 */
	private static ListView rows(MainActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.item_list)).getListView();
	}

	@Test
	public void startListsTheThreeStoragesWithTheSignedInAccount() {
		// Only the Dropbox account is seeded, so row 1 (Dropbox) shows a description while row 0
		// (GDrive) hides its own.
		cfm.edit().putString("db_accountName", "Jane Roe").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView rows = rows(activity);
		ListAdapter adapter = rows.getAdapter();
		assertEquals(3, adapter.getCount());
		assertEquals("GDrive", ((CloudItem) adapter.getItem(0)).getName());
		assertEquals("Dropbox", ((CloudItem) adapter.getItem(1)).getName());
		assertEquals("Local Storage", ((CloudItem) adapter.getItem(2)).getName());
		// The Local Storage row carries id 50.
		assertEquals(50, ((CloudItem) adapter.getItem(2)).getId());
		TextView dbName = (TextView) rows.getChildAt(1).findViewById(R.id.cloudItemDesc);
		assertEquals(View.VISIBLE, dbName.getVisibility());
		assertEquals("Jane Roe", dbName.getText().toString());
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.cloudItemDesc).getVisibility());
		// In this test setup the ad and +1 views are TextViews that show "Ad" and "+1".
		assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
		assertEquals("+1", ((TextView) activity.findViewById(R.id.plus_one_button)).getText().toString());
		// With no launch history seeded, no rate dialog is added under the "custom-dialog" tag.
		assertNull(activity.getFragmentManager().findFragmentByTag("custom-dialog"));
	}

	@Test
	public void rateDialogShowsAfterEnoughLaunchesAndDays() {
		// 40 launches and a first launch three days back (3 * 24 * 3600 * 1000 = 259,200,000 ms
		// before the Robolectric clock) are expected to trigger the rate dialog.
		RuntimeEnvironment.getApplication().getSharedPreferences("rateme", 0).edit().putInt("launch_times", 40)
				.putLong("first_launch", ShadowSystem.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("custom-dialog");
		assertTrue(dialog instanceof RateMeDialog);
		assertTrue(dialog.getDialog().isShowing());
	}

	@Test
	public void signOutFromTheRowPopupForgetsTheAccount() {
		// Both accounts are signed in: the Drive account name, plus the Dropbox name and both
		// Dropbox token keys.
		cfm.edit().putString("accountName", "jane@example.com").putString("db_accountName", "Jane Roe")
				.putString("ACCESS_KEY", "oauth2:").putString("ACCESS_SECRET", "token").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Dropbox's row 1 is handled first, then GDrive's row 0; the first entry of each row's
		// popup is the sign-out item.
		for (int row = 1; row >= 0; row--) {
			rows(activity).getChildAt(row).findViewById(R.id.popup_imageview).performClick();
			// Robolectric keeps the latest popup window shown; its content is a ListView of the
			// menu entries.
			ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			popup.performItemClick(popup.getChildAt(0), 0, 0);
			assertEquals(View.GONE, rows(activity).getChildAt(row).findViewById(R.id.cloudItemDesc).getVisibility());
			assertNull(((CloudItem) rows(activity).getAdapter().getItem(row)).getDesc());
		}
		// Dropbox sign-out must remove the name and both tokens, and GDrive sign-out must remove
		// accountName.
		assertFalse(cfm.contains("db_accountName") || cfm.contains("ACCESS_KEY") || cfm.contains("ACCESS_SECRET"));
		assertFalse(cfm.contains("accountName"));
	}
}
