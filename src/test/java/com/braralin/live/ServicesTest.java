/*
 * Checks two services the player starts at launch: the gauge service, whose bandwidth label is fed
 * from the received-bytes counter sampled once a second, and the logout request that is sent when
 * the activity is destroyed.
 */
package com.braralin.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.braralin.R;
import com.braralin.gauge.GaugeService;
import com.braralin.network.MqttMessageService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTrafficStats;

/** The bandwidth gauge, and the logout when the player ends. */
public class ServicesTest extends LiveCase {
    @Test
    public void theGaugeShowsTheBandwidthReceivedEachSecond() throws Exception {
        start();
        // The messaging service is started before the gauge, so it is taken off the
        // started-service queue first to reach the gauge intent.
        assertEquals(MqttMessageService.class.getName(), shadowOf(player).getNextStartedService().getComponent().getClassName());
        Intent gauge = shadowOf(player).getNextStartedService();
        assertEquals(GaugeService.class.getName(), gauge.getComponent().getClassName());
        ShadowTrafficStats.setTotalRxBytes(1000000);
        Robolectric.buildService(GaugeService.class, gauge).create().startCommand(0, 1);
        // The short step lets the service take its first sample at 1000000 bytes before the
        // counter moves.
        later(10);
        ShadowTrafficStats.setTotalRxBytes(1150000);
        later(1000);
        // 150000 bytes in one second are 1200000 bits, shown as 1.2 Mbps; the next 44000 bytes are
        // 352000 bits, and the pattern accepts any 3xx kbps reading.
        assertEquals("1.2 Mbps", text(R.id.bandwidthusage));
        ShadowTrafficStats.setTotalRxBytes(1194000);
        later(1000);
        assertTrue(text(R.id.bandwidthusage), text(R.id.bandwidthusage).matches("3\\d\\d kbps"));
    }

    @Test
    public void theAccountIsLoggedOutWhenThePlayerEnds() throws Exception {
        start();
        controller.pause().stop().destroy();
        waitRequest("/logout.php?ac=1234&u=");
        // waitRequest matches on the URL prefix, and the exact count of 1 then checks that one
        // logout carried the full device parameters.
        assertTrue(requests("/logout.php?ac=1234&u=BraraLin-live-test-1%3B&m=mobile%3A5a3c2b1d00000001") == 1);
    }
}
