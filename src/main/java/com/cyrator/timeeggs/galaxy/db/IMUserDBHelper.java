/*
 * Stores one row per chat partner of the logged-in account in the IMUserDB table. Each row holds
 * the partner's name, photo and pinned flag, plus a copy of the latest message exchanged. Rows are
 * keyed by the pair (CurrentUser.userID, imuserid), so every lookup, update and delete is scoped
 * to whoever is logged in at call time. saveIMUser is the write entry point: it looks the partner
 * up through getIMUser, then either inserts a new row or updates the existing one. Reads go
 * through select, which rebuilds IMUser objects and their optional MQTTMessage from cursor rows,
 * pinned partners first and then the most recently updated.
 */
package com.cyrator.timeeggs.galaxy.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.mattmsg.IMUser;
import com.cyrator.timeeggs.galaxy.mattmsg.MQTTMessage;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;

import java.util.ArrayList;

public class IMUserDBHelper extends absTableHelper {

    /**
     * Lazily created by getInstance; every static entry point goes through it to reach the
     * inherited table operations.
     */
    private static IMUserDBHelper sIMUserDBHelper = null;

    /**
     * Column names shared by the create clause, the ContentValues built for insert and update, and
     * the cursor reads in select, so one rename keeps all of them in step.
     */
    public static final String FN_IMUSERID = "imuserid";
    public static final String FN_IMUSERNAME = "imusername";
    public static final String FN_IMUSERPHOTO = "imuserphoto";
    public static final String FN_IMUSERISTOP = "imuseristop";

    private static final String TAG = "IMUserDBHelper";

    /**
     * Key for a single partner row; getWhereCauseValues fills the two placeholders in the same
     * order: current account id first, then partner id.
     */
    private static String getWhereClause() {
        return " userid = ? and imuserid = ?";
    }

    private IMUserDBHelper() {
    }

    /**
     * Creates the helper on the first call and returns that same instance on every later call.
     */
    public static IMUserDBHelper getInstance() {
        if (sIMUserDBHelper == null) {
            sIMUserDBHelper = new IMUserDBHelper();
        }
        return sIMUserDBHelper;
    }

    private static final String TABLENAME = "IMUserDB";

    @Override
    protected String getTableName() {
        return TABLENAME;
    }

    @Override
    protected String getCreateFieldClause() {
        StringBuilder sb = new StringBuilder();
        sb.append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("userid integer,");
        sb.append(FN_IMUSERID).append(" integer,");
        sb.append(FN_IMUSERNAME).append(" text,");
        sb.append(FN_IMUSERPHOTO).append(" text,");
        sb.append(FN_IMUSERISTOP).append(" integer,");
        sb.append("fromuserid integer,");
        sb.append("fromusername text,");
        sb.append("fromuserphoto text,");
        sb.append("touserid integer,");
        sb.append("timestamp integer,");
        sb.append("content text,");
        sb.append("status integer,");
        sb.append("updatedt integer,");
        sb.append("createdt integer");
        sb.append(") ");
        return sb.toString();
    }

    /**
     * Runs a DISTINCT query and maps each row to an IMUser. It returns an empty list, never null,
     * when db or selectionArgs is null, so callers can iterate without checking.
     */
    @Override
    protected ArrayList<Object> select(SQLiteDatabase db, String selection, String[] selectionArgs, int limit, int offset) {
        Log.d(TAG, "select: ");
        ArrayList<Object> imUsers = new ArrayList<Object>();

        if (db == null)
            return imUsers;

        if (selectionArgs == null)
            return imUsers;

        // LIMIT clause; offset is a 1-based page index, giving "skip , count"
        String limitStr = "";
        // Example: limit 10 and offset 3 give "20 ,  10 " (skip 20, take 10); offset 1 skips 0,
        // offset 0 adds no skip part, and limit 0 leaves the string empty so every matching row is
        // returned.
        if (limit > 0) {
            limitStr += (" " + limit + " ");
            if (offset > 0)
                limitStr = (offset - 1) * limit + " , " + limitStr;
        }

        // Pinned partners (imuseristop descending) come first, then rows with the newest updatedt.
        Cursor c = db.query(true, getTableName(), null,
                selection,
                selectionArgs, null, null,
                " imuseristop desc, updatedt desc ", limitStr);

        if (c.moveToFirst()) {
            do {
                long imuserDBID = c.getLong(c.getColumnIndex("id"));
                int userID = c.getInt(c.getColumnIndex("userid"));
                int imuserID = c.getInt(c.getColumnIndex(FN_IMUSERID));
                String imuserName = c.getString(c.getColumnIndex(FN_IMUSERNAME));
                String imuserPhoto = c.getString(c.getColumnIndex(FN_IMUSERPHOTO));
                int imuserIsTop = c.getInt(c.getColumnIndex(FN_IMUSERISTOP));

                JTUser jtuUser = new JTUser(imuserID, imuserName, imuserPhoto);
                IMUser imUser = new IMUser(userID, jtuUser);
                imUser.setDBID(imuserDBID);
                imUser.setIstop(imuserIsTop);

                int fromuserID = c.getInt(c.getColumnIndex("fromuserid"));
                String fromuserName = c.getString(c.getColumnIndex("fromusername"));
                String fromuserPhoto = c.getString(c.getColumnIndex("fromuserphoto"));
                int touserID = c.getInt(c.getColumnIndex("touserid"));
                long timestamp = c.getLong(c.getColumnIndex("timestamp"));
                String msgContent = c.getString(c.getColumnIndex("content"));
                int msgStatus = c.getInt(c.getColumnIndex("status"));

                // A row saved without a message leaves fromuserid NULL, which getInt reads as 0,
                // so no message is attached. A restored message gets id -1 because its own row id
                // is not stored in this table.
                if (fromuserID > 0) {
                    MQTTMessage msg = new MQTTMessage(-1L, fromuserID, fromuserName, fromuserPhoto, touserID, timestamp,
                            msgContent, msgStatus, 0);
                    imUser.setMsg(msg);
                }

                imUsers.add(imUser);
            } while (c.moveToNext());
        }
        // Closed after the loop; the list holds only copied values, so nothing reads the cursor
        // afterwards.
        c.close();

        return imUsers;
    }

    /**
     * Reads CurrentUser.userID at call time, so the same partner id points to a different row
     * after an account switch.
     */
    private static String[] getWhereCauseValues(int imuserID) {
        String[] values = {
                CurrentUser.userID + "",
                imuserID + ""
        };
        return values;
    }

    /**
     * Returns the number of rows that matched the (account, partner) key, or 0 when none matched.
     */
    private int deleteByIMUserID(SQLiteDatabase db, int imuserid) {
        String tableName = getTableName();
        int count = db.delete(tableName, getWhereClause(), getWhereCauseValues(imuserid));
        Log.d(TAG, "deleteByID: " + count + "records from " + tableName + ". imuserid:" + imuserid);
        return count;
    }

    /**
     * Returns -1 for a null db or null values, otherwise the matched row count. It stamps updatedt
     * with the current timestamp, which moves the partner up in select's ordering.
     */
    private int updateIMUserID(SQLiteDatabase db, ContentValues cv, int imuserid) {
        if (db == null)
            return -1;

        if (cv == null)
            return -1;

        String tableName = getTableName();
        cv.put("updatedt", Long.valueOf(DateUtil.getTimestamp()));
        int count = db.update(tableName, cv, getWhereClause(), getWhereCauseValues(imuserid));
        Log.d(TAG, "updateIMUserID: " + count + "records from " + tableName + ". imuserid:" + imuserid);
        return count;
    }

    /**
     * Fills values only from the parts that are present: partner columns when a JTUser is set,
     * message columns when a message is set. With neither part it returns -1 and inserts nothing;
     * otherwise it returns the row id from the inherited insert.
     */
    private static long insertIMUser(IMUser imUserOBJ) {
        Log.d(TAG, "insertIMUser: ");
        SQLiteDatabase db = JTDatabaseHelper.getWritableDB(GalaxyApplication.getContext());
        ContentValues cv = new ContentValues();

        JTUser jtuUser = imUserOBJ.getUser();
        if (jtuUser != null) {
            cv.put(FN_IMUSERID, jtuUser.getUser_id());
            cv.put(FN_IMUSERNAME, jtuUser.getUsername());
            cv.put(FN_IMUSERPHOTO, jtuUser.getUseravart());
            cv.put(FN_IMUSERISTOP, imUserOBJ.getIstop());
        }

        MQTTMessage msgOBJ = imUserOBJ.getMsg();
        if (msgOBJ != null) {
            cv.put("fromuserid", msgOBJ.getFromUserid());
            cv.put("fromusername", msgOBJ.getFromUsername());
            cv.put("fromuserphoto", msgOBJ.getFromUserphoto());
            cv.put("touserid", msgOBJ.getToUserid());
            cv.put("timestamp", msgOBJ.getTimestamp());
            cv.put("content", msgOBJ.getMsgContent());
            cv.put("status", msgOBJ.getMsgStatus());
        }

        if (cv.size() <= 0)
            return -1;

        long insertID = getInstance().insert(db, cv);
        cv.clear();

        return insertID;
    }

    /**
     * Removes the current account's row for this partner through the writable database.
     */
    public static void deleteIMUser(int imuserid) {
        Log.d(TAG, "deleteIMUser: ");
        SQLiteDatabase db = JTDatabaseHelper.getWritableDB(GalaxyApplication.getContext());
        IMUserDBHelper.getInstance().deleteByIMUserID(db, imuserid);
    }

    /**
     * Refreshes name, photo, pin flag and latest-message columns, but leaves imuserid out because
     * it is part of the where key. Returns -1 when neither part is present, otherwise the updated
     * row count.
     */
    private static int updateIMUser(IMUser imUserOBJ) {
        Log.d(TAG, "updateIMUser: ");
        SQLiteDatabase db = JTDatabaseHelper.getWritableDB(GalaxyApplication.getContext());
        ContentValues cv = new ContentValues();

        JTUser jtuUser = imUserOBJ.getUser();
        if (jtuUser != null) {
            cv.put(FN_IMUSERNAME, jtuUser.getUsername());
            cv.put(FN_IMUSERPHOTO, jtuUser.getUseravart());
            cv.put(FN_IMUSERISTOP, imUserOBJ.getIstop());
        }

        MQTTMessage msgOBJ = imUserOBJ.getMsg();
        if (msgOBJ != null) {
            cv.put("fromuserid", msgOBJ.getFromUserid());
            cv.put("fromusername", msgOBJ.getFromUsername());
            cv.put("fromuserphoto", msgOBJ.getFromUserphoto());
            cv.put("touserid", msgOBJ.getToUserid());
            cv.put("timestamp", msgOBJ.getTimestamp());
            cv.put("content", msgOBJ.getMsgContent());
            cv.put("status", msgOBJ.getMsgStatus());
        }

        if (cv.size() <= 0)
            return -1;

        // Needs a non-null JTUser at this point, because its id selects the row.
        int updateCount = getInstance().updateIMUserID(db, cv, jtuUser.getUser_id());
        cv.clear();

        return updateCount;
    }

    // Insert or update the local storage
    private static long isIMUserExist(int userid) {
        Log.d(TAG, "isIMUserExist: ");
        // Rejects negative ids early; otherwise returns the stored row id of the current account's
        // partner, or -1 when there is no row.
        if (userid < 0)
            return -1;

        IMUser theIMUser = getIMUser(userid);
        return theIMUser != null ? theIMUser.getDBID() : -1;
    }

    /**
     * Example: for a new partner, isIMUserExist gives -1, so the row is inserted and its new id is
     * written back with setDBID and returned. For a known partner the row is updated and the
     * existing row id is returned, not the update count. Null input returns -1, and the object
     * must carry a JTUser because its id is read before any check.
     */
    public static long saveIMUser(IMUser imUserOBJ) {
        Log.d(TAG, "saveIMUser: ");
        if (imUserOBJ == null)
            return -1;

        Log.d(TAG, "saveIMUser: " + imUserOBJ.getUser().getUsername());

        long imUserExist = isIMUserExist(imUserOBJ.getUser().getUser_id());
        if (imUserExist < 0) {
            imUserExist = insertIMUser(imUserOBJ);
            imUserOBJ.setDBID(imUserExist);
        } else {
            updateIMUser(imUserOBJ);
        }

        return imUserExist;
    }

    /**
     * Lists every partner of the current account with no paging, in select's order. Entries are
     * cast back from select's Object list.
     */
    public static ArrayList<IMUser> getIMUserList() {
        Log.d(TAG, "getIMUserList: ");
        SQLiteDatabase db = JTDatabaseHelper.getWritableDB(GalaxyApplication.getContext());
        String whereCond = " userid = ? ";

        String[] whereVal = {CurrentUser.userID + ""};

        ArrayList<IMUser> imUsers = new ArrayList<IMUser>();
        ArrayList<Object> objs = IMUserDBHelper.getInstance().select(db, whereCond, whereVal, 0, 0);
        for (Object entry : objs) {
            imUsers.add((IMUser) entry);
        }
        return imUsers;
    }

    /**
     * Fetches a single row with limit 1; returns null for a negative id or when the current
     * account has no row for that partner.
     */
    public static IMUser getIMUser(int imuserid) {
        Log.d(TAG, "getIMUser: ");
        if (imuserid < 0)
            return null;

        SQLiteDatabase db = JTDatabaseHelper.getWritableDB(GalaxyApplication.getContext());
        ArrayList<Object> objs = IMUserDBHelper.getInstance().select(db, IMUserDBHelper.getWhereClause(),
                IMUserDBHelper.getWhereCauseValues(imuserid), 1, 0);
        if (objs.size() > 0) {
            return (IMUser) objs.get(0);
        }
        return null;
    }
}
