/*
 * Tests the search screen opened from the reader: typing, the hit list, paging, page size and
 * scope. Every search is followed by done, which waits until the screen's wait view is GONE. Only
 * after that are the list adapter's rows read. Row 0 of the adapter is the pager row, with the
 * "from - to z total" text, page buttons and a page-size spinner. Hits follow it, plus one more
 * row, so the row count is hits + 2. Tapping a hit opens the chapter and scrolls to the verse or
 * pericope; back returns to the search with its query and hits.
 */
package pl.evrelia.pismoswiete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.fragments.ChapterFragment;
import pl.evrelia.pismoswiete.fragments.SearchFragment;
import pl.pismoswiete.standard.R;

public class SearchTest extends AppTestBase {

    private View screen() {
        return activity.currentScreen().getView();
    }

    /** Waits for the screen and for the replies that it asks for, the way a reader's pace gives them. */
    private void open(Class<?> screen) {
        waitUntil(() -> screen.isInstance(activity.currentScreen()) && activity.currentScreen().getView() != null);
        // After the screen appears, pending background work is run, so replies asked for while
        // opening are in place before the test goes on.
        finishBackgroundWork();
    }

    private void searchFromReader() {
        startApp();
        logIn("szukam@example.com");
        activity.findViewById(R.id.buttonRead).performClick();
        open(ChapterFragment.class);
        screen().findViewById(R.id.buttonSearch).performClick();
        open(SearchFragment.class);
    }

    private void done() {
        // The search is counted as done only once the wait view is GONE; INVISIBLE would not end
        // the wait.
        waitUntil(() -> screen().findViewById(R.id.wait).getVisibility() == View.GONE);
    }

    private void type(String text) {
        ((EditText) screen().findViewById(R.id.editSearch)).setText(text);
        done();
    }

    private ListView list() {
        return screen().findViewById(R.id.listSearch);
    }

    /** The row as the list's adapter draws it. */
    private View row(int i) {
        // Built fresh from the adapter with no recycled view, so each call gives a new row view.
        return list().getAdapter().getView(i, null, list());
    }

    private String text(int i) {
        return screenText(row(i));
    }

    private String pager() {
        return ((TextView) row(0).findViewById(R.id.textInfo)).getText().toString();
    }

    /** A choice in a spinner, as the spinner reports it. */
    private void choose(AdapterView<?> spinner, int position) {
        // The listener is called directly, so the spinner's own selection is not what drives the
        // new search.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, 0);
        done();
    }

    @Test
    public void hitsOpenTheChapterAtTheVerse_backReturnsToTheSearch() throws Exception {
        searchFromReader();
        type("przyjaciele");
        // One hit gives 3 rows: the pager, the hit at position 1 and one more row.
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("1 - 1 z 1", pager());
        assertEquals("Mk 2, 2\nPrzyjaciele chorego zrobili otwór w dachu i spuścili go na noszach.\n", text(1));

        list().performItemClick(row(1), 1, 0);
        open(ChapterFragment.class);
        assertEquals("Mk 2", ((TextView) screen().findViewById(R.id.textChapterTitle)).getText().toString());
        WebView page = screen().findViewById(R.id.webView);
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
        // When the page finishes loading, the reader runs a script that scrolls to verse 2, taken
        // from the hit "Mk 2, 2".
        assertEquals("javascript:scrollToVerse(\"2\")", shadowOf(page).getLastLoadedUrl());

        activity.onBackPressed();
        open(SearchFragment.class);
        done();
        assertEquals("przyjaciele", ((EditText) screen().findViewById(R.id.editSearch)).getText().toString());
        // Back restores the search text and its 3 rows.
        assertEquals(3, list().getAdapter().getCount());

        type("ogrodu");
        assertEquals("Rdz 3, Wyjście z ogrodu\nPan szukał ich wieczorem, a oni ukryli się między drzewami.\n", text(1));
        list().performItemClick(row(1), 1, 0);
        open(ChapterFragment.class);
        page = screen().findViewById(R.id.webView);
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
        // A hit on a section title scrolls to that pericope by name instead of to a verse.
        assertEquals("javascript:scrollToPericope(\"Wyjście z ogrodu\")", shadowOf(page).getLastLoadedUrl());
        Thread.sleep(550); // a second back within 500 ms asks to exit instead
        activity.onBackPressed();
        open(SearchFragment.class);
        done();

        type("mk 2");
        // A query in the form of a reference, such as "mk 2", finds the chapter itself.
        assertTrue(text(1).startsWith("Mk 2\nDo domu, w którym nauczał Jezus"));

        screen().findViewById(R.id.buttonClear).performClick();
        done();
        // After clearing there are no rows at all, not even the pager.
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void scopeAndPageSizeChangeTheHits_pagerMovesPages() {
        searchFromReader();
        // a chapter that both title passes find counts once, whichever page is shown
        type("r");
        // Keeps the " z total" part, so the check below only needs the same total on page 2.
        String total = pager().substring(pager().indexOf(" z "));
        row(0).findViewById(R.id.buttonRight).performClick();
        done();
        assertEquals("11 - 20" + total, pager());

        type("rz");
        assertEquals(12, list().getAdapter().getCount());
        // With 10 hits a page, 23 hits give 12 rows on page 1 (pager + 10 + 1) and buttons 1, 2, 3
        // and ">". The "<" button is GONE on the first page.
        assertEquals("1 - 10 z 23", pager());
        assertEquals("Rdz 1, Ląd, rośliny i zwierzęta\nPotem oddzielił wody od suchego lądu i nazwał go ziemią.\n", text(1));
        assertEquals(View.GONE, row(0).findViewById(R.id.buttonLeft).getVisibility());
        assertEquals("1\n2\n3\n>\n", screenText((View) row(0).findViewById(R.id.buttonRight).getParent()));

        row(0).findViewById(R.id.buttonRight).performClick();
        done();
        assertEquals("11 - 20 z 23", pager());
        row(0).findViewById(R.id.button3).performClick();
        done();
        assertEquals("21 - 23 z 23", pager());
        // Page 3 holds hits 21 to 23, so 3 + 2 = 5 rows, and ">" is GONE on the last page.
        assertEquals(5, list().getAdapter().getCount());
        assertEquals(View.GONE, row(0).findViewById(R.id.buttonRight).getVisibility());
        assertEquals("Mk 2, 2\n", screenText(row(3).findViewById(R.id.textTitle)));

        choose(row(0).findViewById(R.id.spinnerPageCount), 2);
        assertEquals(30, AppSettings.getPageSize(activity));
        assertEquals("1 - 23 z 23", pager());
        // Spinner position 2 sets the page size to 30, so all 23 hits fit on one page: 23 + 2 = 25
        // rows.
        assertEquals(25, list().getAdapter().getCount());

        AdapterView<?> scope = screen().findViewById(R.id.spinnerSearchScope);
        assertEquals("Całe Pismo Święte|  Stary Testament|    Rdz|    Wj|  Nowy Testament|    Mt|    Mk",
                String.join("|", java.util.stream.IntStream.range(0, scope.getCount())
                        .mapToObj(i -> scope.getItemAtPosition(i).toString()).toArray(String[]::new)));
        choose(scope, 1);
        // Position 1 limits the search to the Old Testament (14 hits) and position 4 to the New
        // Testament (9 hits), which add up to the 23 found in the whole Bible.
        assertEquals("1 - 14 z 14", pager());
        choose(scope, 4);
        assertEquals("1 - 9 z 9", pager());
        choose(scope, 6);
        assertEquals("Mk", AppSettings.getSearchScope(activity));
        // Position 6 stores the scope "Mk" and leaves 4 hits.
        assertEquals("1 - 4 z 4", pager());
        assertEquals("Mk 1, 1\n", screenText(row(1).findViewById(R.id.textTitle)));
    }

    @Test
    public void anEditWhileTheSecondPageIsSearchedAgain_isSearchedFromItsFirstPage() throws Exception {
        searchFromReader();
        type("r");
        row(0).findViewById(R.id.buttonRight).performClick();
        done();
        list().performItemClick(row(1), 1, 0);
        open(ChapterFragment.class);

        activity.onBackPressed();
        // Running pending transactions makes the search screen current before the background runs
        // are awaited.
        activity.getSupportFragmentManager().executePendingTransactions();
        awaitBackgroundRuns(); // the second page is searched again; its hits wait for the main thread
        ((EditText) screen().findViewById(R.id.editSearch)).setText("mk");
        done();
        // The edit wins over the stale second-page reply: "mk" is searched from its first page and
        // shows "1 - 3 z 3", not a page starting at 11.
        assertEquals("1 - 3 z 3", pager());
    }
}
