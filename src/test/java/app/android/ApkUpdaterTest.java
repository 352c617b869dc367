package app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.journal.GameClient;

import com.alrevia.obmedex.client.android.AndroidLauncher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AccountService;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    private AndroidLauncher launcher;
    private ApkUpdater updater;

    @Before
    public void setUp() throws Exception {
        AccountService.shared();
        // Built without setup(), so the activity's lifecycle methods do not run here; the first
        // test builds its own started launcher.
        launcher = Robolectric.buildActivity(AndroidLauncher.class).get();
        updater = new ApkUpdater(launcher);
    }

    private static byte[] apk(String version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write((version + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] data) throws Exception {
        // Each digest byte becomes two lower-case hex digits, so a SHA-256 gives 64 characters.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void upload(String url, byte[] body) throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, put.getResponseCode());
    }

    private static void publish(String version, String url, String sha256, long size) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(ApkUpdater.launcherApiUrl()).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(("{\"android\":{\"version\":\"" + version + "\",\"url\":\"" + url
            + "\",\"sha256\":\"" + sha256 + "\",\"size\":" + size + "}}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // Appending .1 gives one more version part than the client's, which counts as newer.
        String latest = GameClient.clientVersion + ".1";
        byte[] body = apk(latest);
        // No url in the release: the updater falls back to apkDownloadUrl().
        upload(ApkUpdater.apkDownloadUrl(), body);
        publish(latest, "", sha256(body), body.length);

        // The launcher checks for an update on its own thread at every start.
        System.setProperty("obmedex.launcher.attached", "true");
        launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        updater = launcher.installer;
        AlertDialog dialog = null;
        // Polls up to 200 times at 25 ms, about five seconds, idling the main looper each time so
        // a dialog posted from the check's thread gets shown.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains(latest + " is available"));

        // Accepting starts the download; the install intent appears only after it, so it is polled
        // the same way.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = null;
        for (int i = 0; i < 200 && install == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(launcher).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over through the app's content provider under updates, named by its
        // version.
        assertEquals("content://com.alrevia.obmedex.client.android.provider/updates/Obmedex-" + latest + ".apk",
            install.getData().toString());
        // The handoff stays recorded with its version, which the next test relies on to detect an
        // install that did not happen.
        assertTrue(updater.handoff.isPending());
        assertEquals(latest, updater.prefs.getString("apk_handoff_version", null));
    }

    @Test
    public void returnedHandoffOffersTheUpdateAgain() throws Exception {
        String latest = GameClient.clientVersion + ".1";
        publish(latest, "http://127.0.0.1:1/Obmedex.apk", "ab", 10);
        // A recorded handoff for a version still newer than the running client means it was not
        // installed; the dialog says so and the record is removed.
        updater.recordHandoff(10, latest, "http://127.0.0.1:1/Obmedex.apk", "ab");

        updater.checkForUpdate();

        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
            .contains(latest + " was not installed"));
        assertFalse(updater.prefs.contains("apk_handoff_version"));
    }

    @Test
    public void currentVersionOffersNothingAndForgetsTheHandoff() throws Exception {
        publish(GameClient.clientVersion, "", "", -1);
        // The recorded handoff names 0.1, not the published version, and it is still cleared.
        updater.recordHandoff(-1, "0.1", ApkUpdater.apkDownloadUrl(), "");

        updater.checkForUpdate();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(updater.prefs.contains("apk_handoff_version"));

        // An older release with more parts is no update either.
        publish("0.9.9", "", "", -1);
        updater.checkForUpdate();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void stagedApkMustMatchSizeHashAndEmbeddedVersion() throws Exception {
        byte[] body = apk("2.0");
        File file = new File(launcher.getCacheDir(), "staged.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body);
        }
        String hash = sha256(body);
        // The expected hash is compared ignoring case and the size must match exactly; with an
        // empty hash only the size is checked, and a size of -1 is refused.
        assertTrue(ApkUpdater.verifyApk(file, hash.toUpperCase(), body.length));
        assertFalse(ApkUpdater.verifyApk(file, hash, body.length + 1));
        assertFalse(ApkUpdater.verifyApk(file, "", -1));
        assertTrue(ApkUpdater.verifyApk(file, "", body.length));
        // Spaces around the expected version are ignored.
        assertTrue(ApkUpdater.isStagedVersionCurrent(file, " 2.0 "));
        assertFalse(ApkUpdater.isStagedVersionCurrent(file, "2.1"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 65-character version in version.txt is not read back, so readEmbeddedVersion
            // returns null.
            out.write(apk("1".repeat(65)));
        }
        assertNull(ApkUpdater.readEmbeddedVersion(file));
    }
}
