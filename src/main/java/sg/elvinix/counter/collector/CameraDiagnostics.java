package sg.elvinix.counter.collector;

import android.util.Log;

/** Writes one log entry for each camera exchange, with the token masked wherever it appears. */
final class CameraDiagnostics {
    private CameraDiagnostics() {}

    /** status 0 means the camera gave no answer; body is the parsed JSON, or null. */
    static void capture(CollectorConfig config, String stage, int status, String day, Object body,
                        String token, String message) {
        String entry = config.camera() + " stage=" + stage + " status=" + status + " day=" + day
                + " message=" + message + (body == null ? "" : " body=" + body);
        if (token != null && !token.isEmpty()) entry = entry.replace(token, "***");
        Log.i("CameraDiagnostics", entry);
    }
}
