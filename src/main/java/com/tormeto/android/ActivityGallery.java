/*
 * Shows a photo gallery chosen by the "galleryid" extra. onResume shows the progress dialog, and
 * creating that dialog in onCreateDialog starts a worker thread that runs doSearch and then posts
 * "quit" to handler. doSearch fills the title and the parallel bigpics/smallpics link arrays. On
 * "quit", handler dismisses and removes the dialog and, if loading succeeded, calls refreshList to
 * attach the ImageAdapter and the selection listeners. The static index current is shared by the
 * buttons, gallery selection, the thumbnail screen's result and PhotoDownloadTask.
 */
package com.tormeto.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tormeto.android.classes.Utils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGallery extends Activity {

	protected static final int MENU_THUMBS = Menu.FIRST;
	int galleryId = 0;
	ProgressBar prog = null;
	ImageView im = null;
	Gallery g = null;
	ProgressDialog progressDialog = null;
	Resources res = null;
	TextView currentItem = null;
	Context activityContext = null;
	boolean ok = false;
	/**
	 * Static, so the position lives beyond one instance and can be read by the static
	 * PhotoDownloadTask.
	 */
	static int current = 0;
	boolean hidden = false;
	String galleryid = null;
	String gallerytitle = null;
	String copyright = null;
	String[] smallpics = null;
	/**
	 * Static because PhotoDownloadTask, a static nested class, reads bigpics[current].
	 */
	static String[] bigpics = null;
    /**
     * Created during field initialisation on the main thread, so worker threads use it to reach
     * the UI. Messages are told apart by Bundle key: "message" equal to "quit" ends a load, and
     * "error" shows a toast. After a failed doSearch both arrive, error first, and refreshList is
     * skipped because ok stays false.
     */
    final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String message = msg.getData().getString("message");
			if ((message!=null)&&(message.equals("quit"))) {
				progressDialog.dismiss();
				// removeDialog drops the cached dialog, so the next showDialog calls
				// onCreateDialog again and the gallery is fetched again.
				removeDialog(PROGRESS_DIALOG);
				if (ok)
					refreshList();
			}
			String error = msg.getData().getString("error");
			if (error!=null){
				Toast.makeText(ActivityGallery.this, error, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				removeDialog(PROGRESS_DIALOG);
			}
		}
    };
	
	private static final int PROGRESS_DIALOG = 1;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;
		res = getResources();
		// a gallery opened anew starts at its first picture; a recreated screen keeps its place
		if (savedInstanceState == null)
			current = 0;
        setContentView(R.layout.gallery);
        prog = (ProgressBar) findViewById(R.id.progress);
        
        g = (Gallery) findViewById(R.id.gallery);
        g.setBackgroundColor(Color.TRANSPARENT);
        galleryid = getIntent().getExtras().getString("galleryid");
        
        currentItem = (TextView)findViewById(R.id.item);
        
        Button btnPrev = (Button)findViewById(R.id.previous);
        btnPrev.setOnClickListener(new OnClickListener(){
 
			@Override
			public void onClick(View v) {
				if (current>0)
					showPhoto(--current);
			}
        	
        });
        
        Button btnNext = (Button)findViewById(R.id.next);
        btnNext.setOnClickListener(new OnClickListener(){
 
			@Override
			public void onClick(View v) {
				if (current<bigpics.length-1)
					showPhoto(++current);
			}
        	
        });
        
        // Opens the thumbnail screen with request code 0; the picked index comes back through
        // onActivityResult.
        Button btnAll = (Button)findViewById(R.id.all);
        btnAll.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				Intent it = new Intent(ActivityGallery.this, ActivityGalleryThumbs.class);
				it.putExtra("galleryid", galleryid);
				it.putExtra("nrofpics", bigpics.length);
				it.putExtra("smallpics", Utils.castObjToStrArr(smallpics));
				startActivityForResult(it, 0);
				
			}
        });
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume shows the dialog and, because the handler removed the previous one, starts a
		// new fetch.
		showDialog(PROGRESS_DIALOG);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode != RESULT_CANCELED) {
			// If "selection" is missing, the value is -1, which the range check below rejects.
			int result = data.getExtras().getInt("selection", -1);
			if ((result>-1)&&(result<=bigpics.length)) {
				current = result;
				showPhoto(current);
			}
		}
	}


	/**
	 * Runs on a worker thread. In the JSON, "t" is the title, and each element of "p" has a "u"
	 * (big) and a "tu" (thumbnail) link. Only the link's "url" query parameter is kept. For
	 * example, "a?url=b.jpg" yields "b.jpg". A failed fetch or unreadable JSON sends an error and
	 * leaves ok false.
	 */
	private void doSearch() {
		String page = null;
		try {
			page = Utils.getResponseText("http://www.news-portal.example/ajax-call.php?action=json_gallery&gallery=" + galleryid);
		} catch (IOException e1) {
			e1.printStackTrace();
			sendError("Galerie konnte nicht geladen werden");
			return;
		}
		try {
			JSONObject jObj = new JSONObject(page);
			JSONArray j = jObj.getJSONArray("p");
			gallerytitle = jObj.getString("t");
			
			// Both arrays are sized to "p", so index i in each refers to the same picture.
			bigpics = new String[j.length()];
			smallpics = new String[j.length()];

			for (int i=0; i<j.length(); i++){
				String bigpic = ((JSONObject)j.get(i)).getString("u");
				String smallpic = ((JSONObject)j.get(i)).getString("tu");
				bigpics[i] = Uri.parse(bigpic).getQueryParameter("url");
				smallpics[i] = Uri.parse(smallpic).getQueryParameter("url");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			sendError("Galerie konnte nicht geladen werden");
			return;
		}
		
		ok = true;
	}

	
	private void showPhoto(int position){
		g.setSelection(position);
		// The label is 1-based, for example position 0 of 12 gives "Bild 1 von 12".
		currentItem.setText("Bild " + (position + 1) + " von " + bigpics.length);
	}
	
	private void refreshList() {

		// A new adapter is made on each load, so its cached count matches the arrays just fetched.
		g.setAdapter(new ImageAdapter(this));
		
		g.setOnItemClickListener(new OnItemClickListener() {
		    public void onItemClick(AdapterView parent, View v, int position, long id) {
		    	toggleControls();
		    }


		});
		
		g.setOnItemSelectedListener(new OnItemSelectedListener() {
	       @Override
	       public void onItemSelected(final AdapterView<?> parent, final View view, final int position, long id) {
	    	   
	    	   // Each selection starts its own thread, which loads the thumbnail and then the full
	    	   // image into the selected view. The progress bar is passed only if the gallery's
	    	   // selected id still equals this position when the thread runs, so an item the user
	    	   // scrolled past loads without the bar.
	    	   Thread t = new Thread() {
	    		   public void run() {
	    			   ProgressBar prog = null;
	    			   
	    			   if (g.getSelectedItemId() == position)
	    				   prog = ActivityGallery.this.prog;
    	    		Utils.progressiveLoad(ActivityGallery.this, (ImageView)view, smallpics[position], bigpics[position], prog);
	    	   	   }
	    		};
	    		t.start();

	    	   // Keeps the shared index in line with swipes, so the buttons and the download task
	    	   // follow the visible picture.
	    	   current = position;
    		   currentItem.setText("Bild " + (position + 1) + " von " + bigpics.length);
	       }

	       @Override
	       public void onNothingSelected(AdapterView<?> parent) {
	       }
		});
		

		// starts the thumbnail preloading
		Thread t = new Thread() {
			public void run() {

				// Fetches each thumbnail in index order, passing no view and no progress bar.
				for (int i=0; i<smallpics.length; i++) {
					Utils.loadImageFromWeb(ActivityGallery.this, null, smallpics[i], null);
				}
				
			}
		};
		t.start();
		
		showPhoto(current);

	}

	private void toggleControls() {
		// hidden holds the state before the flip. When it is false, the bars are set to GONE,
		// hidden becomes true and fullscreen is switched on; the next tap reverses each step.
		int vis = View.GONE;
		if (hidden) {
			vis = View.VISIBLE;
		}
		findViewById(R.id.top_bar).setVisibility(vis);
		findViewById(R.id.bottom_bar).setVisibility(vis);
		hidden = !hidden;
		
		if (hidden) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		} else {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		}
	}

	
	 public void sendError(final int errMessageId) {
    	sendError(res.getString(errMessageId));
	 }
	    
	 public void sendError(final String errMessage) {
		// Builds a Bundle message, so errors raised on worker threads are shown as toasts on the
		// main thread.
		Message msg = handler.obtainMessage();
	    Bundle b = new Bundle();
	    b.putString("error", errMessage);
	    msg.setData(b);
	    handler.sendMessage(msg);
	 }
	    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(ActivityGallery.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.loading));
			// The dialog cannot be cancelled, so the user waits until the handler dismisses it.
			progressDialog.setCancelable(false);
			
			// The fetch is tied to creating the dialog. "quit" is posted once doSearch returns, on
			// success and on failure alike, so the dialog closes in both cases.
			Thread t = new Thread() {
				
                public void run() {
        	        doSearch();
                    Message msg = handler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("message", "quit");
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
			};
			t.start();
			dialog = progressDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gallery, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == MENU_THUMBS) {
	    	Intent it = new Intent(ActivityGallery.this, ActivityGalleryThumbs.class);
			it.putExtra("galleryid", galleryid);
			it.putExtra("nrofpics", bigpics.length);
			it.putExtra("smallpics", smallpics);
			startActivityForResult(it, 0);
        } else if (item.getItemId() == R.id.menu_gallery_download) {
        	// Saves the picture at the current index, using the activity as the context.
        	new PhotoDownloadTask().execute(activityContext);
        }
        
        return true;
    }
    

    
public class ImageAdapter extends BaseAdapter {

        /**
         * Set to bigpics.length on the first getCount and reused afterwards, so this adapter does
         * not see later changes to the arrays.
         */
        private int size = -1;
        private ImageView i = null;

        public ImageAdapter(Context c) {
                mContext = c;
        }

        public int getCount() {
                if (size < 0) {
                        size = bigpics.length;
                }
                return size;
        }
        
        public Object getItem(int position) {
                return position;
        }

        public long getItemId(int position) {
                return position;
        }

        /**
         * Reuses convertView when one is given. It shows the stored full image if
         * Utils.isImageDownloaded reports one for the big link, otherwise the stored thumbnail,
         * otherwise the gallery_bg placeholder. Stored files are loaded under the name
         * Utils.alterImageName gives.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	    i = (ImageView) convertView;
            	if (i == null) {
            		i = new ImageView(mContext);
            	}
            	
            	if (Utils.isImageDownloaded(ActivityGallery.this, bigpics[position])) {
            		Utils.loadImageFile(ActivityGallery.this, i, Utils.alterImageName(bigpics[position]));
            	} else {
            		if (Utils.isImageDownloaded(ActivityGallery.this, smallpics[position])) {
            			Utils.loadImageFile(ActivityGallery.this, i, Utils.alterImageName(smallpics[position]));
            		} else {
            			i.setImageResource(R.drawable.gallery_bg);
            		}
            		
            	}
            	i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            	i.setScaleType(ImageView.ScaleType.FIT_CENTER);
            		
            	return i;
        }
        private Context mContext;

}

private static class PhotoDownloadTask extends AsyncTask<Context, Void, String> {
	Context ctx = null;
	File storagePath = null;
	
	@Override
	protected String doInBackground(Context... params) {
		 // A random UUID name gives each download its own file, so earlier saves are not
		 // overwritten.
		 String imageFile = UUID.randomUUID().toString() + ".jpg";
		 
		 ctx = params[0];
		 // The folder under external storage is named by the app_name string, and mkdirs creates
		 // it on first use.
		 storagePath = new File(
				Environment.getExternalStorageDirectory().getAbsolutePath(),
				ctx.getResources().getString(R.string.app_name));
		 
		 if(!storagePath.exists()){
			 storagePath.mkdirs();
		 }
		 
		 File file = new File(storagePath, imageFile);

		 // Reads current when the task runs, not when the menu item was tapped.
		 Utils.downloadPicture(bigpics[current], file);
		 
		return "done";
	}
	
	@Override
    protected void onPostExecute(String result) {
        // Runs on the main thread after doInBackground, which has already set storagePath and ctx.
        CharSequence text = "Bild wurde in " + storagePath + " gespeichert";
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(ctx, text, duration);
        toast.show();
    }
}

}
