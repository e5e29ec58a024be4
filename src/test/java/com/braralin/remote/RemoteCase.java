package com.braralin.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;


import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.SplashScreen;
import com.braralin.live.LiveCase;
import com.braralin.network.MqttMessageService;
import com.braralin.stubs.SplashApi;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.gson.JsonParser;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The player as SplashScreen.launchPlayer starts it, the splash, the MQTT service as Android starts it,
 * and the LAN between devices: all of them run in one process with one address, and each ignores the
 * datagrams from its own address, so the test carries what a device broadcasts to the others as a
 * broadcast from 127.0.0.1 (127.255.255.255: every ReceiveTask, on port 56789 of every address, gets
 * it). A unicast answer to 127.0.0.1:56789 goes to a socket of the test bound there (the more specific
 * bind wins).
 */
abstract class RemoteCase extends LiveCase {
    /**
     * Must match the port of the app's ReceiveTask, or neither send nor listen reaches it.
     */
    static final int PORT = 56789;
    /** What every LAN message of the app starts with. */
    static final String APP = hash512(PlayerActivity.prefsName);
    /** A slave's auth request for the master account 2001. */
    static final String AUTH_REQUEST = APP + "S" + hash512("2001") + "A";
    /** What a master of account 1234 broadcasts as it connects a slave: its other devices pause. */
    static final String PAUSE = APP + "S" + hash512("1234") + "P";
    final List<Activity> devices = new ArrayList<>();
    ServiceController<MqttMessageService> service;

    /** The player of a device with the slaves role ("s") given, once its channels are there. */
    PlayerActivity start(String role) throws Exception {
        // Set before start so that the player is created with this role. The device is added to
        // devices so that endDevices closes its socket.
        this.role = role;
        devices.add(start("lastchannel", "1"));
        return player;
    }

    /** Starts the MQTT service as Android does for the player's startService. */
    void startService() {
        // Reading the next started service takes it off the queue. The assertion fails if the
        // player started some other service first.
        Intent intent = shadowOf(player).getNextStartedService();
        assertEquals(MqttMessageService.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(MqttMessageService.class, intent).create().startCommand(0, 1);
    }

    /** Device A: from the launcher with the master account 2001 (granted) that an earlier start stored, to its player. */
    PlayerActivity master() throws Exception {
        SplashApi.grant("2001");
        // A stored language and account stand for an earlier start, so the splash goes straight on
        // to the player.
        prefs().edit().putString("app_language", "en").putString("account_hash", "2001").commit();
        Intent in = playerIntent(splash());
        // "M" in the extra "s" shows the player was launched as the master.
        assertEquals("M", in.getStringExtra("s"));
        devices.add(start(in));
        return player;
    }

    /**
     * Device B, new: from the launcher, the language, account 2001 and "Connect as slave"; its camera
     * reads the code. The intent of the player that it starts once it is in.
     */
    Intent slaveSignsIn(String code) throws Exception {
        SplashApi.grant("2001");
        // Cleared so the splash treats the device as new and asks for the language and account.
        prefs().edit().clear().commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        SplashScreen slave = splash();
        chooseItem(dialogWith("Select Language"), 1);
        Dialog entry = dialogWith("Enter account code");
        ((EditText) ((ViewGroup) entry.findViewById(android.R.id.custom)).getChildAt(0)).setText("2001");
        click(entry, DialogInterface.BUTTON_NEUTRAL);
        // Robolectric records a permission request as a started activity. It is taken off the
        // queue here so that the next started activity read is the player's.
        shadowOf(slave).getNextStartedActivity(); // the permission request
        shadowOf(slave).grantPermissions(Manifest.permission.CAMERA);
        // Granting through the shadow does not call back into the activity, so the result is
        // delivered by hand.
        slave.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // the camera can't decode here: the code goes to the listener that the splash gave the view
        QRCodeReaderView reader = dialogWith("Scan the master's QR code").findViewById(R.id.qrdecoderview);
        // A private field of the library, read by name: the test breaks if the library renames it.
        Field listener = QRCodeReaderView.class.getDeclaredField("mOnQRCodeReadListener");
        listener.setAccessible(true);
        ((QRCodeReaderView.OnQRCodeReadListener) listener.get(reader)).onQRCodeRead(code, new PointF[0]);
        return playerIntent(slave);
    }

    /** What a master's QR code shows: a slave token of authslave.php for account 2001. */
    String slaveToken() throws Exception {
        // The stub API's answer for account 2001. Its "token" string is what the slave scans.
        try (InputStreamReader in = new InputStreamReader(new URL(servers.api.url() + "authslave.php?ac=2001").openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().get("token").getAsString();
        }
    }

    SplashScreen splash() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        devices.add(splash);
        return splash;
    }

    /** Settings, Account, "Connect a slave device": the QR dialog, and the player's ReceiveTask. */
    void openSlaveEntry() throws Exception {
        // Back and then Menu reach the main menu. The row indices 5, 0 and 2 follow the menus'
        // current order.
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_MENU);
        clickRow(R.id.mainmenu, 5);
        clickRow(R.id.settingsMenu, 0);
        clickRow(R.id.accountSettingsMenu, 2);
        // The ReceiveTask binds its socket in the background. Datagrams sent before it is bound
        // would be lost.
        waitListening(player);
    }

    void until(Callable<Boolean> condition) throws Exception {
        idleUntil("the condition", condition);
    }

    /** The channel's stream was asked for as many times. */
    void waitPlaying(int channelId, final int times) throws Exception {
        // The count must equal times exactly: once a stream has been asked for more often, the
        // wait can only time out.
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
        // getDeclaredField looks only at the activity's own class. Every activity in devices needs
        // a field of this name, or socket and endDevices throw NoSuchFieldException.
        Field field = device.getClass().getDeclaredField("socket");
        field.setAccessible(true);
        return (DatagramSocket) field.get(device);
    }

    static void waitListening(final Activity device) throws Exception {
        idleUntil("the ReceiveTask's socket", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The field stays null until the ReceiveTask creates the socket.
                return socket(device) != null && socket(device).isBound();
            }
        });
    }

    /** As another device of the LAN broadcasts it (from 127.0.0.1). */
    static void send(String message) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.255.255.255"), PORT));
        }
    }

    /** A socket on port 56789 of that address, next to the app's. */
    static DatagramSocket listen(InetAddress address) throws Exception {
        // Created unbound so that address reuse can be set before binding. It has no effect once
        // the socket is bound.
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new java.net.InetSocketAddress(address, PORT));
        // A short timeout makes receive return often, so idleUntil can keep running the main
        // looper between tries.
        socket.setSoTimeout(20);
        return socket;
    }

    /** The next datagram to the socket, while the main looper runs. */
    static String receive(final DatagramSocket socket) throws Exception {
        // A 1024-byte buffer holds the 258-byte messages. A longer datagram would be cut at 1024
        // bytes.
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
        // Only getLength bytes are the datagram. The rest of the buffer is left over.
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    static String hash512(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // SHA-512 and UTF-8 are always present on the JVM, so a checked failure here is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The tests end none of their devices: close their ReceiveTasks' sockets as the end of the app's
     * process would, so that the next device on port 56789 gets its datagrams.
     */
    @After
    public void endDevices() throws Exception {
        for (Activity device : devices) {
            // Without the close, the socket of a device from an earlier test would stay bound to
            // port 56789 and could take datagrams meant for the next device.
            if (socket(device) != null) socket(device).close();
        }
        if (service != null) service.destroy();
    }
}
