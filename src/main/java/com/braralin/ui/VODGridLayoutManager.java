package com.braralin.ui;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

// SKELETON: to be written
public class VODGridLayoutManager extends GridLayoutManager {
    public VODGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public VODGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
