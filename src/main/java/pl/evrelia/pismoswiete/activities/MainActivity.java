/*
 * Runs the reading app as one activity. It loads a content catalog from a local database, shows
 * screens by swapping fragments into one container, and keeps its own fragment stack and chapter
 * history for back navigation. Reader screens hand their web view and settings overlay to
 * setUpReader, applySettingsPanel, setupLiturgy or setupGospel. Those methods either build styled
 * HTML or inject JavaScript, and they wire the shared settings panel so that style changes redraw
 * the current page. The reading position lives in testamentIndex, tomeIndex and chapterIndex,
 * saved as a dotted string, while the pending and scroll fields carry a target from openBookmark
 * through the next chapter load into onPageFinished. Bookmarks, notes, premium status and login go
 * through server calls whose JSON replies update local stores, and a left drawer and a right
 * settings panel slide by layout margins.
 */
package pl.evrelia.pismoswiete.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evrelia.pismoswiete.content.Annotation;
import pl.evrelia.pismoswiete.content.Bible;
import pl.evrelia.pismoswiete.content.Book;
import pl.evrelia.pismoswiete.content.Chapter;
import pl.evrelia.pismoswiete.content.Devotion;
import pl.evrelia.pismoswiete.content.Introduction;
import pl.evrelia.pismoswiete.content.Sigl;
import pl.evrelia.pismoswiete.content.Verse;
import pl.evrelia.pismoswiete.content.VerseRecord;
import pl.evrelia.pismoswiete.data.ApiCalls;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.BookmarkStore;
import pl.evrelia.pismoswiete.data.NoteStore;
import pl.evrelia.pismoswiete.data.ZipExtractor;
import pl.evrelia.pismoswiete.fragments.AboutFragment;
import pl.evrelia.pismoswiete.fragments.BaseFragment;
import pl.evrelia.pismoswiete.fragments.BookmarksFragment;
import pl.evrelia.pismoswiete.fragments.CategoriesFragment;
import pl.evrelia.pismoswiete.fragments.ChapterFragment;
import pl.evrelia.pismoswiete.fragments.ChaptersFragment;
import pl.evrelia.pismoswiete.fragments.DevotionFragment;
import pl.evrelia.pismoswiete.fragments.DevotionsFragment;
import pl.evrelia.pismoswiete.fragments.DictionariesFragment;
import pl.evrelia.pismoswiete.fragments.DictionaryFragment;
import pl.evrelia.pismoswiete.fragments.FavoritesFragment;
import pl.evrelia.pismoswiete.fragments.GospelFragment;
import pl.evrelia.pismoswiete.fragments.IntroductionFragment;
import pl.evrelia.pismoswiete.fragments.IntroductionsFragment;
import pl.evrelia.pismoswiete.fragments.LiturgyFragment;
import pl.evrelia.pismoswiete.fragments.LoginFragment;
import pl.evrelia.pismoswiete.fragments.MyAccountFragment;
import pl.evrelia.pismoswiete.fragments.NotesFragment;
import pl.evrelia.pismoswiete.fragments.RegisterFragment;
import pl.evrelia.pismoswiete.fragments.RemindPasswordFragment;
import pl.evrelia.pismoswiete.fragments.ReportErrorFragment;
import pl.evrelia.pismoswiete.fragments.SearchFragment;
import pl.evrelia.pismoswiete.fragments.SplashFragment;
import pl.evrelia.pismoswiete.fragments.StartFragment;
import pl.evrelia.pismoswiete.fragments.SubcategoriesFragment;
import pl.evrelia.pismoswiete.fragments.TestamentsFragment;
import pl.evrelia.pismoswiete.fragments.TomesFragment;
import pl.evrelia.pismoswiete.views.CustomButton;
import pl.evrelia.pismoswiete.views.CustomTextView;
import pl.evrelia.pismoswiete.views.CustomWebView;

import pl.pismoswiete.standard.R;

/**
 * The public buttonXClicked(View) methods take a View so they fit the click-handler signature, and
 * several of them are also called directly with null. Much of the state below is shared between
 * screens: the dialog field, webView, settingsPanel and the position indices are overwritten by
 * whichever screen or popup ran last. A maintainer changing one flow should check the other users
 * of these fields.
 */
public class MainActivity extends FullscreenActivity {

    /**
     * Animates the right settings panel between two offsets by calling setRightPanelOffset on each
     * frame. The decelerate interpolator makes the panel slow down as it reaches the target. Its
     * duration is half a millisecond per pixel, so a 600 px move lasts 300 ms and equal ends give
     * a zero-length run.
     */
    private class SecondaryOffsetAnimation extends Animation {
        private float from;
        private float to;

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
            // Straight-line blend between the two ends, using the fraction the interpolator has
            // already eased. For example, from 0 to 600 at interpolatedTime 0.5 gives 300; the int
            // cast then truncates, so 299.7 becomes 299.
            float value = (to - from) * interpolatedTime + from;
            MainActivity.this.setRightPanelOffset((int) value);
        }
    }

    /**
     * Left-drawer twin of SecondaryOffsetAnimation. It uses the same interpolator and the same
     * distance-based duration.
     */
    private class OffsetAnimation extends Animation {
        private float from;
        private float to;

        /**
         * Same timing rule as SecondaryOffsetAnimation, but each frame drives setLeftDrawerOffset instead.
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
            // At interpolatedTime 1 the value equals to, so the drawer lands on the exact target.
            // The clamp in setLeftDrawerOffset keeps it inside 0..leftDrawerWidth.
            float value = (to - from) * interpolatedTime + from;
            MainActivity.this.setLeftDrawerOffset((int) value);
        }
    }

    /**
     * Scroll view inside the current settings overlay. Every setup method that takes an overlay
     * replaces it, and updatePreferenceTextColors and updatePreferenceTextSizes read from it, so
     * those helpers must not run before a setup method has set it.
     */
    private ScrollView settingsScrollView;
	// Right-hand panel
	private RelativeLayout settingsPanel;
    private RelativeLayout fakeLeftDrawer;
    private RelativeLayout rightDrawerTouchArea;
    private RelativeLayout rootLayout;
	// Left drawer
	private RelativeLayout leftMenuOverlay;
	// Faded out while the left drawer opens
	private RelativeLayout leftMenuCover;
	// Dark cover laid over the fragment container while the left drawer is open
	private View fragmentContainerCover;
	// Full width of the left drawer
	private int leftDrawerWidth;
    /**
     * Target state of the left drawer. openMenu and closeMenu set it as soon as the animation is
     * scheduled, not when the animation ends, so it can be true while currentOffset is still
     * moving toward leftDrawerWidth. buttonMenuClicked relies on that gap to ignore taps during
     * the slide.
     */
    private boolean menuOpen;
    /**
     * Set in handleSwipe once a move passes the 5 dp start threshold, and cleared on each
     * ACTION_DOWN. While it is true, every ACTION_MOVE positions the drawer directly under the
     * finger.
     */
    private boolean isDragging;
	// Current offset of the left drawer
	private int currentOffset;
	// Current offset of the right panel
	private int rightPanelOffset;
	// Full width of the right panel
	private int rightPanelMaxOffset;
    /**
     * Web view of the reader-style screen set up last; each setup method reassigns it. The
     * bookmark, note and verse-selection JavaScript calls in the dialogs and remove methods go to
     * whichever view is stored here when they run.
     */
    private CustomWebView webView;
    private boolean panelOpen = false;
    private float touchStartX = 0.0F;
    private boolean waitingForResult = false;
    // other
    private long lastBackPressTime = 0;

    private FirebaseAuth firebaseAuth;
    private CallbackManager facebookClient;
    // google
    private GoogleSignInClient googleSignInClient;

    // buttons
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

    /**
     * The custom dialog shown last. Each show* method that builds a popup overwrites it. The wait
     * indicator, the save and remove callbacks and handleLoginResponse look up or dismiss whatever
     * it holds at the time they run, not the dialog that started the request.
     */
    private Dialog dialog;

	// Status bar colour blended towards red while the left drawer opens
	int statusBarColor;
    /**
     * Set by openBookmark from its fromBookmarks argument. It is read once by loadChapterPage to
     * open the add-bookmark dialog instead of the note dialog for the pending verse.
     */
    private boolean openedFromBookmarks;
    /**
     * Copied from Verse.pericope in openBookmark. When true, setUpReader turns the pending verse
     * into verseToScroll, and loadChapterPage clears this flag instead of opening a dialog.
     */
    private boolean openedAtPericope;

    /**
     * Menu sections. currentSection decides which drawer button is highlighted and the status bar
     * colour. The section button handlers also skip rebuilding a screen when the requested section
     * is already current.
     */
    private enum Section {START, INTRODUCTIONS, READ, PRAYER, GOSPEL, BOOKMARKS, NOTES, DICTIONARY, LITURGY, LOGIN, PREMIUM};

    private Section currentSection = Section.START;

    /**
     * Brings the drawer and status bar in line with currentSection and the login state, so call it
     * after changing either one. START and LOGIN use red and every other section uses blue.
     * PREMIUM has no highlighted button of its own.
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
        // statusBarColor is updated even on versions older than Lollipop, where the window call is
        // skipped. setLeftDrawerOffset uses it as the starting colour of its blend.
        if (color != statusBarColor) {
            statusBarColor = color;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(statusBarColor);
            }
        }
        // Show or hide premium buttons
        buttonPremium.setVisibility(!AppSettings.getUserPremium(this) && AppSettings.hasUserId(this) ? View.VISIBLE : View.GONE);
        // The premium offer shows only for a logged-in user who is not yet premium, and the
        // account button shows for any logged-in user. A logged-out user sees neither.
        buttonAccount.setVisibility(AppSettings.hasUserId(this) ? View.VISIBLE : View.GONE);
        // Update bottom panel
        View bottomBar = findViewById(R.id.bottomBar);
        View buttonLoginRegister = findViewById(R.id.buttonLoginRegister);
        View buttonLogout = findViewById(R.id.buttonLogout);
        // The bottom bar swaps between a logout button on a beige background and a login/register
        // button on dark blue. Exactly one of the two buttons is visible in each state.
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
     * ChapterFragment whose getView() is non-null. Returns null if there is none.
     */
    private View findBookmarkButton() {
        for (BaseFragment fragment : fragmentStack) {
            System.out.println("xxx trying fragment " + fragment + "   " + fragment.getView());
            if (fragment instanceof ChapterFragment && fragment.getView() != null) {
                System.out.println("xxx trying fragment found " + fragment.getView().findViewById(R.id.buttonBookmark));
                return fragment.getView().findViewById(R.id.buttonBookmark);
            }
        }
        return null;
    }

    /**
     * Returns the top of historyStack without removing it, or null when the stack is empty.
     * pushHistory and onBackPressed depend on that null for the empty case.
     */
    private Verse peekHistory() {
        if (historyStack.size() > 0) {
            return historyStack.peek();
        }
        return null;
    }

    /**
     * Records the current chapter as a plain history entry with pericope false. pushHistory skips
     * the push when this chapter is already on top.
     */
    private void pushChapterHistory() {
        pushHistory(false);
    }

    /**
     * Line height is stored as 5, 3 or 1. The setup methods map buttonLineHeight2 to 5,
     * buttonLineHeight3 to 3 and buttonLineHeight4 to 1, and the selection here mirrors that
     * mapping. Any other stored value leaves no button selected.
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
     * Text alignment is stored as 0 for left and 1 for justify, the same values the HTML builders
     * test when they add the text-align-justify class.
     */
    private void updateTextAlignButtons() {
        ImageButton buttonTextAlignLeft = (ImageButton) settingsPanel.findViewById(R.id.buttonTextAlignLeft);
        ImageButton buttonTextAlignJustify = (ImageButton) settingsPanel.findViewById(R.id.buttonTextAlignJustify);
        int textAlign = AppSettings.getTextAlign(this);
        buttonTextAlignLeft.setSelected(textAlign == 0);
        buttonTextAlignJustify.setSelected(textAlign == 1);
    }

    /**
     * The label joins the fixed app version with the stored data version. For example, once
     * downloadDatabase has stored 8, the label ends in "b8".
     */
    private void updateVersionName() {
        CustomTextView versionName = (CustomTextView) settingsPanel.findViewById(R.id.versionName);
        versionName.setText("v1.47, b" + AppSettings.getDataVersion(this));
    }

    /**
     * Builds the Bible catalog in doInBackground, off the main thread. onPostExecute runs on the
     * UI thread, where the catalog is published through showStartScreen and the premium check
     * starts. Code that reads AppUtils.catalog, such as the chapter lookups and dialogs, depends
     * on this having finished.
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
                // The wait indicator is hidden before the start screen replaces the splash
                // fragment, so it does not stay over the new screen.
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
     * Extracts the archive named data.zip into the folder of the data.sqlite database path, then
     * loads the catalog from the result. The data version is zeroed first and set to 8 only after
     * success. An extraction cut short therefore leaves a version below 8, and onCreate runs this
     * again on the next start.
     */
    private void downloadDatabase() {
        showWaitIndicator();
        AppSettings.setDataVersion(this, 0);
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                // getDatabasePath gives the file path, and only its parent directory is passed to
                // ZipExtractor as the target folder.
                File path = getDatabasePath("data.sqlite");
                if (new ZipExtractor("data.zip", path.getParent(), true).extract(MainActivity.this)) {
                    return "SUCCESS";
                } else {
                    return "FAILURE";
                }
            }
            @Override
            protected void onPostExecute(String result) {
                hideWaitIndicator();
                // On success, the version 8 written here is the value onCreate compares against to
                // skip extraction on later starts.
                if (result == "SUCCESS") {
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
     * testamentIndex picks the testament, tomeIndex the book and chapterIndex the chapter. Only
     * upper bounds are checked: an index past the end returns null, while a negative one throws.
     * The verse is always left empty.
     */
    private Sigl currentSelection() {
        if (AppUtils.catalog.getTestaments().length > testamentIndex) {
            Book[] books = AppUtils.catalog.getTestaments()[testamentIndex].getBooks();
            if (books.length > tomeIndex) {
                Book book = books[tomeIndex];
                Chapter[] chapters = book.getChapters();
                if (chapters.length > chapterIndex) {
                    Chapter chapter = chapters[chapterIndex];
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

    /**
     * Shows the full-screen premium activation dialog. setupActivationDialog wires its code field,
     * confirm button and web button. When the dialog closes, the fragment on top of the stack is
     * reported to tracking again, so the tracked screen goes back from "PremiumVersion" to the
     * real screen.
     */
    private void showPremiumDialog() {
        AppUtils.trackScreen(this, "PremiumVersion");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.premium_version_dialog, null);
        // Night mode picks the black framed background and day mode the white one. The other
        // popups repeat this same choice.
        dialogLayout.findViewById(R.id.dialogBackground).setBackgroundResource(AppSettings.getNightMode(this) ? R.drawable.black_with_red_frame : R.drawable.white_with_red_frame);
        // The new dialog replaces the field before setupActivationDialog runs, because its confirm
        // callback dismisses whatever the field holds.
        dialog = new Dialog(this);
        setupActivationDialog(dialogLayout);
        // The title feature must be requested before setContentView, which this order keeps.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background and a MATCH_PARENT window let the inflated layout draw
        // its own framed card over the whole screen. The other popups use the same setup.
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
	 * Index of the testament in AppUtils.catalog. It is saved with the other two indices by
	 * saveCurrentChapter and restored by loadCurrentChapter.
	 */
	private int testamentIndex = 0;
	/**
	 * Index of the book within the testament's getBooks() array.
	 */
	private int tomeIndex = 0;
	/**
	 * Index of the chapter within the book's getChapters() array. loadChapterPage updates it
	 * before it builds the HTML, and the blocked-content dialog resets it to 0 without saving.
	 */
	private int chapterIndex = 0;
    /**
     * Verse set before a chapter load. After the load it opens the bookmark or note dialog once,
     * then it is cleared.
     */
    private String pendingVerse = null;
    /**
     * One-shot scroll target, used by onPageFinished in setUpReader and cleared there.
     * bookmarkToScroll takes priority over this one, and this one over verseToScroll.
     */
    private String noteToScroll = null;
    /**
     * Set by openBookmark only for verse-level bookmarks opened from the bookmarks list. The page
     * scrolls to the element with id "bookmark-" plus this value, the id buildChapterHtml gives to
     * its bookmark markers.
     */
    private String bookmarkToScroll = null;
    /**
     * Pericope-mode scroll target filled from the pending verse in setUpReader. When
     * pericopeToScroll is also set, the pericope text is scrolled to instead of the verse.
     */
    private String verseToScroll = null;
    /**
     * Set from Verse.text in openBookmark and cleared together with verseToScroll once
     * onPageFinished uses it.
     */
    private String pericopeToScroll = null;
    /**
     * Flipped by buttonListModeClicked, which then refreshes the top fragment. isPremium returns
     * this flag.
     */
    private boolean listMode = false;
    /**
     * The activity's own record of shown fragments. The transactions here never call
     * addToBackStack, so the FragmentManager keeps no history of its own. showFragment with
     * pushToStack false clears this stack, navigateTo pushes onto it, and popScreen pops it and
     * shows the new top again.
     */
    private Stack<BaseFragment> fragmentStack = new Stack<BaseFragment>();
    /**
     * Chapters visited. pushHistory adds an entry only when the position differs from the top.
     * onBackPressed pops from here while a ChapterFragment is the only screen on the stack.
     */
    private Stack<Verse> historyStack = new Stack<Verse>();

    /**
     * Expects three dot-separated integers, e.g. "1.4.2" gives testamentIndex 1, tomeIndex 4,
     * chapterIndex 2. The dot is escaped because split takes a regex. Fewer parts throw
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
     */
    private void loadCurrentChapter() {
        String currentChapter = AppSettings.getCurrentChapter(this);
        String[] parts = currentChapter.split("\\.");
        testamentIndex = Integer.parseInt(parts[0]);
        tomeIndex = Integer.parseInt(parts[1]);
        chapterIndex = Integer.parseInt(parts[2]);
    }
    /**
     * Saves the three indices in the dotted form. It is called before each chapter render and from
     * openBookmark and goToVerse, so a restart resumes at the chapter last shown or chosen.
     */
    private void saveCurrentChapter() {
        // Writes the format loadCurrentChapter reads back, so the two must change together.
        AppSettings.setCurrentChapter(this, String.format("%d.%d.%d", testamentIndex, tomeIndex, chapterIndex));
    }

    /**
     * Asks the server which books the user owns and turns premium on when a book entry holds the
     * unlocking code. The reply is an object of entries, and each entry may hold a books object
     * keyed by code. This method only ever sets premium to true; logging out or a later reply
     * without the code does not clear it here.
     */
    private void checkPremiumStatus() {
        if (!AppSettings.hasUserId(this)) {
            return;
        }
        // Logged-out users return early, so no call is made without a user id.
        ApiCalls.fetchUserBooks(this, new ApiCalls.ResponseListener() {
            @Override
            public void onResult(String response) {
                if (response != null) {
                    try {
                        JSONObject data = new JSONObject(response);
                        // The loop also visits an "error" key when one is present. Its object has
                        // no books entry, so it is skipped. A value that is not an object makes
                        // getJSONObject throw, and the catch below then skips the error handling
                        // too.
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
                                        // The flag is stored first, then the drawer and the top
                                        // screen are refreshed so the premium button hides and
                                        // premium content appears without a restart.
                                        AppSettings.setUserPremium(MainActivity.this, true);
                                        updateNavigationState();
                                        if (fragmentStack.size() > 0) {
                                            fragmentStack.peek().refresh();
                                        }
                                        // The break leaves only the inner loop over book codes.
                                        // The outer loop goes on, so a second entry holding the
                                        // code repeats the same update.
                                        break;
                                    }
                                }
                            }
                        }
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
                            // The error message is always printed, but the user sees a dialog only
                            // for code 20002, whose OK button leads to the login screen through
                            // showErrorWithCode.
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

    /**
     * Time in milliseconds of the last ACTION_DOWN, or of the restart in handleSwipe's button
     * mode. Releases more than 200 ms after it are judged by drawer position rather than as quick
     * flicks.
     */
    private long touchDownTime = 0;

    /**
     * Hides the soft keyboard from the focused view's window. Nothing happens when no view has
     * focus or the input method is not accepting text.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (inputMethodManager.isAcceptingText() && focusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Applies night mode to the settings panel: a black background with white labels, or white
     * with blue. It runs at setup and again when the night checkbox changes.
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

    private void updatePreferenceTextSizes() {
        int fontSize = AppSettings.getFontSize(this);
        // The font-size setting s, from 1 to 13, becomes 8 + 2(s - 1) sp. So 1 gives 8, 5 gives 16
        // and 13 gives 32. The two section headers below are set 2 sp smaller than the labels.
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
        // The size buttons dim to one third at the ends of the 1..13 range that the click handlers
        // clamp to. This shows that no further step is available in that direction.
        settingsPanel.findViewById(R.id.buttonFontSizeDown).setAlpha(fontSize == 1 ? 0.33F : 1);
        settingsPanel.findViewById(R.id.buttonFontSizeUp).setAlpha(fontSize == 13 ? 0.33F : 1);
    }

    /**
     * Font face 0 is serif and 1 is sans. Face 1 makes the HTML builders add a Roboto rule.
     */
    private void updateFontFaceButtons() {
        ImageButton buttonFontFaceSerif = (ImageButton) settingsPanel.findViewById(R.id.buttonFontFaceSerif);
        ImageButton buttonFontFaceSans = (ImageButton) settingsPanel.findViewById(R.id.buttonFontFaceSans);
        int fontFace = AppSettings.getFontFace(this);
        buttonFontFaceSerif.setSelected(fontFace == 0);
        buttonFontFaceSans.setSelected(fontFace == 1);
    }

    // last HTML loaded into the chapter view, used to skip reloading an unchanged page
    private String lastPageHtml;

    /**
     * Asks the server for the current data version when a user is logged in, and offers a download
     * whenever the reply's version differs from the stored one, higher or lower. It runs from
     * onResume and after login. The two try blocks are separate so that a reply without version or
     * size still reaches the error branch.
     */
    private void checkForUpdates() {
        if (AppSettings.hasUserId(this)) {
            ApiCalls.fetchCurrentVersion(this, new ApiCalls.ResponseListener() {
                @Override
                public void onResult(String response) {
                    if (response != null) {
                        int version = 0;
                        int size = 0;
                        boolean hasVersion = false;
                        // The version counts only when both version and size are present. A reply
                        // holding just one of them goes to the error branch below.
                        try {
                            JSONObject data = new JSONObject(response);
                            if (data.has("version") && data.has("size")) {
                                version = data.getInt("version");
                                size = data.getInt("size");
                                hasVersion = true;
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (hasVersion) {
                                // isFinishing stops a late reply from opening a dialog on an
                                // activity that is closing, for example right after the restart
                                // that follows a download.
                                if (!isFinishing() && version != AppSettings.getDataVersion(MainActivity.this)) {
                                    showDownloadDialog(version, size);
                                }
                            }
                            else {
                                // Reaching this branch means version or size was missing or the
                                // first parse failed. The reply is parsed again to look for an
                                // error object, and a reply that is not JSON throws into the catch
                                // below.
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
     * Wraps a devotion's content in a full page that uses the stylesheet for the current theme.
     * The body classes encode the reading settings: font size 5, line height 3 and justify give
     * "font-size-5 line-height-3 text-align-justify". The combined sigl names follow the content
     * inside the same preview div.
     */
    private String buildPreviewHtml(Devotion devotion) {
        String classes = "font-size-" + AppSettings.getFontSize(this);
        classes += " line-height-" + AppSettings.getLineHeight(this);
        classes += AppSettings.getTextAlign(this) == 0 ? "" : " text-align-justify";
        String css = AppSettings.getNightMode(this) ? "pismo.main.night.min.css" : "pismo.main.min.css";
        String extra = "";
        // Face 1 switches the page and its form controls to Roboto, while face 0 leaves the
        // stylesheet's own font. The other HTML builders add the same rule.
        if (AppSettings.getFontFace(this) == 1) {
            extra += "button, select, html, textarea, input { font-family: Roboto; }";
        }
        return "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"" + css + "\"><style>" + extra + "</style></head><body class=\"" + classes + "\"><div class=\"preview devotion\">" + devotion.getContent() + "<div class=\"combined-sigls\">" + devotion.getSiglNames() + "</div></div></body></html>";
    }

    /**
     * Same page shell as buildPreviewHtml, but with the introduction class and without a sigl
     * footer. It is used for Introduction objects through showContent.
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

    /**
     * Offers a data update whose size is given in bytes and shown rounded to whole MiB. For
     * example, 3,670,016 bytes is 3.5 MiB and shows as 4. Download reports progress in percent.
     * The finished zip is extracted next to the database and then deleted, the version is stored,
     * and the activity restarts so it reloads the catalog.
     */
    private void showDownloadDialog(final int version, int size) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.download_dialog, null);
        contentView.findViewById(R.id.dialogBackground).setBackgroundResource(AppSettings.getNightMode(this) ? R.drawable.black_with_red_frame : R.drawable.white_with_red_frame);

        dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(contentView);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final TextView message = (TextView) contentView.findViewById(R.id.message);
        // "[SIZE]" in the localized text is replaced by the rounded MiB value.
        message.setText(getString(R.string.new_version_available)
                .replace("[SIZE]", String.valueOf(Math.round(size / 1048576.0))));
        final View progressLayout = contentView.findViewById(R.id.progressLayout);
        // The progress area stays hidden until Download is pressed.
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
        // Cancel and close both stop the transfer through cancelDownloads before closing the
        // dialog.
        final View buttonCancel = contentView.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss the dialog and stop the download
                ApiCalls.cancelDownloads();
                dialog.dismiss();
            }
        });
        // This empty listener means closing this dialog does not report the current screen to
        // tracking again, unlike the other popups.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        // The version the server reported is passed on to downloadVersionFile and, after
        // extraction, stored as the data version.
        final View buttonDownload = contentView.findViewById(R.id.buttonDownload);
        buttonDownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // download
                buttonDownload.setEnabled(false);
                // The bar is reset and made determinate so that percent updates show; it goes back
                // to indeterminate for the extraction step.
                progressBar.setProgress(0);
                progressBar.setIndeterminate(false);
                progressLayout.setVisibility(View.VISIBLE);
                message.setText(R.string.downloading);
                ApiCalls.downloadVersionFile(MainActivity.this, version, new ApiCalls.DownloadListener() {
                    @Override
                    public void onProgress(final int current, final int total) {
                        // Progress after the dialog has closed is ignored. Updates are posted
                        // through the bar so the view is changed on its UI thread.
                        if (dialog.isShowing()) {
                            progressBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (total > 0) {
                                        // The long arithmetic keeps current × 100 from overflowing
                                        // int. At 30,000,000 bytes the product, 3,000,000,000, is
                                        // past the int limit of about 2.1 billion. The total > 0
                                        // check avoids a division by zero when the size is
                                        // unknown.
                                        progressBar.setProgress((int) (current * 100L / total));
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onComplete(final File file, String error) {
                        // A non-null file means the download finished. Extraction then runs in a
                        // background AsyncTask with the close and cancel buttons disabled, so they
                        // cannot dismiss the dialog while the database files are being
                        // overwritten.
                        if (file != null) {
                            message.setText(R.string.processing);
                            progressBar.setProgress(0);
                            progressBar.setIndeterminate(true);
                            buttonCancel.setEnabled(false);
                            buttonClose.setEnabled(false);
                            // The version is zeroed before files are overwritten. If extraction is
                            // cut short, the next start sees a version below 8 and onCreate
                            // extracts data.zip again.
                            AppSettings.setDataVersion(MainActivity.this, 0);
                            // decompress the downloaded file next to the database
                            new AsyncTask<String, Void, String>() {
                                @Override
                                protected String doInBackground(String... params) {
                                    File dbFile = getDatabasePath("data.sqlite");
                                    // The absolute path of the downloaded file is the source here,
                                    // while downloadDatabase passes the name "data.zip" with a
                                    // different third argument.
                                    if (new ZipExtractor(file.getAbsolutePath(), dbFile.getParent(), false).extract(MainActivity.this)) {
                                        return "SUCCESS";
                                    }
                                    return "FAILURE";
                                }

                                protected void onPostExecute(String result) {
                                    // delete zip file anyway
                                    file.delete();
                                    // The dialog may already be gone if it was dismissed another
                                    // way, so it is checked before dismissing.
                                    if (dialog.isShowing()) {
                                        // hide dialog
                                        dialog.dismiss();
                                    }
                                    // Only after a successful extraction is the new version
                                    // written. After a failure the version stays 0, so the next
                                    // start re-extracts the archive.
                                    if (result == "SUCCESS") {
                                        // store the new version
                                        AppSettings.setDataVersion(MainActivity.this, version);
                                        // restart activity
                                        finish();
                                        // The activity is finished and started again so that
                                        // onCreate builds a fresh catalog from the new database.
                                        startActivity(new Intent(MainActivity.this, MainActivity.class));
                                    } else {
                                        showError(getString(R.string.download_error).replace("[ERROR]", "Błąd podczas dekompresji"));
                                    }
                                }
                            }.execute(null, null, null);
                        } else {
                            // A null file ends the flow. The dialog closes, and an error message
                            // shows only when the listener supplied one.
                            if (dialog.isShowing()) {
                                // hide dialog
                                dialog.dismiss();
                            }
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

    /**
     * Wires the views shared by the premium dialog and the premium comment popup. The web button
     * opens an external page with ACTION_VIEW. The confirm button sends the typed code, once
     * validateCode has normalized and checked it, to registerBook. validateCode throws
     * IllegalArgumentException with a localized message, and the outer catch shows that message
     * without any network call.
     */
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
                    // validateCode returns the code uppercased and stripped to digits and letters,
                    // and that cleaned form is what the server receives.
                    final String code = validateCode(codeField.getText().toString());
                    showWaitIndicator();
                    // The wait indicator is looked up inside the dialog that is open at that
                    // moment.
                    ApiCalls.registerBook(MainActivity.this, code, new ApiCalls.ResponseListener() {
                        @Override
                        public void onResult(String response) {
                            hideWaitIndicator();
                            if (response != null) {
                                try {
                                    JSONObject result = new JSONObject(response);
                                    // The server must return a productCode and no error key to
                                    // count as a success.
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
                                        // Premium is set locally on success, the dialog held in
                                        // the field is closed, and the drawer, the menu and the
                                        // current screen refresh to show it.
                                        AppSettings.setUserPremium(MainActivity.this, true);
                                        dialog.dismiss();
                                        updateNavigationState();
                                        closeMenu();
                                        if (fragmentStack.size() > 0) {
                                            fragmentStack.peek().refresh();
                                        }
                                    }
                                } catch (Exception e) {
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

    // Slides the right panel between two offsets.
    private class HeightAnimation extends Animation
    {
        /**
         * Starting offset of the right panel, usually the rightPanelOffset at the time the
         * animation was built.
         */
        private float fromValue;
        private float endOffset;

        public HeightAnimation(float fromValue, float endOffset) {
            this.fromValue = fromValue;
            this.endOffset = endOffset;
            setInterpolator(new DecelerateInterpolator());
            // Half a millisecond per pixel of travel, so a 400 px close takes 200 ms.
            setDuration((long) (Math.abs(endOffset - fromValue) / 2));
        }

        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Eased blend from fromValue to endOffset. setRightPanelOffset clamps the result and
            // moves the panel.
            float offset = ((endOffset - fromValue) * interpolatedTime) + fromValue;
            setRightPanelOffset((int) offset);
        }
    }

    // Slides the left drawer between two offsets.
    private class LeftDrawerAnimation extends Animation
    {
        /**
         * Starting offset of the left drawer, taken from currentOffset by animateLeftDrawer.
         */
        private float fromValue;
        private float endOffset;

        public LeftDrawerAnimation(float fromValue, float endOffset) {
            this.fromValue = fromValue;
            this.endOffset = endOffset;
            setInterpolator(new DecelerateInterpolator());
            // The duration follows the remaining distance, so a drawer released near its target
            // snaps quickly. From 250 px to 300 px, for example, takes 25 ms.
            setDuration((long) (Math.abs(endOffset - fromValue) / 2));
        }

        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            float offset = ((endOffset - fromValue) * interpolatedTime) + fromValue;
            setLeftDrawerOffset((int) offset);
        }
    }

    /**
     * Builds the whole chapter page from its stored content. It inserts note and bookmark anchors,
     * then adds the theme stylesheet, pismo.js, rules that hide links, the title row, the chapter
     * arrows and an onload call that highlights search results. Anchors are placed before the last
     * </span> between a verse's sigl-start and sigl-end spans, so they sit at the end of that
     * verse.
     */
    private String buildChapterHtml(Book book, String content) {
        // Bookmarks are read once and filtered below to this chapter by the three indices. Notes
        // are instead looked up by book id and chapter title.
        List<Verse> bookmarks = BookmarkStore.getBookmarks(this);
        // chapterIndex must be a valid index into the book's chapters. loadChapterPage checks
        // this before calling.
        Chapter chapter = book.getChapters()[chapterIndex];
        List<Verse> chapterBookmarks = BookmarkStore.findBookmarks(bookmarks, testamentIndex, tomeIndex, chapterIndex);
        // The previous arrow is hidden on the first chapter and the next arrow on the last one.
        // With 5 chapters and chapterIndex 4, 4 + 1 < 5 fails, so the next arrow gets "invisible".
        String prevClass = chapterIndex > 0 ? "" : "invisible";
        String nextClass = chapterIndex + 1 < book.getChapters().length ? "" : "invisible";
        // Testament index 0 uses the old-testament class, and any other index uses new-testament.
        String testamentClass = testamentIndex == 0 ? "old-testament" : "new-testament";
        String fontSize = "font-size-" + AppSettings.getFontSize(this);
        String lineHeight = " line-height-" + AppSettings.getLineHeight(this);
        String textAlign = AppSettings.getTextAlign(this) == 0 ? "" : " text-align-justify";

        if (AppSettings.getShowNotes(this)) {
            // Notes come from the local NoteStore. loadChapterPage refreshes that store from the
            // server and then renders again, so server notes appear on the second pass.
            List<Annotation> notes = NoteStore.getNotesFor(this, book.getId(), chapter.getTitle());
            // insert a note marker for every note
            for (Annotation note : notes) {
                // The start and end tags are matched by their exact attribute text. A sigl whose
                // attributes are written differently is not found, and its note gets no anchor.
                String start = "<span class=\"sigl sigl-start\" data-sigl=\"" + note.sigl.verse + "\"";
                // indexOf finds the first occurrence only. When the start or end tag is missing,
                // the note is skipped without an anchor.
                int start_pos = content.indexOf(start);
                String end = "<span class=\"sigl sigl-end\" data-sigl=\"" + note.sigl.verse + "\"";
                int end_pos = content.indexOf(end);
                if (start_pos >= 0 && end_pos >= 0) {
                    // The search for </span> is limited to the text between the start and end
                    // tags. For example, a start at 100 with the last </span> at offset 40 of that
                    // range puts the anchor at 140, inside the verse just before its closing span.
                    int last_span_pos = content.substring(start_pos, end_pos).lastIndexOf("</span>");
                    if (last_span_pos >= 0) {
                        // The id "note-<verse>" is what onPageFinished scrolls to, and the href
                        // "note-<verse>" comes back through shouldOverrideUrlLoading to open the
                        // note dialog.
                        content = content.substring(0, start_pos + last_span_pos) + "<a id=\"note-" + note.sigl.verse + "\" class=\"link note\" href=\"note-" + note.sigl.verse + "\"></a>" + content.substring(start_pos + last_span_pos);
                    }
                }
            }
        }
        if (AppSettings.getShowBookmarks(this)) {
            // insert a bookmark marker for every bookmark
            for (Verse bookmark : chapterBookmarks) {
                // Bookmarks are placed by the same splicing as notes. Since notes were inserted
                // first, a verse with both gets the bookmark anchor after the note anchor, as both
                // go before the same last </span>.
                String start = "<span class=\"sigl sigl-start\" data-sigl=\"" + bookmark.verse + "\"";
                int start_pos = content.indexOf(start);
                String end = "<span class=\"sigl sigl-end\" data-sigl=\"" + bookmark.verse + "\"";
                int end_pos = content.indexOf(end);
                if (start_pos >= 0 && end_pos >= 0) {
                    int last_span_pos = content.substring(start_pos, end_pos).lastIndexOf("</span>");
                    if (last_span_pos >= 0) {
                        // The id "bookmark-<verse>" is the scroll target for bookmarkToScroll. The
                        // href leads to showAddBookmarkDialog for that verse.
                        content = content.substring(0, start_pos + last_span_pos) + "<a id=\"bookmark-" + bookmark.verse + "\" class=\"link bookmarkinline\" href=\"bookmark-" + bookmark.verse + "\"></a>" + content.substring(start_pos + last_span_pos);
                    }
                }
            }
        }
        // generate the HTML page
        String css = AppSettings.getNightMode(this) ? "pismo.main.night.min.css" : "pismo.main.min.css";
        // Hidden link kinds get display:none rules, so their anchors stay in the markup and
        // turning them back on needs only a new render.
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
        // Font face 1 adds the same Roboto rule the other builders use.
        if (AppSettings.getFontFace(this) == 1) {
            style += "button, select, html, textarea, input { font-family: Roboto; }";
        }
        // The search query is quoted as JSON and then HTML-escaped for the attribute, so it
        // reaches highlightSearchResults as one string literal. The ornament and arrow images load
        // from the assets folder through the base URL.
        return "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"" + css + "\"><style>" + style + "</style><script src=\"pismo.js\"></script></head><body class=\"" +
                fontSize + lineHeight + textAlign +
                "\" onload=\"highlightSearchResults(" + TextUtils.htmlEncode(JSONObject.quote(String.valueOf(SearchFragment.searchQuery))) + ");\"><div class=\"preview " + testamentClass + "\"><table><tr><td class=\"edge\"><img src=\"images/left_ornament.png\"/></td><td><div class=\"chapter-title\">" +
                book.getName() + book.getCommentLink() + "</div></td><td class=\"edge\"><img src=\"images/right_ornament.png\"/></td></tr></table><div class=\"chapter-nav\"><a href=\"prev-chapter\" class=\"" + prevClass + "\"><img src=\"images/prev_chapter.png\"/></a><span><b>" +
                chapter.getTitle() + "</b></span><a href=\"next-chapter\" class=\"" + nextClass + "\"><img src=\"images/next_chapter.png\"/></a>" +
                "</div>" + content + "</div></body></html>";
    }

    /**
     * The usual way to show a chapter. It renders at once and then, when logged in, fetches notes.
     * The notes reply triggers a bookmark fetch, and each reply renders again. A logged-in user
     * may therefore see up to three renders of the same chapter.
     */
    private void loadChapter(final WebView webView, final TextView titleView, final RelativeLayout layout, int positionInBook) {
        loadChapterPage(webView, titleView, layout, positionInBook, true, false);
    }

    /**
     * Renders chapter positionInBook of the current book and, through the flags, chains server
     * syncs. (true, false) fetches notes and calls itself with (false, true), which fetches
     * bookmarks and calls itself with (false, false), ending the chain. An out-of-range position
     * leaves chapterIndex and the page as they were, but the bookmark-button and dialog steps
     * below still run. The position must not be negative, since that passes the length check and
     * fails at the array access.
     */
    private void loadChapterPage(final WebView webView, final TextView titleView, final RelativeLayout layout, int positionInBook, final boolean loadNotes, final boolean loadBookmarks) {
        System.out.println("LOAD CHAPTER " + positionInBook);
        // The testament and book indices are checked against the catalog only for being too large,
        // the same as in currentSelection.
        if (AppUtils.catalog.getTestaments().length > testamentIndex) {
            Book[] books = AppUtils.catalog.getTestaments()[testamentIndex].getBooks();
            if (books.length > tomeIndex) {
                final Book book = books[tomeIndex];
                final Chapter[] chapters = book.getChapters();
                if (chapters.length > positionInBook) {
                    // Set and saved before building the HTML, because buildChapterHtml reads
                    // chapterIndex.
                    chapterIndex = positionInBook;
                    // The position is saved before rendering, so the saved chapter is the one
                    // being shown even if a later step fails.
                    saveCurrentChapter();
                    // History grows only when the chapter differs from the top entry, so
                    // re-renders from settings or sync add nothing.
                    pushChapterHistory();

                    final Chapter chapter = chapters[chapterIndex];
                    String html = buildChapterHtml(book, chapter.getContent());
                    // The page reloads when the HTML changed, or on every first step of the chain,
                    // where loadNotes is true, even if the HTML is the same. Later steps reload
                    // only when the notes or bookmarks changed the markup.
                    if (lastPageHtml == null || !lastPageHtml.equals(html) || loadNotes) {
                        lastPageHtml = html;
                        // Using the assets folder as base URL lets the relative stylesheet, script
                        // and image paths resolve. The empty history URL is passed as given.
                        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");
                    }
                    // The title bar shows the book id and the chapter title separated by a space.
                    titleView.setText(String.format("%s %s", book.getId(), chapter.getTitle()));

                    if (loadNotes && AppSettings.hasUserId(MainActivity.this)) {
                        final String bookId = book.getId();
                        final String chapterTitle = chapter.getTitle();
                        // The book id and chapter title are captured now, so the notes reply is
                        // stored under the chapter requested even if the user has moved on.
                        ApiCalls.listNotes(MainActivity.this, bookId, chapterTitle, new ApiCalls.ResponseListener() {
                            @Override
                            public void onResult(String response) {
                                if (response != null) {
                                    try {
                                        List<Annotation> notes = null;
                                        try {
                                            // A JSON array parses into notes. An error object
                                            // makes Gson throw, leaving notes null and sending the
                                            // reply to the error branch below.
                                            Annotation[] data = new Gson().fromJson(response, Annotation[].class);
                                            notes = new ArrayList<Annotation>(Arrays.asList(data));
                                        } catch (Exception jex) {
                                            jex.printStackTrace();
                                        }
                                        if (notes != null) {
                                            // The stored notes for this chapter are replaced
                                            // before the second render, so deleted server notes
                                            // lose their anchors too.
                                            NoteStore.replaceNotes(MainActivity.this, bookId, chapterTitle, notes);
                                            // chapterIndex is read again when the reply arrives.
                                            // If the user changed chapter in the meantime, that
                                            // newer chapter is the one rendered. The flags move
                                            // the chain on to the bookmark fetch.
                                            loadChapterPage(webView, titleView, layout, chapterIndex, false, true);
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
                                            // As in the other server calls, only code 20002 is
                                            // shown to the user; other errors are just printed.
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
                        // Both filter arguments are null, and the whole reply goes to
                        // syncBookmarks before the final render.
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
                                            // (false, false) ends the chain. This render fetches
                                            // nothing and only redraws if the bookmark markers
                                            // changed the HTML.
                                            loadChapterPage(webView, titleView, layout, chapterIndex, false, false);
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
        // The button is looked up among the web view's siblings through its parent, which
        // therefore has to be a ViewGroup. Screens without the button are skipped.
        if (buttonBookmark != null) {
            if (AppSettings.hasUserId(this)) {
                // A chapter-level bookmark is the Verse with verse "0". Membership uses
                // Verse.equals, the same test showAddBookmarkDialog and the toggle-bookmark link
                // use.
                buttonBookmark.setSelected(BookmarkStore.getBookmarks(this).contains(new Verse(testamentIndex, tomeIndex, chapterIndex, "0")));
                buttonBookmark.setVisibility(View.VISIBLE);
            } else {
                buttonBookmark.setVisibility(View.GONE);
            }
        }

        // Logged-out users may read only the first chapter of a book, index 0. Any other chapter
        // opens the blocked-content dialog, whose close sets chapterIndex back to 0. In this
        // branch pendingVerse is not cleared, so it stays for the next load.
        if (!AppSettings.hasUserId(this) && chapterIndex != 0) {
            showBlockedContentDialog();
        } else if (pendingVerse != null) {
            // A pending verse is consumed once. When the chapter was opened at a pericope, the
            // openedAtPericope flag is cleared instead of showing a dialog.
            if (openedAtPericope) {
                System.out.println("XXX D");
                openedAtPericope = false;
            } else {
                System.out.println("XXX C");
                // openedFromBookmarks selects the add-bookmark dialog over the note dialog, and is
                // reset once used.
                if (openedFromBookmarks) {
                    openedFromBookmarks = false;
                    showAddBookmarkDialog(pendingVerse);
                } else {
                    showNoteDialog(pendingVerse);
                }
            }
            pendingVerse = null;
        }
    }

    /**
     * Styles the external gospel page by running a javascript: URL after load. It sets colours, a
     * pixel font size from the same 8 + 2(s - 1) rule, alignment, line height and font family on
     * the first "preview gospel" element. It also rebinds every gospel-sigl link to call
     * onGospelPopup through the "android" interface, passing the link's aria-label and the HTML of
     * the gospel-content element whose id matches its data-id.
     */
    private void applyGospelStyle(WebView webView) {
        String bgcolor = AppSettings.getNightMode(this) ? "black" : "white";
        String color = AppSettings.getNightMode(this) ? "white" : "#08405d";
        // Size setting 5 gives 16, used as "16px" in the script, unlike the sp sizes in the
        // settings panel.
        int fontSize = 8 + 2 * (AppSettings.getFontSize(this) - 1);
        String textAlign = (AppSettings.getTextAlign(this) == 0 ? "left" : "justify");
        String lineHeight = "1.5em";
        // Stored values 1, 3 and 5 map to 1.5em, 2em and 2.5em. Any other value keeps the 1.5em
        // default set above.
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
        // Serif for face 0. Face 1 gets a sans list starting with Roboto, with fallbacks.
        String fontFamily = (AppSettings.getFontFace(this) == 0 ? "serif" : "Roboto,'Helvetica Neue',sans-serif");

        // Everything runs inside one function, so the click handlers and the getPopup helper share
        // its scope. getPopup returns undefined when no gospel-content id matches.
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
        webView.loadUrl(javaScript);
    }

    private CustomButton actionButton;
    // components
    private RelativeLayout leftDrawerTouchArea;
    /**
     * touchDownX and touchDownTime hold the raw x in pixels and the time of the last touch-down
     * or reset, as used by handleSwipe.
     */
    private boolean settingsOpen = false;
    private float touchDownX = 0;
    /**
     * The backdrop that holds the settings panel. setRightPanelOffset darkens it along with the
     * panel's position, and it is hidden when a close finishes. It stays null until a reader
     * screen calls a setup method, which is why the settings buttons check it first.
     */
    private RelativeLayout settingsOverlay;

	/**
	 * Renders an introduction given as a header and raw HTML, wrapped by wrapIntroductionHtml. The
	 * text-based applySettingsPanel calls it after each style change.
	 */
	private void showIntroduction(WebView webView, TextView title, RelativeLayout progress, String introHeader, String content) {
        title.setText(introHeader);
        webView.loadDataWithBaseURL("file:///android_asset/", wrapIntroductionHtml(content), "text/html", "UTF-8", "");
    }

	/**
	 * Html.fromHtml turns markup in the devotion name into styled text for the title view, while
	 * the body goes through buildPreviewHtml.
	 */
	private void showEntry(WebView webView, TextView title, RelativeLayout progress, Devotion entry) {
	    title.setText(Html.fromHtml(entry.name));
	    webView.loadDataWithBaseURL("file:///android_asset/", buildPreviewHtml(entry), "text/html", "UTF-8", "");
    }

	/**
	 * Renders an Introduction object through buildIntroductionHtml, using the object's title for
	 * the header.
	 */
	private void showContent(WebView webView, TextView title, RelativeLayout progress, Introduction introduction) {
        title.setText(introduction.title);
        webView.loadDataWithBaseURL("file:///android_asset/",
                buildIntroductionHtml(introduction), "text/html", "UTF-8", "");
    }

	/**
	 * Logs the account id and passes the Google ID token to the app's social login call. The reply
	 * goes through handleLoginResponse with no login or password, and the account type stored is
	 * "google", which logout uses to sign out of the Google client.
	 */
	private void signInWithGoogle(GoogleSignInAccount account) {
        Log.d("MainActivity", "firebaseAuthWithGoogle:" + account.getId());
        // An ID token is present because the sign-in options in onCreate request one with the
        // app's client id.
        final String idToken = account.getIdToken();
        showWaitIndicator();
        ApiCalls.loginWithSocial(this, "google", idToken, new ApiCalls.ResponseListener() {
            @Override
            public void onResult(String result) {
                hideWaitIndicator();
                handleLoginResponse(result, null, null, "google");
            }
        });
    }

	/**
	 * Publishes the loaded catalog globally for the other lookups, then makes a fresh
	 * StartFragment the only entry on the stack.
	 */
	private void showStartScreen(Bible catalog) {
		AppUtils.catalog = catalog;
        currentSection = Section.START;
        StartFragment fragment = new StartFragment();
        showFragment(fragment, false);
	}

	/**
	 * Creates or updates a bookmark on the server at the current chapter, using bookmarkNumber as
	 * the verse when one is given. The server's record replaces any equal local bookmark. The page
	 * then gets an addBookmark call if reload is true, the chapter ribbon is selected when one was
	 * passed, and the dialog closes. currentSelection returns null for an out-of-range position
	 * and sigl is used right away, so the indices must be valid here.
	 */
	private void saveBookmark(final Verse verse, final View ribbonBookmark, String bookmarkNumber, final boolean reload) {
        showWaitIndicator();
        final Sigl sigl = currentSelection();
        // currentSelection leaves the verse empty, so a null number sends an empty verse.
        // showAddBookmarkDialog always passes a value, "0" for chapter bookmarks.
        if(bookmarkNumber != null) {
            sigl.verse = bookmarkNumber;
        }
		// verse.id is sent as text, so a new bookmark goes out as "0" and an existing one with its
		// server id.
		ApiCalls.saveBookmark(this, "" + verse.id, sigl.tome, sigl.chapter, sigl.verse, verse.text, new ApiCalls.ResponseListener() {
            @Override
            public void onResult(String result) {
                hideWaitIndicator();
                if(result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
						Verse newBookmark = null;
						// Gson parsing is tried only when the reply has no error key. A parse
						// failure leaves newBookmark null and falls into the error branch.
						if (!json.has("error")) {
							try {
                                VerseRecord verseRecord = new Gson().fromJson(result, VerseRecord.class);
                                newBookmark = new Verse(verseRecord);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if(newBookmark != null) {
                            // The equal local entry is removed first, so the server copy, with its
                            // id and text, takes its place instead of sitting beside it.
                            BookmarkStore.removeBookmark(MainActivity.this, newBookmark);
                            BookmarkStore.addBookmark(MainActivity.this, newBookmark);
                            // reload is true only for a new bookmark, so only new bookmarks get
                            // their marker added in the live page without a rebuild.
                            if (reload) {
                                webView.loadUrl("javascript:addBookmark(" + newBookmark.verse + ")");
                            }
                            System.out.println("AAA checking ribbonBookmark " + ribbonBookmark);
                            // A ribbon is passed only for chapter bookmarks, and it is switched to
                            // selected to match the stored state.
                            if (ribbonBookmark != null) {
                                ribbonBookmark.setSelected(true);
                            }
                            // This dismisses whatever the dialog field holds now, which is the
                            // bookmark dialog unless another popup replaced it during the request.
                            dialog.dismiss();
                        } else {
                            int code = 0;
                            String message = getString(R.string.unknown_error);
                            JSONObject error = json.optJSONObject("error");
                            if (error != null) {
                                if (error.has("message")) {
                                    message = error.getString("message");
                                }
                                if (error.has("code")) {
                                    code = error.getInt("code");
                                }
                            }
                            System.out.println(message);
                            // Unlike the background syncs, a failed save always shows its error,
                            // with the OK button leading to login for code 20002.
                            showErrorWithCode(getString(R.string.error_title), code, message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
	}

    /**
     * Saves a note at the annotation's sigl through the server. No id is sent, only the position
     * and the text. On success the server copy is stored locally, the page marker is added when
     * reload is true, and the dialog closes. A failure shows the server message.
     */
    private void saveNote(final Annotation note, final boolean reload) {
        showWaitIndicator();
        ApiCalls.saveNote(this, note.sigl.tome, note.sigl.chapter, note.sigl.verse, note.content, new ApiCalls.ResponseListener() {
            @Override
            public void onResult(String result) {
                hideWaitIndicator();
                if(result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        Annotation newNote = null;
                        // As in saveBookmark, a reply with an error key skips parsing and leads
                        // straight to the message.
                        if (!json.has("error")) {
                            try {
                                newNote = new Gson().fromJson(result, Annotation.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if(newNote != null) {
                            // No local entry is removed before this add, unlike saveBookmark.
                            NoteStore.addNote(MainActivity.this, newNote);
                            // The add dialog passes true so the new marker appears at once, while
                            // the edit dialog passes false because the marker is already there.
                            if (reload) {
                                webView.loadUrl("javascript:addNote(" + newNote.sigl.verse + ")");
                            }
                            dialog.dismiss();
                        } else {
                            int code = 0;
                            String message = getString(R.string.unknown_error);
                            JSONObject error = json.optJSONObject("error");
                            if (error != null) {
                                if (error.has("message")) {
                                    message = error.getString("message");
                                }
                                if (error.has("code")) {
                                    code = error.getInt("code");
                                }
                            }
                            System.out.println(message);
                            showErrorWithCode(getString(R.string.error_title), code, message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

	/**
	 * Shows a screen on top of the current one, so popScreen can return to the previous fragment.
	 */
	private void navigateTo(BaseFragment fragment) {
		showFragment(fragment, true);
	}

	/**
	 * Replaces the container's content and records the fragment. With pushToStack false the stack
	 * is cleared first, so the fragment becomes the root of a new section. The transaction is
	 * committed asynchronously, while the stack changes at once.
	 */
	private void showFragment(BaseFragment toFragment, boolean pushToStack) {
        // Tracking is reported before the transaction, for top-level and pushed screens alike.
        AppUtils.trackFragment(this, toFragment);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, toFragment);
        fragmentTransaction.commit();

        if(!pushToStack) {
            fragmentStack.clear();
        }
        fragmentStack.push(toFragment);
    }

	/**
	 * Pushes the current chapter unless it equals the top entry in all three indices, so reloading
	 * the same chapter adds nothing. The pericope flag marks entries reached from a pericope; when
	 * one of them is popped, onBackPressed returns to search.
	 */
	private void pushHistory(boolean pericope) {
		Verse top = peekHistory();
		if(top == null || top.testament != testamentIndex || top.tome != tomeIndex || top.chapter != chapterIndex) {
			Verse entry = new Verse(testamentIndex, tomeIndex, chapterIndex, "0");
			// The verse is fixed to "0", so history records chapters, not verse positions.
			entry.pericope = pericope;
			historyStack.push(entry);
		}
	}

	/**
	 * Styles the external liturgy page by running a javascript: URL on the body and on the first
	 * element with class active. It runs after each page load and after each settings change,
	 * since that page is not rebuilt here.
	 */
	private void applyReaderStyle(WebView webView) {
		// font color
		String color = AppSettings.getNightMode(MainActivity.this) ? "white" : "black";
		// font size
		int fontSize = AppSettings.getFontSize(MainActivity.this);
		// The same size rule as elsewhere: setting 1 gives 8px and 13 gives 32px.
		fontSize = 8 + (fontSize - 1) * 2;
		// align
		String align = AppSettings.getTextAlign(MainActivity.this) == 0 ? "left" : "justify";
		// line height
		int setting = AppSettings.getLineHeight(MainActivity.this);
		String h = "1.5em";
		// Stored values 1, 3 and 5 map to 1.5em, 2em and 2.5em. Any other value keeps 1.5em.
		switch (setting) {
			case 3:
				h = "2em";
				break;
			case 1:
				h = "1.5em";
				break;
			case 5:
				h = "2.5em";
				break;
			default:
				break;
		}

		// font family
		String fontFamily = AppSettings.getFontFace(MainActivity.this) == 0 ? "serif" : "";
		// Face 1 passes an empty family. Setting a property to an empty value removes the inline
		// value, so the page's own font applies again.
		webView.loadUrl(String.format("javascript:document.body.style.setProperty(\"color\", \"%s\");" +
			"document.getElementsByClassName(\"active\")[0].style.color=\"%s\";" +
			"document.body.style.setProperty(\"font-size\", \"%dpx\");" +
			"document.body.style.setProperty(\"text-align\", \"%s\");" +
			"document.body.style.setProperty(\"line-height\", \"%s\");" +
			"document.body.style.setProperty(\"font-family\", \"%s\");", color, color, fontSize, align, h, fontFamily));
	}

	/**
	 * Moves the left drawer and the fragment container, fades the surrounding views
	 * and blends the status bar color.
	 * @param offset current position of left panel 
	 */
	private void setLeftDrawerOffset(int offset) {
		// The offset is clamped to 0..leftDrawerWidth, so a drag past either end stops at the
		// edge.
		if(offset < 0)
			offset = 0;
		else if(offset > leftDrawerWidth)
			offset = leftDrawerWidth;

		// A negative left margin slides the drawer off-screen. At offset 0 its margin is
		// -leftDrawerWidth, fully hidden, and at full width the margin is 0.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)leftMenuOverlay.getLayoutParams();
		// Left drawer position
		params.setMargins(offset - leftDrawerWidth, 0, 0, 0);
		// The width is set again each time so the drawer keeps its full size while its margin
		// changes.
		params.width = leftDrawerWidth;
		leftMenuOverlay.setLayoutParams(params);
		leftMenuOverlay.requestLayout();

		FrameLayout view = (FrameLayout)findViewById(R.id.fragment_container);
		// A left margin of offset with a right margin of -offset moves the container right by
		// offset without changing its width.
		params = (RelativeLayout.LayoutParams)view.getLayoutParams();
		// Fragment container position
		params.setMargins(offset, 0, -offset, 0);
		view.setLayoutParams(params);
		view.requestLayout();

		// The cover follows the container exactly, so it stays over the shifted content.
		params = (RelativeLayout.LayoutParams)fragmentContainerCover.getLayoutParams();
		// Cover over the fragment container
		params.setMargins(offset, 0, -offset, 0);
		fragmentContainerCover.setLayoutParams(params);
		fragmentContainerCover.requestLayout();
		
		fragmentContainerCover.setBackgroundColor(Color.BLACK);
		// The cover's alpha goes from 0 to 0.5 as the drawer opens, so half open gives 0.25. It is
		// hidden at offset 0 so it does not catch taps meant for the content.
		fragmentContainerCover.setAlpha(offset / (float)leftDrawerWidth / 2.f);
		fragmentContainerCover.setVisibility(offset > 0 ? View.VISIBLE : View.GONE);

		// leftMenuCover fades the other way, from 0.5 when closed to 0 when open; at half open it
		// is 0.25. It is removed from layout once fully transparent.
		float alpha = (1.f - offset / (float) leftDrawerWidth) / 2.f;
		// View.setAlpha does not exist before Honeycomb, so there a zero-length AlphaAnimation
		// with fillAfter holds the value instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
			anim.setDuration(0);
			anim.setFillAfter(true);
			leftMenuCover.startAnimation(anim);
		} else {
			leftMenuCover.setAlpha(alpha);
		}
		leftMenuCover.setVisibility(alpha > 0.f ? View.VISIBLE : View.GONE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    // Background of status bar changes during open/close
			int endColor = ContextCompat.getColor(this, R.color.red);
			// The blend goes from the section colour toward red. It is skipped when the section
			// colour already is red, as on START and LOGIN.
			if (endColor != statusBarColor) {
				alpha = offset / (float)leftDrawerWidth;
				// Each channel is mixed linearly. At fraction 0.5, a red channel of 0xF0 in the
				// end colour and 0x10 in the start colour gives 0x80.
				int r = (int)(alpha * ((endColor >> 16) & 0xff) + (1.f - alpha) * ((statusBarColor >> 16) & 0xff));
				int g = (int)(alpha * ((endColor >> 8) & 0xff) + (1.f - alpha) * ((statusBarColor >> 8) & 0xff));
				int b = (int)(alpha * ((endColor) & 0xff) + (1.f -alpha) * ((statusBarColor) & 0xff));
				// The channels are reassembled into an opaque ARGB int, and the masks keep each
				// one in its own byte.
				int color = 0xff << 24 | (r << 16 & 0x00ff0000) | (g << 8 & 0x0000ff00) | (b & 0x000000ff);
				getWindow().setStatusBarColor(color);
			}
		}
		// currentOffset is where the next animation starts and what buttonMenuClicked and
		// handleSwipe compare against.
		currentOffset = offset;
	}

	/**
	 * Starts the animation of the left drawer
	 * @param offset target offset of the drawer
	 */
	private void animateLeftDrawer(final int offset) {
		// The animation starts from where the drawer is now, so a drawer let go mid-drag continues
		// from that point, and the duration follows the remaining distance.
		final LeftDrawerAnimation anim = new LeftDrawerAnimation(currentOffset, offset);
		// Enable the touch area once the drawer has opened
		anim.setAnimationListener(new Animation.AnimationListener() {
		    @Override
		    public void onAnimationStart(Animation animation) {
		    }

		    @Override
		    public void onAnimationEnd(Animation animation) {
		        // The touch area is only enabled when the menu is open and the target is an open
		        // position. Closing never disables it here.
		        if(menuOpen) {
		            // A target of 0 is a close, so a close never enables the area here; closeMenu
		            // disables it directly.
		            if(offset > 0) {
                        leftDrawerTouchArea.setEnabled(true);
                    }
                }
		    }

		    @Override
		    public void onAnimationRepeat(Animation animation) {
		    }
		});
		// Start animation
		leftMenuOverlay.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Started through post, so it runs from the overlay's message queue rather than
				// inside the caller's stack. Any view can run the animation, since only its frame
				// callbacks are used.
				leftMenuOverlay.startAnimation(anim);
			}
		});
	}

	/**
	 * Moves the right panel and darkens the backdrop behind it
	 * @param offset current position of right panel
	 */
	private void setRightPanelOffset(int offset) {
		// The offset is clamped to 0..rightPanelMaxOffset. That maximum is set by openSettings and
		// is used as the divisor below, so call this only after openSettings has run.
		if(offset < 0)
			offset = 0;
		else if(offset > rightPanelMaxOffset)
			offset = rightPanelMaxOffset;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)settingsPanel.getLayoutParams();
		// The right margin goes from -max, where the panel sits past the right edge, to 0, where
		// it is fully shown.
		params.setMargins(0, 0, -rightPanelMaxOffset + offset, 0);
		settingsPanel.setLayoutParams(params);
		settingsPanel.requestLayout();
		
		// The backdrop darkens from alpha 0 to 128 of 255. With max 600 and offset 300, the mask
		// is 64, and shifting it into the alpha byte gives 0x40000000, a translucent black.
		int mask = offset * 128 / rightPanelMaxOffset;
		settingsOverlay.setBackgroundColor(mask << 24);

		// The stored offset becomes the start of the next HeightAnimation.
		rightPanelOffset = offset;
	}

	/**
	 * Starts the animation of the right panel
	 * @param offset target offset of the panel
	 */
	private void animateRightPanel(final int offset) {
		// The animation starts from the panel's current offset, so reversing mid-slide continues
		// smoothly.
		final HeightAnimation anim = new HeightAnimation(rightPanelOffset, offset);
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {
			    
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			    
			}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// settingsOpen is flipped at each animation end rather than set to a target. It
				// therefore matches the panel only while openSettings and closeSettings alternate.
				settingsOpen = !settingsOpen;
				// The backdrop is hidden only after the close finishes, so it fades together with
				// the panel.
				if(!settingsOpen)
					settingsOverlay.setVisibility(View.GONE);
			}
		});
		// As with the drawer, the start is posted to the panel's message queue.
		settingsPanel.post(new Runnable()
		{
			@Override
			public void run() {
				settingsPanel.startAnimation(anim);
			}
		});
	}

	/**
	 * Method wraps comment with html tag, selected css file and enables fonts if they are taken from asset folder
	 * @param html comment text
	 * @return html comment
	 */
	private String wrapCommentHtml(String html) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head>");
		// css file
		sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + (AppSettings.getNightMode(this) ? "pismo.main.night.min.css" : "pismo.main.min.css")+ "\">");
		sb.append("<style>");
		// enabling default font from asset folder
		if(AppSettings.getFontFace(this) == 1) {
			sb.append("button, select, html, textarea, input { font-family: Roboto; }");
		}
		sb.append("</style>");
		// adding application settings to body
		sb.append("</head><body class=\"font-size-" + AppSettings.getFontSize(this) +
                " line-height-" + AppSettings.getLineHeight(this) +
				("" + (AppSettings.getTextAlign(this) == 0 ? "" : " text-align-justify")) + "\">");
		sb.append("<div class=\"preview comment\">");
		sb.append(html);
		sb.append("</div>");
		sb.append("</body></html>");
		return sb.toString();
	}

	/**
	 * Same page shell as wrapCommentHtml, but with the introduction class. It is used by the
	 * private showIntroduction for raw introduction HTML.
	 */
	private String wrapIntroductionHtml(String html) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head>");
		sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + (AppSettings.getNightMode(this) ? "pismo.main.night.min.css" : "pismo.main.min.css")+ "\">");
		sb.append("<style>");
		if(AppSettings.getFontFace(this) == 1) {
			sb.append("button, select, html, textarea, input { font-family: Roboto; }");
		}
		sb.append("</style>");
		sb.append("</head><body class=\"font-size-" + AppSettings.getFontSize(this) +
				" line-height-" + AppSettings.getLineHeight(this) +
				("" + (AppSettings.getTextAlign(this) == 0 ? "" : " text-align-justify")) + "\">");
		sb.append("<div class=\"preview introduction\">");
		sb.append(html);
		sb.append("</div>");
		sb.append("</body></html>");
		return sb.toString();
	}

	/**
	 * Prints a message to standard output
	 * @param message message to print
	 */
	private void logMessage(String message) {
		System.out.println("showMessage: " + message);
	}

	/**
	 * Shows a dialog for adding, editing or removing a bookmark.
	 * @param bookmarkNumber number of bookmark
	 */
	private void showAddBookmarkDialog(final String bookmarkNumber) {
		// Reported as a separate screen. The dismiss listener below reports the underlying
		// fragment again afterwards.
		AppUtils.trackScreen(this, "AddBookmark");

		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.add_bookmark_dialog, null);
		dialogView.findViewById(R.id.dialogBackground).setBackgroundResource(AppSettings.getNightMode(this) ? R.drawable.black_with_red_frame : R.drawable.white_with_red_frame);

		TextView title = (TextView)dialogView.findViewById(R.id.title);
		// The title is filled only when all three indices are in range; otherwise the layout's own
		// title text stays.
		if(AppUtils.catalog.getTestaments().length > testamentIndex) {
			Book[] books = AppUtils.catalog.getTestaments()[testamentIndex].getBooks();
			if(books.length > tomeIndex) {
				Book book = books[tomeIndex];
				Chapter[] chapters = book.getChapters();
				if(chapters.length > chapterIndex) {
					Chapter chapter = chapters[chapterIndex];
					String titleString;
					// With a verse other than "0" the title reads "book chapter,verse"; otherwise
					// it reads "book chapter".
					if(bookmarkNumber != null && bookmarkNumber.length() > 0 && !bookmarkNumber.equals("0")) {
						titleString = String.format("%s %s,%s", book.getId(), chapter.getTitle(), bookmarkNumber);
					} else {
						titleString = String.format("%s %s", book.getId(), chapter.getTitle());
					}
					title.setText(titleString);
				}
			}
		}

		final EditText bookmarkEdit = (EditText)dialogView.findViewById(R.id.editBookmark);
		final TextView bookmarkText = (TextView)dialogView.findViewById(R.id.textBookmark);
		final View okButton = dialogView.findViewById(R.id.buttonAdd);
		final View removeButton = dialogView.findViewById(R.id.buttonRemove);
		final View editButton = dialogView.findViewById(R.id.buttonEdit);
		final ImageView closeButton = (ImageView)dialogView.findViewById(R.id.buttonClose);
		final View cancelButton = dialogView.findViewById(R.id.buttonCancel);

		bookmarkEdit.setTextColor(ContextCompat.getColor(this, AppSettings.getNightMode(this) ? R.color.white : R.color.blue));
		// Both text views use the reading size in sp, from 8 at setting 1 to 32 at 13.
		float size = 8 + (AppSettings.getFontSize(this) - 1) * 2;
		bookmarkEdit.setTextSize(size);
		bookmarkText.setTextColor(ContextCompat.getColor(this, AppSettings.getNightMode(this) ? R.color.white : R.color.blue));
		bookmarkText.setTextSize(size);

		// Edit switches from the read-only view to the editable field. For a new bookmark the
		// button is disabled below, since editing is already shown.
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogView.findViewById(R.id.viewLayout).setVisibility(View.GONE);
				dialogView.findViewById(R.id.editLayout).setVisibility(View.VISIBLE);
			}
		});
		// The dialog field is replaced before the callbacks are set, so removal and save close
		// this dialog.
		dialog = new Dialog(this);
		List<Verse> bookmarkList = BookmarkStore.getBookmarks(this);
		// A null or empty number means a chapter bookmark, stored with verse "0"; otherwise the
		// verse string is used. Membership in the stored list decides between view mode for an
		// existing bookmark and edit mode for a new one.
		final Verse bookmark = new Verse(testamentIndex, tomeIndex, chapterIndex, (bookmarkNumber == null || bookmarkNumber.length() == 0) ? "0" : bookmarkNumber);
		if(bookmarkList.contains(bookmark)) {
			// The new Verse takes the stored text and server id, so remove and save act on the
			// existing record.
			Verse foundBookmark = bookmarkList.get(bookmarkList.indexOf(bookmark));
			bookmark.text = foundBookmark.text;
			bookmark.id = foundBookmark.id;
			bookmarkEdit.setText(bookmark.text);
			bookmarkText.setText(bookmark.text);
			dialogView.findViewById(R.id.viewLayout).setVisibility(View.VISIBLE);
			dialogView.findViewById(R.id.editLayout).setVisibility(View.GONE);

			removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final View ribbonBookmark;
					// Only chapter bookmarks have a ribbon button on the screen. Verse bookmarks
					// pass null so the ribbon stays as it is.
					if(bookmarkNumber == null || bookmarkNumber.length() == 0 || bookmarkNumber.equals("0")) {
					    ribbonBookmark = findBookmarkButton();
                    } else {
					    ribbonBookmark = null;
                    }
					System.out.println("XXX1 " + ribbonBookmark);
                    // The verse number becomes the position given to the page's deleteBookmark
                    // call. No response listener is needed here.
                    removeBookmark(bookmark, ribbonBookmark, bookmark.verse + "", null);
				}
			});
		} else {
			dialogView.findViewById(R.id.viewLayout).setVisibility(View.GONE);
			dialogView.findViewById(R.id.editLayout).setVisibility(View.VISIBLE);
			editButton.setEnabled(false);
		}
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(dialogView);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The typed text replaces the stored text before saving, for new and existing
				// bookmarks alike.
				bookmark.text = bookmarkEdit.getText().toString();
				final View ribbonBookmark;
				if(bookmarkNumber == null || bookmarkNumber.length() == 0 || bookmarkNumber.equals("0")) {
					ribbonBookmark = findBookmarkButton();
				} else {
					ribbonBookmark = null;
				}
				System.out.println("XXX2 " + ribbonBookmark);
				// The verse is passed as bookmarkNumber so saveBookmark replaces
				// currentSelection's empty verse; a chapter bookmark sends "0". reload is true
				// only for a new bookmark, which has id 0.
				saveBookmark(bookmark, ribbonBookmark, bookmark.verse, bookmark.id == 0);
			}
		});
		closeButton.setImageResource(AppSettings.getNightMode(this) ? R.drawable.clear_night: R.drawable.clear);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { // Track closing dialogs
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(fragmentStack.size() > 0) {
					AppUtils.trackFragment(MainActivity.this, fragmentStack.peek());
				}
			}
		});
		dialog.show();
	}
    private CustomButton buttonLoginRegister;

    /**
     * Dialog for a new note on one verse of the current chapter. Add builds an Annotation with id
     * 0 and calls saveNote with reload, which places the marker in the live page. Closing the
     * dialog clears the verse selection in the page.
     */
    private void showAddNoteDialog(String verse) {
        AppUtils.trackScreen(this, "AddNote");
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.add_note_dialog, null);

        layout.findViewById(R.id.dialogBackground).setBackgroundResource(AppSettings.getNightMode(this) ? R.drawable.black_with_red_frame : R.drawable.white_with_red_frame);

        final EditText editNote = (EditText) layout.findViewById(R.id.editNote);

        editNote.setTextColor(ContextCompat.getColor(this, AppSettings.getNightMode(this) ? R.color.white : R.color.blue));
        // Reading size in sp: setting 5 gives 16.
        editNote.setTextSize(8 + (AppSettings.getFontSize(this) - 1) * 2);

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(layout);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // testamentIndex selects the group, tomeIndex the book within it and chapterIndex
                // the chapter. If any of them is out of range, nothing is saved and the dialog
                // stays open.
                if (AppUtils.catalog.getTestaments().length > testamentIndex) {
                    Book[] books = AppUtils.catalog.getTestaments()[testamentIndex].getBooks();
                    if (books.length > tomeIndex) {
                        Book book = books[tomeIndex];
                        Chapter[] chapters = book.getChapters();
                        if (chapters.length > chapterIndex) {
                            Chapter chapter = chapters[chapterIndex];
                            Annotation ann = new Annotation();
                            // Id 0 marks the note as new locally; saveNote does not send it.
                            ann.id = 0;
                            Sigl sigl = new Sigl();
                            sigl.tome = book.getId();
                            sigl.chapter = chapter.getTitle();
                            sigl.verse = verse;
                            ann.sigl = sigl;
                            ann.content = editNote.getText().toString();
                            // The dialog stays open until saveNote succeeds, so a failed save
                            // keeps the typed text.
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
                // The selection is cleared on every dismissal, whether after a save, a cancel or a
                // close.
                webView.loadUrl("javascript:clearVerseSelection()");
                if (fragmentStack.size() > 0) {
                    AppUtils.trackFragment(MainActivity.this, fragmentStack.peek());
                }
            }
        });
        dialog.show();
    }

    /**
     * Menu that opens when a logged-in user taps a verse, offering a new bookmark or a note. Each
     * choice dismisses the menu first because the next dialog replaces the shared field, and that
     * dismissal clears the verse selection through the listener below.
     */
    private void showVerseDialog(final String verse) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.verse_dialog_bmark, null);
        layout.findViewById(R.id.buttonAddBookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showAddBookmarkDialog(verse);
            }
        });
        layout.findViewById(R.id.buttonAddNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // showNoteDialog opens the existing note, or forwards to the add dialog when the
                // verse has none.
                showNoteDialog(verse);
            }
        });
        layout.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The buttons' listeners read the dialog field only when clicked, so setting it after
        // wiring them still makes them close this dialog.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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
     * Opens an existing note for editing or deletion, or forwards to showAddNoteDialog when the
     * verse has no note. Logged-out users only get the verse selection cleared.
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

        // The note is looked up in the local store for the current chapter, which loadChapterPage
        // keeps in step with the server.
        final Annotation note = findNote(verse);
        if(note == null) {
            // note add instead
            showAddNoteDialog(verse);
            return;
        }
        AppUtils.trackScreen(this, "Note");
        editNote.setText(note.content);
        // The title uses the note's stored sigl, for example "book 3,16" with the book id, chapter
        // title and verse.
        title.setText(String.format("%s %s,%s", note.sigl.tome, note.sigl.chapter, note.sigl.verse));
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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
                // Deletion passes the verse as position for the page's deleteNote call.
                removeNote(note, verse, null);
            }
        });
        layout.findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text is ignored rather than saved, so the delete button is the way to
                // remove a note.
                if(editNote.getText().length() == 0) {
                    return;
                }
                // A new Annotation is built from the current position rather than from the loaded
                // note. It keeps the same verse, so it lands where the note is shown.
                if (AppUtils.catalog.getTestaments().length > testamentIndex) {
                    Book[] books = AppUtils.catalog.getTestaments()[testamentIndex].getBooks();
                    if (books.length > tomeIndex) {
                        Book book = books[tomeIndex];
                        Chapter[] chapters = book.getChapters();
                        if (chapters.length > chapterIndex) {
                            Chapter chapter = chapters[chapterIndex];
                            Annotation ann = new Annotation();
                            ann.id = 0;
                            Sigl sigl = new Sigl();
                            sigl.tome = book.getId();
                            sigl.chapter = chapter.getTitle();
                            sigl.verse = verse;
                            ann.sigl = sigl;
                            ann.content = editNote.getText().toString();
                            // reload is false because the marker already exists in the page.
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
     * Searches the current chapter's stored notes for the verse string and returns the first
     * match. It returns null when none matches or when the position is out of range.
     */
    private Annotation findNote(String verse) {
        if(AppUtils.catalog.getTestaments().length > testamentIndex) {
            Book[] books = AppUtils.catalog.getTestaments()[testamentIndex].getBooks();
            if (books.length > tomeIndex) {
                Book book = books[tomeIndex];
                Chapter[] chapters = book.getChapters();
                if (chapters.length > chapterIndex) {
                    Chapter chapter = chapters[chapterIndex];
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

    /**
     * Opens a popup for a content link tapped in chapter text. The key's prefix picks the layout:
     * dictionary, comment (premium only) or definition. The body comes from the catalog and is
     * wrapped with wrapCommentHtml. For comments, the leading part of the HTML is split off as the
     * title.
     */
    private void showInfoDialog(final String key) {
        // Both the body and the title are looked up by the same key, the path segment routed here
        // by shouldOverrideUrlLoading.
        String content = AppUtils.catalog.lookupText(key);
        String title = AppUtils.catalog.getCommentaryName(key);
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
            // Comments require premium. Logged-out users are sent to the login screen with no
            // dialog, and logged-in users without premium get the activation layout wired by
            // setupActivationDialog.
            hasTitle = false;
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
            // The split point is the earlier of the first <div> and the first line break, which is
            // <br/> or else <br>. For "Title<br/>Body<div>", it is the <br/>.
            int splitIndex = content.indexOf("<div>");
            int splitIndex2 = content.indexOf("<br/>");
            if (splitIndex2 == -1) {
                splitIndex2 = content.indexOf("<br>");
            }
            if (splitIndex == -1 || (splitIndex2 != -1 && splitIndex2 < splitIndex)) {
                splitIndex = splitIndex2;
            }
            // When neither is found but the content has a "ksiega" class div, the first </div> is
            // used as the split point and hasTitle is set.
            if (splitIndex == -1) {
                splitIndex2 = content.indexOf("<div class=\"ksiega\">");
                if (splitIndex2 != -1) {
                    splitIndex = content.indexOf("</div>");
                    hasTitle = true;
                }
            }
            // A split point of 0 would give an empty title, so the content is left whole.
            if (splitIndex > 0) {
                // Bold tags, non-breaking spaces and <br> are stripped, so the title shows as
                // plain text in a TextView.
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
                    // substring(6) drops the "</div>" of six characters left at the start of the
                    // body after the split. The icon then switches to the chapter-comment image.
                    content = content.substring(6);
                    ImageView image = (ImageView) layout.findViewById(R.id.icon);
                    image.setImageResource(R.drawable.chapter_comment);
                }
                // The split-off title is shown only to premium users. Without premium the layout
                // keeps its own title.
                if (title != null && AppSettings.getUserPremium(this)) {
                    TextView titleText = (TextView) layout.findViewById(R.id.title);
                    if (title != null) {
                        titleText.setText(title);
                    }
                }
            }
        } else {
            // Keys with neither prefix use the definition layout with no title set.
            layout = inflater.inflate(R.layout.definition_dialog, null);
            AppUtils.trackScreen(this, "Definition");
        }

        layout.findViewById(R.id.dialogBackground).setBackgroundResource(AppSettings.getNightMode(this) ? R.drawable.black_with_red_frame : R.drawable.white_with_red_frame);

        WebView view = (WebView) layout.findViewById(R.id.content);
        if (view != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                view.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            view.setBackgroundColor(AppSettings.getNightMode(this) ? Color.BLACK : Color.WHITE);
            view.reload();
            content = wrapCommentHtml(content);
            content = content + "&nbsp;";
            // The popup uses the same asset base URL as the chapter page, so its stylesheet
            // resolves too.
            view.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", "");
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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
     * Normalizes and checks an activation code. It uppercases the code, keeps only 0-9 and A-Z,
     * and requires exactly 16 characters. Character 14, the fifteenth, must be a digit equal to
     * the sum of the other fifteen character codes modulo 10. Each failure throws
     * IllegalArgumentException with its own localized message.
     */
    private String validateCode(String code) {
        code = code.toUpperCase();
        StringBuffer buffer = new StringBuffer();
        // Separators are dropped. "abcd-efgh-ijkl-mnop" becomes "ABCDEFGHIJKLMNOP", 16 letters,
        // which then fails the digit check because position 14 is "O".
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
        // The sum adds character codes, not digit values: "A" counts 65 and "7" counts 55.
        int sum = 0;
        for (int i = 0; i < code.length(); i++) {
            if (i == 14) continue;
            sum += code.charAt(i);
        }
        // Only the last decimal digit of the sum is compared; a sum of 1,047 needs the check digit
        // 7.
        String sumStr = "" + (sum % 10);
        if (sumStr.charAt(0) != checkDigit)
            throw new IllegalArgumentException(getString(R.string.code_error_checksum));
        return code;
    }

    /**
     * Opens the terms page in a browser or other app that handles ACTION_VIEW.
     */
    public void openRegulations() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/regulations")));
    }

    /**
     * A chapter of -1 opens the chapter list instead of a position. Otherwise the indices are
     * stored and the first fragment on the stack is reopened, so fragmentStack must not be empty.
     */
    public void goToVerse(int testament, int tome, int chapter) {
        if (chapter == -1) {
            navigateTo(ChaptersFragment.newInstance(testament, tome));
        } else {
            testamentIndex = testament;
            tomeIndex = tome;
            chapterIndex = chapter;
            saveCurrentChapter();
            // The stack's root fragment is shown again with pushToStack false, which clears the
            // stack back to it. fragmentStack must therefore hold at least one entry.
            showFragment(fragmentStack.get(0), false);
        }
    }

    /**
     * Drives the left drawer from touch events. Offsets are in pixels, while thresholds are
     * compared in dp via pxToDp. menuOpen is treated here as the drawer being open, and
     * leftDrawerWidth as its fully open offset.
     */
    public void handleSwipe(MotionEvent event, boolean left, boolean buttons) {
        float x = event.getRawX();
        // deltaX is in dp, while x, touchDownX and the drawer offsets stay in pixels.
        float deltaX = AppUtils.pxToDp(x - touchDownX);
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                long time = new Date().getTime();
                // Releases more than 200 ms after touch-down are settled by position. Quicker ones
                // are first tested as flicks.
                if ((time - touchDownTime) > 200) {
                    // Precedence makes this (buttons && x > leftDrawerWidth) ||
                    // currentOffset < leftDrawerWidth / 2. Releasing to the right of leftDrawerWidth
                    // in button mode, or with the drawer less than half open, closes it.
                    if (buttons && x > leftDrawerWidth || currentOffset < leftDrawerWidth / 2) {
                        closeMenu();
                    } else {
                        openMenu();
                    }
                } else if (!menuOpen && deltaX >= 25 && AppUtils.pxToDp(touchDownX) < 30) {
                    openMenu();
                } else if (menuOpen && deltaX <= -25) {
                    closeMenu();
                } else if (buttons && x > leftDrawerWidth || currentOffset < leftDrawerWidth / 2) {
                    closeMenu();
                } else {
                    openMenu();
                }
                break;
            }
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts here: the base point and time are reset, and dragging waits
                // for the move threshold.
                touchDownX = x;
                touchDownTime = new Date().getTime();
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // While dragging, the drawer follows the finger. When it is already open, the
                // finger delta is added to leftDrawerWidth, so a 40 px leftward move from open
                // gives leftDrawerWidth - 40.
                if (isDragging) {
                    setLeftDrawerOffset((int) (menuOpen ? x - touchDownX + leftDrawerWidth : (x - touchDownX)));
                } else if (!menuOpen && deltaX >= 5 || menuOpen && deltaX <= -5) {
                    if (left) {
                        // With left set, a drag can start only while the finger is within 30 dp of
                        // the screen's left edge; further out the move is ignored.
                        if (AppUtils.pxToDp(x) > 30) {
                            break;
                        }
                    } else if (buttons && !(x <= leftDrawerWidth)) {
                        touchDownX = x;
                        touchDownTime = new Date().getTime();
                        break;
                    }
                    isDragging = true;
                }
                break;
        }
    }

    /**
     * Opens an IntroductionFragment with the text under the "introduction" argument key, pushed
     * onto the current stack.
     */
    public void showIntroduction(String introduction) {
        IntroductionFragment fragment = new IntroductionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("introduction", introduction);
        fragment.setArguments(bundle);
        navigateTo(fragment);
    }

    /**
     * Shows an error with an OK button. For code 20002 only, OK resets navigation to a fresh login
     * screen, marks the section LOGIN and closes the drawer.
     */
    public void showErrorWithCode(String title, final int code, String message) {
        showAlertDialog(title, message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (code == 20002) {
                    showFragment(new LoginFragment(), false);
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

    /**
     * Popup for a gospel reference tapped in the gospel page. It reaches here on the UI thread
     * through onGospelPopup, with the popup HTML taken from the page and wrapped like a comment.
     */
    public void showGospelDialog(String title, String content) {

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(this);

        View layout = inflater.inflate(R.layout.gospel_dialog, null);
        AppUtils.trackScreen(this, "Gospel");
        // A null title leaves the layout's own title text.
        if (title != null) {
            TextView titleText = (TextView) layout.findViewById(R.id.title);
            titleText.setText(title);
        }

        layout.findViewById(R.id.dialogBackground).setBackgroundResource(AppSettings.getNightMode(this) ? R.drawable.black_with_red_frame : R.drawable.white_with_red_frame);

        WebView view = (WebView) layout.findViewById(R.id.content);
        if (view != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                view.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            view.setBackgroundColor(AppSettings.getNightMode(this) ? Color.BLACK : Color.WHITE);
            view.reload();
            content = wrapCommentHtml(content);
            content = content + "&nbsp;";
            view.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", "");
        }
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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

    private RelativeLayout leftDrawer;
    private RelativeLayout rightPanel;

    /**
     * Themed AlertDialog with a single OK button. A null listener simply closes it.
     */
    public void showAlertDialog(String title, String msg, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * Handles the reply of password and social logins. A reply with user_id and token stores the
     * session, including the access token when present and the last login time. It then reloads
     * the saved chapter and either closes an open popup and refreshes or goes to the start screen,
     * and finally checks premium and data updates. Any other reply shows the server message or a
     * generic error, and a null reply does nothing.
     */
    public void handleLoginResponse(String response, String login, String password, String accountType) {
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Both keys must be present. A reply holding only one of them is treated as a
                // failure.
                if (jsonObject.has("user_id") && jsonObject.has("token")) {
                    AppSettings.setUserId(MainActivity.this, jsonObject.getString("user_id"));
                    AppSettings.setUserToken(MainActivity.this, jsonObject.getString("token"));
                    
                    if (jsonObject.has("accessToken")) {
                        AppSettings.setUserAccessToken(MainActivity.this, jsonObject.getString("accessToken"));
                    }
                    
                    // Social logins pass null login and password, so those fields are cleared for
                    // them.
                    AppSettings.setUserLogin(MainActivity.this, login);
                    AppSettings.setUserPassword(MainActivity.this, password);
                    AppSettings.setUserAccountType(MainActivity.this, accountType);
                    AppSettings.setUserLastLogin(MainActivity.this, new Date());
                    
                    // The saved position is restored, which may differ from chapterIndex if the
                    // blocked-content dialog reset it to 0 without saving.
                    loadCurrentChapter();
                    
                    // An open popup means the login started from a dialog, such as the social
                    // buttons of the blocked-content dialog. The user stays on the current screen,
                    // which refreshes to show unlocked content.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        
                        updateNavigationState();
                        closeMenu();
                        if (fragmentStack.size() > 0) {
                            fragmentStack.peek().refresh();
                        }
                    } else {
                        buttonStartClicked(null);
                    }
                    
                    // Both checks need the stored user id, so they run after it is saved.
                    checkPremiumStatus();
                    checkForUpdates();
                    
                } else {
                    String msg = getString(R.string.unknown_error);
                    
                    if (jsonObject.has("error")) {
                        JSONObject jobj = jsonObject.getJSONObject("error");
                        if (jobj != null && jobj.has("message")) {
                            msg = jobj.getString("message");
                        }
                    }
                    
                    showMessage(getString(R.string.error_title), msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure or any other exception also ends in a visible generic error.
                showMessage(getString(R.string.error_title), getString(R.string.unknown_error));
            }
        }
    }

    /**
     * Deletes a bookmark. With a server id, the server must answer "true" before the local copy is
     * removed; with id 0 it is removed locally at once. On success the page marker is removed
     * through deleteBookmark(position), the ribbon is deselected and the dialog closes.
     * responseListener gets the raw reply after the server path, whatever the outcome, but is not
     * called on the local path.
     */
    public void removeBookmark(Verse verse, final View buttonBookmark, final String position, final ApiCalls.ResponseListener responseListener) {

        if (verse.id != 0) {

            showWaitIndicator();
            
            ApiCalls.removeBookmark(this, verse.id, new ApiCalls.ResponseListener() {
                @Override
                public void onResult(String response) {

                    hideWaitIndicator();

                    // Success is the exact text "true". Anything else, including null, goes to the
                    // error branch.
                    if (response != null && response.equals("true")) {
                            BookmarkStore.removeBookmark(MainActivity.this, verse);

                            if (webView != null) {
                                webView.loadUrl("javascript:deleteBookmark(" + position + ")");
                            }

                            if (buttonBookmark != null) {
                                buttonBookmark.setSelected(false);
                            }

                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        

                    } else {
                        int errorCode = 0;
                        String errorMsg = getString(R.string.unknown_error);

                        // The multi-catch covers a null reply as well as text that is not JSON, so
                        // the generic message still appears.
                        try {
                            JSONObject joResult = new JSONObject(response);
                            JSONObject jsonObject = joResult.getJSONObject("error");
                            if (jsonObject != null) {
                                if (jsonObject.has("message")) {
                                    errorMsg = jsonObject.getString("message");
                                }
                                if (jsonObject.has("code")) {
                                    errorCode = jsonObject.getInt("code");
                                }
                            }
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        System.out.println(errorMsg);
                        showErrorWithCode(getString(R.string.error_title), errorCode, errorMsg);
                    }

                    // The listener runs after the local updates and the error dialog, on both
                    // branches of the server path.
                    if (responseListener != null) {
                        responseListener.onResult(response);
                    }
                }
            });
        } else {
            // Id 0 means the server never assigned one, so there is nothing to delete remotely.
            BookmarkStore.removeBookmark(MainActivity.this, verse);
            if (webView != null) {
                webView.loadUrl("javascript:deleteBookmark(" + position + ")");
            }
            if (buttonBookmark != null) {
                buttonBookmark.setSelected(false);
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Opens a saved position. It sets the indices and the one-shot targets from the Verse, saves
     * them, records history, and makes a fresh ChapterFragment the READ root. pendingVerse later
     * opens the bookmark or note dialog, unless the verse was opened at a pericope.
     * pericopeToScroll takes the Verse's text.
     */
    public void openBookmark(Verse verse, boolean fromBookmarks) {
        testamentIndex = verse.testament;
        tomeIndex = verse.tome;
        chapterIndex = verse.chapter;
        pendingVerse = verse.verse;
        pericopeToScroll = verse.text;
        if (fromBookmarks) {
            // Only verse-level bookmarks from the bookmarks list get a scroll target; chapter
            // bookmarks with verse "0" open at the top.
            if (verse.verse != null && verse.verse.length() > 0 && !verse.verse.equals("0")) {
                bookmarkToScroll = verse.verse;
            }
        }

        openedFromBookmarks = fromBookmarks;
        openedAtPericope = verse.pericope;

        saveCurrentChapter();
        // History keeps the pericope flag, so pressing back from this chapter goes to search when
        // the flag is set.
        pushHistory(verse.pericope);

        showFragment(new ChapterFragment(), false);
        currentSection = Section.READ;
        updateNavigationState();
    }

    /**
     * Note counterpart of removeBookmark. The server delete must answer "true" before the local
     * note and its page marker are removed, a note with id 0 is removed locally at once, and the
     * listener is called only on the server path.
     */
    public void removeNote(Annotation annotation, final String position, final ApiCalls.ResponseListener responseListener) {  
        if (annotation.id != 0) {

            showWaitIndicator();
            
            ApiCalls.removeNote(this, annotation.id, new ApiCalls.ResponseListener() {
                @Override
                public void onResult(String response) {

                    hideWaitIndicator();

                    // The page marker is removed with deleteNote(position), the verse string of
                    // the note.
                    if (response != null && response.equals("true")) {
                        NoteStore.removeNote(MainActivity.this, annotation);

                        if (webView != null) {
                            webView.loadUrl("javascript:deleteNote(" + position + ")");
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        
                    } else {
                        int errorCode = 0;
                        String errorMsg = getString(R.string.unknown_error);

                        try {
                            JSONObject joResult = new JSONObject(response);
                            JSONObject jsonObject = joResult.getJSONObject("error");
                            if (jsonObject != null) {
                                if (jsonObject.has("message")) {
                                    errorMsg = jsonObject.getString("message");
                                }
                                if (jsonObject.has("code")) {
                                    errorCode = jsonObject.getInt("code");
                                }
                            }
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        System.out.println(errorMsg);
                        showErrorWithCode(getString(R.string.error_title), errorCode, errorMsg);
                    }

                    if (responseListener != null) {
                        responseListener.onResult(response);
                    }
                }
            });
            
        } else {
            NoteStore.removeNote(MainActivity.this, annotation);
            if (webView != null) {
                webView.loadUrl("javascript:deleteNote(" + position + ")");
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Wires a chapter screen. Flings change chapter, taps on links are routed by their last path
     * segment, every settings change renders the chapter again, and the page loads last. Before
     * that load, the pending verse is turned into a scroll target, because the load clears
     * pendingVerse.
     */
    public void setUpReader(final CustomWebView webView, final TextView titleView, final RelativeLayout navigationLayout, RelativeLayout settingsOverlay) {
        this.webView = webView;
        this.webView.setBackgroundColor(AppSettings.getNightMode(this) ? Color.BLACK : Color.WHITE);
        this.webView.setGestureDetector(new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                // Horizontal swipes move to the neighbouring chapter
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Only single-pointer flings count, so a two-finger gesture does not change
                    // chapter.
                    if (e1 != null && e2 != null && e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1) {
                        try {

                            float dY = Math.abs(e1.getY() - e2.getY());

                            // A left swipe needs at least 100 px of horizontal travel, a speed
                            // above 800 px/s and less than 100 px of vertical drift. It moves to
                            // the next chapter only when there is one, and the fling is consumed
                            // either way.
                            if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800 && dY < 100) {
                                System.out.println("SWIPE LEFT");

                                // This lookup is not range-checked. An exception here ends in the
                                // empty catch, and the method returns false.
                                Book[] books = AppUtils.catalog.getTestaments()[testamentIndex].getBooks();
                                if (books.length > tomeIndex) {
                                    Book book = books[tomeIndex];

                                    if (chapterIndex + 1 < book.getChapters().length) {
                                        loadChapter(webView, titleView, navigationLayout, chapterIndex + 1);
                                        webView.scrollTo(0, 0);
                                    }
                                }
                                return true;
                            } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800 && dY < 100) {
                                System.out.println("SWIPE RIGHT");
                                // A right swipe goes back one chapter, and only from index 1 or
                                // later.
                                if (chapterIndex > 0) {
                                    loadChapter(webView, titleView, navigationLayout, chapterIndex - 1);
                                    webView.scrollTo(0, 0);
                                }
                                return true;
                            } else if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 800 && webView.getScrollY() >= webView.getScale() * (webView.getContentHeight() - webView.getHeight())) {
                                return false;
                            }
                        } catch (Exception e) {
                        }
                    }
                    return false;
                }
            }
        ));

        this.settingsOverlay = settingsOverlay;
        this.settingsPanel = (RelativeLayout) settingsOverlay.findViewById(R.id.layoutSettingsPanel);
        this.settingsScrollView = (ScrollView) settingsOverlay.findViewById(R.id.settingsScrollView);
        updatePreferenceTextColors();

        updateFontFaceButtons();
        updatePreferenceTextSizes();

        // The pending verse becomes either a verse scroll (pericope mode) or a note scroll.
        // loadChapter at the end then opens the dialog and clears pendingVerse.
        if (openedAtPericope) {
            verseToScroll = pendingVerse;
        } else {
            noteToScroll = pendingVerse;
        }

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // Only one target is used per page load, in this order: bookmark, then note, then
                // verse. The lower ones stay set for a later load.
                if (bookmarkToScroll != null) {
                    webView.loadUrl("javascript:scrollTo(\"bookmark-" + bookmarkToScroll + "\")");
                    bookmarkToScroll = null;
                } else if (noteToScroll != null) {
                    webView.loadUrl("javascript:scrollTo(\"note-" + noteToScroll + "\")");
                    noteToScroll = null;
                } else if (verseToScroll != null) {
                    if (pericopeToScroll != null) {
                        // JSONObject.quote turns the pericope text into an escaped string literal
                        // for scrollToPericope.
                        webView.loadUrl("javascript:scrollToPericope(" + JSONObject.quote(pericopeToScroll) + ")");
                    } else if (verseToScroll.length() > 0) {
                        // An empty verse string skips scrolling, but both targets are still
                        // cleared below.
                        webView.loadUrl("javascript:scrollToVerse(\"" + verseToScroll + "\")");
                    }
                    verseToScroll = null;
                    pericopeToScroll = null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println("PRESSED ON LINK " + url);

                // Links in the page are relative, so an href like "next-chapter" resolves against
                // the asset base URL, and the part after the last "/" is what is matched.
                String postfix = url.substring(url.lastIndexOf("/") + 1);
                if (postfix.equals("prev-chapter")) {
                    loadChapter(webView, titleView, navigationLayout, chapterIndex - 1);
                    webView.scrollTo(0, 0);
                    return true;
                } else if (postfix.equals("next-chapter")) {
                    loadChapter(webView, titleView, navigationLayout, chapterIndex + 1);
                    webView.scrollTo(0, 0);
                    return true;
                } else if (postfix.equals("toggle-bookmark")) {
                    List<Verse> bookmarks = BookmarkStore.getBookmarks(MainActivity.this);
                    Verse verse = new Verse(testamentIndex, tomeIndex, chapterIndex, "0");
                    boolean hasBookmark = bookmarks.contains(verse);
                    if (hasBookmark) {
                        BookmarkStore.removeBookmark(MainActivity.this, verse);
                        webView.loadUrl("javascript:bookmarkAdded(false)");
                    } else {
                        BookmarkStore.addBookmark(MainActivity.this, verse);
                        webView.loadUrl("javascript:bookmarkAdded(true)");
                    }
                    return true;
                } else if (postfix.startsWith("verse-")) {
                    // A verse tap while a popup is open is ignored, and the selection in the page
                    // is cleared.
                    if (dialog != null && dialog.isShowing()) {
                        System.out.println("PRESSED LINK IGNORING " + url);
                        webView.loadUrl("javascript:clearVerseSelection()");
                        return true;
                    }

                    String position = postfix.replace("verse-", "");
                    System.out.println("XXX A");
                    // Logged-in users get the bookmark-or-note menu. Logged-out users only get the
                    // selection cleared below.
                    if (AppSettings.hasUserId(MainActivity.this)) {
                        showVerseDialog(position);
                        return true;
                    }

                    webView.loadUrl("javascript:clearVerseSelection()");
                    return true;
                } else if (postfix.startsWith("note-")) {
                    String position = postfix.replace("note-", "");
                    showNoteDialog(position);
                    System.out.println("XXX B");
                    return true;
                } else if (postfix.startsWith("bookmark-")) {
                    String position = postfix.replace("bookmark-", "");
                    showAddBookmarkDialog(position);
                    System.out.println("XXX BB");
                    return true;
                }

                // Any other segment is treated as a content key for dictionary, comment or
                // definition popups, and the web view never loads it as a page.
                showInfoDialog(postfix);
                return true;
            }
        });

        // Each control below saves its setting, updates the panel, and renders the chapter again,
        // because the reading settings are built into the chapter HTML.
        settingsPanel.findViewById(R.id.buttonFontFaceSerif).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.setFontFace(MainActivity.this, 0);
                updateFontFaceButtons();
                loadChapter(webView, titleView, navigationLayout, chapterIndex);
            }
        });

        settingsPanel.findViewById(R.id.buttonFontFaceSans).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.setFontFace(MainActivity.this, 1);
                updateFontFaceButtons();
                loadChapter(webView, titleView, navigationLayout, chapterIndex);
            }
        });

        settingsPanel.findViewById(R.id.buttonFontSizeDown).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The size steps down by one, with 1 as the floor, the same end where
                // updatePreferenceTextSizes dims the button.
                int currentSize = AppSettings.getFontSize(MainActivity.this) - 1;
                if (currentSize < 1) {
                    currentSize = 1;
                }
                AppSettings.setFontSize(MainActivity.this, currentSize);
                updatePreferenceTextSizes();
                loadChapter(webView, titleView, navigationLayout, chapterIndex);
            }
        });

        settingsPanel.findViewById(R.id.buttonFontSizeUp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The size steps up by one, with 13 as the ceiling.
                int currentSize = AppSettings.getFontSize(MainActivity.this) + 1;
                if (currentSize > 13) {
                    currentSize = 13;
                }
                AppSettings.setFontSize(MainActivity.this, currentSize);
                updatePreferenceTextSizes();
                loadChapter(webView, titleView, navigationLayout, chapterIndex);
            }
        });

        updateLineHeightButtons();
        settingsPanel.findViewById(R.id.buttonLineHeight2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.setLineHeight(MainActivity.this, 5);
                updateLineHeightButtons();
                loadChapter(webView, titleView, navigationLayout, chapterIndex);
            }
        });

        settingsPanel.findViewById(R.id.buttonLineHeight3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.setLineHeight(MainActivity.this, 3);
                updateLineHeightButtons();
                loadChapter(webView, titleView, navigationLayout, chapterIndex);
            }
        });

        settingsPanel.findViewById(R.id.buttonLineHeight4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.setLineHeight(MainActivity.this, 1);
                updateLineHeightButtons();
                loadChapter(webView, titleView, navigationLayout, chapterIndex);
            }
        });

        updateTextAlignButtons();
        settingsPanel.findViewById(R.id.buttonTextAlignLeft).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.setTextAlign(MainActivity.this, 0);
                updateTextAlignButtons();
                loadChapter(webView, titleView, navigationLayout, chapterIndex);
            }
        });

        settingsPanel.findViewById(R.id.buttonTextAlignJustify).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.setTextAlign(MainActivity.this, 1);
                updateTextAlignButtons();
                loadChapter(webView, titleView, navigationLayout, chapterIndex);
            }
        });

        // A checkbox's state is the view's selected flag. A click flips it, stores it, and renders
        // again, so the CSS rules in buildChapterHtml or the note and bookmark anchors follow.
        final ImageView checkNotes = (ImageView) settingsPanel.findViewById(R.id.checkboxShowNotes);
        checkNotes.setSelected(AppSettings.getShowNotes(this));
        checkNotes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkNotes.setSelected(!checkNotes.isSelected());
                AppSettings.setShowNotes(MainActivity.this, checkNotes.isSelected());
                loadChapter(webView, titleView, navigationLayout, chapterIndex);
            }
        });
        
        // Turning bookmarks off leaves out their anchors in the next render rather than hiding
        // them with CSS.
        final ImageView checkBookmarks = (ImageView) settingsPanel.findViewById(R.id.checkboxShowBookmarks);
        checkBookmarks.setSelected(AppSettings.getShowBookmarks(this));
        checkBookmarks.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkBookmarks.setSelected(!checkBookmarks.isSelected());
                AppSettings.setShowBookmarks(MainActivity.this, checkBookmarks.isSelected());
                loadChapter(webView, titleView, navigationLayout, chapterIndex);
            }
        });

        // Dictionary, definition and comment links are hidden by CSS rules, which take effect once
        // the chapter renders again.
        final ImageView checkDictionaries = (ImageView) settingsPanel.findViewById(R.id.checkboxShowDictionaries);
        checkDictionaries.setSelected(AppSettings.getShowDictionaries(this));
        checkDictionaries.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkDictionaries.setSelected(!checkDictionaries.isSelected());
                AppSettings.setShowDictionaries(MainActivity.this, checkDictionaries.isSelected());
                loadChapter(webView, titleView, navigationLayout, chapterIndex);
            }
        });
        
        final ImageView checkDefinitions = (ImageView) settingsPanel.findViewById(R.id.checkboxShowDefinitions);
        checkDefinitions.setSelected(AppSettings.getShowDefinitions(this));
        checkDefinitions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkDefinitions.setSelected(!checkDefinitions.isSelected());
                AppSettings.setShowDefinitions(MainActivity.this, checkDefinitions.isSelected());
                loadChapter(webView, titleView, navigationLayout, chapterIndex);
            }
        });
     
        final ImageView checkComments = (ImageView) settingsPanel.findViewById(R.id.checkboxShowComments);
        checkComments.setSelected(AppSettings.getShowComments(this));
        checkComments.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkComments.setSelected(!checkComments.isSelected());
                AppSettings.setShowComments(MainActivity.this, checkComments.isSelected());
                loadChapter(webView, titleView, navigationLayout, chapterIndex);
            }
        });
        
        final ImageView checkNight = (ImageView) settingsPanel.findViewById(R.id.checkboxNightMode);
        checkNight.setSelected(AppSettings.getNightMode(this));
        checkNight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkNight.setSelected(!checkNight.isSelected());
                // Night mode also refreshes the top fragment and the panel colours, and the
                // chapter renders again with the night stylesheet.
                AppSettings.setNightMode(MainActivity.this, checkNight.isSelected());
                updatePreferenceTextColors();
                if (fragmentStack.size() > 0) {
                    fragmentStack.peek().refresh();
                }
                loadChapter(webView, titleView, navigationLayout, chapterIndex);
            }
        });

        updateVersionName();
        
        // First render of the saved chapter. When logged in, it also starts the notes and
        // bookmarks sync.
        loadChapter(webView, titleView, navigationLayout, chapterIndex);
    }

    /**
     * Wires the settings panel for an introduction given as a title and raw HTML. Style changes
     * render again through showIntroduction. The five visibility checkboxes here only store their
     * setting and do not render again.
     */
    public void applySettingsPanel(final CustomWebView webView,
                                    final TextView titleView, final RelativeLayout layout,
                                    RelativeLayout settingsOverlay, final String title, final String content) {
        this.webView = webView;
        this.webView.setBackgroundColor(AppSettings.getNightMode(this) ? Color.BLACK : Color.WHITE);
        this.settingsOverlay = settingsOverlay;
        // Both views are looked up inside the given settingsOverlay, so that overlay must contain
        // these ids; if it does not, findViewById returns null and the calls below throw.
        settingsPanel = (RelativeLayout) settingsOverlay.findViewById(R.id.layoutSettingsPanel);
        settingsScrollView = (ScrollView) settingsOverlay.findViewById(R.id.settingsScrollView);
        updatePreferenceTextColors();
        updateFontFaceButtons();
        updatePreferenceTextSizes();

        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes the web view load tapped links itself instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient() {

            });

        settingsPanel.findViewById(R.id.buttonFontFaceSerif).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setFontFace(MainActivity.this, 0);
                updateFontFaceButtons();
                showIntroduction(webView, titleView, layout, title, content);
            }
        });
        settingsPanel.findViewById(R.id.buttonFontFaceSans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setFontFace(MainActivity.this, 1);
                updateFontFaceButtons();
                showIntroduction(webView, titleView, layout, title, content);
            }
        });
        // Font size is clamped to 1..13, as on the chapter screen.
        settingsPanel.findViewById(R.id.buttonFontSizeDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = AppSettings.getFontSize(MainActivity.this) - 1;
                if (value < 1) {
                    value = 1;
                }
                AppSettings.setFontSize(MainActivity.this, value);
                updatePreferenceTextSizes();
                showIntroduction(webView, titleView, layout, title, content);
            }
        });
        settingsPanel.findViewById(R.id.buttonFontSizeUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = AppSettings.getFontSize(MainActivity.this) + 1;
                if (value > 13) {
                    value = 13;
                }
                AppSettings.setFontSize(MainActivity.this, value);
                updatePreferenceTextSizes();
                showIntroduction(webView, titleView, layout, title, content);
            }
        });
        updateLineHeightButtons();
        settingsPanel.findViewById(R.id.buttonLineHeight2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setLineHeight(MainActivity.this, 5);
                updateLineHeightButtons();
                showIntroduction(webView, titleView, layout, title, content);
            }
        });
        settingsPanel.findViewById(R.id.buttonLineHeight3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setLineHeight(MainActivity.this, 3);
                updateLineHeightButtons();
                showIntroduction(webView, titleView, layout, title, content);
            }
        });
        settingsPanel.findViewById(R.id.buttonLineHeight4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setLineHeight(MainActivity.this, 1);
                updateLineHeightButtons();
                showIntroduction(webView, titleView, layout, title, content);
            }
        });
        updateTextAlignButtons();
        settingsPanel.findViewById(R.id.buttonTextAlignLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setTextAlign(MainActivity.this, 0);
                updateTextAlignButtons();
                showIntroduction(webView, titleView, layout, title, content);
            }
        });
        settingsPanel.findViewById(R.id.buttonTextAlignJustify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setTextAlign(MainActivity.this, 1);
                updateTextAlignButtons();
                showIntroduction(webView, titleView, layout, title, content);
            }
        });
        // Changing this checkbox only stores the setting, which later chapter renders read.
        final ImageView checkboxShowNotes = (ImageView) settingsPanel.findViewById(R.id.checkboxShowNotes);
        checkboxShowNotes.setSelected(AppSettings.getShowNotes(this));
        checkboxShowNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxShowNotes.setSelected(!checkboxShowNotes.isSelected());
                AppSettings.setShowNotes(MainActivity.this, checkboxShowNotes.isSelected());
            }
        });
        final ImageView checkboxShowBookmarks = (ImageView) settingsPanel.findViewById(R.id.checkboxShowBookmarks);
        checkboxShowBookmarks.setSelected(AppSettings.getShowBookmarks(this));
        checkboxShowBookmarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxShowBookmarks.setSelected(!checkboxShowBookmarks.isSelected());
                AppSettings.setShowBookmarks(MainActivity.this, checkboxShowBookmarks.isSelected());
            }
        });
        final ImageView checkboxShowDictionaries = (ImageView) settingsPanel.findViewById(R.id.checkboxShowDictionaries);
        checkboxShowDictionaries.setSelected(AppSettings.getShowDictionaries(this));
        checkboxShowDictionaries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxShowDictionaries.setSelected(!checkboxShowDictionaries.isSelected());
                AppSettings.setShowDictionaries(MainActivity.this, checkboxShowDictionaries.isSelected());
            }
        });
        final ImageView checkboxShowDefinitions = (ImageView) settingsPanel.findViewById(R.id.checkboxShowDefinitions);
        checkboxShowDefinitions.setSelected(AppSettings.getShowDefinitions(this));
        checkboxShowDefinitions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxShowDefinitions.setSelected(!checkboxShowDefinitions.isSelected());
                AppSettings.setShowDefinitions(MainActivity.this, checkboxShowDefinitions.isSelected());
            }
        });
        final ImageView checkboxShowComments = (ImageView) settingsPanel.findViewById(R.id.checkboxShowComments);
        checkboxShowComments.setSelected(AppSettings.getShowComments(this));
        checkboxShowComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxShowComments.setSelected(!checkboxShowComments.isSelected());
                AppSettings.setShowComments(MainActivity.this, checkboxShowComments.isSelected());
            }
        });
        final ImageView checkboxNightMode = (ImageView) settingsPanel.findViewById(R.id.checkboxNightMode);
        checkboxNightMode.setSelected(AppSettings.getNightMode(this));
        checkboxNightMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxNightMode.setSelected(!checkboxNightMode.isSelected());
                AppSettings.setNightMode(MainActivity.this, checkboxNightMode.isSelected());
                updatePreferenceTextColors();
                // The view's background follows night mode as well as the page, since the page is
                // loaded with a new stylesheet only in the next step.
                webView.setBackgroundColor(AppSettings.getNightMode(MainActivity.this) ? Color.BLACK : Color.WHITE);
                showIntroduction(webView, titleView, layout, title, content);
            }
        });
        updateVersionName();
        // First render uses the stored settings.
        showIntroduction(webView, titleView, layout, title, content);
    }

    /**
     * Same panel wiring for a devotion. Each style change renders again through showEntry and
     * buildPreviewHtml, and the visibility checkboxes only store their setting.
     */
    public void applySettingsPanel(final CustomWebView webView,
                                   final TextView titleView, final RelativeLayout layout,
                                   RelativeLayout settingsOverlay, final Devotion devotion) {
        this.webView = webView;
        this.webView.setBackgroundColor(AppSettings.getNightMode(this) ? Color.BLACK : Color.WHITE);
        this.settingsOverlay = settingsOverlay;
        settingsPanel = (RelativeLayout) settingsOverlay.findViewById(R.id.layoutSettingsPanel);
        settingsScrollView = (ScrollView) settingsOverlay.findViewById(R.id.settingsScrollView);
        updatePreferenceTextColors();
        updateFontFaceButtons();
        updatePreferenceTextSizes();

        webView.getSettings().setJavaScriptEnabled(true);
        // A plain client, so links inside the devotion load in the same view.
        webView.setWebViewClient(new WebViewClient() {

        });

        settingsPanel.findViewById(R.id.buttonFontFaceSerif).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setFontFace(MainActivity.this, 0);
                updateFontFaceButtons();
                showEntry(webView, titleView, layout, devotion);
            }
        });
        settingsPanel.findViewById(R.id.buttonFontFaceSans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setFontFace(MainActivity.this, 1);
                updateFontFaceButtons();
                showEntry(webView, titleView, layout, devotion);
            }
        });
        // Clamped to 1..13 like the other screens.
        settingsPanel.findViewById(R.id.buttonFontSizeDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = AppSettings.getFontSize(MainActivity.this) - 1;
                if (value < 1) {
                    value = 1;
                }
                AppSettings.setFontSize(MainActivity.this, value);
                updatePreferenceTextSizes();
                showEntry(webView, titleView, layout, devotion);
            }
        });
        settingsPanel.findViewById(R.id.buttonFontSizeUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = AppSettings.getFontSize(MainActivity.this) + 1;
                if (value > 13) {
                    value = 13;
                }
                AppSettings.setFontSize(MainActivity.this, value);
                updatePreferenceTextSizes();
                showEntry(webView, titleView, layout, devotion);
            }
        });
        updateLineHeightButtons();
        settingsPanel.findViewById(R.id.buttonLineHeight2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setLineHeight(MainActivity.this, 5);
                updateLineHeightButtons();
                showEntry(webView, titleView, layout, devotion);
            }
        });
        settingsPanel.findViewById(R.id.buttonLineHeight3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setLineHeight(MainActivity.this, 3);
                updateLineHeightButtons();
                showEntry(webView, titleView, layout, devotion);
            }
        });
        settingsPanel.findViewById(R.id.buttonLineHeight4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setLineHeight(MainActivity.this, 1);
                updateLineHeightButtons();
                showEntry(webView, titleView, layout, devotion);
            }
        });
        updateTextAlignButtons();
        settingsPanel.findViewById(R.id.buttonTextAlignLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setTextAlign(MainActivity.this, 0);
                updateTextAlignButtons();
                showEntry(webView, titleView, layout, devotion);
            }
        });
        settingsPanel.findViewById(R.id.buttonTextAlignJustify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setTextAlign(MainActivity.this, 1);
                updateTextAlignButtons();
                showEntry(webView, titleView, layout, devotion);
            }
        });
        // Stored for other screens; this page is not rendered again.
        final ImageView checkboxShowNotes = (ImageView) settingsPanel.findViewById(R.id.checkboxShowNotes);
        checkboxShowNotes.setSelected(AppSettings.getShowNotes(this));
        checkboxShowNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxShowNotes.setSelected(!checkboxShowNotes.isSelected());
                AppSettings.setShowNotes(MainActivity.this, checkboxShowNotes.isSelected());
            }
        });
        final ImageView checkboxShowBookmarks = (ImageView) settingsPanel.findViewById(R.id.checkboxShowBookmarks);
        checkboxShowBookmarks.setSelected(AppSettings.getShowBookmarks(this));
        checkboxShowBookmarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxShowBookmarks.setSelected(!checkboxShowBookmarks.isSelected());
                AppSettings.setShowBookmarks(MainActivity.this, checkboxShowBookmarks.isSelected());
            }
        });
        final ImageView checkboxShowDictionaries = (ImageView) settingsPanel.findViewById(R.id.checkboxShowDictionaries);
        checkboxShowDictionaries.setSelected(AppSettings.getShowDictionaries(this));
        checkboxShowDictionaries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxShowDictionaries.setSelected(!checkboxShowDictionaries.isSelected());
                AppSettings.setShowDictionaries(MainActivity.this, checkboxShowDictionaries.isSelected());
            }
        });
        final ImageView checkboxShowDefinitions = (ImageView) settingsPanel.findViewById(R.id.checkboxShowDefinitions);
        checkboxShowDefinitions.setSelected(AppSettings.getShowDefinitions(this));
        checkboxShowDefinitions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxShowDefinitions.setSelected(!checkboxShowDefinitions.isSelected());
                AppSettings.setShowDefinitions(MainActivity.this, checkboxShowDefinitions.isSelected());
            }
        });
        final ImageView checkboxShowComments = (ImageView) settingsPanel.findViewById(R.id.checkboxShowComments);
        checkboxShowComments.setSelected(AppSettings.getShowComments(this));
        checkboxShowComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxShowComments.setSelected(!checkboxShowComments.isSelected());
                AppSettings.setShowComments(MainActivity.this, checkboxShowComments.isSelected());
            }
        });
        // Night mode updates the panel, the view background and the page.
        final ImageView checkboxNightMode = (ImageView) settingsPanel.findViewById(R.id.checkboxNightMode);
        checkboxNightMode.setSelected(AppSettings.getNightMode(this));
        checkboxNightMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxNightMode.setSelected(!checkboxNightMode.isSelected());
                AppSettings.setNightMode(MainActivity.this, checkboxNightMode.isSelected());
                updatePreferenceTextColors();
                webView.setBackgroundColor(AppSettings.getNightMode(MainActivity.this) ? Color.BLACK : Color.WHITE);
                showEntry(webView, titleView, layout, devotion);
            }
        });
        updateVersionName();
        // First render of the devotion.
        showEntry(webView, titleView, layout, devotion);
    }

    /**
     * Same panel wiring for an Introduction object. Style changes render again through showContent
     * and buildIntroductionHtml, and the visibility checkboxes only store their setting.
     */
    public void applySettingsPanel(final CustomWebView webView,
                                    final TextView titleView, final RelativeLayout layout,
                                    RelativeLayout settingsOverlay, final Introduction introduction) {
        this.webView = webView;
        this.webView.setBackgroundColor(AppSettings.getNightMode(this) ? Color.BLACK : Color.WHITE);
        this.settingsOverlay = settingsOverlay;
        settingsPanel = (RelativeLayout) settingsOverlay.findViewById(R.id.layoutSettingsPanel);
        settingsScrollView = (ScrollView) settingsOverlay.findViewById(R.id.settingsScrollView);
        updatePreferenceTextColors();
        updateFontFaceButtons();
        updatePreferenceTextSizes();

        webView.getSettings().setJavaScriptEnabled(true);
        // A plain client, so links inside the introduction open in the same view.
        webView.setWebViewClient(new WebViewClient() {

        });

        settingsPanel.findViewById(R.id.buttonFontFaceSerif).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setFontFace(MainActivity.this, 0);
                updateFontFaceButtons();
                showContent(webView, titleView, layout, introduction);
            }
        });
        settingsPanel.findViewById(R.id.buttonFontFaceSans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setFontFace(MainActivity.this, 1);
                updateFontFaceButtons();
                showContent(webView, titleView, layout, introduction);
            }
        });
        // Clamped to 1..13.
        settingsPanel.findViewById(R.id.buttonFontSizeDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = AppSettings.getFontSize(MainActivity.this) - 1;
                if (value < 1) {
                    value = 1;
                }
                AppSettings.setFontSize(MainActivity.this, value);
                updatePreferenceTextSizes();
                showContent(webView, titleView, layout, introduction);
            }
        });
        settingsPanel.findViewById(R.id.buttonFontSizeUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = AppSettings.getFontSize(MainActivity.this) + 1;
                if (value > 13) {
                    value = 13;
                }
                AppSettings.setFontSize(MainActivity.this, value);
                updatePreferenceTextSizes();
                showContent(webView, titleView, layout, introduction);
            }
        });
        updateLineHeightButtons();
        settingsPanel.findViewById(R.id.buttonLineHeight2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setLineHeight(MainActivity.this, 5);
                updateLineHeightButtons();
                showContent(webView, titleView, layout, introduction);
            }
        });
        settingsPanel.findViewById(R.id.buttonLineHeight3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setLineHeight(MainActivity.this, 3);
                updateLineHeightButtons();
                showContent(webView, titleView, layout, introduction);
            }
        });
        settingsPanel.findViewById(R.id.buttonLineHeight4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setLineHeight(MainActivity.this, 1);
                updateLineHeightButtons();
                showContent(webView, titleView, layout, introduction);
            }
        });
        updateTextAlignButtons();
        settingsPanel.findViewById(R.id.buttonTextAlignLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setTextAlign(MainActivity.this, 0);
                updateTextAlignButtons();
                showContent(webView, titleView, layout, introduction);
            }
        });
        settingsPanel.findViewById(R.id.buttonTextAlignJustify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setTextAlign(MainActivity.this, 1);
                updateTextAlignButtons();
                showContent(webView, titleView, layout, introduction);
            }
        });
        // Only stored; the introduction page does not render again for this.
        final ImageView checkboxShowNotes = (ImageView) settingsPanel.findViewById(R.id.checkboxShowNotes);
        checkboxShowNotes.setSelected(AppSettings.getShowNotes(this));
        checkboxShowNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxShowNotes.setSelected(!checkboxShowNotes.isSelected());
                AppSettings.setShowNotes(MainActivity.this, checkboxShowNotes.isSelected());
            }
        });
        final ImageView checkboxShowBookmarks = (ImageView) settingsPanel.findViewById(R.id.checkboxShowBookmarks);
        checkboxShowBookmarks.setSelected(AppSettings.getShowBookmarks(this));
        checkboxShowBookmarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxShowBookmarks.setSelected(!checkboxShowBookmarks.isSelected());
                AppSettings.setShowBookmarks(MainActivity.this, checkboxShowBookmarks.isSelected());
            }
        });
        final ImageView checkboxShowDictionaries = (ImageView) settingsPanel.findViewById(R.id.checkboxShowDictionaries);
        checkboxShowDictionaries.setSelected(AppSettings.getShowDictionaries(this));
        checkboxShowDictionaries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxShowDictionaries.setSelected(!checkboxShowDictionaries.isSelected());
                AppSettings.setShowDictionaries(MainActivity.this, checkboxShowDictionaries.isSelected());
            }
        });
        final ImageView checkboxShowDefinitions = (ImageView) settingsPanel.findViewById(R.id.checkboxShowDefinitions);
        checkboxShowDefinitions.setSelected(AppSettings.getShowDefinitions(this));
        checkboxShowDefinitions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxShowDefinitions.setSelected(!checkboxShowDefinitions.isSelected());
                AppSettings.setShowDefinitions(MainActivity.this, checkboxShowDefinitions.isSelected());
            }
        });
        final ImageView checkboxShowComments = (ImageView) settingsPanel.findViewById(R.id.checkboxShowComments);
        checkboxShowComments.setSelected(AppSettings.getShowComments(this));
        checkboxShowComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxShowComments.setSelected(!checkboxShowComments.isSelected());
                AppSettings.setShowComments(MainActivity.this, checkboxShowComments.isSelected());
            }
        });
        // Night mode refreshes the panel, the background and the page.
        final ImageView checkboxNightMode = (ImageView) settingsPanel.findViewById(R.id.checkboxNightMode);
        checkboxNightMode.setSelected(AppSettings.getNightMode(this));
        checkboxNightMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxNightMode.setSelected(!checkboxNightMode.isSelected());
                AppSettings.setNightMode(MainActivity.this, checkboxNightMode.isSelected());
                updatePreferenceTextColors();
                webView.setBackgroundColor(AppSettings.getNightMode(MainActivity.this) ? Color.BLACK : Color.WHITE);
                showContent(webView, titleView, layout, introduction);
            }
        });
        updateVersionName();
        // First render of the introduction.
        showContent(webView, titleView, layout, introduction);
    }

    /**
     * Opens the tomes screen of the given testament index. The index is passed to TomesFragment
     * unchanged, with no range check here.
     */
    public void openPage(int testament) {
        navigateTo (TomesFragment.newInstance(testament));
    }

    /**
     * Hides the keyboard, then pushes a DictionaryFragment with the name under the "dictionary"
     * argument key.
     */
    public void showDictionary(String dictionary) {
        hideKeyboard();
        DictionaryFragment fragment = new DictionaryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("dictionary", dictionary);
        fragment.setArguments(bundle);
        navigateTo(fragment);
    }

    public void showMessage(String title, String message) {
        showAlertDialog(title, message, null);
    }

    /**
     * Yes and No share one listener, so callers tell them apart with which == BUTTON_POSITIVE, as
     * onBackPressed does.
     */
    public void showConfirmDialog(String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialog)).setTitle(title).setMessage(message).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).show();
    }
    private CustomButton buttonFontSize;

	/**
	 * Wires a screen that shows a remote readings page. Styling is injected by applyReaderStyle
	 * after each page load and after each settings change instead of building HTML. Errors in the
	 * main frame show the network-required message, while failed sub-resources are ignored.
	 */
	public void setupLiturgy(final CustomWebView webView, TextView titleView, final RelativeLayout layout, final RelativeLayout settingsOverlay) {
		this.webView = webView;

		webView.getSettings().setJavaScriptEnabled(true);
		// Unlike the chapter screen, this client does not route links, so tapped links load in the
		// view.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				applyReaderStyle(webView);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				// Only a failure of the page itself counts; images or scripts that fail to load
				// raise no message.
				if (request.isForMainFrame()) {
					showError(getString(R.string.network_required));
				}
			}
		});
		webView.setBackgroundColor(AppSettings.getNightMode(this) ? Color.BLACK : Color.WHITE);

		this.settingsOverlay = settingsOverlay;
		settingsPanel = (RelativeLayout) settingsOverlay.findViewById(R.id.layoutSettingsPanel);
		settingsScrollView = (ScrollView) settingsOverlay.findViewById(R.id.settingsScrollView);

		updatePreferenceTextColors();

		updateFontFaceButtons();
		updatePreferenceTextSizes();
		settingsPanel.findViewById(R.id.buttonFontFaceSerif).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.setFontFace(MainActivity.this, 0);
				updateFontFaceButtons();
				applyReaderStyle(webView);
			}
		});
		settingsPanel.findViewById(R.id.buttonFontFaceSans).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.setFontFace(MainActivity.this, 1);
				updateFontFaceButtons();
				applyReaderStyle(webView);
			}
		});
		// Size changes restyle the live page through JavaScript rather than reloading it.
		settingsPanel.findViewById(R.id.buttonFontSizeDown).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int fontSize = AppSettings.getFontSize(MainActivity.this) - 1;
				if (fontSize < 1) {
					fontSize = 1;
				}
				AppSettings.setFontSize(MainActivity.this, fontSize);
				updatePreferenceTextSizes();
				applyReaderStyle(webView);
			}
		});
		settingsPanel.findViewById(R.id.buttonFontSizeUp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int fontSize = AppSettings.getFontSize(MainActivity.this) + 1;
				if (fontSize > 13) {
					fontSize = 13;
				}
				AppSettings.setFontSize(MainActivity.this, fontSize);
				updatePreferenceTextSizes();
				applyReaderStyle(webView);
			}
		});
		updateLineHeightButtons();
		settingsPanel.findViewById(R.id.buttonLineHeight2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.setLineHeight(MainActivity.this, 5);
				updateLineHeightButtons();
				applyReaderStyle(webView);
			}
		});
		settingsPanel.findViewById(R.id.buttonLineHeight3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.setLineHeight(MainActivity.this, 3);
				updateLineHeightButtons();
				applyReaderStyle(webView);
			}
		});
		settingsPanel.findViewById(R.id.buttonLineHeight4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.setLineHeight(MainActivity.this, 1);
				updateLineHeightButtons();
				applyReaderStyle(webView);
			}
		});
		updateTextAlignButtons();
		settingsPanel.findViewById(R.id.buttonTextAlignLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.setTextAlign(MainActivity.this, 0);
				updateTextAlignButtons();
				applyReaderStyle(webView);
			}
		});
		settingsPanel.findViewById(R.id.buttonTextAlignJustify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.setTextAlign(MainActivity.this, 1);
				updateTextAlignButtons();
				applyReaderStyle(webView);
			}
		});

		// These checkboxes only store settings, since the remote page has none of the chapter link
		// types.
		final ImageView checkboxShowNotes = (ImageView) settingsPanel.findViewById(R.id.checkboxShowNotes);
		checkboxShowNotes.setSelected(AppSettings.getShowNotes(this));
		checkboxShowNotes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkboxShowNotes.setSelected(!checkboxShowNotes.isSelected());
				AppSettings.setShowNotes(MainActivity.this, checkboxShowNotes.isSelected());
			}
		});
		final ImageView checkboxShowBookmarks = (ImageView) settingsPanel.findViewById(R.id.checkboxShowBookmarks);
		checkboxShowBookmarks.setSelected(AppSettings.getShowBookmarks(this));
		checkboxShowBookmarks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkboxShowBookmarks.setSelected(!checkboxShowBookmarks.isSelected());
				AppSettings.setShowBookmarks(MainActivity.this, checkboxShowBookmarks.isSelected());
			}
		});
		final ImageView checkboxShowDictionaries = (ImageView) settingsPanel.findViewById(R.id.checkboxShowDictionaries);
		checkboxShowDictionaries.setSelected(AppSettings.getShowDictionaries(this));
		checkboxShowDictionaries.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkboxShowDictionaries.setSelected(!checkboxShowDictionaries.isSelected());
				AppSettings.setShowDictionaries(MainActivity.this, checkboxShowDictionaries.isSelected());
			}
		});
		final ImageView checkboxShowDefinitions = (ImageView) settingsPanel.findViewById(R.id.checkboxShowDefinitions);
		checkboxShowDefinitions.setSelected(AppSettings.getShowDefinitions(this));
		checkboxShowDefinitions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkboxShowDefinitions.setSelected(!checkboxShowDefinitions.isSelected());
				AppSettings.setShowDefinitions(MainActivity.this, checkboxShowDefinitions.isSelected());
			}
		});
		final ImageView checkboxShowComments = (ImageView) settingsPanel.findViewById(R.id.checkboxShowComments);
		checkboxShowComments.setSelected(AppSettings.getShowComments(this));
		checkboxShowComments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkboxShowComments.setSelected(!checkboxShowComments.isSelected());
				AppSettings.setShowComments(MainActivity.this, checkboxShowComments.isSelected());
			}
		});
		final ImageView checkboxNightMode = (ImageView) settingsPanel.findViewById(R.id.checkboxNightMode);
		checkboxNightMode.setSelected(AppSettings.getNightMode(this));
		checkboxNightMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkboxNightMode.setSelected(!checkboxNightMode.isSelected());
				AppSettings.setNightMode(MainActivity.this, checkboxNightMode.isSelected());
				updatePreferenceTextColors();
				webView.setBackgroundColor(AppSettings.getNightMode(MainActivity.this) ? Color.BLACK : Color.WHITE);
				applyReaderStyle(webView);
			}
		});
		updateVersionName();

		webView.loadUrl("https://odslowa.pl/pobierz-czytania");
		// Also called right after the load request. onPageFinished applies the style again once
		// the page is ready.
		applyReaderStyle(webView);
	}

	/**
	 * Gospel counterpart of setupLiturgy. The remote page is requested with the user's access
	 * token as a query parameter, and applyGospelStyle runs after each load to style the page and
	 * bind its reference links to onGospelPopup.
	 */
	public void setupGospel(final CustomWebView webView, TextView titleView, final RelativeLayout layout, final RelativeLayout settingsOverlay) {
		this.webView = webView;

		webView.getSettings().setJavaScriptEnabled(true);

		// Exposes this activity to the page's scripts under the name "android"
		webView.addJavascriptInterface(this, "android");

		// Errors in the main frame show the network-required message. Link loading keeps the
		// default behaviour.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs after every load because it both styles the page and binds the gospel-sigl
				// links. A page loaded again has lost those handlers.
				applyGospelStyle(webView);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				if (request.isForMainFrame()) {
					showError(getString(R.string.network_required));
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return super.shouldOverrideUrlLoading(view, request);
			}
		});
		webView.setBackgroundColor(AppSettings.getNightMode(this) ? Color.BLACK : Color.WHITE);

		this.settingsOverlay = settingsOverlay;
		settingsPanel = (RelativeLayout) settingsOverlay.findViewById(R.id.layoutSettingsPanel);
		settingsScrollView = (ScrollView) settingsOverlay.findViewById(R.id.settingsScrollView);

		updatePreferenceTextColors();

		updateFontFaceButtons();
		updatePreferenceTextSizes();
		settingsPanel.findViewById(R.id.buttonFontFaceSerif).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.setFontFace(MainActivity.this, 0);
				updateFontFaceButtons();
				applyGospelStyle(webView);
			}
		});
		settingsPanel.findViewById(R.id.buttonFontFaceSans).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.setFontFace(MainActivity.this, 1);
				updateFontFaceButtons();
				applyGospelStyle(webView);
			}
		});
		// Clamped to 1..13, then pushed into the live page.
		settingsPanel.findViewById(R.id.buttonFontSizeDown).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int fontSize = AppSettings.getFontSize(MainActivity.this) - 1;
				if (fontSize < 1) {
					fontSize = 1;
				}
				AppSettings.setFontSize(MainActivity.this, fontSize);
				updatePreferenceTextSizes();
				applyGospelStyle(webView);
			}
		});
		settingsPanel.findViewById(R.id.buttonFontSizeUp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int fontSize = AppSettings.getFontSize(MainActivity.this) + 1;
				if (fontSize > 13) {
					fontSize = 13;
				}
				AppSettings.setFontSize(MainActivity.this, fontSize);
				updatePreferenceTextSizes();
				applyGospelStyle(webView);
			}
		});
		updateLineHeightButtons();
		settingsPanel.findViewById(R.id.buttonLineHeight2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.setLineHeight(MainActivity.this, 5);
				updateLineHeightButtons();
				applyGospelStyle(webView);
			}
		});
		settingsPanel.findViewById(R.id.buttonLineHeight3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.setLineHeight(MainActivity.this, 3);
				updateLineHeightButtons();
				applyGospelStyle(webView);
			}
		});
		settingsPanel.findViewById(R.id.buttonLineHeight4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.setLineHeight(MainActivity.this, 1);
				updateLineHeightButtons();
				applyGospelStyle(webView);
			}
		});
		updateTextAlignButtons();
		settingsPanel.findViewById(R.id.buttonTextAlignLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.setTextAlign(MainActivity.this, 0);
				updateTextAlignButtons();
				applyGospelStyle(webView);
			}
		});
		settingsPanel.findViewById(R.id.buttonTextAlignJustify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.setTextAlign(MainActivity.this, 1);
				updateTextAlignButtons();
				applyGospelStyle(webView);
			}
		});

		// Stored only; the gospel page does not use these settings.
		final ImageView checkboxShowNotes = (ImageView) settingsPanel.findViewById(R.id.checkboxShowNotes);
		checkboxShowNotes.setSelected(AppSettings.getShowNotes(this));
		checkboxShowNotes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkboxShowNotes.setSelected(!checkboxShowNotes.isSelected());
				AppSettings.setShowNotes(MainActivity.this, checkboxShowNotes.isSelected());
			}
		});
		final ImageView checkboxShowBookmarks = (ImageView) settingsPanel.findViewById(R.id.checkboxShowBookmarks);
		checkboxShowBookmarks.setSelected(AppSettings.getShowBookmarks(this));
		checkboxShowBookmarks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkboxShowBookmarks.setSelected(!checkboxShowBookmarks.isSelected());
				AppSettings.setShowBookmarks(MainActivity.this, checkboxShowBookmarks.isSelected());
			}
		});
		final ImageView checkboxShowDictionaries = (ImageView) settingsPanel.findViewById(R.id.checkboxShowDictionaries);
		checkboxShowDictionaries.setSelected(AppSettings.getShowDictionaries(this));
		checkboxShowDictionaries.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkboxShowDictionaries.setSelected(!checkboxShowDictionaries.isSelected());
				AppSettings.setShowDictionaries(MainActivity.this, checkboxShowDictionaries.isSelected());
			}
		});
		final ImageView checkboxShowDefinitions = (ImageView) settingsPanel.findViewById(R.id.checkboxShowDefinitions);
		checkboxShowDefinitions.setSelected(AppSettings.getShowDefinitions(this));
		checkboxShowDefinitions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkboxShowDefinitions.setSelected(!checkboxShowDefinitions.isSelected());
				AppSettings.setShowDefinitions(MainActivity.this, checkboxShowDefinitions.isSelected());
			}
		});
		final ImageView checkboxShowComments = (ImageView) settingsPanel.findViewById(R.id.checkboxShowComments);
		checkboxShowComments.setSelected(AppSettings.getShowComments(this));
		checkboxShowComments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkboxShowComments.setSelected(!checkboxShowComments.isSelected());
				AppSettings.setShowComments(MainActivity.this, checkboxShowComments.isSelected());
			}
		});
		final ImageView checkboxNightMode = (ImageView) settingsPanel.findViewById(R.id.checkboxNightMode);
		checkboxNightMode.setSelected(AppSettings.getNightMode(this));
		checkboxNightMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkboxNightMode.setSelected(!checkboxNightMode.isSelected());
				AppSettings.setNightMode(MainActivity.this, checkboxNightMode.isSelected());
				updatePreferenceTextColors();
				webView.setBackgroundColor(AppSettings.getNightMode(MainActivity.this) ? Color.BLACK : Color.WHITE);
				applyGospelStyle(webView);
			}
		});
		updateVersionName();

		// The stored access token is appended as given. After logout it is cleared, and the gospel
		// button sends logged-out users to login instead.
		webView.loadUrl("https://bible-app.example/mobile/html/gospel?accessToken=" + AppSettings.getUserAccessToken(this));
		applyGospelStyle(webView);
	}

	/**
	 * A null number opens the dialog for the chapter-level bookmark, verse "0".
	 */
	public void bookmarkButtonClicked(View view) {
		showAddBookmarkDialog(null);
	}

	/**
	 * Pushed on top of the current stack, so back returns to the previous screen. The section
	 * stays unchanged.
	 */
	public void buttonAboutClicked(View view) {
		navigateTo(new AboutFragment());

		updateNavigationState();

		closeMenu();
	}

	/**
	 * At a stack root popScreen returns false and nothing else happens; section-level back is
	 * handled only by onBackPressed.
	 */
	public void buttonBackClicked(View view) {
		popScreen();
	}

	/**
	 * Top-level sections start a new stack. Login-gated ones show the login screen to logged-out
	 * users and set the section to LOGIN. Tapping the current section only closes the drawer.
	 */
	public void buttonBookmarksClicked(View view) {
		if (currentSection != Section.BOOKMARKS) {
			if (AppSettings.hasUserId(this)) {
				showFragment(new BookmarksFragment(), false);
				currentSection = Section.BOOKMARKS;
			} else {
				showFragment(new LoginFragment(), false);
				currentSection = Section.LOGIN;
			}
			updateNavigationState();
		}
		closeMenu();
	}

	/**
	 * Opens the chapter list for the current book on top of the stack.
	 */
	public void buttonChapterClicked(View view) {
		navigateTo(ChaptersFragment.newInstance(testamentIndex, tomeIndex));
	}

	public void buttonDictionaryClicked(View view) {
		if (currentSection != Section.DICTIONARY) {
			// The login state is read twice, once for the fragment and once for the section, so
			// both follow the same check.
			showFragment(AppSettings.hasUserId(this) ? new DictionariesFragment() : new LoginFragment(), false);
			currentSection = AppSettings.hasUserId(this) ? Section.DICTIONARY : Section.LOGIN;
			updateNavigationState();
		}
		closeMenu();
	}

	public void buttonFavoritesClicked(View view) {
		System.out.println("buttonFavoritesClicked");
		navigateTo(new FavoritesFragment());
	}

	/**
	 * Pushed on top of the current stack while the section becomes LOGIN.
	 */
	public void buttonForgottenPasswordClicked(View view) {
		navigateTo(new RemindPasswordFragment());
		currentSection = Section.LOGIN;
		updateNavigationState();
		closeMenu();
	}

	/**
	 * Gospel needs a login and a network connection. Without a network an error shows and the
	 * section does not change.
	 */
	public void buttonGospelClicked(View view) {
		if (currentSection != Section.GOSPEL) {
			if (AppSettings.hasUserId(this)) {
				if (!AppUtils.isNetworkAvailable(this)) {
					showError(getString(R.string.network_required));
				} else {
					showFragment(new GospelFragment(), false);
					currentSection = Section.GOSPEL;
				}
			} else {
				showFragment(new LoginFragment(), false);
				currentSection = Section.LOGIN;
			}
			// Runs even after a network error, which only refreshes the drawer state.
			updateNavigationState();
		}
		closeMenu();
	}

	/**
	 * Does nothing until a reader screen has supplied an overlay.
	 */
	public void buttonHideSettingsClicked(View view) {
		if (settingsOverlay != null) {
			closeSettings();
		}
	}

	public void buttonIndexClicked(View view) {
		navigateTo(new TestamentsFragment());
	}

	public void buttonIntroductionsClicked(View view) {
		if (currentSection != Section.INTRODUCTIONS) {
			showFragment(new IntroductionsFragment(), false);
			currentSection = Section.INTRODUCTIONS;
			updateNavigationState();
		}
		closeMenu();
	}

	/**
	 * XOR with true flips the flag. The top fragment then refreshes to use the new mode.
	 */
	public void buttonListModeClicked(View view) {
		listMode ^= true;
		if (fragmentStack.size() > 0) {
			fragmentStack.peek().refresh();
		}
	}

	/**
	 * Liturgy needs a network connection but no login.
	 */
	public void buttonLiturgyClicked(View view) {
		if (currentSection != Section.LITURGY) {
			if (AppUtils.isNetworkAvailable(this)) {
				showFragment(new LiturgyFragment(), false);
				currentSection = Section.LITURGY;
			} else {
				showError(getString(R.string.network_required));
			}
			updateNavigationState();
		}
		closeMenu();
	}

	/**
	 * Login starts a new stack as a top-level screen.
	 */
	public void buttonLoginRegisterClicked(View view) {
		showFragment(new LoginFragment(), false);
		currentSection = Section.LOGIN;
		updateNavigationState();
		closeMenu();
	}

	public void buttonLogoutClicked(View view) {
		logout();
	}

	/**
	 * Taps during a slide are ignored: the drawer closes only when fully open and opens only when
	 * fully closed. Moving it to offset 1 first shows the content cover at once, and the open
	 * animation then starts from that point.
	 */
	public void buttonMenuClicked(View view) {
		if (menuOpen) {
			if (currentOffset == leftDrawerWidth) {
				closeMenu();
			}
		} else if (currentOffset == 0) {
			setLeftDrawerOffset(1);
			openMenu();
		}
		// The keyboard is hidden in every case, even when the tap is ignored.
		hideKeyboard();
	}

	/**
	 * Pushed on top of the current stack. The section and the highlighted button stay as they
	 * were.
	 */
	public void buttonMyAccountClicked(View view) {
		navigateTo(new MyAccountFragment());
		updateNavigationState();
		closeMenu();
	}

	public void buttonNotesClicked(View view) {
		if (currentSection != Section.NOTES) {
			if (AppSettings.hasUserId(this)) {
				showFragment(new NotesFragment(), false);
				currentSection = Section.NOTES;
			} else {
				showFragment(new LoginFragment(), false);
				currentSection = Section.LOGIN;
			}
			updateNavigationState();
		}
		closeMenu();
	}

	/**
	 * The prayer section opens the categories screen and requires a login.
	 */
	public void buttonPrayerClicked(View view) {
		if (currentSection != Section.PRAYER) {
			if (AppSettings.hasUserId(this)) {
				showFragment(new CategoriesFragment(), false);
				currentSection = Section.PRAYER;
			} else {
				showFragment(new LoginFragment(), false);
				currentSection = Section.LOGIN;
			}
			updateNavigationState();
		}
		closeMenu();
	}

	/**
	 * Available from the drawer to logged-in users who are not premium, as set by
	 * updateNavigationState.
	 */
	public void buttonPremiumVersionClicked(View view) {
		showPremiumDialog();
	}

	/**
	 * The current chapter is pushed to history first, so back from this screen can walk to earlier
	 * chapters.
	 */
	public void buttonReadClicked(View view) {
		if (currentSection != Section.READ) {
			pushChapterHistory();
			showFragment(new ChapterFragment(), false);
			currentSection = Section.READ;
			updateNavigationState();
		}
		closeMenu();
	}

	/**
	 * Registration counts as the LOGIN section for highlighting and status bar colour.
	 */
	public void buttonRegisterClicked(View view) {
		showFragment(new RegisterFragment(), false);
		currentSection = Section.LOGIN;
		updateNavigationState();
		closeMenu();
	}

	/**
	 * Pushed on top of the current stack, as are the search, favourites and index screens.
	 */
	public void buttonReportErrorClicked(View view) {
		navigateTo(new ReportErrorFragment());
		updateNavigationState();
		closeMenu();
	}

	public void buttonSearchClicked(View view) {
		navigateTo(new SearchFragment());
	}

	/**
	 * Does nothing until a reader screen has supplied an overlay and panel.
	 */
	public void buttonSettingsClicked(View view) {
		if (settingsOverlay != null) {
			openSettings();
		}
	}

	/**
	 * Also called with null after login and from back navigation to return to the start screen.
	 */
	public void buttonStartClicked(View view) {
		if (currentSection != Section.START) {
			showFragment(new StartFragment(), false);
			currentSection = Section.START;
			updateNavigationState();
		}
		closeMenu();
	}

	/**
	 * Each of these three pushes a deeper screen with its key under a fixed argument name, so back
	 * leads up the path category, subcategory, devotion.
	 */
	public void openCategory(String category) {
		SubcategoriesFragment subcategoriesFragment = new SubcategoriesFragment();
		Bundle arguments = new Bundle();
		arguments.putString("category", category);
		subcategoriesFragment.setArguments(arguments);
		navigateTo(subcategoriesFragment);
	}

	public void openSubcategory(String subcategory) {
		DevotionsFragment devotionsFragment = new DevotionsFragment();
		Bundle arguments = new Bundle();
		arguments.putString("subcategory", subcategory);
		devotionsFragment.setArguments(arguments);
		navigateTo(devotionsFragment);
	}

	public void openDevotion(String devotion) {
		DevotionFragment devotionFragment = new DevotionFragment();
		Bundle arguments = new Bundle();
		arguments.putString("devotion", devotion);
		devotionFragment.setArguments(arguments);
		navigateTo(devotionFragment);
	}

	/**
	 * Shows the message in a titled error dialog with no action on OK.
	 */
	public void showError(final String message) {
		showErrorDialog(message, null);
	}

	/**
	 * menuOpen is set right after the animation is scheduled, while the touch area is enabled only
	 * when the animation ends.
	 */
	public void openMenu() {
		animateLeftDrawer(leftDrawerWidth);
		menuOpen = true;
	}

	/**
	 * Unlike openMenu, the touch area is disabled at once, and the keyboard is hidden.
	 */
	public void closeMenu() {
		animateLeftDrawer(0);
		menuOpen = false;

		hideKeyboard();

		leftDrawerTouchArea.setEnabled(false);
	}

	/**
	 * Reports the drawer's target state, which can be true while it is still sliding open.
	 */
	public boolean isMenuOpen() {
		return menuOpen;
	}

    // Facebook
    private CallbackManager callbackManager;
    /**
     * Blocks a second Google sign-in intent until onActivityResult, which clears the flag for any
     * result.
     */
    private boolean googleLoginInProgress = false;

    /**
     * Results first go to the Facebook callback manager. Request code 14321, the one
     * loginWithGoogle starts with, is read as a Google sign-in result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The flag is cleared before anything else, so even a failed or foreign result allows a
        // new Google attempt.
        googleLoginInProgress = false;

        super.onActivityResult(requestCode, resultCode, data);
        // callbackManager is set in onCreate; the check keeps a result that arrives without it
        // from reaching the Facebook SDK.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 14321) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException on failure. A success hands the account to
                // signInWithGoogle for the server login.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                signInWithGoogle(account);
            } catch (ApiException e) {
                // A cancelled sign-in is only logged. Other failures show the status code's name
                // in the localized error text.
                if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    // canceled - do nothing
                    Log.d("MainActivity", "Google sign in cancelled");
                } else {
                    Log.d("MainActivity", "Google sign in failed with status: " + GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
                    showError(getString(R.string.google_sign_in_error).replace("[ERROR]", GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode())));
                }
            }
        }
    }

    /**
     * Back works in this order. A second press within 500 ms asks to exit. Otherwise an open
     * drawer closes, then open settings close, then popScreen. At a stack root, the start screen
     * asks to exit, other top-level sections go back to start, and a chapter goes back through
     * historyStack.
     */
    @Override
    public void onBackPressed() {
        int exitTimeout = 500;
        long t = new Date().getTime();
        // The exit question appears for a double press even when something else could still close.
        if (t - lastBackPressTime < exitTimeout) {
            showConfirmDialog(null, getString(R.string.exit_question), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        MainActivity.super.onBackPressed();
                    }
                }
            });

        } else {
            // The time is saved only for presses that are not double presses, so a third quick
            // press counts from the second.
            lastBackPressTime = t;


            if (isMenuOpen()) {
                closeMenu();

            } else if (settingsOpen) {
                closeSettings();

            } else {
                // popScreen returns true when it showed the previous screen of the current
                // section.
                if (!popScreen()) {
                    BaseFragment currentFragment = currentScreen();
                    if (currentFragment != null) {
                        if (currentFragment instanceof StartFragment) {
                            showConfirmDialog(null, getString(R.string.exit_question), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        MainActivity.super.onBackPressed();
                                    }
                                }
                            });

                        } else if (currentFragment instanceof IntroductionsFragment ||
                                currentFragment instanceof BookmarksFragment ||
                                currentFragment instanceof NotesFragment ||
                                currentFragment instanceof DictionariesFragment ||
                                currentFragment instanceof LiturgyFragment ||
                                currentFragment instanceof CategoriesFragment ||
                                currentFragment instanceof GospelFragment ||
                                currentFragment instanceof LoginFragment ||
                                currentFragment instanceof RegisterFragment) {

                            // These screens are section roots, so back returns to the start
                            // section.
                            buttonStartClicked(null);

                        } else if (currentFragment instanceof ChapterFragment) {
                            // The current chapter's entry is always popped. If it was reached from
                            // a pericope, back goes to search; otherwise the new top is the
                            // previous chapter.
                            if (historyStack.size() > 0 && historyStack.pop().pericope) {
                                navigateTo(new SearchFragment());

                            } else {
                                Verse verse = peekHistory();
                                if (verse != null) {
                                    testamentIndex = verse.testament;
                                    tomeIndex = verse.tome;
                                    chapterIndex = verse.chapter;
                                    // The indices change without saving, and the new
                                    // ChapterFragment is the only entry on the stack.
                                    showFragment(new ChapterFragment(), false);
                                } else {
                                    // With no history left, back returns to the start screen.
                                    buttonStartClicked(null);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets window flags and the layout, places the drawer, then starts the data path. When the
     * stored data version is below 8, data.zip is extracted first; otherwise the catalog loads
     * directly. Facebook and Google sign-in are set up last, and their callbacks lead to
     * handleLoginResponse.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // set status bar color
        statusBarColor = ContextCompat.getColor(this, R.color.red);
        // The window status bar colour exists only from Lollipop, so older versions skip this
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(statusBarColor);
        }

        // Landscape hides the status bar, and portrait shows it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.main_activity);

        // screen width:
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        // slide zone
        leftDrawerTouchArea = (RelativeLayout) findViewById(R.id.leftMenu);
        // The drawer touch area starts disabled. The open animation enables it and closeMenu
        // disables it.
        leftDrawerTouchArea.setEnabled(false);

        leftMenuOverlay = (RelativeLayout) findViewById(R.id.leftMenuOverlay);
        leftMenuCover = (RelativeLayout) findViewById(R.id.leftMenuCover);

        fragmentContainerCover = findViewById(R.id.fragment_container_cover);
        // Tapping the darkened content while the drawer is open closes it through the menu button
        // logic.
        fragmentContainerCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonMenuClicked(view);
            }
        });

        // The drawer width is a dimension resource in pixels. setLeftDrawerOffset(0) below hides
        // the drawer at that width.
        leftDrawerWidth = getResources().getDimensionPixelSize(R.dimen.left_menu_width);

        buttonStart = (CustomButton) findViewById(R.id.buttonStart);
        buttonIntroductions = (CustomButton) findViewById(R.id.buttonIntroductions);
        buttonRead = (CustomButton) findViewById(R.id.buttonRead);
        buttonPrayer = (CustomButton) findViewById(R.id.buttonPrayer);
        buttonGospel = (CustomButton) findViewById(R.id.buttonGospel);
        buttonBookmarks = (CustomButton) findViewById(R.id.buttonBookmarks);
        buttonNotes = (CustomButton) findViewById(R.id.buttonNotes);
        buttonDictionary = (CustomButton) findViewById(R.id.buttonDictionary);
        buttonLiturgy = (CustomButton) findViewById(R.id.buttonLiturgy);
        buttonStart = (CustomButton) findViewById(R.id.buttonStart);
        buttonPremium = (CustomButton) findViewById(R.id.buttonPremiumVersion);
        buttonAccount = (CustomButton) findViewById(R.id.buttonMyAccount);

        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);

        // Returning false leaves touches on the drawer to its child views.
        leftMenuOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        setLeftDrawerOffset(0);

        // When restored from a previous state the fragments already exist, so only the splash
        // screen is left out; the content, the Facebook callback and the Google client are set up.
        if (findViewById(R.id.fragment_container) != null && savedInstanceState == null) {
            // The splash fragment is added without going on fragmentStack. showStartScreen
            // replaces it once the catalog has loaded.
            SplashFragment splashFragment = new SplashFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, splashFragment);
            transaction.commit();
        }
        // Both branches end in loadContentIndex on a background task, so the catalog is not
        // available when onCreate returns.
        if (AppSettings.getDataVersion(this) < 8) {
            downloadDatabase();
        } else {
            loadContentIndex();
        }
        // Only the saved dotted string is read here, which does not need the catalog.
        loadCurrentChapter();
        updateNavigationState();

        // Facebook
        callbackManager = CallbackManager.Factory.create();
        // The callback manager created here is the one onActivityResult forwards to.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                System.out.println("Facebook login onSuccess");
                // The Facebook access token is passed to the same social login call as Google,
                // with account type "facebook" for logout.
                String accessToken = loginResult.getAccessToken().getToken();
                showWaitIndicator();
                ApiCalls.loginWithSocial(MainActivity.this, "facebook", accessToken, new ApiCalls.ResponseListener() {
                    @Override
                    public void onResult(String result) {
                        hideWaitIndicator();
                        handleLoginResponse(result, null, null, "facebook");
                    }
                });
            }

            @Override
            public void onCancel() {
                System.out.println("Facebook login onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                System.out.println("Facebook login onError");
                String msg = error.getMessage();
                // Network failures, recognised by the message text, show the no-connection string
                // instead of the raw message.
                if (msg.startsWith("net::") || msg.contains("CONNECTION_FAILURE"))
                    msg = getString(R.string.no_connection_error);
                showMessage(getString(R.string.error_title), msg);
            }
        });

        // google
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.google_client_id))
                .build();

        // This client provides the sign-in intent for loginWithGoogle and the sign-out in logout.
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        firebaseAuth = FirebaseAuth.getInstance();
    }

    /**
     * Called from page JavaScript through the "android" interface. Such calls run off the UI
     * thread, so the dialog is opened through runOnUiThread.
     */
    @JavascriptInterface
    public void onGospelPopup(final String gospelName, final String bodyText) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                showGospelDialog(gospelName, bodyText);
            }
        });
    }

    /**
     * Data updates are checked every time the activity comes to the front, once a user is logged
     * in.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkForUpdates();
    }

    /**
     * Pops the current screen and shows the same fragment instance that was under it. At a root it
     * returns false without changing anything, leaving section-level back to onBackPressed.
     */
    public boolean popScreen() {
        hideKeyboard();

        if (fragmentStack.size() > 1) {
            fragmentStack.pop();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragmentStack.peek());
            transaction.commit();
            return true;
        }
        return false;
    }

    /**
     * Looks for the wait view inside the open dialog first, then in the activity layout. The
     * chosen place must contain a view with id wait.
     */
    public void showWaitIndicator() {
        hideKeyboard();
        View waitIndicator;
        if (dialog != null && dialog.isShowing()) {
            waitIndicator = dialog.findViewById(R.id.wait);

        } else {
            waitIndicator = findViewById(R.id.wait);
        }
        waitIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * When an open dialog has no wait view, this returns early and leaves the activity's indicator
     * as it is. A dialog closed during the request leads to the activity's indicator instead.
     */
    public void hideWaitIndicator() {
        View waitIndicator;
        if (dialog != null && dialog.isShowing()) {
            waitIndicator = dialog.findViewById(R.id.wait);
            if (waitIndicator == null) return;

        } else {
            waitIndicator = findViewById(R.id.wait);
        }
        waitIndicator.setVisibility(View.GONE);
    }

    /**
     * Reads the panel width every time, shows the panel and the backdrop, and animates open. The
     * width must be set before setRightPanelOffset divides by it.
     */
    public void openSettings() {
        rightPanelMaxOffset = getResources().getDimensionPixelSize(R.dimen.settings_panel_width);

        settingsPanel.setVisibility(View.VISIBLE);
        settingsOverlay.setVisibility(View.VISIBLE);
        animateRightPanel(rightPanelMaxOffset);
        AppUtils.trackScreen(this, "Settings");
    }

    /**
     * Animates the panel closed; the backdrop is hidden when the animation ends. The underlying
     * screen is reported to tracking again.
     */
    public void closeSettings() {
        animateRightPanel(0);

        if (fragmentStack.size() > 0) {
            AppUtils.trackFragment(this, fragmentStack.peek());
        }
    }

    public BaseFragment currentScreen() {
        if (fragmentStack.size() > 0) {
            return fragmentStack.peek();
        }
        return null;
    }

    public boolean isPremium() {
        return listMode;
    }

    /**
     * Signs out of the social SDK that matches the stored account type, then clears every stored
     * session field. The Bookmarks, Prayer and Gospel sections move to the login screen, while
     * other sections stay. The saved position is reloaded and the drawer and top screen refresh.
     */
    public void logout() {
        String loginMethod = AppSettings.getUserAccountType(this);
        if (loginMethod != null) {

            // A password login has its own account type or none, and matches neither case, so no
            // SDK call is made for it.
            switch (loginMethod) {
                case "facebook":
                    LoginManager.getInstance().logOut();
                    break;
                case "google":
                    googleSignInClient.signOut();
                    break;
            }
        }
        AppSettings.setUserId(this, null);
        AppSettings.setUserToken(this, null);
        AppSettings.setUserAccessToken(this, null);
        AppSettings.setUserLogin(this, null);
        AppSettings.setUserPassword(this, null);
        AppSettings.setUserAccountType(this, null);
        AppSettings.setUserLastLogin(this, null);
        // Only these three sections are replaced by login here. Notes and Dictionary screens stay
        // until the user navigates.
        if (currentSection == Section.BOOKMARKS || currentSection == Section.PRAYER || currentSection == Section.GOSPEL) {
            showFragment(new LoginFragment(), false);
            currentSection = Section.LOGIN;
        }
        // Restores the saved chapter, so a chapterIndex reset by the blocked-content dialog does
        // not carry over.
        loadCurrentChapter();
        updateNavigationState();
        closeMenu();
        if (fragmentStack.size() > 0) {
            fragmentStack.peek().refresh();
        }
    }

    /**
     * Shown when a logged-out user reaches a chapter past the first. The title shows the chapter
     * number from 1, so chapterIndex 2 shows "3". Closing returns to the first chapter, and the
     * login and register buttons close it and open those screens. The social buttons leave it open
     * so handleLoginResponse can close it after a successful login.
     */
    public void showBlockedContentDialog() {
        AppUtils.trackScreen(this, "BlockedContent");
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = factory.inflate(R.layout.blocked_content_dialog, null);

        // background with frame:
        view.findViewById(R.id.dialogBackground).setBackgroundResource(AppSettings.getNightMode(this) ? R.drawable.black_with_red_frame : R.drawable.white_with_red_frame);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setTextColor(ContextCompat.getColor(this, AppSettings.getNightMode(this) ? R.color.white : R.color.blue));

        // The field is replaced before the buttons are wired, since their handlers dismiss
        // whatever the field holds.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Close button:
        ImageView closeButton = (ImageView) view.findViewById(R.id.buttonClose);
        closeButton.setImageResource(AppSettings.getNightMode(this) ? R.drawable.clear_night : R.drawable.clear);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // chapterIndex is reset without saving, and the refreshed screen shows the first
                // chapter.
                chapterIndex = 0;
                if (fragmentStack.size() > 0) {
                    fragmentStack.peek().refresh();
                }
            }
        });

        // Title:
        title.setText(String.format("%s %d", getString(R.string.chapter), chapterIndex + 1)); // display current chapter number

        // Buttons:
        // - Login:
        view.findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            // The dialog closes before the login screen replaces the stack.
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                buttonLoginRegisterClicked(v);
            }
        });

        // - Register:
        view.findViewById(R.id.buttonRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                buttonRegisterClicked(v);
            }
        });

        // - Facebook:
        view.findViewById(R.id.buttonFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open. handleLoginResponse closes it and refreshes the screen on
                // success.
                loginWithFacebook();
            }
        });

        // - Google:
        final View buttonLoginGoogle = view.findViewById(R.id.buttonGoogle);
        // The Google button is enabled again in case it was disabled in the layout, so each new
        // dialog starts clickable.
        buttonLoginGoogle.setEnabled(true);
        buttonLoginGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithGoogle();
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
     * Asks for the email permission. The result comes back through onActivityResult to the
     * callback registered in onCreate.
     */
    public void loginWithFacebook() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
    }

    /**
     * Starts Google sign-in only with a network connection and when no attempt is still waiting. A
     * repeat tap during an attempt is ignored, and no network shows the no-connection error.
     */
    public void loginWithGoogle() {
        if (AppUtils.isNetworkAvailable(this)) {
            if (!googleLoginInProgress) {
                googleLoginInProgress = true;
                Intent signInIntent = googleSignInClient.getSignInIntent();
                // The request code 14321 is the one onActivityResult checks to read the Google
                // result.
                startActivityForResult(signInIntent, 14321);

            } else {
                System.out.println("Ignoring duplicated googleLogin request.");
            }

        } else {
            showError(getString(R.string.no_connection_error));
        }
    }

}
