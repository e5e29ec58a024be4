// Stand-in for ExoPlayer 2.5's AspectRatioFrameLayout (not served by any registry): only the members this app calls.
// The modes are 0 fit, 1 fixed width, 2 fixed height, 3 fill; the app names only FILL.
package com.google.android.exoplayer2.ui;

public final class AspectRatioFrameLayout {

    public static final int RESIZE_MODE_FILL = 3;

    /**
     * Not a view here, unlike ExoPlayer's FrameLayout subclass.
     */
    private AspectRatioFrameLayout() {
    }
}
