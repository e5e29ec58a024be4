/*
 * Covers timeshift on catch-up channels through the seek bar and its arrows, plus the EPG dialog.
 * A left arrow followed by OK requests a timeshift_rel playlist, with one press giving -60, and
 * going back to live requests index.m3u8 again. minuteBack bundles the waits and taps these tests
 * repeat, and the EPG tests read rows straight from the dialog's list adapter.
 */
package com.braralin.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.braralin.R;
import com.braralin.objects.ChannelEPG;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Timeshift on catch-up channels, and the full EPG dialog. */
public class TimeshiftTest extends LiveCase {
    @Test
    public void theSeekArrowsPlayAMinuteBackThenLiveAgain() throws Exception {
        start("lastchannel", "1");
        waitPlaying(1);
        SeekBar bar = view(R.id.seekBar);
        assertTrue(shown(R.id.seekBar));
        // The bar's maximum depends on the channel: 1440 here, and 2160 on the extended catch-up
        // channel reached further down.
        assertEquals(1440, bar.getMax());
        // Time is let pass for the channel info to hide, so that the tap brings up the seek
        // arrows.
        later(5000);
        tap();
        assertTrue(shown(R.id.seek_arrow_left) && shown(R.id.seek_arrow_ok));
        click(R.id.seek_arrow_left);
        // The left arrow only shows a "Catch-up hh:mm" target, and nothing is requested until OK
        // is pressed.
        assertTrue(text(R.id.seek_text), text(R.id.seek_text).matches("Catch-up \\d\\d:\\d\\d"));
        click(R.id.seek_arrow_ok);
        final String shifted = "/live/1/timeshift_rel-60.m3u8?ignore_gaps=true&token=1234&chid=1&uid=" + UID;
        until("the timeshift playlist", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return requests(shifted) == 1 && !shown(R.id.loading_bar);
            }
        });
        // The right arrow first offers "Go to live", and OK then returns to the live playlist,
        // whose second request is counted below.
        click(R.id.seek_arrow_right);
        assertEquals("Go to live", text(R.id.seek_text));
        click(R.id.seek_arrow_ok);
        assertEquals("Live", text(R.id.seek_text));
        waitPlaying(1);
        assertEquals(2, requests("/live/1/index.m3u8"));

        // UP zaps to channel 2, whose bar grows to 2160; entering 10 tunes the channel numbered
        // 10, where the seek bar is hidden.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("extended catch-up", 2160, bar.getMax());
        keys("10");
        later(2000);
        assertFalse(shown(R.id.seekBar));
    }

    @Test
    public void aZapFromTimeshiftGoesLiveAndTheBarHides() throws Exception {
        start("lastchannel", "1");
        waitPlaying(1);
        minuteBack();
        waitRequest("/live/1/timeshift_rel-60.m3u8");
        // to the channel with extended catch-up: its live end isn't where the bar of the other ends
        key(KeyEvent.KEYCODE_DPAD_UP);
        waitPlaying(2);
        // A zap always lands on live, so the bar of the new channel reads Live even though the old
        // one was shifted.
        assertEquals("Live", text(R.id.seek_text));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until("the player ready", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shown(R.id.loading_bar);
            }
        });
        // OK on a bar that reads Live must not request any timeshift playlist for channel 2.
        assertEquals("OK on the bar that reads Live: no offset left", 0, requests("/live/2/timeshift_rel-"));

        minuteBack();
        waitRequest("/live/2/timeshift_rel-60.m3u8");
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        waitPlaying(1);
        later(6000);
        assertFalse("hidden as after any zap", shown(R.id.channelInfo));
    }

    @Test
    public void aSearchThatReordersTheListStillShiftsThePlayingChannel() throws Exception {
        start("lastchannel", "1");
        waitPlaying(1);
        later(5000);
        // OK opens the lists, and the focus is set on the bouquet list so that its row 1 can be
        // chosen.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(player).setCurrentFocus(view(R.id.bqtlist));
        clickRow(R.id.bqtlist, 1);
        EditText search = view(R.id.search_chlist);
        // Filtering by "a" puts Cinema One first, so row 0 plays channel 2; filtering by "n" then
        // moves News 24 into row 0.
        search.setText("a");
        clickRow(R.id.chlist, 0);
        waitPlaying(2);
        search.setText("n");
        assertEquals("News 24|Cinema One|Arts Channel|", rows(R.id.chlist));
        key(KeyEvent.KEYCODE_BACK);
        minuteBack();
        waitRequest("/live/2/timeshift_rel-60.m3u8");
        // The shift uses the channel that is playing, not whichever one now fills its old row, so
        // channel 1 gets no timeshift request.
        assertEquals(0, requests("/live/1/timeshift_rel-"));
    }

    /** A minute back by the seek arrows, and the info bar's time out. */
    private void minuteBack() {
        later(5000);
        tap();
        click(R.id.seek_arrow_left);
        click(R.id.seek_arrow_ok);
        later(6000);
    }

    @Test
    public void theEpgDialogListsDaysAndProgrammesAndShowsADescriptionOnTap() throws Exception {
        start("lastchannel", "1");
        waitPlaying(1);
        click(R.id.epgButton);
        final Dialog dialog = dialogWith("Electronic Program Guide");
        final ListView list = dialog.findViewById(R.id.channelepglist);
        // The list is shown only after getchannelepg.php has answered, so the test polls its
        // visibility.
        until("the EPG list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(requests("/getchannelepg.php?chid=1") == 1);
        ChannelEPG first = (ChannelEPG) list.getAdapter().getItem(0);
        // Row 0 is a day header of type 1: its title is the day and its name view is gone, while
        // row 1 is a programme whose description is shown once it is clicked.
        assertEquals(1, first.getType());
        View header = list.getAdapter().getView(0, null, list);
        assertEquals(first.getDay(), text(header, R.id.title));
        assertEquals(View.GONE, header.findViewById(R.id.name).getVisibility());
        View programme = list.getAdapter().getView(1, null, list);
        assertEquals("Yesterday's Headlines", text(programme, R.id.name));
        programme.performClick();
        assertEquals(View.VISIBLE, programme.findViewById(R.id.description).getVisibility());
        assertEquals("The news of the day before.", text(programme, R.id.description));
        assertFalse(dialog.findViewById(R.id.loadingChannelEpgProgressBar).isShown());
    }

    @Test
    public void aChannelWithNoEpgRowsSaysSoAndAnErrorAnswerFailsToLoad() throws Exception {
        // Without rows for channel 1, the dialog says there is no EPG data; it is dismissed so
        // that the next lookup finds the error dialog instead.
        servers.api.object("live").getAsJsonObject("epg").remove("1");
        start("lastchannel", "1");
        waitPlaying(1);
        click(R.id.epgButton);
        dialogWith("There is no EPG data currently for this channel").dismiss();

        // A 500 answer from getchannelepg.php gives "Failed to load EPG" rather than the
        // empty-data message.
        servers.api.fail("getchannelepg.php", 500);
        click(R.id.epgButton);
        dialogWith("Failed to load EPG");
    }
}
