package sg.elvinix.counter.collector;

import android.content.Intent;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * One camera's settings: the shared server, session and timezone fields plus the camera's own
 * address and password. readCameras builds them from the extras that MainActivity puts.
 */
record CollectorConfig(String server, String key, String session, String collector,
                       String timezone, String camera, String password) {
    record Camera(CollectorConfig config, String name, String zoneId, String zoneName) {}

    /**
     * The cameras extra holds one camera a line: address, password, zone id, zone name[, name].
     * Blank lines are skipped. Any missing or invalid setting throws IllegalArgumentException.
     */
    static List<Camera> readCameras(Intent intent) {
        String server = extra(intent, "server");
        String key = extra(intent, "key");
        String session = extra(intent, "session");
        String collector = extra(intent, "collector");
        String timezone = extra(intent, "timezone");
        if (server.isEmpty() || key.isEmpty() || session.isEmpty() || collector.isEmpty())
            throw new IllegalArgumentException("Server, key, session and collector are required");
        requireUrl(server);
        try {
            ZoneId.of(timezone);
        } catch (DateTimeException error) {
            throw new IllegalArgumentException("Unknown timezone: " + timezone);
        }
        var cameras = new ArrayList<Camera>();
        for (String line : extra(intent, "cameras").split("\n")) {
            if (line.isBlank()) continue;
            String[] fields = line.split(",", 5);
            for (int index = 0; index < fields.length; index++) fields[index] = fields[index].trim();
            if (fields.length < 3 || fields[0].isEmpty() || fields[2].isEmpty())
                throw new IllegalArgumentException("Each camera needs an address and a zone id");
            requireUrl(fields[0]);
            cameras.add(new Camera(new CollectorConfig(server, key, session, collector, timezone,
                    fields[0], fields[1]), fields.length > 4 ? fields[4] : "", fields[2],
                    fields.length > 3 ? fields[3] : ""));
        }
        if (cameras.isEmpty()) throw new IllegalArgumentException("No camera given");
        return cameras;
    }

    private static String extra(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        return value == null ? "" : value.trim();
    }

    private static void requireUrl(String address) {
        try {
            URI uri = new URI(address);
            if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                    && uri.getHost() != null) return;
        } catch (URISyntaxException ignored) {
            // Reported below with the other invalid addresses.
        }
        throw new IllegalArgumentException("Invalid address: " + address);
    }
}
