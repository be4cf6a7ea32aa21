/*
 * Sends and filters in-process broadcasts through LocalBroadcastManager, so app events never leave
 * the process. Each event is an action string; some send methods attach extras under fixed keys
 * that receivers must read back with the same names. Senders always use the application context
 * from GalaxyApplication, so they can be called from any component. Some actions are private, so
 * receivers must get their IntentFilter from getMsgFilter or getEventFilter rather than naming the
 * action.
 */
package com.cyrator.timeeggs.galaxy.common;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.mattmsg.MQTTMessage;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTGeoLocation;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;

import java.util.ArrayList;

public class JTLocalBroadcastHelper {


    private static final String TAG = "JTLocalBroadcastHelper";


    public static final String ACTION_ID_LOGOUT = "com.cyrator.timeeggs.galaxy.LOGOUT";
    public static final String ACTION_ID_APPVERSION_CHECKED = "com.cyrator.timeeggs.galaxy.APPVERSION_CHECKED";
    public static final String ACTION_ID_TEG_CREATED = "com.cyrator.timeeggs.galaxy.TEG_CREATED";
    public static final String ACTION_ID_TEG_DELETE = "com.cyrator.timeeggs.galaxy.TEG_DELETE";
    /**
     * Private action, so receivers can only register through getMsgFilter; both
     * sendBrodcast_GetMsg overloads post it.
     */
    private static final String ACTION_ID_RECEIEVE_IMMESSAGE = "com.cyrator.timeeggs.galaxy.RECEIEVE_IMMESSAG";
    public static final String ACTION_ID_RECEIEVE_SYSMESSAGE = "com.cyrator.timeeggs.galaxy.RECEIEVE_SYSMESSAG";
    public static final String ACTION_ID_UPDATESTATUS_IMMESSAGE = "com.cyrator.timeeggs.galaxy.UPDATESTATUS_IMMESSAG";
    private static final String ACTION_ID_USER_ONLINE_EVENT = "com.cyrator.timeeggs.galaxy.USER_ONLINE_EVENT";
    public static final String ACTION_ID_MYLOCATION_CHANGED = "com.cyrator.timeeggs.galaxy.MYLOCATION_CHANGED";
    public static final String ACTION_ID_MYADDRESS_CHANGED = "com.cyrator.timeeggs.galaxy.MYADDRESS_CHANGED";

    private static final String ACTION_ID_MEDIA_REMOVE_PHOTO ="com.cyrator.timeeggs.galaxy.REMOVEPHOTO_FROMPREVIEW";
    private static final String ACTION_ID_MEDIA_REMOVE_VIDEO ="com.cyrator.timeeggs.galaxy.REMOVEVIDEO_FROMPREVIEW";
    private static final String ACTION_ID_MEDIA_CLICK_PHOTO ="com.cyrator.timeeggs.galaxy.CLICKPHOTO_FROMPREVIEW";
    public static final String ACTION_ID_MAP_ATEGMARKER_ADDED = "com.cyrator.timeeggs.galaxy.MAP_ATEGMARKER_ADDED";



    /**
     * Builds a filter matching exactly one action, so a receiver registered with it ignores every
     * other event from this helper.
     */
    public static IntentFilter getFilter(String eventk) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(eventk);
        return filter;
    }

    public static IntentFilter getMsgFilter() {
        return getFilter(ACTION_ID_RECEIEVE_IMMESSAGE);
    }

    /**
     * Sends a bare intent with no extras, used for events whose action alone carries the meaning.
     */
    public static void sendBrodcast(String eventK) {
        Intent intent = new Intent(eventK);
        LocalBroadcastManager.getInstance(GalaxyApplication.getContext()).sendBroadcast(intent);
    }


    /**
     * Receivers read the token from the "TEGToken" string extra.
     */
    public static void sendBrodcast_ATEGMarkerAdded(String ToekenID){
        Intent intent = new Intent(ACTION_ID_MAP_ATEGMARKER_ADDED);
        intent.putExtra("TEGToken",ToekenID);
        LocalBroadcastManager.getInstance(GalaxyApplication.getContext()).sendBroadcast(intent);

    }

    public static void sendBrodcast_appVersionChecked() {
        sendBrodcast(ACTION_ID_APPVERSION_CHECKED);
    }

    /**
     * Mutates the caller's timeegg by setting its user to the current user before sending, so
     * receivers always see the current user as owner; the object travels under the "NewTimeegg"
     * extra.
     */
    public static void sendBrodcast_TEGCreated(JTTimeegg teg) {


        teg.setUser(CurrentUser.getUser());

        Intent intent = new Intent(ACTION_ID_TEG_CREATED);

        intent.putExtra("NewTimeegg", teg);
        LocalBroadcastManager.getInstance(GalaxyApplication.getContext()).sendBroadcast(intent);
    }

    /**
     * Sets the current user on the passed timeegg, the same as the create event, but sends it
     * under "Timeegg" rather than "NewTimeegg".
     */
    public static void sendBrodcast_TEGDelete(JTTimeegg teg) {

        teg.setUser(CurrentUser.getUser());

        Intent intent = new Intent(ACTION_ID_TEG_DELETE);

        intent.putExtra("Timeegg", teg);
        LocalBroadcastManager.getInstance(GalaxyApplication.getContext()).sendBroadcast(intent);
    }

    /**
     * Receivers get a list of message JSON strings under "IMMessageList"; the other overload uses
     * the same key and shape.
     */
    public static void sendBrodcast_GetMsg(ArrayList<String> msgjsonStr_list) {

        Intent intent = new Intent(ACTION_ID_RECEIEVE_IMMESSAGE);

        intent.putExtra("IMMessageList", msgjsonStr_list);
        LocalBroadcastManager.getInstance(GalaxyApplication.getContext()).sendBroadcast(intent);
    }

    /**
     * Wraps a single MQTT message as a one-element JSON string list, so receivers handle one
     * message and a batch the same way.
     */
    public static void sendBrodcast_GetMsg(final MQTTMessage mqttMessage) {

        Log.d(TAG, "sendBrodcast_GetMsg: ");
        Intent intent = new Intent(ACTION_ID_RECEIEVE_IMMESSAGE);

        ArrayList<String> jsonlist = new ArrayList<>();
        jsonlist.add(mqttMessage.toJSONObject().toString());

        intent.putExtra("IMMessageList", jsonlist);
        LocalBroadcastManager.getInstance(GalaxyApplication.getContext()).sendBroadcast(intent);
    }

    /**
     * The online-event action is private, so this filter is the only way to subscribe to
     * sendBrodcast_UserEvent.
     */
    public static IntentFilter getEventFilter() {
        return getFilter(ACTION_ID_USER_ONLINE_EVENT);
    }


    /**
     * Extras are the sender's ID as an int under "UserID" and the event kind as a string under
     * "EventType".
     */
    public static void sendBrodcast_UserEvent(int fromuserID, String eventtype) {
        Intent intent = new Intent(ACTION_ID_USER_ONLINE_EVENT);
        intent.putExtra("UserID", fromuserID);
        intent.putExtra("EventType", eventtype);
        Log.d(TAG, "sendBrodcast_UserEvent: UserID" + fromuserID + "eventtype:" + eventtype);
        LocalBroadcastManager.getInstance(GalaxyApplication.getContext()).sendBroadcast(intent);
    }

    public static void sendBrodcast_MylocationChanged(Location loc) {
        Intent intent = new Intent(ACTION_ID_MYLOCATION_CHANGED);
        intent.putExtra("MyLocation", loc);
        LocalBroadcastManager.getInstance(GalaxyApplication.getContext()).sendBroadcast(intent);
    }

    /**
     * A null address sends nothing, so receivers never get this action without a "MyAddress"
     * extra.
     */
    public static void sendBrodcast_MyAddressChanged(JTGeoLocation geo) {
        if (geo == null) {
            return;
        }


        Log.d(TAG, "sendBrodcast_MyAddressChanged: ");
        Intent intent = new Intent(ACTION_ID_MYADDRESS_CHANGED);
        intent.putExtra("MyAddress", geo);
        LocalBroadcastManager.getInstance(GalaxyApplication.getContext()).sendBroadcast(intent);
    }


    /*
    发送广播
     */
    public static void sendBrodcast_DeleteMediaVideoFromMedia(){
        sendBrodcast(ACTION_ID_MEDIA_REMOVE_VIDEO);
    }

    /**
     * Remove and click events share the "photo_index" extra; only the action tells them apart.
     */
    public static void sendBrodcast_DeleteMediaPhotoFromMediaByID(int iID){
        Intent intent = new Intent(ACTION_ID_MEDIA_REMOVE_PHOTO);
        intent.putExtra("photo_index",iID);
        LocalBroadcastManager.getInstance(GalaxyApplication.getContext()).sendBroadcast(intent);
    }

    public static void sendBrodcast_ClickedPhotoFromPreviewbyID(int iID){
        Intent intent = new Intent(ACTION_ID_MEDIA_CLICK_PHOTO);
        intent.putExtra("photo_index",iID);
        LocalBroadcastManager.getInstance(GalaxyApplication.getContext()).sendBroadcast(intent);
    }

}
