// Stand-in for the speed-test library's telemetry settings (the library is not served by any
// registry), with only the members this app calls. The app passes "{}" (no telemetry) and this
// stand-in sends none, so onTestIDReceived is never called.
package com.braralin.speedtest.config;

import org.json.JSONObject;

public class TelemetryConfig {

    public TelemetryConfig(JSONObject json) {
    }
}
