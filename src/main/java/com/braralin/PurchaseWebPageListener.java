/*
 * Dialog click handler that opens the purchase web page through screen, which must be set first.
 */
package com.braralin;

import android.content.DialogInterface;

class PurchaseWebPageListener implements DialogInterface.OnClickListener{

    SplashScreen screen;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        screen.openPurchaseWebPage();
    }
}
