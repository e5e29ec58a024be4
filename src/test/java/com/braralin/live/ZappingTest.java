/*
 * Zaps by the arrow keys, swipes, recall and typed numbers, checking the channel name and the
 * playlist each zap requests. Number entry tunes two seconds after the last digit, or at once on
 * OK, and an unknown number only shows a toast before entry works again.
 */
package com.braralin.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.braralin.R;

import org.junit.Test;

/** Zapping by keys and swipes, channel number entry and recall. */
public class ZappingTest extends LiveCase {
    @Test
    public void keysAndSwipesZapAndRecallGoesBack() throws Exception {
        start("lastchannel", "1");
        waitPlaying(1);
        key(KeyEvent.KEYCODE_DPAD_UP);
        waitPlaying(2);
        assertEquals("Cinema One", text(R.id.channel_name));
        // Going down from channel 2 passes channel 1 and then wraps round to channel 5, the last
        // one.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        waitPlaying(5);
        assertEquals("last wraps to first", "Arts Channel", text(R.id.channel_name));
        // From channel 5, a left swipe wraps on to News 24 and a right swipe wraps back to Arts
        // Channel.
        swipe(400, 200, -300);
        assertEquals("a swipe to the left goes on", "News 24", text(R.id.channel_name));
        swipe(100, 200, 300);
        assertEquals("a swipe to the right goes back", "Arts Channel", text(R.id.channel_name));
        tap();
        // Recall returns to the channel played before, and lastchannel is stored as "1".
        click(R.id.recall);
        assertEquals("News 24", text(R.id.channel_name));
        assertEquals("1", prefs().getString("lastchannel", null));
    }

    @Test
    public void aNumberTunesItsChannelAfterTwoSecondsOrOnOk() throws Exception {
        start("lastchannel", "1");
        waitPlaying(1);
        keys("10");
        assertEquals("10", text(R.id.gotochannelnumber));
        // At 1900 ms the typed 10 has not been tuned yet; at 2000 ms the channel numbered 10,
        // which is channel 5, plays and the entry box hides.
        later(1900);
        assertEquals("News 24", text(R.id.channel_name));
        later(100);
        waitPlaying(5);
        assertFalse(shown(R.id.gotochannelnumber));

        keys("2");
        // OK tunes the typed number at once, without the two-second wait.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitPlaying(2);
    }

    @Test
    public void aNumberWithNoChannelSaysSoAndStaysOnTheChannel() throws Exception {
        start("lastchannel", "1");
        waitPlaying(1);
        keys("7");
        later(2000);
        // No channel has number 7, so a toast is shown, the entry is cleared and News 24 keeps
        // playing.
        assertEquals("Channel not found", lastToast());
        assertFalse(shown(R.id.gotochannelnumber));
        assertEquals("News 24", text(R.id.channel_name));
        keys("2");
        later(2000);
        waitPlaying(2);
        assertTrue("entry works again", requests("/live/2/index.m3u8") == 1);
    }
}
