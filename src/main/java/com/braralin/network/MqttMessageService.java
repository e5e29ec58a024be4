/*
 * onStartCommand rebuilds the two topic names from the stored account hash and device MAC,
 * connects on the first start and, on later starts while connected, moves the subscription when
 * the names changed. Subscribing itself happens in connectComplete, so the first connect and every
 * automatic reconnect subscribe to the topics current at that moment. Each payload is decoded as
 * UTF-8 and posted to the main thread, where command parses it and calls into PlayerActivity.
 * setContext must be called before the service starts, since onStartCommand reads the preferences
 * through it, and setActivity before a channel command can be handled.
 */
package com.braralin.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.braralin.PlayerActivity;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Remote commands from the operator over MQTT (Paho, broker at PlayerActivity.MQTT_BROKER_URL). It
 * subscribes to braralin/account/<account_hash> and braralin/device/<dev_mac> (the stored account and
 * device) and hands each command to the player on the main thread while the player is visible; other
 * messages are dropped. A message is a JSON object whose "command" names the entry point:
 * "fingerprint" (showFP with the message: type, duration, showtime, hidetime, color, backgroundcolor),
 * "notification" (showNotification: title, text), "channel" (gotoChannelID: channelid).
 */
public class MqttMessageService extends Service {
    private static final String TOPIC_PREFIX = "braralin/";
    /**
     * One QoS per topic, in the order of topics: level 1, at least once, for both.
     */
    private static final int[] QOS = {1, 1};
    /**
     * Set by setContext; the preferences for the topics and for the fingerprint are read through
     * it.
     */
    private static Context context;
    /**
     * Target of the channel command; the other two commands call static methods of PlayerActivity.
     */
    private static PlayerActivity activity;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MqttAsyncClient client;
    /**
     * volatile because connectComplete reads it on a Paho thread while onStartCommand writes it on
     * the main thread.
     */
    private volatile String[] topics;

    public static void setContext(Context context) {
        MqttMessageService.context = context;
    }

    public static void setActivity(PlayerActivity activity) {
        MqttMessageService.activity = activity;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each player start may come with another stored account: the topics follow it.
        SharedPreferences prefs = context.getSharedPreferences(PlayerActivity.prefsName, MODE_PRIVATE);
        String[] old = topics;
        // A missing value still yields a topic, ending in a bare slash, e.g. braralin/account/.
        topics = new String[]{TOPIC_PREFIX + "account/" + prefs.getString("account_hash", ""), TOPIC_PREFIX + "device/" + prefs.getString("dev_mac", "")};
        try {
            // While the first connect is still pending, a later start only changes topics, and
            // connectComplete then subscribes to the new names.
            if (client == null) {
                connect();
            } else if (client.isConnected() && !Arrays.equals(old, topics)) {
                // old holds the previous names; this swap only happens while connected, otherwise
                // the next connectComplete subscribes.
                client.unsubscribe(old);
                client.subscribe(topics, QOS);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    private void connect() throws MqttException {
        // A freshly generated client id and in-memory persistence mean the broker sees a new
        // client at each service start.
        client = new MqttAsyncClient(PlayerActivity.MQTT_BROKER_URL, MqttAsyncClient.generateClientId(), new MemoryPersistence());
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // A clean session has no subscriptions after a reconnect either.
                try {
                    client.subscribe(topics, QOS);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // The payload's bytes are turned into UTF-8 text before the work leaves the Paho
                // thread.
                final String text = new String(message.getPayload(), StandardCharsets.UTF_8);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the post runs on the main thread, so a message that arrives
                        // while the player is hidden is dropped, not queued.
                        if (activity != null && PlayerActivity.isVisible) command(text);
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        // Automatic reconnect together with the subscribe in connectComplete restores the topics
        // after a lost connection; connectionLost itself does nothing.
        options.setAutomaticReconnect(true);
        client.connect(options);
    }

    private void command(String text) {
        SharedPreferences prefs = context.getSharedPreferences(PlayerActivity.prefsName, MODE_PRIVATE);
        try {
            JSONObject message = new JSONObject(text);
            // A command outside the three cases is ignored; a missing "command" key throws
            // JSONException, which is caught below.
            switch (message.getString("command")) {
                case "fingerprint":
                    // The whole message goes to showFP, which reads its own fields; the stored
                    // account hash and MAC go along with it.
                    PlayerActivity.showFP(message, prefs.getString("account_hash", ""), prefs.getString("dev_mac", ""));
                    break;
                case "notification":
                    PlayerActivity.showNotification(message);
                    break;
                case "channel":
                    activity.gotoChannelID(message.getInt("channelid"));
                    break;
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // disconnect only starts an asynchronous disconnect and does not wait for it to
            // finish.
            if (client != null) client.disconnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
