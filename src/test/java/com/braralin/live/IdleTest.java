/*
 * Exercises the idle auto-stop by moving the main looper's clock. With user_idle_time 0, the
 * 15-minute setting per the message at 177, a countdown message appears once 15 minutes pass.
 * Playback then stops and the idleStop preference is set, and a tap clears the flag and requests
 * the stream again. The other tests check that the pause button cannot resume from a stop, that a
 * key during the countdown cancels it, and that an idleStop left set at start-up holds playback
 * until a key.
 */
package com.braralin.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.braralin.R;

import org.junit.Test;

/** The idle auto-stop: its countdown, and resuming by touch or key. */
public class IdleTest extends LiveCase {
    @Test
    public void afterTheChosenIdleTimeItCountsDownStopsAndATouchResumes() throws Exception {
        start("lastchannel", "1", "user_idle_time", 0);
        waitPlaying(1);
        // 600 s is short of the 900 s idle time; the 320 s added next make 920 s, which is inside
        // the countdown.
        later(600000);
        assertFalse("15 minutes are not up", shown(R.id.idlemessage));
        later(320000);
        assertTrue(shown(R.id.idlemessage));
        assertTrue(text(R.id.idlemessage), text(R.id.idlemessage).matches("Stopping in \\d+ seconds\\.\nPress any key to cancel\\."));
        // A further 30 s runs the countdown out to the stop.
        later(30000);
        assertEquals("Stopped after inactivity.\nTouch or press any key to resume.", text(R.id.idlemessage));
        assertTrue(prefs().getBoolean("idleStop", false));
        tap();
        assertFalse(shown(R.id.idlemessage));
        assertFalse(prefs().getBoolean("idleStop", true));
        waitPlaying(1);
        // Resuming requests the playlist again, so the request count is two.
        assertEquals(2, requests("/live/1/index.m3u8"));
    }

    @Test
    public void thePlayButtonLeftOnScreenAfterAnIdleStopDoesNothing() throws Exception {
        start("lastchannel", "1", "user_idle_time", 0);
        waitPlaying(1);
        later(5000);
        tap();
        click(R.id.pause_player);
        // Paused from the start, 950 s still reaches the stop, so pausing does not hold the idle
        // timer off.
        later(950000);
        assertEquals("Stopped after inactivity.\nTouch or press any key to resume.", text(R.id.idlemessage));
        assertTrue("the controls stay while paused", shown(R.id.pause_player));
        click(R.id.pause_player);
        assertTrue(shown(R.id.idlemessage));
    }

    @Test
    public void aKeyDuringTheCountdownCancelsIt() throws Exception {
        start("lastchannel", "1", "user_idle_time", 0);
        waitPlaying(1);
        later(920000);
        assertTrue(shown(R.id.idlemessage));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse(shown(R.id.idlemessage));
        // A minute more would have ended the countdown, yet neither the message nor the stop flag
        // appears.
        later(60000);
        assertFalse(shown(R.id.idlemessage) || prefs().getBoolean("idleStop", false));
    }

    @Test
    public void aStopLeftByTheLastSessionWaitsForAKey() throws Exception {
        // A stop saved by the previous session: the player starts stopped and requests no /live/
        // URL.
        start("lastchannel", "1", "idleStop", true);
        assertEquals("Stopped after inactivity\nPress any key to resume.", text(R.id.idlemessage));
        assertEquals(0, requests("/live/"));
        // Any key resumes; here it is a digit.
        key(KeyEvent.KEYCODE_5);
        waitPlaying(1);
        assertFalse(shown(R.id.idlemessage));
    }
}
