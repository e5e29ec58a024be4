// Stand-in for the speed-test server that getspeedtest.php names: download (garbage.php), upload
// and ping (empty.php) and the client's IP (getIP.php), over HTTP on 127.0.0.1.
package com.braralin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeedTestServer {

    private static final String BACKEND = "speedtest/backend/";
    private static final int MB = 1024 * 1024;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final byte[] garbage = new byte[MB];

    /** port 0 takes any free port */
    public SpeedTestServer(int port) throws IOException {
        new Random().nextBytes(garbage);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        // ckSize megabytes of random bytes (default 4)
        server.createContext("/" + BACKEND + "garbage.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String query = ex.getRequestURI().getQuery();
                int chunks = 4;
                if (query != null) {
                    for (String param : query.split("&")) {
                        if (param.startsWith("ckSize=")) {
                            chunks = Integer.parseInt(param.substring(7));
                        }
                    }
                }
                try {
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, (long) chunks * MB);
                    OutputStream out = ex.getResponseBody();
                    for (int i = 0; i < chunks; i++) {
                        out.write(garbage);
                    }
                    out.close();
                } catch (IOException e) {
                    // the client stops reading when its time is up
                } finally {
                    ex.close();
                }
            }
        });
        // reads and discards the body, answers empty
        server.createContext("/" + BACKEND + "empty.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    InputStream in = ex.getRequestBody();
                    byte[] buf = new byte[64 * 1024];
                    while (in.read(buf) != -1) {
                    }
                    ex.sendResponseHeaders(200, -1);
                } catch (IOException e) {
                    // the client stops sending when its time is up
                } finally {
                    ex.close();
                }
            }
        });
        // the client's IP as plain text
        server.createContext("/" + BACKEND + "getIP.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = ex.getRemoteAddress().getAddress().getHostAddress().getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** "http://127.0.0.1:<port>", no trailing slash */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The test point that getspeedtest.php answers for a speed-test server at serverUrl. */
    public static String testPointJson(String serverUrl) {
        return "{\"name\":\"Test Server\",\"server\":\"" + serverUrl + "\","
                + "\"dlURL\":\"" + BACKEND + "garbage.php\",\"ulURL\":\"" + BACKEND + "empty.php\","
                + "\"pingURL\":\"" + BACKEND + "empty.php\",\"getIpURL\":\"" + BACKEND + "getIP.php\"}";
    }
}
