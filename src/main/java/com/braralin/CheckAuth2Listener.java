/*
 * Dialog click handler that calls checkAuth2 on screen, which must be set before any click.
 */
package com.braralin;

import android.content.DialogInterface;

class CheckAuth2Listener implements DialogInterface.OnClickListener{

    SplashScreen screen;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        screen.checkAuth2();
    }
}
