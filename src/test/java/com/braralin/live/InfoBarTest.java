/*
 * Checks the info bar that a tap shows: channel number, name, logo, the now and next EPG lines and
 * the clock. It also checks that the bar hides after five seconds and that the Back key needs two
 * presses to exit. The last test checks that the bar still hides after a list change away from
 * channel 2. until polls a condition, and later advances the main looper's clock, which drives the
 * bar's timers and the logo load.
 */
package com.braralin.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.braralin.R;
import com.braralin.localDB.AppDatabase;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

/** The info bar, and the Back key. */
public class InfoBarTest extends LiveCase {
    @Test
    public void aTapShowsNumberNameLogoEpgAndClockThenItHides() throws Exception {
        start("lastchannel", "1");
        waitPlaying(1);
        // The EPG lines are only checked once the local database holds at least one EPG row.
        until("the EPG table", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDatabase.getAppDatabase(app).epgDao().countEPGs() > 0;
            }
        });
        later(5000);
        assertFalse(shown(R.id.channelInfo));
        tap();
        assertTrue(shown(R.id.channelInfo) && shown(R.id.menu_selector) && shown(R.id.channelslist_selector));
        assertEquals("1", text(R.id.current_channel));
        assertEquals("News 24", text(R.id.channel_name));
        // The pattern pins the exact layout, "Now : ( HH:mm - HH:mm )  Morning News", including
        // the two spaces before the title.
        assertTrue(text(R.id.epg_now), text(R.id.epg_now).matches("Now : \\( \\d\\d:\\d\\d - \\d\\d:\\d\\d \\)  Morning News"));
        assertTrue(text(R.id.epg_next), text(R.id.epg_next).startsWith("Next : (") && text(R.id.epg_next).endsWith("Weather"));
        // The clock is compared with the current time as HH:mm in the default time zone.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(R.id.clock));
        later(5000);
        // Five more seconds hide the bar together with the EPG line and the menu selector.
        assertFalse(shown(R.id.channelInfo) || shown(R.id.epg_now) || shown(R.id.menu_selector));
        until("the logo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                later(100); // Glide loads as the main looper's clock moves
                Drawable logo = ((ImageView) view(R.id.channel_ico)).getDrawable();
                // The logo counts as loaded only when the first pixel of its bitmap is the test
                // logo's red, rgb(200, 30, 30).
                return logo instanceof BitmapDrawable && ((BitmapDrawable) logo).getBitmap().getPixel(0, 0) == Color.rgb(200, 30, 30);
            }
        });

        // Digit 4 then centre tunes Jazz Radio, which has no EPG, so both EPG lines and the EPG
        // button must stay hidden.
        keys("4");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Jazz Radio", text(R.id.channel_name));
        assertFalse("no EPG for a channel without it", shown(R.id.epg_now) || shown(R.id.epg_next) || shown(R.id.epgButton));
    }

    @Test
    public void backHidesTheOverlaysThenAsksAgainBeforeExiting() throws Exception {
        start("lastchannel", "1");
        waitPlaying(1);
        assertTrue(shown(R.id.channelInfo));
        // The first Back hides the start-up bar. The second shows the bar again with the exit
        // toast.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.channelInfo));
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(shown(R.id.channelInfo));
        assertEquals("Press Back again to exit", lastToast());
        // Two seconds later the exit prompt has lapsed, so this press only hides the bar. The next
        // two presses, with no time between them, finish the activity.
        later(2000);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse("a press two seconds later hides the bar", shown(R.id.channelInfo) || player.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
    }

    @Test
    public void itStillHidesAfterAChannelFromTheListFollowsAnExtendedCatchUpOne() throws Exception {
        start("lastchannel", "2");
        waitPlaying(2);
        later(5000);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        clickRow(R.id.chlist, 0);
        waitPlaying(1);
        tap();
        // After the second tap the bar is shown, and it must still hide within five seconds.
        tap();
        assertTrue(shown(R.id.channelInfo));
        later(5000);
        assertFalse(shown(R.id.channelInfo));
    }
}
