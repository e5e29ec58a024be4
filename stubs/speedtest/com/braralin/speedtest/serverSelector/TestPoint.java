// Stand-in for the speed-test library's test point (the library is not served by any registry),
// with only the members this app calls and those Speedtest needs.
package com.braralin.speedtest.serverSelector;

import org.json.JSONException;
import org.json.JSONObject;

public class TestPoint {

    private final String name;
    private final String dlURL;
    private final String ulURL;
    private final String pingURL;
    private final String getIpURL;
    // -1 until a ping succeeds, and for a server that can't be reached
    private double ping = -1;

    // "server" is the base ("http://host:port", no trailing slash); the other URLs are relative to it.
    public TestPoint(JSONObject json) throws JSONException {
        name = json.getString("name");
        String server = json.getString("server") + "/";
        dlURL = server + json.getString("dlURL");
        ulURL = server + json.getString("ulURL");
        pingURL = server + json.getString("pingURL");
        getIpURL = server + json.getString("getIpURL");
    }

    public String getName() {
        return name;
    }

    public double getPing() {
        return ping;
    }

    public void setPing(double ping) {
        this.ping = ping;
    }

    public String getDlURL() {
        return dlURL;
    }

    public String getUlURL() {
        return ulURL;
    }

    public String getPingURL() {
        return pingURL;
    }

    public String getGetIpURL() {
        return getIpURL;
    }
}
