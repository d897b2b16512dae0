/*
 * Runs a looping slideshow that shows one image at a time from a content provider, growing it from
 * its left edge and shrinking it toward its right edge. A background AsyncTask, started in
 * onResume, sends Messages whose arg1 codes a main-thread Handler turns into calls. Those calls
 * build the view, scale it up, scale it down and remove it, with sleeps setting the timing. The
 * bitmap field set by setScreenImage supplies the pivot points for both scale animations. The
 * image number, loop flag and Handler are static fields shared by the task and the fragment;
 * onPause or onStop clear the flag that ends the loop.
 */
package org.veltelix.imageanimator;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainFrag4 extends Fragment {
	
	// This fragment displays one image at a time that scales up and down
	private static final String TAG = "MainFrag4";	    
	/**
	 * Only the blob column named image is read from the provider.
	 */
	private static final String[] IMAGE_PROJECTION = new String[] {
	    "image"
	    };
	/**
	 * Static so the static outputLogEntry, called from the background task, can insert log rows;
	 * each onCreate replaces it.
	 */
	private static ContentResolver mCr;
	private RelativeLayout layout1;
	/**
	 * Bitmap of the current image; its size gives the pivots in scaleUp and scaleDown, and it is
	 * null when no row was found.
	 */
	private Bitmap bmp_image;
	/**
	 * The single view on screen; each pass replaces it with a new ImageView.
	 */
	private ImageView mImage1;
	/**
	 * Highest image number to show; the task wraps mImageCount back to 1 once it passes this
	 * value.
	 */
	private static int mNoPages;
	private static int mImageCount;
	private float mDensity;
	
	String mScreenId;
	cycleScreens mTask1;
	/**
	 * Loop flag for the background task; static because the task class is static and holds no
	 * fragment reference.
	 */
	private static boolean mContinue;
	
	/**
	 * Static so the static task can send to it; onResume creates a new one each time it runs.
	 */
	static Handler mHandler;
	
	/**
	 * Message codes carried in Message.arg1, which the Handler switches on.
	 */
	private static final int START_CYCLE = 100;
	private static final int SCALE_UP_CYCLE = 101;
	private static final int SCALE_DOWN_CYCLE = 103;
	private static final int END_CYCLE = 104;
	
	/**
	 * Stores the screen id and the highest image number in the arguments bundle that onCreate
	 * reads back.
	 */
	static MainFrag4 newInstance(String screenId, int maxPageNo) {
		MainFrag4 fragment = new MainFrag4();
		Bundle bundle = new Bundle();
		bundle.putString("screenid", screenId);
		bundle.putInt("maxpageno", maxPageNo);
		fragment.setArguments(bundle);
		return fragment;
	}// end newInstance
	 
	    @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mCr = MainActivity.getDisplayContentResolver();
			mScreenId = this.getArguments().getString("screenid");
			// Takes maxpageno from the arguments, or 1 when there are none.
			mNoPages =  this.getArguments() != null
					? this.getArguments().getInt("maxpageno") : 1;
			mDensity = getResources().getDisplayMetrics().density;
		}//end OnCreate
	    
	    @Override
		public void onPause() {
			super.onPause();
			// Clearing the flag ends the loop at its next check; cancel(true) interrupts the task
			// thread, so a sleep in progress ends at once with InterruptedException.
			mContinue = false;
			mTask1.cancel(true);
		}// end onPause
	    
	    @Override
		public void onStop() {
			super.onStop();
			mContinue = false;
		}// end onStop

	    @Override
		public void onResume() {
			super.onResume();
			
			// Each resume restarts the show at image 1.
			mImageCount = 1;  
			// Created on the main thread so handleMessage, and with it all view work, runs there;
			// the task only sends messages.
			mHandler = new Handler() {
				
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.arg1) {
					case START_CYCLE:  // used by cycleScreens to initialize
					    setScreenImage();
						break;
					case SCALE_UP_CYCLE:
						scaleUp();
						break;
					case SCALE_DOWN_CYCLE:
					    scaleDown();
						break;
					case END_CYCLE:  // used by cycleScreens....resets
					    removeViews();
					   break;
					}// end switch
				}// end handleMessage
			};
		    
		    // A new task on every resume, since an AsyncTask instance can be executed only once.
		    mTask1 = new cycleScreens();					
			mTask1.execute();
		}// end onResume
	    
	    @Override
		public View onCreateView(
		        final LayoutInflater inflater, 
		        final ViewGroup container, 	
		        final Bundle savedInstanceState) 
		{
	    	View view = inflater.inflate(R.layout.mainfrag1, container, false);
			layout1 = view.findViewById(R.id.imagelayout); 
			return view;
		}// end OnCreateView
	    
	    /**
	     * Grows the view from zero to full size over 4 seconds around its left edge, at half the
	     * bitmap height, and adds it to the layout as the animation starts. For example, a 300x240
	     * bitmap gives a pivot of (0, 120); with no bitmap the pivot is (0, 0).
	     */
	    private void scaleUp() {
	    	float pivotY = bmp_image != null ? bmp_image.getHeight() / 2.0f : 0.0f;
	    	ScaleAnimation anim_scaleup;		// start and end amounts as ratio
			anim_scaleup = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f
					                      , 0.0f, pivotY);
			anim_scaleup.setDuration(4000);
			
		       if (mImage1 != null) {
		    	    mImage1.startAnimation(anim_scaleup);
			      	layout1.addView(mImage1);
			   }
	    	
			
		}// end scaleUp
	    
	    private void scaleDown() {
	    	// Pivot at the bitmap's right edge, half-way down, so the image shrinks toward the
	    	// right; a 300x240 bitmap gives (300, 120).
	    	float pivotX = bmp_image != null ? bmp_image.getWidth() : 0.0f;
	    	float pivotY = bmp_image != null ? bmp_image.getHeight() / 2.0f : 0.0f;
	    	ScaleAnimation anim_scaledown;
	    	if (mImage1 != null) {
			
			// No fill-after is set, so the view is drawn at its own size again once the 4-second
			// run ends.
			anim_scaledown = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f
					                      , pivotX, pivotY);
			anim_scaledown.setDuration(4000);	    
		    
			    mImage1.startAnimation(anim_scaledown);
		    }
			
		}// end scaledown
	    
	    /**
	     * Loads image mImageCount into the bmp_image field that the scale methods read, and wraps
	     * it in a new view centred at full width. For example, mImageCount 4 queries imageId
	     * "0004".
	     */
	    private void setScreenImage() {		
			String image_no;
			image_no = String.format("%04d",mImageCount);
	            bmp_image = getDatabaseImage(image_no);
	          
	            mImage1 = new ImageView(getActivity());
			    mImage1.setImageBitmap(bmp_image);

			RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(
			        ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			        rel_btn.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			        mImage1.setLayoutParams(rel_btn);
		}// end setScreenImage		
		
		private void removeViews() {
		    // Removes only the current view, since each pass adds exactly one.
		    layout1.removeView(mImage1);
		}// end removeViews
		
		/**
		 * The local bmp_image shadows the field; only the caller's assignment updates the field.
		 * Returns the first row matching this fragment's screen id and the given image number,
		 * decoded as a bitmap, or null when no row matches. For screen ids other than "1", the
		 * bitmap is enlarged by the density rounded to a whole number; for example, density 3
		 * turns 100x80 into 300x240.
		 */
		private Bitmap getDatabaseImage(String imageno) {
			Bitmap bmp_image;
			String[] sel_Args = new String[]{mScreenId, imageno};
			Cursor cur = mCr.query(DataContentProvider.IMAGE_CONTENT_URI
                                  , IMAGE_PROJECTION
                                  , "screenId"
	                                 + " = ? AND "
	                                 + "imageId"
	                                 + " = ? "                                        
	                              , sel_Args 
	                              , null      // do not sort
	                              );
			if (cur != null && cur.moveToFirst()) {
				byte[] image_byte = null;
				int image_ndx = cur.getColumnIndex("image");
        	    image_byte = cur.getBlob(image_ndx);        	    
                bmp_image = BitmapFactory.decodeByteArray(image_byte, 0, image_byte.length);
                // Images for screens other than screen 1 are scaled by the display density
			    if (!mScreenId.equals("1")) {
			    	bmp_image = Bitmap.createScaledBitmap(bmp_image,
                			( bmp_image.getWidth() * Math.round(mDensity)),
				            ( bmp_image.getHeight() * Math.round(mDensity)),
				            false);
			    }
			}
			else {
				bmp_image = null;
			}			
			// Closed on both the found and not-found paths, after the blob has been read.
			if (cur != null) {
				cur.close();
			}
			return bmp_image;
		}// end getDatabaseImage
		
		/**
		 * Writes a row to the log provider holding the process key, the message and a local
		 * timestamp to the minute; the task calls it when a sleep is interrupted.
		 */
		protected static void outputLogEntry(String processNo, String errorMsg){	    	
	    	Calendar cal1 = Calendar.getInstance();
	    	SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	    	String today = sdf1.format(cal1.getTime());
	    	
	    	ContentValues values = new ContentValues();
	    	values.put("process", processNo);
	        values.put("message", errorMsg);
	        values.put("dateCreated", today);
	        mCr.insert(DataContentProvider.LOG_CONTENT_URI, values);
	        values.clear();
	    }// end outputLogEntry
		
		// This task runs continuously until the fragment is paused or stopped
	    private static class cycleScreens extends AsyncTask<String, Void, String> {
	    	         	    
	    	/**
	    	 * Process key written with every log entry from this task.
	    	 */
	    	String inputKey = "cycleScreens";
	    	
	    	@Override
	    	protected void onPreExecute(){
	    		
	    	}// end onPreExecute	    	
	    			
	    	/**
	    	 * Each pass sets up the image, scales it up, waits 6 s, scales it down, waits 4 s,
	    	 * removes it and moves to the next image, so each image takes about 10 seconds. The
	    	 * 4-second grow leaves the image at full size for about 2 seconds.
	    	 */
	    	@Override
	    	protected String doInBackground(String... params) {
	    		 
	    		 String outputMsg;
	    		 mContinue = true;
	    		 while (mContinue) {	    			 
	    		 
	    		 try {
	    			 
	            	 // The set-up and scale-up messages are sent back to back. The Handler runs
	            	 // messages in the order sent, so bmp_image and the view are ready before
	            	 // scaleUp reads them.
	            	 Message msg1 = new Message();                     // set up image
	                 msg1.arg1 = START_CYCLE;
                     mHandler.sendMessage(msg1);
                     
                     Message msg2 = new Message();                     // scale up image
                     msg2.arg1 = SCALE_UP_CYCLE;
                     mHandler.sendMessage(msg2);
                     Thread.sleep(6000);    // 6 seconds for scale up before scale down
                     
                     Message msg4 = new Message();                     // scale down image
                     msg4.arg1 = SCALE_DOWN_CYCLE;
                     mHandler.sendMessage(msg4);
                     Thread.sleep(4000);  // 4 seconds for scale down
                     
                     //Reset settings for next time around
                     
                     Message msg5 = new Message();                     // remove screen image  completely before continuing cycle
                     msg5.arg1 = END_CYCLE;
                     mHandler.sendMessage(msg5);
                     
                     mImageCount++;
                     // For example, with mNoPages 2 the images go 1, 2, 1, 2.
                     if (mImageCount > mNoPages) {
                    	 mImageCount = 1;
                     }// No more images so go back to the first one
                     
	    		 }
		         catch (InterruptedException e) {
			             // An interrupt, such as the one from cancel(true) in onPause, skips the
			             // rest of that pass, including the removal and the counter update, and is
			             // logged; the loop then rechecks mContinue.
			             outputMsg = e.getMessage();
			              outputLogEntry(inputKey, outputMsg); 
			       }
	    		 }// end while
	            // The result is unused; onPostExecute does nothing.
	            return null;
	    	}// end doInBackground
	    	
	    	@Override
	    	protected void onPostExecute(String result) {			
	    		
	    	}// end onPostExecute
	    	
	    }// end cycleScreens
}
