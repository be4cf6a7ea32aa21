package com.cyrator.timeeggs.galaxy.im;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyrator.timeeggs.galaxy.Broker;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.db.JTDatabaseHelper;
import com.cyrator.timeeggs.galaxy.mattmsg.IMClientHandler;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the instant-message tests: mosquitto on the app's broker port for each test, and the
 * app's MQTT client stopped after it. The other user's device is a Paho client of its own
 * (a Peer) speaking the topics and payload of README "Instant messages".
 */
public abstract class IMTest extends ServerTest {
    private Process broker;

    @Before
    public void startBroker() throws Exception {
        broker = Broker.start();
    }

    @After
    public void stopBroker() throws Exception {
        IMClientHandler.onExitApp();
        Thread.sleep(200);
        if (broker != null) {
            broker.destroy();
            broker.waitFor();
        }
        JTDatabaseHelper.onDestory();
    }

    /** The row at a position of a list on screen, laid out as the screen draws it. */
    static View row(Activity screen, int listId, int position) {
        RecyclerView list = screen.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Another user's device: its inbox, and the presence it sees. */
    static class Peer implements AutoCloseable {
        final int uid;
        final boolean online;
        final MqttClient client;
        final List<String> inbox = new CopyOnWriteArrayList<>();
        final Map<Integer, String> presence = new ConcurrentHashMap<>();

        /** Connects as user uid; online announces "online" (with "offline" as the will) and opens its inbox. */
        Peer(int uid, boolean online) throws Exception {
            this.uid = uid;
            this.online = online;
            client = new MqttClient("tcp://127.0.0.1:18830", "peer-" + uid, new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            if (online) options.setWill("teg/presence/" + uid, "offline".getBytes(StandardCharsets.UTF_8), 1, true);
            client.connect(options);
            client.subscribe("teg/presence/+", 1, (topic, m) -> presence.put(
                    Integer.parseInt(topic.substring("teg/presence/".length())), new String(m.getPayload(), StandardCharsets.UTF_8)));
            if (online) {
                client.subscribe("teg/im/" + uid, 1, (topic, m) -> inbox.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
                publish("teg/presence/" + uid, "online", true);
            }
        }

        void publish(String topic, String payload, boolean retained) throws Exception {
            client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, retained);
        }

        /** Goes offline as the app does: "offline", then a clean disconnect. */
        @Override
        public void close() throws Exception {
            if (client.isConnected()) {
                if (online) publish("teg/presence/" + uid, "offline", true);
                client.disconnect();
            }
            client.close();
        }
    }
}
