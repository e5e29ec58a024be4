/*
 * Runs the speed-test dialog from Settings, then Information, against a local speed-test server
 * whose test point the API returns from getspeedtest.php. One test waits until the upload bar
 * reaches 100 and then checks the server name, address and figures. The other swaps the API answer
 * for an empty body and then for an unreachable point, and a finally block restores the default
 * answer for the tests after it.
 */
package com.braralin.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braralin.R;
import com.braralin.stubs.ApiServer;
import com.braralin.stubs.SpeedTestServer;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Settings, Information, Speed test: against the speed-test server stand-in on 127.0.0.1. */
public class SpeedTestTest extends LiveCase {
    /** Settings, Information, then its Speed test entry. */
    private void openSpeedTest() throws Exception {
        start();
        openMenu();
        clickRow(R.id.mainmenu, 5);
        clickRow(R.id.settingsMenu, 5);
        clickRow(R.id.informationSettingsMenu, 1);
    }

    /**
     * Reads a TextView that lives inside the dialog rather than in the player activity.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** getspeedtest.php answers this body. */
    private void speedTestAnswers(final String body) {
        // The handler returns the same body for every call until another route replaces it.
        servers.api.route("getspeedtest.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                return body;
            }
        });
    }

    @Test
    public void itMeasuresPingJitterDownloadAndUploadAgainstTheServer() throws Exception {
        openSpeedTest();
        final Dialog dialog = dialogWith("Speed test");
        // The upload runs last, so its bar at 100 means the whole run is over and the download bar
        // should be at 100 too.
        idleUntil("the upload's end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ProgressBar) dialog.findViewById(R.id.ulProgress)).getProgress() == 100;
            }
        });
        assertEquals("Test Server", text(dialog, R.id.serverName));
        assertEquals("127.0.0.1", text(dialog, R.id.ipInfo));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.dlProgress)).getProgress());
        for (int id : new int[]{R.id.dlText, R.id.ulText, R.id.pingText}) {
            // Each figure must parse as a number greater than zero; text that is not a number
            // makes parseDouble throw, which fails the test.
            assertTrue(text(dialog, id), Double.parseDouble(text(dialog, id)) > 0);
        }
        // An empty fail_text means that no error was reported during the run.
        assertEquals("", text(dialog, R.id.fail_text));
    }

    @Test
    public void anEmptyAnswerFailsToStartAndAnUnreachableServerSaysSo() throws Exception {
        try {
            // With an empty answer, the dialog says "Failed to start" instead of opening the speed
            // test.
            speedTestAnswers("");
            openSpeedTest();
            dialogWith("Failed to start");

            // Port 1 on the loopback address is taken to have no listener, so the run must end
            // with "Server not reachable".
            speedTestAnswers(SpeedTestServer.testPointJson("http://127.0.0.1:1"));
            // The information panel is still open, so the entry is clicked again without calling
            // openSpeedTest.
            clickRow(R.id.informationSettingsMenu, 1);
            final Dialog dialog = dialogWith("Speed test");
            idleUntil("the failure text", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return text(dialog, R.id.fail_text).equals("Server not reachable");
                }
            });
        } finally {
            speedTestAnswers(SpeedTestServer.testPointJson(servers.speedTest.url()));
        }
    }
}
