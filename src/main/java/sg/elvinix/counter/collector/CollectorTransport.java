/*
 * Reads people in/out counts from a camera over HTTP and posts JSON records to a server. read()
 * first tries the legacy cookie-based pulse endpoint. A 404 or 405 that arrives before any legacy
 * login has succeeded switches this instance to the modern token API, which sums per-minute rows
 * for the current local day. The cookie, the token and both mode flags live in the instance, so
 * keeping one instance per camera lets sessions and the detected mode carry over between calls.
 * Every request goes through requestBody, which rejects non-200 statuses, caps the body size and
 * parses JSON.
 */
package sg.elvinix.counter.collector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CollectorTransport {
    private final CollectorConfig config;
    /**
     * Session cookie for the legacy API. Empty means readPulse logs in first, and readPulse clears
     * it after any failed count request.
     */
    private String cookie = "";
    /**
     * Value sent to the modern API. Empty makes read() log in, and a 401 or 403 on the counting
     * request empties it again.
     */
    private String token = "";
    /**
     * Nothing in the shown code sets this back to false, so once it is set every later read skips
     * the legacy endpoint.
     */
    private boolean modern;
    /**
     * Set by the first successful legacy login. After that, a 404 or 405 is rethrown as an error
     * instead of switching the instance to the modern API.
     */
    private boolean legacyConfirmed;

    CollectorTransport(CollectorConfig config) { this.config = config; }

    /**
     * Legacy samples carry an empty day and the pulse totals. Modern samples carry the queried day
     * and the sum over its rows. Each outcome records a diagnostic before returning or rethrowing.
     */
    Sample read() throws Exception {
        if (!modern) {
            try {
                long[] counts = readPulse();
                CameraDiagnostics.capture(config, "legacy-counting", 200, "", null, "",
                        "Legacy reader selected; pulse body intentionally excluded");
                return new Sample("", counts[0], counts[1]);
            }
            catch (HttpStatus ex) {
                // A missing legacy endpoint on an unconfirmed camera means it speaks the modern API.
                if (ex.code != 404 && ex.code != 405 || legacyConfirmed) {
                    CameraDiagnostics.capture(config, "legacy-or-detection", ex.code, "", null, "",
                            "Legacy request failed");
                    throw ex;
                }
                // Falls through to the modern path in this same call, so detecting the mode does
                // not cost a failed read.
                modern = true;
            }
            catch (Exception ex) {
                CameraDiagnostics.capture(config, "legacy-or-detection", 0, "", null, "",
                        "No modern response captured");
                throw ex;
            }
        }
        // Logs in lazily and reuses the token until an auth failure clears it.
        if (token.isEmpty()) {
            JSONObject credentials = new JSONObject()
                    .put("username", "admin")
                    .put("password", config.password());
            JSONObject body;
            try {
                body = request(config.camera() + "/v1/auth/login",
                        "application/json", credentials.toString(), Collections.emptyMap()).json;
            } catch (Exception ex) {
                CameraDiagnostics.capture(config, "modern-login",
                        ex instanceof HttpStatus ? ((HttpStatus) ex).code : 0, "", null, "",
                        "Login failed; login body excluded");
                throw ex;
            }
            // Accepts the token under either field name, checked in this order.
            token = body.optString("token", "");
            if (token.isEmpty()) token = body.optString("access_token", "");
            if (token.isEmpty()) {
                CameraDiagnostics.capture(config, "modern-login", 200, "", null, "",
                        "Login response contained no token");
                throw new IOException("Modern camera login returned no token");
            }
        }
        // The day is taken in the configured zone, and the query covers 000000 to 235959 of that
        // local day. For example, 23:30 UTC with a zone eight hours ahead queries the next
        // calendar day.
        String day = queryDate(Instant.now(), config.timezone());
        Object body;
        try {
            HashMap<String, String> headers = new HashMap<>();
            // Sends the same token under both header names, with no scheme prefix.
            headers.put("Authorization", token);
            headers.put("access_token", token);
            // Allows 2 MiB here against 16 KiB for the other calls, because a full day at
            // one-minute resolution can hold up to 1440 rows.
            body = requestBody(
                    config.camera() + "/v1/data/counting?data_type=json&data_format=minute"
                            + "&resolution_min=1&date_start=" + day + "&date_end=" + day +
                            "&time_start=000000&time_end=235959&legacy=true",
                    null, null, headers, 2 * 1024 * 1024).body;
        }
        catch (Exception ex) {
            int code = ex instanceof HttpStatus ? ((HttpStatus) ex).code : 0;
            CameraDiagnostics.capture(config, "modern-counting", code, day, null, token,
                    "Counting request failed");
            // Only auth errors drop the token. Other failures keep it for the next call.
            if (code == 401 || code == 403) token = "";
            throw ex;
        }
        try {
            Sample sample = modernSample(day, body);
            CameraDiagnostics.capture(config, "modern-counting", 200, day, body, token, "Parsed");
            return sample;
        } catch (Exception ex) {
            CameraDiagnostics.capture(config, "modern-counting", 200, day, body, token,
                    "Parser could not read this response");
            throw ex;
        }
    }

    /**
     * Accepts a bare array, or an object holding the rows in output, then data.output, then a data
     * array, in that order. An object whose success is false is rejected; a missing success counts
     * as true. Math.addExact throws on long overflow instead of wrapping, and an empty array gives
     * zero totals.
     */
    static Sample modernSample(String day, Object body) throws Exception {
        JSONArray rows = body instanceof JSONArray ? (JSONArray) body : null;
        if (body instanceof JSONObject jsonBody) {
            if (!jsonBody.optBoolean("success", true)) throw new IOException("Modern counting request rejected");
            rows = jsonBody.optJSONArray("output");
            JSONObject data = jsonBody.optJSONObject("data");
            if (rows == null && data != null) rows = data.optJSONArray("output");
            if (rows == null) rows = jsonBody.optJSONArray("data");
        }
        if (rows == null) throw new IOException("Unexpected modern counting response");
        long in = 0;
        long out = 0;
        for (int index = 0; index < rows.length(); index++) {
            // getJSONObject throws when a row is not an object, so one bad row fails the whole
            // sample.
            JSONObject row = rows.getJSONObject(index);
            in = Math.addExact(in, count(row, "invalue", "incount", "in_count", "In", "in", "FC01_SUM"));
            out = Math.addExact(out, count(row, "outvalue", "outcount", "out_count", "Out", "out", "FC02_SUM"));
        }
        return new Sample(day, in, out);
    }

    /**
     * BASIC_ISO_DATE yields eight digits, year then month then day, with no separators. ZoneId.of
     * throws on an unknown zone id.
     */
    static String queryDate(Instant now, String timezone) {
        return now.atZone(ZoneId.of(timezone)).toLocalDate().format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /**
     * Logs in only when no cookie is held. The reply must report "Logged in" and set at least one
     * cookie, and every name=value pair is joined with "; ". The result holds in first, then out.
     */
    long[] readPulse() throws Exception {
        if (cookie.isEmpty()) {
            Response login = request(config.camera() + "/cgi-bin/login.cgi",
                    "application/x-www-form-urlencoded",
                    "password=" + URLEncoder.encode(config.password(), "UTF-8"),
                    Collections.emptyMap());
            if (!"Logged in".equals(login.json.optString("login")) || login.cookies.isEmpty())
                throw new IOException("Camera login rejected");
            cookie = String.join("; ", login.cookies);
            legacyConfirmed = true;
        }
        try {
            Response pulse = request(config.camera() + "/pi-cgi/count.cgi", null, null,
                    Collections.singletonMap("Cookie", cookie));
            return new long[]{
                    count(pulse.json, "in", "In", "incount", "invalue"),
                    count(pulse.json, "out", "Out", "outcount", "outvalue")
            };
        } catch (Exception ex) {
            // Clearing the cookie forces a new login on the next call, which covers expired
            // sessions.
            cookie = "";
            throw ex;
        }
    }

    /**
     * The upload counts as failed unless both success and stored are true in the reply.
     */
    void upload(JSONObject body) throws Exception {
        Response response = request(config.server() + "/api/v1/counts", "application/json",
                body.toString(), Collections.singletonMap("x-api-key", config.key()));
        if (!response.json.optBoolean("success") || !response.json.optBoolean("stored"))
            throw new IOException("Upload not acknowledged");
    }

    /**
     * Tries the names in order and skips any that are absent or null. The first present value must
     * be 1 to 16 digits; otherwise the loop stops and the call fails instead of trying later
     * names. A digit value above the limit moves on to the next name. For example, {"in":"12"}
     * gives 12, while {"in":-1,"In":5} fails.
     */
    private static long count(JSONObject json, String... names) throws Exception {
        for (String name : names) {
            if (json.isNull(name)) continue;
            String raw = json.get(name).toString();
            if (!raw.matches("[0-9]{1,16}")) break;
            long value = Long.parseLong(raw);
            // 2^53 - 1
            if (value <= 9007199254740991L) return value;
        }
        throw new IOException("Invalid camera pulse");
    }

    /**
     * Wraps requestBody for endpoints that must return a JSON object, with a 16 KiB cap.
     */
    private static Response request(String url, String contentType, String body,
                                    Map<String, String> headers) throws Exception {
        RawResponse response = requestBody(url, contentType, body, headers, 16 * 1024);
        if (!(response.body instanceof JSONObject)) throw new IOException("Expected JSON object");
        return new Response((JSONObject) response.body, response.cookies);
    }

    private static RawResponse requestBody(String url, String contentType, String body,
                                           Map<String, String> headers, int limit) throws Exception {
        // Redirects are not followed, so a 3xx reply ends as an HttpStatus.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(2500);
        connection.setReadTimeout(2500);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        for (Map.Entry<String, String> header : headers.entrySet())
            connection.setRequestProperty(header.getKey(), header.getValue());
        try {
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            // getResponseCode sends the request. Any status other than 200 becomes an HttpStatus,
            // and read() inspects its code.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new HttpStatus(status);
            ArrayList<String> cookies = new ArrayList<>();
            // Keeps only the part of each cookie before its first semicolon, which drops
            // attributes such as Path.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
                if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
                    for (String value : header.getValue()) cookies.add(value.split(";", 2)[0]);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The check runs before each write, so the stored body never exceeds the
                    // limit, and a body of exactly the limit is accepted.
                    if (raw.size() + count > limit) throw new IOException("Response too large");
                    raw.write(buffer, 0, count);
                }
            }
            // nextValue returns the first JSON value in the text, which may be an object, an array
            // or a scalar.
            Object value = new JSONTokener(raw.toString("UTF-8")).nextValue();
            return new RawResponse(value, cookies);
        } finally {
            // Runs on both success and failure, so the connection is released either way.
            connection.disconnect();
        }
    }

    private record Response(JSONObject json, List<String> cookies) {}
    private record RawResponse(Object body, List<String> cookies) {}
    /**
     * Carries the status code, so read() can branch on 401, 403, 404 and 405.
     */
    private static final class HttpStatus extends IOException {
        final int code;
        HttpStatus(int code) { super("HTTP " + code); this.code = code; }
    }
    record Sample(String day, long in, long out) {}
}
