/*
 * Feeds two FCM pushes through OneSignal's receiver and runs the notification extender service
 * that each one starts, then checks what the notification manager posted. Only the push with
 * notify set to true may appear, coloured red. receive builds the push extras and drives the whole
 * path for one push, returning once the service has stopped itself and started nothing further.
 */
package com.braralin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.braralin.AppCase;
import com.braralin.OSNotificationDisable;
import com.onesignal.GcmBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.Callable;

public class PushNotificationTest extends AppCase {

    @Test
    public void notifyTrueIsShownInRedAndTheRestSuppressed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The push with notify false must be suppressed by the extender; the push with notify true
        // must be posted.
        receive(app, "off", false);
        receive(app, "on", true);

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("on", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // 0xFFFF0000 is opaque red in ARGB.
        assertEquals(0xFFFF0000, shown.get(0).color);
    }

    /** An FCM push as OneSignal's receiver gets it; the Intent it starts is run by the extender service. */
    private static void receive(Application app, String alert, Boolean notify) throws Exception {
        Intent fcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Each push gets its own "i" value built from its alert, and notify is nested under "a"
        // only when it is given.
        JSONObject custom = new JSONObject().put("i", "push-" + alert);
        if (notify != null) custom.put("a", new JSONObject().put("notify", notify));
        fcm.putExtra("custom", custom.toString());
        fcm.putExtra("alert", alert);
        // high priority: the SDK starts the extender service (else it enqueues a JobScheduler job)
        fcm.putExtra("pri", "10");
        new GcmBroadcastReceiver().onReceive(app, fcm);

        // The receiver's only checked effect is to start OSNotificationDisable with the work
        // Intent.
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(OSNotificationDisable.class.getName(), work.getComponent().getClassName());
        final ServiceController<OSNotificationDisable> service =
                Robolectric.buildService(OSNotificationDisable.class, work).create().startCommand(0, 1);
        idleUntil("the extender to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service.get()).isStoppedBySelf();
            }
        });
        // Nothing else may be started, so each push is handled by that single service run.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
