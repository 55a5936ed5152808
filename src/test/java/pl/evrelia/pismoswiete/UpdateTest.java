/*
 * Tests the data update: resuming with a newer version offered opens a download dialog, and
 * downloading unpacks the zip, stores the version and restarts MainActivity, while cancel, close,
 * a failed download and an expired session keep version 8. start keeps the controller so offered
 * can pause and resume the same activity.
 */
package pl.evrelia.pismoswiete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.fragments.LoginFragment;
import pl.evrelia.pismoswiete.fragments.StartFragment;
import pl.pismoswiete.standard.R;

public class UpdateTest extends AppTestBase {

    /**
     * Relative to the working directory, so the tests must run from the module folder; it is
     * offered again as version 8 after each test.
     */
    private static final File BUNDLED = new File("src/main/assets/data.zip");

    private ActivityController<MainActivity> controller;

    @After
    public void bundledDataAgain() {
        server.setData(BUNDLED, 8);
    }

    /** Starts the app as startApp does, keeping the controller to pause and resume it. */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        waitUntil(() -> activity.currentScreen() instanceof StartFragment);
    }

    /** The bundled data plus 2.6 MiB of incompressible filler: a zip of about 3 MiB. */
    private static File newerData() throws Exception {
        File zip = File.createTempFile("data-9", ".zip");
        zip.deleteOnExit();
        try (ZipFile bundled = new ZipFile(BUNDLED); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Enumeration<? extends ZipEntry> e = bundled.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                // Each entry is copied under its own name, so the newer data still holds
                // everything version 8 has.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bundled.getInputStream(entry).readAllBytes());
            }
            // 2.6 MiB is 2.6 × 1048576 = 2726297.6 bytes, cut to 2726297; the first test checks
            // this exact length on the unpacked filler.bin.
            byte[] filler = new byte[2726297];
            // A fixed seed gives the same bytes on every run, and random bytes barely compress, so
            // the zip stays near 3 MiB.
            new Random(9).nextBytes(filler);
            out.putNextEntry(new ZipEntry("filler.bin"));
            out.write(filler);
        }
        return zip;
    }

    /** The server offers this data; resuming the app opens the download dialog. */
    private Dialog offered(File data, int version) {
        server.setData(data, version);
        controller.pause().resume();
        // The download button tells the update dialog apart from any other dialog that may be
        // showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.buttonDownload) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void newerVersionOnResume_downloadsUnpacksStoresVersionAndRestarts() throws Exception {
        start(null);
        logIn("ula@example.com");
        pause(300);
        // With version 8 offered, equal to the installed one, no update dialog may show after
        // login.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        Dialog dialog = offered(newerData(), 9);
        String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
        // The new_version_available text with [SIZE] replaced by 3, matching the zip of about 3
        // MiB.
        assertEquals(activity.getString(R.string.new_version_available).replace("[SIZE]", "3"), message);
        assertEquals(View.GONE, dialog.findViewById(R.id.progressLayout).getVisibility());

        dialog.findViewById(R.id.buttonDownload).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressLayout).getVisibility());
        // A finished update finishes the activity, so this wait covers downloading, unpacking and
        // storing the version.
        waitUntil(() -> activity.isFinishing());
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.processing), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals(9, AppSettings.getDataVersion(activity));
        // filler.bin lies beside data.sqlite at full length, so the zip was unpacked in full into
        // the database folder.
        assertTrue(new File(activity.getDatabasePath("data.sqlite").getParent(), "filler.bin").length() == 2726297);
        assertFalse(new File(activity.getCacheDir(), "data-9.zip").exists());

        // Starting again from the intent the app fired shows no dialog, since version 9 is now
        // installed and offered.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        start(restart);
        pause(300);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancelAndCloseStop_failedDownloadShowsError_staleSessionAsksForLogin() throws Exception {
        start(null);
        logIn("wit@example.com");
        File newer = newerData();

        Dialog dialog = offered(newer, 9);
        dialog.findViewById(R.id.buttonDownload).performClick();
        // Cancel during the download must stop it: a second later the activity still runs and
        // version 8 stays.
        dialog.findViewById(R.id.buttonCancel).performClick();
        assertFalse(dialog.isShowing());
        pause(1000);
        assertFalse(activity.isFinishing());
        assertEquals(8, AppSettings.getDataVersion(activity));

        dialog = offered(newer, 9);
        dialog.findViewById(R.id.buttonClose).performClick();
        assertFalse(dialog.isShowing());

        dialog = offered(newer, 9);
        // The dialog offered 9 but the server now offers 10; the download is expected to fail,
        // with the alert quoting HTTP 404 and version 8 still installed.
        server.setData(newer, 10);
        dialog.findViewById(R.id.buttonDownload).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.download_error).replace("[ERROR]", "HTTP 404"), shadowOf(error).getMessage().toString());
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(8, AppSettings.getDataVersion(activity));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A token the server never gave out makes the check on the next resume fail with the
        // session-expired message, and confirming it opens the login screen.
        AppSettings.setUserToken(activity, "stale");
        controller.pause().resume();
        // The earlier error alert stays the latest until a new one appears, so the wait compares
        // against it.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != error);
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sesja wygasła. Zaloguj się ponownie.", shadowOf(expired).getMessage().toString());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> activity.currentScreen() instanceof LoginFragment);
    }
}
