/*
 * Routes of the API server stand-in for live TV, from data/live.json: the channels,
 * bouquets and EPG, logout.php, and each channel's streams under /live/<id>/ — the HLS master
 * playlist index.m3u8 (a variant per height, an audio rendition per language), the timeshift
 * playlist timeshift_rel-<seconds>.m3u8 of catch-up channels, the media playlists and segments, and
 * a non-HLS channel's stream. The index, timeshift and non-HLS streams want the token (a known
 * account) and the channel's chid. EPG times are offsets in the data; the answers give epoch
 * seconds around the time of the request.
 */
package com.braralin.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LiveApi {
    private static final Pattern STREAM = Pattern.compile("/live/(\\d+)/([^/]+)");
    private static final Pattern TIMESHIFT = Pattern.compile("timeshift_rel-(\\d+)\\.m3u8");
    private static final Pattern MEDIA = Pattern.compile("(\\d+|audio-[a-z]+)\\.m3u8");
    private static final Pattern SEGMENT = Pattern.compile("(\\d+|audio-[a-z]+)-(\\d+)\\.ts");
    private static final int SEGMENT_SECONDS = 6;

    private LiveApi() {
    }

    static void register(final ApiServer api) {
        api.route("getchannels.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                return api.object("live").get("channels");
            }
        });
        api.route("getbouquets.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                return api.object("live").get("bouquets");
            }
        });
        api.route("getepg.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                JsonArray answer = new JsonArray();
                long now = System.currentTimeMillis() / 1000;
                JsonObject epg = api.object("live").getAsJsonObject("epg");
                for (String channel : epg.keySet()) {
                    for (JsonElement element : epg.getAsJsonArray(channel)) {
                        JsonObject row = element.getAsJsonObject();
                        JsonObject item = new JsonObject();
                        item.addProperty("epgChannelID", Integer.parseInt(channel));
                        item.addProperty("epgStart", String.valueOf(now + row.get("from").getAsLong()));
                        item.addProperty("epgEnd", String.valueOf(now + row.get("to").getAsLong()));
                        item.addProperty("epgProgram", row.get("title").getAsString());
                        answer.add(item);
                    }
                }
                return answer;
            }
        });
        api.route("getchannelepg.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                return channelEpg(api, call.param("chid"));
            }
        });
        api.route("logout.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                return 1;
            }
        });
        api.prefix("/live/", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                return stream(api, call);
            }
        });
    }

    /** The channel's programmes by start time, each day's led by a header row (type 1). */
    private static JsonArray channelEpg(ApiServer api, String chid) {
        JsonArray answer = new JsonArray();
        JsonObject epg = api.object("live").getAsJsonObject("epg");
        if (chid == null || !epg.has(chid)) return answer;
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : epg.getAsJsonArray(chid)) rows.add(element.getAsJsonObject());
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(a.get("from").getAsLong(), b.get("from").getAsLong());
            }
        });
        long now = System.currentTimeMillis() / 1000;
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE d MMMM", Locale.ENGLISH);
        String lastDay = null;
        for (JsonObject row : rows) {
            long start = now + row.get("from").getAsLong();
            String day = dayFormat.format(new Date(start * 1000));
            if (!day.equals(lastDay)) {
                JsonObject header = new JsonObject();
                header.addProperty("type", 1);
                header.addProperty("day", day);
                answer.add(header);
                lastDay = day;
            }
            JsonObject programme = new JsonObject();
            programme.addProperty("type", 0);
            programme.addProperty("start", String.valueOf(start));
            programme.addProperty("end", String.valueOf(now + row.get("to").getAsLong()));
            programme.addProperty("title", row.get("title").getAsString());
            programme.addProperty("description", row.get("description").getAsString());
            answer.add(programme);
        }
        return answer;
    }

    /** A file of a channel's folder, or null for the files that are not live TV's (catch-up archives). */
    private static Object stream(ApiServer api, ApiServer.Call call) {
        Matcher path = STREAM.matcher(call.path);
        if (!path.matches()) return null;
        JsonObject channel = channel(api, path.group(1));
        if (channel == null) return null;
        String name = path.group(2);
        String stream = channel.get("Stream").getAsString();
        Matcher timeshift = TIMESHIFT.matcher(name);
        Matcher media = MEDIA.matcher(name);
        Matcher segment = SEGMENT.matcher(name);
        if (name.equals("index.m3u8") && channel.get("Type").getAsString().equals("HLS")) {
            return allowed(api, call, channel) ? playlist(master(api, "")) : forbidden();
        } else if (timeshift.matches()) {
            if (!channel.get("CatchUp").getAsBoolean()) return null;
            long seconds = Long.parseLong(timeshift.group(1));
            // the catch-up window: 24 hours, 36 with extended catch-up (the app's seek bar in minutes)
            long window = (channel.get("ExtendedCatchUp").getAsBoolean() ? 2160 : 1440) * 60L;
            if (seconds == 0 || seconds > window) return null;
            return allowed(api, call, channel) ? playlist(master(api, "?shift=" + seconds)) : forbidden();
        } else if (media.matches()) {
            String shift = call.param("shift");
            return playlist(mediaPlaylist(media.group(1), shift == null ? 0 : Long.parseLong(shift)));
        } else if (segment.matches()) {
            return segment();
        } else if (stream.endsWith("/" + name) && !channel.get("Type").getAsString().equals("HLS")) {
            return allowed(api, call, channel) ? segment() : forbidden();
        }
        return null;
    }

    /** The token is a known account and chid names this channel. */
    private static boolean allowed(ApiServer api, ApiServer.Call call, JsonObject channel) {
        return SplashApi.account(api, call.param("token")) != null
                && channel.get("ID").getAsString().equals(call.param("chid"));
    }

    private static ApiServer.Response forbidden() {
        return new ApiServer.Response(403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
    }

    private static ApiServer.Response playlist(String text) {
        return new ApiServer.Response(200, "application/vnd.apple.mpegurl", text.getBytes(StandardCharsets.UTF_8));
    }

    static String master(ApiServer api, String query) {
        JsonObject live = api.object("live");
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        for (JsonElement element : live.getAsJsonArray("renditions")) {
            JsonObject rendition = element.getAsJsonObject();
            String language = rendition.get("language").getAsString();
            text.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",NAME=\"").append(rendition.get("name").getAsString())
                    .append("\",LANGUAGE=\"").append(language).append("\",URI=\"audio-").append(language).append(".m3u8").append(query).append("\"\n");
        }
        for (JsonElement element : live.getAsJsonArray("heights")) {
            int height = element.getAsInt();
            text.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(height * 4000).append(",RESOLUTION=").append(height * 16 / 9)
                    .append('x').append(height).append(",AUDIO=\"audio\"\n").append(height).append(".m3u8").append(query).append('\n');
        }
        return text.toString();
    }

    /** A live window of three segments, ending shift seconds before now. */
    private static String mediaPlaylist(String name, long shift) {
        long sequence = (System.currentTimeMillis() / 1000 - shift) / SEGMENT_SECONDS - 3;
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
        for (long i = sequence; i < sequence + 3; i++) {
            text.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(name).append('-').append(i).append(".ts\n");
        }
        return text.toString();
    }

    /** MPEG-TS null packets (PID 0x1FFF): a valid stream with nothing in it. */
    private static byte[] segment() {
        // Every segment and every non-HLS stream gets the same 1504 bytes (8 packets of 188), with
        // no programme tables and no audio or video, so players receive no picture or sound,
        // whereas a live channel's stream carries its programme. The bytes are the same for any
        // channel, segment number or shift.
        byte[] body = new byte[188 * 8];
        for (int offset = 0; offset < body.length; offset += 188) {
            body[offset] = 0x47;
            body[offset + 1] = 0x1F;
            body[offset + 2] = (byte) 0xFF;
            body[offset + 3] = 0x10;
            for (int i = 4; i < 188; i++) body[offset + i] = (byte) 0xFF;
        }
        return body;
    }

    static JsonObject channel(ApiServer api, String id) {
        for (JsonElement element : api.object("live").getAsJsonArray("channels")) {
            if (element.getAsJsonObject().get("ID").getAsString().equals(id)) return element.getAsJsonObject();
        }
        return null;
    }
}
