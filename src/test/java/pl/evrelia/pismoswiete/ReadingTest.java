/*
 * Exercises the chapter reader: moving between chapters by page links and flings, limits for
 * guests, the index screens, the settings panel and dictionary, definition and comment links. Link
 * taps are simulated by calling the web view client's shouldOverrideUrlLoading with an asset URL.
 * Rendered pages are read from the web view's last loadDataWithBaseURL call. Screen helpers always
 * act on the activity's current screen, so each step waits with open or waitUntil before reading
 * the next screen. Two tests build a second MainActivity to show that reading position and reader
 * settings outlast the first activity.
 */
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

import androidx.gridlayout.widget.GridLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.data.ApiCalls;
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
        // Nothing is started here: the method only waits until the current screen has the given
        // type and has built its view.
        waitUntil(() -> screen.isInstance(activity.currentScreen()) && activity.currentScreen().getView() != null);
    }

    private void read() {
        activity.findViewById(R.id.buttonRead).performClick();
        open(ChapterFragment.class);
    }

    /** A tap on a link of the chapter page, as the WebView reports it. */
    private void link(String href) {
        shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), "file:///android_asset/" + href);
        // The condition is already true, so this call waits on no state of its own.
        waitUntil(() -> true);
    }

    private void fling(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // A gesture of three events, down, move and up, at 0, 20 and 40 ms, through the midpoint.
        // For fling(500, 100) the x values are 500, 300 and 100 at a fixed y of 300.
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
        // Fails with the grid's text when no item has the exact label, so a wrong label or list
        // mode shows in the error.
        throw new AssertionError(text + " not in " + screenText(grid));
    }

    @Test
    public void readerMovesByLinksAndFlingsAndStopsAtTheEnds() {
        startApp();
        logIn("czytelnik@example.com");
        read();
        assertEquals("Rdz 1", title());
        assertTrue(html().contains("Pierwsze dni świata"));
        // On the first chapter the previous-chapter link is rendered with the class "invisible",
        // while next-chapter has an empty class.
        assertTrue(html().contains("<a href=\"prev-chapter\" class=\"invisible\">"));
        assertTrue(html().contains("<a href=\"next-chapter\" class=\"\">"));

        link("next-chapter");
        link("next-chapter");
        assertEquals("Rdz 3", title());
        assertTrue(html().contains("Wąż i owoc"));
        assertTrue(html().contains("<a href=\"next-chapter\" class=\"invisible\">"));
        // A leftward fling asks for the next chapter, but Rdz 3 is the last one here, so the title
        // stays.
        fling(500, 100);
        assertEquals("Rdz 3", title());
        // A rightward fling goes to the previous chapter: Rdz 3 becomes Rdz 2.
        fling(100, 500);
        assertEquals("Rdz 2", title());
        link("prev-chapter");
        // After the link goes from Rdz 2 to Rdz 1, a rightward fling on the first chapter stays
        // there, and a leftward one moves on to Rdz 2.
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
        // A guest can open the first chapter without any dialog being shown.
        assertFalse(ShadowDialog.getShownDialogs().size() > 0);

        link("next-chapter");
        Dialog blocked = ShadowDialog.getLatestDialog();
        assertTrue(blocked.isShowing());
        // Going past the first chapter as a guest shows a blocking dialog, whose text starts with
        // the chapter it stopped at. Closing it leaves the reader on Rdz 1.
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
        // The testaments grid shows short labels; list mode switches them to full names, and a
        // second press switches back.
        assertEquals("ST\nNT\n", screenText(screen().findViewById(R.id.gridTestaments)));
        screen().findViewById(R.id.buttonListMode).performClick();
        assertEquals("Stary Testament\nNowy Testament\n", screenText(screen().findViewById(R.id.gridTestaments)));
        screen().findViewById(R.id.buttonListMode).performClick();
        tap(screen().findViewById(R.id.gridTestaments), "NT");

        open(TomesFragment.class);
        assertEquals("Nowy Testament\n", screenText(screen().findViewById(R.id.title)));
        assertEquals("Mt\nMk\n", screenText(screen().findViewById(R.id.gridTomes)));
        // Grid mode lays tomes out in four columns, list mode in one.
        assertEquals(4, ((GridLayout) screen().findViewById(R.id.gridTomes)).getColumnCount());
        screen().findViewById(R.id.buttonListMode).performClick();
        assertEquals(1, ((GridLayout) screen().findViewById(R.id.gridTomes)).getColumnCount());
        tap(screen().findViewById(R.id.gridTomes), "Mk");

        open(ChaptersFragment.class);
        // The chapters screen opens in list mode with "Rozdział" labels, because list mode was
        // switched on at the tomes screen. Pressing the button returns it to bare numbers.
        assertEquals("Rozdział 1\nRozdział 2\n", screenText(screen().findViewById(R.id.gridChapters)));
        screen().findViewById(R.id.buttonListMode).performClick();
        assertEquals("1\n2\n", screenText(screen().findViewById(R.id.gridChapters)));
        tap(screen().findViewById(R.id.gridChapters), "2");

        open(ChapterFragment.class);
        assertEquals("Mk 2", title());
        assertTrue(html().contains("Pytanie o szabat"));

        MainActivity first = activity;
        // A new activity is built while the first is still alive. Reading there reopens Mk 2, so
        // the position is stored outside the activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.currentScreen() != null);
        read();
        assertEquals("Mk 2", title());
        first.finish();
    }

    private void click(int id, int times) {
        for (int i = 0; i < times; i++) {
            // Each click acts on the current screen's view, which may be re-rendered between
            // clicks.
            screen().findViewById(id).performClick();
        }
        waitUntil(() -> true);
    }

    @Test
    public void settingsPanelStoresEachSettingAndRendersThePageWithIt() {
        startApp();
        logIn("ustawienia@example.com");
        // An array holds the flags because the callbacks can only assign to an element of an
        // effectively final local, not to the local itself. The waitUntil below needs both saves
        // done before reading.
        boolean[] saved = {false, false};
        ApiCalls.saveNote(activity, "Rdz", "1", "2", "Moja notatka", r -> saved[0] = true);
        ApiCalls.saveBookmark(activity, "0", "Rdz", "1", "3", "Zakładka", r -> saved[1] = true);
        waitUntil(() -> saved[0] && saved[1]);
        read();
        // The note on verse 2 and the bookmark on verse 3 appear in the chapter page as "note-2"
        // and "bookmark-3" links.
        waitUntil(() -> html().contains("href=\"bookmark-3\""));
        assertTrue(html().contains("href=\"note-2\""));
        assertTrue(html().contains("<body class=\"font-size-5 line-height-3\""));
        assertTrue(html().contains("href=\"pismo.main.min.css\"><style></style>"));
        screen().findViewById(R.id.buttonSettings).performClick();
        assertEquals(View.VISIBLE, screen().findViewById(R.id.layoutSettingsPanel).getVisibility());
        assertEquals("v1.47, b8", ((TextView) screen().findViewById(R.id.versionName)).getText().toString());

        click(R.id.buttonFontSizeUp, 8);
        // The font size starts at 5, so 8 presses give 13. A ninth press keeps 13, so 13 is the
        // upper limit.
        assertEquals(13, AppSettings.getFontSize(activity));
        click(R.id.buttonFontSizeUp, 1);
        assertTrue(html().contains("font-size-13 "));
        click(R.id.buttonFontSizeDown, 13);
        // 13 presses down from 13 stop at 1; the twelfth press already reaches 1, so 1 is the
        // lower limit.
        assertEquals(1, AppSettings.getFontSize(activity));
        click(R.id.buttonLineHeight2, 1);
        assertTrue(screen().findViewById(R.id.buttonLineHeight2).isSelected());
        click(R.id.buttonTextAlignJustify, 1);
        click(R.id.buttonFontFaceSans, 1);
        assertTrue(html().contains("<body class=\"font-size-1 line-height-5 text-align-justify\""));
        assertTrue(html().contains("font-family: Roboto;"));

        for (int id : new int[]{R.id.checkboxShowNotes, R.id.checkboxShowBookmarks, R.id.checkboxShowDictionaries,
                R.id.checkboxShowDefinitions, R.id.checkboxShowComments, R.id.checkboxNightMode}) {
            // One click on each checkbox turns off notes, bookmarks, dictionary, definition and
            // comment links, and turns night mode on.
            click(id, 1);
        }
        assertFalse(AppSettings.getShowNotes(activity) || AppSettings.getShowBookmarks(activity));
        assertFalse(html().contains("note-2") || html().contains("bookmark-3"));
        // Hidden link kinds become display:none rules in the page's style block, and night mode
        // swaps the stylesheet.
        assertTrue(html().contains("href=\"pismo.main.night.min.css\"><style>.link.dictionary{display:none;}"
                + ".link.definition{display:none;}.link.comment,.link.chapter-comment{display:none;}"));

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.currentScreen() != null);
        read();
        // The second activity renders with the stored font size, line height, alignment and night
        // mode, and its checkboxes show the stored states.
        assertTrue(html().contains("<body class=\"font-size-1 line-height-5 text-align-justify\""));
        assertTrue(html().contains("pismo.main.night.min.css"));
        assertTrue(screen().findViewById(R.id.checkboxNightMode).isSelected());
        assertFalse(screen().findViewById(R.id.checkboxShowNotes).isSelected());
        click(R.id.checkboxShowNotes, 1);
        click(R.id.checkboxNightMode, 1);
        assertTrue(html().contains("href=\"note-2\""));
        // Turning notes back on and night mode off restores the note link and the day stylesheet.
        assertTrue(html().contains("href=\"pismo.main.min.css\""));
    }

    private WebView infoDialog(String key) {
        // Taps the link, checks that the newest dialog is showing, and returns the web view that
        // holds its text.
        link(key);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info.findViewById(R.id.content);
    }

    @Test
    public void lookupLinksShowTheCatalogText() {
        startApp();
        read();
        // Definition links carry a key such as "definition_swiatlo" as their href.
        assertTrue(html().contains("<a class=\"link definition\"  href=\"definition_swiatlo\">światło</a>"));
        WebView text = infoDialog("definition_swiatlo");
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("<b>Światło</b> – pierwsze dzieło"));

        link("next-chapter");
        // The guest's next-chapter tap raised the blocking dialog, so it is dismissed. The
        // dictionary link below is then tapped on the chapter still shown.
        ShadowDialog.getLatestDialog().dismiss();
        text = infoDialog("dictionary_szabat");
        assertEquals("Szabat", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains(
                "<div class=\"preview comment\"><span class=\"entry-content\"><p><b>Szabat</b> – Siódmy dzień"));
        ShadowDialog.getLatestDialog().dismiss();

        link("comment_101");
        // For a guest, a comment link leads to the login screen instead of a dialog.
        open(LoginFragment.class);
    }

    @Test
    public void commentLinkOffersPremiumToALoggedInUser_unknownDictionaryKeysDoNotCrash() {
        startApp();
        logIn("komentarz@example.com");
        read();
        assertTrue(html().contains("href=\"comment_1\""));
        infoDialog("comment_1");
        Dialog comment = ShadowDialog.getLatestDialog();
        // For a logged-in user, the comment dialog shows a code field.
        assertTrue(comment.findViewById(R.id.editCode).isShown());
        comment.dismiss();

        infoDialog("dictionary_nieznane");
        ShadowDialog.getLatestDialog().dismiss();
        // Unknown dictionary and definition keys still show a dialog, with no exception thrown.
        infoDialog("definition_nieznana");
    }
}
