package pl.evrelia.pismoswiete.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import pl.evrelia.pismoswiete.content.Devotion;
import pl.evrelia.pismoswiete.content.Introduction;
import pl.evrelia.pismoswiete.fragments.TomesFragment;
import pl.evrelia.pismoswiete.fragments.DictionaryFragment;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.views.CustomButton;
import pl.evrelia.pismoswiete.views.CustomWebView;
import pl.pismoswiete.standard.R;

public class MainActivity extends FullscreenActivity {

    /**
     * Wires the settings panel to re-render a title and content string after each change. Every
     * button handler stores the new setting first and renders second, so the render always reads
     * the updated value. setOnClickListener replaces any earlier listener, so after several calls
     * to any applySettingsPanel overload the panel re-renders only the content passed in the last
     * call.
     */
    public void applySettingsPanel(final CustomWebView webView,
                                    final TextView titleView, final RelativeLayout layout,
                                    RelativeLayout menuPanel, final String title, final String content) {
        this.webView = webView;
        // The background is set from the stored night-mode setting here, and again whenever night
        // mode is toggled, so the two always match.
        this.webView.setBackgroundColor(AppSettings.getNightMode(this) ? Color.BLACK : Color.WHITE);
        this.menuPanel = menuPanel;
        // Both views are looked up inside the given menuPanel, so that panel must contain these
        // ids; if it does not, findViewById returns null and the calls below throw.
        settingsPanel = (RelativeLayout) menuPanel.findViewById(R.id.layoutSettingsPanel);
        settingsScrollView = (ScrollView) menuPanel.findViewById(R.id.settingsScrollView);
        updatePreferenceTextColors();
        updateFontFaceButtons();
        updateFontSizeButtons();

        webView.getSettings().setJavaScriptEnabled(true);
        // Installing a WebViewClient, even an empty one, keeps link navigation inside this WebView
        // rather than handing URLs to an external browser.
        webView.setWebViewClient(new WebViewClient() {

            });

        settingsPanel.findViewById(R.id.buttonFontFaceSerif).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Font face is stored as 0 for serif and 1 for sans, matching the two button ids.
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
        settingsPanel.findViewById(R.id.buttonFontSizeDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One step down with a floor of 1. At 1 the stored value stays 1, but the content
                // is still re-rendered.
                int value = AppSettings.getFontSize(MainActivity.this) - 1;
                if (value < 1) {
                    value = 1;
                }
                AppSettings.setFontSize(MainActivity.this, value);
                updateFontSizeButtons();
                showIntroduction(webView, titleView, layout, title, content);
            }
        });
        settingsPanel.findViewById(R.id.buttonFontSizeUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One step up with a ceiling of 13. At 13 the stored value stays 13, so the size
                // range is always 1 to 13.
                int value = AppSettings.getFontSize(MainActivity.this) + 1;
                if (value > 13) {
                    value = 13;
                }
                AppSettings.setFontSize(MainActivity.this, value);
                updateFontSizeButtons();
                showIntroduction(webView, titleView, layout, title, content);
            }
        });
        updateLineHeightButtons();
        settingsPanel.findViewById(R.id.buttonLineHeight2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored value is 5, not the 2 in the id; ids 2, 3 and 4 store 5, 3 and 1.
                // Change an id and its value only together with the code that reads line height.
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
                // Text alignment is stored as 0 for left and 1 for justify.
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
        final ImageView checkboxShowNotes = (ImageView) settingsPanel.findViewById(R.id.checkboxShowNotes);
        // Each checkbox starts from the stored setting, and its selected state is the only on/off
        // display.
        checkboxShowNotes.setSelected(AppSettings.getShowNotes(this));
        checkboxShowNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is flipped first and its new state is then persisted, so the stored
                // value always equals what the checkbox shows. These toggles do not re-render;
                // only night mode does.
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
                // Night mode must refresh three things in order: the panel text colours, the
                // WebView background and the content render. Skipping one leaves that part in the
                // old colour scheme.
                checkboxNightMode.setSelected(!checkboxNightMode.isSelected());
                AppSettings.setNightMode(MainActivity.this, checkboxNightMode.isSelected());
                updatePreferenceTextColors();
                webView.setBackgroundColor(AppSettings.getNightMode(MainActivity.this) ? Color.BLACK : Color.WHITE);
                showIntroduction(webView, titleView, layout, title, content);
            }
        });
        updateVersionName();
        // Initial render, after every listener is in place.
        showIntroduction(webView, titleView, layout, title, content);
    }

    /**
     * Same wiring as the title and content overload, but every change re-renders the given
     * devotion through showEntry. Keep the three overloads in step when adding a setting.
     */
    public void applySettingsPanel(final CustomWebView webView,
                                   final TextView titleView, final RelativeLayout layout,
                                   RelativeLayout menuPanel, final Devotion devotion) {
        this.webView = webView;
        this.webView.setBackgroundColor(AppSettings.getNightMode(this) ? Color.BLACK : Color.WHITE);
        this.menuPanel = menuPanel;
        settingsPanel = (RelativeLayout) menuPanel.findViewById(R.id.layoutSettingsPanel);
        settingsScrollView = (ScrollView) menuPanel.findViewById(R.id.settingsScrollView);
        updatePreferenceTextColors();
        updateFontFaceButtons();
        updateFontSizeButtons();

        // JavaScript is enabled on every call, whichever overload runs.
        webView.getSettings().setJavaScriptEnabled(true);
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
        settingsPanel.findViewById(R.id.buttonFontSizeDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Floor of 1, as in the other overloads.
                int value = AppSettings.getFontSize(MainActivity.this) - 1;
                if (value < 1) {
                    value = 1;
                }
                AppSettings.setFontSize(MainActivity.this, value);
                updateFontSizeButtons();
                showEntry(webView, titleView, layout, devotion);
            }
        });
        settingsPanel.findViewById(R.id.buttonFontSizeUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ceiling of 13, as in the other overloads.
                int value = AppSettings.getFontSize(MainActivity.this) + 1;
                if (value > 13) {
                    value = 13;
                }
                AppSettings.setFontSize(MainActivity.this, value);
                updateFontSizeButtons();
                showEntry(webView, titleView, layout, devotion);
            }
        });
        updateLineHeightButtons();
        settingsPanel.findViewById(R.id.buttonLineHeight2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same id-to-value mapping as in the other overloads: 2 stores 5, 3 stores 3, 4
                // stores 1.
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
                // Flip first, then persist, so the stored night-mode value equals the checkbox
                // state when the colours and the background are read back below.
                checkboxNightMode.setSelected(!checkboxNightMode.isSelected());
                AppSettings.setNightMode(MainActivity.this, checkboxNightMode.isSelected());
                updatePreferenceTextColors();
                webView.setBackgroundColor(AppSettings.getNightMode(MainActivity.this) ? Color.BLACK : Color.WHITE);
                showEntry(webView, titleView, layout, devotion);
            }
        });
        updateVersionName();
        // Initial render of the devotion once all listeners are wired.
        showEntry(webView, titleView, layout, devotion);
    }

    /**
     * Same wiring again, re-rendering the given introduction through showContent after each
     * change.
     */
    public void applySettingsPanel(final CustomWebView webView,
                                    final TextView titleView, final RelativeLayout layout,
                                    RelativeLayout menuPanel, final Introduction introduction) {
        this.webView = webView;
        this.webView.setBackgroundColor(AppSettings.getNightMode(this) ? Color.BLACK : Color.WHITE);
        this.menuPanel = menuPanel;
        settingsPanel = (RelativeLayout) menuPanel.findViewById(R.id.layoutSettingsPanel);
        settingsScrollView = (ScrollView) menuPanel.findViewById(R.id.settingsScrollView);
        updatePreferenceTextColors();
        updateFontFaceButtons();
        updateFontSizeButtons();

        webView.getSettings().setJavaScriptEnabled(true);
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
        settingsPanel.findViewById(R.id.buttonFontSizeDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Floor of 1, as in the other overloads.
                int value = AppSettings.getFontSize(MainActivity.this) - 1;
                if (value < 1) {
                    value = 1;
                }
                AppSettings.setFontSize(MainActivity.this, value);
                updateFontSizeButtons();
                showContent(webView, titleView, layout, introduction);
            }
        });
        settingsPanel.findViewById(R.id.buttonFontSizeUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ceiling of 13, as in the other overloads.
                int value = AppSettings.getFontSize(MainActivity.this) + 1;
                if (value > 13) {
                    value = 13;
                }
                AppSettings.setFontSize(MainActivity.this, value);
                updateFontSizeButtons();
                showContent(webView, titleView, layout, introduction);
            }
        });
        updateLineHeightButtons();
        settingsPanel.findViewById(R.id.buttonLineHeight2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same id-to-value mapping: 2 stores 5, 3 stores 3, 4 stores 1.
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
                // Flip first, then persist, so the colours and background below follow the new
                // state.
                checkboxNightMode.setSelected(!checkboxNightMode.isSelected());
                AppSettings.setNightMode(MainActivity.this, checkboxNightMode.isSelected());
                updatePreferenceTextColors();
                webView.setBackgroundColor(AppSettings.getNightMode(MainActivity.this) ? Color.BLACK : Color.WHITE);
                showContent(webView, titleView, layout, introduction);
            }
        });
        updateVersionName();
        // Initial render of the introduction once all listeners are wired.
        showContent(webView, titleView, layout, introduction);
    }

    /**
     * Opens the tomes screen at the given tome index. The index is passed to TomesFragment
     * unchanged, with no range check here.
     */
    public void openPage(int tomeIndex) {
        navigateTo (TomesFragment.newInstance(tomeIndex));
    }

    public void showDictionary(String dictionary) {
        // The keyboard is hidden before navigating, so it does not stay open over the new
        // fragment.
        hideKeyboard();
        DictionaryFragment fragment = new DictionaryFragment();
        Bundle bundle = new Bundle();
        // The argument key "dictionary" must match the key DictionaryFragment reads; a null
        // dictionary is stored as null without error.
        bundle.putString("dictionary", dictionary);
        fragment.setArguments(bundle);
        navigateTo(fragment);
    }

    public void showMessage(String title, String message) {
        // A null listener means the dialog only shows the message and reports no button press.
        showAlertDialog(title, message, null);
    }

    /**
     * The same listener is attached to both buttons. It must tell yes from no by the which
     * argument, DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. The dialog is built on the
     * AlertDialog style through a ContextThemeWrapper.
     */
    public void showConfirmDialog(String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialog)).setTitle(title).setMessage(message).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).show();
    }

    // Slides the right panel between two offsets.
    private class HeightAnimation extends Animation
    {
        /**
         * Offset where the animation starts; both values are in the units setRightPanelOffset
         * takes.
         */
        private float fromValue;
        private float endOffset;

        public HeightAnimation(float fromValue, float endOffset) {
            this.fromValue = fromValue;
            this.endOffset = endOffset;
            setInterpolator(new DecelerateInterpolator());
            // Duration is half the distance in milliseconds. A move from 0 to 600 lasts 300 ms,
            // and equal start and end values give a zero duration.
            setDuration((long) (Math.abs(endOffset - fromValue) / 2));
        }

        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Linear blend of the two offsets by the interpolated time. With a start of 100, an
            // end of 500 and an interpolated time of 0.5, this gives 300. The decelerate
            // interpolator makes the motion slow down near the end.
            float offset = ((endOffset - fromValue) * interpolatedTime) + fromValue;
            // The int cast truncates toward zero, so a negative offset such as -12.7 becomes -12.
            setRightPanelOffset((int) offset);
        }
    }

    // Slides the left drawer between two offsets.
    private class LeftDrawerAnimation extends Animation
    {
        private float fromValue;
        private float endOffset;

        public LeftDrawerAnimation(float fromValue, float endOffset) {
            this.fromValue = fromValue;
            this.endOffset = endOffset;
            setInterpolator(new DecelerateInterpolator());
            // Half the distance in milliseconds, as in HeightAnimation. A drawer move of 400 lasts
            // 200 ms.
            setDuration((long) (Math.abs(endOffset - fromValue) / 2));
        }

        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Same linear blend as HeightAnimation, applied to the left drawer offset; the cast
            // truncates the same way.
            float offset = ((endOffset - fromValue) * interpolatedTime) + fromValue;
            setLeftDrawerOffset((int) offset);
        }
    }

    /**
     * Screens the activity can be in; currentSection starts at START.
     */
    private enum Section {START, INTRODUCTIONS, READ, PRAYER, GOSPEL, BOOKMARKS, NOTES, DICTIONARY, LITURGY, LOGIN, PREMIUM};
    /**
     * Both indexes start at 0, and currentBookName stays null until a book is chosen.
     */
    private int bookIndex = 0;
    private int chapterIndex = 0;
    private String currentBookName = null;
    private Section currentSection = Section.START;
    private CustomButton buttonFontSize;
    private CustomButton buttonIntroductions;
    int statusBarColor;
    /**
     * Replaced on every applySettingsPanel call, so it always refers to the WebView passed most
     * recently.
     */
    private CustomWebView webView;
    private FirebaseAuth firebaseAuth;
    /**
     * Replaced on every applySettingsPanel call, together with settingsPanel and
     * settingsScrollView, which are looked up inside it.
     */
    private RelativeLayout menuPanel;
    private RelativeLayout settingsPanel;
    private RelativeLayout bottomPanel;
    private RelativeLayout alignPanel;
    private RelativeLayout checkboxPanel;
    private ScrollView settingsScrollView;
}
