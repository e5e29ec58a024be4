/*
 * Starts the stand-in servers on 127.0.0.1 (once per JVM) and points the app's settings at them:
 * PlayerActivity.clientapiURL (API server), ntpURL (NTP) and MQTT_BROKER_URL (MQTT broker).
 */
package com.braralin.stubs;

import com.braralin.PlayerActivity;

import java.io.File;
import java.io.IOException;

public final class StubServers {
    private static StubServers instance;

    public final ApiServer api;
    public final SpeedTestServer speedTest;
    public final NtpServer ntp;
    public final MqttBroker mqtt;

    private StubServers() throws IOException {
        api = new ApiServer(new File("stubs/servers/data"), 0);
        speedTest = new SpeedTestServer(0);
        ntp = new NtpServer(123);
        mqtt = new MqttBroker();
        api.route("getspeedtest.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                return SpeedTestServer.testPointJson(speedTest.url());
            }
        });
        api.start();
        speedTest.start();
        ntp.start();
    }

    /** The servers, started on the first call; the app's settings point at them after each call. */
    public static synchronized StubServers start() throws IOException {
        if (instance == null) {
            instance = new StubServers();
        }
        PlayerActivity.clientapiURL = instance.api.url();
        PlayerActivity.ntpURL = "127.0.0.1";
        PlayerActivity.MQTT_BROKER_URL = instance.mqtt.url();
        return instance;
    }

    /** Back to the shipped data and settings, for the next test. */
    public void reset() {
        api.reset();
        SplashApi.reset();
        ntp.setOffsetMillis(0);
    }
}
