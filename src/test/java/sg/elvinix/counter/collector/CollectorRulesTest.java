package sg.elvinix.counter.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: settings, the day watermark and the camera count formats. */
@RunWith(RobolectricTestRunner.class)
public class CollectorRulesTest {
    private static Intent settings(String server, String timezone, String cameras) {
        return new Intent().putExtra("server", server).putExtra("key", "key-1")
                .putExtra("session", "event-1").putExtra("collector", "collector-1")
                .putExtra("timezone", timezone).putExtra("cameras", cameras);
    }

    @Test
    public void camerasAreReadOneALineWithTrimmedFields() {
        var cameras = CollectorConfig.readCameras(settings("https://counts.test", "UTC",
                " http://10.0.0.5:8080 , pw1 , zone-a , Entrance \n\nhttp://cam.test, pw2, zone-b, Hall, Back"));
        assertEquals(2, cameras.size());
        assertEquals(new CollectorConfig.Camera(new CollectorConfig("https://counts.test", "key-1",
                "event-1", "collector-1", "UTC", "http://10.0.0.5:8080", "pw1"), "", "zone-a",
                "Entrance"), cameras.get(0));
        assertEquals("Back", cameras.get(1).name());
        assertEquals("pw2", cameras.get(1).config().password());
    }

    @Test
    public void invalidSettingsAreRejected() {
        String camera = "http://cam.test, pw, zone-a, Entrance";
        assertThrows(IllegalArgumentException.class, () -> CollectorConfig.readCameras(
                settings("https://counts.test", "UTC", camera).putExtra("key", " ")));
        assertThrows(IllegalArgumentException.class, () -> CollectorConfig.readCameras(
                settings("ftp://counts.test", "UTC", camera)));
        assertThrows(IllegalArgumentException.class, () -> CollectorConfig.readCameras(
                settings("https://counts.test", "UTC", "http://, pw, zone-a, Entrance")));
        assertThrows(IllegalArgumentException.class, () -> CollectorConfig.readCameras(
                settings("https://counts.test", "UTC", "http://cam.test, pw")));
        assertThrows(IllegalArgumentException.class, () -> CollectorConfig.readCameras(
                settings("https://counts.test", "Mars/Olympus", camera)));
        assertThrows(IllegalArgumentException.class, () -> CollectorConfig.readCameras(
                settings("https://counts.test", "UTC", " \n")));
    }

    @Test
    public void watermarkReportsOnlyNewCountsOfTheCurrentDay() {
        var first = new ModernWatermark("", 0, 0).advance(sample("20260101", 120, 40));
        assertEquals(new ModernWatermark.Update(new ModernWatermark("20260101", 120, 40), 0, 0), first);
        var mark = first.watermark();
        assertEquals(new ModernWatermark.Update(new ModernWatermark("20260101", 150, 40), 30, 0),
                mark.advance(sample("20260101", 150, 30)));
        assertEquals(new ModernWatermark.Update(mark, 0, 0), mark.advance(sample("20251231", 999, 999)));
        assertEquals(new ModernWatermark.Update(new ModernWatermark("20260102", 7, 3), 7, 3),
                mark.advance(sample("20260102", 7, 3)));
        assertEquals(mark, mark.forTimezone("UTC", "Z"));
        assertEquals(new ModernWatermark("", 0, 0), mark.forTimezone("UTC", "Asia/Singapore"));
    }

    @Test
    public void modernBodiesCarryRowsInEveryKnownShape() throws Exception {
        String rows = "[{\"invalue\":2,\"outvalue\":1},{\"in_count\":\"3\",\"Out\":4}]";
        var expected = sample("20260101", 5, 5);
        assertEquals(expected, CollectorTransport.modernSample("20260101", new JSONArray(rows)));
        for (String body : new String[]{"{\"output\":" + rows + "}",
                "{\"success\":true,\"data\":{\"output\":" + rows + "}}", "{\"data\":" + rows + "}"})
            assertEquals(expected, CollectorTransport.modernSample("20260101", new JSONObject(body)));
        assertEquals(sample("20260101", 0, 0),
                CollectorTransport.modernSample("20260101", new JSONArray()));
        assertThrows(IOException.class, () -> CollectorTransport.modernSample("20260101",
                new JSONObject("{\"success\":false,\"output\":" + rows + "}")));
        assertThrows(IOException.class, () -> CollectorTransport.modernSample("20260101",
                new JSONObject("{\"rows\":" + rows + "}")));
    }

    @Test
    public void countsMustBeWholeNumbersUpToTwoToTheFiftyThreeMinusOne() throws Exception {
        assertEquals(sample("d", 9007199254740991L, 6), modern(
                "{\"invalue\":null,\"incount\":9007199254740991,\"outvalue\":9007199254740992,\"outcount\":6}"));
        assertThrows(IOException.class, () -> modern("{\"invalue\":-1,\"incount\":5,\"out\":1}"));
        assertThrows(IOException.class, () -> modern("{\"invalue\":1.5,\"out\":1}"));
        assertThrows(IOException.class, () -> modern("{\"invalue\":1}"));
        // 1025 rows at the limit pass Long.MAX_VALUE.
        String limit = "{\"in\":9007199254740991,\"out\":0}";
        assertThrows(ArithmeticException.class,
                () -> modern(String.join(",", Collections.nCopies(1025, limit))));
    }

    private static CollectorTransport.Sample modern(String row) throws Exception {
        return CollectorTransport.modernSample("d", new JSONArray("[" + row + "]"));
    }

    private static CollectorTransport.Sample sample(String day, long in, long out) {
        return new CollectorTransport.Sample(day, in, out);
    }
}
