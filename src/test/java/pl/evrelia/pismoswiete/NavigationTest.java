/*
 * Checks the side drawer and the back button of the running app. One test opens and closes the
 * drawer by the menu button, by the cover over the content and by swipes on the reader's menu
 * button. It reads the drawer's left margin and checks which section button is selected and what
 * colour the status bar has. The other test walks back presses from a pushed screen, through the
 * reading history, to Start and to the exit question. Main-looper idling is needed after each
 * gesture or press so that posted animations and dialog work take effect before the asserts.
 */
package pl.evrelia.pismoswiete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import pl.evrelia.pismoswiete.fragments.BaseFragment;
import pl.evrelia.pismoswiete.fragments.ChapterFragment;
import pl.evrelia.pismoswiete.fragments.IntroductionsFragment;
import pl.evrelia.pismoswiete.fragments.StartFragment;
import pl.evrelia.pismoswiete.fragments.TestamentsFragment;
import pl.evrelia.pismoswiete.views.CustomWebView;
import pl.pismoswiete.standard.R;

public class NavigationTest extends AppTestBase {

    private View screen(Class<? extends BaseFragment> type) {
        // Waits until the current screen has the given fragment type and has built its view, then
        // returns that view.
        waitUntil(() -> type.isInstance(activity.currentScreen()) && activity.currentScreen().getView() != null);
        return activity.currentScreen().getView();
    }

    /** Runs the drawer animations to their end. */
    private void settle() {
        // Idling the main looper for a whole second of virtual time lets the drawer animations run
        // to their end, so margins read afterwards are final.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The drawer's left margin: 0 when open, minus its width when closed. */
    private int drawerMargin() {
        return ((RelativeLayout.LayoutParams) activity.findViewById(R.id.leftMenuOverlay).getLayoutParams()).leftMargin;
    }

    private boolean selected(int button) {
        return activity.findViewById(button).isSelected();
    }

    private void touch(View.OnTouchListener listener, int action, float x) {
        // Each event is built with the current uptime and a fixed y of 50; only x and the action
        // vary. The listener gets a null view, so it must rely on the event alone.
        listener.onTouch(null, MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A single back press, apart from the previous one. */
    private void back() throws InterruptedException {
        // Sleeping 550 ms keeps this press more than 500 ms after any earlier one. A second press
        // within that window asks to exit instead of going back.
        Thread.sleep(550);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String chapterTitle(View chapter) {
        return ((TextView) chapter.findViewById(R.id.textChapterTitle)).getText().toString();
    }

    @Test
    public void menuButtonCoverAndSwipeMoveTheDrawer_sectionButtonsFollowTheScreen() throws Exception {
        startApp();
        int width = activity.getResources().getDimensionPixelSize(R.dimen.left_menu_width);
        assertTrue(selected(R.id.buttonStart));
        assertEquals(ContextCompat.getColor(activity, R.color.red), activity.getWindow().getStatusBarColor());
        // At start the drawer is fully hidden: its left margin is minus its own width, and the
        // Start button is the selected section.
        assertEquals(-width, drawerMargin());

        screen(StartFragment.class).findViewById(R.id.buttonMenu).performClick();
        settle();
        View cover = activity.findViewById(R.id.fragment_container_cover);
        assertTrue(activity.isMenuOpen());
        assertEquals(0, drawerMargin());
        // While the drawer is open, the cover over the content is visible; tapping it closes the
        // drawer and hides the cover with GONE.
        assertEquals(View.VISIBLE, cover.getVisibility());
        cover.performClick();
        settle();
        assertFalse(activity.isMenuOpen());
        assertEquals(-width, drawerMargin());
        assertEquals(View.GONE, cover.getVisibility());

        activity.findViewById(R.id.buttonIntroductions).performClick();
        screen(IntroductionsFragment.class);
        assertTrue(selected(R.id.buttonIntroductions));
        assertFalse(selected(R.id.buttonStart));
        // Each section sets its own status bar colour: red for Start, blue for the introductions.
        assertEquals(ContextCompat.getColor(activity, R.color.blue), activity.getWindow().getStatusBarColor());

        // in the reader the menu button also takes a swipe: a quick one opens the drawer ...
        activity.findViewById(R.id.buttonRead).performClick();
        View menu = screen(ChapterFragment.class).findViewById(R.id.buttonMenu);
        View.OnTouchListener swipe = shadowOf(menu).getOnTouchListener();
        assertTrue(selected(R.id.buttonRead));
        touch(swipe, MotionEvent.ACTION_DOWN, 2);
        touch(swipe, MotionEvent.ACTION_MOVE, 40);
        touch(swipe, MotionEvent.ACTION_MOVE, 100);
        // While dragging, the drawer follows the finger. It moves from its closed margin of -width
        // by the 98 pixels the finger travelled (2 to 100), giving 98 - width.
        assertEquals(98 - width, drawerMargin());
        touch(swipe, MotionEvent.ACTION_UP, 100);
        settle();
        assertTrue(activity.isMenuOpen());
        // The quick release opens the drawer fully even though it was dragged only 98 pixels.
        assertEquals(0, drawerMargin());
        // ... and a slow drag released less than half open closes it
        touch(swipe, MotionEvent.ACTION_DOWN, width);
        touch(swipe, MotionEvent.ACTION_MOVE, width - 10);
        touch(swipe, MotionEvent.ACTION_MOVE, 20);
        // Starting from open (margin 0), dragging from width to 20 moves it left by width - 20, so
        // the margin is 20 - width.
        assertEquals(20 - width, drawerMargin());
        // The pause makes the release slow, so its position decides the result rather than its
        // speed. At 20 pixels of width the drawer is less than half open, so it closes.
        Thread.sleep(250);
        touch(swipe, MotionEvent.ACTION_UP, 20);
        settle();
        assertFalse(activity.isMenuOpen());
        assertEquals(-width, drawerMargin());
    }

    @Test
    public void backPopsScreensWalksReadingHistoryReturnsToStartAndAsksBeforeExit() throws Exception {
        startApp();
        logIn("back@example.pl");
        activity.findViewById(R.id.buttonRead).performClick();
        View chapter = screen(ChapterFragment.class);
        String first = chapterTitle(chapter);
        CustomWebView page = chapter.findViewById(R.id.webView);
        // Tapping the page's next-chapter link loads the following chapter in the same screen, so
        // the title changes while the fragment stays.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/next-chapter");
        String second = chapterTitle(chapter);
        assertFalse(first.equals(second));

        // a pushed screen is popped
        activity.buttonIndexClicked(null);
        screen(TestamentsFragment.class);
        back();
        assertEquals(second, chapterTitle(screen(ChapterFragment.class)));
        // from a chapter the reading history leads to the previous chapter, then to Start
        back();
        // The previous chapter may be loaded into a new screen, so the condition is checked on
        // whatever the current screen's view is.
        waitUntil(() -> activity.currentScreen().getView() != null && first.equals(chapterTitle(activity.currentScreen().getView())));
        back();
        screen(StartFragment.class);
        assertTrue(selected(R.id.buttonStart));

        // the open drawer is closed first
        activity.buttonMenuClicked(null);
        settle();
        back();
        settle();
        assertFalse(activity.isMenuOpen());
        // Back with the drawer open only closes the drawer and leaves the Start screen in place.
        assertTrue(activity.currentScreen() instanceof StartFragment);

        // at Start back asks; No stays
        back();
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_question), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing No dismisses the question and the activity keeps running.
        assertFalse(activity.isFinishing());

        // a list screen goes back to Start; a quick second press asks, and Yes finishes
        activity.findViewById(R.id.buttonIntroductions).performClick();
        screen(IntroductionsFragment.class);
        back();
        screen(StartFragment.class);
        // Resetting the shadow's dialog record makes getLatestDialog return the new question, not
        // the one answered above.
        ShadowAlertDialog.reset();
        // This press follows back() at once, without the 550 ms gap.
        activity.onBackPressed();
        question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_question), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
