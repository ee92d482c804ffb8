/*
 * Opens the app's single SQLite database, Shoebox.db, through one process-wide helper. It creates
 * the uploads table at the current schema and upgrades older files by wiping them or adding
 * columns. On every open it turns off synchronous writes. It also offers table drop, wipe and
 * clear helpers driven by TABLE_LIST.
 */
package com.jalbetix.shoebox.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SBDatabaseOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = "ancestry.SBDatabaseOpenHelper";
    /**
     * Raising this triggers onUpgrade, which acts only on versions below 50 and on the exact step
     * from 50 to 51; other pairs change nothing.
     */
    private static final int DATABASE_VERSION = 51;
    protected static final String DATABASE_NAME = "Shoebox.db";

    /**
     * dropTables and clearAllTablesForRefresh loop over this list, so a table missing from it is
     * neither dropped nor cleared.
     */
    public static final String[] TABLE_LIST = new String[] {
            "uploads"};


    /**
     * Holds the Context from the first getInstance call; later calls get the same helper whatever
     * Context they pass.
     */
    private static SBDatabaseOpenHelper instance = null;
    private Context context;

    private SBDatabaseOpenHelper(Context c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION);
        context = c;
    }

    /**
     * synchronized so that two threads making the first call cannot create two helpers.
     */
    public static final synchronized SBDatabaseOpenHelper getInstance(Context c) {
        if (instance == null) {
            instance = new SBDatabaseOpenHelper(c);
        }
        return instance;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // With synchronous OFF, SQLite hands writes to the OS without waiting for them to reach
        // disk, which is faster but can lose recent writes on power loss.
        super.onOpen(db);

        // Turn off synchronous writes
        db.execSQL("PRAGMA synchronous = OFF");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Opening database");
        // Includes title and category, so a fresh install has the same columns as a database
        // upgraded from 50 to 51.
        db.execSQL("CREATE TABLE uploads" +
                        "(" +
                        "_id INTEGER PRIMARY KEY, " +
                        "attachment_id TEXT, " +
                        "original_filename TEXT, " +
                        "thumbnail_filename TEXT, " +
                        "processed_filename TEXT, " +
                        "points TEXT," +
                        "tags TEXT," +
                        "pre_rotate INTEGER, " +
                        "post_rotate_angle INTEGER, " +
                        "status INTEGER, " +
                        "progress INTEGER, " +
                        "owns_original INTEGER, " +
                        "original_filepath TEXT, " +
                        "display_filepath TEXT, " +
                        "magnified_filepath TEXT, " +
                        "caption TEXT, " +
                        "location TEXT, " +
                        "decade INTEGER, " +
                        "year INTEGER, " +
                        "month INTEGER, " +
                        "day INTEGER, " +
                        "error_code TEXT," +
                        "treeid TEXT," +
                        "aspect_ratio REAL, "+
                        "share_url TEXT,"+
                        "title TEXT,"+
                        "category TEXT"+ ")"
        );

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // wipe all data from versions before 50.
        if(oldVersion < 50) {
            // Wiping recreates the table at the current schema, so no ALTER is needed for these
            // versions.
            wipeDatabase(db);
        }
        if(oldVersion == 50 && newVersion == 51){
            // Existing rows get NULL in both new columns.
            db.execSQL("ALTER TABLE uploads ADD COLUMN title TEXT");
            db.execSQL("ALTER TABLE uploads ADD COLUMN category TEXT");
        }

    }


    public void wipeDatabase(SQLiteDatabase db) {
        dropTables(db);
        // Recreates every table at the current schema after the drop.
        onCreate(db);
    }

    public void dropTables(SQLiteDatabase db) {
        Log.d(TAG, "Dropping tables from database");

        // drop all tables
        for (String t : TABLE_LIST) {
            db.execSQL("DROP TABLE IF EXISTS " + t);
        }
    }

    /**
     * TABLE_LIST holds only uploads, which is skipped, so no rows are deleted; any other listed
     * table is emptied in one transaction.
     */
    public void clearAllTablesForRefresh() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            for (String t : TABLE_LIST) {
                // Never clear the uploads table.
                if(!"uploads".equals(t)) {
                    db.delete(t, null, null);
                }
            }
            // Marks the transaction to commit; if a delete throws, the finally block ends it
            // unmarked and the deletes roll back.
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();

        }
    }
}
