/*
 * Holds one process-wide list of gallery items that ImagePagerFragment copies when it builds its
 * pages; callers fill it with addItem or addItems and empty it with reset.
 */
package my.mobi.android.apps4u.cloudfilemanager.gallery;

import java.util.ArrayList;

public class ImageSingleton {

    private ArrayList<GalleryItem> galleryItems= new ArrayList<GalleryItem>();
    
    public static ImageSingleton mInstance= new ImageSingleton();

    public static ImageSingleton getInstance(){
        return mInstance;
    }
    
    public ArrayList<GalleryItem> getItems() {
    	return galleryItems;
    }
    
    public void addItem(GalleryItem galleryItem) {
    	galleryItems.add(galleryItem);
    }
    
    public void addItems(ArrayList<GalleryItem> items) {
    	galleryItems.addAll(items);
    }
    
    public void reset() {
    	galleryItems.clear();
    	// The old list is cleared before it is replaced, so any caller still holding it from
    	// getItems also sees it empty.
    	galleryItems= new ArrayList<GalleryItem>();
    }

}
