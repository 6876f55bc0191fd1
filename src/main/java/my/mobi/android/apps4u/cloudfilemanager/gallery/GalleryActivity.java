package my.mobi.android.apps4u.cloudfilemanager.gallery;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import my.mobi.android.apps4u.cloudfilemanager.R;

/**
 * Hosts ImagePagerFragment, which gets this intent's extras (FILE_POSITION, PATH_TYPE) as its
 * arguments. Back goes through the fragment's onBackPressed, which hands the deleted images to
 * the caller; the fragment handles Up itself.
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
	public void onBackPressed() {
		imagePagerFragment.onBackPressed();
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
	}
}
