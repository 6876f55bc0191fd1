package my.mobi.android.apps4u.cloudfilemanager;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import my.mobi.android.apps4u.cloudfilemanager.model.CloudItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startListsTheThreeStoragesWithTheSignedInAccount() {
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_NAME, 0).edit()
				.putString("db_accountName", "Jane Roe").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.item_list);
		ListAdapter adapter = list.getListAdapter();
		assertEquals(3, adapter.getCount());
		assertEquals("GDrive", ((CloudItem) adapter.getItem(0)).getName());
		assertEquals("Dropbox", ((CloudItem) adapter.getItem(1)).getName());
		assertEquals("Jane Roe", ((CloudItem) adapter.getItem(1)).getDesc());
		assertEquals(50, ((CloudItem) adapter.getItem(2)).getId());
	}
}
