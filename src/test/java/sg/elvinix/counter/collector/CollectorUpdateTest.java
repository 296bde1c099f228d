package sg.elvinix.counter.collector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** Check for update against a local https://counter.example that offers version 1.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CollectorUpdateTest {
    private static final byte[] APK = "collector build 1.0.1".getBytes(StandardCharsets.UTF_8);
    private final Application app = RuntimeEnvironment.getApplication();
    private final File stored = new File(app.getCacheDir(), "updates/collector.apk");
    private HttpsServer server;
    private String latest;

    @Before
    public void updateServer() throws Exception {
        char[] password = "changeit".toCharArray();
        var keys = KeyStore.getInstance("PKCS12");
        try (var input = new FileInputStream(System.getProperty("keystore"))) {
            keys.load(input, password);
        }
        var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        var ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/downloads/android/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith("/latest.json") ? latest.getBytes(StandardCharsets.UTF_8)
                    : path.endsWith("-1.0.1.apk") ? APK : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        offer(2, APK);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signingInfo = signedBy("0a0b");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void newerVerifiedBuildIsHandedToTheInstaller() throws Exception {
        archiveSignedBy("0a0b");
        assertEquals("Installing 1.0.1", tapUpdate());
        assertArrayEquals(APK, Files.readAllBytes(stored.toPath()));
        var installer = app.getPackageManager().getPackageInstaller();
        var session = installer.getAllSessions().get(0);
        shadowOf(installer).setSessionSucceeds(session.getSessionId());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity()
                .getComponent().getClassName());
    }

    @Test
    public void buildThatIsNotNewerIsNotFetched() throws Exception {
        offer(1, APK);
        assertEquals("Up to date", tapUpdate());
        assertFalse(stored.exists());
    }

    @Test
    public void buildWithAnotherHashIsRefusedAndRemoved() throws Exception {
        archiveSignedBy("0a0b");
        offer(2, "another build".getBytes(StandardCharsets.UTF_8));
        assertEquals("Update checksum mismatch", tapUpdate());
        assertFalse(stored.exists());
    }

    @Test
    public void buildWithAnotherSignerIsRefused() throws Exception {
        archiveSignedBy("0c0d");
        assertEquals("Update does not match installed app", tapUpdate());
        assertFalse(stored.exists());
    }

    private void offer(int versionCode, byte[] apk) throws Exception {
        latest = "{\"versionCode\":" + versionCode + ",\"versionName\":\"1.0.1\",\"sha256\":\""
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)) + "\"}";
    }

    /** What the device's package manager reads from the downloaded file. */
    private void archiveSignedBy(String signer) {
        var archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionCode = 2;
        archive.versionName = "1.0.1";
        archive.signingInfo = signedBy(signer);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(stored.getPath(), archive);
    }

    private static SigningInfo signedBy(String signer) {
        var info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[]{new Signature(signer)});
        return info;
    }

    private String tapUpdate() throws InterruptedException {
        var screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.findViewById(R.id.update).performClick();
        var result = (TextView) screen.findViewById(R.id.update_result);
        for (int wait = 0; result.getText().length() == 0; wait++) {
            if (wait > 500) fail("No update result");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.getText().toString();
    }
}
