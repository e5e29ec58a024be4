/*
 * Stand-in for the catch-up and mosaic part of the IPTV API server (the real one can't be had):
 * getcatchupchannels.php (the channels of data/catchup.json that keep an archive), getmosaicchannels.php
 * (all of them), and each archived channel's recordings under /live/<id>/: archive-<start>-<dur>.m3u8, an
 * HLS media playlist of the window in 10 s segments (named, not served: the player stand-in reads no
 * media), and archive-<start>-<dur>.mp4, the window as one small file. The archive keeps the last 30 days
 * and answers only the catch-up user agent, "catchup/<account>/<uid>". The live playlists of these
 * channels are LiveApi's master playlists.
 */
package com.braralin.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CatchupApi {
    private static final Pattern ARCHIVE = Pattern.compile("/live/(\\d+)/archive-(\\d+)-(\\d+)\\.(m3u8|mp4)");
    private static final Pattern USER_AGENT = Pattern.compile("catchup/[^/]+/.+");
    private static final Pattern LIVE = Pattern.compile("/live/(\\d+)/(index|timeshift_rel-\\d+)\\.m3u8");
    private static final long KEPT_SECONDS = 30L * 24 * 3600;
    private static final int SEGMENT_SECONDS = 10;

    private CatchupApi() {
    }

    static void register(final ApiServer api) {
        api.route("getcatchupchannels.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                return channels(api, true);
            }
        });
        api.route("getmosaicchannels.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                return channels(api, false);
            }
        });
        api.prefix("/live/", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                return archive(api, call);
            }
        });
        // The live playlists of these channels, which the mosaic plays with its user agent (no token).
        api.prefix("/live/", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                Matcher m = LIVE.matcher(call.path);
                if (!m.matches() || channel(api, m.group(1), false) == null) return null;
                String shift = m.group(2).startsWith("timeshift_rel-") ? "?shift=" + m.group(2).substring("timeshift_rel-".length()) : "";
                return LiveApi.master(api, shift).getBytes(StandardCharsets.UTF_8);
            }
        });
    }

    /** The channels of the data (null, a 404, when it lists none); with archiveOnly those that keep an archive. */
    private static JsonArray channels(ApiServer api, boolean archiveOnly) {
        JsonElement channels = api.object("catchup").get("channels");
        if (channels == null) return null;
        JsonArray answer = new JsonArray();
        for (JsonElement channel : channels.getAsJsonArray()) {
            if (!archiveOnly || channel.getAsJsonObject().get("CatchUp").getAsBoolean()) answer.add(channel);
        }
        return answer;
    }

    private static JsonObject channel(ApiServer api, String id, boolean archiveOnly) {
        JsonArray channels = channels(api, archiveOnly);
        if (channels == null) return null;
        for (JsonElement channel : channels) {
            if (channel.getAsJsonObject().get("ID").getAsString().equals(id)) return channel.getAsJsonObject();
        }
        return null;
    }

    private static Object archive(ApiServer api, ApiServer.Call call) {
        Matcher m = ARCHIVE.matcher(call.path);
        if (!m.matches()) return null;
        long start = Long.parseLong(m.group(2));
        long duration = Long.parseLong(m.group(3));
        long now = new Date().getTime() / 1000;
        if (channel(api, m.group(1), true) == null || duration <= 0 || start + duration > now || start < now - KEPT_SECONDS) {
            return new ApiServer.Response(404, "text/plain", "no recording".getBytes(StandardCharsets.UTF_8));
        }
        String agent = call.exchange.getRequestHeaders().getFirst("User-Agent");
        if (agent == null || !USER_AGENT.matcher(agent).matches()) {
            return new ApiServer.Response(403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
        }
        return m.group(4).equals("m3u8") ? playlist(start, duration) : mp4(start, duration);
    }

    private static byte[] playlist(long start, long duration) {
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (long t = 0; t < duration; t += SEGMENT_SECONDS) {
            long length = Math.min(SEGMENT_SECONDS, duration - t);
            text.append("#EXTINF:").append(length).append(".0,\narchive-").append(start + t).append('-').append(length).append(".ts\n");
        }
        return text.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** An ftyp box and an mdat box of 2 bytes a second of the window (no real media): the same window, the same bytes. */
    private static byte[] mp4(long start, long duration) {
        byte[] ftyp = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};
        int mdat = (int) (8 + duration * 2);
        ByteBuffer file = ByteBuffer.allocate(ftyp.length + mdat);
        file.put(ftyp).putInt(mdat).put("mdat".getBytes(StandardCharsets.US_ASCII));
        Random bytes = new Random(start);
        while (file.hasRemaining()) file.put((byte) bytes.nextInt());
        return file.array();
    }
}
