/*
 * Shows a swipeable gallery of images and lets the user share, download or delete the current one.
 * onCreateView builds the page list from a copy of the shared ImageSingleton list, or else from
 * the launching intent's data URI, and hands it to ImageAdapter, which loads each page through the
 * application's Picasso instance. Local items load by path, while remote items load a custom
 * gdrive or dropbox URI. The download menu opens FilePickerActivity to choose a folder, and
 * onActivityResult runs the transfer on a new thread. Back or home returns deleted items with
 * REQUIRE_REFRESH_CODE once anything was removed.
 */
package my.mobi.android.apps4u.cloudfilemanager.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import my.mobi.android.apps4u.cloudfilemanager.CloudFileManagerApp;
import my.mobi.android.apps4u.cloudfilemanager.R;
import my.mobi.android.apps4u.cloudfilemanager.dropbox.DropboxFileItem;
import my.mobi.android.apps4u.cloudfilemanager.dropbox.DropboxUtils;
import my.mobi.android.apps4u.cloudfilemanager.fileutils.Utils;
import my.mobi.android.apps4u.cloudfilemanager.gdrive.HttpDownloadManager;

public class ImagePagerFragment extends BaseFragment {
	
	private ViewPager pager;
	/**
	 * Argument key for the index of the first page shown; a missing key gives 0.
	 */
	public static final String FILE_POSITION = "FILE_POSITION";
	/**
	 * Argument key whose value is compared case-insensitively with DEF_TYPE or REMOTE to choose
	 * how pages load and which menu items show.
	 */
	public static final String PATH_TYPE="PATH_TYPE"; 
	
	/**
	 * Set in onPrepareOptionsMenu, so it stays null until the menu is prepared; the scroll
	 * listener checks for that.
	 */
	private ShareActionProvider shareAction;
	
	/**
	 * Item at the starting position; onPrepareOptionsMenu needs it non-null before it shows share
	 * or download.
	 */
	private GalleryItem defaultGalleryItem;	
	
	private GalleryCallback galleryCallback;
	
	public static final String DEF_TYPE="local";
	
	public static  final String REMOTE="remote";
	
	private Picasso galleryPicasso;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onPrepareOptionsMenu and onOptionsItemSelected are never called for this
		// fragment.
		setHasOptionsMenu(true);
		Activity activity=this.getActivity();
		CloudFileManagerApp application = (CloudFileManagerApp)activity.getApplication();
		galleryPicasso=application.getGallertPicasso();
	}
         	
    public static final int requestCode=200;
    
    /**
     * Result code set on the host activity when at least one item was deleted.
     */
    public static final int REQUIRE_REFRESH_CODE=20;
	 
	/**
	 * Set by ImageAdapter.remove and read when leaving through back or home.
	 */
	private boolean requireRefresh=false;
	/**
	 * Items removed with the delete menu, returned to the caller under "FILES_TO_DELETE".
	 */
	private ArrayList<GalleryItem> filesToDelete=new ArrayList<GalleryItem>();
	
	 private String type=DEF_TYPE;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fr_image_pager, container, false);
		pager = (ViewPager) rootView.findViewById(R.id.pager);
		ArrayList<GalleryItem> imageList = new ArrayList<GalleryItem>();
		Bundle bundle=this.getArguments();
		int position=0;
		// Reset on every view creation so a missing PATH_TYPE argument does not keep an older
		// value; a bundle without that key gives DEF_TYPE.
		type=DEF_TYPE;
		if(bundle!=null) {
			 position = bundle.getInt(FILE_POSITION, 0);
			 type=bundle.getString(PATH_TYPE, DEF_TYPE);
             // The items are copied into a new list, so adapter removals change only this
             // fragment's list and leave the singleton intact.
             ArrayList<GalleryItem> galleryItems= ImageSingleton.getInstance().getItems();
             if(galleryItems!=null) {
            	 for(GalleryItem galleryItem:galleryItems) {
            		 imageList.add(galleryItem);
            	 }
             } else {
            	 // Fallback when the singleton gives no list: the intent's data URI becomes a
            	 // single page with an empty name.
            	 Intent intent=this.getActivity().getIntent();
            	 if(intent!=null) {
            		Uri uri=intent.getData();
            		 if(uri!=null) {
            			 imageList.add(new GalleryItem(uri.toString(), ""));
            		 }
            	 }
             }
		} else {
        	// With no arguments at all, the single page is the intent's data URI and the position
        	// stays 0.
        	Uri uri=this.getActivity().getIntent().getData();
        	imageList.add(new GalleryItem(uri.toString(), ""));
        }
		
		
		// An empty list or an out-of-range position makes imageList.get throw; the catch then only
		// logs, and the pager has no adapter.
		try {
			defaultGalleryItem=imageList.get(position);
			pager.setAdapter(new ImageAdapter(imageList,type));
			pager.setCurrentItem(position);
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
				}
	
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// The listener fires repeatedly during a swipe, and only a settled page
					// (offset 0) updates share and title. For example, swiping from page 2 to 3
					// reports position 2 with offsets between 0 and 1, then position 3 with offset
					// 0. While the first page is the leftmost visible one, every callback updates
					// them too.
					if(position==0 || positionOffset==0) {
						GalleryItem galleryItem=imageList.get(position);
						// Remote pages never get a share intent, because their paths are not
						// openable URIs for other apps.
						if(shareAction!=null && type.equalsIgnoreCase(DEF_TYPE)) {
							shareAction.setShareIntent(createShareIntent(galleryItem));
						}
						galleryCallback.setTitle(galleryItem.getName());
					}
				}
	
				@Override
				public void onPageSelected(int position) {
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}

		return rootView;
	}
	protected Intent createShareIntent(GalleryItem galleryItem) {
		Uri uri = Uri.parse(galleryItem.getPath());

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.putExtra(Intent.EXTRA_TEXT, "Image");
		return shareIntent;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Attaching to a host that does not implement GalleryCallback fails immediately, so later
		// setTitle calls can assume the type.
		if(!(activity instanceof GalleryCallback)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		this.galleryCallback = (GalleryCallback) activity;
	}

	@Override
	public void onDetach() {
	    super.onDetach();
		// Cleared so that Picasso callbacks finishing after detach see null and skip setTitle.
		galleryCallback = null;
	}

	/**
	 * The adapter shares the exact list the scroll listener indexes, so a removal is seen by both.
	 */
	private class ImageAdapter extends PagerAdapter {
		private List<GalleryItem> imageList;
		private LayoutInflater inflater;
		private String type=DEF_TYPE;

		ImageAdapter(List<GalleryItem> imageList,String type) {
			this.imageList = imageList;
			this.type=type;
			inflater = LayoutInflater.from(getActivity());
		}
		
		/**
		 * Removal flags requireRefresh, and notifyDataSetChanged then rebuilds every page, because
		 * getItemPosition returns POSITION_NONE; this keeps the "n of m" labels current.
		 */
		public void remove(GalleryItem galleryItem) {
			try {
				imageList.remove(galleryItem);
				requireRefresh=true;
			} catch(Throwable t) {
				t.printStackTrace();
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Returns null outside the list, for example once every item has been deleted, so callers
		 * skip the action.
		 */
		public GalleryItem getItem(int index) {
			return index >= 0 && index < imageList.size() ? imageList.get(index) : null;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return imageList.size();
		}
		
		@Override
		public int getItemPosition(Object object) {
		   // Forces every existing page to be recreated after a data change instead of being
		   // reused at its old index.
		   return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
		    TextView imageMoverView=(TextView)imageLayout.findViewById(R.id.image_mover);
		    // Labels are one-based: position 0 of a 5-item list shows "1 of 5".
		    imageMoverView.setText((position+1)+" of "+imageList.size());
			assert imageLayout != null;
			final GalleryItem galleryItem=imageList.get(position);
			if(type.equalsIgnoreCase(DEF_TYPE)) {
				TouchImageView imageView=(TouchImageView)imageLayout.findViewById(R.id.image);
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
					imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				// Local pages load the path directly, with no progress bar or completion callback.
				galleryPicasso.load(galleryItem.getPath()).into(imageView);
			} else {
				// Remote pages show the spinner until Picasso reports success or error.
				final ProgressBar progressBar=(ProgressBar)imageLayout.findViewById(R.id.loading);
				progressBar.setVisibility(View.VISIBLE);
				final TouchImageView imageView=(TouchImageView)imageLayout.findViewById(R.id.image);
				Uri uri=null;
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
					imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				// type 1 marks a Google Drive item, anything else is loaded from Dropbox
				if(galleryItem.getType()==1) {
					String imageType=Utils.getImageType(galleryItem.getName());
					 // The Drive path and image type travel as query parameters of a gdrive-scheme
					 // URI, which the application's Picasso instance must be able to resolve.
					 uri=new Uri.Builder().scheme("gdrive")
							.appendQueryParameter("gdrivepath",galleryItem.getPath())
							.appendQueryParameter("gDriveImageType", imageType)
							.build();
				} else {
					// appendPath encodes the whole Dropbox path as one segment, so its slashes are
					// escaped inside the dropbox-scheme URI.
					uri=new Uri.Builder().scheme("dropbox")
						.appendPath(galleryItem.getPath())
						.appendQueryParameter("type","full")
						.build();
				}
				galleryPicasso.load(uri)
								.into(imageView, new Callback() {
								
								@Override
								public void onSuccess() {
									// setRotation exists from API 11 on, as do the layer calls above.
									if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
										 File.ImageMediaMetadata imageMediaMetadata=galleryItem.getImageMediaMetadata();
										if(imageMediaMetadata!=null && imageMediaMetadata.getRotation()!=null &&
												imageMediaMetadata.getRotation()==1) {
											imageView.setRotation(90.0f);
										}
									}
									progressBar.setVisibility(View.GONE);
									// Neighbouring pages load too: only the shown page names the title.
									if(galleryCallback!=null && galleryItem!=null && imageList.indexOf(galleryItem)==pager.getCurrentItem()) {
										galleryCallback.setTitle(galleryItem.getName());
									}
								}
								
								@Override
								public void onError() {
									progressBar.setVisibility(View.GONE);
								}
						});	
			}
			// The inflated layout is both the page and the key object that isViewFromObject
			// matches.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}
	
	/**
	 * Leaving without deletions finishes the activity with no result set by this fragment.
	 */
	public void onBackPressed() {
		if(requireRefresh) {
			Intent data = new Intent();
			data.putExtra("FILES_TO_DELETE",filesToDelete);
			getActivity().setResult(REQUIRE_REFRESH_CODE, data);
		}
		getActivity().finish();
	}
	
	 /**
	  * Request codes tell onActivityResult whether the picked folder is for a Drive or a Dropbox
	  * download.
	  */
	 private static final int CODE_GD_DOWNLOAD=2;
	 private static final int CODE_DB_DOWNLOAD=3;
	 // The picker returns only the chosen folder, so the item's extras are read from its launch intent.
	 private Intent pickerIntent;
	 
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // For Dropbox, the result data holds the chosen folder, and the source path is read from
		 // pickerIntent.
		 if(CODE_DB_DOWNLOAD==requestCode && resultCode==Activity.RESULT_OK) {
         	Uri uri = data.getData();
         	final String dropboxFilePath=pickerIntent.getStringExtra("nononsense.intent.FILE_PATH");
         	if (uri !=null && uri.getPath()!=null && dropboxFilePath!=null) {
         		Thread thread=new Thread(new Runnable() {
					
         			// The dialog is created as a field of the Runnable, so it is shown on the
         			// calling UI thread before the thread starts.
         			ProgressDialog progressDialog = 
        			    ProgressDialog.show(ImagePagerFragment.this.getActivity(), "", 
        			                        "Downloading...", true,true);
					
					@Override
					public void run() {
				           try {
				        	   DropboxFileItem dropboxFileItem=new DropboxFileItem(dropboxFilePath);
				        	   // The picked directory path plus "/" is the download target folder. A failed
				        	   // download (null) goes to the error branch.
				        	   if(DropboxUtils.downloadFile(dropboxFileItem, uri.getPath()+"/", getActivity())==null) {
				        		   throw new IllegalStateException("Download failed: "+dropboxFilePath);
				        	   }
				        	   // If the activity is gone when the download ends, neither a toast
				        	   // nor a dismissal happens here.
				        	   if(getActivity()!=null) {
				        		   getActivity().runOnUiThread(new Runnable() {
							           
				        			   @Override
							           public void run() {
				        					 if (progressDialog != null && progressDialog.isShowing()) {
		                      					progressDialog.dismiss();
				                             }
				        				   Toast.makeText(getActivity(), "Image Sucessfully Downloaded "+uri.getPath(),Toast.LENGTH_LONG).show();
				        			   }
				        		   });
				        	   }
				           } catch(final Throwable t) {
				        	        // Every failure, including the null result above, shows the
				        	        // same toast text and closes the dialog on the UI thread.
				        	        t.printStackTrace();
				               if(getActivity()!=null) {
				               getActivity().runOnUiThread(new Runnable() {
						           
			        			   @Override
						           public void run() {
			        				   Toast.makeText(getActivity(), "A File with that name already exists at path "+uri.getPath(),
								    		   Toast.LENGTH_LONG).show();
			        				   if (progressDialog != null && progressDialog.isShowing()) {
   		                      					progressDialog.dismiss();
		                             }
			        			   }
			        		   });
				               }
				           }
					 }
					});
            	
            	
         		thread.start();
         	}
		 } else if(CODE_GD_DOWNLOAD==requestCode && resultCode==Activity.RESULT_OK) {
        	 Uri uri = data.getData();
          	 final String downloadUrl=pickerIntent.getStringExtra("nononsense.intent.FILE_PATH");
      	     // The size comes from the picker's result with a default of 0, unlike the path and
      	     // name, which come from pickerIntent.
      	     final long fileFize=data.getLongExtra("nononsense.intent.FILE_SIZE",0);
      	     final String fileName=pickerIntent.getStringExtra("nononsense.intent.FILE_NAME");
      	     CloudFileManagerApp btFileTransferApp = (CloudFileManagerApp) getActivity().getApplication();
             // The Drive client is taken from the application and passed into the download on the
             // worker thread.
             final Drive drive=btFileTransferApp.getDrive();
      	     
         	 if (uri !=null && uri.getPath()!=null && downloadUrl!=null) {
        		 Thread thread=new Thread(new Runnable() {
						
						ProgressDialog progressDialog = ProgressDialog.show(ImagePagerFragment.this.getActivity(), "", "Downloading...", true,true);
						
						@Override
						public void run() {
								 try {
						                boolean downloadComplete=false;
						        		// The target is the folder plus "/" plus the item name;
						        		// for example, "/sdcard/Pictures" and "a.jpg" give
						        		// "/sdcard/Pictures/a.jpg".
						        		HttpDownloadManager hd=new HttpDownloadManager(downloadUrl,uri.getPath()
						        				                                       +"/"+fileName, fileFize);
						        		downloadComplete=hd.download(drive);
						        		// With the activity gone, the dialog is dismissed straight
						        		// from this thread, and any exception from that is only
						        		// logged.
						        		if(getActivity()==null) {
						        			try {
						        				 if (progressDialog != null && progressDialog.isShowing()) {
							                      progressDialog.dismiss();
						                        }
							        			} catch(Throwable t) {
							        				t.printStackTrace();
							        			}
						        		} else {
						        			if(downloadComplete) {
									        	   getActivity().runOnUiThread(new Runnable() {
											           
						        			    	public void run() {
						        					    if (progressDialog != null && progressDialog.isShowing()) {
								                        	progressDialog.dismiss();
						                            	}
						        					    Toast.makeText(getActivity(), "File Sucessfully Downloaded "+uri.getPath(),
						        								      Toast.LENGTH_LONG).show();	
						        					} 
											      });
									        } else {
						   			          // A download returning false closes the dialog from
						   			          // the worker thread and shows no message.
						   			          if (progressDialog != null && progressDialog.isShowing()) {
			                      					progressDialog.dismiss();
					                             }
						        			}	
						        		}
					        	   
								} catch(Throwable t) {
					        	        t.printStackTrace();
					               if(getActivity()!=null) {
					               getActivity().runOnUiThread(new Runnable() {
							           
				        			   public void run() {
				        				   Toast.makeText(getActivity(), "A File with that name already exists at path "+uri.getPath(), Toast.LENGTH_LONG).show();
				        				   if (progressDialog != null && progressDialog.isShowing()) {
	   		                      					progressDialog.dismiss();
			                             }
				        			}
				        		});
					               }
					         }
						}
				});
        		 thread.start();
         	}
		 }
	}
	 
	 
	 @Override 
	 public void onPrepareOptionsMenu(Menu menu) {
	     super.onPrepareOptionsMenu(menu);
	     // The provider is kept in shareAction so that later page changes can swap its intent.
	     final MenuItem menuShare=menu.findItem(R.id.menu_item_share);
	     shareAction=(ShareActionProvider)MenuItemCompat.getActionProvider(menuShare);
	     
	     if(defaultGalleryItem!=null && type.equalsIgnoreCase(DEF_TYPE)) {
	    	 shareAction.setShareIntent(createShareIntent(defaultGalleryItem));
	     } else {
	    	//hide the share menu item
	    	menuShare.setVisible(false);
	     }
	     
	     final MenuItem galleryMenuItem=menu.findItem(R.id.gallery_item_download);
	     // Download is offered only in remote mode, while share (above) is offered only in local
	     // mode.
	     if(defaultGalleryItem!=null && type.equalsIgnoreCase(REMOTE)) {
	    	 galleryMenuItem.setVisible(true); 
	     } else {
	    	 galleryMenuItem.setVisible(false);
	     } 
	 }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed=false;
		// Menu actions apply to whichever page is showing now, not to defaultGalleryItem.
		int position=pager.getCurrentItem();
		int id=item.getItemId();
		if (id == R.id.gallery_item_download) {
			ImageAdapter imageAdapter = (ImageAdapter) this.pager.getAdapter();
	        GalleryItem galleryItem = imageAdapter.getItem(position);
	        if(galleryItem!=null) {
	        // The intent is kept in pickerIntent because onActivityResult reads the item's path
	        // and name back from it. It asks for one directory, without creating new ones.
	        Intent intent = pickerIntent = new Intent(getActivity(), FilePickerActivity.class);
	        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
	        intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
	        intent.putExtra("nononsense.intent.DIALOG_TITLE","Download File To");
	        intent.putExtra("nononsense.intent.FILE_PATH", galleryItem.getPath());
	        intent.putExtra("nononsense.intent.FILE_NAME", galleryItem.getName());	        
	        intent.putExtra("nononsense.intent.MODE", FilePickerActivity.MODE_DIR);

	        // Type 1 marks a Google Drive item and takes the Drive download path; any other type
	        // takes the Dropbox path.
	        if(galleryItem.getType()==1) {
	        	 startActivityForResult(intent, CODE_GD_DOWNLOAD);
	        } else {
	             startActivityForResult(intent, CODE_DB_DOWNLOAD);
	        }
	        }
	        consumed=true;
		} else if (id == R.id.gallery_item_delete) {
			ImageAdapter imageAdapter = (ImageAdapter) this.pager.getAdapter();
	        GalleryItem galleryItem = imageAdapter.getItem(position);
	        if(galleryItem!=null) {
	        	imageAdapter.remove(galleryItem);
	        	filesToDelete.add(galleryItem);
	        }
         }if (id == android.R.id.home) {
			// This repeats the onBackPressed result logic for the toolbar home button.
			if(requireRefresh) {
				Intent data = new Intent();
				data.putExtra("FILES_TO_DELETE",filesToDelete);
				getActivity().setResult(REQUIRE_REFRESH_CODE, data);
			}
			getActivity().finish();
			consumed=true;
		}
		return consumed;
	}
}
