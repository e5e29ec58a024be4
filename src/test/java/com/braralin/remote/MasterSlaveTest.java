package com.braralin.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braralin.R;
import com.braralin.SplashScreen;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.Callable;

/** The master's slave QR code and LAN answer, the slave's sign-in with them, and the master's pause. */
public class MasterSlaveTest extends RemoteCase {
    @Test
    public void theMasterShowsItsSlaveCodeAndASlaveThatReadsItSignsInWithIt() throws Exception {
        start("M");
        openSlaveEntry();
        Dialog qr = dialogWith("Scan the master's QR code");
        final ImageView image = qr.findViewById(R.id.qrcodeImage);
        until("the QR code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() instanceof BitmapDrawable;
            }
        });
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // a pure code: without the hint, the finder misses some codes of a 1-module margin
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertEquals("1234", servers.api.object("slave").getAsJsonObject("slaveTokens").get(code).getAsString());

        // the slave: its account is refused, it connects as slave, and its camera reads the code
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        SplashScreen slave = splash();
        click(dialogWith("Connect as slave"), DialogInterface.BUTTON_NEUTRAL);
        shadowOf(slave).grantPermissions(Manifest.permission.CAMERA);
        slave.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // the camera can't decode here: the code goes to the listener that the splash gave the view
        QRCodeReaderView reader = dialogWith("Scan the master's QR code").findViewById(R.id.qrdecoderview);
        Field listener = QRCodeReaderView.class.getDeclaredField("mOnQRCodeReadListener");
        listener.setAccessible(true);
        ((QRCodeReaderView.OnQRCodeReadListener) listener.get(reader)).onQRCodeRead(code, new PointF[0]);
        assertEquals("Authenticating as slave ...", lastToast());
        waitRequest("/checkauth.php?ac=1234&u=" + UID + "&m=" + MAC + "&s=" + code + "&l=en&ms=&");
    }

    @Test
    public void aSlavesRequestGetsTheMastersTokenAndTheSlaveSignsInWithIt() throws Exception {
        start("M");
        openSlaveEntry();
        send(AUTH_REQUEST);
        String answer;
        try (DatagramSocket slaveSide = listen(InetAddress.getLoopbackAddress())) {
            answer = receive(slaveSide);
        }
        String token = answer.substring(129, 257);
        assertEquals(APP + "M" + token + "A", answer);
        assertEquals("1234", servers.api.object("slave").getAsJsonObject("masterTokens").get(token).getAsString());
        // one device at a time on port 56789: the master's would share the slave's datagrams
        socket(player).close();

        // the slave, a master's slave since an earlier start, asks the LAN and signs in with the answer
        store().putBoolean("masterslave", true).commit();
        String request;
        try (DatagramSocket lan = listen(broadcastAddress())) {
            SplashScreen slave = splash();
            request = receive(lan);
            waitListening(slave);
        }
        assertEquals(AUTH_REQUEST, request);
        send(answer);
        waitRequest("/checkauth.php?ac=1234&u=" + UID + "&m=" + MAC + "&s=0&l=en&ms=" + token + "&");
    }

    @Test
    public void withoutAnAnswerWithinFiveSecondsTheSlaveShowsTheFailure() throws Exception {
        store().putBoolean("masterslave", true).commit();
        SplashScreen slave = splash();
        waitListening(slave);
        later(4900);
        assertTrue("no dialog before 5 s", ShadowDialog.getLatestDialog() == null);
        later(100);
        String text = dialogText(dialogWith("Failed to authenticate to the master"));
        assertTrue(text, text.contains("Make sure the master device is on and online.") && text.contains("Retry"));
    }

    @Test
    public void aMastersPauseCountsDownStopsTheSlaveAndAKeyResumes() throws Exception {
        String pause;
        try (DatagramSocket lan = listen(broadcastAddress())) {
            // what a master broadcasts as it connects a slave
            listeningSlave();
            pause = receive(lan);
        }
        assertEquals(PAUSE, pause);
        send(pause);
        until(countdown(29));
        later(31000);
        assertEquals("Stopped by the master.\nPress any key to resume.", idleMessage());
        key(KeyEvent.KEYCODE_5);
        waitPlaying(1, 2);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.idlemessage).getVisibility());
    }

    @Test
    public void aSecondPauseStartsTheCountdownAgainAtOneSecondASecond() throws Exception {
        listeningSlave();
        send(PAUSE);
        until(countdown(29));
        later(10000);
        send(PAUSE);
        until(countdown(29));
        later(1000);
        assertEquals(countdownText(28), idleMessage());
    }

    /** A slave's player, listening on the LAN since its slave entry was opened (nothing else starts its ReceiveTask). */
    private void listeningSlave() throws Exception {
        start("1");
        waitPlaying(1, 1);
        openSlaveEntry();
        click(dialogWith("Scan the master's QR code"), DialogInterface.BUTTON_POSITIVE);
        key(KeyEvent.KEYCODE_BACK);
    }

    private String idleMessage() {
        return ((TextView) player.findViewById(R.id.idlemessage)).getText().toString();
    }

    private static String countdownText(int seconds) {
        return "The master stops this device in " + seconds + " seconds.\nPress any key to cancel.";
    }

    private Callable<Boolean> countdown(final int seconds) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return idleMessage().equals(countdownText(seconds));
            }
        };
    }

    /** The broadcast address of the first non-loopback interface, where the app broadcasts. */
    private static InetAddress broadcastAddress() throws Exception {
        for (NetworkInterface device : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (device.isLoopback()) continue;
            for (InterfaceAddress address : device.getInterfaceAddresses()) {
                if (address.getBroadcast() != null) return address.getBroadcast();
            }
        }
        throw new IllegalStateException("no LAN");
    }
}
