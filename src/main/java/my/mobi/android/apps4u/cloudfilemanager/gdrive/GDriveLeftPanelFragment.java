/*
 * Left-hand navigation list with four fixed Drive views: My Drive, Shared with me, Starred and
 * Trash. My Drive starts checked. The host activity must implement GDriveLeftItemCallback, which
 * onAttach checks. Each click passes the chosen item to that callback and then moves the check
 * mark, so only the clicked row shows its vertical line. The labels are the same strings
 * GDriveFilesListTask compares when it picks a query.
 */
package my.mobi.android.apps4u.cloudfilemanager.gdrive;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.R;

public class GDriveLeftPanelFragment extends ListFragment implements GDriveConstants {

    /**
     * Starts as a no-op so that a click before onAttach calls nothing; onAttach replaces it with
     * the host activity.
     */
    private GDriveLeftItemCallback callbacks = sDummyCallbacks;

    public interface GDriveLeftItemCallback {
        void onItemSelected(GDriveLeftPaneItem cloudItem);
    }

    private static GDriveLeftItemCallback sDummyCallbacks = new GDriveLeftItemCallback() {
        @Override
        public void onItemSelected(GDriveLeftPaneItem cloudItem) {
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is not retained across configuration changes, so onActivityCreated rebuilds
        // the four items each time.
        setRetainInstance(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setBackgroundResource(R.color.left_item_background);
        getListView().setDividerHeight(0);
        // Single choice matches the adapter's rule of exactly one checked row.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Ids run 0 to 3 in display order, and only My Drive is checked at first.
        List<GDriveLeftPaneItem> gDriveLeftPaneItems = new ArrayList<GDriveLeftPaneItem>();
        GDriveLeftPaneItem myDriveItem = new GDriveLeftPaneItem(
                0, "My Drive", R.mipmap.gdrive);
        myDriveItem.setChecked(true);
        gDriveLeftPaneItems.add(myDriveItem);
        gDriveLeftPaneItems.add(new GDriveLeftPaneItem(1,
                "Shared with me",
                R.mipmap.ic_group_grey600_48dp));
        gDriveLeftPaneItems.add(new GDriveLeftPaneItem(2,
                "Starred",
                R.mipmap.ic_action_important));
        gDriveLeftPaneItems.add(new GDriveLeftPaneItem(3,
                "Trash",
                R.drawable.ic_action_discard));
        // getActivity is the context because getView casts it to Activity to get a layout
        // inflater.
        GDriveLeftPanelArrayAdapter gDriveLeftPanelArrayAdapter = new GDriveLeftPanelArrayAdapter(getActivity(), gDriveLeftPaneItems);
        setListAdapter(gDriveLeftPanelArrayAdapter);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        GDriveLeftPanelArrayAdapter arrayAdapter = ((GDriveLeftPanelArrayAdapter) getListAdapter());
        GDriveLeftPaneItem item = arrayAdapter.getItem(position);
        // The host is told about the item before the check mark moves and the rows redraw.
        callbacks.onItemSelected(item);
        arrayAdapter.setCheckedItem(position);
        arrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast when the host cannot receive selections.
        if (!(activity instanceof GDriveLeftItemCallback)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }
        callbacks = (GDriveLeftItemCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * Passes resource id 0 to ArrayAdapter because getView inflates its own row layout.
     */
    class GDriveLeftPanelArrayAdapter extends ArrayAdapter<GDriveLeftPaneItem> {

        public GDriveLeftPanelArrayAdapter(Context context, List<GDriveLeftPaneItem> gDriveLeftPaneItems) {
            super(context, 0, gDriveLeftPaneItems);
        }

        /**
         * Clears every item except the one at position, so exactly one is checked; a position
         * outside the list clears them all.
         */
        public void setCheckedItem(int position) {
            for (int i = 0; i < getCount(); i++) {
                GDriveLeftPaneItem cloudItem = getItem(i);
                if (i == position) {
                    cloudItem.setChecked(true);
                } else {
                    cloudItem.setChecked(false);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Activity context = (Activity) getContext();
            LayoutInflater inflater = context.getLayoutInflater();
            // A fresh row is inflated on every call and convertView is not used. The row shows
            // only the icon and the check line, not the label.
            View rowView = inflater.inflate(R.layout.gdrive_left_pane_item,
                    parent, false);
            View vertivcalLine = rowView.findViewById(R.id.verticalLine);
            GDriveLeftPaneItem item = getItem(position);
            if (item.isChecked()) {
                vertivcalLine.setVisibility(View.VISIBLE);
            } else {
                vertivcalLine.setVisibility(View.INVISIBLE);
            }

            ImageView imageView = (ImageView) rowView
                    .findViewById(R.id.gdriveItemIcon);
            imageView.setImageResource(item.getResId());
            return rowView;
        }
    }
}
