package pl.evrelia.pismoswiete.activities;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.Stack;

import pl.evrelia.pismoswiete.content.Annotation;
import pl.evrelia.pismoswiete.content.Book;
import pl.evrelia.pismoswiete.content.Chapter;
import pl.evrelia.pismoswiete.content.Sigl;
import pl.evrelia.pismoswiete.fragments.BaseFragment;
import pl.evrelia.pismoswiete.fragments.ChaptersFragment;
import pl.evrelia.pismoswiete.fragments.IntroductionFragment;
import pl.evrelia.pismoswiete.fragments.LoginFragment;
import pl.evrelia.pismoswiete.data.NoteStore;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.views.CustomButton;
import pl.evrelia.pismoswiete.views.CustomWebView;
import pl.pismoswiete.standard.R;

/**
 * Główna aktywność pozwalająca na nawigowanie między poszczególnymi widokami aplikacji
 *
 */
public class MainActivity extends FullscreenActivity {

    int statusBarColor;
    private CustomWebView webView;
    private int bookIndex = 0;
    private int chapterIndex = 0;
    private int chapterIndex2 = 0;
    private String currentBookName = null;
    private String currentChapterName = null;
    private String bookmarkToScroll = null;
    private String currentGospelName = null;
    /**
     * A single field holds whichever dialog was shown last. Each show method replaces it, and
     * click handlers dismiss through it.
     */
    private Dialog dialog;
    private Stack<BaseFragment> fragmentStack = new Stack<>();
    /**
     * scrollOffset and lastClickTime hold the raw x in pixels and the time of the last touch-down
     * or reset, as used by handleSwipe.
     */
    private boolean isLoading = false;
    private float scrollOffset = 0;
    private long lastClickTime = 0;
    private boolean dialogShown;
    private boolean isSwipeEnabled;
    private CustomButton buttonLoginRegister;
    private Section currentSection = Section.START;
    private boolean isDragging;
    private int lastIndex;
    private boolean animating;
    private int currentOffset;
    private ScrollView settingsScrollView;

    private void showAddNoteDialog(String verse) {
        AppUtils.trackScreen(this, "AddNote");
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.add_note_dialog, null);

        layout.findViewById(R.id.dialogBackground).setBackgroundResource(AppSettings.getNightMode(this) ? R.drawable.black_with_red_frame : R.drawable.white_with_red_frame);

        final EditText editNote = (EditText) layout.findViewById(R.id.editNote);

        editNote.setTextColor(ContextCompat.getColor(this, AppSettings.getNightMode(this) ? R.color.white : R.color.blue));
        // Font size setting n maps to 8 + 2(n - 1) sp, so 1 gives 8 and 3 gives 12.
        editNote.setTextSize(8 + (AppSettings.getFontSize(this) - 1) * 2);

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(layout);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // bookIndex selects the group, chapterIndex the book within it and chapterIndex2
                // the chapter. If any of them is out of range, nothing is saved and the dialog
                // stays open.
                if (AppUtils.catalog.getGroups().length > bookIndex) {
                    Book[] chapters = AppUtils.catalog.getGroups()[bookIndex].getBooks();
                    if (chapters.length > chapterIndex) {
                        Book book = chapters[chapterIndex];
                        Chapter[] verses = book.getChapters();
                        if (verses.length > chapterIndex2) {
                            Chapter chapter = verses[chapterIndex2];
                            Annotation ann = new Annotation();
                            // id 0 is used for every annotation built here. The add dialog passes
                            // true to saveNote and the edit dialog passes false.
                            ann.id = 0;
                            Sigl sigl = new Sigl();
                            sigl.tome = book.getId();
                            sigl.chapter = chapter.getTitle();
                            sigl.verse = verse;
                            ann.sigl = sigl;
                            String content = editNote.getText().toString();
                            ann.content = content;
                            saveNote(ann, true);
                        }
                    }
                }
            }
        });
        ImageView button = (ImageView) layout.findViewById(R.id.buttonClose);
        button.setImageResource(AppSettings.getNightMode(this) ? R.drawable.clear_night : R.drawable.clear);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                webView.loadUrl("javascript:clearVerseSelection()");
                if (fragmentStack.size() > 0) {
                    AppUtils.trackFragment(MainActivity.this, fragmentStack.peek());
                }
            }
        });
        dialog.show();
    }

    private void showVerseDialog(final String verse) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.verse_dialog_bmark, null);
        layout.findViewById(R.id.buttonAddBookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next show method overwrites the single dialog field. The current dialog is
                // dismissed first, while it is still referenced, which also fires its dismiss
                // listener.
                dialog.dismiss();
                showAddBookmarkDialog(verse);
            }
        });
        layout.findViewById(R.id.buttonAddNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showNoteDialog(verse);
            }
        });
        layout.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(layout);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                webView.loadUrl("javascript:clearVerseSelection()");
                if (fragmentStack.size() > 0) {
                    AppUtils.trackFragment(MainActivity.this, fragmentStack.peek());
                }
            }
        });
        dialog.show();
    }

    /**
     * Without a user id, notes are unavailable; the verse selection is just cleared so the
     * highlight does not linger.
     */
    private void showNoteDialog(final String verse) {
        if (!AppSettings.hasUserId(this)) {
            webView.loadUrl("javascript:clearVerseSelection()");
            return;
        }
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.note_dialog, null);

        layout.findViewById(R.id.dialogBackground).setBackgroundResource(AppSettings.getNightMode(this) ? R.drawable.black_with_red_frame : R.drawable.white_with_red_frame);

        final EditText editNote = (EditText) layout.findViewById(R.id.editNote);
        TextView title = (TextView) layout.findViewById(R.id.title);

        editNote.setTextColor(ContextCompat.getColor(this, AppSettings.getNightMode(this) ? R.color.white : R.color.blue));
        editNote.setTextSize(8 + (AppSettings.getFontSize(this) - 1) * 2);

        final Annotation note = findNote(verse);
        // With no existing note for the verse, the add dialog is opened instead. The layout
        // inflated above is then discarded.
        if(note == null) {
            // note add instead
            showAddNoteDialog(verse);
            return;
        }
        AppUtils.trackScreen(this, "Note");
        editNote.setText(note.content);
        title.setText(String.format("%s %s,%s", note.sigl.tome, note.sigl.chapter, note.sigl.verse));
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(layout);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView button = (ImageView) layout.findViewById(R.id.buttonClose);
        button.setImageResource(AppSettings.getNightMode(this) ? R.drawable.clear_night : R.drawable.clear);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeNote(note, verse, null);
            }
        });
        layout.findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty note is not saved. Deleting goes through buttonDelete instead.
                if(editNote.getText().length() == 0) {
                    return;
                }
                if (AppUtils.catalog.getGroups().length > bookIndex) {
                    Book[] chapters = AppUtils.catalog.getGroups()[bookIndex].getBooks();
                    if (chapters.length > chapterIndex) {
                        Book book = chapters[chapterIndex];
                        Chapter[] verses = book.getChapters();
                        if (verses.length > chapterIndex2) {
                            Chapter chapter = verses[chapterIndex2];
                            Annotation ann = new Annotation();
                            ann.id = 0;
                            Sigl sigl = new Sigl();
                            sigl.tome = book.getId();
                            sigl.chapter = chapter.getTitle();
                            sigl.verse = verse;
                            ann.sigl = sigl;
                            String content = editNote.getText().toString();
                            ann.content = content;
                            saveNote(ann, false);
                        }
                    }
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                webView.loadUrl("javascript:clearVerseSelection()");
                if (fragmentStack.size() > 0) {
                    AppUtils.trackFragment(MainActivity.this, fragmentStack.peek());
                }
            }
        });
        dialog.show();
    }

    /**
     * Returns the first stored note in the current chapter whose verse string equals the given one
     * exactly. Returns null when there is no match or any index is out of range.
     */
    private Annotation findNote(String verse) {
        if(AppUtils.catalog.getGroups().length > bookIndex) {
            Book[] chapters = AppUtils.catalog.getGroups()[bookIndex].getBooks();
            if (chapters.length > chapterIndex) {
                Book book = chapters[chapterIndex];
                Chapter[] verses = book.getChapters();
                if (verses.length > chapterIndex2) {
                    Chapter chapter = verses[chapterIndex2];
                    for(Annotation note : NoteStore.getNotesFor(this, book.getId(), chapter.getTitle())) {
                        if(note.sigl.verse.equals(verse)) {
                            return note;
                        }
                    }
                }
            }
        }
        return null;
    }

    private void showInfoDialog(final String key) {
        String content = AppUtils.catalog.getContent(key);
        String title = AppUtils.catalog.getTitle(key);
        boolean hasTitle;

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(this);

        View layout;
        if (key.startsWith("dictionary")) {
            layout = inflater.inflate(R.layout.dictionary_dialog, null);
            TextView titleText = (TextView) layout.findViewById(R.id.title);
            if (title != null) {
                titleText.setText(title);
            }
            AppUtils.trackScreen(this, "Dictionary");
        } else if (key.startsWith("comment")) {
            hasTitle = false;
            // A non-premium user without a user id is sent to login and nothing is shown. The
            // Dialog created above is then never displayed.
            if (!AppSettings.getUserPremium(this)) {
                if (!AppSettings.hasUserId(this)) {
                    buttonLoginRegisterClicked(null);
                    return;
                }
                layout = inflater.inflate(R.layout.comment_premium_dialog, null);
                setupActivationDialog(layout);
                AppUtils.trackScreen(this, "CommentPremium");
            } else {
                layout = inflater.inflate(R.layout.comment_dialog, null);
                AppUtils.trackScreen(this, "Comment");
            }
            // The comment title is the text before the earliest "<div>" or line break. "<br>" is
            // searched only when no "<br/>" exists.
            int splitIndex = content.indexOf("<div>");
            int splitIndex2 = content.indexOf("<br/>");
            if (splitIndex2 == -1) {
                splitIndex2 = content.indexOf("<br>");
            }
            if (splitIndex == -1 || (splitIndex2 != -1 && splitIndex2 < splitIndex)) {
                splitIndex = splitIndex2;
            }
            // With no such separator, a "ksiega" div is taken as the title block and the split
            // falls at the first "</div>".
            if (splitIndex == -1) {
                splitIndex2 = content.indexOf("<div class=\"ksiega\">");
                if (splitIndex2 != -1) {
                    splitIndex = content.indexOf("</div>");
                    hasTitle = true;
                }
            }
            // A separator at index 0 or none at all (-1) leaves title and content unchanged, so
            // the catalog title from getTitle stays in use.
            if (splitIndex > 0) {
                title = content.substring(0, splitIndex);
                title = title.replace("<strong>", "");
                title = title.replace("</strong>", "");
                title = title.replace("<b>", "");
                title = title.replace("</b>", "");
                title = title.replace("&nbsp;", " ");
                title = title.replace("<br>", "");
                content = content.substring(splitIndex);
                content = content.replace("<br/>", "");
                content = content.replace("<br>", "");
                if (hasTitle) {
                    title = title.replace("<div class=\"ksiega\">", "");
                    // Drops the leading "</div>" (6 characters) that the ksiega split leaves at
                    // the start of content.
                    content = content.substring(6);
                    ImageView image = (ImageView) layout.findViewById(R.id.icon);
                    image.setImageResource(R.drawable.chapter_comment);
                }
                // The parsed title is shown only to premium users. The premium-offer layout keeps
                // its own title.
                if (title != null && AppSettings.getUserPremium(this)) {
                    TextView titleText = (TextView) layout.findViewById(R.id.title);
                    if (title != null) {
                        titleText.setText(title);
                    }
                }
            }
        } else {
            layout = inflater.inflate(R.layout.definition_dialog, null);
            AppUtils.trackScreen(this, "Definition");
        }

        layout.findViewById(R.id.dialogBackground).setBackgroundResource(AppSettings.getNightMode(this) ? R.drawable.black_with_red_frame : R.drawable.white_with_red_frame);

        WebView view = (WebView) layout.findViewById(R.id.content);
        // The content WebView is optional in the inflated layout, so its absence just skips
        // loading.
        if (view != null) {
            // Software rendering is forced for this WebView on API 21 and above.
            if (android.os.Build.VERSION.SDK_INT >= 21)
                view.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            view.setBackgroundColor(AppSettings.getNightMode(this) ? Color.BLACK : Color.WHITE);
            view.reload();
            content = wrapCommentHtml(content);
            content = content + "&nbsp;";
            // The asset base URL lets relative references in the HTML resolve against the app's
            // bundled assets.
            view.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", "");
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(layout);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView button = (ImageView) layout.findViewById(R.id.buttonClose);
        button.setImageResource(AppSettings.getNightMode(this) ? R.drawable.clear_night : R.drawable.clear);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (fragmentStack.size() > 0) {
                    AppUtils.trackFragment(MainActivity.this, fragmentStack.peek());
                }
            }
        });
        dialog.show();
    }

    /**
     * Normalises an activation code and checks it. Input is upper-cased and every character other
     * than 0-9 and A-Z is dropped, so separators such as spaces or dashes are ignored. It throws
     * IllegalArgumentException with a localised message when the code is not 16 characters long,
     * when position 14 is not a digit, or when the checksum fails. Otherwise it returns the
     * normalised code.
     */
    private String validateCode(String code) {
        code = code.toUpperCase();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')) {
                buffer.append(c);
            }
        }
        code = buffer.toString();
        if (code.length() != 16)
            throw new IllegalArgumentException(getString(R.string.code_error_length));
        char checkDigit = code.charAt(14);
        if (checkDigit < '0' || checkDigit > '9')
            throw new IllegalArgumentException(getString(R.string.code_error_digit));
        // The checksum is the sum of the char codes of the other 15 characters, mod 10. For
        // example, fifteen 'A's (65 each) give 975, so "AAAAAAAAAAAAAA5A" is valid and
        // "aaaa-aaaa-aaaa-aa5a" normalises to the same code.
        int sum = 0;
        for (int i = 0; i < code.length(); i++) {
            if (i == 14) continue;
            sum += code.charAt(i);
        }
        String sumStr = "" + (sum % 10);
        if (sumStr.charAt(0) != checkDigit)
            throw new IllegalArgumentException(getString(R.string.code_error_checksum));
        return code;
    }

    public void openRegulations() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/regulations")));
    }

    /**
     * A verse of -1 opens the chapter list instead of a position. Otherwise the indices are stored
     * and the first fragment on the stack is reopened, so fragmentStack must not be empty.
     */
    public void goToVerse(int book, int chapter, int verse) {
        if (verse == -1) {
            navigateTo(ChaptersFragment.newInstance(book, chapter));
        } else {
            bookIndex = book;
            chapterIndex = chapter;
            chapterIndex2 = verse;
            saveVersion();
            openBookmark(fragmentStack.get(0), false);
        }
    }

    /**
     * Drives the left drawer from touch events. Offsets are in pixels, while thresholds are
     * compared in dp via pxToDp. dialogShown is treated here as the drawer being open, and
     * lastIndex as its fully open offset.
     */
    public void handleSwipe(MotionEvent event, boolean left, boolean buttons) {
        float x = event.getRawX();
        float deltaX = AppUtils.pxToDp(x - scrollOffset);
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // A touch held longer than 200 ms counts as a drag release and snaps to the nearer
                // state. Shorter touches are treated as flings or taps.
                long time = new Date().getTime();
                if ((time - lastClickTime) > 200) {
                    // Precedence makes this (buttons && x > lastIndex) || currentOffset <
                    // lastIndex / 2. Releasing to the right of lastIndex in button mode, or with
                    // the drawer less than half open, closes it.
                    if (buttons && x > lastIndex || currentOffset < lastIndex / 2) {
                        closeMenu();
                    } else {
                        openMenu();
                    }
                } else if (!dialogShown && deltaX >= 25 && AppUtils.pxToDp(scrollOffset) < 30) {
                    openMenu();
                } else if (dialogShown && deltaX <= -25) {
                    closeMenu();
                } else if (buttons && x > lastIndex || currentOffset < lastIndex / 2) {
                    closeMenu();
                } else {
                    openMenu();
                }
                break;
            }
            // Records where and when the gesture started. Every later delta and the 200 ms test
            // are measured from here.
            case MotionEvent.ACTION_DOWN:
                scrollOffset = x;
                long time = new Date().getTime();
                lastClickTime = time;
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // While dragging, the drawer follows the finger. When it is already open, the
                // finger delta is added to lastIndex, so a 40 px leftward move from open gives
                // lastIndex - 40.
                if (isDragging) {
                    setLeftDrawerOffset((int) (dialogShown ? x - scrollOffset + lastIndex : (x - scrollOffset)));
                } else if (!dialogShown && deltaX >= 5 || dialogShown && deltaX <= -5) {
                    if (left) {
                        // In left-edge mode, a move whose current x is beyond 30 dp from the edge
                        // never starts a drag.
                        if (AppUtils.pxToDp(x) > 30) {
                            break;
                        }
                    } else if (buttons && !(x <= lastIndex)) {
                        scrollOffset = x;
                        long t = new Date().getTime();
                        lastClickTime = t;
                        break;
                    }
                    isDragging = true;
                }
                break;
        }
    }

    public void showIntroduction(String introduction) {
        IntroductionFragment fragment = new IntroductionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("introduction", introduction);
        fragment.g(bundle);
        navigateTo(fragment);
    }

    public void showErrorWithCode(String text, final int code, String endpoint) {
        showAlertDialog(text, endpoint, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only code 20002 switches to the login screen when the alert is confirmed. Other
                // codes just close the alert.
                if (code == 20002) {
                    openBookmark(new LoginFragment(), false);
                    currentSection = Section.LOGIN;
                    updateNavigationState();
                    closeMenu();
                }
            }
        });
    }

    public void showErrorDialog(String text, DialogInterface.OnClickListener onClickListener) {
        showAlertDialog(getString(R.string.error_title), text, onClickListener);
    }

    public void showGospelDialog(String title, String content) {

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(this);

        View layout;
        layout = inflater.inflate(R.layout.gospel_dialog, null);
        AppUtils.trackScreen(this, "Gospel");
        if (title != null) {
            TextView titleText = (TextView) layout.findViewById(R.id.title);
            titleText.setText(title);
        }

        layout.findViewById(R.id.dialogBackground).setBackgroundResource(AppSettings.getNightMode(this) ? R.drawable.black_with_red_frame : R.drawable.white_with_red_frame);

        WebView view = (WebView) layout.findViewById(R.id.content);
        if (view != null) {
            if (android.os.Build.VERSION.SDK_INT >= 21)
                view.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            view.setBackgroundColor(AppSettings.getNightMode(this) ? Color.BLACK : Color.WHITE);
            view.reload();
            content = wrapCommentHtml(content);
            content = content + "&nbsp;";
            view.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", "");
        }
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.dialog.setContentView(layout);
        this.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView button = (ImageView) layout.findViewById(R.id.buttonClose);
        button.setImageResource(AppSettings.getNightMode(this) ? R.drawable.clear_night : R.drawable.clear);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (fragmentStack.size() > 0) {
                    AppUtils.trackFragment(MainActivity.this, fragmentStack.peek());
                }
            }
        });
        this.dialog.show();
    }

    private class HeightAnimation extends Animation {
        private float fromValue;
        private float endOffset;

        /**
         * Duration in milliseconds is half the distance, so going from 0 to 300 takes 150 ms.
         * Equal endpoints give a zero-length animation.
         */
        public HeightAnimation(float from, float to) {
            fromValue = from;
            endOffset = to;
            setInterpolator(new DecelerateInterpolator());
            setDuration((long) (Math.abs(endOffset - fromValue) / 2));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            // Linear interpolation between the endpoints on the decelerated time, truncated to int
            // before it is applied.
            float offset = fromValue + (endOffset - fromValue) * interpolatedTime;
            setRightPanelOffset((int) offset);
        }
    }

    private class LeftDrawerAnimation extends Animation {
        private float fromValue;
        private float endOffset;

        public LeftDrawerAnimation(float from, float to) {
            fromValue = from;
            endOffset = to;
            setInterpolator(new DecelerateInterpolator());
            setDuration((long) (Math.abs(endOffset - fromValue) / 2));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            float offset = fromValue + (endOffset - fromValue) * interpolatedTime;
            setLeftDrawerOffset((int) offset);
        }

    }

    private enum Section {
        START, INTRODUCTIONS, READ, PRAYER, GOSPEL, BOOKMARKS, NOTES, DICTIONARY, LITURGY, LOGIN, PREMIUM
    }


}
