// Stand-in for the speed-test library (not served by any registry), with only the members this
// app calls. It measures for real over HTTP against the server that the test point names.
package com.braralin.speedtest;

import com.braralin.speedtest.config.SpeedtestConfig;
import com.braralin.speedtest.config.TelemetryConfig;
import com.braralin.speedtest.serverSelector.TestPoint;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class Speedtest {

    public interface ServerSelectedHandler {
        void onServerSelected(TestPoint server);
    }

    // Called on the test's own thread.
    public interface SpeedtestHandler {
        void onCriticalFailure(String error);

        void onTestIDReceived(String id, String shareURL);

        void onDownloadUpdate(double dl, double progress);

        void onUploadUpdate(double ul, double progress);

        void onPingJitterUpdate(double ping, double jitter, double progress);

        void onIPInfoUpdate(String ipInfo);

        void onEnd();
    }

    private static final int TIMEOUT_MS = 5000;
    private static final long REPORT_MS = 200;
    // megabytes asked of the download endpoint per request (its ckSize parameter)
    private static final int DL_CHUNKS = 100;
    private static final int UL_SIZE = 4 * 1024 * 1024;
    private static final int SELECT_PINGS = 3;

    private final ArrayList<TestPoint> points = new ArrayList<TestPoint>();
    private SpeedtestConfig config = new SpeedtestConfig(new JSONObject());
    private TestPoint selected;
    private volatile boolean aborted;

    public void setSpeedtestConfig(SpeedtestConfig config) {
        this.config = config;
    }

    // No telemetry in this stand-in.
    public void setTelemetryConfig(TelemetryConfig config) {
    }

    public void addTestPoints(TestPoint[] testPoints) {
        points.addAll(Arrays.asList(testPoints));
    }

    public TestPoint[] getTestPoints() {
        return points.toArray(new TestPoint[0]);
    }

    public void setSelectedServer(TestPoint server) {
        selected = server;
    }

    /**
     * Pings every test point (best of a few requests; -1 if it can't be reached) and hands the one
     * with the lowest ping to the handler, or null if none answered. Runs on the caller's thread.
     */
    public void selectServer(ServerSelectedHandler handler) {
        TestPoint best = null;
        for (TestPoint point : points) {
            double ping = -1;
            try {
                for (int i = 0; i < SELECT_PINGS; i++) {
                    double p = ping(point.getPingURL());
                    if (ping == -1 || p < ping) {
                        ping = p;
                    }
                }
            } catch (IOException e) {
                ping = -1;
            }
            point.setPing(ping);
            if (ping != -1 && (best == null || ping < best.getPing())) {
                best = point;
            }
        }
        handler.onServerSelected(best);
    }

    /**
     * Runs ping/jitter, client IP, download and upload against the selected server on a new
     * thread, then onEnd. A failed request ends the test with onCriticalFailure.
     */
    public void start(final SpeedtestHandler handler) {
        new Thread() {
            @Override
            public void run() {
                try {
                    pingJitter(handler);
                    if (!aborted) {
                        handler.onIPInfoUpdate(readText(selected.getGetIpURL()));
                    }
                    transfer(handler, false);
                    transfer(handler, true);
                    if (!aborted) {
                        handler.onEnd();
                    }
                } catch (IOException e) {
                    if (!aborted) {
                        handler.onCriticalFailure(e.toString());
                    }
                }
            }
        }.start();
    }

    public void abort() {
        aborted = true;
    }

    // ping: mean time of the requests; jitter: mean difference between consecutive ones (ms)
    private void pingJitter(SpeedtestHandler handler) throws IOException {
        int count = config.getPingCount();
        double sum = 0;
        double jitterSum = 0;
        double last = 0;
        for (int i = 0; i < count && !aborted; i++) {
            double p = ping(selected.getPingURL());
            sum += p;
            if (i > 0) {
                jitterSum += Math.abs(p - last);
            }
            last = p;
            handler.onPingJitterUpdate(sum / (i + 1), i > 0 ? jitterSum / i : 0, (i + 1) / (double) count);
        }
    }

    // Downloads (or uploads) for the configured time, request after request, reporting Mbps.
    private void transfer(SpeedtestHandler handler, boolean upload) throws IOException {
        String url = upload ? selected.getUlURL() : selected.getDlURL() + "?ckSize=" + DL_CHUNKS;
        long duration = (long) ((upload ? config.getUlTime() : config.getDlTime()) * 1000);
        byte[] buf = new byte[64 * 1024];
        new Random().nextBytes(buf);
        long begin = System.currentTimeMillis();
        long elapsed = 0;
        long nextReport = REPORT_MS;
        long bytes = 0;
        while (!aborted && elapsed < duration) {
            HttpURLConnection c = open(url);
            try {
                InputStream in = null;
                OutputStream out = null;
                long left = UL_SIZE;
                if (upload) {
                    c.setDoOutput(true);
                    c.setFixedLengthStreamingMode(UL_SIZE);
                    out = c.getOutputStream();
                } else {
                    in = c.getInputStream();
                }
                while (true) {
                    int n;
                    if (upload) {
                        if (left == 0) {
                            break;
                        }
                        n = (int) Math.min(buf.length, left);
                        out.write(buf, 0, n);
                        left -= n;
                    } else {
                        n = in.read(buf);
                        if (n == -1) {
                            break;
                        }
                    }
                    bytes += n;
                    elapsed = System.currentTimeMillis() - begin;
                    if (aborted || elapsed >= duration) {
                        break;
                    }
                    if (elapsed >= nextReport) {
                        report(handler, upload, mbps(bytes, elapsed), elapsed / (double) duration);
                        nextReport += REPORT_MS;
                    }
                }
                if (upload && left == 0) {
                    out.close();
                    drain(c.getInputStream());
                }
            } finally {
                c.disconnect();
            }
        }
        if (!aborted) {
            report(handler, upload, mbps(bytes, elapsed), 1);
        }
    }

    private static void report(SpeedtestHandler handler, boolean upload, double mbps, double progress) {
        if (upload) {
            handler.onUploadUpdate(mbps, progress);
        } else {
            handler.onDownloadUpdate(mbps, progress);
        }
    }

    private static double mbps(long bytes, long millis) {
        return bytes * 8 / 1e6 / (millis / 1000.0);
    }

    // time of one request to url, in ms
    private static double ping(String url) throws IOException {
        long t0 = System.nanoTime();
        HttpURLConnection c = open(url);
        drain(c.getInputStream());
        return (System.nanoTime() - t0) / 1e6;
    }

    private static String readText(String url) throws IOException {
        InputStream in = open(url).getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            text.write(buf, 0, n);
        }
        in.close();
        return text.toString("UTF-8").trim();
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buf = new byte[1024];
        while (in.read(buf) != -1) {
        }
        in.close();
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        c.setUseCaches(false);
        return c;
    }
}
