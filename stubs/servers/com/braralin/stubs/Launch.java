/*
 * The start command's host: starts the stand-in servers, points the app's settings at them, and
 * launches SplashScreen under Robolectric as Android's launcher would (the package's MAIN/LAUNCHER
 * intent). It runs the main looper until the screen settles, prints what the screen shows (dialog
 * title, message, items and buttons; toasts) and writes a screenshot PNG.
 *   build/netns.sh mvn -o -q -B test -Dtest=Launch [-Dlaunch.language=en] [-Dlaunch.account=1001] [-Dlaunch.png=path]
 * launch.language and launch.account stand for a language and an account code chosen on an earlier
 * start (stored in the app's preferences as the splash stores them).
 */
package com.braralin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braralin.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private static final long SETTLE_MS = 3000;
    private static final long LIMIT_MS = 30000;

    @Test
    public void start() throws Exception {
        // as on a device: Retrofit hands its callbacks to the main thread
        System.setProperty("java.vm.name", "Dalvik");
        StubServers servers = StubServers.start();
        System.out.println("API server stand-in: " + servers.api.url());

        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor prefs = app.getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE).edit();
        if (System.getProperty("launch.language") != null) prefs.putString("app_language", System.getProperty("launch.language"));
        if (System.getProperty("launch.account") != null) prefs.putString("account_hash", System.getProperty("launch.account"));
        prefs.commit();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        String screen = settle(activity);
        System.out.println("=== " + activityClass.getSimpleName() + " ===");
        System.out.println(screen);
        File png = new File(System.getProperty("launch.png", "target/launch.png"));
        screenshot(activity, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Runs the main looper until what the screen shows stops changing; returns that text. */
    private static String settle(Activity activity) throws InterruptedException {
        long start = System.currentTimeMillis();
        String shown = "";
        long since = start;
        while (System.currentTimeMillis() - start < LIMIT_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String now = describe(activity);
            if (!now.equals(shown)) {
                shown = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > SETTLE_MS) {
                break;
            }
            Thread.sleep(50);
        }
        return shown;
    }

    private static String describe(Activity activity) {
        StringBuilder text = new StringBuilder();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("Dialog:\n");
            texts(dialog.getWindow().getDecorView(), text);
        } else {
            text.append("Screen:\n");
            texts(activity.getWindow().getDecorView(), text);
        }
        if (ShadowToast.shownToastCount() > 0) {
            text.append("Toast (latest of ").append(ShadowToast.shownToastCount()).append("): ")
                    .append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        if (activity.isFinishing()) text.append("(the screen has finished)\n");
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), text);
        }
    }

    /** The activity's window with the shown dialog's window drawn over its centre. */
    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = 1280;
        int height = 720;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            window.measure(View.MeasureSpec.makeMeasureSpec(width * 2 / 3, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            canvas.save();
            canvas.translate((width - window.getMeasuredWidth()) / 2f, (height - window.getMeasuredHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
