/*
 * Routes of the API server stand-in for VOD (the real server can't be had): sections, home images,
 * genres, a genre's or year's items in pages, a series' details, seasons and episodes, an artist's
 * songs, the section login (authenticate.php) and the VOD playlists "vod/<id>/index.m3u8", all from
 * data/vod.json. A section's "items" hold each item with what only the server keeps: "genre" ids,
 * a series' "detail" and "seasons" (with their "episodes"), an artist's "songs".
 */
package com.braralin.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;

final class VodApi {
    /** What a card of a list holds: the item without the server's own keys. */
    private static JsonObject card(JsonObject item, String section) {
        JsonObject card = item.deepCopy();
        card.remove("genre");
        card.remove("detail");
        card.remove("seasons");
        card.remove("songs");
        card.addProperty("section", section);
        return card;
    }

    private static JsonArray sections(ApiServer api) {
        return api.object("vod").getAsJsonArray("sections");
    }

    private static JsonObject section(ApiServer api, String name) {
        for (JsonElement section : sections(api)) {
            if (section.getAsJsonObject().get("section").getAsString().equals(name)) return section.getAsJsonObject();
        }
        return null;
    }

    /** The item (movie, series, artist) of that id, with its section's name under "section". */
    private static JsonObject item(ApiServer api, long id) {
        for (JsonElement section : sections(api)) {
            for (JsonElement item : section.getAsJsonObject().getAsJsonArray("items")) {
                if (item.getAsJsonObject().get("id").getAsLong() == id) {
                    JsonObject found = item.getAsJsonObject();
                    found.add("section", section.getAsJsonObject().get("section"));
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether anything in the data (item, episode, song) plays from vod/<id>/. */
    private static boolean playable(JsonElement element, String id) {
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) if (playable(child, id)) return true;
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("stream") && object.get("id").getAsString().equals(id)) return true;
            for (String key : object.keySet()) if (playable(object.get(key), id)) return true;
        }
        return false;
    }

    private static JsonObject firstOfBody(ApiServer.Call call) {
        return call.bodyJson().getAsJsonArray().get(0).getAsJsonObject();
    }

    static void register(final ApiServer api) {
        api.route("getsections.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                JsonArray answer = new JsonArray();
                for (JsonElement element : sections(api)) {
                    JsonObject section = element.getAsJsonObject();
                    JsonObject model = new JsonObject();
                    for (String key : new String[]{"section", "type", "title", "more", "hasHome", "hasAll", "hasYear", "hasSearch", "logo"}) {
                        model.add(key, section.get(key));
                    }
                    JsonArray result = new JsonArray();
                    JsonArray items = section.getAsJsonArray("items");
                    for (int i = 0; i < items.size() && i < 10; i++) {
                        result.add(card(items.get(i).getAsJsonObject(), section.get("section").getAsString()));
                    }
                    model.add("result", result);
                    answer.add(model);
                }
                return answer;
            }
        });
        api.route("gethomeimages.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                // none for My list, which the app asks for too
                JsonObject section = section(api, firstOfBody(call).get("section").getAsString());
                return section == null ? new JsonArray() : section.get("home");
            }
        });
        api.route("getgenres.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                JsonObject section = section(api, firstOfBody(call).get("section").getAsString());
                return section == null ? null : section.get("genres");
            }
        });
        api.route("getitems.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                JsonObject request = firstOfBody(call);
                JsonArray answer = new JsonArray();
                if (request.has("serieID")) {
                    // a season's episodes
                    JsonObject serie = item(api, request.get("serieID").getAsLong());
                    if (serie == null || !serie.has("seasons")) return null;
                    for (JsonElement season : serie.getAsJsonArray("seasons")) {
                        if (season.getAsJsonObject().get("season").getAsInt() == request.get("season").getAsInt()) {
                            return season.getAsJsonObject().get("episodes");
                        }
                    }
                    return null;
                }
                if ("music".equals(request.has("type") ? request.get("type").getAsString() : null)) {
                    // an artist's songs
                    JsonObject artist = item(api, request.get("id").getAsLong());
                    return artist == null ? null : artist.get("songs");
                }
                // a genre's items: 9999 all, a year from 1900 to this year, else a genre id; paged when limit is given
                String name = request.get("section").getAsString();
                JsonObject section = section(api, name);
                if (section == null) return null;
                int genre = request.get("id").getAsInt();
                boolean year = genre >= 1900 && genre <= Calendar.getInstance().get(Calendar.YEAR);
                JsonArray matching = new JsonArray();
                for (JsonElement element : section.getAsJsonArray("items")) {
                    JsonObject item = element.getAsJsonObject();
                    if (genre == 9999
                            || (year && item.has("Year") && item.get("Year").getAsString().equals(String.valueOf(genre)))
                            || (!year && item.getAsJsonArray("genre").contains(request.get("id")))) {
                        matching.add(card(item, name));
                    }
                }
                int offset = request.has("offset") ? request.get("offset").getAsInt() : 0;
                int limit = request.has("limit") ? request.get("limit").getAsInt() : matching.size();
                for (int i = offset; i < matching.size() && i < offset + limit; i++) answer.add(matching.get(i));
                return answer;
            }
        });
        api.route("getserie.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                JsonObject serie = item(api, firstOfBody(call).get("id").getAsLong());
                if (serie == null) return null;
                JsonObject answer = card(serie, serie.get("section").getAsString());
                for (String key : serie.getAsJsonObject("detail").keySet()) answer.add(key, serie.getAsJsonObject("detail").get(key));
                return answer;
            }
        });
        api.route("getseasons.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                JsonObject serie = item(api, firstOfBody(call).get("id").getAsLong());
                if (serie == null || !serie.has("seasons")) return null;
                JsonArray answer = new JsonArray();
                for (JsonElement element : serie.getAsJsonArray("seasons")) {
                    JsonObject season = new JsonObject();
                    season.add("season", element.getAsJsonObject().get("season"));
                    season.add("title", element.getAsJsonObject().get("title"));
                    season.add("serieID", serie.get("id"));
                    answer.add(season);
                }
                return answer;
            }
        });
        api.route("authenticate.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                // a section with "auth" wants its user and password; the others let everyone in
                JsonObject request = call.bodyJson().getAsJsonObject();
                JsonObject section = section(api, request.get("section").getAsString());
                JsonObject answer = new JsonObject();
                JsonObject auth = section == null ? null : section.getAsJsonObject("auth");
                if (auth == null || (auth.get("username").equals(request.get("username")) && auth.get("password").equals(request.get("password")))) {
                    answer.addProperty("response", 1);
                } else {
                    answer.addProperty("response", 0);
                    answer.add("message", auth.get("message"));
                }
                return answer;
            }
        });
        api.prefix("/vod/", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                // a VOD media playlist of one minute for each stream the data names
                String[] parts = call.path.split("/");
                if (parts.length != 4 || !parts[3].equals("index.m3u8") || !playable(api.data("vod"), parts[2])) return null;
                StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n");
                for (int i = 0; i < 6; i++) playlist.append("#EXTINF:10.0,\nsegment").append(i).append(".ts\n");
                playlist.append("#EXT-X-ENDLIST\n");
                return playlist.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            }
        });
    }
}
