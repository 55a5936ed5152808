/*
 * Robolectric tests that drive the reader, bookmark and note screens against the API server that
 * AppTestBase starts, and then check what the dialogs, the chapter page and the server hold. Each
 * test starts the app and logs in with a new address. It opens chapters by tapping index,
 * testament, book and chapter in turn, and stands in for taps on page links by handing link names
 * straight to the WebView's client. Items are put on the server, and counted there, with ApiCalls
 * directly, so a list only shows them after its own sync. Between steps the helpers idle the main
 * looper and wait for background tasks, so each assertion sees the replies that the previous tap
 * asked for.
 */
package pl.evrelia.pismoswiete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


import pl.evrelia.pismoswiete.content.Annotation;
import pl.evrelia.pismoswiete.content.Sigl;
import pl.evrelia.pismoswiete.data.ApiCalls;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.BookmarkStore;
import pl.evrelia.pismoswiete.data.NoteStore;
import pl.evrelia.pismoswiete.fragments.ChapterFragment;
import pl.evrelia.pismoswiete.fragments.LoginFragment;
import pl.pismoswiete.standard.R;

public class BookmarksNotesTest extends AppTestBase {

    @Test
    public void bookmarksInReaderAndInTheirList() {
        startApp();
        logIn("zakladki@example.pl");
        WebView page = openChapter("ST", "Wj", "2");

        // the ribbon: a new chapter bookmark opens in edit mode, Add saves it and selects the ribbon
        View ribbon = activity.currentScreen().getView().findViewById(R.id.buttonBookmark);
        ribbon.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Wj 2", text(dialog, R.id.title));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.editLayout).getVisibility());
        ((EditText) dialog.findViewById(R.id.editBookmark)).setText("Krzew");
        dialog.findViewById(R.id.buttonAdd).performClick();
        // The save runs as a background task, so the ribbon's selected state is polled until its
        // result reaches the main thread; by then the dialog must be closed.
        waitUntil(ribbon::isSelected);
        assertFalse(dialog.isShowing());

        // a verse bookmark through the verse dialog; its marker goes into the page
        click(page, "verse-3");
        // The verse link first opens the verse dialog; its Add bookmark button opens the bookmark
        // dialog, which then becomes the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonAddBookmark).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // Dialog titles write a verse as "Wj 2,3" with no space, while the list rows below write
        // "Wj 2, 3".
        assertEquals("Wj 2,3", text(dialog, R.id.title));
        ((EditText) dialog.findViewById(R.id.editBookmark)).setText("Manna");
        dialog.findViewById(R.id.buttonAdd).performClick();
        // An effectively final copy that the lambda can capture, because dialog is assigned again
        // later.
        Dialog added = dialog;
        waitUntil(() -> !added.isShowing());
        // The page is not reloaded: the marker arrives as a javascript: URL, which the shadow
        // reports as the last loaded URL.
        assertEquals("javascript:addBookmark(3)", shadowOf(page).getLastLoadedUrl());

        // an existing one opens in view mode with Edit and Remove
        click(page, "bookmark-3");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.viewLayout).getVisibility());
        assertEquals("Manna", text(dialog, R.id.textBookmark));
        dialog.findViewById(R.id.buttonEdit).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.editLayout).getVisibility());
        dialog.dismiss();

        // toggle-bookmark flips the chapter bookmark in the store
        click(page, "toggle-bookmark");
        // The ribbon already saved a chapter bookmark, so the first toggle removes it (false) and
        // the second adds it back (true).
        assertEquals("javascript:bookmarkAdded(false)", shadowOf(page).getLastLoadedUrl());
        click(page, "toggle-bookmark");
        assertEquals("javascript:bookmarkAdded(true)", shadowOf(page).getLastLoadedUrl());

        // one added elsewhere (on the server only): the list syncs it on opening
        saveBookmarkOnServer("Mk", "1", "2", "Uczniowie");
        activity.buttonBookmarksClicked(null);
        ListView list = list(R.id.listBookmarks);
        // Three rows: the restored chapter bookmark "Wj 2", the verse bookmark at Wj 2,3, and Mk
        // 1,2 from the server. A chapter bookmark's row has no verse part.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("Wj 2\nKrzew\n", row(list, 0));
        assertEquals("Wj 2, 3\nManna\n", row(list, 1));
        assertEquals("Mk 1, 2\nUczniowie\n", row(list, 2));

        // delete removes it on the server and from the list
        list.getAdapter().getView(1, null, list).findViewById(R.id.buttonDelete).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // Lets the server's delete reply land before counting there.
        finishBackgroundWork();
        assertEquals(2, serverCount("bookmarks"));

        // a tap opens its chapter and the bookmark there
        list.performItemClick(null, 1, 0);
        readerOpened();
        assertEquals("Mk 1", text(activity.currentScreen().getView(), R.id.textChapterTitle));
        assertEquals("Mk 1,2", text(ShadowDialog.getLatestDialog(), R.id.title));
        ShadowDialog.getLatestDialog().dismiss();

        // a verse label that is no plain number, as some editions have, is listed and opened
        saveBookmarkOnServer("Mk", "2", "1a", "Dom");
        activity.buttonBookmarksClicked(null);
        ListView synced = list(R.id.listBookmarks);
        // Three rows again: Wj 2, Mk 1,2 and the new Mk 2,1a, which sorts last.
        waitUntil(() -> synced.getAdapter().getCount() == 3);
        assertEquals("Mk 2, 1a\nDom\n", row(synced, 2));
        synced.performItemClick(null, 2, 0);
        readerOpened();
        assertEquals("Mk 2,1a", text(ShadowDialog.getLatestDialog(), R.id.title));
    }

    @Test
    public void notesInReaderAndInTheirList() {
        startApp();
        logIn("notatki@example.pl");
        WebView page = openChapter("ST", "Wj", "2");

        // verse-2 → verse dialog → note: there is none, so the add dialog opens
        click(page, "verse-2");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonAddNote).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editNote)).setText("Posłany do faraona");
        dialog.findViewById(R.id.buttonAdd).performClick();
        // The save passes through a background task, so the local store is polled; serverCount
        // then checks the copy on the server.
        waitUntil(() -> NoteStore.getNotes(activity).size() == 1);
        assertFalse(dialog.isShowing());
        assertEquals(1, serverCount("notes"));

        // note-2 reads it; Save edits it on the server
        click(page, "note-2");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Wj 2,2", text(dialog, R.id.title));
        assertEquals("Posłany do faraona", text(dialog, R.id.editNote));
        ((EditText) dialog.findViewById(R.id.editNote)).setText("Imię z ognia");
        dialog.findViewById(R.id.buttonSave).performClick();
        Dialog edited = dialog;
        waitUntil(() -> !edited.isShowing());
        assertEquals("Imię z ognia", NoteStore.getNotes(activity).get(0).content);

        // the Notes screen lists server notes in catalog order with truncated text
        StringBuilder longText = new StringBuilder();
        // 30 repeats of an 11-character piece give 330 characters with line breaks, longer than a
        // list row shows.
        for (int i = 0; i < 30; i++) {
            longText.append("słowo\nnowe ");
        }
        saveNoteOnServer("Mk", "1", "3", "Wezwanie");
        saveNoteOnServer("Rdz", "2", "1", longText.toString());
        activity.buttonNotesClicked(null);
        ListView list = list(R.id.listNotes);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        // The row shows the text with line breaks as spaces and cut to 203 characters. Rdz sorts
        // first although it was saved last, then Wj, then Mk.
        assertTrue(row(list, 0).startsWith("Rdz 2, 1\nsłowo nowe słowo"));
        assertEquals(200 + 3, row(list, 0).split("\n")[1].length());
        assertEquals("Wj 2, 2\nImię z ognia\n", row(list, 1));
        assertEquals("Mk 1, 3\nWezwanie\n", row(list, 2));

        // Deletes the Rdz note at position 0, leaving Wj 2,2 first.
        list.getAdapter().getView(0, null, list).findViewById(R.id.buttonDelete).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, serverCount("notes"));

        // a tap opens the chapter with the note's dialog
        list.performItemClick(null, 0, 0);
        readerOpened();
        assertEquals("Wj 2", text(activity.currentScreen().getView(), R.id.textChapterTitle));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Imię z ognia", text(dialog, R.id.editNote));
        // its marker sits inside the verse's last span, before the verse ends
        assertTrue(lastHtml(page()).contains("faraona.<a class=\"link comment\"  href=\"comment_102\"></a><a id=\"note-2\" class=\"link note\" href=\"note-2\"></a></span><span class=\"sigl sigl-end\" data-sigl=\"2\">"));

        // Remove deletes it on the server and in the store
        dialog.findViewById(R.id.buttonDelete).performClick();
        waitUntil(() -> !NoteStore.getNotes(activity).contains(note("Wj", "2", "2")));
        assertEquals(1, serverCount("notes"));
    }

    /** Bookmark markers: only in their own testament's chapter. */
    @Test
    public void bookmarkMarkerOnlyInItsOwnBookAndChapter() {
        startApp();
        logIn("markery@example.pl");
        saveBookmarkOnServer("Wj", "2", "3", "Manna");
        WebView page = openChapter("ST", "Wj", "2");
        // The bookmark exists only on the server when the chapter opens, so this waits until the
        // last loaded HTML carries its marker.
        waitUntil(() -> lastHtml(page).contains("bookmark-3"));
        assertTrue(lastHtml(page).contains("każdego ranka.<a id=\"bookmark-3\" class=\"link bookmarkinline\" href=\"bookmark-3\"></a></span>"
                + "<span class=\"sigl sigl-end\" data-sigl=\"3\">"));
        // Mk is at the same book and chapter position in the other testament
        WebView other = openChapter("NT", "Mk", "2");
        // Mk 2 is in the other testament, so its verse 3 gets no marker from the Wj bookmark.
        assertFalse(lastHtml(other).contains("bookmark-3"));
    }

    /** Another user sees none; logging out and in again keeps the first user's notes. */
    @Test
    public void storesBelongToTheLoggedInUser() {
        startApp();
        logIn("pierwszy@example.pl");
        saveBookmarkOnServer("Rdz", "1", "1", "Początek");
        saveNoteOnServer("Rdz", "1", "1", "Na początku");
        activity.buttonNotesClicked(null);
        // Opening each list syncs its server items into the local store, which the later asserts
        // read without opening the lists.
        waitUntil(() -> list(R.id.listNotes).getAdapter().getCount() == 1);
        activity.buttonBookmarksClicked(null);
        waitUntil(() -> list(R.id.listBookmarks).getAdapter().getCount() == 1);

        logOutAndReadAChapter();
        logIn("pierwszy@example.pl");
        assertEquals(1, NoteStore.getNotes(activity).size());
        assertEquals(1, BookmarkStore.getBookmarks(activity).size());

        logOutAndReadAChapter();
        logIn("drugi@example.pl");
        // The second user's stores start empty and do not show the first user's items.
        assertEquals(0, BookmarkStore.getBookmarks(activity).size());
        assertEquals(0, NoteStore.getNotes(activity).size());
        activity.buttonNotesClicked(null);
        ListView notes = list(R.id.listNotes);
        // serverCount makes a round trip, and its waiting also idles the main looper, so the
        // list's own request can return before its count is checked.
        waitUntil(() -> serverCount("notes") == 0);
        assertEquals(0, notes.getAdapter().getCount());
    }

    /**
     * Logs out and then opens the reader, so the next logIn starts from the reader screen.
     */
    private void logOutAndReadAChapter() {
        activity.buttonLogoutClicked(null);
        activity.buttonReadClicked(null);
        readerOpened();
    }

    /** Waits for the reader and for the replies that it asks for. */
    private void readerOpened() {
        waitUntil(() -> activity.currentScreen() instanceof ChapterFragment
                && activity.currentScreen().getView() != null);
        // Opening a chapter starts requests of its own; their results must land before the next
        // step.
        finishBackgroundWork();
    }

    /** Items only kept on the device (id 0) are removed from their lists without the server. */
    @Test
    public void localOnlyItemsAreRemovedFromTheirLists() {
        startApp();
        logIn("lokalne@example.pl");
        WebView page = openChapter("ST", "Rdz", "1");
        // The toggle saves a chapter bookmark; the note below goes into NoteStore directly and
        // never reaches the server.
        click(page, "toggle-bookmark");
        Annotation local = note("Rdz", "1", "2");
        local.content = "tylko tutaj";
        NoteStore.addNote(activity, local);

        // A new MainActivity over the same process state: the stores keep both items.
        startApp();
        activity.buttonNotesClicked(null);
        ListView notes = list(R.id.listNotes);
        waitUntil(() -> notes.getAdapter().getCount() == 1);
        notes.getAdapter().getView(0, null, notes).findViewById(R.id.buttonDelete).performClick();
        // Checked at once with no waiting: removing such an item needs no reply.
        assertEquals(0, NoteStore.getNotes(activity).size());

        // the list's sync would drop it: here the server refuses the (expired) session
        AppSettings.setUserToken(activity, "wygasly");
        activity.buttonBookmarksClicked(null);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ListView bookmarks = list(R.id.listBookmarks);
        // The refused sync leaves the local bookmark in the list.
        assertEquals(1, bookmarks.getAdapter().getCount());
        bookmarks.getAdapter().getView(0, null, bookmarks).findViewById(R.id.buttonDelete).performClick();
        assertEquals(0, BookmarkStore.getBookmarks(activity).size());
    }

    /** A server error shows through showErrorWithCode; an expired session leads to the login. */
    @Test
    public void serverErrorsAreShown() {
        startApp();
        logIn("bledy@example.pl");
        WebView page = openChapter("ST", "Wj", "1");
        // Replaces the session token so that the server refuses the note's save.
        AppSettings.setUserToken(activity, "wygasly");
        click(page, "verse-1");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonAddNote).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editNote)).setText("x");
        dialog.findViewById(R.id.buttonAdd).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sesja wygasła. Zaloguj się ponownie.", shadowOf(alert).getMessage().toString());
        // The note dialog stays open after the refused save, keeping the typed text.
        assertTrue(dialog.isShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> activity.currentScreen() instanceof LoginFragment);
    }

    // --- helpers ---

    private void saveBookmarkOnServer(String tome, String chapter, String verse, String name) {
        // A one-element array is a mutable holder that the callback lambda can write; the callback
        // runs on the main thread while waitUntil idles it.
        boolean[] done = {false};
        ApiCalls.saveBookmark(activity, "0", tome, chapter, verse, name, r -> done[0] = true);
        waitUntil(() -> done[0]);
    }

    private void saveNoteOnServer(String tome, String chapter, String verse, String text) {
        boolean[] done = {false};
        ApiCalls.saveNote(activity, tome, chapter, verse, text, r -> done[0] = true);
        waitUntil(() -> done[0]);
    }

    /**
     * Asks the server for the user's notes, or for bookmarks for any other value, and returns the
     * length of the JSON array in the reply; a reply that is no array makes Gson throw.
     */
    private int serverCount(String what) {
        String[] answer = {null};
        ApiCalls.ResponseListener listener = r -> answer[0] = r;
        if (what.equals("notes")) {
            ApiCalls.listNotes(activity, null, null, listener);
        } else {
            ApiCalls.listBookmarks(activity, null, null, listener);
        }
        waitUntil(() -> answer[0] != null);
        return new com.google.gson.JsonParser().parse(answer[0]).getAsJsonArray().size();
    }

    /**
     * Index → testament → book → chapter, the way a reader picks a chapter: each screen's replies
     * land before the next tap.
     */
    private WebView openChapter(String testament, String book, String chapter) {
        // Already in the reader, the read button is skipped; otherwise it opens the reader and its
        // requests are let finish.
        if (!(activity.currentScreen() instanceof ChapterFragment)) {
            activity.buttonReadClicked(null);
            finishBackgroundWork();
        }
        // null stands for the index button; each other item is tapped by its exact visible text.
        // For ("ST", "Wj", "2") that is Index, "ST", "Wj", "2". A text that is not found gives
        // null and the click fails.
        for (String item : new String[] {null, testament, book, chapter}) {
            if (item == null) {
                activity.buttonIndexClicked(null);
            } else {
                findText(activity.currentScreen().getView(), item).performClick();
            }
            waitUntil(() -> activity.currentScreen().getView() != null);
            finishBackgroundWork();
        }
        WebView page = page();
        // Waits until the title reads, for example, "Wj 2", so the page belongs to the chapter
        // that was asked for.
        waitUntil(() -> (book + " " + chapter).equals(
                text(activity.currentScreen().getView(), R.id.textChapterTitle)));
        return page;
    }

    /**
     * Read from the current screen each time, so after a list tap reopens the reader this returns
     * the new WebView.
     */
    private WebView page() {
        return activity.currentScreen().getView().findViewById(R.id.webView);
    }

    /**
     * HTML from the last loadDataWithBaseURL call; javascript: URLs do not change it, since they
     * go through getLastLoadedUrl.
     */
    private static String lastHtml(WebView page) {
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    private void click(WebView page, String link) {
        // Calls the page's WebViewClient with the bare link name, as a tap on that link would.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        // A condition that already holds just idles the main looper once, so any dialog the link
        // opens is shown.
        waitUntil(() -> true);
    }

    private ListView list(int id) {
        // A list screen's view exists only after its fragment is created, so this waits before the
        // lookup.
        waitUntil(() -> activity.currentScreen().getView() != null);
        return activity.currentScreen().getView().findViewById(id);
    }

    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Joins the visible texts of the row's two text views, each ending in a line break, for
        // example "Wj 2\nKrzew\n"; a hidden or empty view adds nothing.
        return screenText(row.findViewById(R.id.textChapterName)) + screenText(row.findViewById(R.id.textChapterText));
    }

    private static Annotation note(String tome, String chapter, String verse) {
        // Builds an Annotation with only its location set, used both to add a local note and to
        // look one up in the store.
        Annotation note = new Annotation();
        note.sigl = new Sigl();
        note.sigl.tome = tome;
        note.sigl.chapter = chapter;
        note.sigl.verse = verse;
        return note;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given text; returns
     * null when there is none.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
