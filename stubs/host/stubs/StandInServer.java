// Stand-in for the game's servers on port 80 of this machine: the in-app config (strings link and
// linkPn), the purchase validation (linkVal) and the house ad of http://ads.example/ads/, from stubs/.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class StandInServer {
    /** Starts the server once per JVM, whichever class loader loads this class. */
    public static synchronized void start() throws IOException {
        if (System.getProperty("stubs.server") != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/iap/config", StandInServer::config);
        server.createContext("/iap/val", StandInServer::validate);
        server.createContext("/ads/", StandInServer::ads);
        server.start();
        System.setProperty("stubs.server", "80");
    }

    private static void config(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        Path config = Paths.get("stubs/iap", (query == null ? "" : query.replace("pn=", "")) + ".xml");
        if (Files.isRegularFile(config)) {
            send(exchange, 200, "text/xml", Files.readAllBytes(config));
        } else {
            send(exchange, 404, "text/plain", "no config for this package".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void validate(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        boolean valid = form.get("data") != null && PlayStore.signedByStore(form.get("data"), form.get("signature"));
        String answer = "<val><status>" + (valid ? "YES" : "NO") + "</status></val>";
        send(exchange, 200, "text/xml", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void ads(HttpExchange exchange) throws IOException {
        Path file = Paths.get("stubs/ads", Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (Files.isRegularFile(file)) {
            boolean image = file.toString().endsWith(".png");
            send(exchange, 200, image ? "application/octet-stream" : "application/json", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        System.out.println("server " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
