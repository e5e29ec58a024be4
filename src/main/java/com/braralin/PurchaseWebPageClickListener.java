/*
 * Dialog click handler that forwards to screen's openPurchaseWebPage; screen must be set
 * beforehand.
 */
package com.braralin;

import android.content.DialogInterface;

class PurchaseWebPageClickListener implements DialogInterface.OnClickListener{
    SplashScreen screen;
    @Override
    public void onClick(DialogInterface dialog, int i) {
        screen.openPurchaseWebPage();
    }
}
