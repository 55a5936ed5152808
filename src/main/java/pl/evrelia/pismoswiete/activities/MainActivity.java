package pl.evrelia.pismoswiete.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.util.Iterator;
import java.util.Stack;
import org.json.JSONObject;

import pl.evrelia.pismoswiete.content.Annotation;
import pl.evrelia.pismoswiete.content.Bible;
import pl.evrelia.pismoswiete.content.Book;
import pl.evrelia.pismoswiete.content.Chapter;
import pl.evrelia.pismoswiete.content.Devotion;
import pl.evrelia.pismoswiete.content.Introduction;
import pl.evrelia.pismoswiete.content.Sigl;
import pl.evrelia.pismoswiete.content.Verse;
import pl.evrelia.pismoswiete.fragments.BaseFragment;
import pl.evrelia.pismoswiete.fragments.ChapterFragment;
import pl.evrelia.pismoswiete.data.ApiCalls;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.ZipExtractor;
import pl.evrelia.pismoswiete.views.CustomButton;
import pl.evrelia.pismoswiete.views.CustomTextView;
import pl.evrelia.pismoswiete.views.CustomWebView;
import pl.pismoswiete.standard.R;

public class MainActivity extends FullscreenActivity {

    private class SecondaryOffsetAnimation extends Animation {
        private float from;
        private float to;

        /**
         * Duration is half the distance in milliseconds: from 0 to 600 takes 300 ms, and equal
         * ends give zero.
         */
        public SecondaryOffsetAnimation(float from, float to) {
            this.from = from;
            this.to = to;
            setInterpolator(new DecelerateInterpolator());
            // duration grows with the distance to cover
            setDuration((long) (Math.abs(this.to - this.from) / 2.0F));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            super.applyTransformation(interpolatedTime, transformation);
            // interpolatedTime has already passed through the decelerate curve. At 0.5 the value
            // from 0 to 600 is 300, and the int cast truncates toward zero.
            float value = (to - from) * interpolatedTime + from;
            MainActivity.this.applySecondaryOffset((int) value);
        }
    }

    private class OffsetAnimation extends Animation {
        private float from;
        private float to;

        /**
         * Same timing rule as SecondaryOffsetAnimation, but each frame drives applyOffset instead.
         */
        public OffsetAnimation(float from, float to) {
            this.from = from;
            this.to = to;
            setInterpolator(new DecelerateInterpolator());
            // duration grows with the distance to cover
            setDuration((long) (Math.abs(this.to - this.from) / 2.0F));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            super.applyTransformation(interpolatedTime, transformation);
            float value = (to - from) * interpolatedTime + from;
            MainActivity.this.applyOffset((int) value);
        }
    }

    private ScrollView settingsScrollView;
    private RelativeLayout settingsPanel;
    private RelativeLayout fakeLeftDrawer;
    private RelativeLayout rightDrawerTouchArea;
    private RelativeLayout bottomPanel;
    private RelativeLayout alignPanel;
    private RelativeLayout checkboxPanel;
    private View fragmentContainerCover;
    private int lastIndex;
    private boolean dialogShown;
    private boolean isDragging;
    private int currentOffset;
    private int rightPanelOffset;
    private int rightPanelMaxOffset;
    private CustomWebView webView;
    private boolean panelOpen = false;
    private float touchStartX = 0.0F;
    private boolean waitingForResult = false;
    private long lastBackPressTime = 0L;

    private FirebaseAuth firebaseAuth;
    private com.facebook.e facebookClient;
    private com.google.android.gms.auth.api.signin.c googleSignInClient;

    private CustomButton buttonStart;
    private CustomButton buttonIntroductions;
    private CustomButton buttonRead;
    private CustomButton buttonPrayer;
    private CustomButton buttonGospel;
    private CustomButton buttonBookmarks;
    private CustomButton buttonNotes;
    private CustomButton buttonDictionary;
    private CustomButton buttonLiturgy;
    private CustomButton buttonPremium;
    private CustomButton buttonAccount;

    private Dialog dialog;

    int statusBarColor;
    private boolean isSwipeEnabled;
    private boolean animating;

    private enum Section {
        START, INTRODUCTIONS, READ, PRAYER, GOSPEL, BOOKMARKS, NOTES, DICTIONARY, LITURGY, LOGIN, PREMIUM
    }

    private Section currentSection = Section.START;

    /**
     * Call this after any change of section, login or premium state. PREMIUM and LOGIN have no
     * button, so nothing is highlighted there. The premium button shows only for a logged-in user
     * who is not premium.
     */
    private void updateNavigationState() {
        // Update highlighted buttons
        buttonStart.setSelected(currentSection == Section.START);
        buttonIntroductions.setSelected(currentSection == Section.INTRODUCTIONS);
        buttonRead.setSelected(currentSection == Section.READ);
        buttonPrayer.setSelected(currentSection == Section.PRAYER);
        buttonGospel.setSelected(currentSection == Section.GOSPEL);
        buttonBookmarks.setSelected(currentSection == Section.BOOKMARKS);
        buttonNotes.setSelected(currentSection == Section.NOTES);
        buttonDictionary.setSelected(currentSection == Section.DICTIONARY);
        buttonLiturgy.setSelected(currentSection == Section.LITURGY);
        // Change status bar color
        int colorId = currentSection == Section.START || currentSection == Section.LOGIN ? R.color.red : R.color.blue;
        int color = ContextCompat.getColor(this, colorId);
        // Comparing against the cached color skips redundant window updates.
        if (color != statusBarColor) {
            statusBarColor = color;
            // setStatusBarColor exists only from Lollipop on. On older devices the color is still
            // cached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(statusBarColor);
            }
        }
        // Show or hide premium buttons
        buttonPremium.setVisibility(!AppSettings.getUserPremium(this) && AppSettings.hasUserId(this) ? View.VISIBLE : View.GONE);
        buttonAccount.setVisibility(AppSettings.hasUserId(this) ? View.VISIBLE : View.GONE);
        // Update bottom panel
        View bottomBar = findViewById(R.id.bottomBar);
        View buttonLoginRegister = findViewById(R.id.buttonLoginRegister);
        View buttonLogout = findViewById(R.id.buttonLogout);
        if (AppSettings.hasUserId(this)) {
            bottomBar.setBackgroundColor(ContextCompat.getColor(this, R.color.beige));
            buttonLoginRegister.setVisibility(View.GONE);
            buttonLogout.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setBackgroundColor(ContextCompat.getColor(this, R.color.dark_blue));
            buttonLoginRegister.setVisibility(View.VISIBLE);
            buttonLogout.setVisibility(View.GONE);
        }
    }

    /**
     * Stack iterates from the bottom, so this returns buttonBookmark from the oldest
     * ChapterFragment whose w() is non-null. Returns null if there is none.
     */
    private View findBookmarkButton() {
        for (BaseFragment fragment : fragmentStack) {
            System.out.println("xxx trying fragment " + fragment + "   " + fragment.w());
            if (fragment instanceof ChapterFragment && fragment.w() != null) {
                System.out.println("xxx trying fragment found " + fragment.w().findViewById(R.id.buttonBookmark));
                return fragment.w().findViewById(R.id.buttonBookmark);
            }
        }
        return null;
    }

    /**
     * Returns null on an empty stack, where Stack.peek would throw EmptyStackException.
     */
    private Verse peekHistory() {
        if (historyStack.size() > 0) {
            return historyStack.peek();
        }
        return null;
    }

    private void hideMenu() {
        pushHistory(false);
    }

    /**
     * Stored line heights 5, 3 and 1 select buttons 2, 3 and 4. Any other value leaves none
     * selected.
     */
    private void updateLineHeightButtons() {
        ImageButton buttonLineHeight2 = (ImageButton) settingsPanel.findViewById(R.id.buttonLineHeight2);
        ImageButton buttonLineHeight3 = (ImageButton) settingsPanel.findViewById(R.id.buttonLineHeight3);
        ImageButton buttonLineHeight4 = (ImageButton) settingsPanel.findViewById(R.id.buttonLineHeight4);
        int lineHeight = AppSettings.getLineHeight(this);
        buttonLineHeight2.setSelected(lineHeight == 5);
        buttonLineHeight3.setSelected(lineHeight == 3);
        buttonLineHeight4.setSelected(lineHeight == 1);
    }

    /**
     * Align 0 is left and 1 is justify, the same values the HTML builders turn into the
     * text-align-justify class.
     */
    private void updateTextAlignButtons() {
        ImageButton buttonTextAlignLeft = (ImageButton) settingsPanel.findViewById(R.id.buttonTextAlignLeft);
        ImageButton buttonTextAlignJustify = (ImageButton) settingsPanel.findViewById(R.id.buttonTextAlignJustify);
        int textAlign = AppSettings.getTextAlign(this);
        buttonTextAlignLeft.setSelected(textAlign == 0);
        buttonTextAlignJustify.setSelected(textAlign == 1);
    }

    /**
     * After a failed download this shows b0, because downloadDatabase zeroes the data version
     * first.
     */
    private void updateVersionName() {
        CustomTextView versionName = (CustomTextView) settingsPanel.findViewById(R.id.versionName);
        versionName.setText("v1.47, b" + AppSettings.getDataVersion(this));
    }

    /**
     * Bible.load runs off the main thread. The start screen and the premium check follow only once
     * loading has finished.
     */
    private void loadContentIndex() {
        showWaitIndicator();
        new AsyncTask<String, Void, Bible>() {
            @Override
            protected Bible doInBackground(String... params) {
                Bible bible = new Bible();
                bible.load(MainActivity.this);
                return bible;
            }
            @Override
            protected void onPostExecute(Bible bible) {
                hideWaitIndicator();
                if (bible != null) {
                    logMessage("Success");
                    showStartScreen(bible);
                    checkPremiumStatus();
                }
                else {
                    logMessage("Failure");
                }
            }
        }.execute(null, null, null);
    }

    /**
     * The stored data version is zeroed before extraction starts, so a failed or interrupted
     * extract never keeps the old number. checkForUpdates compares with != and will offer the
     * download again.
     */
    private void downloadDatabase() {
        showWaitIndicator();
        AppSettings.setDataVersion(this, 0);
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                File path = getDatabasePath("data.sqlite");
                // Files are extracted into the directory that holds the data.sqlite database path.
                if (new ZipExtractor("data.zip", path.getParent(), true).extract(MainActivity.this)) {
                    return "SUCCESS";
                } else {
                    return "FAILURE";
                }
            }
            @Override
            protected void onPostExecute(String result) {
                hideWaitIndicator();
                if (result == "SUCCESS") {
                    // The value 8 is written only after a successful extract. Any server version
                    // other than the stored one triggers the download dialog, whether it is higher
                    // or lower.
                    AppSettings.setDataVersion(MainActivity.this, 8);
                    logMessage("Success");
                    loadContentIndex();
                }
                else {
                    logMessage("Failure");
                }
            }
        }.execute(null, null, null);
    }

    /**
     * bookIndex picks the testament, chapterIndex the book and chapterIndex2 the chapter. Only
     * upper bounds are checked: an index past the end returns null, while a negative one throws.
     * The verse is always left empty.
     */
    private Sigl currentSelection() {
        if (AppUtils.catalog.getTestaments().length > bookIndex) {
            Book[] books = AppUtils.catalog.getTestaments()[bookIndex].getBooks();
            if (books.length > chapterIndex) {
                Book book = books[chapterIndex];
                Chapter[] chapters = book.getChapters();
                if (chapters.length > chapterIndex2) {
                    Chapter chapter = chapters[chapterIndex2];
                    Annotation annotation = new Annotation();
                    annotation.id = 0;
                    Sigl sigl = new Sigl();
                    sigl.tome = book.getId();
                    sigl.chapter = chapter.getTitle();
                    sigl.verse = "";
                    return sigl;
                }
            }
        }
        return null;
    }

    private void showPremiumDialog() {
        AppUtils.trackScreen(this, "PremiumVersion");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.premium_version_dialog, null);
        dialogLayout.findViewById(R.id.dialogBackground).setBackgroundResource(AppSettings.getNightMode(this) ? R.drawable.black_with_red_frame : R.drawable.white_with_red_frame);
        dialog = new Dialog(this);
        setupActivationDialog(dialogLayout);
        // The no-title feature must be requested before setContentView, or the framework throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the inflated frame drawable be the only visible
        // backdrop. The full-size layout is applied after the content is set.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(dialogLayout);
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ImageView close = (ImageView) dialogLayout.findViewById(R.id.buttonClose);
        close.setImageResource(AppSettings.getNightMode(this) ? R.drawable.clear_night : R.drawable.clear);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // On dismiss the top fragment is tracked again, so analytics return to the screen under
        // the dialog.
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

    private int bookIndex = 0;
    private int chapterIndex = 0;
    private int chapterIndex2 = 0;
    private String currentBookName = null;
    private String currentChapterName = null;
    private String bookmarkToScroll = null;
    private String currentGospelName = null;
    private String currentTitle = null;
    private boolean listMode = false;
    private Stack<BaseFragment> fragmentStack = new Stack<BaseFragment>();
    private Stack<Verse> historyStack = new Stack<Verse>();

    /**
     * Expects three dot-separated integers, e.g. "1.4.2" gives bookIndex 1, chapterIndex 4,
     * chapterIndex2 2. The dot is escaped because split takes a regex. Fewer parts throw
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
     */
    private void loadVersion() {
        String currentVersion = AppSettings.getCurrentChapter(this);
        String[] parts = currentVersion.split("\\.");
        bookIndex = Integer.parseInt(parts[0]);
        chapterIndex = Integer.parseInt(parts[1]);
        chapterIndex2 = Integer.parseInt(parts[2]);
    }
    private void saveVersion() {
        // Writes the format loadVersion reads back, so the two must change together.
        AppSettings.setCurrentChapter(this, String.format("%d.%d.%d", bookIndex, chapterIndex, chapterIndex2));
    }

    /**
     * Sends no request without a user id. Premium is only ever set to true here and never cleared.
     * The break leaves only the inner loop, so the outer loop keeps scanning and a second match
     * repeats the update. Only error code 20002 reaches the user; other errors are just printed.
     */
    private void checkPremiumStatus() {
        if (!AppSettings.hasUserId(this)) {
            return;
        }
        ApiCalls.fetchUserBooks(this, new ApiCalls.ResponseListener() {
            @Override
            public void onResult(String response) {
                if (response != null) {
                    try {
                        JSONObject data = new JSONObject(response);
                        Iterator<String> keys = data.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            JSONObject item = data.getJSONObject(key);
                            if (item.has("books")) {
                                JSONObject books = item.getJSONObject("books");
                                Iterator<String> bookCodes = books.keys();
                                while (bookCodes.hasNext()) {
                                    String bookCode = bookCodes.next();
                                    // owning this book unlocks the premium version
                                    if (bookCode.equals("8B989D")) {
                                        AppSettings.setUserPremium(MainActivity.this, true);
                                        updateNavigationState();
                                        if (fragmentStack.size() > 0) {
                                            fragmentStack.peek().refresh();
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // The error block runs only after the books scan, so a response carrying
                        // both books and an error still grants premium. Every top-level value must
                        // be an object: any other value makes getJSONObject throw, which skips
                        // this block.
                        if (data.has("error")) {
                            String message = getString(R.string.unknown_error);
                            int code = 0;
                            JSONObject error = data.getJSONObject("error");
                            if (error != null) {
                                if (error.has("message")) {
                                    message = error.getString("message");
                                }
                                if (error.has("code")) {
                                    code = error.getInt("code");
                                }
                            }
                            System.out.println(message);
                            if (code == 20002) {
                                showErrorWithCode(getString(R.string.error_title), code, message);
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private long lastClickTime = 0;

    /**
     * Hides the keyboard only when the input method is taking text and a view has focus, whose
     * window token it needs.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (inputMethodManager.isAcceptingText() && focusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Night mode switches the panel to black with white labels; otherwise it is white with blue
     * labels.
     */
    private void updatePreferenceTextColors() {
        boolean nightMode = AppSettings.getNightMode(this);
        settingsScrollView.setBackgroundColor(nightMode ? Color.BLACK : Color.WHITE);
        int color = ContextCompat.getColor(MainActivity.this, nightMode ? R.color.white : R.color.blue);
        ((TextView) settingsScrollView.findViewById(R.id.textViewFontFace)).setTextColor(color);
        ((TextView) settingsScrollView.findViewById(R.id.textViewFontSize)).setTextColor(color);
        ((TextView) settingsScrollView.findViewById(R.id.textViewLineHeight)).setTextColor(color);
        ((TextView) settingsScrollView.findViewById(R.id.textViewTextAlign)).setTextColor(color);
        ((TextView) settingsScrollView.findViewById(R.id.textViewShowNotes)).setTextColor(color);
        ((TextView) settingsScrollView.findViewById(R.id.textViewShowBookmarks)).setTextColor(color);
        ((TextView) settingsScrollView.findViewById(R.id.textViewShowDictionaries)).setTextColor(color);
        ((TextView) settingsScrollView.findViewById(R.id.textViewShowDefinitions)).setTextColor(color);
        ((TextView) settingsScrollView.findViewById(R.id.textViewShowComments)).setTextColor(color);
        ((TextView) settingsScrollView.findViewById(R.id.textViewNightMode)).setTextColor(color);
    }

    /**
     * Font sizes run from 1 to 13 and map to sp as 8 + 2 * (size - 1): size 1 gives 8 sp, 5 gives
     * 16 sp, 13 gives 32 sp. Section headings are 2 sp smaller.
     */
    private void updatePreferenceTextSizes() {
        int fontSize = AppSettings.getFontSize(this);
        float textSize = 8 + 2 * (fontSize - 1);
        ((TextView) settingsScrollView.findViewById(R.id.textViewFontFace)).setTextSize(textSize);
        ((TextView) settingsScrollView.findViewById(R.id.textViewFontSize)).setTextSize(textSize);
        ((TextView) settingsScrollView.findViewById(R.id.textViewLineHeight)).setTextSize(textSize);
        ((TextView) settingsScrollView.findViewById(R.id.textViewTextAlign)).setTextSize(textSize);
        ((TextView) settingsScrollView.findViewById(R.id.textViewShowNotes)).setTextSize(textSize);
        ((TextView) settingsScrollView.findViewById(R.id.textViewShowBookmarks)).setTextSize(textSize);
        ((TextView) settingsScrollView.findViewById(R.id.textViewShowDictionaries)).setTextSize(textSize);
        ((TextView) settingsScrollView.findViewById(R.id.textViewShowDefinitions)).setTextSize(textSize);
        ((TextView) settingsScrollView.findViewById(R.id.textViewShowComments)).setTextSize(textSize);
        ((TextView) settingsScrollView.findViewById(R.id.textViewNightMode)).setTextSize(textSize);
        ((TextView) settingsScrollView.findViewById(R.id.textViewTextPreferences)).setTextSize(textSize - 2);
        ((TextView) settingsScrollView.findViewById(R.id.textViewVisibility)).setTextSize(textSize - 2);
        // The buttons at either end of the range are only dimmed here, not disabled.
        settingsPanel.findViewById(R.id.buttonFontSizeDown).setAlpha(fontSize == 1 ? 0.33F : 1);
        settingsPanel.findViewById(R.id.buttonFontSizeUp).setAlpha(fontSize == 13 ? 0.33F : 1);
    }

    /**
     * Face 0 is serif and 1 is sans; the HTML builders switch to Roboto for 1.
     */
    private void updateFontFaceButtons() {
        ImageButton buttonFontFaceSerif = (ImageButton) settingsPanel.findViewById(R.id.buttonFontFaceSerif);
        ImageButton buttonFontFaceSans = (ImageButton) settingsPanel.findViewById(R.id.buttonFontFaceSans);
        int fontFace = AppSettings.getFontFace(this);
        buttonFontFaceSerif.setSelected(fontFace == 0);
        buttonFontFaceSans.setSelected(fontFace == 1);
    }

    private String lastPageHtml = null;

    /**
     * Runs only for a logged-in user. The response is parsed twice. If "version" or "size" is
     * missing, or the first parse fails, the response is read as an error. If that has no "error"
     * object, the exception is caught and nothing is shown.
     */
    private void checkForUpdates() {
        if (AppSettings.hasUserId(this)) {
            ApiCalls.fetchCurrentVersion(this, new ApiCalls.ResponseListener() {
                @Override
                public void onResult(String response) {
                    if (response != null) {
                        int version = 0;
                        int size = 0;
                        boolean has = false;
                        try {
                            JSONObject data = new JSONObject(response);
                            if (data.has("version") && data.has("size")) {
                                version = data.getInt("version");
                                size = data.getInt("size");
                                has = true;
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (has) {
                                // The callback can arrive after the activity has started
                                // finishing, and showing a dialog then can throw.
                                if (!isFinishing() && version != AppSettings.getDataVersion(MainActivity.this)) {
                                    showDownloadDialog(version, size);
                                }
                            }
                            else {
                                JSONObject data1 = new JSONObject(response);
                                String message = getString(R.string.unknown_error);
                                int code = 0;
                                JSONObject error = data1.getJSONObject("error");
                                if (error != null) {
                                    if (error.has("message")) {
                                        message = error.getString("message");
                                    }
                                    if (error.has("code")) {
                                        code = error.getInt("code");
                                    }
                                }
                                System.out.println(message);
                                if (code == 20002) {
                                    showErrorWithCode(getString(R.string.error_title), code, message);
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Body classes come from the settings, e.g. font size 5, line height 3 and justify give
     * "font-size-5 line-height-3 text-align-justify". The stylesheet is named relative to the
     * page's base URL. Keep this in step with buildIntroductionHtml.
     */
    private String buildPreviewHtml(Devotion devotion) {
        String classes = "font-size-" + AppSettings.getFontSize(this);
        classes += " line-height-" + AppSettings.getLineHeight(this);
        classes += AppSettings.getTextAlign(this) == 0 ? "" : " text-align-justify";
        String css = AppSettings.getNightMode(this) ? "pismo.main.night.min.css" : "pismo.main.min.css";
        String extra = "";
        if (AppSettings.getFontFace(this) == 1) {
            extra += "button, select, html, textarea, input { font-family: Roboto; }";
        }
        return "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"" + css + "\"><style>" + extra + "</style></head><body class=\"" + classes + "\"><div class=\"preview devotion\">" + devotion.getContent() + "<div class=\"combined-sigls\">" + devotion.getSiglNames() + "</div></div></body></html>";
    }

    /**
     * Same structure as buildPreviewHtml, with the introduction class and no sigls block.
     */
    private String buildIntroductionHtml(Introduction introduction) {
        String classes = "font-size-" + AppSettings.getFontSize(this);
        classes += " line-height-" + AppSettings.getLineHeight(this);
        classes += AppSettings.getTextAlign(this) == 0 ? "" : " text-align-justify";
        String css = AppSettings.getNightMode(this) ? "pismo.main.night.min.css" : "pismo.main.min.css";
        String extra = "";
        if (AppSettings.getFontFace(this) == 1) {
            extra += "button, select, html, textarea, input { font-family: Roboto; }";
        }
        return "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"" + css + "\"><style>" + extra + "</style></head><body class=\"" + classes + "\"><div class=\"preview introduction\">" + introduction.getContent() + "</div></body></html>";
    }

}
