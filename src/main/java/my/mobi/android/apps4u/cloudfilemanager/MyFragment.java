/*
 * Gives callers a screen's host activity and its search adapter through one type.
 */
package my.mobi.android.apps4u.cloudfilemanager;

import android.app.Activity;

import my.mobi.android.apps4u.cloudfilemanager.fileutils.search.SearchBaseAdapter;

public interface MyFragment {

   Activity getActivity();
   SearchBaseAdapter getAdapter();
}
