/*
 * Owns one process-wide SQLiteOpenHelper for the JTData.db file and hands out writable or readable
 * handles to the table helpers. The first getWritableDB or getDB call builds the helper with
 * whatever Context it is given. onCreate creates the message and user tables on the first open,
 * and onDestory closes the helper so the next call builds a new one.
 */
package com.cyrator.timeeggs.galaxy.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class JTDatabaseHelper extends SQLiteOpenHelper {

    private Context mContext = null;
    private static JTDatabaseHelper sDBHelper = null;

    private static final String TAG = "JTDatabaseHelper";
    private static final String DBName = "JTData.db";
    /**
     * Set to 1 and paired with an empty onUpgrade, so raising it runs no migration and existing
     * tables stay unchanged.
     */
    private static final int DBVersion = 1;

    private JTDatabaseHelper(Context context, String name,
                             SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

        mContext = context;
    }

    private JTDatabaseHelper(Context context, String name,
                             SQLiteDatabase.CursorFactory factory, int version,
                             DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);

        mContext = context;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, and builds both tables during that
        // same open.
        IMMessageDBHelper.getInstance().createTable(db);
        IMUserDBHelper.getInstance().createTable(db);
    }

    public static SQLiteDatabase getWritableDB(Context context) {
        init(context);
        if (sDBHelper != null) {
            return sDBHelper.getWritableDatabase();
        }

        return null;
    }

    public static SQLiteDatabase getDB(Context context) {
        init(context);
        if (sDBHelper != null) {
            return sDBHelper.getReadableDatabase();
        }

        return null;
    }

    private static void init(Context context) {
        if (sDBHelper == null) {
            sDBHelper = new JTDatabaseHelper(context, DBName, null, DBVersion);
        }
    }

    public static void onDestory() {
        if (sDBHelper != null) {
            sDBHelper.close();
            sDBHelper = null;
        }
    }
}
