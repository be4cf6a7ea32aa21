/*
 * Stores chat messages in one SQLite table and gives static helpers to add them, page through a
 * conversation, track read and sent status, count unread messages and delete conversations. Every
 * query is limited to rows whose userid matches CurrentUser.userID, so one database can hold
 * several accounts. The shared instance is used only to reach the inherited insert and update
 * methods and the paged select. A change to status 20 or 21 sends a local broadcast so listeners
 * can refresh unread counts.
 */
package com.cyrator.timeeggs.galaxy.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.mattmsg.MQTTMessage;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class IMMessageDBHelper extends absTableHelper {
    private static final String TABLENAME = "IMMessageDB";
    public static final String FN_FROMUSERID = "fromuserid";
    public static final String FN_FROMUSERNAME = "fromusername";
    public static final String FN_FROMUSERPHOTO = "fromuserphoto";
    public static final String FN_TOUSERID = "touserid";
    public static final String FN_TIMESTAMP = "timestamp";
    public static final String FN_CONTENT = "content";
    public static final String FN_STATUS = "status";
    public static final String FN_CFLAG = "cflag";

    private static final String TAG = "IMMessageDBHelper";
    /**
     * Created lazily on the first getInstance call and shared after that; the helpers keep no
     * other state.
     */
    private static IMMessageDBHelper sIMMessageDBHelper;

    private IMMessageDBHelper() {
    }

    public static IMMessageDBHelper getInstance() {
        if (sIMMessageDBHelper == null) {
            sIMMessageDBHelper = new IMMessageDBHelper();
        }
        return sIMMessageDBHelper;
    }


    @Override
    protected String getCreateFieldClause() {
        // userid marks the owning account, and updatedt and createdt hold bookkeeping timestamps;
        // addMsg writes none of these three columns.
        String result = " (id integer primary key autoincrement," +
                "userid integer," +
                FN_FROMUSERID + " integer," +
                FN_FROMUSERNAME + " text," +
                FN_FROMUSERPHOTO + " text," +
                FN_TOUSERID + " integer," +
                FN_TIMESTAMP + " integer," +
                FN_CONTENT + " text," +
                FN_STATUS + " integer," +
                FN_CFLAG + " integer," +
                "updatedt integer," +
                "createdt integer" +
                ") ";
        return result;
    }

    @Override
    protected ArrayList<Object> select(SQLiteDatabase db, String whereclause, String[] wherecauseArray, int pageSize, int pageIndex) {
        Log.d(TAG, "select: ");
        ArrayList<Object> result = new ArrayList<Object>();
        if (db == null) {
            return result;
        }
        if (wherecauseArray == null) {
            return result;
        }
        String limit = "";
        // pageIndex counts from 1. For example, size 20 and index 3 give "40, 20", which skips 40
        // rows and takes 20. An index of 0 or less takes the first pageSize rows, and a pageSize
        // of 0 applies no limit.
        if (pageSize > 0) {
            if (pageIndex > 0)
                limit = (pageIndex - 1) * pageSize + " , " + " " + pageSize + " ";
            else
                limit = " " + pageSize + " ";
        }

        String orderby = " " + FN_TIMESTAMP + " desc ";
        // The query is distinct and ordered newest first, so page 1 always holds the most recent
        // messages.
        Cursor cursor = db.query(true, getTableName(), null, whereclause, wherecauseArray, null, null, orderby, limit);
        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex("id"));
                int fromUserid = cursor.getInt(cursor.getColumnIndex(FN_FROMUSERID));
                String fromUsername = cursor.getString(cursor.getColumnIndex(FN_FROMUSERNAME));
                String fromUserphoto = cursor.getString(cursor.getColumnIndex(FN_FROMUSERPHOTO));
                int toUserid = cursor.getInt(cursor.getColumnIndex(FN_TOUSERID));
                long timestamp = cursor.getLong(cursor.getColumnIndex(FN_TIMESTAMP));
                String msgcontent = cursor.getString(cursor.getColumnIndex(FN_CONTENT));
                int status = cursor.getInt(cursor.getColumnIndex(FN_STATUS));
                int cflag = cursor.getInt(cursor.getColumnIndex(FN_CFLAG));
                // Each row becomes an MQTTMessage built from the row id and the stored fields.
                MQTTMessage msg = new MQTTMessage(id, fromUserid, fromUsername, fromUserphoto, toUserid, timestamp, msgcontent, status, cflag);
                result.add(msg);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    @Override
    protected String getTableName() {
        return TABLENAME;
    }

    private static String[] getWhereCauseValues(int otheruserid) {
        // These five values follow the order of the placeholders in getWhereClause: the owner,
        // then me-to-other, then other-to-me.
        return new String[]{"" + CurrentUser.userID, "" + CurrentUser.userID, "" + otheruserid, "" + otheruserid, "" + CurrentUser.userID};
    }

    public static long addMsg(MQTTMessage msg) {
        Log.d(TAG, "addMsg: " + msg.toString());
        long result = 0;
        SQLiteDatabase db = JTDatabaseHelper.getWritableDB(GalaxyApplication.getContext());
        ContentValues values = new ContentValues();
        values.put(IMMessageDBHelper.FN_FROMUSERID, msg.getFromUserid());
        values.put(IMMessageDBHelper.FN_FROMUSERNAME, msg.getFromUsername());
        values.put(IMMessageDBHelper.FN_FROMUSERPHOTO, msg.getFromUserphoto());
        values.put(IMMessageDBHelper.FN_TOUSERID, msg.getToUserid());
        values.put(IMMessageDBHelper.FN_TIMESTAMP, msg.getTimestamp());
        values.put(IMMessageDBHelper.FN_CONTENT, msg.getMsgContent());
        values.put(IMMessageDBHelper.FN_STATUS, msg.getMsgStatus());
        values.put(IMMessageDBHelper.FN_CFLAG, msg.getMsgCFlag());
        // Returns whatever the inherited insert gives back for this row.
        result = IMMessageDBHelper.getInstance().insert(db, values);
        values.clear();
        int status = msg.getMsgStatus();
        // 20: incoming unread, 21: incoming read
        if (status == 20
                || status == 21) {
            JTLocalBroadcastHelper.sendBrodcast("com.cyrator.timeeggs.galaxy.UPDATESTATUS_IMMESSAG");
        }
        return result;
    }

    public static MQTTMessage getLastMsg(int otheruserid) {
        SQLiteDatabase db = JTDatabaseHelper.getWritableDB(GalaxyApplication.getContext());
        String whereclause = IMMessageDBHelper.getWhereClause();
        String[] wherecauseArray = IMMessageDBHelper.getWhereCauseValues(otheruserid);
        // Page size 1 with index 0 gives "LIMIT 1", which is the newest message in either
        // direction, or null when the conversation is empty.
        ArrayList<Object> list = IMMessageDBHelper.getInstance().select(db, whereclause, wherecauseArray, 1, 0);
        if (list.size() < 1) {
            return null;
        }
        MQTTMessage msg = (MQTTMessage) list.get(0);
        return msg;
    }

    public static ArrayList<Object> getMsgList(int otheruserid, int pageIndex) {
        SQLiteDatabase db = JTDatabaseHelper.getWritableDB(GalaxyApplication.getContext());
        String whereclause = IMMessageDBHelper.getWhereClause();
        String[] wherecauseArray = IMMessageDBHelper.getWhereCauseValues(otheruserid);
        // Fixed pages of 20 messages, newest first; pageIndex follows the 1-based rule in select.
        ArrayList<Object> list = IMMessageDBHelper.getInstance().select(db, whereclause, wherecauseArray, 20, pageIndex);
        // Runs after the select, so the returned messages still show status 20, but the stored
        // incoming unread rows from this user become 21. Opening a page therefore clears the
        // unread count.
        IMMessageDBHelper.setMessageRead(otheruserid);
        return list;
    }

    public static int updateStatus(long id, int status) {
        Log.d(TAG, "updateStatus: id:" + id + ".status:" + status);
        SQLiteDatabase db = JTDatabaseHelper.getWritableDB(GalaxyApplication.getContext());
        ContentValues values = new ContentValues();
        values.put(IMMessageDBHelper.FN_STATUS, status);
        // Updates one row by id; the broadcast below fires only for the incoming statuses 20 and
        // 21.
        int i = IMMessageDBHelper.getInstance().updateByID(db, values, id);
        if (status == 20
                || status == 21) {
            JTLocalBroadcastHelper.sendBrodcast("com.cyrator.timeeggs.galaxy.UPDATESTATUS_IMMESSAG");
        }
        return i;
    }

    public static int setMessageRead(int otheruserid) {
        SQLiteDatabase db = JTDatabaseHelper.getWritableDB(GalaxyApplication.getContext());
        String tablename = IMMessageDBHelper.getInstance().getTableName();
        ContentValues values = new ContentValues();
        values.put("updatedt", DateUtil.getTimestamp());
        values.put(IMMessageDBHelper.FN_STATUS, 21);
        String whereclause = " userid = ?  and " + FN_TOUSERID + " = ?  and " + FN_STATUS + " = ?  and " + FN_FROMUSERID + " = ? ";
        // The four arguments are the owner, the recipient (both the current user), status 20 and
        // the sender. For example, unread rows from user 7 become 21 and get a fresh updatedt.
        int i = db.update(tablename, values, whereclause, new String[]{"" + CurrentUser.userID, "" + CurrentUser.userID, "20", "" + otheruserid});
        // Broadcasts even when no row changed.
        JTLocalBroadcastHelper.sendBrodcast("com.cyrator.timeeggs.galaxy.UPDATESTATUS_IMMESSAG");
        return i;
    }

    public static ArrayList<Object> getUnsendMsgList() {
        Log.d(TAG, "getUnsendMsgList: ");
        SQLiteDatabase db = JTDatabaseHelper.getWritableDB(GalaxyApplication.getContext());
        String whereclause = " userid = ?  and " + FN_FROMUSERID + " = ?  and " + FN_STATUS + " = ? ";
        // 10: outgoing, not yet sent
        String[] param = new String[]{"" + CurrentUser.userID, "" + CurrentUser.userID, "10"};
        // Page size 0 returns every unsent outgoing message, newest first.
        return IMMessageDBHelper.getInstance().select(db, whereclause, param, 0, 0);
    }

    public static int getUnreadMsg(int otheruserid) {
        Log.d(TAG, "getUnreadMsg: ");
        SQLiteDatabase db = JTDatabaseHelper.getWritableDB(GalaxyApplication.getContext());
        String whereclause = " userid = ?  and " + FN_TOUSERID + " = ?  and " + FN_STATUS + " = ? ";
        // A fourth value is always present so the number of arguments matches the placeholder that
        // one of the two branches below appends.
        String[] param = {"" + CurrentUser.userID, "" + CurrentUser.userID, "20", "" + CurrentUser.userID};
        // With a sender id, only that sender's unread messages are counted. Otherwise the added
        // "userid = ?" repeats the owner check, which gives the unread total across all senders.
        if (otheruserid > 0) {
            whereclause = whereclause + " and " + FN_FROMUSERID + " = ? ";
            param[3] = "" + otheruserid;
        } else {
            whereclause = whereclause + " and userid = ? ";
        }
        // Counts by loading every matching row and taking the list size.
        ArrayList<Object> list = IMMessageDBHelper.getInstance().select(db, whereclause, param, 0, 0);
        return list.size();
    }

    public static HashMap<String, Integer> getUserUnreadCount() {
        Log.d(TAG, "getUnreadMsgList: ");
        SQLiteDatabase db = JTDatabaseHelper.getWritableDB(GalaxyApplication.getContext());
        String whereclause = " userid = ?  and " + FN_TOUSERID + " = ?  and " + FN_STATUS + " = ? ";
        String[] param = {"" + CurrentUser.userID, "" + CurrentUser.userID, "20"};
        // Groups the unread incoming rows by sender; the second selected column is read by
        // position as the per-sender value.
        Cursor cursor = db.query(true, getInstance().getTableName(), new String[]{FN_FROMUSERID, "count(\" + FN_STATUS + \")"}, whereclause, param, " " + FN_FROMUSERID, null, null, null);
        HashMap<String, Integer> map = new HashMap<>();
        if (cursor.moveToFirst()) {
            do {
                int friendid = cursor.getInt(cursor.getColumnIndex(FN_FROMUSERID));
                int msgcount = cursor.getInt(1);
                // Keys are sender ids as strings, such as "7"; senders with no unread rows are
                // left out.
                map.put("" + friendid, msgcount);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return map;
    }

    public static void deleteMsgByUserID(int otheruserid) {
        SQLiteDatabase db = JTDatabaseHelper.getWritableDB(GalaxyApplication.getContext());
        String whereclause = getWhereClause();
        String[] param = IMMessageDBHelper.getWhereCauseValues(otheruserid);
        // Removes both directions of the conversation for the current owner only.
        db.delete(IMMessageDBHelper.getInstance().getTableName(), whereclause, param);
    }

    private static String getWhereClause() {
        // Five placeholders: the owner, then a pair matching messages from me to the other user or
        // from the other user to me.
        return " userid = ?" + " and ((" + FN_FROMUSERID + " = ? and " + FN_TOUSERID + " = ?) or (" + FN_FROMUSERID + " = ? and " + FN_TOUSERID + " = ? )) ";
    }
}
