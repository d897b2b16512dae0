/*
 * Imports a new screen in the background from numbered PNG files in the image directory parameter,
 * using DataContentProvider for every read and write. Each intent adds a screen row with the next
 * numeric id, then inserts one image row per file (spa0001.png, spa0002.png, and so on) until the
 * first missing file. It then stores the image count, or deletes the new screen when no image
 * loaded. onCreate must run first because it sets the shared ContentResolver; mNewScreenId carries
 * the new id from processScreen into the image, count and cleanup steps.
 */
package org.veltelix.imageanimator;

import android.app.IntentService;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DataInput extends IntentService 
{	
	
	/**
	 * Static and set in onCreate; getParameter and the screen and image helpers depend on it.
	 */
	private static ContentResolver cr;
	private static String mImageDirName;
			
	private int mMaxScreenNo;
	private String mNewScreenId;
	private String mScreenName;
	
	private static final String TAG = "DataInput";

	public DataInput()
	{
		super("DataInput");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// START_STICKY lets the system restart the service after it is killed, possibly with a
		// null intent, which onHandleIntent skips.
		return Service.START_STICKY;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		cr = getApplicationContext().getContentResolver();
		mImageDirName = getParameter(DataContentProvider.P_IMAGE_FILE_DIRECTORY);
		
	}	 
	
	@Override
    public void onDestroy()
	{
	    super.onDestroy();

	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		
		if(getApplication() != null && intent != null) {
				// The intent must carry extras; the name extra becomes the new screen's name.
				mScreenName = intent.getExtras().getString("name");
				handleInput();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	
	/*		
	 * Primary method to input images.
	 * 
	 * Creates new entry in screen table and reads all
	 * images in the input directory. 
	 **/
	protected void handleInput() {
		
		processScreen();
		
		// The directory value is joined directly to the file name, so it must end with a path
		// separator, as in /x/ + spa0003.png.
		String imageDirectory = getParameter(DataContentProvider.P_IMAGE_FILE_DIRECTORY);
		
		boolean cont = true;
		
		int no = 1;
		
		while (cont) {
			
			String imageName = String.format("%04d", no);
			String fileName = DataContentProvider.P_IMAGE_BASE + imageName + ".png";
			String imageFileName = imageDirectory + fileName;
			
			File imageFile = new File(imageFileName);
			
			if (imageFile.exists()) {				
				// A failed image ends the loop here without updating noImages, so the screen keeps
				// the 0 set by processScreen.
				if (processImage(imageFileName, imageName) > 0) 
					no += 1;
				else
					cont = false;
				
			} else {				
				// no now counts the loaded files: with spa0001 to spa0003 present and spa0004
				// missing, it becomes 3.
				no -= 1;
								
				if (no == 0) { 
					outputLogEntry("handleInput", String.format(getString(R.string.error26),
							fileName));
					dropScreenEntries();
				}
				else {
					String selArgs[] = {mNewScreenId};
					ContentValues values = new ContentValues();
					values.put(DataContentProvider.C_NO_IMAGES, no);
					cr.update(DataContentProvider.SCREEN_CONTENT_URI,  values, "screenId = ? ", selArgs);
				}	
				
				cont = false;
			}
		}
		
		outputLogEntry("handleInput", String.format(getString(R.string.message15), no));
				
	}
	
	private void processScreen() {
		
		//Process screens
		//Get maximum screen number
				
		Cursor screenCursor = cr.query(DataContentProvider.MAX_SCREEN_CONTENT_URI, null, 
				null, null, null);
		
		mMaxScreenNo = 0;
		if (screenCursor != null)
		{
			while (screenCursor.moveToNext()) {							
			    mMaxScreenNo = screenCursor.getInt(0);
			}
			screenCursor.close();
		}
		
		// Example: existing screens 1 and 2 give a max of 2, so the new id is 3.
		mMaxScreenNo += 1;
		
					
		mNewScreenId = Integer.toString(mMaxScreenNo);
					
		ContentValues values = new ContentValues();
		values.put(DataContentProvider.C_SCREEN_ID, mNewScreenId);
		values.put(DataContentProvider.C_SCREEN_NAME, mScreenName);
		values.put(DataContentProvider.C_DISPLAY_ID, DataContentProvider.DV_SCREEN_ID);
		values.put(DataContentProvider.C_NO_IMAGES, 0);
		
		cr.insert(DataContentProvider.SCREEN_CONTENT_URI, values);		
		
	}
		
	private int processImage(String imageFileName, String imageName) {
		
		String process = getString(R.string.inputImages);
		int reply = 0;
		
		try {
			
			File imageFile = new File(imageFileName);
			
			String path = imageFile.getAbsolutePath();
			Bitmap bitmap = BitmapFactory.decodeFile(path);
						
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			
			// Stored as PNG; PNG compression is lossless, so the quality value 100 has no effect
			// on the pixels.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			
			byte[] image = stream.toByteArray();
		
			//Write image for the new screen
			ContentValues values = new ContentValues();
			
			values.put(DataContentProvider.C_SCREEN_ID, mNewScreenId);
		    values.put(DataContentProvider.C_IMAGE_ID, imageName);
		    values.put(DataContentProvider.C_IMAGE, image);
		
		    cr.insert(DataContentProvider.IMAGE_CONTENT_URI, values);
		    
		    values.clear();
		    reply = 1;
		    
		} catch (Exception e) {
		    outputLogEntry(process, 
		    		String.format(getString(R.string.error25),			    		
		    					  e.getMessage()));
		}
		
		return reply;
	}
	
	/**
	 * Deletes the images first, then the screen row, both matched by the new screen id.
	 */
	private void dropScreenEntries() {
			
		String selArgs[] = {mNewScreenId};
		cr.delete(DataContentProvider.IMAGE_CONTENT_URI, "screenId = ? " ,selArgs);
		cr.delete(DataContentProvider.SCREEN_CONTENT_URI, "screenId = ? " , selArgs);
					
	}
	
	//Input process error handler
	private void outputLogEntry(String step, String message) {
		
		ContentResolver cr = this.getContentResolver();
		
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String currentDateTime = sdf.format(cal.getTime());
			
		ContentValues values = new ContentValues();
		values.put(DataContentProvider.C_PROCESS, step);
		values.put(DataContentProvider.C_MESSAGE,message);
		values.put(DataContentProvider.C_DATE_CREATED, currentDateTime);
	
		cr.insert(DataContentProvider.LOG_CONTENT_URI, values);
		
	}
	
	//Utility to get parameter value
	private String getParameter(int parameterId) {
		String[] parameterProjection = {
			DataContentProvider.C_PARAMETER_ID,
			DataContentProvider.C_PARAMETER_VALUE};
	
		// The id is an int from the P_ constants and is embedded in the clause rather than bound;
		// the last matching row wins, and null is returned when none match.
		String predicateString = DataContentProvider.C_PARAMETER_ID 
							 + " = " + parameterId;
		
		String parameterString = null;
		
		Cursor parameterCursor = cr.query(DataContentProvider.PARAM_CONTENT_URI, 
									parameterProjection, predicateString, null, null);
		if (parameterCursor != null)     
		{
			while (parameterCursor.moveToNext()) { 							
			    parameterCursor.getInt(0);
			    parameterString = parameterCursor.getString(1);
			}
			parameterCursor.close();
		}
	
		return parameterString;
		
	}

}
