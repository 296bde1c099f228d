/*
 * Runs an Android foreground service that polls each configured camera on its own reader thread,
 * adds each reading to running in/out totals and saves them per camera in SharedPreferences. A
 * separate uploader thread merges the latest reading from every camera into a zone-grouped JSON
 * snapshot and uploads it at the chosen interval. Readers and the uploader share an
 * AtomicReferenceArray of readings, one slot per camera, and all of them stop when the shared
 * stopping flag is set. A lifecycle thread waits for every loop to end and then calls stopSelf.
 * onDestroy then releases the wake lock and replays any start request that arrived during the
 * stop.
 */
package sg.elvinix.counter.collector;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CollectorService extends Service {
    /**
     * onStartCommand treats an intent with this action as a stop request instead of a start.
     */
    static final String STOP = "stop";
    /**
     * Used only for samples without a day; samples with a day are polled every 5 seconds.
     */
    static final int CAMERA_POLL_SECONDS = 1;
    private static final String UPLOAD_INTERVAL_KEY = "upload_interval_seconds";
    /**
     * Only these upload intervals, in seconds, are accepted; any other stored value is read back
     * as 5.
     */
    static final List<Integer> UPLOAD_INTERVALS = List.of(5, 10, 15, 30);

    record Totals(long in, long out) {}

    record CameraStatus(String address, Totals totals, boolean online) {}

    /**
     * Latest state a reader hands to the uploader; capturedAt stays null until the camera's first
     * successful read.
     */
    private record Reading(Totals totals, boolean online, Instant capturedAt) {}

    /**
     * Per-zone total built while a snapshot is assembled; cameras is the JSON list that each of
     * the zone's camera objects is appended to.
     */
    private record Zone(Totals totals, String name, JSONArray cameras) {}

    /**
     * Package-visible status written by the service threads; volatile so other threads see each
     * write without locking.
     */
    static volatile boolean active;
    static volatile String cameraStatus = "Stopped";
    static volatile String uploadStatus = "Not uploaded";
    static volatile Totals totals = new Totals(0, 0);
    static volatile List<CameraStatus> cameraDetails = List.of();
    /**
     * Set by a stop request, by count or storage errors and by onDestroy; each loop checks it on
     * every pass.
     */
    private volatile boolean stopping;
    private PowerManager.WakeLock wake;
    private Thread uploader;
    /**
     * Start intent received while stopping, replayed by onDestroy; a later stop request clears it.
     */
    private Intent restart;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP.equals(intent.getAction())) {
            if (!active) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // Held under the service lock so snapshot cannot replace "Stopping..." between its own
            // stopping check and its write.
            synchronized (this) {
                stopping = true;
                cameraStatus = "Stopping...";
                restart = null;
            }
            return START_NOT_STICKY;
        }
        // A repeat start while running is ignored and keeps the current threads. A start while
        // stopping is kept, and onDestroy starts it again once the old threads have finished.
        if (active) {
            if (stopping) restart = intent;
            return START_NOT_STICKY;
        }
        try {
            // A null intent carries no camera configuration, so the service just ends.
            if (intent == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            var cameras = CollectorConfig.readCameras(intent);
            var channel = new NotificationChannel("collection", "Camera collection",
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            var open = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
            startForeground(1, new Notification.Builder(this, "collection")
                    .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                    .setContentText("Reading the network camera")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentIntent(open)
                    .setOngoing(true)
                    .build());
            // A partial wake lock keeps the CPU running so polling goes on with the screen off;
            // onDestroy releases it.
            wake = getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sozo:footfallcam");
            wake.acquire();
            // Published state is reset before any thread starts, so totals from an earlier run are
            // not shown.
            stopping = false;
            active = true;
            cameraStatus = "Connecting...";
            uploadStatus = "Waiting for a reading";
            totals = new Totals(0, 0);
            cameraDetails = List.of();
            // Slot order matches the camera list; snapshot returns null until every slot has been
            // set.
            var readings = new AtomicReferenceArray<Reading>(cameras.size());
            var readers = new java.util.ArrayList<Thread>();
            for (int index = 0; index < cameras.size(); index++) {
                int cameraIndex = index;
                var config = cameras.get(index).config();
                readers.add(new Thread(() -> readLoop(config, readings, cameraIndex),
                        "camera-poll-" + cameraIndex));
            }
            uploader = new Thread(() -> uploadLoop(cameras, readings), "snapshot-upload");
            // Starting the uploader first is harmless, because snapshot waits until every reader
            // has stored its first reading.
            uploader.start();
            readers.forEach(Thread::start);
            // onDestroy runs only after this thread has seen every loop exit, so no thread still
            // writes state once the service is gone.
            new Thread(() -> {
                try {
                    for (var reader : readers) reader.join();
                    uploader.join();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                stopSelf();
            }, "collector-lifecycle").start();
        } catch (Exception error) {
            cameraStatus = "Could not start collector";
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void readLoop(CollectorConfig config, AtomicReferenceArray<Reading> readings,
                          int cameraIndex) {
        var client = new CollectorTransport(config);
        var prefs = getSharedPreferences("counts", MODE_PRIVATE);
        // Totals are kept per server, session, collector and camera, so a new session starts from
        // zero while a restart with the same values resumes.
        var key = config.server() + "|" + config.session() + "|" + config.collector() + "|"
                + config.camera();
        var current = new Totals(prefs.getLong(key + ":in", 0), prefs.getLong(key + ":out", 0));
        var watermark = new ModernWatermark(prefs.getString(key + ":modern-day", ""),
                prefs.getLong(key + ":modern-in", 0), prefs.getLong(key + ":modern-out", 0));
        String savedTimezone = prefs.getString(key + ":modern-timezone", "Asia/Singapore");
        // The stored watermark is passed through forTimezone with both the zone it was saved under
        // and the zone now configured.
        watermark = watermark.forTimezone(savedTimezone, config.timezone());
        Instant capturedAt = null;
        // An offline reading holding the restored totals is published at once, so this slot is
        // filled before the first read succeeds.
        readings.set(cameraIndex, new Reading(current, false, capturedAt));
        try {
            while (!stopping) {
                try {
                    long started = SystemClock.elapsedRealtime();
                    var sample = client.read();
                    // Day samples go through the watermark, which supplies the increment; other
                    // samples are added as they are. Example: current (10, 4) plus an increment of
                    // (3, 1) proposes (13, 5).
                    boolean sampleHasDay = !sample.day().isEmpty();
                    ModernWatermark.Update update = null;
                    if (sampleHasDay) update = watermark.advance(sample);
                    var increment = sampleHasDay ? new Totals(update.in(), update.out())
                            : new Totals(sample.in(), sample.out());
                    var proposed = add(current, increment);
                    if (proposed.in() > 9007199254740991L
                            || proposed.out() > 9007199254740991L) {
                        throw new IllegalStateException("Count limit exceeded");
                    }
                    // Persist only when the totals or the day watermark actually changed.
                    boolean currentStateChanged = !proposed.equals(current);
                    // A day sample must also be saved when the watermark moved or the configured
                    // timezone differs from the saved one, even if the totals did not change.
                    boolean watermarkChanged = sampleHasDay
                            && (!watermark.equals(update.watermark())
                            || !savedTimezone.equals(config.timezone()));
                    if (currentStateChanged || watermarkChanged) {
                        var editor = prefs.edit()
                                .putLong(key + ":in", proposed.in())
                                .putLong(key + ":out", proposed.out());
                        if (sampleHasDay) {
                            editor.putString(key + ":modern-day", update.watermark().day())
                                    .putLong(key + ":modern-in", update.watermark().in())
                                    .putLong(key + ":modern-out", update.watermark().out())
                                    .putString(key + ":modern-timezone", config.timezone());
                        }
                        // commit writes synchronously and returns false on failure, which the
                        // IllegalStateException handler turns into a stop of the whole service.
                        if (!editor.commit()) throw new IllegalStateException("Local storage failed");
                    }
                    // The in-memory watermark moves on only after a successful save, so memory and
                    // storage agree.
                    if (sampleHasDay) {
                        watermark = update.watermark();
                        savedTimezone = config.timezone();
                    }
                    current = proposed;
                    capturedAt = Instant.now();
                    readings.set(cameraIndex, new Reading(current, true, capturedAt));
                    // Time spent reading is subtracted from the period: a day read that takes 1200
                    // ms then sleeps 3800 ms. The 100 ms floor applies when a read takes longer
                    // than the period.
                    long delay = (sampleHasDay ? 5_000 : CAMERA_POLL_SECONDS * 1000L)
                            - (SystemClock.elapsedRealtime() - started);
                    SystemClock.sleep(Math.max(100, delay));
                } catch (IllegalStateException | ArithmeticException error) {
                    synchronized (this) {
                        cameraStatus = "Stopped: local count storage or limit error";
                        stopping = true;
                    }
                } catch (Exception error) {
                    readings.set(cameraIndex, new Reading(current, false, capturedAt));
                    SystemClock.sleep(3_000);
                }
            }
        } finally {
            // On exit the slot is left offline with the final totals.
            readings.set(cameraIndex, new Reading(current, false, capturedAt));
        }
    }

    private void uploadLoop(List<CollectorConfig.Camera> cameras,
                            AtomicReferenceArray<Reading> readings) {
        // Every upload goes through the first camera's configuration.
        var client = new CollectorTransport(cameras.get(0).config());
        String uploadedAt = "";
        long lastUploadAt = -1;
        while (!stopping) {
            try {
                JSONObject snapshot = snapshot(cameras, readings);
                long now = SystemClock.elapsedRealtime();
                // An upload needs a snapshot, a capture time other than the last uploaded one, and
                // either a first attempt or a full interval elapsed. The interval is read again on
                // each pass, so a saved change applies without a restart. Example: with 10 s and a
                // last upload at 20000 ms, the next is allowed from 30000 ms.
                if (snapshot != null && !uploadedAt.equals(snapshot.getString("capturedAt"))
                        && (lastUploadAt < 0 || now - lastUploadAt >= uploadSeconds(this) * 1000L)) {
                    // Recorded before the upload, so a failed attempt also waits a full interval.
                    lastUploadAt = now;
                    client.upload(snapshot);
                    // Stored only after success, so a failed snapshot's capture time still counts
                    // as new and is sent again.
                    uploadedAt = snapshot.getString("capturedAt");
                    uploadStatus = "Last upload: " + uploadedAt;
                }
            } catch (IllegalStateException | ArithmeticException error) {
                cameraStatus = "Stopped: combined count limit exceeded";
                stopping = true;
            } catch (Exception error) {
                uploadStatus = "Upload failed; totals retained";
            }
            if (!stopping) SystemClock.sleep(500);
        }
    }

    // Counts are capped at 2^53 - 1 so they stay exact as JSON numbers.
    private static Totals add(Totals first, Totals second) {
        // addExact throws ArithmeticException on long overflow before the cap is checked.
        var total = new Totals(Math.addExact(first.in(), second.in()),
                Math.addExact(first.out(), second.out()));
        if (total.in() > 9007199254740991L
                || total.out() > 9007199254740991L)
            throw new IllegalStateException("Count limit exceeded");
        return total;
    }

    /**
     * Publishes overall totals, per-camera details and the online count before deciding whether to
     * build the JSON. It returns null when a slot is unset, when no camera is online, or when no
     * camera has a capture time.
     */
    private JSONObject snapshot(List<CollectorConfig.Camera> cameras,
                                AtomicReferenceArray<Reading> readings) throws Exception {
        var zones = new java.util.LinkedHashMap<String, Zone>();
        var details = new java.util.ArrayList<CameraStatus>();
        var total = new Totals(0, 0);
        Instant capturedAt = null;
        int online = 0;
        for (int index = 0; index < cameras.size(); index++) {
            var reading = readings.get(index);
            if (reading == null) return null;
            var assignment = cameras.get(index);
            // The camera string is parsed as a URI for its host, port and authority; a parse
            // failure reaches uploadLoop's general handler.
            var endpoint = new java.net.URI(assignment.config().camera());
            var cameraTotals = reading.totals();
            details.add(new CameraStatus(assignment.config().camera(), cameraTotals,
                    reading.online()));
            if (reading.online()) online++;
            // The snapshot time is the latest capture of any camera, including offline cameras
            // that keep their last capture time.
            if (reading.capturedAt() != null
                    && (capturedAt == null || reading.capturedAt().isAfter(capturedAt)))
                capturedAt = reading.capturedAt();
            var camera = new JSONObject()
                    .put("name", assignment.name().isEmpty()
                            ? endpoint.getRawAuthority() : assignment.name())
                    .put("ip", endpoint.getHost())
                    .put("port", endpoint.getPort() == -1 ? JSONObject.NULL : endpoint.getPort())
                    .put("online", reading.online())
                    .put("records", reading.online() ? 1 : 0)
                    .put("in", cameraTotals.in())
                    .put("out", cameraTotals.out());
            // Zones keep first-seen order through the LinkedHashMap; each zone's name comes from
            // the last camera assigned to it.
            var previous = zones.get(assignment.zoneId());
            var cameraList = previous == null ? new JSONArray() : previous.cameras();
            cameraList.put(camera);
            zones.put(assignment.zoneId(),
                    new Zone(previous == null ? cameraTotals : add(previous.totals(), cameraTotals),
                            assignment.zoneName(), cameraList));
            total = add(total, cameraTotals);
        }
        totals = total;
        cameraDetails = details;
        // A stopping or error message is not overwritten: the check and the write hold the lock
        // that those messages are set under.
        synchronized (this) {
            if (!stopping) cameraStatus = online + "/" + cameras.size() + " cameras online";
        }
        if (capturedAt == null || online == 0) return null;
        var snapshotZones = new JSONArray();
        for (var entry : zones.entrySet()) {
            var zone = entry.getValue();
            var zoneTotals = zone.totals();
            snapshotZones.put(new JSONObject()
                    .put("id", entry.getKey())
                    .put("name", zone.name())
                    .put("in", zoneTotals.in())
                    .put("out", zoneTotals.out())
                    .put("occupancy", Math.max(zoneTotals.in() - zoneTotals.out(), 0))
                    .put("cameras", zone.cameras()));
        }
        // Identifiers come from the first camera's configuration; eventId and sessionId both carry
        // the session.
        var first = cameras.get(0).config();
        return new JSONObject()
                .put("eventId", first.session())
                .put("sessionId", first.session())
                .put("collectorId", first.collector())
                .put("capturedAt", capturedAt.toString())
                .put("zones", snapshotZones);
    }

    @Override
    public void onDestroy() {
        // Setting stopping here also ends any loop still running when the system destroys the
        // service.
        stopping = true;
        if (wake != null && wake.isHeld()) wake.release();
        active = false;
        // Messages starting with "Stopped:" stay visible after shutdown.
        if (!cameraStatus.startsWith("Stopped:")) cameraStatus = "Stopped";
        super.onDestroy();
        // active is already false, so the replayed intent takes the full start path.
        if (restart != null) startService(restart);
    }

    private static SharedPreferences uploadPreferences(Context context) {
        return context.getSharedPreferences("upload_preferences", MODE_PRIVATE);
    }

    static int uploadSeconds(Context context) {
        int seconds = uploadPreferences(context).getInt(UPLOAD_INTERVAL_KEY, 5);
        return UPLOAD_INTERVALS.contains(seconds) ? seconds : 5;
    }

    static boolean saveUploadSeconds(Context context, int seconds) {
        // Values outside the list are rejected without writing; otherwise the result is whether
        // commit succeeded.
        return UPLOAD_INTERVALS.contains(seconds)
                && uploadPreferences(context).edit().putInt(UPLOAD_INTERVAL_KEY, seconds).commit();
    }
}
