// Stand-in for one network people-counting camera, for running the app here. JDK only.
// Run: java stubs/Camera.java PORT legacy|modern PASSWORD COUNTS_FILE
// COUNTS_FILE holds one line for each minute of today, "in out", and is read again on every
// request, so lines can be added while it runs.
//   legacy: POST /cgi-bin/login.cgi (form field password) sets a session cookie;
//           GET /pi-cgi/count.cgi with it answers what the file added since the previous answer.
//   modern: /cgi-bin/login.cgi answers 404; POST /v1/auth/login ({"password":...}) answers a token;
//           GET /v1/data/counting with Authorization: <token> answers one row for each line.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Camera {
    private static final Pattern PASSWORD = Pattern.compile("\"password\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static String password;
    private static Path counts;
    private static String session = "";
    private static long[] reported = {0, 0};

    public static void main(String[] args) throws IOException {
        boolean modern = args[1].equals("modern");
        password = args[2];
        counts = Path.of(args[3]);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, modern);
            } catch (Exception error) {
                answer(exchange, 500, "{}");
            }
        });
        server.start();
        System.out.println((modern ? "Modern" : "Legacy") + " camera on port " + args[0]);
    }

    private static synchronized void handle(HttpExchange exchange, boolean modern) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String credential = exchange.getRequestHeaders().getFirst(modern ? "Authorization" : "Cookie");
        boolean signedIn = !session.isEmpty() && session.equals(credential);
        if (!modern && path.equals("/cgi-bin/login.cgi")) {
            String given = "";
            for (String field : body.split("&"))
                if (field.startsWith("password="))
                    given = URLDecoder.decode(field.substring(9), StandardCharsets.UTF_8);
            if (!given.equals(password)) {
                answer(exchange, 200, "{\"login\":\"Failed\"}");
                return;
            }
            session = "session=" + UUID.randomUUID();
            exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/; HttpOnly");
            answer(exchange, 200, "{\"login\":\"Logged in\"}");
        } else if (!modern && path.equals("/pi-cgi/count.cgi") && signedIn) {
            long[] now = total(rows());
            answer(exchange, 200, "{\"in\":" + (now[0] - reported[0]) + ",\"out\":" + (now[1] - reported[1]) + "}");
            reported = now;
        } else if (modern && path.equals("/v1/auth/login")) {
            Matcher given = PASSWORD.matcher(body);
            if (!given.find() || !given.group(1).equals(password)) {
                answer(exchange, 401, "{\"success\":false}");
                return;
            }
            session = UUID.randomUUID().toString();
            answer(exchange, 200, "{\"token\":\"" + session + "\"}");
        } else if (modern && path.equals("/v1/data/counting") && signedIn) {
            var output = new ArrayList<String>();
            for (long[] row : rows()) output.add("{\"invalue\":" + row[0] + ",\"outvalue\":" + row[1] + "}");
            answer(exchange, 200, "{\"success\":true,\"output\":" + output + "}");
        } else {
            answer(exchange, modern && path.equals("/cgi-bin/login.cgi") ? 404 : 401, "{}");
        }
    }

    private static List<long[]> rows() throws IOException {
        var rows = new ArrayList<long[]>();
        for (String line : Files.readAllLines(counts)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2) rows.add(new long[]{Long.parseLong(fields[0]), Long.parseLong(fields[1])});
        }
        return rows;
    }

    private static long[] total(List<long[]> rows) {
        long[] sum = {0, 0};
        for (long[] row : rows) {
            sum[0] += row[0];
            sum[1] += row[1];
        }
        return sum;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
