/*
 * Checks a fixed HTTPS location for a newer build, then downloads and verifies it. check reads
 * latest.json, validates its fields, and returns a Release only when its version code is above the
 * installed one, or null otherwise. download streams the named APK into the cache while hashing
 * it. It then requires the hash, package name, version code, version name and signer set to match
 * before returning the file, and deletes the file on any failure.
 */
package sg.elvinix.counter.collector;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class CollectorUpdate {
    private static final String ROOT = "https://counter.example/downloads/android/";
    private static final int MAX_APK = 30 * 1024 * 1024;
    /**
     * Uses GET_SIGNING_CERTIFICATES on API 28 and later and the older flag below that; signers
     * reads the field matching this choice.
     */
    private static final int SIGNATURES = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;

    static Release check(Context context) throws Exception {
        HttpsURLConnection connection = open("latest.json");
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            transfer(input, buffer, 4096);
            JSONObject json = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            Release release = new Release(json.getInt("versionCode"), json.getString("versionName"),
                    json.getString("sha256"));
            // The version must be three dot-separated groups of 1 to 5 digits, and the hash must
            // be 64 lowercase hex characters, the same form that download builds for comparison.
            if (!release.version().matches("[0-9]{1,5}(\\.[0-9]{1,5}){2}")
                    || !release.sha256().matches("[a-f0-9]{64}"))
                throw new IllegalStateException("Invalid update information");
            return release.code() > installed(context).versionCode ? release : null;
        } finally { connection.disconnect(); }
    }

    static File download(Context context, Release release) throws Exception {
        File directory = new File(context.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IllegalStateException("Cannot store update");
        // The name is fixed, so each download overwrites the previous file.
        File apk = new File(directory, "collector.apk");
        HttpsURLConnection connection = open(
                "FootfallCam-Android-Collector-" + release.version() + ".apk");
        boolean completed = false;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connection.getInputStream();
                 DigestOutputStream output = new DigestOutputStream(new FileOutputStream(apk), digest)) {
                // Bytes pass through the digest as they are written, so the hash covers exactly
                // what reached the file.
                transfer(input, output, MAX_APK);
            }
            StringBuilder actual = new StringBuilder();
            // The mask turns each byte into 0 to 255, so for example byte -1 prints as ff.
            for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!release.sha256().equals(actual.toString()))
                throw new IllegalStateException("Update checksum mismatch");

            PackageInfo current = installed(context);
            PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(
                    apk.getPath(), SIGNATURES);
            // A null archive means the package manager could not parse the file. The version code
            // must also be above the installed one here, so a stale latest.json cannot lead to a
            // downgrade. Signer sets are compared as sets, so their order does not matter.
            if (archive == null || !current.packageName.equals(archive.packageName)
                    || archive.versionCode != release.code()
                    || archive.versionCode <= current.versionCode
                    || !release.version().equals(archive.versionName)
                    || !signers(current).equals(signers(archive)))
                throw new IllegalStateException("Update does not match installed app");
            // Set only after every check passes, so the finally block keeps the file only on full
            // success.
            completed = true;
            return apk;
        } finally {
            connection.disconnect();
            if (!completed) apk.delete();
        }
    }

    private static PackageInfo installed(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), SIGNATURES);
    }

    private static HashSet<Signature> signers(PackageInfo packageInfo) {
        // On API 28 and later only the current content signers are compared.
        Signature[] signatures = Build.VERSION.SDK_INT >= 28
                ? packageInfo.signingInfo.getApkContentsSigners()
                : packageInfo.signatures;
        if (signatures == null || signatures.length == 0)
            throw new IllegalStateException("Missing app signature");
        return new HashSet<>(Arrays.asList(signatures));
    }

    private static HttpsURLConnection open(String asset) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(ROOT + asset).openConnection();
        // Redirects are not followed, so a moved asset fails as a non-200 status.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            // Disconnects before throwing, because the caller never receives this connection.
            connection.disconnect();
            throw new IllegalStateException("Update server unavailable");
        }
        return connection;
    }

    private static void transfer(InputStream input, OutputStream output, int limit)
            throws Exception {
        byte[] buffer = new byte[8192];
        int total = 0;
        for (int count; (count = input.read(buffer)) != -1;) {
            total += count;
            // The total is checked before each write, so at most the limit reaches the output:
            // 4096 bytes for latest.json and 30 MiB for the APK.
            if (total > limit) throw new IllegalStateException("Update is too large");
            output.write(buffer, 0, count);
        }
    }

    record Release(int code, String version, String sha256) {}
}
