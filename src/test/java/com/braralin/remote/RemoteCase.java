package com.braralin.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;


import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.SplashScreen;
import com.braralin.live.LiveCase;
import com.braralin.network.MqttMessageService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The player as SplashScreen.launchPlayer starts it, the splash, the MQTT service as Android starts it,
 * and the other device of the LAN played on 127.0.0.1: the app's ReceiveTasks listen on port 56789 of
 * every address, and a socket of the test bound to 127.0.0.1:56789 takes the datagrams sent there
 * before them (the more specific bind wins).
 */
abstract class RemoteCase extends LiveCase {
    static final int PORT = 56789;
    /** What every LAN message of the app starts with. */
    static final String APP = hash512(PlayerActivity.prefsName);
    /** A slave's auth request for account 1234. */
    static final String AUTH_REQUEST = APP + "S" + hash512("1234") + "A";
    /** What a master of account 1234 broadcasts as it connects a slave: its other devices pause. */
    static final String PAUSE = APP + "S" + hash512("1234") + "P";
    private final List<Activity> devices = new ArrayList<>();
    ServiceController<MqttMessageService> service;

    /** The preferences the splash leaves (as LiveCase.start stores them). */
    SharedPreferences.Editor store() {
        return prefs().edit().putString("account_hash", "1234").putString("dev_uid", UID).putString("dev_mac", MAC)
                .putString("app_language", "en").putString("account_expiry", "2027-12-31");
    }

    /** The player of a device with the slaves role ("s") given, once its channels are there. */
    PlayerActivity start(String role) throws Exception {
        this.role = role;
        devices.add(start("lastchannel", "1"));
        return player;
    }

    /** Starts the MQTT service as Android does for the player's startService. */
    void startService() {
        Intent intent = shadowOf(player).getNextStartedService();
        assertEquals(MqttMessageService.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(MqttMessageService.class, intent).create().startCommand(0, 1);
    }

    SplashScreen splash() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        devices.add(splash);
        return splash;
    }

    /** Settings, Account, "Connect a slave device": the QR dialog, and the player's ReceiveTask. */
    void openSlaveEntry() throws Exception {
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_MENU);
        clickRow(R.id.mainmenu, 5);
        clickRow(R.id.settingsMenu, 0);
        clickRow(R.id.accountSettingsMenu, 2);
        waitListening(player);
    }

    void until(Callable<Boolean> condition) throws Exception {
        idleUntil("the condition", condition);
    }

    /** The channel's stream was asked for as many times. */
    void waitPlaying(int channelId, final int times) throws Exception {
        final String start = "/live/" + channelId + "/index.m3u8?token=1234&chid=" + channelId + "&uid=" + UID;
        until("channel " + channelId + " asked for " + times + " times", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return requests(start) == times;
            }
        });
    }

    /** The UDP socket of the device's ReceiveTask (a private field of the app), once it is bound. */
    static DatagramSocket socket(Activity device) throws Exception {
        Field field = device.getClass().getDeclaredField("socket");
        field.setAccessible(true);
        return (DatagramSocket) field.get(device);
    }

    static void waitListening(final Activity device) throws Exception {
        idleUntil("the ReceiveTask's socket", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return socket(device) != null && socket(device).isBound();
            }
        });
    }

    /** As another device of the LAN at 127.0.0.1 sends it. */
    static void send(String message) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), PORT));
        }
    }

    /** A socket on port 56789 of that address, next to the app's. */
    static DatagramSocket listen(InetAddress address) throws Exception {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new java.net.InetSocketAddress(address, PORT));
        socket.setSoTimeout(20);
        return socket;
    }

    /** The next datagram to the socket, while the main looper runs. */
    static String receive(final DatagramSocket socket) throws Exception {
        final DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        idleUntil("a datagram", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    socket.receive(packet);
                    return true;
                } catch (SocketTimeoutException e) {
                    return false;
                }
            }
        });
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    static String hash512(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's ReceiveTasks never end nor close their socket: close them as the end of the app's
     * process would, so that the next device on port 56789 gets its datagrams.
     */
    @After
    public void endDevices() throws Exception {
        for (Activity device : devices) {
            if (socket(device) != null) socket(device).close();
        }
        if (service != null) service.destroy();
    }
}
