package pl.evrelia.pismoswiete.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;
import java.util.List;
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
import pl.evrelia.pismoswiete.content.VerseRecord;
import pl.evrelia.pismoswiete.data.ApiCalls;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.BookmarkStore;
import pl.evrelia.pismoswiete.data.NoteStore;
import pl.evrelia.pismoswiete.fragments.BaseFragment;
import pl.evrelia.pismoswiete.fragments.StartFragment;
import pl.evrelia.pismoswiete.views.CustomButton;
import pl.evrelia.pismoswiete.views.CustomWebView;
import pl.pismoswiete.standard.R;

public class MainActivity extends FullscreenActivity {
	
	// Views
	private CustomWebView webView;
	// Dark cover laid over the fragment container while the left drawer is open
	private View fragmentContainerCover;
	// Full width of the left drawer
	private int lastIndex;

	/**
	 * Used as the testament index into the catalog.
	 */
	private int bookIndex = 0;
	/**
	 * Used as the book index within the testament.
	 */
	private int chapterIndex = 0;
	/**
	 * Used as the chapter index within the book.
	 */
	private int chapterIndex2 = 0;

	private String currentBookName = null;
	private String bookmarkToScroll = null;
	private String currentGospelName = null;

	private String currentTitle = null;

	// Fragments shown so far
	private Stack<BaseFragment> fragmentStack = new Stack<BaseFragment>();
	// Reading position history
	private Stack<Verse> historyStack = new Stack<Verse>();
	// Backdrop darkened behind the right panel
	private RelativeLayout menuPanel;
	private RelativeLayout leftDrawerTouchArea;
	// Right-hand panel
	private RelativeLayout settingsPanel;
	// Current offset of the right panel
	private int rightPanelOffset;
	// Current offset of the left drawer
	private int currentOffset;
	// Full width of the right panel
	private int rightPanelMaxOffset;
	// Left drawer
	private RelativeLayout alignPanel;
	// Faded out while the left drawer opens
	private RelativeLayout checkboxPanel;
	private CustomButton actionButton;
	private boolean isSwipeEnabled;
	private boolean animating;
	private boolean dialogShown;
	// Toggled each time the right panel animation ends
	private boolean isLoading = false;
	/**
	 * Shared by the bookmark and note dialogs. Save callbacks dismiss whichever one was last
	 * created.
	 */
	private Dialog dialog;
	// Status bar colour blended towards red while the left drawer opens
	int statusBarColor;

	private Section currentSection = Section.START;

	private enum Section{ START, INTRODUCTIONS, READ, PRAYER, GOSPEL, BOOKMARKS, NOTES, DICTIONARY, LITURGY, LOGIN, PREMIUM}

	/**
	 * Moves the right panel and changes the background color
	 */
	private class HeightAnimation extends Animation
	{
		private float fromValue;
		private float endOffset;
		public HeightAnimation(float fromValue, float endOffset)
		{
			super();
			this.fromValue = fromValue;
			this.endOffset = endOffset;
			setInterpolator(new DecelerateInterpolator());
			// Duration is half the travel in pixels, taken as milliseconds, so speed stays the
			// same from any start. For example, 400 px takes 200 ms, and no travel takes 0 ms.
			setDuration((long)(Math.abs(endOffset - fromValue) / 2));
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			super.applyTransformation(interpolatedTime, t);
			// interpolatedTime is already eased by the DecelerateInterpolator, so the offset
			// itself is a plain linear blend.
			float offset = fromValue + (endOffset - fromValue) * interpolatedTime;
			setRightPanelOffset((int)offset);
		}
	}

	/**
	 * Moves the left drawer
	 */
	private class LeftDrawerAnimation extends Animation
	{
		private float fromValue;
		private float endOffset;
		public LeftDrawerAnimation(float fromValue, float endOffset)
		{
			super();
			this.fromValue = fromValue;
			this.endOffset = endOffset;
			setInterpolator(new DecelerateInterpolator());
			// Same speed rule as the right panel: half the distance in milliseconds.
			setDuration((long)(Math.abs(endOffset - fromValue) / 2));
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			super.applyTransformation(interpolatedTime, t);
			float offset = fromValue + (endOffset - fromValue) * interpolatedTime;
			setLeftDrawerOffset((int)offset);
		}
	}

	private void showIntroduction(WebView webView, TextView title, RelativeLayout progress, String introHeader, String content) {
        title.setText(introHeader);
        // The asset base URL is what lets the stylesheet links inside the wrapped HTML load.
        webView.loadDataWithBaseURL("file:///android_asset/", wrapIntroductionHtml(content), "text/html", "UTF-8", "");
    }

	private void showEntry(WebView textView, TextView title, RelativeLayout progress, Devotion entry) {
	    title.setText(Html.fromHtml(entry.name));
	    String html = buildPreviewHtml(entry);
	    textView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");
    }

	private void showContent(WebView webView, TextView title, RelativeLayout progress, Introduction introduction) {
        title.setText(introduction.title);
        webView.loadDataWithBaseURL("file:///android_asset/",
                buildIntroductionHtml(introduction), "text/html", "UTF-8", "");
    }

	private void signInWithGoogle(GoogleSignInAccount account) {
        Log.d("MainActivity", "firebaseAuthWithGoogle:" + account.a());
        final String idToken = account.i();
        showWaitIndicator();
        ApiCalls.loginWithSocial(this, "google", idToken, new ApiCalls.ResponseListener() {
            @Override
            public void onResult(String result) {
                // The indicator is hidden before the response is handled, whatever it contains.
                hideWaitIndicator();
                handleLoginResponse(result, null, null, "google");
            }
        });
    }

	private void showStartScreen(Bible catalog) {
		// The shared catalog is set before the start fragment is opened.
		AppUtils.catalog = catalog;
        currentSection = Section.START;
        StartFragment fragment = new StartFragment();
        // The start screen becomes the root, and earlier fragments are dropped from the stack.
        openBookmark(fragment, false);
	}

	private void saveBookmark(final Verse verse, final View ribbonBookmark, String bookmarkNumber, final boolean reload) {
        showWaitIndicator();
        final Sigl sigl = currentSelection();
        // An explicit bookmark number overrides the verse from the current selection.
        if(bookmarkNumber != null) {
            sigl.verse = bookmarkNumber;
        }
		ApiCalls.saveBookmark(this, "" + verse.id, sigl.tome, sigl.chapter, sigl.verse, verse.text, new ApiCalls.ResponseListener() {
            @Override
            public void onResult(String result) {
                hideWaitIndicator();
                // A null result only hides the wait indicator, and the dialog stays open.
                if(result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
						Verse newBookmark = null;
						if (!json.has("error")) {
							try {
                                Gson gs = new Gson();
                                VerseRecord verseRecord = gs.fromJson(result, VerseRecord.class);
                                newBookmark = new Verse(verseRecord);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if(newBookmark != null) {
                            // Removing before adding replaces any stored copy with the server's
                            // record rather than duplicating it.
                            BookmarkStore.removeBookmark(MainActivity.this, newBookmark);
                            BookmarkStore.addBookmark(MainActivity.this, newBookmark);
                            if (reload) {
                                webView.loadUrl("javascript:addBookmark(" + newBookmark.verse + ")");
                            }
                            System.out.println("AAA checking ribbonBookmark " + ribbonBookmark);
                            if (ribbonBookmark != null) {
                                ribbonBookmark.setSelected(true);
                            }
                            // The dialog closes only on success. On an error response it stays
                            // open.
                            dialog.dismiss();
                        } else {
                            int code = 0;
                            String message = getString(R.string.unknown_error);
                            JSONObject error = json.getJSONObject("error");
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
                        if (!json.has("error")) {
                            try {
                                Gson gs = new Gson();
                                newNote = gs.fromJson(result, Annotation.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if(newNote != null) {
                            // The store gets the server's parsed note, not the one passed in.
                            NoteStore.addNote(MainActivity.this, newNote);
                            if (reload) {
                                webView.loadUrl("javascript:addNote(" + newNote.sigl.verse + ")");
                            }
                            // The note dialog also closes only after a successful save.
                            dialog.dismiss();
                        } else {
                            int code = 0;
                            String message = getString(R.string.unknown_error);
                            JSONObject error = json.getJSONObject("error");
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

	private void navigateTo(BaseFragment fragment) {
		openBookmark(fragment, true);
	}

	/**
	 * Without pushToStack the stack is cleared first, so the new fragment becomes its only entry.
	 */
	private void openBookmark(BaseFragment toFragment, boolean pushToStack) {
        AppUtils.trackFragment(this, toFragment);

        androidx.e.a.n fragmentTransaction = k().a();
        fragmentTransaction.b(R.id.fragment_container, toFragment);
        fragmentTransaction.c();

        if(!pushToStack) {
            fragmentStack.clear();
        }
        fragmentStack.push(toFragment);
    }

	private void pushHistory(boolean pericope) {
		Verse o = peekHistory();
		// A new entry is pushed only when testament, book or chapter differ from the top one. This
		// keeps repeated visits from stacking, and the verse is always "0".
		if(o == null || o.testament != bookIndex || o.tome != chapterIndex || o.chapter != chapterIndex2) {
			Verse addHistory = new Verse(bookIndex, chapterIndex, chapterIndex2, "0");
			addHistory.pericope = pericope;
			historyStack.push(addHistory);
		}
	}

	private void applyReaderStyle(WebView webView) {
		// font color
		String color = AppSettings.getNightMode(MainActivity.this) ? "white" : "black";
		// font size
		int fontSize = AppSettings.getFontSize(MainActivity.this);
		// Setting n maps to 8 + (n - 1) * 2 px. For example, 1 gives 8 px and 5 gives 16 px.
		fontSize = 8 + (fontSize - 1) * 2;
		// align
		String align = AppSettings.getTextAlign(MainActivity.this) == 0 ? "left" : "justify";
		// line height
		int setting = AppSettings.getLineHeight(MainActivity.this);
		// Any setting other than 3 or 5 keeps 1.5em.
		String h = "1.5em";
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
		// Clamping keeps the margins and alphas in range even when a drag or animation passes the
		// ends.
		if(offset < 0)
			offset = 0;
		else if(offset > lastIndex)
			offset = lastIndex;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)alignPanel.getLayoutParams();
		// Align panel position
		params.setMargins(offset - lastIndex, 0, 0, 0);
		params.width = lastIndex;
		alignPanel.setLayoutParams(params);
		alignPanel.requestLayout();

		FrameLayout view = (FrameLayout)findViewById(R.id.fragment_container);
		params = (RelativeLayout.LayoutParams)view.getLayoutParams();
		// Fragment container position
		params.setMargins(offset, 0, -offset, 0);
		view.setLayoutParams(params);
		view.requestLayout();

		params = (RelativeLayout.LayoutParams)fragmentContainerCover.getLayoutParams();
		// Cover over the fragment container
		params.setMargins(offset, 0, -offset, 0);
		fragmentContainerCover.setLayoutParams(params);
		fragmentContainerCover.requestLayout();
		
		fragmentContainerCover.setBackgroundColor(0xff000000);
		// Cover alpha runs from 0 when closed to 0.5 when open. For example, offset 200 of 400
		// gives 0.25.
		fragmentContainerCover.setAlpha(offset / (float)lastIndex / 2.f);
		fragmentContainerCover.setVisibility(offset > 0 ? View.VISIBLE : View.GONE);

		// Runs the other way from the cover, from 0.5 when closed to 0 when open. At 0 the panel
		// is set to GONE.
		float alpha = (1.f - offset / (float) lastIndex) / 2.f;
		// View.setAlpha only exists from Honeycomb on. Before that, a zero-length AlphaAnimation
		// with fillAfter holds the value.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
			anim.setDuration(0);
			anim.setFillAfter(true);
			checkboxPanel.startAnimation(anim);
		} else {
			checkboxPanel.setAlpha(alpha);
		}
		checkboxPanel.setVisibility(alpha > 0.f ? View.VISIBLE : View.GONE);

		// Window.setStatusBarColor requires Lollipop or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    // Background of status bar changes during open/close
			int endColor = ContextCompat.getColor(this, R.color.red);
			// Each channel is blended linearly by the open fraction. For example, a start channel
			// of 32 and an end channel of 255 at half open give 143. The step is skipped when the
			// colours already match.
			if (endColor != statusBarColor) {
				alpha = offset / (float)lastIndex;
				int r = (int)(alpha * ((endColor >> 16) & 0xff) + (1.f - alpha) * ((statusBarColor >> 16) & 0xff));
				int g = (int)(alpha * ((endColor >> 8) & 0xff) + (1.f - alpha) * ((statusBarColor >> 8) & 0xff));
				int b = (int)(alpha * ((endColor) & 0xff) + (1.f -alpha) * ((statusBarColor) & 0xff));
				// Alpha is forced opaque, and each shifted channel is masked to its own byte.
				int color = 0xff << 24 | (r << 16 & 0x00ff0000) | (g << 8 & 0x0000ff00) | (b & 0x000000ff);
				getWindow().setStatusBarColor(color);
			}
		}
		currentOffset = offset;
	}

	/**
	 * Starts the animation of the left drawer
	 * @param offset target offset of the drawer
	 */
	private void animateLeftDrawer(final int offset) {
		// Starts from currentOffset, so a drawer stopped mid-way continues from where it is
		// instead of jumping.
		final LeftDrawerAnimation anim = new LeftDrawerAnimation(currentOffset, offset);
		// Enable the touch area once the drawer has opened
		anim.setAnimationListener(new Animation.AnimationListener() {
		    @Override
		    public void onAnimationStart(Animation animation) {
		    }

		    @Override
		    public void onAnimationEnd(Animation animation) {
		        // The touch area is only enabled when a dialog is shown and the target is an open
		        // position. Closing never disables it here.
		        if(dialogShown) {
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
		alignPanel.post(new Runnable()
		{
			@Override
			public void run()
			{
				alignPanel.startAnimation(anim);
			}
		});
	}

	/**
	 * Moves the right panel and darkens the backdrop behind it
	 * @param offset current position of right panel
	 */
	private void setRightPanelOffset(int offset) {
		if(offset < 0)
			offset = 0;
		else if(offset > rightPanelMaxOffset)
			offset = rightPanelMaxOffset;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)settingsPanel.getLayoutParams();
		// A negative right margin pushes the panel past the right edge. At offset 0 it is fully
		// hidden, and at rightPanelMaxOffset the margin is 0 and the panel is fully shown.
		params.setMargins(0, 0, -rightPanelMaxOffset + offset, 0);
		settingsPanel.setLayoutParams(params);
		settingsPanel.requestLayout();
		
		// Backdrop alpha grows from 0 to 128 as the panel opens. The multiplication comes before
		// the division so integer math keeps precision. For example, offset 300 of 600 gives 64,
		// so the colour is 0x40000000.
		int mask = offset * 128 / rightPanelMaxOffset;
		menuPanel.setBackgroundColor(mask << 24);

		rightPanelOffset = offset;
	}

	/**
	 * Starts the animation of the right panel
	 * @param offset target offset of the panel
	 */
	private void animateRightPanel(final int offset) {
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
				// Flips on every end of the right panel animation, so open and close must
				// alternate. After the second, fourth and later ends the backdrop is hidden; an
				// extra run in the same direction shifts this parity.
				isLoading = !isLoading;
				if(!isLoading)
					menuPanel.setVisibility(View.GONE);
			}
		});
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
		AppUtils.trackScreen(this, "AddBookmark");

		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.add_bookmark_dialog, null);
		dialogView.findViewById(R.id.dialogBackground).setBackgroundResource(AppSettings.getNightMode(this) ? R.drawable.black_with_red_frame : R.drawable.white_with_red_frame);

		TextView title = (TextView)dialogView.findViewById(R.id.title);
		// Each index is bounds-checked against the catalog. If any is out of range, the title is
		// left as inflated.
		if(AppUtils.catalog.getTestaments().length > bookIndex) {
			Book[] books = AppUtils.catalog.getTestaments()[bookIndex].getBooks();
			if(books.length > chapterIndex) {
				Book book = books[chapterIndex];
				Chapter[] chapters = book.getChapters();
				if(chapters.length > chapterIndex2) {
					Chapter chapter = chapters[chapterIndex2];
					String titleString;
					// The null and empty checks short-circuit before parseInt. With a positive
					// number the title reads "book chapter,verse"; otherwise it reads "book
					// chapter".
					if(bookmarkNumber != null && bookmarkNumber.length() > 0 && Integer.parseInt(bookmarkNumber) > 0) {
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
		// Same size scale as the reader, here in sp, which setTextSize uses by default.
		float size = 8 + (AppSettings.getFontSize(this) - 1) * 2;
		bookmarkEdit.setTextSize(size);
		bookmarkText.setTextColor(ContextCompat.getColor(this, AppSettings.getNightMode(this) ? R.color.white : R.color.blue));
		bookmarkText.setTextSize(size);

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogView.findViewById(R.id.viewLayout).setVisibility(View.GONE);
				dialogView.findViewById(R.id.editLayout).setVisibility(View.VISIBLE);
			}
		});
		dialog = new Dialog(this);
		List<Verse> bookmarkList = BookmarkStore.getBookmarks(this);
		// A null or empty number becomes "0", meaning the whole chapter. The lookup below goes
		// through contains and indexOf, so matching follows Verse.equals.
		final Verse bookmark = new Verse(bookIndex, chapterIndex, chapterIndex2, (bookmarkNumber == null || bookmarkNumber.length() == 0) ? "0" : bookmarkNumber);
		if(bookmarkList.contains(bookmark)) {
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
					// Only a whole-chapter bookmark has a ribbon button to update.
					if(bookmarkNumber == null || bookmarkNumber.length() == 0 || Integer.parseInt(bookmarkNumber) == 0) {
					    ribbonBookmark = findBookmarkButton();
                    } else {
					    ribbonBookmark = null;
                    }
					System.out.println("XXX1 " + ribbonBookmark);
                    removeBookmark(bookmark, ribbonBookmark, bookmark.verse + "", null);
				}
			});
		} else {
			dialogView.findViewById(R.id.viewLayout).setVisibility(View.GONE);
			dialogView.findViewById(R.id.editLayout).setVisibility(View.VISIBLE);
			// A new bookmark opens straight in edit mode, so there is nothing to switch to.
			editButton.setEnabled(false);
		}
		// Window features must be requested before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(dialogView);
		// Full-screen window with a transparent background, so only the dialog view's own framed
		// background is drawn.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				bookmark.text = bookmarkEdit.getText().toString();
				final View ribbonBookmark;
				if(bookmarkNumber == null || bookmarkNumber.length() == 0 || Integer.parseInt(bookmarkNumber) == 0) {
					ribbonBookmark = findBookmarkButton();
				} else {
					ribbonBookmark = null;
				}
				System.out.println("XXX2 " + ribbonBookmark);
				// Only a bookmark with id 0 asks the page to add its marker. A found bookmark
				// takes its id from the store.
				saveBookmark(bookmark, ribbonBookmark, bookmarkNumber, bookmark.id == 0);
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
		// After the dialog closes, tracking returns to the fragment underneath, which replaces the
		// "AddBookmark" screen.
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

}
