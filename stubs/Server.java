// Stand-in for the counts server and the update server, for running the app here. JDK only.
// Run: java stubs/Server.java PORT API_KEY [DOWNLOADS_DIR [KEYSTORE PASSWORD]]
//   POST /api/v1/counts with x-api-key: API_KEY and a JSON object prints the object as one line
//   and answers {"success":true,"stored":true}; a wrong key answers 401 {"success":false}.
//   GET /downloads/android/NAME serves DOWNLOADS_DIR/NAME, or 404.
//   With a PKCS12 key store it serves HTTPS (the update check needs https://counter.example on 443).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
    public static void main(String[] args) throws Exception {
        String key = args[1];
        var address = new InetSocketAddress(Integer.parseInt(args[0]));
        HttpServer server;
        if (args.length > 4) {
            char[] password = args[4].toCharArray();
            var keys = KeyStore.getInstance("PKCS12");
            try (var input = new FileInputStream(args[3])) {
                keys.load(input, password);
            }
            var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            var ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            var https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/api/v1/counts", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!key.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                answer(exchange, 401, "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
            } else if (!exchange.getRequestMethod().equals("POST") || !body.startsWith("{")) {
                answer(exchange, 400, "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
            } else {
                System.out.println(body.replace("\n", " "));
                answer(exchange, 200, "{\"success\":true,\"stored\":true}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/downloads/android/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/downloads/android/".length());
            Path file = args.length > 2 ? Path.of(args[2], name) : null;
            if (file == null || name.isEmpty() || name.contains("/") || name.startsWith(".")
                    || !Files.isRegularFile(file)) {
                answer(exchange, 404, new byte[0]);
            } else {
                answer(exchange, 200, Files.readAllBytes(file));
            }
        });
        server.start();
        System.err.println("Counts and update server on port " + args[0]);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
