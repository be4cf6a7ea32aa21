/*
 * One instant message between two users, as stored in IMMessageDB and sent as JSON (over MQTT,
 * to the app server's offline store and in local broadcasts). JSON keys: id, fromuserid,
 * fromusername, fromuserphoto, touserid, timestamp (milliseconds), content, status, cflag.
 * Status: 10 outgoing not yet sent, 11 sent, 20 incoming unread, 21 incoming read. cflag 1 means
 * the chat shows a date line above the message.
 */
package com.cyrator.timeeggs.galaxy.mattmsg;

import android.util.Log;

import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MQTTMessage {
    private static final String TAG = "MQTTMessage";

    private long id = -1;
    private int fromUserid = 0;
    private String fromUsername = "";
    private String fromUserphoto = "";
    private int toUserid = 0;
    private long timestamp = 0;
    private String content = "";
    private int status = 0;
    private int cflag = 0;

    private boolean isValidate = false;
    private boolean isSelected = false;

    public MQTTMessage(long id, int fromUserid, String fromUsername, String fromUserphoto, int toUserid, long timestamp, String content, int status, int cflag) {
        this.id = id;
        this.fromUserid = fromUserid;
        this.fromUsername = fromUsername;
        this.fromUserphoto = fromUserphoto;
        this.toUserid = toUserid;
        this.timestamp = timestamp;
        this.content = content;
        this.status = status;
        this.cflag = cflag;
        this.isValidate = true;
    }

    /**
     * A new message from a user, stamped now and without a database id yet.
     */
    public MQTTMessage(JTUser fromUser, int toUserid, String content) {
        this(-1, fromUser.getUser_id(), fromUser.getUsername(), fromUser.getUseravart(), toUserid,
                DateUtil.getTimestamp(), content, 0, 0);
    }

    /**
     * Parses the JSON made by toJSONObject. Text that is not such a message gives an object whose
     * isValidate is false.
     */
    public MQTTMessage(String json) {
        try {
            JSONObject object = new JSONObject(json);
            id = object.optLong("id", -1);
            fromUserid = object.getInt("fromuserid");
            fromUsername = object.optString("fromusername", "");
            fromUserphoto = object.optString("fromuserphoto", "");
            toUserid = object.getInt("touserid");
            timestamp = object.optLong("timestamp", 0);
            content = object.optString("content", "");
            status = object.optInt("status", 0);
            cflag = object.optInt("cflag", 0);
            isValidate = fromUserid > 0 && toUserid > 0;
        } catch (JSONException | NullPointerException e) {
            Log.w(TAG, "not a message: " + json);
            isValidate = false;
        }
    }

    public boolean isValidate() {
        return isValidate;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public int getFromUserid() {
        return fromUserid;
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public String getFromUserphoto() {
        return fromUserphoto;
    }

    public JTUser getFromUser() {
        return new JTUser(fromUserid, fromUsername, fromUserphoto);
    }

    public int getToUserid() {
        return toUserid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMsgContent() {
        return content;
    }

    public int getMsgStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMsgCFlag() {
        return cflag;
    }

    /**
     * Marks the message as the first of a group, so the chat shows its date.
     */
    public void setMsgCFlag() {
        this.cflag = 1;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("fromuserid", fromUserid);
            object.put("fromusername", fromUsername);
            object.put("fromuserphoto", fromUserphoto);
            object.put("touserid", toUserid);
            object.put("timestamp", timestamp);
            object.put("content", content);
            object.put("status", status);
            object.put("cflag", cflag);
        } catch (JSONException e) {
            Log.w(TAG, "toJSONObject: " + e.getMessage());
        }
        return object;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
