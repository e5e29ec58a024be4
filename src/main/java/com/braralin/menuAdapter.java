package com.braralin;

import android.content.Context;
import android.widget.ArrayAdapter;

// SKELETON: to be written
public class menuAdapter extends ArrayAdapter<String> {
    public menuAdapter(Context context, String[] titles) {
        super(context, android.R.layout.simple_list_item_1, titles);
    }
}
