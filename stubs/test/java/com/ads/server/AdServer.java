/*
 * Stand-in for the ad server, which is not rebuilt: the JDK's HTTP server on this machine's loopback address.
 * It serves the bytes it is given at a path (404 elsewhere) and records every request's path, in order,
 * for the tests and the example.
 */
package com.ads.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdServer {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(path);
                requests.notifyAll();
            }
            byte[] body = bodies.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null)
                    out.write(body);
            }
        });
        server.start();
    }

    public void serve(String path, byte[] body) {
        bodies.put(path, body);
    }

    public String url(String path) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + path;
    }

    /** Waits up to five seconds for at least count requests, and returns all received so far, in order. */
    public List<String> awaitRequests(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        synchronized (requests) {
            while (requests.size() < count && System.currentTimeMillis() < end)
                requests.wait(Math.max(1, end - System.currentTimeMillis()));
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
