/*
 * Stand-in for the IPTV API server that the app reaches at PlayerActivity.clientapiURL (the real one
 * can't be had). It answers on 127.0.0.1 from the data files in stubs/servers/data; each feature adds
 * its routes (SplashApi, LiveApi, VodApi, CatchupApi, SlaveApi), and /img/ serves the images there.
 */
package com.braralin.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ApiServer {
    /** One route's answer: a String or byte[] as it is, a Response, null for 404, anything else as JSON. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** A request as a route sees it. */
    public static final class Call {
        public final String path;
        public final Map<String, String> query;
        public final HttpExchange exchange;
        private final byte[] body;

        Call(String path, Map<String, String> query, HttpExchange exchange, byte[] body) {
            this.path = path;
            this.query = query;
            this.exchange = exchange;
            this.body = body;
        }

        public String param(String name) {
            return query.get(name);
        }

        /** The account that the app sends with each call (ac), or null. */
        public String account() {
            return query.get("ac");
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JsonElement bodyJson() {
            return JsonParser.parseString(bodyText());
        }
    }

    /** An answer with its own status and content type. */
    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public static final Gson GSON = new Gson();

    private final File dataDir;
    private final HttpServer server;
    private final Map<String, Handler> routes = new HashMap<>();
    private final List<Map.Entry<String, Handler>> prefixRoutes = new ArrayList<>();
    private final Map<String, JsonElement> data = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public ApiServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        prefix("/img/", new Handler() {
            @Override
            public Object handle(Call call) throws IOException {
                return file("img/" + call.path.substring("/img/".length()));
            }
        });
        SplashApi.register(this);
        LiveApi.register(this);
        VodApi.register(this);
        CatchupApi.register(this);
        SlaveApi.register(this);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL that the app's clientapiURL takes, with its trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** A handler for the paths under a prefix; several may share one, the first answer that isn't null wins. */
    public void prefix(String prefix, Handler handler) {
        prefixRoutes.add(new AbstractMap.SimpleEntry<>(prefix, handler));
    }

    /**
     * The data file name.json, parsed once and then kept (and changed) in memory; "{base}" in it
     * stands for this server's URL.
     */
    public synchronized JsonElement data(String name) {
        JsonElement element = data.get(name);
        if (element == null) {
            try {
                String text = new String(Files.readAllBytes(new File(dataDir, name + ".json").toPath()), StandardCharsets.UTF_8);
                element = JsonParser.parseString(text.replace("{base}", url()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            data.put(name, element);
        }
        return element;
    }

    public JsonObject object(String name) {
        return data(name).getAsJsonObject();
    }

    /** Back to the data files as shipped, with no requests logged and no failures. */
    public synchronized void reset() {
        data.clear();
        requests.clear();
        failures.clear();
    }

    /** Until the next reset, the route answers this status with a body that isn't JSON; null: as usual again. */
    public synchronized void fail(String path, Integer status) {
        if (status == null) failures.remove(path);
        else failures.put(path, status);
    }

    /** Each request so far, as path?query. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** A file under the data folder, or null when there is none. */
    public byte[] file(String relative) throws IOException {
        File file = new File(dataDir, relative);
        if (relative.contains("..") || !file.isFile()) return null;
        return Files.readAllBytes(file.toPath());
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            requests.add(path + (rawQuery == null ? "" : "?" + rawQuery));
            byte[] body = readAll(exchange.getRequestBody());
            Call call = new Call(path, parseQuery(rawQuery), exchange, body);
            Handler handler = routes.get(path.substring(1));
            Integer failure;
            synchronized (this) {
                failure = failures.get(path.substring(1));
            }
            Object answer = failure != null ? new Response(failure, "text/plain", "failed".getBytes(StandardCharsets.UTF_8))
                    : handler == null ? null : handler.handle(call);
            for (Map.Entry<String, Handler> entry : prefixRoutes) {
                if (answer == null && path.startsWith(entry.getKey())) answer = entry.getValue().handle(call);
            }
            Response response;
            if (answer == null) {
                response = new Response(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof Response) {
                response = (Response) answer;
            } else if (answer instanceof byte[]) {
                response = new Response(200, contentType(path), (byte[]) answer);
            } else if (answer instanceof String) {
                response = new Response(200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
            } else {
                response = new Response(200, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (path.endsWith(".mp4")) return "video/mp4";
        if (path.endsWith(".ts")) return "video/mp2t";
        return "application/octet-stream";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                query.put(key, value);
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
