/*
 * Serves as the start screen: it places CloudListFragment in the item_list container, loads a
 * banner ad, may show a rating dialog, and opens a browser activity for whichever storage entry
 * the fragment reports. The fragment reaches this activity through its Callbacks interface.
 * Routing goes by CloudItem id: 1 for Google Drive, 2 for Dropbox, anything else for local files.
 * The options menu opens the settings screen.
 */
package my.mobi.android.apps4u.cloudfilemanager;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.androidsx.rateme.RateMeDialog;
import com.androidsx.rateme.RateMeDialogTimer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.plus.PlusOneButton;

import my.mobi.android.apps4u.cloudfilemanager.dropbox.DropboxActivity;
import my.mobi.android.apps4u.cloudfilemanager.filebrowser.FileBrowserActivity;
import my.mobi.android.apps4u.cloudfilemanager.gdrive.GDriveActivity;
import my.mobi.android.apps4u.cloudfilemanager.model.CloudItem;

/**
 * An activity presenting the list of cloud storages.
 * <p>
 * This activity also implements the required {@link CloudListFragment.Callbacks}
 * interface to listen for item selections.
 */
public class MainActivity extends ActionBarActivity implements
		CloudListFragment.Callbacks {


	/**
	 * Name of the preferences file shared by the application, the storage list and this activity.
	 */
	public static final String PREF_NAME = "cfm";
	public static final String SHOW_HIDDEN = "show_hidden";
	private static final int PLUS_ONE_REQUEST_CODE = 0;
	public static final String PLAY_URL = "https://market.android.com/details?id=my.mobi.android.apps4u.cloudfilemanager";
	private PlusOneButton mPlusOneButton;
	protected SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mPrefs = getSharedPreferences(PREF_NAME, 0);
		mPlusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);


		AdView mAdView = (AdView) findViewById(R.id.adView);
		// Ads requested from the emulator and from the listed device IDs are served as test ads.
		AdRequest adRequestSmartBanner = new AdRequest.Builder()
		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		.addTestDevice("AA27FC2B6099F77BD09A06D63C524EEF")
		.addTestDevice("675697A0AF3C7FB2D2DEC2604BA7E7E4")
		.addTestDevice("8AE72B6C79F77C7920A4F168BD6E1C8D")
		.addTestDevice("0F4F4F364D3E2E09435D3081C9E8246F")
		.addTestDevice("0AC32E63EA27B4DA75A9856CAFCE44B9")
		.addTestDevice("1FDBB73CDEFB33663720814C970DBC07")
		.build();
		
		mAdView.loadAd(adRequestSmartBanner);

		
		CloudListFragment cloudFragment = new CloudListFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Uses replace rather than add, so the container holds one list fragment even when the
		// activity is recreated.
		ft.replace(R.id.item_list, cloudFragment);
		ft.commit();
	}

	@Override
	protected void onStart(){
		super.onStart();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			// Runs only from Ice Cream Sandwich on; the timer is told of each start before it is
			// asked whether the dialog is due.
			RateMeDialogTimer.onStart(this);
			if (RateMeDialogTimer.shouldShowRateDialog(this, 2, 35)) {
				showCustomRateMeDialog();
			}

		}
	}


	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void showCustomRateMeDialog() {
		// The version is checked again inside the method, guarding the framework fragment manager
		// call used to show the dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			new RateMeDialog.Builder(getPackageName())
			.setHeaderBackgroundColor(getResources().getColor(R.color.dialog_primary))
			.setBodyBackgroundColor(getResources().getColor(R.color.dialog_primary_light))
			.setBodyTextColor(getResources().getColor(R.color.dialog_text_foreground))
			.enableFeedbackByEmail("feedback@apps.example")
			.showAppIcon(R.mipmap.ic_launcher)
			.setShowShareButton(true)
			.setRateButtonBackgroundColor(getResources().getColor(R.color.dialog_primary))
			.setRateButtonPressedBackgroundColor(getResources().getColor(R.color.dialog_primary_dark))
			.setOnActionListener(new RateMeDialog.RateMeOnActionListener() {
				// The chosen action and rating are ignored.
				@Override
				public void onHandleRateMeAction(RateMeDialog.RateMeAction action, float rating) {
				}
			})
			.build()
			.show(getFragmentManager(), "custom-dialog");    
		}
	}



	/**
	 * Callback method from
	 * {@link CloudListFragment.Callbacks}
	 * indicating that the given item was selected.
	 */
	@Override
	public void onItemSelected(CloudItem cloudItem) {
		// Null or non-clickable items are ignored; all three items in the list are made clickable.
		if(cloudItem != null && cloudItem.isClickable()){
			if(cloudItem.getId() == 1){
				Intent intent=new Intent(this, GDriveActivity.class);
				
				startActivity(intent);

			}else if(cloudItem.getId() == 2){
				Intent intent=new Intent(this, DropboxActivity.class);
				startActivity(intent);

			}else{ //Local
				// Any other id, which in the list is 50, opens the local file browser.
				Intent intent=new Intent(this, FileBrowserActivity.class);
				

				startActivity(intent);

			}

		}


	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mPlusOneButton != null){
			mPlusOneButton.initialize(PLAY_URL, PLUS_ONE_REQUEST_CODE);
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res=false;
		
		int id = item.getItemId();
		// Below Honeycomb the settings item opens nothing but is still reported as handled, so
		// super is not called for it.
		if (id == R.id.action_settings) {
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Intent intent=new Intent(this, SettingsActivity.class);
				startActivity(intent);

			
			} 
			res=true;
		} 
		
		if(!res){
			res = super.onOptionsItemSelected(item);
		}
		return res;
		
	}
	
}
