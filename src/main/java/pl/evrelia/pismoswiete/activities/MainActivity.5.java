package pl.evrelia.pismoswiete.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evrelia.pismoswiete.content.Annotation;
import pl.evrelia.pismoswiete.content.Book;
import pl.evrelia.pismoswiete.content.Verse;
import pl.evrelia.pismoswiete.fragments.BaseFragment;
import pl.evrelia.pismoswiete.fragments.ChapterFragment;
import pl.evrelia.pismoswiete.data.ApiCalls;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.BookmarkStore;
import pl.evrelia.pismoswiete.data.NoteStore;
import pl.evrelia.pismoswiete.views.CustomButton;
import pl.evrelia.pismoswiete.views.CustomWebView;
import pl.pismoswiete.standard.R;

public class MainActivity extends FullscreenActivity {

    private RelativeLayout leftDrawer;
    private RelativeLayout rightPanel;
    private RelativeLayout bottomPanel;
    private RelativeLayout menuPanel;
    private RelativeLayout settingsPanel;
    private ScrollView settingsScrollView;
    
    private Dialog dialog;
    
    private int currentOffset;

    private int bookIndex = 0;
    private int chapterIndex = 0;
    private int chapterIndex2 = 0;
    
    private String currentBookName = null;
    private String currentChapterName = null;
    private String bookmarkToScroll = null;
    
    private String currentGospelName = null;
    private String currentTitle = null;
    
    private Stack<BaseFragment> fragmentStack = new Stack<BaseFragment>();
 
    private boolean isLoading = false;
    private CustomWebView webView;
    
    private CustomButton buttonRead;
    private CustomButton buttonGospel;
    private CustomButton buttonIntroductions;
    
    private boolean isSwipeEnabled;
    private boolean animating;
    private float scrollOffset = 0.0f;
   
    private long lastClickTime = 0;

    private Section currentSection = Section.START;
    int statusBarColor;

    private class HeightAnimation extends Animation {
        private float fromValue;
        private float endOffset;

        public HeightAnimation(float fromValue, float endOffset) {
            this.fromValue = fromValue;
            this.endOffset = endOffset;

            setInterpolator(new DecelerateInterpolator());
            setDuration((long) (Math.abs(endOffset - fromValue) / 2.0F));
        }	

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            float f = fromValue + (endOffset - fromValue) * interpolatedTime;
            setRightPanelOffset((int)f);
        }
    }

    private class LeftDrawerAnimation extends Animation {
        private float fromValue;
        private float endOffset;

        public LeftDrawerAnimation(float fromValue, float endOffset) {
            this.fromValue = fromValue;
            this.endOffset = endOffset;

            setInterpolator(new DecelerateInterpolator());
            setDuration((long) (Math.abs(endOffset - fromValue) / 2.0F));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            float f = fromValue + (endOffset - fromValue) * interpolatedTime;
            setLeftDrawerOffset((int) f);
        }
    }

    private enum Section {
        START, INTRODUCTIONS, READ, PRAYER, GOSPEL, BOOKMARKS, NOTES, DICTIONARY, LITURGY, LOGIN, PREMIUM
    }
    
    public void showAlertDialog(String title, String msg, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    public void handleLoginResponse(String response, String login, String password, String accountType) {
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("user_id") && jsonObject.has("token")) {
                    AppSettings.setUserId(MainActivity.this, jsonObject.getString("user_id"));
                    AppSettings.setUserToken(MainActivity.this, jsonObject.getString("token"));
                    
                    if (jsonObject.has("accessToken")) {
                        AppSettings.setUserAccessToken(MainActivity.this, jsonObject.getString("accessToken"));
                    }
                    
                    AppSettings.setUserLogin(MainActivity.this, login);
                    AppSettings.setUserPassword(MainActivity.this, password);
                    AppSettings.setUserAccountType(MainActivity.this, accountType);
                    AppSettings.setUserLastLogin(MainActivity.this, new Date());
                    
                    loadVersion();
                    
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
            }
        }
    }

    public void removeBookmark(Verse verse, final View buttonBookmark, final String position, final ApiCalls.ResponseListener responseListener) {

        if (verse.id != 0) {

            showWaitIndicator();
            
            ApiCalls.removeBookmark(this, verse.id, new ApiCalls.ResponseListener() {
                @Override
                public void onResult(String response) {

                    hideWaitIndicator();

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
                        } catch (JSONException e) {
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
            BookmarkStore.removeBookmark(MainActivity.this, verse);
            webView.loadUrl("javascript:deleteBookmark(" + position + ")");
            if (buttonBookmark != null) {
                buttonBookmark.setSelected(false);
            }
            dialog.dismiss();
        }
    }

    public void openBookmark(Verse verse, boolean swipeEnabled) {
        bookIndex = verse.testament;
        chapterIndex = verse.tome;
        chapterIndex2 = verse.chapter;
        currentBookName = verse.verse;
        currentTitle = verse.text;
        if (swipeEnabled) {
            if (verse.verse != null && verse.verse.length() > 0 && Integer.parseInt(verse.verse) > 0) {
                bookmarkToScroll = verse.verse;
            }
        }

        isSwipeEnabled = swipeEnabled;
        animating = verse.pericope;

        saveVersion();
        pushHistory(verse.pericope);

        showFragment(new ChapterFragment(), false);
        currentSection = Section.READ;
        updateNavigationState();
    }
    
    public void removeNote(Annotation annotation, final String position, final ApiCalls.ResponseListener responseListener) {  
        if (annotation.id != 0) {

            showWaitIndicator();
            
            ApiCalls.removeNote(this, annotation.id, new ApiCalls.ResponseListener() {
                @Override
                public void onResult(String response) {

                    hideWaitIndicator();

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
                        } catch (JSONException e) {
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
            webView.loadUrl("javascript:deleteNote(" + position + ")");
            dialog.dismiss();
        }
    }

    public void setUpReader(final CustomWebView webView, final TextView titleView, final RelativeLayout navigationLayout, RelativeLayout reference) {
        this.webView = webView;
        this.webView.setBackgroundColor(AppSettings.getNightMode(this) ? Color.BLACK : Color.WHITE);
        this.webView.setGestureDetector(new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                // Horizontal swipes move to the neighbouring chapter
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (e1 != null && e2 != null && e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1) {
                        try {

                            float dY = Math.abs(e1.getY() - e2.getY());

                            if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800 && dY < 100) {
                                System.out.println("SWIPE LEFT");

                                Book[] books = AppUtils.catalog.getTestaments()[bookIndex].getBooks();
                                if (books.length > chapterIndex) {
                                    Book book = books[chapterIndex];

                                    if (chapterIndex2 + 1 < book.getChapters().length) {
                                        loadChapter(webView, titleView, navigationLayout, chapterIndex2 + 1);
                                        webView.scrollTo(0, 0);
                                    }
                                }
                                return true;
                            } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800 && dY < 100) {
                                System.out.println("SWIPE RIGHT");
                                if (chapterIndex2 > 0) {
                                    loadChapter(webView, titleView, navigationLayout, chapterIndex2 - 1);
                                    webView.scrollTo(0, 0);
                                }
                                return true;
                            } else if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 800 && webView.getScrollY() >= webView.getScale() * (webView.getContentHeight() - webView.getHeight())) {
                                return false;
                            }
                            if (e2.getY() - e1.getY() > 100) {
                                Math.abs(velocityY);
                            }
                        } catch (Exception e) {
                        }
                    }
                    return false;
                }
            }
        ));

        this.menuPanel = reference;
        this.settingsPanel = (RelativeLayout) reference.findViewById(R.id.layoutSettingsPanel);
        this.settingsScrollView = (ScrollView) reference.findViewById(R.id.settingsScrollView);
        updatePreferenceTextColors();

        updateFontFaceButtons();
        updateFontSizeButtons();

        if (animating) {
            currentGospelName = currentBookName;
        } else {
            currentChapterName = currentBookName;
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                if (bookmarkToScroll != null) {
                    webView.loadUrl("javascript:scrollTo(\"bookmark-" + bookmarkToScroll + "\")");
                    bookmarkToScroll = null;
                } else if (currentChapterName != null) {
                    webView.loadUrl("javascript:scrollTo(\"note-" + currentChapterName + "\")");
                    currentChapterName = null;
                } else if (currentGospelName != null) {
                    if (currentTitle != null) {
                        webView.loadUrl("javascript:scrollToPericope(\"" + currentTitle + "\")");
                    } else if (currentGospelName.length() > 0) {
                        webView.loadUrl("javascript:scrollToVerse(\"" + currentGospelName + "\")");
                    }
                    currentGospelName = null;
                    currentTitle = null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println("PRESSED ON LINK " + url);

                String postfix = url.substring(url.lastIndexOf("/") + 1);
                if (postfix.equals("prev-chapter")) {
                    loadChapter(webView, titleView, navigationLayout, chapterIndex2 - 1);
                    webView.scrollTo(0, 0);
                    return true;
                } else if (postfix.equals("next-chapter")) {
                    loadChapter(webView, titleView, navigationLayout, chapterIndex2 + 1);
                    webView.scrollTo(0, 0);
                    return true;
                } else if (postfix.equals("toggle-bookmark")) {
                    List<Verse> bookmarks = BookmarkStore.getBookmarks(MainActivity.this);
                    Verse verse = new Verse(bookIndex, chapterIndex, chapterIndex2, "0");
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
                    if (dialog != null && dialog.isShowing()) {
                        System.out.println("PRESSED LINK IGNORING " + url);
                        webView.loadUrl("javascript:clearVerseSelection()");
                        return true;
                    }

                    String position = postfix.replace("verse-", "");
                    System.out.println("XXX A");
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

                showInfoDialog(postfix);
                return true;
            }
        });

        settingsPanel.findViewById(R.id.buttonFontFaceSerif).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.setFontFace(MainActivity.this, 0);
                updateFontFaceButtons();
                loadChapter(webView, titleView, navigationLayout, chapterIndex2);
            }
        });

        settingsPanel.findViewById(R.id.buttonFontFaceSans).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.setFontFace(MainActivity.this, 1);
                updateFontFaceButtons();
                loadChapter(webView, titleView, navigationLayout, chapterIndex2);
            }
        });

        settingsPanel.findViewById(R.id.buttonFontSizeDown).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int currentSize = AppSettings.getFontSize(MainActivity.this) - 1;
                if (currentSize < 1) {
                    currentSize = 1;
                }
                AppSettings.setFontSize(MainActivity.this, currentSize);
                updateFontSizeButtons();
                loadChapter(webView, titleView, navigationLayout, chapterIndex2);
            }
        });

        settingsPanel.findViewById(R.id.buttonFontSizeUp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int currentSize = AppSettings.getFontSize(MainActivity.this) + 1;
                if (currentSize > 13) {
                    currentSize = 13;
                }
                AppSettings.setFontSize(MainActivity.this, currentSize);
                updateFontSizeButtons();
                loadChapter(webView, titleView, navigationLayout, chapterIndex2);
            }
        });

        updateLineHeightButtons();
        settingsPanel.findViewById(R.id.buttonLineHeight2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.setLineHeight(MainActivity.this, 5);
                updateLineHeightButtons();
                loadChapter(webView, titleView, navigationLayout, chapterIndex2);
            }
        });

        settingsPanel.findViewById(R.id.buttonLineHeight3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.setLineHeight(MainActivity.this, 3);
                updateLineHeightButtons();
                loadChapter(webView, titleView, navigationLayout, chapterIndex2);
            }
        });

        settingsPanel.findViewById(R.id.buttonLineHeight4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.setLineHeight(MainActivity.this, 1);
                updateLineHeightButtons();
                loadChapter(webView, titleView, navigationLayout, chapterIndex2);
            }
        });

        updateTextAlignButtons();
        settingsPanel.findViewById(R.id.buttonTextAlignLeft).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.setTextAlign(MainActivity.this, 0);
                updateTextAlignButtons();
                loadChapter(webView, titleView, navigationLayout, chapterIndex2);
            }
        });

        settingsPanel.findViewById(R.id.buttonTextAlignJustify).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.setTextAlign(MainActivity.this, 1);
                updateTextAlignButtons();
                loadChapter(webView, titleView, navigationLayout, chapterIndex2);
            }
        });

        final ImageView checkNotes = (ImageView) settingsPanel.findViewById(R.id.checkboxShowNotes);
        checkNotes.setSelected(AppSettings.getShowNotes(this));
        checkNotes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkNotes.setSelected(!checkNotes.isSelected());
                AppSettings.setShowNotes(MainActivity.this, checkNotes.isSelected());
                loadChapter(webView, titleView, navigationLayout, chapterIndex2);
            }
        });
        
        final ImageView checkBookmarks = (ImageView) settingsPanel.findViewById(R.id.checkboxShowBookmarks);
        checkBookmarks.setSelected(AppSettings.getShowBookmarks(this));
        checkBookmarks.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkBookmarks.setSelected(!checkBookmarks.isSelected());
                AppSettings.setShowBookmarks(MainActivity.this, checkBookmarks.isSelected());
                loadChapter(webView, titleView, navigationLayout, chapterIndex2);
            }
        });

        final ImageView checkDictionaries = (ImageView) settingsPanel.findViewById(R.id.checkboxShowDictionaries);
        checkDictionaries.setSelected(AppSettings.getShowDictionaries(this));
        checkDictionaries.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkDictionaries.setSelected(!checkDictionaries.isSelected());
                AppSettings.setShowDictionaries(MainActivity.this, checkDictionaries.isSelected());
                loadChapter(webView, titleView, navigationLayout, chapterIndex2);
            }
        });
        
        final ImageView checkDefinitions = (ImageView) settingsPanel.findViewById(R.id.checkboxShowDefinitions);
        checkDefinitions.setSelected(AppSettings.getShowDefinitions(this));
        checkDefinitions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkDefinitions.setSelected(!checkDefinitions.isSelected());
                AppSettings.setShowDefinitions(MainActivity.this, checkDefinitions.isSelected());
                loadChapter(webView, titleView, navigationLayout, chapterIndex2);
            }
        });
     
        final ImageView checkComments = (ImageView) settingsPanel.findViewById(R.id.checkboxShowComments);
        checkComments.setSelected(AppSettings.getShowComments(this));
        checkComments.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkComments.setSelected(!checkComments.isSelected());
                AppSettings.setShowComments(MainActivity.this, checkComments.isSelected());
                loadChapter(webView, titleView, navigationLayout, chapterIndex2);
            }
        });
        
        final ImageView checkNight = (ImageView) settingsPanel.findViewById(R.id.checkboxNightMode);
        checkNight.setSelected(AppSettings.getNightMode(this));
        checkNight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkNight.setSelected(!checkNight.isSelected());
                AppSettings.setNightMode(MainActivity.this, checkNight.isSelected());
                updatePreferenceTextColors();
                if (fragmentStack.size() > 0) {
                    fragmentStack.peek().refresh();
                }
                loadChapter(webView, titleView, navigationLayout, chapterIndex2);
            }
        });

        updateVersionName();
        
        loadChapter(webView, titleView, navigationLayout, chapterIndex2);
    }

}
