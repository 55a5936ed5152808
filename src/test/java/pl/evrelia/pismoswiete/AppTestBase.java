package pl.evrelia.pismoswiete;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import apiserver.ApiServer;
import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.data.ApiCalls;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.BookmarkStore;
import pl.evrelia.pismoswiete.data.ChosenComponentReceiver;
import pl.evrelia.pismoswiete.data.FavoritesStore;
import pl.evrelia.pismoswiete.data.NoteStore;
import pl.evrelia.pismoswiete.fragments.SearchFragment;
import pl.evrelia.pismoswiete.fragments.StartFragment;
import pl.pismoswiete.standard.R;

/** Starts the server stand-in for the class, and the app the way the launcher does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.CountedAsyncTask.class)
public abstract class AppTestBase {
    /** Background tasks handed to their executor whose results have not reached the main thread. */
    private static final AtomicInteger unfinishedTasks = new AtomicInteger();
    /** Background tasks handed to their executor that have not run there yet. */
    private static final AtomicInteger runningTasks = new AtomicInteger();

    /**
     * Counts each task from its hand-over to the executor that the app chose until the main thread
     * has taken its result, which was posted before the count goes down.
     */
    @Implements(AsyncTask.class)
    public static class CountedAsyncTask<P, Q, R> extends ShadowPausedAsyncTask<P, Q, R> {
        @Implementation
        @Override
        protected AsyncTask<P, Q, R> executeOnExecutor(Executor executor, P... params) {
            return super.executeOnExecutor(task -> {
                unfinishedTasks.incrementAndGet();
                runningTasks.incrementAndGet();
                executor.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        runningTasks.decrementAndGet();
                        new Handler(Looper.getMainLooper()).post(unfinishedTasks::decrementAndGet);
                    }
                });
            }, params);
        }
    }

    protected static ApiServer server;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApiServer(18089, new File("src/main/assets/data.zip"), 8);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Each test is a fresh install in a fresh process: Robolectric clears the preferences and
     * files, and this clears the app's static caches, which would outlive a test otherwise.
     */
    @Before
    public void freshProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{AppSettings.class, AppUtils.class, NoteStore.class,
                BookmarkStore.class, FavoritesStore.class, ChosenComponentReceiver.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    Class<?> kind = field.getType();
                    field.set(null, kind == boolean.class ? (Object) false : kind == int.class ? (Object) 0
                            : kind == long.class ? (Object) 0L : kind == HashMap.class ? new HashMap<>() : null);
                }
            }
        }
        SearchFragment.searchQuery = "";
        SearchFragment.searchPage = 0;
        // as on a device: its own Android id, and no phone permission granted to the app
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4a60");
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
    }

    /** Launcher start: the Application is created by Robolectric, then MainActivity. */
    protected MainActivity startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.currentScreen() instanceof StartFragment);
        return activity;
    }

    /** Registers the address on the server, then logs in through the app's login screen. */
    protected void logIn(String email) {
        boolean[] registered = {false};
        ApiCalls.registerUser(activity, email, "haslo1", response -> registered[0] = true);
        waitUntil(() -> registered[0]);
        activity.buttonLoginRegisterClicked(null);
        waitUntil(() -> activity.currentScreen().getView() != null);
        View login = activity.currentScreen().getView();
        ((EditText) login.findViewById(R.id.editEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editPassword)).setText("haslo1");
        login.findViewById(R.id.buttonLogIn).performClick();
        waitUntil(() -> AppSettings.hasUserId(activity));
    }

    /** Runs posted work (and AsyncTask results) until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until every background task has run and its result has reached the main thread,
     * those that the results start included.
     */
    @After
    public void finishBackgroundWork() {
        do {
            waitUntil(() -> unfinishedTasks.get() == 0);
        } while (unfinishedTasks.get() != 0);
    }

    /** Waits until every background task has run, leaving their results for the main thread. */
    public static void awaitBackgroundRuns() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (runningTasks.get() != 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
    }

    /** The visible texts under a view, one a line. */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
