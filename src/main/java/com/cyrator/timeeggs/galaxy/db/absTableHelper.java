/*
 * Base of the helpers for the tables in JTData.db. A subclass names its table, gives the column
 * clause and turns rows into objects; this class creates the table and does the shared writes.
 * Every row belongs to the account that is logged in when it is written (column userid), and
 * createdt/updatedt hold the write times in milliseconds.
 */
package com.cyrator.timeeggs.galaxy.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;

import java.util.ArrayList;

public abstract class absTableHelper {

    protected abstract String getTableName();

    /**
     * The column list in brackets, appended to "CREATE TABLE name".
     */
    protected abstract String getCreateFieldClause();

    /**
     * pageSize 0 means no limit; pageIndex counts from 1.
     */
    protected abstract ArrayList<Object> select(SQLiteDatabase db, String whereclause, String[] whereArgs, int pageSize, int pageIndex);

    public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + getCreateFieldClause());
    }

    /**
     * Adds userid, createdt and updatedt to the values. Returns the new row id, or -1.
     */
    protected long insert(SQLiteDatabase db, ContentValues values) {
        if (db == null || values == null) {
            return -1;
        }
        long now = DateUtil.getTimestamp();
        values.put("userid", CurrentUser.userID);
        values.put("createdt", now);
        values.put("updatedt", now);
        return db.insert(getTableName(), null, values);
    }

    /**
     * Updates the row with this id and stamps updatedt. Returns the number of rows changed, or -1.
     */
    protected int updateByID(SQLiteDatabase db, ContentValues values, long id) {
        if (db == null || values == null) {
            return -1;
        }
        values.put("updatedt", DateUtil.getTimestamp());
        return db.update(getTableName(), values, "id = ?", new String[]{"" + id});
    }
}
