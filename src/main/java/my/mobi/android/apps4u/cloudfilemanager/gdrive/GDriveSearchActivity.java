/*
 * Shows GDriveSearchFragment as the whole content of the activity, under a "Drive" action bar
 * whose up arrow closes the activity.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import my.mobi.android.apps4u.cloudfilemanager.R;

public class GDriveSearchActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(android.R.id.content);

        // After recreation the FragmentManager has already restored the fragment, so it is added
        // only on first creation, which avoids a second copy.
        if (f == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, new GDriveSearchFragment());
            ft.commit();
        }

        ActionBar ab = getSupportActionBar();
        ab.setIcon(R.drawable.gdrive);
        ab.setTitle("Drive");
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up simply finishes this activity, which returns to the screen that started it.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
