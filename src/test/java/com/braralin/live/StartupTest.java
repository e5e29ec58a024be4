/*
 * Starts the player with chosen preferences and checks the channel list, the tuned channel, the
 * ads and the EPG rows stored at start-up, the watermark position, playback of a non-HLS stream,
 * and the reload of a stream that failed. Channels come from the API's "live" object, and the
 * tests edit that JSON before or during a run to control what the app loads.
 */
package com.braralin.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.braralin.R;
import com.braralin.localDB.AppDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Start-up, and live playback. */
public class StartupTest extends LiveCase {
    @Test
    public void startUpNumbersTheChannelsTunesTheLastOneAndRefreshesAdsAndEpg() throws Exception {
        start("lastchannel", "2");
        waitPlaying(2);
        assertEquals("2", text(R.id.current_channel));
        assertEquals("Cinema One", text(R.id.channel_name));
        assertTrue(shown(R.id.channelInfo));
        assertEquals("News 24|Cinema One|Late Movies|Jazz Radio|Arts Channel|", rows(R.id.chlist));
        // The fifth channel is numbered 10, not 5, so the numbers shown are not list positions.
        assertEquals("10", text(player.chlistAdapter.getView(4, null, null), R.id.chlist_number));
        // The EPG rows are written off the main thread, so the test polls until the table holds 6
        // rows.
        until("the EPG table", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDatabase.getAppDatabase(app).epgDao().countEPGs() == 6;
            }
        });
        assertTrue(shown(R.id.adTopRight) && shown(R.id.adTopLeft) && shown(R.id.adBottomRight) && shown(R.id.adBottomLeft));
        // Ad widths are given in dp and scaled by the screen density; at density 2, the 300 and
        // 500 become 600 and 1000 pixels.
        assertEquals(Math.round(300 * app.getResources().getDisplayMetrics().density), view(R.id.adUnderMenu).getLayoutParams().width);
        assertEquals(Math.round(500 * app.getResources().getDisplayMetrics().density), view(R.id.adInsideChList).getLayoutParams().width);
        assertEquals("A to Z sorting is off", false, ((SwitchCompat) view(R.id.sort_az_switch)).isChecked());
    }

    @Test
    public void withSortingOnTheChannelsGoAToZNumberedByPlace() throws Exception {
        start("sort_channels", true, "lastchannel", "1");
        waitPlaying(1);
        // Sorting only reorders the list: lastchannel 1 still tunes channel 1, which
        // waitPlaying(1) confirms, while the number shown is "4".
        assertEquals("Arts Channel|Cinema One|Jazz Radio|Late Movies|News 24|", rows(R.id.chlist));
        assertEquals("4", text(R.id.current_channel));
        assertTrue("the switch shows the stored choice", ((SwitchCompat) view(R.id.sort_az_switch)).isChecked());
    }

    @Test
    public void playsWithTheTokenUrlPlacesTheWatermarkAndPlaysANonHlsStream() throws Exception {
        start("lastchannel", "1");
        waitPlaying(1);
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view(R.id.watermark).getLayoutParams();
        assertTrue(shown(R.id.watermark));
        // The watermark's 960 by 540 position on a 1920 by 1080 layout is scaled to the screen, so
        // it lands at half the width and half the height, for example 540 px on a screen 1080 px
        // wide.
        assertEquals(metrics.widthPixels * 960 / 1920, margins.leftMargin);
        assertEquals(metrics.heightPixels * 540 / 1080, margins.topMargin);

        keys("4");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Channel 4 plays a TS stream, and its URL carries the token, the channel id and the uid,
        // with the watermark hidden while it plays.
        final String stream = "/live/4/stream.ts?token=1234&chid=4&uid=" + UID;
        until("the TS stream playing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return requests(stream) == 1 && !shown(R.id.loading_bar);
            }
        });
        assertFalse(shown(R.id.watermark));
    }

    @Test
    public void aStreamThatFailsIsReloadedTwoSecondsLater() throws Exception {
        start("lastchannel", "2");
        JsonArray channels = servers.api.object("live").getAsJsonArray("channels");
        // News is removed from the API list after start, so the app still lists it but its
        // playlist load fails until the channel is put back.
        JsonObject news = channels.remove(0).getAsJsonObject();
        keys("1");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitRequest("/live/1/index.m3u8");
        // The real sleep lets the failing request answer on the server thread before the virtual
        // clock moves; at 1900 ms no retry has happened yet.
        Thread.sleep(300);
        later(1900);
        assertTrue("the error keeps the spinner", shown(R.id.loading_bar));
        // The channel is put back before the two-second mark, so the retry that follows 100 ms
        // later succeeds as the second request.
        channels.add(news);
        assertEquals(1, requests("/live/1/index.m3u8"));
        later(100);
        waitPlaying(1);
        assertEquals(2, requests("/live/1/index.m3u8"));
    }
}
