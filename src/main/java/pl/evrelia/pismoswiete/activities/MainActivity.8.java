package pl.evrelia.pismoswiete.activities;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import java.util.Arrays;
import java.util.Date;
import java.util.Stack;

import pl.evrelia.pismoswiete.content.Verse;
import pl.evrelia.pismoswiete.fragments.BaseFragment;
import pl.evrelia.pismoswiete.fragments.BookmarksFragment;
import pl.evrelia.pismoswiete.fragments.CategoriesFragment;
import pl.evrelia.pismoswiete.fragments.ChapterFragment;
import pl.evrelia.pismoswiete.fragments.DictionariesFragment;
import pl.evrelia.pismoswiete.fragments.GospelFragment;
import pl.evrelia.pismoswiete.fragments.IntroductionsFragment;
import pl.evrelia.pismoswiete.fragments.LiturgyFragment;
import pl.evrelia.pismoswiete.fragments.LoginFragment;
import pl.evrelia.pismoswiete.fragments.NotesFragment;
import pl.evrelia.pismoswiete.fragments.RegisterFragment;
import pl.evrelia.pismoswiete.fragments.SearchFragment;
import pl.evrelia.pismoswiete.fragments.SplashFragment;
import pl.evrelia.pismoswiete.fragments.StartFragment;
import pl.evrelia.pismoswiete.data.ApiCalls;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.views.CustomButton;
import pl.evrelia.pismoswiete.views.CustomWebView;
import pl.pismoswiete.standard.R;

public class MainActivity extends FullscreenActivity {

    // components
    private RelativeLayout leftDrawerTouchArea;
    private RelativeLayout alignPanel;
    private RelativeLayout checkboxPanel;
    private RelativeLayout menuPanel;
    private RelativeLayout settingsPanel;
    private RelativeLayout bottomPanel;
    private CustomWebView webView;
    private View fragmentContainerCover;
    private Dialog dialog;

    private boolean isSwipeEnabled;
    private boolean animating;
    private int currentOffset;
    private int lastIndex;
    private int rightPanelMaxOffset;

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

    // data
    private int bookIndex = 0;
    private int chapterIndex = 0;
    private int chapterIndex2 = 0;
    private String currentBookName = null;
    private String currentChapterName = null;
    private String bookmarkToScroll = null;
    private String currentGospelName = null;
    private String currentTitle = null;
    private boolean listMode = false;
    /**
     * The top of the stack is the screen currently shown; popScreen never drops below one entry.
     */
    private Stack<BaseFragment> fragmentStack = new Stack<BaseFragment>();
    /**
     * Reading positions used by back navigation from a chapter.
     */
    private Stack<Verse> historyStack = new Stack<Verse>();
    private boolean isLoading = false;

    private enum Section { START, INTRODUCTIONS, READ, PRAYER, GOSPEL, BOOKMARKS, NOTES, DICTIONARY, LITURGY, LOGIN, PREMIUM }
    private Section currentSection = Section.START;
    private FirebaseAuth firebaseAuth;

    // Facebook
    private CallbackManager callbackManager;

    // google
    private GoogleSignInClient googleSignInClient;
    private boolean googleLoginInProgress = false;

    // other
    private long lastBackPressTime = 0;
    int statusBarColor;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Cleared for any result, including cancel and failure, so loginWithGoogle can start a new
        // sign-in afterwards.
        googleLoginInProgress = false;

        super.onActivityResult(requestCode, resultCode, data);
        // callbackManager is null when onCreate returned early on a restored state, hence the
        // check before forwarding the result to the Facebook SDK.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // Must match the request code passed to startActivityForResult in loginWithGoogle.
        if (requestCode == 14321) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                signInWithGoogle(account);
            } catch (ApiException e) {
                // A user cancel is only logged and shows no error.
                if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    // canceled - do nothing
                    Log.d("MainActivity", "Google sign in cancelled");
                } else {
                    Log.d("MainActivity", "Google sign in failed with status: " + GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
                    // The localized message holds an "[ERROR]" placeholder that receives the
                    // status code name.
                    showError(getString(R.string.google_sign_in_error).replace("[ERROR]", GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode())));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Two back presses within 500 ms ask to exit straight away. Any slower press only records
        // its time and goes on to normal back handling.
        int exitTimeout = 500;
        long t = new Date().getTime();
        if (t - lastBackPressTime < exitTimeout) {
            showConfirmDialog(null, getString(R.string.exit_question), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Called from the anonymous listener, so it reaches the superclass handler
                        // and finishes the activity, skipping this override.
                        MainActivity.super.onBackPressed();
                    }
                }
            });

        } else {
            lastBackPressTime = t;


            if (isMenuOpen()) {
                closeMenu();

            } else if (isLoading) {
                closeLeftMenu();

            } else {
                // popScreen returns false when one fragment or none is left. The top fragment then
                // decides: Start asks to exit, the list screens go back to Start, and a chapter
                // goes back through the reading history.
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

                            buttonStartClicked(null);

                        } else if (currentFragment instanceof ChapterFragment) {
                            // The history entry is popped as part of the test, whether or not it
                            // is a pericope; the size check comes first so an empty stack is never
                            // popped.
                            if (historyStack.size() > 0 && historyStack.pop().pericope) {
                                navigateTo(new SearchFragment());

                            } else {
                                // After the pop above this reads the entry beneath it, the
                                // previous reading position.
                                Verse verse = peekHistory();
                                if (verse != null) {
                                    bookIndex = verse.testament;
                                    chapterIndex = verse.tome;
                                    chapterIndex2 = verse.chapter;
                                    openBookmark(new ChapterFragment(), false);
                                } else {
                                    buttonStartClicked(null);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // set status bar color
        statusBarColor = ContextCompat.getColor(this, R.color.red);
        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(statusBarColor);
        }

        // Landscape hides the status bar; portrait keeps it.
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
        leftDrawerTouchArea.setEnabled(false);

        alignPanel = (RelativeLayout) findViewById(R.id.leftMenuOverlay);
        checkboxPanel = (RelativeLayout) findViewById(R.id.leftMenuCover);

        fragmentContainerCover = (View) findViewById(R.id.fragment_container_cover);
        // Tapping the cover over the content acts like the menu button.
        fragmentContainerCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonMenuClicked(view);
            }
        });

        // Left menu width in pixels.
        lastIndex = getResources().getDimensionPixelSize(R.dimen.left_menu_width);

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

        bottomPanel = (RelativeLayout) findViewById(R.id.rootLayout);

        // Returning false leaves the touch unconsumed, so it reaches views beneath.
        alignPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // The drawer starts fully closed.
        setLeftDrawerOffset(0);

        if (findViewById(R.id.fragment_container) != null) {
            // When restored from a previous state the fragments already exist.
            if (savedInstanceState != null) {
                // When restored from saved state onCreate stops here, so database loading, the
                // Facebook callback and the Google client are not set up, and callbackManager and
                // googleSignInClient stay null.
                return;
            }
            // Fresh start shows the splash screen. It is added directly to the container;
            // fragmentStack is not touched here.
            SplashFragment splashFragment = new SplashFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, splashFragment);
            transaction.commit();
        }
        // Stored data below version 8 is downloaded again; otherwise the existing content index is
        // loaded.
        if (AppSettings.getDataVersion(this) < 8) {
            downloadDatabase();
        } else {
            loadContentIndex();
        }
        loadVersion();
        updateNavigationState();

        // Facebook
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                System.out.println("Facebook login onSuccess");
                String userId = loginResult.getAccessToken().d();
                // The indicator stays up until the social login response arrives.
                showWaitIndicator();
                ApiCalls.loginWithSocial(MainActivity.this, "facebook", userId, new ApiCalls.ResponseListener() {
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
                // Network failures reported by the SDK are replaced with the localized
                // no-connection message.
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

        googleSignInClient = GoogleSignIn.getClient(this, gso);
        firebaseAuth = FirebaseAuth.getInstance();
    }

    /**
     * WebView calls JavascriptInterface methods on a background thread, so the dialog is shown via
     * runOnUiThread.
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

    @Override
    protected void onResume() {
        super.onResume();
        // Checks for updates on every resume, not only at startup.
        checkForUpdates();
    }

    /**
     * Keeps at least one fragment on the stack. Pops the top and shows the new top. Returns true
     * only if it navigated.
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

    public void showWaitIndicator() {
        hideKeyboard();
        View waitIndicator;
        // While a dialog is showing, its own wait view is used instead of the one in the activity
        // layout.
        if (dialog != null && dialog.isShowing()) {
            waitIndicator = (View) dialog.findViewById(R.id.wait);

        } else {
            waitIndicator = (View) findViewById(R.id.wait);
        }
        waitIndicator.setVisibility(View.VISIBLE);
    }

    public void hideWaitIndicator() {
        View waitIndicator;
        if (dialog != null && dialog.isShowing()) {
            waitIndicator = (View) dialog.findViewById(R.id.wait);
            // The dialog layout may have no wait view; only this branch tolerates a missing one.
            if (waitIndicator == null) return;

        } else {
            waitIndicator = (View) findViewById(R.id.wait);
        }
        waitIndicator.setVisibility(View.GONE);
    }

    public void openSettings() {
        // Re-read on each opening; it is the target offset of the slide-in animation.
        rightPanelMaxOffset = getResources().getDimensionPixelSize(R.dimen.settings_panel_width);

        settingsPanel.setVisibility(View.VISIBLE);
        animateRightPanel(rightPanelMaxOffset);
        AppUtils.trackScreen(this, "Settings");
    }

    /**
     * Slides the panel back to offset 0 and reports the current top fragment to tracking again.
     */
    public void closeLeftMenu() {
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
     * Signs out of the provider named by the stored account type. Any other or missing type only
     * clears the local credentials below.
     */
    public void logout() {
        String loginMethod = AppSettings.getUserAccountType(this);
        if (loginMethod != null) {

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
        AppSettings.setUserLastLogin(this, (Date) null);
        // These sections are left for the login screen once the user is logged out.
        if (currentSection == Section.BOOKMARKS || currentSection == Section.PRAYER || currentSection == Section.GOSPEL) {
            openBookmark(new LoginFragment(), false);
            currentSection = Section.LOGIN;
        }
        loadVersion();
        updateNavigationState();
        closeMenu();
        if (fragmentStack.size() > 0) {
            // Refreshes the top fragment so it reflects the logged-out state.
            fragmentStack.peek().refresh();
        }
    }

    public void showBlockedContentDialog() {
        AppUtils.trackScreen(this, "BlockedContent");
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = factory.inflate(R.layout.blocked_content_dialog, null);

        // background with frame:
        View container = view.findViewById(R.id.dialogBackground);
        container.setBackgroundResource(AppSettings.getNightMode(this) ? R.drawable.black_with_red_frame : R.drawable.white_with_red_frame);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setTextColor(ContextCompat.getColor(this, AppSettings.getNightMode(this) ? R.color.white : R.color.blue));

        // Stored in the field so the wait indicator methods can find the dialog while it is
        // showing.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Close button:
        ImageView closeButton = (ImageView) view.findViewById(R.id.buttonClose);
        closeButton.setImageResource(AppSettings.getNightMode(this) ? R.drawable.clear_night : R.drawable.clear);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Closing the dialog resets to the first chapter (index 0) and refreshes the
                // current screen.
                chapterIndex2 = 0;
                if (fragmentStack.size() > 0) {
                    BaseFragment currentFragment = fragmentStack.peek();
                    currentFragment.refresh();
                }
            }
        });

        // Title:
        title.setText(String.format("%s %d", getString(R.string.chapter), chapterIndex2 + 1)); // display current chapter number

        // Buttons:
        // - Login:
        view.findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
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
                loginWithFacebook();
            }
        });

        // - Google:
        final View buttonLoginGoogle = view.findViewById(R.id.buttonGoogle);
        // Re-enabled each time the dialog is built.
        buttonLoginGoogle.setEnabled(true);
        buttonLoginGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithGoogle();
            }
        });

        // Runs on every dismiss, including those from the login and register buttons, and
        // re-tracks the top fragment.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (fragmentStack.size() > 0) {
                    BaseFragment currentFragment = fragmentStack.peek();
                    AppUtils.trackFragment(MainActivity.this, currentFragment);
                }
            }
        });
        dialog.show();
    }

    public void loginWithFacebook() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
    }

    public void loginWithGoogle() {
        if (AppUtils.isNetworkAvailable(this)) {
            // Prevents a second sign-in activity from being launched while one is pending. The
            // flag is cleared in onActivityResult.
            if (!googleLoginInProgress) {
                googleLoginInProgress = true;
                Intent signInIntent = googleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, 14321);

            } else {
                System.out.println("Ignoring duplicated googleLogin request.");
            }

        } else {
            showError(getString(R.string.no_connection_error));
        }
    }

    /**
     * Animates the right panel offset from one pixel value to another. Duration is half the
     * distance in milliseconds, for example 0 to 300 px gives 150 ms.
     */
    private class HeightAnimation extends Animation {
        private float fromValue;
        private float endOffset;

        public HeightAnimation(float from, float to) {
            fromValue = from;
            endOffset = to;
            setInterpolator(new DecelerateInterpolator());
            setDuration((long) (Math.abs(endOffset - fromValue) / 2));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Linear blend over the decelerated time; the cast to int truncates, so the last frame
            // lands exactly on the target.
            float offset = fromValue + (endOffset - fromValue) * interpolatedTime;
            setRightPanelOffset((int) offset);
        }
    }

    /**
     * Same timing rule as HeightAnimation, but drives the left drawer offset.
     */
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
}
