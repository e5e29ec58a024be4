/*
 * Opens a finished download through an ACTION_VIEW intent that carries the download's MIME type,
 * then unregisters itself and closes the SplashScreen it was given.
 */
package com.braralin;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class DownloadCompleteReceiver extends BroadcastReceiver {

    /**
     * All four fields must be set before the receiver is registered, since onReceive reads each
     * one.
     */
    long downloadId;
    DownloadManager downloadManager;
    Uri uri;
    SplashScreen screen;

    @Override
    public void onReceive(Context ctxt, Intent intent) {

        Intent intentInstall = new Intent(Intent.ACTION_VIEW);
        intentInstall.setDataAndType(uri, downloadManager.getMimeTypeForDownloadedFile(
                downloadId));
        intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        screen.startActivity(intentInstall);
        screen.unregisterReceiver(this);
        screen.finish();


    }
}
