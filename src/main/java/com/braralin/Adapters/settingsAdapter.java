package com.braralin.Adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.braralin.R;

/**
 * The rows of a settings list, one title each; the row's text turns amber when it is selected
 * (remote) or pressed (touch).
 */
public class settingsAdapter extends ArrayAdapter<String> {
    /**
     * row_settings_layout must be a lone TextView, since ArrayAdapter sets each title into it.
     */
    public settingsAdapter(Context context, String[] titles) {
        super(context, R.layout.row_settings_layout, titles);
    }
}
