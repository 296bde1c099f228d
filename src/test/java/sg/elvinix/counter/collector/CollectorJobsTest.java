package sg.elvinix.counter.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** Each job of the app, run from the screen against local cameras and a local counts server. */
@RunWith(RobolectricTestRunner.class)
public class CollectorJobsTest {
    private static final String TOKEN = "token-7f3a";
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
    private final AtomicInteger uploadAnswer = new AtomicInteger(200);
    private String countsServer;
    private MainActivity screen;
    private ServiceController<CollectorService> service;

    @Before
    public void countsServer() throws IOException {
        countsServer = serve(exchange -> {
            if (!"key-1".equals(exchange.getRequestHeaders().getFirst("x-api-key"))
                    || uploadAnswer.get() != 200) {
                answer(exchange, 401, "{\"success\":false}");
                return;
            }
            uploads.add(new JSONObject(body(exchange)));
            answer(exchange, 200, "{\"success\":true,\"stored\":true}");
        });
    }

    @After
    public void stopAll() throws Exception {
        if (service != null && CollectorService.active) stopAndDestroy();
        else if (service != null) service.destroy();
        servers.forEach(server -> server.stop(0));
    }

    @Test
    public void startShowsCamerasOnlineTotalsAndEachCameraByZone() throws Exception {
        String first = legacyCamera(new AtomicLong(2), new AtomicLong(1));
        String second = legacyCamera(new AtomicLong(5), new AtomicLong(0));
        start(first + ", secret, zone-a, Entrance\n" + second + ", secret, zone-b, Hall, Back");
        String status = screenShows("2/2 cameras online");
        assertTrue(status, status.contains("In: 7  Out: 1"));
        assertTrue(status, status.contains(first + "  in 2  out 1  online"));
        assertTrue(status, status.contains(second + "  in 5  out 0  online"));
        var zones = lastUpload().getJSONArray("zones");
        assertEquals("zone-a", zones.getJSONObject(0).getString("id"));
        assertEquals("Back", zones.getJSONObject(1).getJSONArray("cameras").getJSONObject(0)
                .getString("name"));
    }

    @Test
    public void legacyCameraPulsesAddToTheTotals() throws Exception {
        var in = new AtomicLong(3);
        var out = new AtomicLong(1);
        start(legacyCamera(in, out) + ", secret, zone-a, Entrance");
        screenShows("In: 3  Out: 1");
        in.set(2);
        screenShows("In: 5  Out: 1");
    }

    @Test
    public void modernCameraIsChosenOnMissingLegacyLoginAndCountsOnlyIncreases() throws Exception {
        var rows = new CopyOnWriteArrayList<String>(List.of("{\"invalue\":10,\"outvalue\":4}"));
        start(modernCamera(rows) + ", secret, zone-a, Entrance");
        screenShows("1/1 cameras online");
        screenShows("In: 0  Out: 0");
        rows.add("{\"invalue\":5,\"outvalue\":2}");
        screenShows("In: 5  Out: 2");
    }

    @Test
    public void uploadSendsTheZoneSnapshotAndReportsRefusal() throws Exception {
        uploadAnswer.set(401);
        String camera = legacyCamera(new AtomicLong(9), new AtomicLong(4));
        start(camera + ", secret, zone-a, Entrance, Door");
        screenShows("Upload failed; totals retained");
        assertTrue(uploads.isEmpty());
        uploadAnswer.set(200);
        screenShows("Last upload: ");
        var snapshot = lastUpload();
        assertEquals("event-1", snapshot.getString("sessionId"));
        assertEquals("collector-1", snapshot.getString("collectorId"));
        var zone = snapshot.getJSONArray("zones").getJSONObject(0);
        assertEquals("Entrance", zone.getString("name"));
        assertEquals(9, zone.getLong("in"));
        assertEquals(4, zone.getLong("out"));
        assertEquals(5, zone.getLong("occupancy"));
        var entry = zone.getJSONArray("cameras").getJSONObject(0);
        assertEquals("Door", entry.getString("name"));
        assertEquals("127.0.0.1", entry.getString("ip"));
        assertEquals(new java.net.URI(camera).getPort(), entry.getInt("port"));
        assertTrue(entry.getBoolean("online"));
    }

    @Test
    public void chosenUploadIntervalIsKept() {
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) screen.findViewById(R.id.interval)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, CollectorService.uploadSeconds(screen));
        var reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("30 s", ((Spinner) reopened.findViewById(R.id.interval)).getSelectedItem());
    }

    @Test
    public void stopEndsCollection() throws Exception {
        start(legacyCamera(new AtomicLong(1), new AtomicLong(0)) + ", secret, zone-a, Entrance");
        screenShows("1/1 cameras online");
        stopAndDestroy();
        assertFalse(CollectorService.active);
        assertTrue(screenShows("Stopped").startsWith("Stopped\n"));
    }

    @Test
    public void storedTotalsResumeOnTheNextStart() throws Exception {
        var in = new AtomicLong(3);
        String cameras = legacyCamera(in, new AtomicLong(1)) + ", secret, zone-a, Entrance";
        start(cameras);
        screenShows("In: 3  Out: 1");
        stopAndDestroy();
        in.set(2);
        start(cameras);
        screenShows("In: 5  Out: 1");
    }

    @Test
    public void invalidSettingsStopTheService() throws Exception {
        type(legacyCamera(new AtomicLong(), new AtomicLong()) + ", secret, zone-a, Entrance");
        ((EditText) screen.findViewById(R.id.timezone)).setText("Mars/Olympus");
        tapStart();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        screenShows("Could not start collector");
    }

    @Test
    public void diagnosticsNeverHoldTheToken() throws Exception {
        start(modernCamera(new CopyOnWriteArrayList<>()) + ", secret, zone-a, Entrance");
        screenShows("1/1 cameras online");
        var entries = ShadowLog.getLogsForTag("CameraDiagnostics").stream()
                .map(entry -> entry.msg).toList();
        assertTrue(entries.toString(), entries.stream().anyMatch(msg -> msg.contains(
                "stage=modern-counting status=200") && msg.contains("***")));
        assertTrue(entries.stream().noneMatch(msg -> msg.contains(TOKEN)));
    }

    @Test
    public void countsPastTwoToTheFiftyThreeStopCollection() throws Exception {
        String camera = legacyCamera(new AtomicLong(1), new AtomicLong(0));
        RuntimeEnvironment.getApplication().getSharedPreferences("counts", 0).edit()
                .putLong(countsServer + "|event-1|collector-1|" + camera + ":in",
                        9007199254740991L).commit();
        start(camera + ", secret, zone-a, Entrance");
        screenShows("Stopped: local count storage or limit error");
    }

    private void type(String cameras) {
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.server)).setText(countsServer);
        ((EditText) screen.findViewById(R.id.key)).setText("key-1");
        ((EditText) screen.findViewById(R.id.session)).setText("event-1");
        ((EditText) screen.findViewById(R.id.collector)).setText("collector-1");
        ((EditText) screen.findViewById(R.id.cameras)).setText(cameras);
    }

    private void start(String cameras) {
        type(cameras);
        tapStart();
    }

    /** Taps Start and does the system's part: creates the service from the intent it started. */
    private void tapStart() {
        screen.findViewById(R.id.start).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(CollectorService.class, intent).create()
                .startCommand(0, 1);
    }

    /** Taps Stop, hands the intent to the service, waits until it stops itself, destroys it. */
    private void stopAndDestroy() throws InterruptedException {
        screen.findViewById(R.id.stop).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CollectorService.STOP, intent.getAction());
        service.withIntent(intent).startCommand(0, 2);
        for (int wait = 0; !shadowOf(service.get()).isStoppedBySelf(); wait++) {
            if (wait > 500) fail("Service did not stop");
            Thread.sleep(20);
        }
        service.destroy();
        service = null;
    }

    /** Lets the screen refresh until its status text holds the expected text. */
    private String screenShows(String expected) throws InterruptedException {
        for (int wait = 0; ; wait++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String status = ((TextView) screen.findViewById(R.id.status)).getText().toString();
            if (status.contains(expected)) return status;
            if (wait > 500) fail("Screen never showed " + expected + ":\n" + status);
            Thread.sleep(20);
        }
    }

    private JSONObject lastUpload() throws InterruptedException {
        for (int wait = 0; uploads.isEmpty(); wait++) {
            if (wait > 500) fail("Nothing uploaded");
            Thread.sleep(20);
        }
        return uploads.get(uploads.size() - 1);
    }

    /** Legacy camera: a cookie login, then count.cgi answers what was added since its last answer. */
    private String legacyCamera(AtomicLong in, AtomicLong out) throws IOException {
        return serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/cgi-bin/login.cgi") && body(exchange).equals("password=secret")) {
                exchange.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
                answer(exchange, 200, "{\"login\":\"Logged in\"}");
            } else if (path.equals("/pi-cgi/count.cgi")
                    && "sid=42".equals(exchange.getRequestHeaders().getFirst("Cookie"))) {
                answer(exchange, 200, "{\"in\":" + in.getAndSet(0) + ",\"out\":" + out.getAndSet(0) + "}");
            } else {
                answer(exchange, 401, "{}");
            }
        });
    }

    /** Modern camera: no legacy login, a token login, and today's rows; it echoes the token. */
    private String modernCamera(List<String> rows) throws IOException {
        return serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/v1/auth/login")
                    && new JSONObject(body(exchange)).optString("password").equals("secret")) {
                answer(exchange, 200, "{\"token\":\"" + TOKEN + "\"}");
            } else if (path.equals("/v1/data/counting")
                    && TOKEN.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 200, "{\"success\":true,\"session\":\"" + TOKEN + "\",\"output\":"
                        + rows + "}");
            } else {
                answer(exchange, path.equals("/cgi-bin/login.cgi") ? 404 : 401, "{}");
            }
        });
    }

    private interface Answer {
        void handle(HttpExchange exchange) throws Exception;
    }

    private String serve(Answer handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception error) {
                answer(exchange, 500, "{}");
            }
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
