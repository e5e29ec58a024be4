package com.braralin.ui;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * The grid of the VOD screens (ListPagerActivity's genre strip and item grid, VODSearchActivity's
 * grid): a GridLayoutManager with the two constructors they call.
 */
public class VODGridLayoutManager extends GridLayoutManager {
    /**
     * A vertical grid with spanCount columns.
     */
    public VODGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * For a horizontal grid, spanCount counts rows instead of columns.
     */
    public VODGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
