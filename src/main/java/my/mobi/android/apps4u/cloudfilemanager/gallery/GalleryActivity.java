package my.mobi.android.apps4u.cloudfilemanager.gallery;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import my.mobi.android.apps4u.cloudfilemanager.R;

/**
 * Hosts ImagePagerFragment, which gets this intent's extras (FILE_POSITION, PATH_TYPE) as its
 * arguments. Back and Up go through the fragment's onBackPressed, which hands the deleted images
 * to the caller.
 */
public class GalleryActivity extends ActionBarActivity implements GalleryCallback {

	private ImagePagerFragment imagePagerFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		FragmentManager fragmentManager = getSupportFragmentManager();
		imagePagerFragment = (ImagePagerFragment) fragmentManager.findFragmentById(android.R.id.content);
		if (imagePagerFragment == null) {
			imagePagerFragment = new ImagePagerFragment();
			imagePagerFragment.setArguments(getIntent().getExtras());
			fragmentManager.beginTransaction().add(android.R.id.content, imagePagerFragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gallery_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			imagePagerFragment.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		imagePagerFragment.onBackPressed();
	}

	@Override
	public void setTitle(String title) {
		super.setTitle((CharSequence) title);
	}
}
