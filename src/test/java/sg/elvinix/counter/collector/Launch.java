/*
 * Fills MainActivity's inputs from JVM system properties, taps Start, and hands the service intent
 * that Robolectric recorded to a service controller, since a tap alone only records the intent and
 * does not run the service. The test then lets real time pass and advances the paused main looper
 * so that work posted by the service reaches the status views, which it prints. Stop delivers a
 * second intent the same way, and the test waits for the service to stop itself before destroying
 * it. The order of these steps matters because each started intent is taken from the application's
 * shadow in the order it was sent.
 */
package sg.elvinix.counter.collector;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Starts the app in its host, Robolectric: types the -D settings into MainActivity, taps Start,
 * prints the screen's status once a second for -Dseconds, then taps Stop. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.RealSleep.class)
public class Launch {
    /** Keeps a device's pace: the service's sleeps take real time. */
    @Implements(SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            try {
                // Thread.sleep clears the interrupt flag when it throws, so the handler sets it
                // again for the code that called SystemClock.sleep.
                Thread.sleep(ms);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    public void run() throws Exception {
        // setup() creates, starts and resumes the activity, so its views exist before any text is
        // typed.
        var screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(screen, R.id.server, "server");
        type(screen, R.id.key, "key");
        type(screen, R.id.session, "session");
        type(screen, R.id.collector, "collector");
        type(screen, R.id.timezone, "timezone");
        ((EditText) screen.findViewById(R.id.cameras))
                .setText(System.getProperty("cameras", "").replace(';', '\n'));
        // The property gives an interval value rather than a position, so indexOf converts it; a
        // value missing from UPLOAD_INTERVALS gives -1.
        if (System.getProperty("interval") != null)
            ((Spinner) screen.findViewById(R.id.interval)).setSelection(CollectorService
                    .UPLOAD_INTERVALS.indexOf(Integer.parseInt(System.getProperty("interval"))));
        screen.findViewById(R.id.start).performClick();
        var app = shadowOf(RuntimeEnvironment.getApplication());
        // This takes the intent recorded by the Start tap and runs onStartCommand with start id 1.
        var service = Robolectric.buildService(CollectorService.class, app.getNextStartedService())
                .create().startCommand(0, 1);
        if (System.getProperty("update") != null) screen.findViewById(R.id.update).performClick();
        var status = (TextView) screen.findViewById(R.id.status);
        var update = (TextView) screen.findViewById(R.id.update_result);
        // With no -Dseconds this loops 20 times and prints 20 snapshots.
        for (int second = 0; second < Integer.getInteger("seconds", 20); second++) {
            // The real sleep gives background threads time to run, and idleFor then runs
            // main-thread tasks posted during that second.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("--- " + (second + 1) + " s\n" + status.getText() + "\n" + update.getText());
        }
        screen.findViewById(R.id.stop).performClick();
        // The Stop tap recorded a second intent, which is delivered here with start id 2.
        service.withIntent(app.getNextStartedService()).startCommand(0, 2);
        while (!shadowOf(service.get()).isStoppedBySelf()) Thread.sleep(100);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("--- stopped\n" + status.getText());
    }

    /**
     * An absent property leaves the field as the activity filled it.
     */
    private static void type(android.app.Activity screen, int id, String setting) {
        String value = System.getProperty(setting);
        if (value != null) ((EditText) screen.findViewById(id)).setText(value);
    }
}
