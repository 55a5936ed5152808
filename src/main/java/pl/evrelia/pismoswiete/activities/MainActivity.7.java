package pl.evrelia.pismoswiete.activities;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import java.util.Stack;

import pl.evrelia.pismoswiete.fragments.AboutFragment;
import pl.evrelia.pismoswiete.fragments.BaseFragment;
import pl.evrelia.pismoswiete.fragments.BookmarksFragment;
import pl.evrelia.pismoswiete.fragments.ChapterFragment;
import pl.evrelia.pismoswiete.fragments.ChaptersFragment;
import pl.evrelia.pismoswiete.fragments.CategoriesFragment;
import pl.evrelia.pismoswiete.fragments.DevotionFragment;
import pl.evrelia.pismoswiete.fragments.SubcategoriesFragment;
import pl.evrelia.pismoswiete.fragments.DevotionsFragment;
import pl.evrelia.pismoswiete.fragments.DictionariesFragment;
import pl.evrelia.pismoswiete.fragments.FavoritesFragment;
import pl.evrelia.pismoswiete.fragments.GospelFragment;
import pl.evrelia.pismoswiete.fragments.IntroductionsFragment;
import pl.evrelia.pismoswiete.fragments.LiturgyFragment;
import pl.evrelia.pismoswiete.fragments.LoginFragment;
import pl.evrelia.pismoswiete.fragments.MyAccountFragment;
import pl.evrelia.pismoswiete.fragments.NotesFragment;
import pl.evrelia.pismoswiete.fragments.RegisterFragment;
import pl.evrelia.pismoswiete.fragments.RemindPasswordFragment;
import pl.evrelia.pismoswiete.fragments.ReportErrorFragment;
import pl.evrelia.pismoswiete.fragments.SearchFragment;
import pl.evrelia.pismoswiete.fragments.StartFragment;
import pl.evrelia.pismoswiete.fragments.TestamentsFragment;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.views.CustomButton;
import pl.evrelia.pismoswiete.views.CustomWebView;
import pl.pismoswiete.standard.R;

public class MainActivity extends FullscreenActivity {
	private static enum Section {
		START, INTRODUCTIONS, READ, PRAYER, GOSPEL, BOOKMARKS, NOTES, DICTIONARY, LITURGY, LOGIN, PREMIUM;
	}

	private int bookIndex = 0;
	private int chapterIndex = 0;
	private String currentBookName = null;
	private String currentChapterName = null;
	private String bookmarkToScroll = null;
	private String currentGospelName = null;
	private String currentTitle = null;
	private boolean listMode = false;
	private Stack<BaseFragment> fragmentStack = new Stack<BaseFragment>();
	private boolean isLoading = false;
	private boolean isDragging;
	private boolean isSwipeEnabled;
	private boolean animating;
	private int currentOffset;
	private Section currentSection = Section.START;
	private boolean dialogShown;
	private int lastIndex;

	private RelativeLayout alignPanel;
	private RelativeLayout checkboxPanel;
	private RelativeLayout leftDrawerTouchArea;
	private RelativeLayout menuPanel;
	private ScrollView settingsScrollView;
	private RelativeLayout settingsPanel;
	private RelativeLayout bottomPanel;
	private CustomWebView webView;
	private CustomButton buttonRead;
	private CustomButton buttonIntroductions;

	int statusBarColor;

	private FirebaseAuth firebaseAuth;

	public void setupReader(final CustomWebView webView, TextView readerTextView, final RelativeLayout leftDrawerTouchArea, final RelativeLayout leftDrawerPanel) {
		this.webView = webView;

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				applyReaderStyle(webView);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				showError(getString(R.string.network_required));
			}
		});
		webView.setBackgroundColor(AppSettings.getNightMode(this) ? Color.BLACK : Color.WHITE);

		menuPanel = leftDrawerPanel;
		settingsPanel = (RelativeLayout) leftDrawerPanel.findViewById(R.id.layoutSettingsPanel);
		settingsScrollView = (ScrollView) leftDrawerPanel.findViewById(R.id.settingsScrollView);

		updatePreferenceTextColors();

		updateFontFaceButtons();
		updateFontSizeButtons();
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
		settingsPanel.findViewById(R.id.buttonFontSizeDown).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int fontSize = AppSettings.getFontSize(MainActivity.this) - 1;
				if (fontSize < 1) {
					fontSize = 1;
				}
				AppSettings.setFontSize(MainActivity.this, fontSize);
				updateFontSizeButtons();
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
				updateFontSizeButtons();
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
		applyReaderStyle(webView);
	}

	public void setupGospel(final CustomWebView webView, TextView readerTextView, final RelativeLayout leftDrawerTouchArea, final RelativeLayout leftDrawerPanel) {
		this.webView = webView;

		webView.getSettings().setJavaScriptEnabled(true);

		// Exposes this activity to the page's scripts under the name "android"
		webView.addJavascriptInterface(this, "android");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				applyGospelStyle(webView);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				showError(getString(R.string.network_required));
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return super.shouldOverrideUrlLoading(view, request);
			}
		});
		webView.setBackgroundColor(AppSettings.getNightMode(this) ? Color.BLACK : Color.WHITE);

		menuPanel = leftDrawerPanel;
		settingsPanel = (RelativeLayout) leftDrawerPanel.findViewById(R.id.layoutSettingsPanel);
		settingsScrollView = (ScrollView) leftDrawerPanel.findViewById(R.id.settingsScrollView);

		updatePreferenceTextColors();

		updateFontFaceButtons();
		updateFontSizeButtons();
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
		settingsPanel.findViewById(R.id.buttonFontSizeDown).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int fontSize = AppSettings.getFontSize(MainActivity.this) - 1;
				if (fontSize < 1) {
					fontSize = 1;
				}
				AppSettings.setFontSize(MainActivity.this, fontSize);
				updateFontSizeButtons();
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
				updateFontSizeButtons();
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

		webView.loadUrl("https://bible-app.example/mobile/html/gospel?accessToken=" + AppSettings.getUserAccessToken(this));
		applyGospelStyle(webView);
	}

	public void bookmarkButtonClicked(View view) {
		showAddBookmarkDialog(null);
	}

	public void buttonAboutClicked(View view) {
		navigateTo(new AboutFragment());

		updateNavigationState();

		closeMenu();
	}

	public void buttonBackClicked(View view) {
		popScreen();
	}

	public void buttonBookmarksClicked(View view) {
		if (currentSection != Section.BOOKMARKS) {
			if (AppSettings.hasUserId(this)) {
				navigateTo(new BookmarksFragment(), false);
				currentSection = Section.BOOKMARKS;
			} else {
				navigateTo(new LoginFragment(), false);
				currentSection = Section.LOGIN;
			}
			updateNavigationState();
		}
		closeMenu();
	}

	public void buttonChapterClicked(View view) {
		navigateTo(ChaptersFragment.newInstance(bookIndex, chapterIndex));
	}

	public void buttonDictionaryClicked(View view) {
		if (currentSection != Section.DICTIONARY) {
			navigateTo(AppSettings.hasUserId(this) ? new DictionariesFragment() : new LoginFragment(), false);
			currentSection = Section.DICTIONARY;
			updateNavigationState();
		}
		closeMenu();
	}

	public void buttonFavoritesClicked(View view) {
		System.out.println("buttonFavoritesClicked");
		navigateTo(new FavoritesFragment());
	}

	public void buttonForgottenPasswordClicked(View view) {
		navigateTo(new RemindPasswordFragment());
		currentSection = Section.LOGIN;
		updateNavigationState();
		closeMenu();
	}

	public void buttonGospelClicked(View view) {
		if (currentSection != Section.GOSPEL) {
			if (AppSettings.hasUserId(this)) {
				if (!AppUtils.isNetworkAvailable(this)) {
					showError(getString(R.string.network_required));
				} else {
					navigateTo(new GospelFragment(), false);
					currentSection = Section.GOSPEL;
				}
			} else {
				navigateTo(new LoginFragment(), false);
				currentSection = Section.LOGIN;
			}
			updateNavigationState();
		}
		closeMenu();
	}

	public void buttonHideSettingsClicked(View view) {
		if (menuPanel != null) {
			closeLeftMenu();
		}
	}

	public void buttonIndexClicked(View view) {
		navigateTo(new TestamentsFragment());
	}

	public void buttonIntroductionsClicked(View view) {
		if (currentSection != Section.INTRODUCTIONS) {
			navigateTo(new IntroductionsFragment(), false);
			currentSection = Section.INTRODUCTIONS;
			updateNavigationState();
		}
		closeMenu();
	}

	public void buttonListModeClicked(View view) {
		listMode ^= true;
		if (fragmentStack.size() > 0) {
			fragmentStack.peek().refresh();
		}
	}

	public void buttonLiturgyClicked(View view) {
		if (currentSection != Section.LITURGY) {
			if (AppUtils.isNetworkAvailable(this)) {
				navigateTo(new LiturgyFragment(), false);
				currentSection = Section.LITURGY;
			} else {
				showError(getString(R.string.network_required));
			}
			updateNavigationState();
		}
		closeMenu();
	}

	public void buttonLoginRegisterClicked(View view) {
		navigateTo(new LoginFragment(), false);
		currentSection = Section.LOGIN;
		updateNavigationState();
		closeMenu();
	}

	public void buttonLogoutClicked(View view) {
		logout();
	}

	public void buttonMenuClicked(View view) {
		if (dialogShown) {
			if (currentOffset == lastIndex) {
				closeMenu();
			}
		} else if (currentOffset == 0) {
			setLeftDrawerOffset(1);
			openMenu();
		}
		hideKeyboard();
	}

	public void buttonMyAccountClicked(View view) {
		navigateTo(new MyAccountFragment());
		updateNavigationState();
		closeMenu();
	}

	public void buttonNotesClicked(View view) {
		if (currentSection != Section.NOTES) {
			if (AppSettings.hasUserId(this)) {
				navigateTo(new NotesFragment(), false);
				currentSection = Section.NOTES;
			} else {
				navigateTo(new LoginFragment(), false);
				currentSection = Section.LOGIN;
			}
			updateNavigationState();
		}
		closeMenu();
	}

	public void buttonPrayerClicked(View view) {
		if (currentSection != Section.PRAYER) {
			if (AppSettings.hasUserId(this)) {
				navigateTo(new CategoriesFragment(), false);
				currentSection = Section.PRAYER;
			} else {
				navigateTo(new LoginFragment(), false);
				currentSection = Section.LOGIN;
			}
			updateNavigationState();
		}
		closeMenu();
	}

	public void buttonPremiumVersionClicked(View view) {
		showPremiumDialog();
	}

	public void buttonReadClicked(View view) {
		if (currentSection != Section.READ) {
			hideMenu();
			navigateTo(new ChapterFragment(), false);
			currentSection = Section.READ;
			updateNavigationState();
		}
		closeMenu();
	}

	public void buttonRegisterClicked(View view) {
		navigateTo(new RegisterFragment(), false);
		currentSection = Section.LOGIN;
		updateNavigationState();
		closeMenu();
	}

	public void buttonReportErrorClicked(View view) {
		navigateTo(new ReportErrorFragment());
		updateNavigationState();
		closeMenu();
	}

	public void buttonSearchClicked(View view) {
		navigateTo(new SearchFragment());
	}

	public void buttonSettingsClicked(View view) {
		if (menuPanel != null) {
			openSettings();
		}
	}

	public void buttonStartClicked(View view) {
		if (currentSection != Section.START) {
			navigateTo(new StartFragment(), false);
			currentSection = Section.START;
			updateNavigationState();
		}
		closeMenu();
	}

	public void openCategory(String category) {
		SubcategoriesFragment subcategoriesFragment = new SubcategoriesFragment();
		Bundle arguments = new Bundle();
		arguments.putString("category", category);
		subcategoriesFragment.g(arguments);
		navigateTo(subcategoriesFragment);
	}

	public void openSubcategory(String subcategory) {
		DevotionsFragment devotionsFragment = new DevotionsFragment();
		Bundle arguments = new Bundle();
		arguments.putString("subcategory", subcategory);
		devotionsFragment.g(arguments);
		navigateTo(devotionsFragment);
	}

	public void openDevotion(String devotion) {
		DevotionFragment devotionFragment = new DevotionFragment();
		Bundle arguments = new Bundle();
		arguments.putString("devotion", devotion);
		devotionFragment.g(arguments);
		navigateTo(devotionFragment);
	}

	public void showError(final String message) {
		showErrorDialog(message, (DialogInterface.OnClickListener) null);
	}

	public void openMenu() {
		animateLeftDrawer(lastIndex);
		dialogShown = true;
	}

	public void closeMenu() {
		animateLeftDrawer(0);
		dialogShown = false;

		hideKeyboard();

		leftDrawerTouchArea.setEnabled(false);
	}

	public boolean isMenuOpen() {
		return dialogShown;
	}

	private class HeightAnimation extends Animation {

		private float endOffset;
		private float fromValue;

		public HeightAnimation(float fromOffset, float endOffset) {
			fromValue = fromOffset;
			this.endOffset = endOffset;
			setInterpolator(new DecelerateInterpolator());
			setDuration((long) (Math.abs(this.endOffset - fromValue) / 2.));
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation) {
			super.applyTransformation(interpolatedTime, transformation);
			final float offset = (endOffset - fromValue) * interpolatedTime + fromValue;
			setRightPanelOffset((int) offset);
		}
	}

	private class LeftDrawerAnimation extends Animation {

		private float endOffset;
		private float fromValue;

		public LeftDrawerAnimation(float fromOffset, float endOffset) {
			fromValue = fromOffset;
			this.endOffset = endOffset;
			setInterpolator(new DecelerateInterpolator());
			setDuration((long) (Math.abs(this.endOffset - fromValue) / 2.));
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation) {
			super.applyTransformation(interpolatedTime, transformation);
			final float offset = (endOffset - fromValue) * interpolatedTime + fromValue;
			setLeftDrawerOffset((int) offset);
		}

	}
}
