/*
 * The MQTT connection of the logged-in user (Paho client) to the broker at
 * GalaxyApplication.getMQTTBrokerURL(). Client id "teg-<uid>", persistent session (cleanSession
 * false), QoS 1 everywhere.
 * Topics:
 *   teg/im/<uid>        the user's inbox; a message to user N is published to teg/im/N.
 *                       Payload: MQTTMessage.toJSONObject().toString().
 *   teg/presence/<uid>  retained "online" after each connect, "offline" before a clean disconnect
 *                       and as the retained last will. All of teg/presence/+ is subscribed, so
 *                       isOnline answers from the last state seen per user.
 * Connecting, subscribing and disconnecting run one after another on a background thread; the
 * calls into IMClientHandler and the user-event broadcast are posted to the main looper.
 */
package com.cyrator.timeeggs.galaxy.mattmsg;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MQTTClientHandler {
    private static final String TAG = "MQTTClientHandler";

    private static final String TOPIC_IM = "teg/im/";
    private static final String TOPIC_PRESENCE = "teg/presence/";
    private static final String PRESENCE_ONLINE = "online";
    private static final String PRESENCE_OFFLINE = "offline";
    private static final int QOS = 1;
    private static final long TIMEOUT_MS = 10 * 1000;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static volatile MqttAsyncClient sClient = null;
    private static volatile int sUserID = 0;
    private static volatile boolean sSubscribed = false;
    /**
     * Last presence seen per user id (true = online), from the retained teg/presence/+ messages.
     */
    private static final ConcurrentHashMap<Integer, Boolean> sPresence = new ConcurrentHashMap<>();
    private static Handler sMainHandler = null;
    /**
     * One daemon thread, so a disconnect always finishes before the next connect starts.
     */
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "MQTTClientHandler");
            t.setDaemon(true);
            return t;
        }
    });

    private static void postToMain(Runnable r) {
        synchronized (MQTTClientHandler.class) {
            if (sMainHandler == null) {
                sMainHandler = new Handler(Looper.getMainLooper());
            }
        }
        sMainHandler.post(r);
    }

    /**
     * Connects the current user, unless that user's client already exists; a client of another
     * user is disconnected first.
     */
    public static synchronized void MQTTClientConnect() {
        final int uid = CurrentUser.userID;
        if (uid <= 0) {
            return;
        }
        if (sClient != null && sUserID != uid) {
            disConnect();
        }
        if (sClient == null) {
            try {
                sClient = new MqttAsyncClient(GalaxyApplication.getMQTTBrokerURL(), "teg-" + uid, new MemoryPersistence());
            } catch (MqttException e) {
                Log.e(TAG, "MQTTClientConnect: " + e.getMessage());
                sClient = null;
                return;
            }
            sUserID = uid;
            sSubscribed = false;
            sClient.setCallback(new ClientCallback(sClient, uid));
        }
        final MqttAsyncClient client = sClient;
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                doConnect(client, uid);
            }
        });
    }

    private static void doConnect(MqttAsyncClient client, int uid) {
        if (client.isConnected()) {
            return;
        }
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        options.setAutomaticReconnect(true);
        options.setConnectionTimeout(10);
        options.setKeepAliveInterval(30);
        options.setWill(TOPIC_PRESENCE + uid, PRESENCE_OFFLINE.getBytes(UTF8), QOS, true);
        try {
            Log.d(TAG, "connect: " + client.getServerURI() + " as " + client.getClientId());
            client.connect(options).waitForCompletion(TIMEOUT_MS);
        } catch (MqttException e) {
            Log.e(TAG, "connect failed: " + e.getMessage());
        }
    }

    /**
     * After every (re)connect: presence "online", the two subscriptions, then
     * IMClientHandler.afterConnect on the main thread.
     */
    private static void doAfterConnect(MqttAsyncClient client, int uid) {
        if (client != sClient || !client.isConnected()) {
            return;
        }
        try {
            client.publish(TOPIC_PRESENCE + uid, PRESENCE_ONLINE.getBytes(UTF8), QOS, true).waitForCompletion(TIMEOUT_MS);
            client.subscribe(new String[]{TOPIC_IM + uid, TOPIC_PRESENCE + "+"}, new int[]{QOS, QOS}).waitForCompletion(TIMEOUT_MS);
            sSubscribed = true;
        } catch (MqttException e) {
            Log.e(TAG, "afterConnect: " + e.getMessage());
            return;
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                IMClientHandler.afterConnect();
            }
        });
    }

    /**
     * Publishes "offline" and disconnects cleanly in the background; the presence map is emptied.
     */
    public static synchronized void disConnect() {
        final MqttAsyncClient client = sClient;
        final int uid = sUserID;
        sClient = null;
        sUserID = 0;
        sSubscribed = false;
        sPresence.clear();
        if (client == null) {
            return;
        }
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (client.isConnected()) {
                        client.publish(TOPIC_PRESENCE + uid, PRESENCE_OFFLINE.getBytes(UTF8), QOS, true).waitForCompletion(TIMEOUT_MS);
                        client.disconnect().waitForCompletion(TIMEOUT_MS);
                    }
                } catch (MqttException e) {
                    Log.e(TAG, "disConnect: " + e.getMessage());
                }
                try {
                    client.close(true);
                } catch (MqttException e) {
                    Log.e(TAG, "close: " + e.getMessage());
                }
                Log.d(TAG, "disConnect: done");
            }
        });
    }

    /**
     * The broker replays the messages queued for the persistent session as soon as the client is
     * connected and subscribed, so this only makes sure of both.
     */
    public static synchronized void getOfflineMsgFromMQTT() {
        final MqttAsyncClient client = sClient;
        if (client == null || sUserID != CurrentUser.userID || !client.isConnected()) {
            MQTTClientConnect();
            return;
        }
        if (!sSubscribed) {
            final int uid = sUserID;
            sWorker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        client.subscribe(new String[]{TOPIC_IM + uid, TOPIC_PRESENCE + "+"}, new int[]{QOS, QOS}).waitForCompletion(TIMEOUT_MS);
                        sSubscribed = true;
                    } catch (MqttException e) {
                        Log.e(TAG, "getOfflineMsgFromMQTT: " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Publishes the message to the recipient's inbox and waits for the broker's acknowledgement.
     * Returns true when it was published.
     */
    public static boolean doSentMATTMsg(MQTTMessage msg) {
        final MqttAsyncClient client = sClient;
        if (msg == null || client == null || !client.isConnected()) {
            return false;
        }
        try {
            byte[] payload = msg.toJSONObject().toString().getBytes(UTF8);
            IMqttDeliveryToken token = client.publish(TOPIC_IM + msg.getToUserid(), payload, QOS, false);
            token.waitForCompletion(TIMEOUT_MS);
            return token.isComplete() && token.getException() == null;
        } catch (MqttException e) {
            Log.e(TAG, "doSentMATTMsg: " + e.getMessage());
            return false;
        }
    }

    /**
     * The current user is online while connected; anyone else as last announced on
     * teg/presence/<uid>.
     */
    public static boolean isOnline(int userId) {
        final MqttAsyncClient client = sClient;
        if (client == null) {
            return false;
        }
        if (userId == sUserID) {
            return client.isConnected();
        }
        Boolean online = sPresence.get(userId);
        return online != null && online;
    }

    private static void onPresence(int userId, boolean online) {
        Boolean old = sPresence.put(userId, online);
        if (old != null && old == online) {
            return;
        }
        final int uid = userId;
        final String eventType = online ? PRESENCE_ONLINE : PRESENCE_OFFLINE;
        postToMain(new Runnable() {
            @Override
            public void run() {
                JTLocalBroadcastHelper.sendBrodcast_UserEvent(uid, eventType);
            }
        });
    }

    private static class ClientCallback implements MqttCallbackExtended {
        private final MqttAsyncClient mClient;
        private final int mUserID;

        ClientCallback(MqttAsyncClient client, int userId) {
            mClient = client;
            mUserID = userId;
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            Log.d(TAG, "connectComplete: reconnect=" + reconnect + " " + serverURI);
            // Not on Paho's callback thread: the publish and subscribe wait for their acks.
            sWorker.execute(new Runnable() {
                @Override
                public void run() {
                    doAfterConnect(mClient, mUserID);
                }
            });
        }

        @Override
        public void connectionLost(Throwable cause) {
            Log.d(TAG, "connectionLost: " + (cause == null ? "" : cause.getMessage()));
            sSubscribed = false;
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            if (mClient != sClient) {
                return;
            }
            final String payload = new String(message.getPayload(), UTF8);
            if (topic.startsWith(TOPIC_PRESENCE)) {
                try {
                    int userId = Integer.parseInt(topic.substring(TOPIC_PRESENCE.length()));
                    onPresence(userId, PRESENCE_ONLINE.equals(payload));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "messageArrived: bad presence topic " + topic);
                }
            } else if (topic.equals(TOPIC_IM + mUserID)) {
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        IMClientHandler.receiveOnlineMsg(payload);
                    }
                });
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
