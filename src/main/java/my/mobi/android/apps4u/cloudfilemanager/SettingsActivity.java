/*
 * Shows the app's preference screen. The activity places a SettingsFragment in its content area,
 * and the fragment loads the preference layout and links two entries to the application object: it
 * passes a new cache size on and asks the application to clear the cache.
 */
package my.mobi.android.apps4u.cloudfilemanager;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

/**
 * Settings on the default SharedPreferences (delete_confirmation, root_explorer, show_hidden),
 * plus the image cache size, which applies from the next start, and clearing the image cache.
 */
public class SettingsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation; after a restart the fragment manager brings back the existing
		// fragment, and adding another would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			final CloudFileManagerApp app = (CloudFileManagerApp) getActivity().getApplication();
			findPreference("image_cache_size").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					app.setDiskCacheSize((String) newValue);
					// Returning true lets the preference save the new value.
					return true;
				}
			});
			findPreference("clear_image_cache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					app.clearCache();
					Toast.makeText(getActivity(), R.string.pref_cache_cleared, Toast.LENGTH_SHORT).show();
					return true;
				}
			});
		}
	}
}
