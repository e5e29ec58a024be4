package com.braralin.gauge;

import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.Locale;

/**
 * While it runs, shows each second in the view it was given the bandwidth this app receives (or
 * the whole device, where the per-app count is not supported), measured by TrafficStats.
 */
public class GaugeService extends Service {
    private static TextView textViewToModify;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastBytes = -1;
    private long lastTime;

    private final Runnable measure = new Runnable() {
        @Override
        public void run() {
            long bytes = TrafficStats.getUidRxBytes(Process.myUid());
            if (bytes == TrafficStats.UNSUPPORTED) {
                bytes = TrafficStats.getTotalRxBytes();
            }
            long now = SystemClock.elapsedRealtime();
            // The first tick only sets the baseline. A counter that went down, or no time passing,
            // shows nothing for that tick.
            if (lastBytes >= 0 && bytes >= lastBytes && now > lastTime && textViewToModify != null) {
                // For example, 250000 bytes in 1000 ms gives 250000*8*1000/1000 = 2000000 bits/s,
                // shown as "2.0 Mbps".
                textViewToModify.setText(format((bytes - lastBytes) * 8 * 1000 / (now - lastTime)));
            }
            lastBytes = bytes;
            lastTime = now;
            // The tick reposts itself until removeCallbacks. The real gap is measured, so a late
            // tick still gives the right rate.
            handler.postDelayed(this, 1000);
        }
    };

    /** The view that shows the figure; the player hands it over before it starts the service. */
    public static void setTextViewToModify(TextView view) {
        textViewToModify = view;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without this, a repeat start would run two loops. Resetting lastBytes makes the next
        // tick a fresh baseline.
        handler.removeCallbacks(measure);
        lastBytes = -1;
        handler.post(measure);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(measure);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Bits per second as "1.2 Mbps" from one megabit on, else as "350 kbps". */
    static String format(long bitsPerSecond) {
        // For example, 999999 is shown as "999 kbps" and 1240000 as "1.2 Mbps".
        if (bitsPerSecond >= 1000000) {
            return String.format(Locale.US, "%.1f Mbps", bitsPerSecond / 1000000.0);
        }
        return (bitsPerSecond / 1000) + " kbps";
    }
}
