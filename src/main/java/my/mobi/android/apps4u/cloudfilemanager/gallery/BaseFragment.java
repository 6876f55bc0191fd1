package my.mobi.android.apps4u.cloudfilemanager.gallery;

import android.support.v4.app.Fragment;

/**
 * Base of the gallery fragments.
 */
public class BaseFragment extends Fragment {
}
