/*
 * Stand-in server, on loopback, for the servers the app reaches and that can't be had here: the
 * app's API (under /api/), the hash service (under /tub/) and the converter (under /rec/).
 * It hands out hashes and checks them on fetch, answers every lookup from the id in the request,
 * and serves the files whose addresses it hands out. The start command runs it.
 */
package com.brivobex.music.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class StubServer {

    private final HttpServer server;
    private final Set<String> hashes = Collections.synchronizedSet(new HashSet<>());

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server's address, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String[] parts = path.split("/");
        String last = parts[parts.length - 1];
        if (path.equals("/tub/hash")) {
            String hash = UUID.randomUUID().toString().replace("-", "");
            hashes.add(hash);
            send(exchange, 200, "text/plain", "h=" + hash);
        } else if (path.equals("/rec/fetch")) {
            String id = param(param(query, "v").split("\\?", 2)[1], "v");
            if (hashes.remove(param(query, "h"))) {
                send(exchange, 200, "application/json", lookup("//127.0.0.1:" + server.getAddress().getPort() + "/files/" + id + ".mp3", id));
            } else {
                send(exchange, 403, "application/json", "{\"status\":\"forbidden\"}");
            }
        } else if (path.equals("/rec/")) {
            String id = param(param(query, "v").split("\\?", 2)[1], "v");
            send(exchange, 200, "text/html", "<html><body><a href=\"/files/" + id + ".mp3\" download>MP3 indir</a></body></html>");
        } else if (path.startsWith("/api/data/") || path.startsWith("/api/listen/")) {
            send(exchange, 200, "application/json", lookup(url() + "files/" + last + ".mp3", last));
        } else if (path.startsWith("/api/options/")) {
            send(exchange, 200, "application/json", "{\"options\":[{\"id\":\"18\",\"label\":\"360p\"},{\"id\":\"22\",\"label\":\"720p\"}]}");
        } else if (path.startsWith("/files/") || path.startsWith("/api/video/")) {
            send(exchange, 200, path.startsWith("/files/") ? "audio/mpeg" : "video/mp4", path.repeat(64));
        } else {
            send(exchange, 404, "text/plain", "bulunamadı");
        }
    }

    /** An id's file: its address and a length in seconds that follows from the id. */
    private static String lookup(String url, String id) {
        return "{\"status\":\"ok\",\"url\":\"" + url + "\",\"length\":\"" + (120 + Math.floorMod(id.hashCode(), 240)) + "\"}";
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
