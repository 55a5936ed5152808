package pl.evrelia.pismoswiete;

import org.junit.Test;

/**
 * The README's start command: the app started as its launcher does, against the server stand-in;
 * prints what the screen shows once loading is done.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        startApp();
        System.out.println("=== screen ===\n" + screenText(activity.getWindow().getDecorView()));
    }
}
