// Stand-in for the speed-test library's test settings (the library is not served by any
// registry), with only the members this app calls and those Speedtest reads.
package com.braralin.speedtest.config;

import org.json.JSONObject;

public class SpeedtestConfig {

    // Optional keys: "dlTime" and "ulTime" in seconds, "pingCount" requests. The app passes "{}".
    private final double dlTime;
    private final double ulTime;
    private final int pingCount;

    public SpeedtestConfig(JSONObject json) {
        dlTime = json.optDouble("dlTime", 3);
        ulTime = json.optDouble("ulTime", 3);
        pingCount = json.optInt("pingCount", 10);
    }

    public double getDlTime() {
        return dlTime;
    }

    public double getUlTime() {
        return ulTime;
    }

    public int getPingCount() {
        return pingCount;
    }
}
