/*
 * Exposes the uploads SQLite table through a content provider, so callers read and change upload
 * rows by URI instead of touching the database. A static UriMatcher sorts each URI into one of
 * three codes: one row by id, all rows, or the status listing. Each of query, insert, delete and
 * update switches on that code and rejects any other URI with IllegalArgumentException. Every
 * operation opens the database through SBDatabaseOpenHelper when it is called, since onCreate does
 * no setup. Writes notify observers of UPLOADS_URI, and of the row URI where one applies, and list
 * queries register that URI on their cursors, so open list cursors learn of changes.
 */
package com.jalbetix.shoebox.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class UploadingContentProvider extends ContentProvider {

	private static final String TAG = "ancestry.UploadContentProvider";
	/**
	 * Must match the authority the provider is registered under; every URI below and all matcher
	 * entries are built from it.
	 */
	public static final String AUTHORITY = "com.jalbetix.shoebox.data.uploadingcontentprovider";
	public static final Uri URI_BASE = Uri.parse("content://" + AUTHORITY);
	
	public static final String UPLOADS_PATH = "uploads";
	public static final Uri UPLOADS_URI = Uri.withAppendedPath(URI_BASE, UPLOADS_PATH);
	/**
	 * Builds the single-row URI, e.g. id 42 gives .../uploads/42, which the matcher maps to
	 * UPLOAD_ID.
	 */
	public static Uri UPLOAD_URI(long uploadID) {
		return ContentUris.withAppendedId(UPLOADS_URI, uploadID);
	}
	
	/**
	 * The segment "status" is not numeric, so this path never collides with the uploads/# row
	 * pattern.
	 */
	public static final String UPLOADS_STATUS_PATH = "uploads/status";
	public static final Uri UPLOADS_STATUS_URI = Uri.withAppendedPath(URI_BASE, UPLOADS_STATUS_PATH);
	
	/**
	 * The MIME type of a {@link #UPLOADS_URI} subdirectory of multiple uploads.
	 */
	public static final String CONTENT_MULTIPLE_TYPE = "vnd.android.cursor.dir/vnd.jalbetix.upload";
	
	/**
	 * The MIME type of a {@link #UPLOADS_URI} sub-directory of a single upload.
	 */
	public static final String CONTENT_SINGLE_TYPE = "vnd.android.cursor.item/vnd.jalbetix.upload";
	
	public static final int PROGRESS_INDETERMINATE = -1;
	
	/**
	 * Match codes returned by sURIMatcher; every data method switches on them.
	 */
	private static final int UPLOAD_ID = 1;
	private static final int CURRENT_UPLOADS = 2;
	private static final int CURRENT_UPLOADS_STATUS = 3;
	
	/**
	 * NO_MATCH makes an unknown URI return -1, which falls to the default branch of each switch.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
    	//Uri matcher for when we want a specific row...
    	sURIMatcher.addURI(AUTHORITY, UPLOADS_PATH + "/#", UPLOAD_ID);
    	//Uri matcher for all the rows
    	sURIMatcher.addURI(AUTHORITY, UPLOADS_PATH, CURRENT_UPLOADS);
    	//Uri matcher for current uploads only
    	sURIMatcher.addURI(AUTHORITY, UPLOADS_STATUS_PATH, CURRENT_UPLOADS_STATUS);
    }
    
    public static HashMap<String, String> uploadPhotoProjectionMap;

    /**
     * Maps each requested column name to its table-qualified form, e.g. "status" to
     * "uploads.status"; SQLiteQueryBuilder rewrites the caller's projection through it for the
     * status listing.
     */
    public static HashMap<String, String> uploadProjectionMap;
	static {
		uploadProjectionMap = new HashMap<String, String>();
		uploadProjectionMap.put(UploadColumns._ID, "uploads."+UploadColumns._ID);
		uploadProjectionMap.put(UploadColumns.ATTACHMENT_ID, "uploads."+UploadColumns.ATTACHMENT_ID);
		uploadProjectionMap.put(UploadColumns.ORIGINAL_FILENAME, "uploads."+UploadColumns.ORIGINAL_FILENAME);
		uploadProjectionMap.put(UploadColumns.THUMBNAIL_FILENAME, "uploads."+UploadColumns.THUMBNAIL_FILENAME);
		uploadProjectionMap.put(UploadColumns.PROCESSED_FILENAME, "uploads."+UploadColumns.PROCESSED_FILENAME);
		uploadProjectionMap.put(UploadColumns.POINTS, "uploads."+UploadColumns.POINTS);
		uploadProjectionMap.put(UploadColumns.TAGS, "uploads."+UploadColumns.TAGS);
		uploadProjectionMap.put(UploadColumns.SHARE_URL, "uploads."+UploadColumns.SHARE_URL);
		uploadProjectionMap.put(UploadColumns.PRE_ROTATE, "uploads."+UploadColumns.PRE_ROTATE);
		uploadProjectionMap.put(UploadColumns.POST_ROTATE_ANGLE, "uploads."+UploadColumns.POST_ROTATE_ANGLE);
		uploadProjectionMap.put(UploadColumns.STATUS, "uploads."+UploadColumns.STATUS);
		uploadProjectionMap.put(UploadColumns.PROGRESS, "uploads."+UploadColumns.PROGRESS);
		uploadProjectionMap.put(UploadColumns.OWNS_ORIGINAL, "uploads."+UploadColumns.OWNS_ORIGINAL);
		uploadProjectionMap.put(UploadColumns.ERROR_CODE, "uploads."+UploadColumns.ERROR_CODE);
		uploadProjectionMap.put(UploadColumns.ORIGINAL_FILEPATH, "uploads."+UploadColumns.ORIGINAL_FILEPATH);
		uploadProjectionMap.put(UploadColumns.DISPLAY_FILEPATH, "uploads."+UploadColumns.DISPLAY_FILEPATH);
		uploadProjectionMap.put(UploadColumns.MAGNIFIED_FILEPATH, "uploads."+UploadColumns.MAGNIFIED_FILEPATH);
		uploadProjectionMap.put(UploadColumns.DESCRIPTION, "uploads."+UploadColumns.DESCRIPTION);
		uploadProjectionMap.put(UploadColumns.DECADE, "uploads."+UploadColumns.DECADE);
		uploadProjectionMap.put(UploadColumns.YEAR, "uploads."+UploadColumns.YEAR);
		uploadProjectionMap.put(UploadColumns.MONTH, "uploads."+UploadColumns.MONTH);
		uploadProjectionMap.put(UploadColumns.DAY, "uploads."+UploadColumns.DAY);
		uploadProjectionMap.put(UploadColumns.ASPECT_RATIO, "uploads."+UploadColumns.ASPECT_RATIO);
		uploadProjectionMap.put(UploadColumns.LOCATION, "uploads."+UploadColumns.LOCATION);
		uploadProjectionMap.put(UploadColumns.TREE_ID, "uploads."+UploadColumns.TREE_ID);
		uploadProjectionMap.put(UploadColumns.TITLE, "uploads."+UploadColumns.TITLE);
		uploadProjectionMap.put(UploadColumns.CATEGORY, "uploads."+UploadColumns.CATEGORY);
	}
	
	/**
	 * Column names of the uploads table, with _ID inherited from BaseColumns. DESCRIPTION is
	 * stored in the column named "caption", so use the constant rather than the field name in SQL.
	 */
	public static final class UploadColumns implements BaseColumns {

		public static final String TABLE_NAME = "uploads";
	    public static final String ATTACHMENT_ID = "attachment_id";
	    public static final String PHOTO_INTERNAL_ID = "photo_internal_id";
	    public static final String ORIGINAL_FILENAME = "original_filename";
	    public static final String THUMBNAIL_FILENAME = "thumbnail_filename";
	    public static final String PROCESSED_FILENAME = "processed_filename";
	    public static final String POINTS = "points";
	    public static final String TAGS = "tags";
	    public static final String SHARE_URL = "share_url";
	    public static final String PRE_ROTATE = "pre_rotate";
	    public static final String POST_ROTATE_ANGLE = "post_rotate_angle";
	    public static final String STATUS = "status";
	    public static final String PROGRESS = "progress";
	    public static final String OWNS_ORIGINAL = "owns_original";
	    public static final String ERROR_CODE = "error_code";
	    public static final String ORIGINAL_FILEPATH = "original_filepath";
	    public static final String DISPLAY_FILEPATH = "display_filepath";
	    public static final String MAGNIFIED_FILEPATH = "magnified_filepath";
	    public static final String DESCRIPTION = "caption";
	    public static final String DECADE = "decade";
	    public static final String YEAR = "year";
	    public static final String MONTH = "month";
	    public static final String DAY = "day";
	    public static final String ASPECT_RATIO = "aspect_ratio";
	    public static final String LOCATION = "location";
	    public static final String TREE_ID = "treeid";
	    public static final String TITLE = "title";
	    public static final String CATEGORY = "category";
	}
	
	/**
	 * Integer codes stored in the status column; the values are not contiguous, so compare against
	 * the constants rather than ranges.
	 */
	public static final class UploadStatus {
		public static final int IN_PROCESS = 0;
		public static final int FAILED = 3;
		public static final int PREPARING = 4;
		public static final int COMPLETED = 5;
	}
	
	/**
	 * Returns true without opening the database; each operation fetches it from
	 * SBDatabaseOpenHelper when called.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
	    // Opened per call; no database handle is kept in a field.
	    SQLiteDatabase db = SBDatabaseOpenHelper.getInstance(getContext()).getWritableDatabase();
	    Cursor result = null;
        
        // query uploads
	    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Each branch sets the table and projection map before querying; a URI matching none
        // throws before any SQL runs.
        switch (sURIMatcher.match(uri)) {
            case CURRENT_UPLOADS:
            	qb.setProjectionMap(uploadPhotoProjectionMap);
            	qb.setTables(UploadColumns.TABLE_NAME);
                result = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                // Registering UPLOADS_URI lets this cursor see changes from insert, update and
                // delete, all of which notify that URI.
                result.setNotificationUri(getContext().getContentResolver(), UPLOADS_URI);
                break;
            case UPLOAD_ID:
            	qb.setProjectionMap(uploadPhotoProjectionMap);
            	// parseId reads the trailing numeric segment as a long, so the clause appended
            	// below holds only digits.
            	long id = ContentUris.parseId(uri);
            	qb.setTables(UploadColumns.TABLE_NAME);
            	// The builder ANDs appended text with the caller's selection, so uploads/7 with
            	// selection "status = 5" reads rows where uploads._id = 7 and status = 5.
            	qb.appendWhere(UploadColumns.TABLE_NAME + "." +UploadColumns._ID + "= " + id);
        		result = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            	break;
        	case CURRENT_UPLOADS_STATUS: //Same as current uploads, but with the upload projection map
            	qb.setProjectionMap(uploadProjectionMap);
            	qb.setTables(UploadColumns.TABLE_NAME);
            	
            	// buildQuery only produces the SQL string for the debug log; the read itself
            	// happens in the query call after it.
            	String joinedQuery = qb.buildQuery(projection, selection, selectionArgs, null, null, sortOrder, null);
            	Log.d(TAG, "QB Query:" + joinedQuery);
            	
            	result = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                result.setNotificationUri(getContext().getContentResolver(), UPLOADS_URI);
        		break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // result is set here because every case either assigns it or throws.
        Log.d(TAG, "Query resulted in " + result.getCount());
        return result;
	}
	
	@Override
	public String getType(Uri uri) {
        // check if the caller has requested a specific record or all records
        String type;
        // Only the single-row pattern reports the item type; every other URI, including ones the
        // matcher rejects, reports the directory type.
        switch (sURIMatcher.match(uri)) {
        	case UPLOAD_ID:
        		type = CONTENT_SINGLE_TYPE;
        		break;
        	default:
        		type = CONTENT_MULTIPLE_TYPE;
        		break;
        }
        return type;

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = SBDatabaseOpenHelper.getInstance(getContext()).getWritableDatabase();
        Uri insertedUri = null;

        // insert uploads
        switch (sURIMatcher.match(uri)) {
            // Only the collection URI accepts inserts; inserting at a row URI falls to the default
            // and throws.
            case CURRENT_UPLOADS:
                ContentValues rowValues;
                // Null values become an empty set; with ORIGINAL_FILENAME as the null-column hack
                // below, SQLite still gets a valid INSERT and stores NULL in that column.
                if (values != null) {
                    rowValues = values;
                } else {
                    rowValues = new ContentValues();
                }
                long row;
			    try {
                    row = db.insertOrThrow(UploadColumns.TABLE_NAME, UploadColumns.ORIGINAL_FILENAME, rowValues);
                } catch (SQLException ex) {
                    // Rewraps the failure with the URI in its message and keeps the original
                    // exception as its cause via initCause.
                    SQLException e = new SQLException("Failed to insert row into " + uri + " Error is " + ex.getMessage());
                    e.initCause(ex);
                    throw e;
                }
                // The new rowid becomes the returned row URI, e.g. row 12 gives uploads/12; both
                // that URI and the list URI are then notified.
                insertedUri = UPLOAD_URI(row);
                getContext().getContentResolver().notifyChange(insertedUri, null);
                getContext().getContentResolver().notifyChange(UPLOADS_URI, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return insertedUri;
	}
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int delCount = 0;
        SQLiteDatabase db = SBDatabaseOpenHelper.getInstance(getContext()).getWritableDatabase();
        // delete uploads
        switch (sURIMatcher.match(uri)) {
            case CURRENT_UPLOADS:
                // The caller's where applies as given; a null where removes every row.
                delCount = db.delete(UploadColumns.TABLE_NAME, where, whereArgs);
                getContext().getContentResolver().notifyChange(UPLOADS_URI, null);
                break;
	        case UPLOAD_ID:
	            // For a single row the caller's where and whereArgs are not used; the id alone
	            // selects the row.
	            long id = ContentUris.parseId(uri);
	            delCount = db.delete(UploadColumns.TABLE_NAME, UploadColumns._ID + " = " + id, null);
	            getContext().getContentResolver().notifyChange(uri, null);
            	getContext().getContentResolver().notifyChange(UPLOADS_URI, null);
	            break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return delCount;
     }

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int updateCount = 0;
        SQLiteDatabase db = SBDatabaseOpenHelper.getInstance(getContext()).getWritableDatabase();
        // update uploads
        switch (sURIMatcher.match(uri)) {
	        case UPLOAD_ID:
	            // The "#" pattern guarantees this last segment is all digits. A caller's where is
	            // ANDed with the id, and its arguments bind to its placeholders.
	            String rowID = uri.getPathSegments().get(uri.getPathSegments().size() - 1);
	            // For example uploads/7 with where "status = ?" gives "_id = 7 AND (status = ?)";
	            // the parentheses keep an OR inside the caller's clause from escaping the id test.
	            String rowWhere = UploadColumns._ID + " = " + rowID + (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")");
	            updateCount = db.update(UploadColumns.TABLE_NAME, values, rowWhere, whereArgs);
	            break;
            case CURRENT_UPLOADS:
                updateCount = db.update(UploadColumns.TABLE_NAME, values, where, whereArgs);
            	getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    	// Runs for both cases, so list observers refresh after any update, including a single-row
    	// one.
    	getContext().getContentResolver().notifyChange(UPLOADS_URI, null);
        return updateCount;
	}
}
