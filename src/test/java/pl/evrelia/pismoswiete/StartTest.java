/*
 * Checks the app's first and second launch: the first must create the database, store data version
 * 8, load two testaments and show the login/register button; a second activity must reach the
 * start screen without rewriting the database.
 */
package pl.evrelia.pismoswiete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.fragments.StartFragment;
import pl.pismoswiete.standard.R;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartUnpacksDataAndShowsStart_secondStartDoesNot() {
        startApp();
        File database = activity.getDatabasePath("data.sqlite");
        assertTrue(database.exists());
        assertEquals(8, AppSettings.getDataVersion(activity));
        assertEquals(2, AppUtils.catalog.getTestaments().length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLoginRegister).getVisibility());
        // the Wi-Fi address is the placeholder that every device reports: the Android id is used
        assertEquals("5F3A9C1E7B2D4A60", AppSettings.getDeviceId(activity));

        // Backdating the file's modification time to 1000 ms lets the last assertion catch any
        // rewrite by the second start, since writing the file would change that time.
        database.setLastModified(1000);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> second.currentScreen() instanceof StartFragment);
        assertEquals(1000, database.lastModified());
    }
}
