/*
 * Stand-in for the ad server (an ad service: it is not rebuilt here). It listens on 127.0.0.1 on the
 * port it is given, prints every report it receives (path and query) and answers it, and serves the
 * files of stubs/media (the sample ad's images, and any video or download file put there).
 * Start from the project folder: java stubs/com/valdanor/stub/StubAdServer.java 8765
 */
package com.valdanor.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StubAdServer {

    private final HttpServer server;
    private final List<String> reports = new CopyOnWriteArrayList<>();

    public StubAdServer(int port, File media) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/report", exchange -> {
            String report = exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery();
            System.out.println("report " + report);
            reports.add(report);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.createContext("/", exchange -> {
            File file = new File(media, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<String> getReports() {
        return reports;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubAdServer server = new StubAdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765, new File("stubs/media"));
        System.out.println("stub ad server on 127.0.0.1:" + server.getPort());
    }
}
