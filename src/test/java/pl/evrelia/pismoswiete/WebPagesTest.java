/*
 * Drives the app's web-based screens: the gospel, the liturgy readings, the error report and the
 * about page. RecordingWebView, installed through Config, keeps every URL any WebView loads, so a
 * test can check the page address and the javascript: calls that restyle a page once the test
 * itself calls onPageFinished. online swaps the active network for null and back to provoke the
 * network_required alert, lastMessage reads the latest alert after idling the main looper, and
 * settle lets a second of delayed main-looper work run.
 */
package pl.evrelia.pismoswiete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.fragments.AboutFragment;
import pl.evrelia.pismoswiete.fragments.BaseFragment;
import pl.evrelia.pismoswiete.fragments.GospelFragment;
import pl.evrelia.pismoswiete.fragments.LiturgyFragment;
import pl.evrelia.pismoswiete.fragments.LoginFragment;
import pl.evrelia.pismoswiete.fragments.ReportErrorFragment;
import pl.evrelia.pismoswiete.fragments.StartFragment;
import pl.pismoswiete.standard.R;

/**
 * Replaces Robolectric's own WebView shadow for every test in this class.
 */
@Config(shadows = WebPagesTest.RecordingWebView.class)
public class WebPagesTest extends AppTestBase {

    /** Keeps every address handed to a WebView, the javascript: ones that follow included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by all WebViews, so order is global: index 0 is the first load since
         * clearUrls, and the last entry is the latest javascript: call.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * The real active network, kept so online(true) can restore it after online(false) replaced it
     * with null.
     */
    private NetworkInfo network;

    @Before
    public void clearUrls() {
        RecordingWebView.urls.clear();
    }

    private View screen(Class<? extends BaseFragment> type) {
        waitUntil(() -> type.isInstance(activity.currentScreen()) && activity.currentScreen().getView() != null);
        return activity.currentScreen().getView();
    }

    private void online(boolean on) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // Captured only on first use: once offline, getActiveNetworkInfo returns null and the
        // network could not be recovered.
        if (network == null) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(on ? network : null);
    }

    private String lastMessage() {
        // Idling first lets an alert posted by a click show before its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String lastUrl() {
        return RecordingWebView.urls.get(RecordingWebView.urls.size() - 1);
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void gospel_guestToLogin_offlineRefused_onlineLoadsWithTokenStylesAndShowsPopups() throws Exception {
        startApp();
        // As a guest, Gospel leads to the login screen first.
        activity.findViewById(R.id.buttonGospel).performClick();
        screen(LoginFragment.class);
        logIn("gospel@example.pl");
        online(false);
        // Even when logged in, Gospel without a network shows the network_required alert and stays
        // on the start screen.
        activity.findViewById(R.id.buttonGospel).performClick();
        assertEquals(activity.getString(R.string.network_required), lastMessage());
        assertTrue(activity.currentScreen() instanceof StartFragment);

        online(true);
        activity.findViewById(R.id.buttonGospel).performClick();
        View gospel = screen(GospelFragment.class);
        assertTrue(activity.findViewById(R.id.buttonGospel).isSelected());
        String token = AppSettings.getUserAccessToken(activity);
        assertNotNull(token);
        // The first load carries the user's access token as a query parameter.
        assertEquals("https://bible-app.example/mobile/html/gospel?accessToken=" + token, RecordingWebView.urls.get(0));
        WebView page = gospel.findViewById(R.id.webView);
        // Robolectric never loads pages, so the test calls onPageFinished itself; the app then
        // injects a javascript: call setting the default font size of 16px.
        shadowOf(page).getWebViewClient().onPageFinished(page, RecordingWebView.urls.get(0));
        assertTrue(lastUrl().startsWith("javascript:") && lastUrl().contains("\"font-size\", \"16px\""));

        // the settings panel re-styles the page; back closes the panel, a second opening shows it again
        gospel.findViewById(R.id.buttonSettings).performClick();
        settle();
        View panel = gospel.findViewById(R.id.layoutSettingsPanel);
        assertTrue(panel.isShown());
        // One step up turns 16px into 18px through another javascript: call.
        gospel.findViewById(R.id.buttonFontSizeUp).performClick();
        assertTrue(lastUrl().contains("\"font-size\", \"18px\""));
        gospel.findViewById(R.id.checkboxNightMode).performClick();
        assertTrue(lastUrl().contains("\"background-color\", \"black\""));
        Thread.sleep(550);
        // Back with the panel open closes only the panel; the gospel screen stays current.
        activity.onBackPressed();
        settle();
        assertFalse(panel.isShown());
        assertTrue(activity.currentScreen() instanceof GospelFragment);
        gospel.findViewById(R.id.buttonSettings).performClick();
        settle();
        assertTrue(panel.isShown());

        // the page's sigl link calls android.onGospelPopup
        ((MainActivity) shadowOf(page).getJavascriptInterface("android")).onGospelPopup("J 3,16", "<p>Tak Bóg umiłował świat</p>");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("J 3,16", ((TextView) popup.findViewById(R.id.title)).getText().toString());
        WebView content = popup.findViewById(R.id.content);
        // The popup renders the passed HTML in its own WebView through loadDataWithBaseURL.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("<p>Tak Bóg umiłował świat</p>"));
    }

    @Test
    public void liturgy_offlineRefused_onlineLoadsPageAndReportsLoadError() {
        startApp();
        online(false);
        activity.findViewById(R.id.buttonLiturgy).performClick();
        assertEquals(activity.getString(R.string.network_required), lastMessage());
        assertTrue(activity.currentScreen() instanceof StartFragment);

        online(true);
        activity.findViewById(R.id.buttonLiturgy).performClick();
        View liturgy = screen(LiturgyFragment.class);
        assertTrue(activity.findViewById(R.id.buttonLiturgy).isSelected());
        // The liturgy page is a fixed outside address, loaded with no token and without logging
        // in.
        assertEquals("https://odslowa.pl/pobierz-czytania", RecordingWebView.urls.get(0));
        WebView page = liturgy.findViewById(R.id.webView);
        shadowOf(page).getWebViewClient().onPageFinished(page, RecordingWebView.urls.get(0));
        // Same 16px default after the load; the liturgy screen has its own font-size button.
        assertTrue(lastUrl().contains("font-size\", \"16px\""));
        liturgy.findViewById(R.id.buttonFontSizeUp).performClick();
        assertTrue(lastUrl().contains("font-size\", \"18px\""));

        // Resetting makes lastMessage read the alert the load error raises, not the earlier
        // offline one.
        ShadowAlertDialog.reset();
        // A main-frame host-lookup failure is built by hand, since the shadow WebView never fails
        // a load; the app answers it with the same network_required alert as being offline.
        shadowOf(page).getWebViewClient().onReceivedError(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(RecordingWebView.urls.get(0)); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(activity.getString(R.string.network_required), lastMessage());
    }

    @Test
    public void reportError_promptTopicDetailsAcceptAndChooserThenConfirmation() throws Exception {
        startApp();
        logIn("report@example.pl");
        activity.findViewById(R.id.buttonReportError).performClick();
        View report = screen(ReportErrorFragment.class);
        Spinner topics = report.findViewById(R.id.spinnerTopic);
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) topics.getAdapter();
        String[] expected = activity.getResources().getStringArray(R.array.report_error_topics);
        assertEquals(expected.length, adapter.getCount());
        // The first topic is a prompt: selected at start and disabled in the adapter, while index
        // 1 onward can be picked.
        assertEquals(expected[0], topics.getSelectedItem());
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        // The details text is prefilled with the user's login, the app version line, the system
        // and the device.
        String details = ((EditText) report.findViewById(R.id.editError)).getText().toString();
        assertTrue(details, details.contains("- użytkownik: report@example.pl")
                && details.contains("Android 1.47, b8") && details.contains("- system: Android ")
                && details.contains("- urządzenie: "));

        ShadowActivity shadow = shadowOf(activity);
        View send = report.findViewById(R.id.buttonSend);
        assertNull(shadowOf(activity.getApplication()).getLatestPopupWindow());
        // With the prompt still selected, Send opens the topic list as a popup instead of sending.
        send.performClick();
        PopupWindow list = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(list.isShowing());
        list.dismiss();
        topics.setSelection(2);
        ShadowAlertDialog.reset();
        // With a real topic chosen but the terms not accepted, Send only shows the accept tip and
        // starts no activity.
        send.performClick();
        assertEquals(activity.getString(R.string.report_error_accept_tip), lastMessage());
        assertNull(shadow.getNextStartedActivity());

        report.findViewById(R.id.buttonAccept).performClick();
        // After Accept, Send starts a chooser for a result around an ACTION_SEND mail whose
        // subject is the chosen topic and whose text is the prefilled details.
        send.performClick();
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(expected[2], mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(details, mail.getStringExtra(Intent.EXTRA_TEXT));

        // the chooser reports the picked app, then returns
        IntentSender picked = chooser.intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // A made-up mail component is sent the way a chooser reports it; RESULT_OK afterwards must
        // bring the report_error_sent confirmation.
        picked.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("pl.poczta", "pl.poczta.Compose")), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.report_error_sent), lastMessage());
    }

    @Test
    public void about_showsAssetPage_termsLinkOpensRegulations() throws Exception {
        startApp();
        activity.findViewById(R.id.buttonAbout).performClick();
        View about = screen(AboutFragment.class);
        // Lines are joined without separators, and the page data must equal that string exactly.
        String asset = new BufferedReader(new InputStreamReader(activity.getAssets().open("O_aplikacji.html"), "UTF-8"))
                .lines().collect(Collectors.joining());
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
        // The asset folder as base URL lets relative links and images in the page resolve to other
        // bundled assets.
        assertEquals("file:///android_asset/", page.baseUrl);
        assertEquals(asset, page.data);

        activity.findViewById(R.id.buttonLoginRegister).performClick();
        // The terms link on the login screen opens the regulations page through an ACTION_VIEW
        // intent for another app to show.
        screen(LoginFragment.class).findViewById(R.id.buttonTerms).performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://app.example/regulations", terms.getDataString());
    }
}
