/*
 * Runs a looping slideshow that loads images by screen id and image number from a content provider
 * and animates them into a layout. A background AsyncTask, started in onResume, paces the cycle
 * with sleeps and sends Messages whose arg1 codes the Handler turns into calls on the main thread.
 * For each image it builds the ImageView, fades it in, then scales it down toward one of four
 * corner points. After the fourth slot it fades all of them out and removes them. The image
 * number, slot index, loop flag and Handler are static fields shared by the task and the fragment.
 * onResume resets the counters, and onPause or onStop clear the flag that ends the loop.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainFrag1 extends Fragment {
	
	// This fragment displays up to 4 images that fade in, scale down and fade out
	private static final String TAG = "MainFrag1";	    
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
	 * One view per slot, indexed by mScreenCount. Entries stay set after removal and are
	 * overwritten when their slot comes round again.
	 */
	private ImageView mImage[];
	/**
	 * Highest image number to show; the task wraps mImageCount back to 1 once it passes this
	 * value.
	 */
	private static int mNoPages;
	/**
	 * Current image number, starting at 1, formatted to four digits as the imageId query argument.
	 */
	private static int mImageCount;
	/**
	 * Current slot, 0 to MAX_SCREEN_NO; it picks the array entry and the corner pivot used by
	 * scaleDown.
	 */
	private static int mScreenCount = 0;
	/**
	 * Pivot for the current slot's scale-down, in pixels, set by setScreenImage from dp offsets
	 * times density.
	 */
	private float mPointX;
	private float mPointY;
	private float mDensity;
	private Animation fadeOutAnimation;
	private Animation fadeInAnimation;
	String mScreenId;
	cycleScreens mTask1;
	/**
	 * Loop flag for the background task; static because the task class is static and holds no
	 * fragment reference.
	 */
	private static boolean mContinue;
	/**
	 * Highest slot index, so four slots (0 to 3) per round.
	 */
	private static final int MAX_SCREEN_NO = 3;
	
	/**
	 * Static so the static task can send to it; onResume creates a new one each time it runs.
	 */
	static Handler mHandler;
	
	/**
	 * Message codes carried in Message.arg1, which the Handler switches on.
	 */
	private static final int START_CYCLE = 100;
	private static final int FADE_IN_CYCLE = 101;
	private static final int SCALE_DOWN = 102;
	private static final int FADE_OUT_CYCLE = 103;
	private static final int END_CYCLE = 104;
	
	/**
	 * Stores the screen id and the highest image number in the arguments bundle that onCreate
	 * reads back.
	 */
	static MainFrag1 newInstance(String screenId, int maxPageNo) {
		MainFrag1 fragment = new MainFrag1();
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
			// Sized MAX_SCREEN_NO + 1 so slots 0 to 3 fit.
			mImage = new ImageView[MAX_SCREEN_NO + 1];
			// Now setup fade in and fade out animations			
			mDensity = getResources().getDisplayMetrics().density;
			// Alpha runs to 0.01 rather than 0, and fill-after keeps the end alpha after the
			// 2-second run, so faded views stay faded until removed.
			fadeOutAnimation = new AlphaAnimation(1, .01f);
			fadeOutAnimation.setDuration(2000);
			fadeOutAnimation.setFillAfter(true);
			fadeInAnimation = new AlphaAnimation(.01f, 1);
			fadeInAnimation.setDuration(2000);
			fadeInAnimation.setFillAfter(true);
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
			
			// Each resume restarts the show at image 1 in slot 0.
			mImageCount = 1;  
			mScreenCount = 0;
			// Created on the main thread so handleMessage, and with it all view work, runs there;
			// the task only sends messages.
			mHandler = new Handler() {
				
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Dispatches on arg1 rather than what; any other code is ignored.
					switch (msg.arg1) {
					case START_CYCLE:  // used by cycleScreens to initialize
					    setScreenImage();
						break;
					case FADE_IN_CYCLE:
					    fadeIn();
						break;
					case SCALE_DOWN:
						scaleDown();
						break;
					case FADE_OUT_CYCLE:
					    fadeOut();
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
			// layout1 is the container that every image view is added to and removed from.
			layout1 = view.findViewById(R.id.imagelayout); 
			return view;
		}// end OnCreateView
	    
	    private void fadeIn() {
		    // Adds the current slot's view to the layout as its fade starts; skips when no view
		    // has been built for this slot.
		    if (mImage[mScreenCount] != null) {
		        mImage[mScreenCount].startAnimation(fadeInAnimation);
		        layout1.addView(mImage[mScreenCount]);
		    }           
		}// end fadeIn
	    
	    /**
	     * Builds the ImageView for the current slot from image mImageCount and records that slot's
	     * pivot. For example, mImageCount 7 queries imageId "0007", and slot 3 at density 2 gives
	     * a pivot of (630, 820).
	     */
	    private void setScreenImage() {		
			Bitmap bmp_image = null;
			String image_no;
			// Slots 0 to 3 map to top-left, top-right, bottom-left and bottom-right pivots; the
			// cases differ only in those points.
			switch (mScreenCount) {
			    case 0:
			    	mPointX = 10 * mDensity;
					mPointY = 20 * mDensity;
			    	image_no = String.format("%04d",mImageCount);
			        bmp_image = getDatabaseImage(image_no);
			        mImage[0] = new ImageView(getActivity());
			        mImage[0].setImageBitmap(bmp_image);
			        break;
			    case 1:
			    	mPointX = 315 * mDensity;
					mPointY = 20 * mDensity;
			    	image_no = String.format("%04d",mImageCount);
			        bmp_image = getDatabaseImage(image_no);	        
			        mImage[1] = new ImageView(getActivity());
			        mImage[1].setImageBitmap(bmp_image);
			        break;
			    case 2:
			    	mPointX = 10 * mDensity;
					mPointY = 410 * mDensity;
			    	image_no = String.format("%04d",mImageCount);
			        bmp_image = getDatabaseImage(image_no);	        
			        mImage[2] = new ImageView(getActivity());
			        mImage[2].setImageBitmap(bmp_image);
			        break;
			    case 3:
			    	mPointX = 315 * mDensity;
					mPointY = 410 * mDensity;
			    	image_no = String.format("%04d",mImageCount);
			        bmp_image = getDatabaseImage(image_no);	        
			        mImage[3] = new ImageView(getActivity());
			        mImage[3].setImageBitmap(bmp_image);
			        break;
			}// end switch
			// Every image is centred in the parent at full width, so the corner placement comes
			// only from the scale pivot.
			RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(
			        ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			        rel_btn.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			        mImage[mScreenCount].setLayoutParams(rel_btn);
		}// end setScreenImage		
		 
		private void fadeOut() {
		     // Fades every slot that holds a view, which is all four once a full round has run.
		     for (int i = 0; i <= MAX_SCREEN_NO; i++) {
			     if (mImage[i] != null) {
				    mImage[i].startAnimation(fadeOutAnimation);
			    }
		     }// end loop
		}// end fadeOut	
		 
		/**
		 * Detaches the views from the layout; the array still holds them.
		 */
		private void removeViews() {
		     for (int i = 0; i <= MAX_SCREEN_NO; i++) {
			    if (mImage[i] != null) {
				    layout1.removeView(mImage[i]);
			    }
		     }// end loop
		}// end removeViews
		 
		private void scaleDown() {
			// Scale the current image down towards the point set for its screen position
			
			ScaleAnimation anim_scaledown;
			// Shrinks both axes from full size to 45% around the slot's pivot over 3 seconds.
			// Fill-after keeps the image small, so earlier images stay in their corners while
			// later ones appear.
			anim_scaledown = new ScaleAnimation(1.0f, 0.45f, 1.0f, 0.45f
					                      , mPointX, mPointY);
			anim_scaledown.setFillAfter(true);
			anim_scaledown.setDuration(3000);	
			if (mImage[mScreenCount] != null) {
		        mImage[mScreenCount].startAnimation(anim_scaledown);
		    }           
		}// end scaleDown	
		
		/**
		 * Returns the first row matching this fragment's screen id and the given image number,
		 * decoded as a bitmap, or null when no row matches. For screen ids other than "1", the
		 * bitmap is enlarged by the density rounded to a whole number. For example, density 2.625
		 * rounds to 3, so 100x80 becomes 300x240.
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
	    	 * Each pass sets up the image, waits 0.4 s, fades it in, waits 4 s, scales it down and
	    	 * waits 4 s. When the slot just used is the last one, it also waits 2 s, fades all,
	    	 * waits 4 s, removes all and waits 2 s. It then advances the image number and slot,
	    	 * wrapping both. One round of four slots takes 4 × 8.4 + 8 = 41.6 seconds.
	    	 */
	    	@Override
	    	protected String doInBackground(String... params) {
	    		 
	    		 String outputMsg;
	    		 // Raised when the task starts; only onPause and onStop lower it.
	    		 mContinue = true;
	    		 while (mContinue) {	    			 
	    		 
	    		 try {
	            	 Message msg1 = new Message();                     // set up image
	                 msg1.arg1 = START_CYCLE;
                     mHandler.sendMessage(msg1);
                     Thread.sleep(400);  // allow time for screen
                     
                     Message msg2 = new Message();                     // fade in image
                     msg2.arg1 = FADE_IN_CYCLE;
                     mHandler.sendMessage(msg2);
                     Thread.sleep(4000);    // 4 seconds for fade in before scale down
                     
                     Message msg3 = new Message();                     // scale down image
                     msg3.arg1 = SCALE_DOWN;
                     mHandler.sendMessage(msg3);
                     Thread.sleep(4000);    // 4 seconds before fade out
                     
                     // The screen is cleared only after slot 3 has been filled, so images pile up
                     // in the corners across slots 0 to 3.
                     if (mScreenCount == MAX_SCREEN_NO) {
                    	 Thread.sleep(2000);
                         Message msg4 = new Message();                     // fade out image
                         msg4.arg1 = FADE_OUT_CYCLE;
                         mHandler.sendMessage(msg4);
                         Thread.sleep(4000);  // 4 seconds for fade out
                     
                         Message msg5 = new Message();                     // remove screen image  completely before continuing cycle
                         msg5.arg1 = END_CYCLE;
                         mHandler.sendMessage(msg5);
                         Thread.sleep(2000);  // 2 seconds allow time for removing the screen before continuing
                     }// only needed if 4 screens displayed
                     //Reset settings for next time around
                     mImageCount++;
                     // For example, with mNoPages 5 the images go 1 to 5 then back to 1; this
                     // count wraps independently of the four-slot cycle.
                     if (mImageCount > mNoPages) {
                    	 mImageCount = 1;
                     }// No more images so go back to the first one
                     mScreenCount++;
                     if (mScreenCount > MAX_SCREEN_NO) {
                         mScreenCount= 0;
                     }
	    		 }
		         catch (InterruptedException e) {
			             // An interrupt, such as the one from cancel(true) in onPause, skips the
			             // rest of that pass, including the counter updates, and is logged; the
			             // loop then rechecks mContinue.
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
