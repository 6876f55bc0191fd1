/*
 * Callback through which a gallery component sets a displayed title.
 */
package my.mobi.android.apps4u.cloudfilemanager.gallery;

public interface GalleryCallback {

	public void setTitle(final String title);
	
}
