package com.dralalin.stubs;

import com.dralalin.bean.Update;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 升级服务器替身 (stand-in for the firmware update server at the SDK's fixed URL, which cannot be
 * reached here). An HttpServer on 127.0.0.1 that serves a folder of firmware files named like
 * V50_1.0.3.bin: a POST to /PosUpdateVersion/posServlet answers the URL-encoded JSON of Update for
 * the newest file, a GET of /firmware/NAME sends that file, 404 for one it does not hold.
 * A run points the SDK at it with the JVM's http.proxyHost / http.proxyPort.
 */
public class UpdateServerStub {
    private final HttpServer server;
    private final File folder;

    public UpdateServerStub(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/PosUpdateVersion/posServlet", this::version);
        server.createContext("/firmware/", this::firmware);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void version(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String newest = null;
        for (String name : folder.list()) {
            if (newest == null || number(name) > number(newest)) {
                newest = name;
            }
        }
        Update update = new Update();
        update.setSdkPosVersion(newest.substring(newest.indexOf('_') + 1, newest.lastIndexOf('.')));
        update.setSdkPosUrl("http://" + exchange.getRequestHeaders().getFirst("Host") + "/firmware/" + newest);
        reply(exchange, 200, URLEncoder.encode(new Gson().toJson(update), "UTF-8").getBytes(StandardCharsets.UTF_8));
    }

    private static long number(String name) {
        return Long.parseLong(name.substring(name.indexOf('_') + 1, name.lastIndexOf('.')).replace(".", ""));
    }

    private void firmware(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/firmware/".length()));
        if (file.isFile()) {
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
