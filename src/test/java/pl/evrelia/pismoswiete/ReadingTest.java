package pl.evrelia.pismoswiete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.fragments.ChapterFragment;
import pl.evrelia.pismoswiete.fragments.ChaptersFragment;
import pl.evrelia.pismoswiete.fragments.LoginFragment;
import pl.evrelia.pismoswiete.fragments.TestamentsFragment;
import pl.evrelia.pismoswiete.fragments.TomesFragment;
import pl.pismoswiete.standard.R;

public class ReadingTest extends AppTestBase {

    private View screen() {
        return activity.currentScreen().getView();
    }

    private WebView page() {
        return screen().findViewById(R.id.webView);
    }

    private String html() {
        return shadowOf(page()).getLastLoadDataWithBaseURL().data;
    }

    private String title() {
        return ((TextView) screen().findViewById(R.id.textChapterTitle)).getText().toString();
    }

    /** Opens the screen the app shows next and waits for its view. */
    private void open(Class<?> screen) {
        waitUntil(() -> screen.isInstance(activity.currentScreen()) && activity.currentScreen().getView() != null);
    }

    private void read() {
        activity.findViewById(R.id.buttonRead).performClick();
        open(ChapterFragment.class);
    }

    /** A tap on a link of the chapter page, as the WebView reports it. */
    private void link(String href) {
        shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), "file:///android_asset/" + href);
        waitUntil(() -> true);
    }

    private void fling(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float[] xs = {fromX, (fromX + toX) / 2, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            page().onTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], xs[i], 300, 0));
        }
    }

    private void tap(ViewGroup grid, String text) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView item = grid.getChildAt(i).findViewById(R.id.textItem);
            if (item.getText().toString().equals(text)) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError(text + " not in " + screenText(grid));
    }

    @Test
    public void readerMovesByLinksAndFlingsAndStopsAtTheEnds() {
        startApp();
        logIn("czytelnik@example.com");
        read();
        assertEquals("Rdz 1", title());
        assertTrue(html().contains("Pierwsze dni świata"));
        assertTrue(html().contains("<a href=\"prev-chapter\" class=\"invisible\">"));
        assertTrue(html().contains("<a href=\"next-chapter\" class=\"\">"));

        link("next-chapter");
        link("next-chapter");
        assertEquals("Rdz 3", title());
        assertTrue(html().contains("Wąż i owoc"));
        assertTrue(html().contains("<a href=\"next-chapter\" class=\"invisible\">"));
        fling(500, 100);
        assertEquals("Rdz 3", title());
        fling(100, 500);
        assertEquals("Rdz 2", title());
        link("prev-chapter");
        fling(100, 500);
        assertEquals("Rdz 1", title());
        fling(500, 100);
        assertEquals("Rdz 2", title());
    }

    @Test
    public void guestReadsOnlyFirstChapters() {
        startApp();
        read();
        assertEquals("Rdz 1", title());
        assertFalse(ShadowDialog.getShownDialogs().size() > 0);

        link("next-chapter");
        Dialog blocked = ShadowDialog.getLatestDialog();
        assertTrue(blocked.isShowing());
        assertTrue(screenText(blocked.findViewById(R.id.dialogBackground)).startsWith("Rozdział 2\n"));
        blocked.findViewById(R.id.buttonClose).performClick();
        waitUntil(() -> true);
        assertEquals("Rdz 1", title());

        link("next-chapter");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonLogin).performClick();
        open(LoginFragment.class);
    }

    @Test
    public void indexOpensChosenChapter_listModeToggles_positionKeptAcrossStarts() {
        startApp();
        logIn("spis@example.com");
        read();
        screen().findViewById(R.id.buttonIndex).performClick();
        open(TestamentsFragment.class);
        assertEquals("ST\nNT\n", screenText(screen().findViewById(R.id.gridTestaments)));
        screen().findViewById(R.id.buttonListMode).performClick();
        assertEquals("Stary Testament\nNowy Testament\n", screenText(screen().findViewById(R.id.gridTestaments)));
        screen().findViewById(R.id.buttonListMode).performClick();
        tap(screen().findViewById(R.id.gridTestaments), "NT");

        open(TomesFragment.class);
        assertEquals("Nowy Testament\n", screenText(screen().findViewById(R.id.title)));
        assertEquals("Mt\nMk\n", screenText(screen().findViewById(R.id.gridTomes)));
        screen().findViewById(R.id.buttonListMode).performClick();
        assertEquals("Ewangelia według św. Mateusza\nEwangelia według św. Marka\n",
                screenText(screen().findViewById(R.id.gridTomes)));
        tap(screen().findViewById(R.id.gridTomes), "Ewangelia według św. Marka");

        open(ChaptersFragment.class);
        assertEquals("Rozdział 1\nRozdział 2\n", screenText(screen().findViewById(R.id.gridChapters)));
        screen().findViewById(R.id.buttonListMode).performClick();
        assertEquals("1\n2\n", screenText(screen().findViewById(R.id.gridChapters)));
        tap(screen().findViewById(R.id.gridChapters), "2");

        open(ChapterFragment.class);
        assertEquals("Mk 2", title());
        assertTrue(html().contains("Pytanie o szabat"));

        MainActivity first = activity;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.currentScreen() != null);
        read();
        assertEquals("Mk 2", title());
        first.finish();
    }
}
