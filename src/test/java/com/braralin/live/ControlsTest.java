/*
 * Checks the video-quality and audio-track pickers against the track selector's overrides, and the
 * overlay buttons: pause, volume, touch lock, picture-in-picture and cast. override reads the
 * selector's private overrides map by reflection and reports the override for a renderer's current
 * track groups as "group/track". items joins an AlertDialog's list items into one string, with a
 * bar after each. Each test starts channel 1, waits until it plays, and then acts through the
 * LiveCase helpers.
 */
package com.braralin.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.braralin.R;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The quality and audio pickers, and the buttons a tap shows. */
public class ControlsTest extends LiveCase {
    /** The override set on the player's track selector for the renderer's current tracks (the stand-in keeps it private). */
    private String override(int renderer) {
        // Both fields are read by name with Robolectric's ReflectionHelpers, so renaming either
        // field in the selector makes this helper fail.
        MappingTrackSelector selector = ReflectionHelpers.getField(player, "trackSelector");
        Map<Integer, Map<TrackGroupArray, MappingTrackSelector.SelectionOverride>> all = ReflectionHelpers.getField(selector, "selectionOverrides");
        // The map is keyed by renderer index and then by that renderer's current TrackGroupArray.
        // With no override set, a lookup gives null and a NullPointerException follows.
        MappingTrackSelector.SelectionOverride chosen = all.get(renderer).get(selector.getCurrentMappedTrackInfo().getTrackGroups(renderer));
        // Only the first selected track is reported; group 0 with track 2 reads "0/2".
        return chosen.groupIndex + "/" + chosen.tracks[0];
    }

    private static String items(Dialog dialog) {
        StringBuilder items = new StringBuilder();
        // A bar follows each item, so three items end with a trailing bar and an empty list gives
        // "".
        for (CharSequence item : shadowOf((AlertDialog) dialog).getItems()) items.append(item).append('|');
        return items.toString();
    }

    @Test
    public void theDefaultQualityIsTakenAndThePickersOverrideIt() throws Exception {
        // userDefaultRes is stored as an int. With 360p, 576p and 720p offered, track 1 (576p) is
        // the highest under 600 lines, so the override reads "0/1".
        start("lastchannel", "1", "userDefaultRes", 600);
        waitPlaying(1);
        assertEquals("the highest under 600 lines", "0/1", override(0));
        // Renderer 1 is the one the audio picker changes; it starts on track 0 of group 0.
        assertEquals("0/0", override(1));
        click(R.id.QualityButton);
        Dialog quality = dialogWith("Video quality");
        assertEquals("360p|576p|720p|", items(quality));
        // Item 2 is 720p, which is track 2 of group 0.
        chooseItem(quality, 2);
        assertEquals("0/2", override(0));
        click(R.id.MultiAudioButton);
        Dialog audio = dialogWith("Audio track");
        assertEquals("English (en)|Français (fr)|", items(audio));
        chooseItem(audio, 1);
        // French sits in its own group, so item 1 moves the override to group 1, track 0.
        assertEquals("1/0", override(1));
    }

    @Test
    public void pauseVolumeTouchLockPictureInPictureAndCast() throws Exception {
        start("lastchannel", "1");
        waitPlaying(1);
        later(5000);
        // The earlier five seconds let the start-up bar hide, so this tap brings the controls up
        // fresh.
        tap();
        ImageView pause = view(R.id.pause_player);
        click(R.id.pause_player);
        // getCreatedFromResId tells which resource built the drawable: the icon is play while
        // paused and pause while playing.
        assertEquals(R.drawable.play, shadowOf(pause.getDrawable()).getCreatedFromResId());
        click(R.id.pause_player);
        assertEquals(R.drawable.pause, shadowOf(pause.getDrawable()).getCreatedFromResId());
        // The period key also toggles pause, and playerStatus shows while it is paused.
        key(KeyEvent.KEYCODE_PERIOD);
        assertTrue("the pause key", shown(R.id.playerStatus));
        key(KeyEvent.KEYCODE_PERIOD);
        assertFalse(shown(R.id.playerStatus));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starts at 5 so one step down can be seen as 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        click(R.id.volumeLow);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.volumeHigh);
        // Back at 5, the label is the volume as an integer percentage of the stream maximum. For
        // example, a maximum of 15 gives 500 / 15 = 33%.
        assertEquals(500 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "%", text(R.id.volumeLevel));

        click(R.id.lock);
        // A 300 px leftward swipe from (400, 200) changes channel when unlocked, so News 24 still
        // showing proves the lock held.
        swipe(400, 200, -300);
        assertEquals("a locked screen ignores swipes", "News 24", text(R.id.channel_name));
        assertTrue(shown(R.id.lock));
        click(R.id.lock);
        swipe(400, 200, -300);
        // Unlocked, the same swipe moves on to Cinema One.
        assertEquals("Cinema One", text(R.id.channel_name));

        click(R.id.pip);
        assertTrue(player.isInPictureInPictureMode());
        click(R.id.castButton);
        // The cast intent names no component, so nextStarted returns its action.
        assertEquals("android.settings.CAST_SETTINGS", nextStarted());
    }
}
