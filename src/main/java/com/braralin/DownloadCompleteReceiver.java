/*
 * Turns a broadcast into a view intent for the downloaded file, typed by DownloadManager's MIME
 * type for downloadId, then unregisters itself from activity and closes that activity.
 */
package com.braralin;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DownloadCompleteReceiver extends BroadcastReceiver  {
    DownloadManager downloadManager;
    long downloadId;
    Uri uri;
    PlayerActivity activity;
    /**
     * All four fields must be set before the receiver is registered, since none of them is checked
     * here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        promptInstall.setDataAndType(uri, downloadManager.getMimeTypeForDownloadedFile(downloadId));
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(promptInstall);
        activity.unregisterReceiver(this);
        activity.finish();
    }
}
