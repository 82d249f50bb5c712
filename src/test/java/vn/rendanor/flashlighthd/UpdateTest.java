/*
 * Checks the update offer that the app makes at launch, against a local UpdateServer on port 80
 * that serves a small file as the APK. Each test keeps its server in the server field, so
 * stopServer frees the port afterwards. offer writes the file and starts the server before it
 * launches, so the version check at start can reach the server. Dialogs are told apart by title,
 * and the outcomes by whether the activity finished or started the installer.
 */
package vn.rendanor.flashlighthd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.rendanor.flashlighthd.StartApp.launch;
import static vn.rendanor.flashlighthd.StartApp.settle;
import static vn.rendanor.flashlighthd.StartApp.tap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import update.UpdateServer;
import vn.rendanor.flashlighthd.d.UpdateMode;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The bytes served as the APK, compared later with the downloaded copy.
     */
    private final byte[] apk = "PK update".getBytes();
    private UpdateServer server;

    private Activity offer(int version, boolean forced) throws Exception {
        // A fresh temporary directory on each call keeps the served name app.apk, so the download
        // URL is /apps/app.apk.
        Path file = Files.createTempDirectory("offer").resolve("app.apk");
        Files.write(file, apk);
        server = new UpdateServer(version, forced, file);
        return launch(true);
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString() : null;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void newerVersionOffersUpdateThatNoDismisses() throws Exception {
        // Version 5 brings up the Update dialog, and Cancel only dismisses it because the update
        // is not forced.
        Activity activity = offer(5, false);
        assertEquals("Update", dialogTitle());
        tap(activity, "Cancel");
        assertNull(dialogTitle());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void forcedUpdateDeclinedFinishes() throws Exception {
        Activity activity = offer(5, true);
        // Declining a forced update finishes the activity.
        tap(activity, "Cancel");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionNotAboveTwoOrNoServerOffersNothing() throws Exception {
        // Version 2 gets no offer even when it is forced.
        offer(2, true);
        assertNull(dialogTitle());
        // Once the server is stopped nothing listens on port 80, and a new launch must still show
        // no dialog.
        server.stop();
        launch(true);
        assertNull(dialogTitle());
    }

    @Test
    public void forceModeAsksWithTestForce() throws Exception {
        MainActivity activity = (MainActivity) offer(1, false);
        // Asking in UpdateMode.MODE adds mode=test-force to the query; the last request line is
        // checked because the launch also asked.
        activity.fetchVersion(UpdateMode.MODE);
        settle();
        assertEquals("GET /apps/update?mode=test-force", server.requests.get(server.requests.size() - 1));
    }

    @Test
    public void failedDownloadOpensNoInstaller() throws Exception {
        // The file does not exist, so the server's handler throws when it reads it and the
        // download fails.
        server = new UpdateServer(5, false, Paths.get("missing.apk"));
        Activity activity = launch(true);
        // OK accepts the offer shown at launch.
        tap(activity, "OK");
        settle();
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void acceptedUpdateDownloadsApkAndOpensInstaller() throws Exception {
        Activity activity = offer(5, false);
        tap(activity, "OK");
        // The download runs off the main thread, so settle is repeated, at most 10 times, until
        // the activity finishes.
        for (int i = 0; i < 10 && !activity.isFinishing(); i++) {
            settle();
        }
        // The downloaded APK is expected at Flashlight/app.apk on external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "Flashlight/app.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(file), install.getData());
        // The installer is opened with a view intent of the package-archive MIME type on the saved
        // file's URI.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(activity.isFinishing());
    }
}
