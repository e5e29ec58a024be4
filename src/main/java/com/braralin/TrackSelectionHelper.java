package com.braralin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * The quality and audio pickers: a dialog that lists one renderer's tracks and fixes the chosen
 * one as that renderer's selection override.
 */
public class TrackSelectionHelper {
    private final MappingTrackSelector selector;

    /** The factory for adaptive selections is not used: a choice is always one fixed track. */
    public TrackSelectionHelper(MappingTrackSelector selector, TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.selector = selector;
    }

    /**
     * The override is kept per renderer and these track groups, so a new choice replaces the
     * previous one.
     */
    public void showSelectionDialog(Activity activity, CharSequence title, MappingTrackSelector.MappedTrackInfo trackInfo, final int rendererIndex) {
        final TrackGroupArray groups = trackInfo.getTrackGroups(rendererIndex);
        // Every track of every group, as {group, track}, in the order of the labels.
        final List<int[]> tracks = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int group = 0; group < groups.length; group++) {
            for (int track = 0; track < groups.get(group).length; track++) {
                tracks.add(new int[]{group, track});
                // number is the track's 1-based place in the list, since tracks.size() is read
                // after the add.
                labels.add(label(groups.get(group).getFormat(track), tracks.size()));
            }
        }
        // Tapping a row both dismisses the dialog and applies the choice.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setTitle(title);
        builder.setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped label, and labels and tracks were filled in the
                // same order.
                int[] chosen = tracks.get(which);
                selector.setSelectionOverride(rendererIndex, groups,
                        new MappingTrackSelector.SelectionOverride(new FixedTrackSelection.Factory(), chosen[0], chosen[1]));
            }
        });
        builder.show();
    }

    /** Video by its height ("720p"), audio by its name and language, else its bitrate or its place in the list. */
    private static String label(Format format, int number) {
        // Height is checked first, so a video format is labelled by its height even when it has an
        // id.
        if (format.height != Format.NO_VALUE) {
            return format.height + "p";
        }
        if (format.id != null) {
            return format.language == null ? format.id : format.id + " (" + format.language + ")";
        }
        if (format.language != null) {
            return format.language;
        }
        // For example, 128999 bps becomes "128 kbps", because integer division drops the
        // remainder.
        return format.bitrate != Format.NO_VALUE ? (format.bitrate / 1000) + " kbps" : String.valueOf(number);
    }
}
