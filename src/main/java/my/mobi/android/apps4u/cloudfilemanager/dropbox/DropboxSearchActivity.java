/*
 * Hosts DropboxSearchFragment in the activity's content area under an action bar titled Dropbox
 * with Up enabled. The Up button simply finishes the activity.
 */
package my.mobi.android.apps4u.cloudfilemanager.dropbox;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import my.mobi.android.apps4u.cloudfilemanager.R;

public class DropboxSearchActivity  extends ActionBarActivity {
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     // The fragment is added only when none is present, so after recreation the restored
	     // fragment is reused rather than duplicated.
	     if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
	    	getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DropboxSearchFragment()).commit();
	     }
	        
	     ActionBar actionBar = getSupportActionBar();
	     actionBar.setIcon(R.drawable.dropbox);
	     actionBar.setTitle("Dropbox");
	     actionBar.setDisplayHomeAsUpEnabled(true);
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     boolean result;
	     switch (item.getItemId()) {
	         // Up closes this screen and returns to whatever started it, instead of navigating to
	         // a parent activity.
	         case android.R.id.home:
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
