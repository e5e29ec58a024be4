package com.braralin.gauge;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.TextView;

// SKELETON: to be written
public class GaugeService extends Service {
    public static void setTextViewToModify(TextView view) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
