/*
 * Plays a master device and its slaves through the player and splash activities, the API's slave
 * token tables, and UDP datagrams on the LAN broadcast and loopback addresses. A slave first signs
 * in with the token held in the master's QR code. On later starts it broadcasts AUTH_REQUEST, the
 * master answers APP + "M" + token + "A", and the slave passes that token to checkauth.php. A
 * master pause is broadcast as APP + "S" + hash512 of the account + "P" and starts a countdown on
 * the slave; the helpers here decode the QR image, read the countdown text and find the broadcast
 * address.
 */
package com.braralin.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braralin.R;
import com.braralin.SplashScreen;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.concurrent.Callable;

/** A new device signs in with its master's QR code, later starts through the master on the LAN, and the master pauses it. */
public class MasterSlaveTest extends RemoteCase {
    /**
     * The splash screen started by masterAnswersTheSlavesNextStart, kept so that the answer can be
     * sent to it and the player intent it starts can be read.
     */
    private SplashScreen nextStart;

    @Test
    public void aNewDeviceThatReadsTheMastersCodeGetsInAsItsSlave() throws Exception {
        master();
        openSlaveEntry();
        String code = qrCode();
        // The QR text is a slave token that slaveTokens maps to account 2001.
        assertEquals("2001", tokens("slaveTokens").get(code).getAsString());
        assertEquals("the account's slave role", "1", slaveSignsIn(code).getStringExtra("s"));
    }

    @Test
    public void onItsNextStartTheSlaveAsksAndTheMasterThatIsJustPlayingAnswers() throws Exception {
        String answer = masterAnswersTheSlavesNextStart();
        // The answer is the 129-character APP + "M" prefix (the same length checked at its end
        // below), then a 128-character token, then "A".
        String token = answer.substring(129, 257);
        assertEquals(APP + "M" + token + "A", answer);
        assertEquals("2001", tokens("masterTokens").get(token).getAsString());
    }

    @Test
    public void theSlaveGetsInWithTheMastersToken() throws Exception {
        String answer = masterAnswersTheSlavesNextStart();
        send(answer);
        Intent in = playerIntent(nextStart);
        assertEquals("1", in.getStringExtra("s"));
        boolean asked = false;
        for (String request : servers.api.requests()) {
            // checkauth.php must get account 2001, s=0 and the master token as ms; the |= keeps
            // asked true once any request matches.
            asked |= request.startsWith("/checkauth.php?ac=2001&") && request.contains("&s=0&l=en&ms=" + answer.substring(129, 257) + "&");
        }
        assertTrue(asked);
    }

    @Test
    public void theMastersPauseCountsDownAndStopsItsSlaveThatIsJustPlaying() throws Exception {
        master();
        String pause;
        // The broadcast is listened to before the entry opens, because the pause is sent as the
        // entry opens.
        try (DatagramSocket lan = listen(broadcastAddress())) {
            openSlaveEntry();
            pause = receive(lan);
        }
        assertEquals(APP + "S" + hash512("2001") + "P", pause);
        String code = qrCode();
        // the master's own socket would take the pause too: the test carries its broadcast to the slave
        socket(player).close();
        devices.add(start(slaveSignsIn(code)));
        waitListening(player);
        send(pause);
        // The countdown starts at 29 s; once more than 29 s have passed, the slave shows that it
        // was stopped, and any key hides the message.
        until(countdown(29));
        later(31000);
        assertEquals("Stopped by the master.\nPress any key to resume.", idleMessage());
        key(KeyEvent.KEYCODE_5);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.idlemessage).getVisibility());
    }

    @Test
    public void withoutAnAnswerWithinFiveSecondsTheSlaveShowsTheFailure() throws Exception {
        slaveSignsIn(slaveToken());
        waitListening(splash());
        later(4900);
        // At 4900 ms the failure dialog must not be up yet; it appears only at 5000 ms.
        assertFalse("not before 5 s", dialogText(ShadowDialog.getLatestDialog()).contains("Failed to authenticate to the master"));
        later(100);
        String text = dialogText(dialogWith("Failed to authenticate to the master"));
        assertTrue(text, text.contains("Make sure the master device is on and online.") && text.contains("Retry"));
    }

    @Test
    public void aSecondPauseStartsTheCountdownAgainAtOneSecondASecond() throws Exception {
        start("1");
        waitPlaying(1, 1);
        waitListening(player);
        send(PAUSE);
        until(countdown(29));
        // A second pause after 10 s resets the display to 29, and one second later it reads 28, so
        // the restarted countdown ticks once a second.
        later(10000);
        send(PAUSE);
        until(countdown(29));
        later(1000);
        assertEquals(countdownText(28), idleMessage());
    }

    @Test
    public void afterServerErrorsAndAStrayLongerDatagramTheMasterStillAnswers() throws Exception {
        // With authslave.php failing there is no token, so the QR image never gets a bitmap.
        servers.api.fail("authslave.php", 500);
        master();
        openSlaveEntry();
        waitRequest("/authslave.php");
        later(100);
        assertFalse("no token, no code", ((ImageView) dialogWith("Scan the master's QR code").findViewById(R.id.qrcodeImage)).getDrawable() instanceof BitmapDrawable);

        // getmasterauth.php is failed first with 500 and then with 200, each until the master has
        // asked once more, and null ends the failing before the answer is awaited.
        servers.api.fail("getmasterauth.php", 500);
        askUntil(1);
        servers.api.fail("getmasterauth.php", 200);
        askUntil(requests("/getmasterauth.php") + 1);
        servers.api.fail("getmasterauth.php", null);
        try (final DatagramSocket slaveSide = listen(InetAddress.getLoopbackAddress())) {
            final DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
            until(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // another sender's longer datagram on the port comes first
                    send(new String(new char[300]).replace('\0', 'x'));
                    send(AUTH_REQUEST);
                    try {
                        slaveSide.receive(answer);
                        return true;
                    } catch (SocketTimeoutException e) {
                        return false;
                    }
                }
            });
            // Only the 129-byte prefix is compared, which checks that the answer is the master's
            // reply to AUTH_REQUEST.
            assertEquals(APP + "M", new String(answer.getData(), 0, 129, "UTF-8"));
        }
    }

    /** A slave's auth request, again and again, until the master has asked getmasterauth.php that many times. */
    private void askUntil(final int times) throws Exception {
        // until repeats the callable, and each pass sends one more request, until the count of
        // getmasterauth.php calls reaches times.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                send(AUTH_REQUEST);
                return requests("/getmasterauth.php") >= times;
            }
        });
    }

    @Test
    public void aClosedPlayerStopsListeningAndFreesThePort() throws Exception {
        start("1");
        waitListening(player);
        controller.pause().stop().destroy();
        // Destroying the player must close its datagram socket so that another device can bind the
        // port.
        assertTrue(socket(player).isClosed());
    }

    /**
     * The master just playing (its entry never opened), and a device that got in with a scanned code
     * before: its next start asks the LAN; the master's answer to it.
     */
    private String masterAnswersTheSlavesNextStart() throws Exception {
        waitListening(master());
        slaveSignsIn(slaveToken());
        String request;
        try (DatagramSocket lan = listen(broadcastAddress())) {
            // The splash screen is started while the broadcast is being listened to, so its
            // request is caught; the test then relays it to the master and reads the reply on the
            // loopback address.
            nextStart = splash();
            request = receive(lan);
            waitListening(nextStart);
        }
        assertEquals(AUTH_REQUEST, request);
        send(request);
        try (DatagramSocket slaveSide = listen(InetAddress.getLoopbackAddress())) {
            return receive(slaveSide);
        }
    }

    /** The text of the master's slave QR code, as a camera reads it. */
    private String qrCode() throws Exception {
        Dialog qr = dialogWith("Scan the master's QR code");
        final ImageView image = qr.findViewById(R.id.qrcodeImage);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() instanceof BitmapDrawable;
            }
        });
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The ARGB pixels go into an int array, which is the form RGBLuminanceSource takes.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // a pure code: without the hint, the finder misses some codes of a 1-module margin
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /** The tokens that the API stand-in issued (token -> account). */
    private JsonObject tokens(String kind) {
        return servers.api.object("slave").getAsJsonObject(kind);
    }

    private String idleMessage() {
        return ((TextView) player.findViewById(R.id.idlemessage)).getText().toString();
    }

    private static String countdownText(int seconds) {
        return "The master stops this device in " + seconds + " seconds.\nPress any key to cancel.";
    }

    /**
     * Builds an until condition that holds once the idle message shows the given number of
     * seconds.
     */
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
        // Takes the first non-loopback interface that has a broadcast address, and throws if the
        // machine has none.
        for (NetworkInterface device : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (device.isLoopback()) continue;
            for (InterfaceAddress address : device.getInterfaceAddresses()) {
                if (address.getBroadcast() != null) return address.getBroadcast();
            }
        }
        throw new IllegalStateException("no LAN");
    }
}
