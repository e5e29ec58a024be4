package com.braralin.Adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

// SKELETON: to be written
public class settingsAdapter extends ArrayAdapter<String> {
    public settingsAdapter(Context context, String[] titles) {
        super(context, android.R.layout.simple_list_item_1, titles);
    }
}
