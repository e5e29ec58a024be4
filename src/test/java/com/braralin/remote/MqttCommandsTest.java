/*
 * Sends commands to the player over a test MQTT broker and checks what the player shows or plays
 * in response. Each test first calls startConnected, which starts the player and its
 * MqttMessageService and then waits until the broker sees both topics subscribed. Only after that
 * does it publish a JSON command. Fingerprint and channel commands go to the device topic, and
 * notification commands go to the account topic.
 */
package com.braralin.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braralin.R;

import org.junit.Test;

import java.util.concurrent.Callable;

/** The operator's commands through the broker to the shown player. */
public class MqttCommandsTest extends RemoteCase {
    /**
     * Topic for account 1234. Only the notification command is published here.
     */
    private static final String ACCOUNT = "braralin/account/1234";
    /**
     * Device topic keyed by MAC, the same value the fingerprint command displays.
     */
    private static final String DEVICE = "braralin/device/" + MAC;

    /** The player with its MQTT service subscribed to the device's topics. */
    private void startConnected() throws Exception {
        // The start in RemoteCase also sets last channel 1, which is why the channel test first
        // waits for channel 1.
        start("0");
        // Must come after start, because it takes the service intent that the player's
        // startService left on the shadow.
        startService();
        until("the subscriptions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return servers.mqtt.subscribed(ACCOUNT) && servers.mqtt.subscribed(DEVICE);
            }
        });
    }

    @Test
    public void aFingerprintCommandMovesTheMacOverTheVideoForItsDuration() throws Exception {
        startConnected();
        // The duration is 12000 ms. The checks below follow it: hidden at 4000, shown at a new
        // place at 5000, hidden at 12000, and still hidden at 17000.
        servers.mqtt.publish(DEVICE, "{\"command\":\"fingerprint\",\"type\":\"macplain\",\"duration\":12000}");
        final TextView fp = player.findViewById(R.id.fptext);
        until("the fingerprint", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fp.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(MAC, fp.getText().toString());
        // Stored as "leftMargin,topMargin" so the next showing can be compared with it.
        String place = place(fp);
        later(4000);
        assertEquals(View.INVISIBLE, fp.getVisibility());
        later(1000);
        assertEquals(View.VISIBLE, fp.getVisibility());
        assertNotEquals(place, place(fp));
        later(7000);
        assertEquals(View.INVISIBLE, fp.getVisibility());
        later(5000);
        assertEquals("its duration is over", View.INVISIBLE, fp.getVisibility());
    }

    private static String place(View view) {
        // The cast holds only if the fingerprint view sits in a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        return params.leftMargin + "," + params.topMargin;
    }

    @Test
    public void aNotificationCommandShowsItsDialog() throws Exception {
        startConnected();
        servers.mqtt.publish(ACCOUNT, "{\"command\":\"notification\",\"title\":\"Maintenance\",\"text\":\"Tonight from 2 to 4.\"}");
        String text = dialogText(dialogWith("Maintenance"));
        assertTrue(text, text.contains("Tonight from 2 to 4.") && text.contains("OK"));
    }

    @Test
    public void aChannelCommandTunesThatChannel() throws Exception {
        startConnected();
        // waitPlaying counts requests for the channel's stream URL, so exactly one request each is
        // expected.
        waitPlaying(1, 1);
        servers.mqtt.publish(DEVICE, "{\"command\":\"channel\",\"channelid\":5}");
        waitPlaying(5, 1);
    }
}
