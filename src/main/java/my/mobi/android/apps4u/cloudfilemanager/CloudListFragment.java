/*
 * Shows a fixed list of three storage entries: Google Drive (id 1), Dropbox (id 2) and local
 * storage (id 50), with each signed-in account name from the shared preferences shown under its
 * title. onActivityCreated builds the adapter, and onResume rereads the two account names into
 * positions 0 and 1, so that order must not change. Taps are forwarded to the host activity
 * through Callbacks, and onAttach requires the activity to implement them. A row's popup menu
 * signs out by removing the stored keys and hiding the name.
 */
package my.mobi.android.apps4u.cloudfilemanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.model.CloudItem;

public class CloudListFragment extends ListFragment {
	
	private SharedPreferences settings;
	/**
	 * Starts as a no-op implementation and is replaced by the activity in onAttach.
	 */
	private Callbacks callbacks = sDummyCallbacks;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getActivity().getSharedPreferences(MainActivity.PREF_NAME, 0);
        setRetainInstance(false);
    }
	@SuppressWarnings("deprecation")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getView().setBackgroundDrawable(getResources().getDrawable(R.drawable.background_card));
		getListView().setDividerHeight(3);
		
		getListView().setClickable(true);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String accountName = settings.getString("accountName",null);
		
		// A null account name leaves the description null, which getView renders as a hidden line
		// with no popup button.
		List<CloudItem> clouditems = new ArrayList<CloudItem>();
		CloudItem gdriveCloudItem = new CloudItem(1,"GDrive",R.mipmap.gdrive);
		gdriveCloudItem.setDesc(accountName);
		gdriveCloudItem.setVisible(true);
		gdriveCloudItem.setClickable(true);
		clouditems.add(gdriveCloudItem);

		
		String db_accountName = settings.getString("db_accountName",null);
		CloudItem dbCloudItem = new CloudItem(2,"Dropbox",R.mipmap.dropbox);
		dbCloudItem.setDesc(db_accountName);
		dbCloudItem.setClickable(true);
		dbCloudItem.setVisible(true);
		clouditems.add(dbCloudItem);
		
		
		CloudItem localCloudItem = new CloudItem(50,"Local Storage",R.drawable.ic_action_sd_storage);
		localCloudItem.setVisible(true);
		localCloudItem.setClickable(true);
		clouditems.add(localCloudItem);
		

		CloudListArrayAdapter listAdapter = new CloudListArrayAdapter(getActivity(), clouditems);
		setListAdapter(listAdapter);
		// Highlights the Drive row at start; single choice mode keeps one row checked at a time.
		setActivatedPosition(0);
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		setActivatedPosition(position);
		
		CloudListArrayAdapter shortCutListArrayAdapter = (CloudListArrayAdapter) this.getListAdapter();
		CloudItem cloudItem = shortCutListArrayAdapter.getItem(position);
		// Redraws the rows, picking up the new checked state and any description cleared by a
		// sign-out.
		shortCutListArrayAdapter.notifyDataSetChanged();
		callbacks.onItemSelected(cloudItem);

	}
	/**
	 * getListView throws when the fragment's view is not yet created, so any failure is printed
	 * and the call does nothing.
	 */
	private void setActivatedPosition(int position) {
		try {
			getListView().setItemChecked(position,true);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
	}
	/**
	 * Implemented by the host activity to receive the tapped CloudItem.
	 */
	public interface Callbacks {
        void onItemSelected(CloudItem cloudItem);
    }
	/*
	 * A dummy implementation of the callback interface that does nothing. Used
	 * only when this fragment is not attached to an activity.
	 */

	private static Callbacks sDummyCallbacks = new Callbacks() {

		@Override
		public void onItemSelected(CloudItem file) {
		}

		
	};
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callbacks = (Callbacks) activity;
    }
 

    
    @Override
    public void onDetach() {
        super.onDetach();

        callbacks = null;
    }
    
    @Override
    public void onResume() {
    	// Runs after onActivityCreated, so the adapter exists. Rereading here picks up accounts
    	// signed in or out while another screen was in front. Positions 0 and 1 are assumed to be
    	// Drive and Dropbox.
    	String accountName = settings.getString("accountName",null);
    	CloudListArrayAdapter adapter =  (CloudListArrayAdapter)getListAdapter();
    	CloudItem gdriveCloudItem = adapter.getItem(0);
		gdriveCloudItem.setDesc(accountName);
		
		String db_accountName = settings.getString("db_accountName",null);
		CloudItem dbCloudItem = adapter.getItem(1);
		dbCloudItem.setDesc(db_accountName);
    	
    	adapter.notifyDataSetChanged();

    	super.onResume();
    }
    
    
	class CloudListArrayAdapter extends ArrayAdapter<CloudItem> {
		public CloudListArrayAdapter(Context context, List<CloudItem> list) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(context, 0, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The adapter is built with getActivity(), so its context is an Activity.
			final Activity currentActivity = (Activity) getContext();
			final LayoutInflater inflater = currentActivity.getLayoutInflater();
			View rowView = inflater.inflate(R.layout.cloud_item_list, parent,
					false);

			final CloudItem cloudItem = getItem(position);

			final TextView cloudItemDesc = (TextView) rowView
					.findViewById(R.id.cloudItemDesc);
			if (cloudItem.getDesc() != null) {
				cloudItemDesc.setVisibility(View.VISIBLE);
				cloudItemDesc.setText(cloudItem.getDesc());

			} else {
				cloudItemDesc.setVisibility(View.GONE);
			}

			TextView cloudItemTitle = (TextView) rowView.findViewById(R.id.cloudItemTitle);
			cloudItemTitle.setText(cloudItem.getName());

			ImageView cloudItemIcon = (ImageView) rowView.findViewById(R.id.cloudItemIcon);
			cloudItemIcon.setImageResource(cloudItem.getResourceId());

			final ImageView popupButton = (ImageView) rowView.findViewById(R.id.popup_imageview);
			// The local entry never gets a menu; the others get one only when a description, the
			// signed-in account name, is showing.
			if (cloudItem.getId() == 50) {
				popupButton.setVisibility(View.GONE);
			} else if (cloudItemDesc.getText() != null && cloudItemDesc.getText().length() > 0) {
				popupButton.setVisibility(View.VISIBLE);
				popupButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PopupMenu popup = new PopupMenu(getActivity(), popupButton);
						MenuInflater mMenuInflater = popup.getMenuInflater();
						mMenuInflater.inflate(R.menu.poupup_menu_main, popup.getMenu());
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								
								// Sign out of the account shown in this row
								if (cloudItem.getId() == 1) {
									settings.edit().remove("accountName").commit();
									
								} 
								else {
									// Any row other than Drive that can reach here is Dropbox,
									// since the local row has no button; its account name, access
									// key and secret are all removed.
									SharedPreferences.Editor e = settings.edit();
									e.remove("db_accountName").commit();
									e.remove("ACCESS_KEY").commit();
									e.remove("ACCESS_SECRET").commit();
									
								}
								// Clearing the item's description as well keeps the line and
								// button hidden when the list is redrawn.
								cloudItemDesc.setVisibility(View.GONE);
								popupButton.setVisibility(View.GONE);
								cloudItem.setDesc(null);

								return true;
							}
						});
						popup.show();

					}
				});
			} else {
				popupButton.setVisibility(View.GONE);
			}

			return rowView;
		}
	}
}
