/*
 * Coordinates instant messaging over MQTTClientHandler and the local message and user databases,
 * through static methods that keep no state of their own. Incoming messages addressed to the
 * current user are stored, recorded against their sender, notified and rebroadcast locally. After
 * each connection, offline messages are fetched from the app server and stored unsent messages are
 * sent again. A message goes over MQTT when both sides are online; otherwise it is posted to the
 * app server as an offline message, and its stored status changes only when either path succeeds.
 */
package com.cyrator.timeeggs.galaxy.mattmsg;

import android.util.Log;

import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.db.IMMessageDBHelper;
import com.cyrator.timeeggs.galaxy.db.IMUserDBHelper;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.notification.JTNotificationHandler;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;

import java.util.ArrayList;

public class IMClientHandler {
    private static final String TAG = "IMClientHandler";

    // 开始app
    public static void onStartApp() {
        MQTTClientHandler.MQTTClientConnect();
    }


    // 退出app
    public static void onExitApp() {
        // 关闭mqtt
        MQTTClientHandler.disConnect();
    }

    /**
     * Handles one message JSON from the live connection. Invalid messages and messages addressed
     * to someone else are dropped. The rest get status 20, take the id returned by the database
     * insert, and update the sender's user row with this as its last message.
     */
    public static void receiveOnlineMsg(String msgstr) {
        final MQTTMessage msg = new MQTTMessage(msgstr);
        if (!msg.isValidate()) {
            Log.e(TAG, "receiveMsg: error msg:" + msgstr);
            return;
        }

        if (msg.getToUserid() != CurrentUser.userID) {
            // 消息不是发给我的
            return;
        }
        msg.setStatus(20);
        msg.setID(IMMessageDBHelper.addMsg(msg));
        saveUser2DB(msg.getFromUser(), msg);

        // Messages the current user sent to themself raise no notification. It is posted before
        // the broadcast is delivered, so an open chat with the sender can cancel it.
        if (msg.getFromUserid() != CurrentUser.userID) {
            JTNotificationHandler.doNotifyIMMsg(msg);
        }
        // The broadcast goes out for every accepted message, including messages sent to oneself.
        JTLocalBroadcastHelper.sendBrodcast_GetMsg(msg);
    }

    /**
     * Order: ask MQTT for offline messages, fetch them from the app server, then resend local
     * unsent messages.
     */
    public static void afterConnect() {
        Log.d(TAG, "afterConnect: ");
        MQTTClientHandler.getOfflineMsgFromMQTT();
        // 取离线消息
        _receiveOfflineMsg();
        // 重发本地未发送的消息
        _reSendMsg();
    }

    // 重发本地未发送的消息
    private static void _reSendMsg() {
        Log.d(TAG, "reSendMsg: ");
        ArrayList<Object> unsend = IMMessageDBHelper.getUnsendMsgList();
        // Walks the unsent list from its last entry to its first. Each message keeps its existing
        // id and is passed straight to _sentMsg.
        for (int i = unsend.size() - 1; i >= 0; i--) {
            final MQTTMessage msg = (MQTTMessage) unsend.get(i);
            _sentMsg(msg);
        }
    }

    /**
     * The task result holds MQTTMessage objects. Each one addressed to the current user is stored
     * like an online message and collected as JSON. Then a single notification carries the count
     * and a single broadcast carries all the JSON strings.
     */
    private static void _receiveOfflineMsg() {
        Log.d(TAG, "receiveOfflineMsg: ");
        IMOfflineMsgBL.FetchOfflineMessageTask mTask = new IMOfflineMsgBL.FetchOfflineMessageTask(CurrentUser.userID);
        mTask.setCallback(new JTArrayListCallbackListener() {
            @Override
            public void onFinish(ArrayList<Object> result, String resp_send) {

                ArrayList<String> jsonList = new ArrayList<>();
                Log.d(TAG, "receiveOfflineMsg: offline msg count:" + result.size());
                for (MQTTMessage msg : (ArrayList<MQTTMessage>) (ArrayList) result) {

                    if (msg.getToUserid() != CurrentUser.userID) {
                        // 消息不是发给我的
                        continue;
                    }
                    msg.setStatus(20);
                    msg.setID(IMMessageDBHelper.addMsg(msg));
                    saveUser2DB(msg.getFromUser(), msg);
                    jsonList.add(msg.toJSONObject().toString());
                }
                int count = jsonList.size();
                // When no message was for the current user, neither a notification nor a broadcast
                // is sent.
                if (count > 0 ) {
                    Log.d(TAG, "receiveOfflineMsg: doNotifyIMMsgOfflineMsg");
                    JTNotificationHandler.doNotifyIMMsgOfflineMsg(count);
                    Log.d(TAG, "receiveOfflineMsg: sendBrodcast_GetMsg");
                    JTLocalBroadcastHelper.sendBrodcast_GetMsg(jsonList);
                }
            }

            @Override
            public void onCancelled(ArrayList<Object> result, String resp_send) {

            }
        });

        mTask.execute((Void) null);
    }

    /**
     * Sets setMsgCFlag when this is the first message to the recipient, or when it comes more than
     * 40 seconds (40 * 1000 ms) after the last stored one. For example, a gap of 41000 ms sets the
     * flag and 30000 ms does not. Status 10 is set before the message is stored.
     */
    public static void sentMsg(JTUser user, MQTTMessage msg) {
        Log.d(TAG, "sentMsg: ");
        // Read before the new message is inserted, so it is the previous message in this
        // conversation.
        MQTTMessage lastMsg = IMMessageDBHelper.getLastMsg(msg.getToUserid());
        if (lastMsg == null) {
            msg.setMsgCFlag();
        } else {
            if (msg.getTimestamp() - lastMsg.getTimestamp() > 40 * 1000) {
                msg.setMsgCFlag();
            }
        }
        msg.setStatus(10);
        // Only messages without an id (negative) are inserted, so a message that already has a row
        // keeps it. Messages to oneself are never inserted here.
        if (msg.getID() < 0 && msg.getToUserid() != CurrentUser.userID) {
            msg.setID(IMMessageDBHelper.addMsg(msg));
        }
        saveUser2DB(user, msg);
        _sentMsg(msg);
    }

    /**
     * Tries MQTT only when both the recipient and the current user are reported online. Status 11
     * is written only after a successful MQTT send; a failed send or either side offline sends the
     * message to the app server instead.
     */
    public static void _sentMsg(MQTTMessage msg) {
        Log.d(TAG, "sentMsg: ");
        long msgID = msg.getID();
        boolean isOnline = isOnline(msg.getToUserid());
        boolean isMeOnline = isOnline(CurrentUser.userID);

        Log.d(TAG, "sentMsg: " + msg.getToUserid() + "isOnline:" +isOnline + "meisOnline:" +isMeOnline);

        if (isOnline && isMeOnline) {
            //发送mqtt
            boolean sendSuccess = MQTTClientHandler.doSentMATTMsg(msg);
            Log.d(TAG, "sentMsg: send to MQTT success:" + sendSuccess);
            if (sendSuccess) {
                msg.setStatus(11);
                IMMessageDBHelper.updateStatus(msgID, 11);
            } else {
                _saveOfflineMsgFromAppServer(msg);
            }
        } else {
            //发server,提交离线消息
            _saveOfflineMsgFromAppServer(msg);
        }
    }

    /**
     * Posts the message JSON for the recipient to the app server in the background. On success the
     * message gets status 11, as after an MQTT send; on failure or cancellation its status stays
     * as it was.
     */
    private static void _saveOfflineMsgFromAppServer(final MQTTMessage msg) {
        Log.d(TAG, "_saveOfflineMsgFromAppServer:");
        if (msg == null) {
            return;
        }
        // Read before the task starts, so the callback updates the row the message had at send
        // time.
        final long msgID = msg.getID();
        final int toUserID = msg.getToUserid();
        final String msgjson = msg.toJSONObject().toString();
        IMOfflineMsgBL.SaveOfflineMsgTask mTask = new IMOfflineMsgBL.SaveOfflineMsgTask(toUserID, msgjson);
        mTask.setCallback(new JTCallbackListener() {
            @Override
            public void onFinish(JTResponse result) {
                Log.d(TAG, "_saveOfflineMsgFromAppServer:" + result.success);
                if (result.success) {
                    // 保存离线消息成功了 就当发送成功了
                    msg.setStatus(11);
                    IMMessageDBHelper.updateStatus(msgID, 11);
                }
            }

            @Override
            public void onCancelled(JTResponse result) {

            }
        });

        mTask.execute((Void) null);
    }

    public static boolean isOnline(int userID) {
        return MQTTClientHandler.isOnline(userID);
    }

    public static void saveUser2DB(JTUser usrtmp) {
        saveUser2DB(usrtmp, null);
    }


    /**
     * Saves a row pairing the current user's id with the other user. When a message is given, it
     * is attached to that row before saving.
     */
    private static void saveUser2DB(JTUser usrtmp, MQTTMessage lastmsg) {
        IMUser usr = new IMUser(CurrentUser.userID, usrtmp);
        if (lastmsg != null) {
            usr.setMsg(lastmsg);
        }
        IMUserDBHelper.saveIMUser(usr);
    }

    public static void doDeleteIMUser(int userID) {
        // Deletes the user's messages first, then the user row.
        IMMessageDBHelper.deleteMsgByUserID(userID);
        IMUserDBHelper.deleteIMUser(userID);
    }

}
