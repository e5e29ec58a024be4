// Stand-in for ExoPlayer 2.5's SimpleExoPlayerView (not served by any registry): only the members this app calls.
// The stand-in player decodes no video and has no controller, so the view is a black frame.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout {

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Reads no player attributes from attrs, unlike ExoPlayer's view.
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
    }

    /** No video output to attach. */
    public void setPlayer(SimpleExoPlayer player) {
    }

    /** No video surface to lay out. */
    public void setResizeMode(int resizeMode) {
    }

    /** No controller to hide. */
    public void hideController() {
    }
}
