/*
 * Holds a mutable pair of an app's icon bitmap and its display name, set in the constructor and
 * changed through setters.
 */
package com.braralin;

import android.graphics.Bitmap;

public class appInfo {

    private Bitmap mIcon;
    private String mName;

    public appInfo(Bitmap icon, String name) {
        mIcon = icon;
        mName = name;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public String getName() {
        return mName;
    }

    public void setIcon(Bitmap icon) {
        mIcon = icon;
    }

    public void setName(String name) {
        mName = name;
    }
}
