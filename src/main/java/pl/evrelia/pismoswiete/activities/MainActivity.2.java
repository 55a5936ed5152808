package pl.evrelia.pismoswiete.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import org.json.JSONObject;

import pl.evrelia.pismoswiete.content.Annotation;
import pl.evrelia.pismoswiete.content.Book;
import pl.evrelia.pismoswiete.content.Chapter;
import pl.evrelia.pismoswiete.content.Verse;
import pl.evrelia.pismoswiete.content.VerseRecord;
import pl.evrelia.pismoswiete.fragments.BaseFragment;
import pl.evrelia.pismoswiete.fragments.SearchFragment;
import pl.evrelia.pismoswiete.data.ApiCalls;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.BookmarkStore;
import pl.evrelia.pismoswiete.data.NoteStore;
import pl.evrelia.pismoswiete.data.ZipExtractor;
import pl.evrelia.pismoswiete.views.CustomButton;
import pl.evrelia.pismoswiete.views.CustomWebView;
import pl.pismoswiete.standard.R;

/**
 * Main reading screen. It loads chapters into a web view, animates the side panels and runs the
 * download and activation dialogs.
 */
public class MainActivity extends FullscreenActivity {

    private void showDownloadDialog(final int version, int size) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.download_dialog, null);
        View dlDialog = contentView.findViewById(R.id.dialogBackground);
        dlDialog.setBackgroundResource(AppSettings.getNightMode(this) ? R.drawable.black_with_red_frame : R.drawable.white_with_red_frame);

        dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(contentView);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final TextView message = (TextView) contentView.findViewById(R.id.message);
        // The size is in bytes and shown in whole MiB (1048576 = 1024 * 1024), e.g. 15728640 bytes
        // shows as 15. Anything under 0.5 MiB shows as 0.
        message.setText(getString(R.string.new_version_available)
                .replace("[SIZE]", String.valueOf(Math.round(size / 1048576.0))));
        final View progressLayout = contentView.findViewById(R.id.progressLayout);
        progressLayout.setVisibility(View.GONE);
        final ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.downloadProgress);
        final ImageView buttonClose = (ImageView) contentView.findViewById(R.id.buttonClose);
        buttonClose.setImageResource(AppSettings.getNightMode(this) ? R.drawable.clear_night : R.drawable.clear);
        buttonClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss the dialog and stop the download
                ApiCalls.cancelDownloads();
                dialog.dismiss();
            }
        });
        final View buttonCancel = contentView.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss the dialog and stop the download
                ApiCalls.cancelDownloads();
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        final View buttonDownload = contentView.findViewById(R.id.buttonDownload);
        buttonDownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // download
                buttonDownload.setEnabled(false);
                progressBar.setProgress(0);
                progressBar.setIndeterminate(false);
                progressLayout.setVisibility(View.VISIBLE);
                message.setText(R.string.downloading);
                ApiCalls.downloadVersionFile(MainActivity.this, version, new ApiCalls.DownloadListener() {
                    @Override
                    public void onProgress(final int current, final int total) {
                        // Progress is only drawn while the dialog is open. Updates are posted to
                        // the progress bar's thread.
                        if (dialog.isShowing()) {
                            progressBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A total of 0 or less means the size is unknown; the check
                                    // also keeps the division below from dividing by zero.
                                    if (total > 0) {
                                        // Integer percent, e.g. 3000000 of 12000000 bytes gives
                                        // 25.
                                        progressBar.setProgress(current * 100 / total);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onComplete(final File file, String error) {
                        if (file != null) {
                            message.setText(R.string.processing);
                            progressBar.setProgress(0);
                            progressBar.setIndeterminate(true);
                            // Cancel and close are disabled while extracting, so the dialog cannot
                            // be dismissed midway through unpacking.
                            buttonCancel.setEnabled(false);
                            buttonClose.setEnabled(false);
                            // The stored data version is reset before extracting and set to the
                            // new version only after a successful extraction. An interrupted or
                            // failed extraction therefore never leaves the new version recorded.
                            AppSettings.setDataVersion(MainActivity.this, 0);
                            // decompress the downloaded file next to the database
                            new AsyncTask<String, Void, String>() {
                                @Override
                                protected String doInBackground(String... customStrings) {
                                    // The archive is unpacked into the directory that holds the
                                    // data.sqlite database.
                                    File dbFile = getDatabasePath("data.sqlite");
                                    if (new ZipExtractor(file.getAbsolutePath(), dbFile.getParent(), false).extract(MainActivity.this)) {
                                        return "SUCCESS";
                                    }
                                    return "FAILURE";
                                }

                                protected void onPostExecute(String result) {
                                    // delete zip file anyway
                                    file.delete();
                                    if (dialog.isShowing()) {
                                        // hide dialog
                                        dialog.dismiss();
                                    }
                                    if (result == "SUCCESS") {
                                        // store the new version
                                        AppSettings.setDataVersion(MainActivity.this, version);
                                        // restart activity
                                        finish();
                                        startActivity(new Intent(MainActivity.this, MainActivity.class));
                                    } else {
                                        showError(getString(R.string.download_error).replace("[ERROR]", "Błąd podczas dekompresji"));
                                    }
                                }
                            }.execute(null, null, null);
                        } else {
                            if (dialog.isShowing()) {
                                // hide dialog
                                dialog.dismiss();
                            }
                            // Without an error text the dialog just closes and nothing else is
                            // shown.
                            if (error != null) {
                                showError(getString(R.string.download_error).replace("[ERROR]", error));
                            }
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    private void setupActivationDialog(View dialogView) {
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setTextColor(ContextCompat.getColor(this, AppSettings.getNightMode(this) ? R.color.white : R.color.blue));
        View buttonWWW = dialogView.findViewById(R.id.buttonWWW);
        buttonWWW.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.codes.example"));
                startActivity(i);
            }
        });

        final EditText codeField = (EditText) dialogView.findViewById(R.id.editCode);
        View buttonConfirm = dialogView.findViewById(R.id.buttonConfirm);
        buttonConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // validateCode throws on a bad code, and its message is shown by the outer
                    // catch below.
                    final String code = validateCode(codeField.getText().toString());
                    showWaitIndicator();
                    ApiCalls.registerBook(MainActivity.this, code, new ApiCalls.ResponseListener() {
                        @Override
                        public void onResult(String response) {
                            // Hidden before the null check, so a null response also clears the
                            // wait indicator.
                            hideWaitIndicator();
                            if (response != null) {
                                try {
                                    JSONObject result = new JSONObject(response);
                                    // The reply counts as a failure if it carries an error or
                                    // lacks productCode. Error code 0 and the unknown-error text
                                    // are the defaults.
                                    if (result.has("error") || !result.has("productCode")) {
                                        String error_message = getString(R.string.unknown_error);
                                        int error_code = 0;
                                        JSONObject error = result.getJSONObject("error");
                                        if (error != null) {
                                            if (error.has("message")) {
                                                error_message = error.getString("message");
                                            }
                                            if (error.has("code")) {
                                                error_code = error.getInt("code");
                                            }
                                        }
                                        showErrorWithCode(getString(R.string.error_title), error_code, error_message);
                                    } else {
                                        // On success the premium flag is stored first, then the
                                        // navigation, the menu and the top fragment are refreshed
                                        // to reflect it.
                                        AppSettings.setUserPremium(MainActivity.this, true);
                                        dialog.dismiss();
                                        updateNavigationState();
                                        closeMenu();
                                        // The fragment stack may be empty, and peek would throw on
                                        // an empty stack.
                                        if (fragmentStack.size() > 0) {
                                            fragmentStack.peek().refresh();
                                        }
                                    }
                                } catch (Exception e) {
                                    // Parse failures are only printed, and the dialog stays open.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    showMessage(getString(R.string.error_title), e.getMessage());
                }
            }
        });
    }

    /**
     * Moves the right panel from fromValue to endOffset in pixels.
     */
    private class HeightAnimation extends Animation {
        private float fromValue;
        private float endOffset;

        public HeightAnimation(float fromValue, float endOffset) {
            this.fromValue = fromValue;
            this.endOffset = endOffset;
            setInterpolator(new DecelerateInterpolator());
            // Duration is half the distance in milliseconds, e.g. 0 to 600 px takes 300 ms. Equal
            // values give a zero-length animation.
            setDuration((long) (Math.abs(this.endOffset - this.fromValue) / 2));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Linear blend of the two offsets. The interpolator has already eased
            // interpolatedTime. The cast to int truncates the fraction.
            float value = fromValue + (endOffset - fromValue) * interpolatedTime;
            setRightPanelOffset((int) value);
        }
    }

    /**
     * Same timing and blending as HeightAnimation, applied to the left drawer offset.
     */
    private class LeftDrawerAnimation extends Animation {
        private float fromValue;
        private float endOffset;

        public LeftDrawerAnimation(float fromValue, float endOffset) {
            this.fromValue = fromValue;
            this.endOffset = endOffset;
            setInterpolator(new DecelerateInterpolator());
            setDuration((long) (Math.abs(this.endOffset - this.fromValue) / 2));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            float value = fromValue + (endOffset - fromValue) * interpolatedTime;
            setLeftDrawerOffset((int) value);
        }
    }

    private String buildChapterHtml(Book book, String content) {
        List<Verse> bookmarks = BookmarkStore.getBookmarks(this);
        // chapterIndex2 must be a valid index into the book's chapters. loadChapterPage checks
        // this before calling.
        Chapter chapter = book.getChapters()[chapterIndex2];
        List<Verse> _bookmarks = BookmarkStore.findBookmarks(bookmarks, chapterIndex, chapterIndex2);
        // The class "invisible" hides the previous arrow on the first chapter and the next arrow
        // on the last. For example, with 3 chapters at index 2 only the next arrow is hidden.
        String hasPrev = chapterIndex2 > 0 ? "" : "invisible";
        String hasNext = chapterIndex2 + 1 < book.getChapters().length ? "" : "invisible";
        // Index 0 is treated as the old testament and every other index as the new one.
        String oldTestament = bookIndex == 0 ? "old-testament" : "new-testament";
        String fontSize = "font-size-" + AppSettings.getFontSize(this);
        // The leading spaces matter because these class names are concatenated straight after
        // fontSize, e.g. "font-size-3 line-height-5 text-align-justify".
        String lineHeight = " line-height-" + AppSettings.getLineHeight(this);
        String textAlign = AppSettings.getTextAlign(this) == 0 ? "" : " text-align-justify";

        // Notes are inserted before bookmarks. Each insertion lengthens content, so positions are
        // searched again with indexOf for every item rather than reused.
        if (AppSettings.getShowNotes(this)) {
            List<Annotation> notes = NoteStore.getNotesFor(this, book.getId(), chapter.getTitle());
            // insert a note marker for every note
            for (Annotation note : notes) {
                // The closing quote after the verse makes "1" not match data-sigl="12".
                String start = "<span class=\"sigl sigl-start\" data-sigl=\"" + note.sigl.verse + "\"";
                int start_pos = content.indexOf(start);
                String end = "<span class=\"sigl sigl-end\" data-sigl=\"" + note.sigl.verse + "\"";
                int end_pos = content.indexOf(end);
                // An item is skipped when either sigl span is missing. Only the first occurrence
                // of each is used.
                if (start_pos >= 0 && end_pos >= 0) {
                    // The marker goes just before the last </span> between the start and end sigl
                    // spans, i.e. inside the verse's final span. With no </span> there, nothing is
                    // inserted.
                    int last_span_pos = content.substring(start_pos, end_pos).lastIndexOf("</span>");
                    if (last_span_pos >= 0) {
                        content = content.substring(0, start_pos + last_span_pos) + "<a id=\"note-" + note.sigl.verse + "\" class=\"link note\" href=\"note-" + note.sigl.verse + "\"></a>" + content.substring(start_pos + last_span_pos);
                    }
                }
            }
        }
        if (AppSettings.getShowBookmarks(this)) {
            // insert a bookmark marker for every bookmark
            for (Verse bookmark : _bookmarks) {
                // Same placement rule as for notes, but only bookmarks of the current book and
                // chapter are used.
                String start = "<span class=\"sigl sigl-start\" data-sigl=\"" + bookmark.verse + "\"";
                int start_pos = content.indexOf(start);
                String end = "<span class=\"sigl sigl-end\" data-sigl=\"" + bookmark.verse + "\"";
                int end_pos = content.indexOf(end);
                if (start_pos >= 0 && end_pos >= 0) {
                    int last_span_pos = content.substring(start_pos, end_pos).lastIndexOf("</span>");
                    if (last_span_pos >= 0) {
                        content = content.substring(0, start_pos + last_span_pos) + "<a id=\"bookmark-" + bookmark.verse + "\" class=\"link bookmarkinline\" href=\"bookmark-" + bookmark.verse + "\"></a>" + content.substring(start_pos + last_span_pos);
                    }
                }
            }
        }
        // generate the HTML page
        String css = AppSettings.getNightMode(this) ? "pismo.main.night.min.css" : "pismo.main.min.css";
        // Extra rules hide link kinds the user switched off. They go in an inline style block
        // after the stylesheet.
        String style = "";
        if (!AppSettings.getShowDictionaries(this)) {
            style += ".link.dictionary{display:none;}";
        }
        if (!AppSettings.getShowDefinitions(this)) {
            style += ".link.definition{display:none;}";
        }
        if (!AppSettings.getShowComments(this)) {
            style += ".link.comment,.link.chapter-comment{display:none;}";
        }
        if (AppSettings.getFontFace(this) == 1) {
            style += "button, select, html, textarea, input { font-family: Roboto; }";
        }
        // Relative css, script and image paths resolve against the android_asset base URL passed
        // to loadDataWithBaseURL.
        String html = "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"" + css + "\"><style>" + style + "</style><script src=\"" + "pismo.js" + "\"></script></head><body class=\"" +
                fontSize + lineHeight + textAlign +
                "\" onload=\"highlightSearchResults(" + TextUtils.htmlEncode(JSONObject.quote(String.valueOf(SearchFragment.searchQuery))) + ");\"><div class=\"preview " + oldTestament + "\"><table><tr><td class=\"edge\"><img src=\"images/left_ornament.png\"/></td><td><div class=\"chapter-title\">" +
                book.getName() + book.getCommentLink() + "</div></td><td class=\"edge\"><img src=\"images/right_ornament.png\"/></td></tr></table><div class=\"chapter-nav\"><a href=\"prev-chapter\" class=\"" + hasPrev + "\"><img src=\"images/prev_chapter.png\"/></a><span><b>" +
                String.format("%s", chapter.getTitle()) + "</b></span><a href=\"next-chapter\" class=\"" + hasNext + "\"><img src=\"images/next_chapter.png\"/></a>" +
                "</div>" + content + "</div></body></html>";

        return html;
    }

    // last HTML loaded into the chapter view, used to skip reloading an unchanged page
    private String lastPageHtml;

    /**
     * The first load fetches notes. The notes reply reloads with loadBookmarks set, and the
     * bookmarks reply reloads with both flags off, which ends the chain. Each step runs only when
     * a user id is stored.
     */
    private void loadChapter(final WebView webView, final TextView titleView, final RelativeLayout layout, int positionInBook) {
        loadChapterPage(webView, titleView, layout, positionInBook, true, false);
    }

    private void loadChapterPage(final WebView webView, final TextView titleView, final RelativeLayout layout, int positionInBook, final boolean loadNotes, final boolean loadBookmarks) {
        System.out.println("LOAD CHAPTER " + positionInBook);
        // Out-of-range indices leave the page as it is, but the bookmark button and dialog
        // handling below still run.
        if (AppUtils.catalog.getTestaments().length > bookIndex) {
            Book[] books = AppUtils.catalog.getTestaments()[bookIndex].getBooks();
            if (books.length > chapterIndex) {
                final Book book = books[chapterIndex];
                final Chapter[] chapters = book.getChapters();
                if (chapters.length > positionInBook) {
                    // Set and saved before building the HTML, because buildChapterHtml reads
                    // chapterIndex2.
                    chapterIndex2 = positionInBook;
                    saveVersion();
                    hideMenu();

                    final Chapter chapter = chapters[chapterIndex2];
                    String html = buildChapterHtml(book, chapter.getContent());
                    // The page is reloaded only when the markup changed, or always when loadNotes
                    // is set. The follow-up reloads from the replies therefore touch the web view
                    // only if notes or bookmarks altered the HTML.
                    if (lastPageHtml == null || !lastPageHtml.equals(html) || loadNotes) {
                        lastPageHtml = html;
                        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");
                    }
                    titleView.setText(String.format("%s %s", book.getId(), chapter.getTitle()));

                    if (loadNotes && AppSettings.hasUserId(MainActivity.this)) {
                        final String bookId = book.getId();
                        final String chapterTitle = chapter.getTitle();
                        ApiCalls.listNotes(MainActivity.this, bookId, chapterTitle, new ApiCalls.ResponseListener() {
                            @Override
                            public void onResult(String response) {
                                if (response != null) {
                                    try {
                                        List<Annotation> notes = null;
                                        try {
                                            // A reply that is not an array, such as an error
                                            // object, fails here and leaves notes null. The same
                                            // text is then read as an error object below.
                                            Annotation[] data = new Gson().fromJson(response, Annotation[].class);
                                            notes = new ArrayList<Annotation>(Arrays.asList(data));
                                        } catch (Exception jex) {
                                            jex.printStackTrace();
                                        }
                                        if (notes != null) {
                                            NoteStore.replaceNotes(MainActivity.this, bookId, chapterTitle, notes);
                                            // Reloads whatever chapter is current when the reply
                                            // arrives, not necessarily the one requested.
                                            loadChapterPage(webView, titleView, layout, chapterIndex2, false, true);
                                        } else {
                                            String error_message = getString(R.string.unknown_error);
                                            int error_code = 0;
                                            JSONObject result = new JSONObject(response);
                                            JSONObject error = result.getJSONObject("error");
                                            if (error != null) {
                                                if (error.has("message")) {
                                                    error_message = error.getString("message");
                                                }
                                                if (error.has("code")) {
                                                    error_code = error.getInt("code");
                                                }
                                            }
                                            System.out.println(error_message);
                                            // Only this error code is shown to the user; all
                                            // others are printed.
                                            if (error_code == 20002) {
                                                showErrorWithCode(getString(R.string.error_title), error_code, error_message);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }

                    if (loadBookmarks && AppSettings.hasUserId(MainActivity.this)) {
                        book.getId();
                        chapter.getTitle();
                        // Bookmarks are fetched for all books (null filters) and synced as a whole
                        // list.
                        ApiCalls.listBookmarks(MainActivity.this, null, null, new ApiCalls.ResponseListener() {
                            @Override
                            public void onResult(String response) {
                                if (response != null) {
                                    try {
                                        List<VerseRecord> bookmarks = null;
                                        try {
                                            VerseRecord[] data = new Gson().fromJson(response, VerseRecord[].class);
                                            bookmarks = new ArrayList<VerseRecord>(Arrays.asList(data));
                                        } catch (Exception jex) {
                                            jex.printStackTrace();
                                        }
                                        if (bookmarks != null) {
                                            BookmarkStore.syncBookmarks(MainActivity.this, bookmarks);
                                            loadChapterPage(webView, titleView, layout, chapterIndex2, false, false);
                                        } else {
                                            String error_message = getString(R.string.unknown_error);
                                            int error_code = 0;
                                            JSONObject result = new JSONObject(response);
                                            JSONObject error = result.getJSONObject("error");
                                            if (error != null) {
                                                if (error.has("message")) {
                                                    error_message = error.getString("message");
                                                }
                                                if (error.has("code")) {
                                                    error_code = error.getInt("code");
                                                }
                                            }
                                            System.out.println(error_message);
                                            if (error_code == 20002) {
                                                showErrorWithCode(getString(R.string.error_title), error_code, error_message);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }

        // also update the bookmark button state
        View buttonBookmark = ((ViewGroup) webView.getParent()).findViewById(R.id.buttonBookmark);
        if (buttonBookmark != null) {
            if (AppSettings.hasUserId(this)) {
                buttonBookmark.setSelected(BookmarkStore.getBookmarks(this).contains(new Verse(bookIndex, chapterIndex, chapterIndex2, "0")));
                buttonBookmark.setVisibility(View.VISIBLE);
            } else {
                buttonBookmark.setVisibility(View.GONE);
            }
        }

        // This runs after the page has already been loaded. Without a user id, every chapter
        // except the first is blocked.
        if (!AppSettings.hasUserId(this) && chapterIndex2 != 0) {
            showBlockedContentDialog();
        } else if (currentBookName != null) {
            // A pending name is consumed once. If an animation was in progress, the animating flag
            // is cleared instead of showing a dialog.
            if (animating) {
                System.out.println("XXX D");
                animating = false;
            } else {
                System.out.println("XXX C");
                // isSwipeEnabled selects the add-bookmark dialog over the note dialog, and is
                // reset once used.
                if (isSwipeEnabled) {
                    isSwipeEnabled = false;
                    showAddBookmarkDialog(currentBookName);
                } else {
                    showNoteDialog(currentBookName);
                }
            }
            currentBookName = null;
        }
    }

    private void applyGospelStyle(WebView webView) {
        String bgcolor = AppSettings.getNightMode(this) ? "black" : "white";
        String color = AppSettings.getNightMode(this) ? "white" : "#08405d";
        // Font size in px, e.g. setting 1 gives 8px and setting 4 gives 14px.
        int fontSize = 8 + 2 * (AppSettings.getFontSize(this) - 1);
        String textAlign = (AppSettings.getTextAlign(this) == 0 ? "left" : "justify");
        String lineHeight = "1.5em";
        // Only settings 1, 3 and 5 are mapped. Any other value keeps 1.5em.
        switch (AppSettings.getLineHeight(this)) {
            case 1:
                lineHeight = "1.5em";
                break;
            case 3:
                lineHeight = "2em";
                break;
            case 5:
                lineHeight = "2.5em";
                break;
        }
        // Font face 0 means serif; any other value means the sans-serif stack.
        String fontFamily = (AppSettings.getFontFace(this) == 0 ? "serif" : "Roboto,'Helvetica Neue',sans-serif");

        // Runs inside the current page through a javascript: URL. It restyles the page in place
        // instead of reloading it. It assumes at least one "preview gospel" element, and with none
        // the script stops at [0].
        String javaScript = "javascript:(function() { " +
                "var h = document.documentElement.style;" + String.format("h.setProperty(\"background-color\", \"%s\");",
                bgcolor) +
                "var b = document.body.style;" + String.format("b.setProperty(\"background-color\", \"%s\");",
                bgcolor) +
                "var s = document.getElementsByClassName(\"preview gospel\")[0].style;" + String.format("s.setProperty(\"color\", \"%s\");",
                color) + String.format("s.setProperty(\"font-size\", \"%dpx\");",
                fontSize) + String.format("s.setProperty(\"text-align\", \"%s\");",
                textAlign) + String.format("s.setProperty(\"line-height\", \"%s\");",
                lineHeight) + String.format("s.setProperty(\"font-family\", \"%s\");",
                fontFamily) +
                "var links = document.getElementsByClassName(\"gospel-sigl\");\n" +
                "for (var i=0; i<links.length; i++) {\n" +
                "  links[i].onclick = function() { android.onGospelPopup(this.getAttribute(\"aria-label\"),getPopup(this.getAttribute(\"data-id\")));};\n" +
                "}\n" +
                "                \n" +
                "function getPopup(id) {\n" +
                "\tvar popups = document.getElementsByClassName(\"gospel-content\");\n" +
                "  for (var i=0; i<popups.length; i++) {\n" +
                "  \tif (popups[i].id == id) {\n" +
                "    \treturn popups[i].innerHTML;\n" +
                "    }\n" +
                "  }\n" +
                "}" +
                "})()";
        // Each sigl link passes its aria-label and the matching popup HTML to the object exposed
        // to the page as android. getPopup is hoisted within the function, so the handlers can
        // call it. It yields undefined when no gospel-content element has the given id.
        webView.loadUrl(javaScript);
    }

    private enum Section {
        START,
        INTRODUCTIONS,
        READ,
        PRAYER,
        GOSPEL,
        BOOKMARKS,
        NOTES,
        DICTIONARY,
        LITURGY,
        LOGIN,
        PREMIUM
    }

    private CustomButton actionButton;
    private CustomWebView webView;
    private Dialog dialog;
    private RelativeLayout leftDrawerTouchArea;
    private int bookIndex = 0;          // testament index (old or new)
    private int chapterIndex = 0;       // book index (Gen, Exod, etc)
    private int chapterIndex2 = 0;      // chapter index (1, 2, ...)
    /**
     * Name set before a chapter load. After the load it opens the bookmark or note dialog once,
     * then it is cleared.
     */
    private String currentBookName = null;
    private String bookmarkToScroll = null;
    private String currentGospelName = null;
    private String currentTitle = null;
    private boolean isSwipeEnabled;
    int statusBarColor;
    private boolean animating;
    /**
     * The top of the stack is the fragment refreshed after activation.
     */
    private Stack<BaseFragment> fragmentStack = new Stack<>();
    private boolean isLoading = false;
    private float scrollOffset = 0;
}
