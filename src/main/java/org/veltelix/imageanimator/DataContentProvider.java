/*
 * Serves an SQLite database of screens, images, an error log and parameters through a content
 * provider, with one shared UriMatcher mapping each URI path to a table. The database is opened
 * lazily by DbHelper on the first query, insert, update or delete. On a new database file,
 * DbHelper.onCreate builds the four tables, and populateTables seeds parameters, screens and
 * bundled drawable images from app resources. The public query, insert, update and delete methods
 * switch on the matched code and call one helper per table. Writes notify the ContentResolver so
 * that observing cursors can refresh.
 */
package org.veltelix.imageanimator;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DataContentProvider extends ContentProvider {

	private static final String AUTHORITY = "content://org.veltelix.imageanimator/DataContentProvider";
		
	/**
	 * UriMatcher code for the maxscreens path; it must stay distinct from SCREENS, IMAGES,
	 * ERRORLOG and PARAMS because query, delete, update and insert switch on these codes.
	 */
	private static final int MAXSCREENS = 2;

	//Version of database
	private static final int DATABASE_VERSION = 19;

	private static final String DATABASE_NAME = "selfportrait";
	private static final String TAG = "DataContentProvider";
	
	/**
	 * screenId is stored as text, so any query that needs numeric order must cast it, as
	 * getMaxScreens does.
	 */
	private static final String IMAGE_TABLE_CREATE = "create table images (" +
			"_id integer primary key autoincrement, " +
			"screenId text, " +
			"imageId text, " +
			"image blob)";	
	
	private static final String SCREEN_TABLE_CREATE = "create table screens (" +
				"_id integer primary key autoincrement, " +
				"screenId text, " +
				"screenName text, " +
				"noImages integer, " +
				"displayId text)";
	
	public static final String LOG_TABLE = "errorLog";
	/**
	 * dateCreated holds text in yyyy-MM-dd HH:mm form as written by outputLogEntry, so sorting the
	 * string also sorts by time.
	 */
	private static final String LOG_TABLE_CREATE = "create table errorLog (" +
				"_id integer primary key autoincrement, " +
				"process text, " +
				"message text, " +
				"dateCreated text );";
				
	//Parameter table
	public static final String PARAM_TABLE = "params";
	public static final String C_PARAMETER_ID = "parameterId";
	public static final String C_PARAMETER_VALUE = "parameterValue";
	public static final String C_PARAMETER_DESC = "parameterDesc";
	/**
	 * Nothing in the schema makes parameterId unique; DataInput.getParameter keeps the last
	 * matching row.
	 */
	private static final String PARAM_TABLE_CREATE = "create table " + 
								PARAM_TABLE + " (" +
								"_id integer primary key autoincrement, " +
								C_PARAMETER_ID + " integer, " +
								C_PARAMETER_VALUE + " text, " +
								C_PARAMETER_DESC  + " text );";
	
	//Parameter ids
	protected static final int P_DIRECTORY = 1;
	protected static final int P_INP_EVENTS_FILE = 2;
	protected static final int P_INP_EVENTS_REF_FILE = 3;
	protected static final int P_OUT_FILE = 4;
	protected static final int P_INPUT_EVENT_DATE = 5;
	protected static final int P_SCREEN_NO = 6;
	protected static final int P_INPUT_FILE_DIRECTORY = 7;
	protected static final int P_IMAGE_FILE_DIRECTORY = 8;
	/**
	 * Seeded by populateTables as its own row, apart from the resource parameter list.
	 */
	protected static final int P_SEPARATOR = 11;
	
	public static final String WHERE_PARAM = "parameterId = ?";
		
	private final String[] okFileExtensions =  new String[] {"jpg", "png"};	
	
	public static final Uri SCREEN_CONTENT_URI = Uri.parse(
				"content://org.veltelix.imageanimator.DataContentProvider/screens");

	public static final Uri MAX_SCREEN_CONTENT_URI = Uri.parse(
				"content://org.veltelix.imageanimator.DataContentProvider/maxscreens");
	
	public static final Uri IMAGE_CONTENT_URI = Uri.parse(
			"content://org.veltelix.imageanimator.DataContentProvider/images");

	public static final Uri LOG_CONTENT_URI = Uri.parse(
			"content://org.veltelix.imageanimator.DataContentProvider/errorLog");

	public static final Uri PARAM_CONTENT_URI = Uri.parse(
			"content://org.veltelix.imageanimator.DataContentProvider/params");

	private DbHelper dbHelper;
	
	private static final String SCREEN_TABLE = "screens";
	/**
	 * Match codes for the screens and images paths.
	 */
	private static final int SCREENS = 3;

	private static final String IMAGE_TABLE = "images";
	private static final int IMAGES = 4;

	static final String C_NO_IMAGES ="noImages";
	static final String C_DATE_CREATED = "dateCreated";
	static final String C_LOG_ID = "_id";
	static final String C_PROCESS = "process";
	static final String C_MESSAGE = "message";
	static final String C_SCREEN_NAME = "screenName";
	static final String C_SCREEN_ID = "screenId";
	static final String C_ID = "_Id";
	static final String C_IMAGE_ID = "imageId";
	static final String C_IMAGE = "image";
	static final String C_DISPLAY_ID = "displayId";
	/**
	 * Screen id of the default screen: bundled images are stored under it, and populateScreens and
	 * DataInput.processScreen both write it as displayId.
	 */
	public static final String DV_SCREEN_ID = "1";
	private static final int ERRORLOG = 5;
	private static final int PARAMS = 6;
	private final static String[] PARAM_PROJECTION = {C_PARAMETER_VALUE, 
													  C_PARAMETER_DESC};

	public static final String P_DISPLAY_1 = "1";
	/**
	 * Prefix of image names: bundled drawables and input files are this prefix plus a four-digit
	 * number, such as spa0001.
	 */
	public static final String P_IMAGE_BASE = "spa";
	
	public static final String GET_PARAM_ORDER_BY = " parameterId ASC ";
	public static final String GET_SCREEN_ORDER_BY = "screenId ";
	/**
	 * Log times have only minute precision, so _id DESC breaks ties and puts the newest entry
	 * first within the same minute.
	 */
	public static final String GET_LOG_ORDER_BY = "dateCreated DESC, _id DESC ";
		
	/**
	 * Filled once in the static block; unmatched URIs give NO_MATCH, which query, delete, update
	 * and insert fall through to return null or 0.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		uriMatcher.addURI("org.veltelix.imageanimator.DataContentProvider", 
				            SCREEN_TABLE, SCREENS);
		uriMatcher.addURI("org.veltelix.imageanimator.DataContentProvider",
						   "maxscreens", MAXSCREENS);
		uriMatcher.addURI("org.veltelix.imageanimator.DataContentProvider", 
				            IMAGE_TABLE, IMAGES);
		uriMatcher.addURI("org.veltelix.imageanimator.DataContentProvider",
				            LOG_TABLE, ERRORLOG);
		uriMatcher.addURI("org.veltelix.imageanimator.DataContentProvider",
				            PARAM_TABLE, PARAMS);
	}
	
	public DataContentProvider() {	
	}
	
	@Override
	public boolean onCreate() {
		// Creating the helper does not open the database; the first getReadableDatabase or
		// getWritableDatabase call does, and on a new file that runs DbHelper.onCreate and the
		// seeding.
		dbHelper = new DbHelper(getContext());	
		
		return true;
	}
	
		
	/**
	 * Runs inside DbHelper.onCreate while the database is still opening, so it writes through the
	 * passed db; calling dbHelper from here would recurse into that opening.
	 */
	void populateTables(SQLiteDatabase db, Context context) {
		
		// Counts inserted parameter rows, the separator row included, for the summary log entry.
		int count = 0;
		
		String[] parameters = context.getResources().getStringArray(R.array.parameters);
		
		for (int i=0;i<parameters.length; i++) {		
			// Each resource entry has the form id|value|description; rows that fail to insert are
			// not counted.
			long recno = populateParameters(db, parameters[i], "|");
			if (recno > -1)
				count += 1;
		}
		
		//Add separator character
		ContentValues values = new ContentValues();
		values.put(C_PARAMETER_ID, P_SEPARATOR);
		values.put(C_PARAMETER_VALUE, "|");
		values.put(C_PARAMETER_DESC, "Separator");
	
		long recno = db.insert(PARAM_TABLE, null, values);
    
		if (recno > -1)
			count += 1;
		values.clear();

		//Process screens from resource		  
		String[] screens = context.getResources().getStringArray(R.array.screens);
		
		for (int i=0;i<screens.length;i++) {
			// Each entry has the form screenId|screenName; the insert results are not checked.
			populateScreens(db, screens[i], "|");
					
		}
		
		//Load bundled images until the first missing one
		boolean cont = true;
		int i = 1;
		// Stops at the first missing drawable or failed insert, so a gap in the numbering ends
		// loading.
		while (cont) {
			// Example: i = 1 gives 0001, and processImage looks up the drawable spa0001.
			String imageName = String.format("%04d", i);
			recno = processImage(db, context, imageName);
			if (recno > 0)
				i++;
			else
				cont = false;				
		}
		
		String message = context.getResources().getString(R.string.message10);		    
	    // i ends one past the last loaded image, so --i is the image count: with spa0001 to
	    // spa0003 present, i reaches 4 and the log reports 3.
	    outputLogEntry(db, "populateTables",
	    		String.format(message,count, --i)); 
	    
	}
	
	/**
	 * Splits at the first two separators; for example, 7|abc|Desc gives id 7, value abc and
	 * description Desc. An entry without two separators, or with a non-numeric id, throws, and
	 * DbHelper.onCreate catches only SQLException.
	 */
	private long populateParameters(SQLiteDatabase db, String value, String separator) {
		
		int index = value.indexOf(separator);	
		int pId = Integer.parseInt(value.substring(0,index));
		int index2 = value.indexOf(separator, index+1);
		// The value may be empty but cannot contain the separator, because the description starts
		// after the second separator.
		String pValue = value.substring(index + 1,index2);
		String pDesc  = value.substring(index2 + 1);
		
		ContentValues values = new ContentValues();
		values.put(C_PARAMETER_ID, pId);
		values.put(C_PARAMETER_VALUE, pValue);
		values.put(C_PARAMETER_DESC, pDesc);
		
		long recno = db.insert(PARAM_TABLE, null, values);
    
		values.clear();
		
		return recno;
		
	}
	
	/**
	 * Splits at the first separator only, so a screen name may itself contain the separator.
	 */
	private long populateScreens(SQLiteDatabase db, String value, String separator) {
		
		int index = value.indexOf(separator);	
		String screenId = value.substring(0,index);
		String screenName  = value.substring(index + 1);
	
		ContentValues values = new ContentValues();
		values.put(C_SCREEN_ID, screenId);
		values.put(C_SCREEN_NAME, screenName);
		// Seeded screens get a fixed image count of 20, however many bundled images load.
		values.put(C_NO_IMAGES, 20);
		values.put(C_DISPLAY_ID, DV_SCREEN_ID);
		long recno = db.insert(SCREEN_TABLE, null, values);
    
		values.clear();
		
		return recno;
		
	}
	
	/**
	 * Returns the new row id, or 0 when the drawable is missing or any step throws; either result
	 * ends the loop in populateTables.
	 */
	private long processImage(SQLiteDatabase db, Context context, String imageName) {
		
		String process = context.getString(R.string.inputImages);
		
		long recno = 0;
				
		try {
			String imageId = P_IMAGE_BASE + imageName;
			// getIdentifier returns 0 when no drawable has this name.
			int id = context.getResources()
					.getIdentifier(imageId, "drawable", context.getPackageName());
		
			//If no image found exit
			if (id <= 0)
				return recno;
		
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
	
			// Recompressed as JPEG at quality 80, unlike DataInput, which stores PNG.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			byte[] image = stream.toByteArray();
		
			//Write information for original default screen (screenId = 1)
			ContentValues values = new ContentValues();
			values.put(C_SCREEN_ID, DV_SCREEN_ID);
			values.put(C_IMAGE_ID, imageName);
			values.put(C_IMAGE, image);
			// insert returns -1 on failure, and the caller's recno > 0 test also treats that as
			// the end.
			recno = db.insert(IMAGE_TABLE, null, values);
		    values.clear();
		    
		} catch (Exception e) {
		    outputLogEntry(db, process, 
		    		String.format(context.getString(R.string.error25),
		    		e.getMessage()));
		}
		
		return recno;
	}
		
	//Input process error handler
	private void outputLogEntry(SQLiteDatabase db, String step, String message) {

		// Writes through db directly because during seeding the provider's own insert would need
		// the database that is still opening; the timestamp is local time, to the minute.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String currentDateTime = sdf.format(cal.getTime());
			
		ContentValues values = new ContentValues();
		values.put(C_PROCESS, step);
		values.put(C_MESSAGE,message);
		values.put(C_DATE_CREATED, currentDateTime);
	
		db.insert(LOG_TABLE, null,values);
	}
	
	/**
	 * A non-static inner class, so that onCreate can call the provider's populateTables; mContext
	 * supplies the resources for seeding.
	 */
	public class DbHelper extends SQLiteOpenHelper {
		Context mContext;
		
		public DbHelper (Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}
		/**
		 * Runs once, when the database file is new: it creates all four tables, then seeds them.
		 * An SQLException is only printed, and the helper still treats the database as created, so
		 * a partial schema stays until the version changes.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL(SCREEN_TABLE_CREATE);
				db.execSQL(IMAGE_TABLE_CREATE);
				db.execSQL(LOG_TABLE_CREATE);
				db.execSQL(PARAM_TABLE_CREATE);
				populateTables(db, mContext);
							
			} catch (SQLException e) {
			    e.printStackTrace();
			}
		}

		/**
		 * Discards all data, including screens and images added by DataInput, and rebuilds from
		 * resources through onCreate; oldVersion and newVersion are not consulted.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			db.execSQL("DROP TABLE IF EXISTS " + SCREEN_TABLE);		
			db.execSQL("DROP TABLE IF EXISTS " + IMAGE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + LOG_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + PARAM_TABLE);
			
			onCreate(db);
		}
	}
	
	/**
	 * Returns null for unmatched URIs. Every branch ignores sortOrder, and only the error log has
	 * a fixed order.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor cursor = null;

		switch (uriMatcher.match(uri)) {		
		// Ignores projection and selection; the cursor has one row with one column.
		case MAXSCREENS:
			cursor = getMaxScreens();
			break;
		case SCREENS:			
			cursor = getScreens(projection, selection, selectionArgs);						
			break;	
		case IMAGES:			
			cursor = getImages(projection, selection, selectionArgs);
			break;
		case ERRORLOG:
			cursor = getErrorLog(uri, projection, selection, selectionArgs);
			break;
		case PARAMS:
			cursor = getParams(projection, selection, selectionArgs);
			break;
		}

		return cursor;
	}
	
	public Cursor getScreens(String[] projection, String selection,
	        String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(SCREEN_TABLE);				
		Cursor cursor = qb.query(db, projection, selection,
				                 selectionArgs, null, null, null);
						
		return cursor;
	}
	
	public Cursor getMaxScreens() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The cast makes max numeric; compared as text, 9 would rank above 10.
		Cursor cursor = db.rawQuery("Select max(cast("+C_SCREEN_ID+" as integer)) from " 
				+ SCREEN_TABLE + "  ", null);
		return cursor;
	}
	
	public Cursor getImages(String[] projection, String selection,
	        String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(IMAGE_TABLE);				
		Cursor cursor = qb.query(db, projection, selection,
					             selectionArgs, null, null, null);

		return cursor;
	}
	
	public Cursor getErrorLog(Uri uri, String[] projection, String selection,
	        String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(LOG_TABLE);				
		String orderBy = GET_LOG_ORDER_BY;
		Cursor cursor = qb.query(db, projection, selection,
			                     selectionArgs, null, null, orderBy);
		// Lets the returned cursor observe change notifications on the log URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}
	
	public Cursor getParams(String[] projection, String selection,
	        String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(PARAM_TABLE);				
		Cursor cursor = qb.query(db, projection, selection,
			                     selectionArgs, null, null, null);

		return cursor;
	}
	
	/**
	 * Returns 0 for unmatched URIs, including maxscreens.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rows = 0;

		switch (uriMatcher.match(uri)) {
		case SCREENS:
			rows = deleteScreens(uri, selection, selectionArgs);
			break;
		case IMAGES:
			rows = deleteImages(uri, selection, selectionArgs);
			break;
		case ERRORLOG:
			// The log and parameter deletes ignore selection and clear their whole table.
			rows = deleteLog(uri);
			break;
		case PARAMS:
			rows = deleteParams(uri);
			break;
		
		}
		return rows;
	}
	
	/**
	 * Notifies on the given URI even when no row matched.
	 */
	public int deleteScreens(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int rows = db.delete(SCREEN_TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);

		return rows;
	}
	
	public int deleteImages(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int rows = db.delete(IMAGE_TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);

		return rows;
	}
	
	public int deleteLog(Uri uri) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int rows = db.delete(LOG_TABLE, null, null);
		getContext().getContentResolver().notifyChange(uri, null);

		return rows;
	}
	
	public int deleteParams(Uri uri) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int rows = db.delete(PARAM_TABLE, null, null);
		getContext().getContentResolver().notifyChange(uri, null);

		return rows;
	}
	
	/**
	 * Only screens and parameters can be updated; other URIs return 0 without opening the
	 * database.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {		
		int rows = 0;

		switch (uriMatcher.match(uri)) {
		
		case SCREENS:
			rows = updateScreen(uri, values, selection, selectionArgs);
			break;
		
		case PARAMS:
			rows = updateParam(uri, values, selection, selectionArgs);
			break;

		}
		
		return rows;
	}
	
	public int updateScreen(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// With CONFLICT_IGNORE, a conflicting row is skipped rather than aborting the statement;
		// observers are notified only when at least one row changed.
		int rows = db.updateWithOnConflict(SCREEN_TABLE, values,
				selection, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);

		if (rows > 0)
			getContext().getContentResolver().notifyChange(uri, null);

		return rows;
	}
	
	public int updateParam(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int rows = db.updateWithOnConflict(PARAM_TABLE, values,
				selection, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);

		if (rows > 0)
			getContext().getContentResolver().notifyChange(uri, null);

		return rows;
	}
	
	/**
	 * Screens, images and log rows can be inserted; parameters and maxscreens give null.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;

		switch (uriMatcher.match(uri)) {
		case SCREENS:			
			result = insertScreenRow(values);	
			break;
		case IMAGES:
			result = insertImageRow(values);
			break;
		case ERRORLOG:
			result = insertLogRow(values);
			break;
		
		}

		return result;
	}

	public Uri insertScreenRow(ContentValues values) {
		
		Uri result;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// insert returns -1 on failure, which maps to a null Uri and no notification; on success
		// the Uri ends in the new row id, such as .../screens/5.
		long recno = db.insert(SCREEN_TABLE, null, values);
	    
		if (recno > -1) {
			result = ContentUris.withAppendedId(SCREEN_CONTENT_URI, recno);
			getContext().getContentResolver().notifyChange(result, null);
		} else
			result = null;
	
		return result;
	}
	
	public Uri insertImageRow(ContentValues values) {
		
		Uri result;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		long recno = db.insert(IMAGE_TABLE, null, values);
	    
		if (recno > -1) {
			result = ContentUris.withAppendedId(IMAGE_CONTENT_URI, recno);
			getContext().getContentResolver().notifyChange(result, null);
		} else
			result = null;
	
		return result;
	}
	
	public Uri insertLogRow(ContentValues values) {
		
		Uri result;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		long recno = db.insert(LOG_TABLE, null, values);
	    
		if (recno > -1) {
			result = ContentUris.withAppendedId(LOG_CONTENT_URI, recno);
			getContext().getContentResolver().notifyChange(result, null);
		} else
			result = null;
	
		return result;
	}
	
	/**
	 * Only the error log URI has a MIME type; any other URI throws IllegalArgumentException.
	 */
	@Override
	public String getType(Uri uri) {

		switch (uriMatcher.match(uri)) {
		case ERRORLOG:
			return "vnd.android.cursor.dir/vnd.veltelix.basic";			
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}	
}
