/*
 * Shows a grid of thumbnails for a picture set passed in the launching intent and returns the
 * tapped position to the caller. onCreate finds the grid and the screen density once. onResume
 * reads the extras, then installs a fresh ImageAdapter and the click listener, so the adapter only
 * sees nrofpics and smallpics after they are read. The adapter puts a placeholder tile in each
 * cell and starts a background thread per cell to load the real image.
 */
package com.tormeto.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.tormeto.android.classes.Utils;

public class ActivityGalleryThumbs extends Activity {
	
	
	
	/**
	 * Thumbnail edge in density-independent units; it is multiplied by density wherever pixels are
	 * needed, e.g. 100 at density 1.5 gives 150 px.
	 */
	public static final int THUMBS_SIZE = 100;
	String galleryid = null;
	int nrofpics= 0;
	GridView gridView = null;
	boolean ok = false;
	float density = 1.0f;
	String[] smallpics = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_thumbs);
		gridView = (GridView) findViewById(R.id.gallery);
		 density = getResources().getDisplayMetrics().density;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The launching intent must carry extras with these keys, since getExtras returns null
		// otherwise and the next line fails. Because they are read here and not in onCreate, every
		// resume rebuilds the adapter from them.
		Bundle b = getIntent().getExtras();
	  	galleryid = b.getString("galleryid");
	  	nrofpics = b.getInt("nrofpics");
	  	smallpics = b.getStringArray("smallpics");
		
		gridView.setAdapter(new ImageAdapter(this));
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(final AdapterView parent, final View v, final int position, final long id)
			{
				// The caller receives the zero-based grid position under "selection", and
				// finishing right away returns it.
				setResult(RESULT_OK, new Intent().putExtra("selection", position));
				finish();
			}
		});
		
		
		

	}
	
	   public class ImageAdapter extends BaseAdapter {
		
		private Activity mContext;
		/**
		 * -1 marks "not yet read": getCount copies nrofpics on its first call and keeps it, so a
		 * later change to nrofpics only shows up through a new adapter.
		 */
		private int size = -1;
		
		
	        public ImageAdapter(Activity c) {
	       
	        	mContext = c;
	        	 }

		
	    public int getCount() {
	    	
	    	if (size < 0)
	    	{
	    		size = nrofpics;
	    	}
	    	return size;
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        ImageView imageView;
	        if (convertView == null) {  
	            imageView = new ImageView(mContext);
	            imageView.setLayoutParams(new AbsListView.LayoutParams((int)(THUMBS_SIZE * density), (int)(THUMBS_SIZE * density)));
	            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	            imageView.setAdjustViewBounds(false);
	        } else {
	            imageView = (ImageView) convertView;
	        }
	        // The placeholder is set first because a recycled view still shows the previous cell's
	        // picture until the new load finishes.
	        imageView.setImageResource(R.drawable.gallery_bg_tile);
	        
	        // smallpics must hold at least nrofpics entries, because positions run from 0 to
	        // getCount() - 1 and index it directly.
	        final String thumbUrl = Utils.getSmallPhoto(smallpics[position], (int)(THUMBS_SIZE * density), true);
	        
	        Log.i("Showing", "Image " + position + " " + thumbUrl);
	        imageView.setTag(Utils.alterFileName(thumbUrl));
	        
	        final ImageView view = imageView;
	        // load the thumbnail in the background
	        new Thread() {
	            public void run() {
	            	
	            		Utils.loadImageFromWeb(ActivityGalleryThumbs.this, view, thumbUrl, null);
	            	
	            }
	        }.start();
	        return imageView;
	    }
	    
	    
	    int counter = 0;
	    
	    
	}
	    
	    
	    
	    

}
