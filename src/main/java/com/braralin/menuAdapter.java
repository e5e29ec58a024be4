package com.braralin;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The main menu's rows, one title each; the row's text turns amber when it is selected (remote)
 * or pressed (touch).
 */
public class menuAdapter extends ArrayAdapter<String> {
    public menuAdapter(Context context, String[] titles) {
        super(context, R.layout.row_menu_layout, titles);
    }
}
