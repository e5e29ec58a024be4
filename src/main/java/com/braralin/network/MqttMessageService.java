package com.braralin.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.braralin.PlayerActivity;

// SKELETON: to be written
public class MqttMessageService extends Service {
    public static void setContext(Context context) {
    }

    public static void setActivity(PlayerActivity activity) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
