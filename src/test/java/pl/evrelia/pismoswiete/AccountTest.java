/*
 * Robolectric tests that drive the account screens of MainActivity by typing into fields and
 * clicking buttons. They then check the alert texts, the screens shown and what AppSettings holds.
 * The helpers wait for a screen type to have its view, confirm the newest alert and read its
 * message, and register accounts straight through ApiCalls. Each test starts the app with startApp
 * and covers one flow: e-mail login, registration and the password reminder, the account screen
 * and logout, Facebook and Google sign-in, and the premium code.
 */
package pl.evrelia.pismoswiete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.data.ApiCalls;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.fragments.BaseFragment;
import pl.evrelia.pismoswiete.fragments.LoginFragment;
import pl.evrelia.pismoswiete.fragments.MyAccountFragment;
import pl.evrelia.pismoswiete.fragments.RegisterFragment;
import pl.evrelia.pismoswiete.fragments.RemindPasswordFragment;
import pl.evrelia.pismoswiete.fragments.StartFragment;
import pl.pismoswiete.standard.R;

public class AccountTest extends AppTestBase {

    @After
    public void resetStandIns() {
        // Clears the answer preset on LoginManager so a later test does not inherit the Facebook
        // result set here.
        LoginManager.setStandInAnswer(null, null);
    }

    private View screen(Class<? extends BaseFragment> type) {
        // Waits until the current screen is of the asked type and its view exists, so findViewById
        // on the result does not return null.
        waitUntil(() -> type.isInstance(activity.currentScreen()) && activity.currentScreen().getView() != null);
        return activity.currentScreen().getView();
    }

    private void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void click(View screen, int id) {
        screen.findViewById(id).performClick();
        // After the click, an always-true condition is passed to waitUntil, as alert and
        // googleAnswer also do after their clicks.
        waitUntil(() -> true);
    }

    /** The message of the newest alert, which is then confirmed with OK. */
    private String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no alert", dialog != null && dialog.isShowing());
        // The message is read before OK is clicked, because the click dismisses the dialog.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        return message;
    }

    /** Waits for the newest alert whose message contains the text, and confirms it. */
    private void awaitAlert(String text) {
        // Matching on the text skips an older alert that is still the latest while the server
        // answer is pending.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(text));
        alert();
    }

    private void register(String email) {
        // A one-element array so the lambda can set the flag that waitUntil polls.
        boolean[] done = {false};
        ApiCalls.registerUser(activity, email, "haslo1", response -> done[0] = true);
        waitUntil(() -> done[0]);
    }

    private boolean shown(View screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void login_checksLocallyThenServer_andStartShowsAccount() {
        startApp();
        register("anna@example.com");
        click(screen(StartFragment.class), R.id.buttonLoginRegister);
        View login = screen(LoginFragment.class);

        type(login, R.id.editEmail, "anna@");
        type(login, R.id.editPassword, "haslo1");
        click(login, R.id.buttonLogIn);
        // The alert is read straight after the click, without awaiting it, so the e-mail check
        // happens before any server call; the short password below is checked the same way.
        assertEquals(activity.getString(R.string.invalid_email), alert());

        type(login, R.id.editEmail, "anna@example.com");
        type(login, R.id.editPassword, "h");
        click(login, R.id.buttonLogIn);
        assertEquals(activity.getString(R.string.invalid_password), alert());

        type(login, R.id.editPassword, "zle-haslo");
        click(login, R.id.buttonLogIn);
        // A well-formed but wrong password reaches the server, whose message is awaited; no user
        // is stored afterwards.
        awaitAlert("Nieprawidłowy e-mail lub hasło.");
        assertFalse(AppSettings.hasUserId(activity));

        type(login, R.id.editPassword, "haslo1");
        click(login, R.id.buttonLogIn);
        View start = screen(StartFragment.class);
        assertTrue(AppSettings.hasUserId(activity));
        assertEquals("anna@example.com", AppSettings.getUserLogin(activity));
        assertEquals("regular", AppSettings.getUserAccountType(activity));
        // No value in the default preferences equals the password.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getAll().containsValue("haslo1"));
        // Logged in, the start screen swaps the login button for logout, account and premium
        // buttons.
        assertFalse(shown(start, R.id.buttonLoginRegister));
        assertTrue(shown(start, R.id.buttonLogout));
        assertTrue(shown(start, R.id.buttonMyAccount));
        assertTrue(shown(start, R.id.buttonPremiumVersion));
    }

    @Test
    public void register_needsMatchingPasswords_thenConfirms_andRemindAnswersKnownAddressOnly() {
        startApp();
        click(screen(StartFragment.class), R.id.buttonLoginRegister);
        click(screen(LoginFragment.class), R.id.buttonRegister);
        View register = screen(RegisterFragment.class);
        type(register, R.id.editEmail, "bartek@example.com");
        type(register, R.id.editPassword, "haslo1");
        type(register, R.id.editPassword2, "haslo2");
        click(register, R.id.buttonRegister);
        // Mismatched passwords are refused locally before any request.
        assertEquals(activity.getString(R.string.passwords_dont_match), alert());

        type(register, R.id.editPassword2, "haslo1");
        click(register, R.id.buttonRegister);
        // The confirmation names the address and leads to the login screen.
        awaitAlert("bartek@example.com");
        View login = screen(LoginFragment.class);

        click(login, R.id.buttonRegister);
        register = screen(RegisterFragment.class);
        type(register, R.id.editEmail, "bartek@example.com");
        type(register, R.id.editPassword, "haslo1");
        type(register, R.id.editPassword2, "haslo1");
        click(register, R.id.buttonRegister);
        // Registering the same address again is refused by the server.
        awaitAlert("już istnieje");

        // The activity's click handler is called directly with a null view to reopen the login
        // screen.
        activity.buttonLoginRegisterClicked(null);
        click(screen(LoginFragment.class), R.id.buttonForgottenPassword);
        View remind = screen(RemindPasswordFragment.class);
        type(remind, R.id.editEmail, "nikt@example.com");
        click(remind, R.id.buttonRemindPassword);
        awaitAlert("Nie znaleziono konta");
        // After an unknown address the reminder screen stays open for another try.
        assertTrue(activity.currentScreen() instanceof RemindPasswordFragment);

        type(remind, R.id.editEmail, "bartek@example.com");
        click(remind, R.id.buttonRemindPassword);
        // A known address gets password_recovery_confirmation filled with the address, and the
        // login screen follows.
        awaitAlert(String.format(activity.getString(R.string.password_recovery_confirmation), "bartek@example.com"));
        screen(LoginFragment.class);
    }

    @Test
    public void myAccountShowsLoginAndLastLogin_logoutClearsUser() {
        startApp();
        logIn("celina@example.com");
        View start = screen(StartFragment.class);
        click(start, R.id.buttonMyAccount);
        View account = screen(MyAccountFragment.class);
        assertEquals("celina@example.com", text(account, R.id.valueEmail));
        // Only the first ten characters of the last-login text are compared with today's date in
        // yyyy-MM-dd.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(account, R.id.valueLastLogin).substring(0, 10));

        activity.onBackPressed();
        start = screen(StartFragment.class);
        // Logout clears the id and login and shows the logged-out set of buttons again.
        click(start, R.id.buttonLogout);
        assertFalse(AppSettings.hasUserId(activity));
        assertNull(AppSettings.getUserLogin(activity));
        assertTrue(shown(start, R.id.buttonLoginRegister));
        assertFalse(shown(start, R.id.buttonLogout));
        assertFalse(shown(start, R.id.buttonMyAccount));
        assertFalse(shown(start, R.id.buttonPremiumVersion));
    }

    @Test
    public void facebookAndGoogleSignIn_throughTheirStandIns() {
        startApp();
        click(screen(StartFragment.class), R.id.buttonLoginRegister);
        // A Facebook answer with no token and an error text is shown as the no_connection_error
        // message.
        LoginManager.setStandInAnswer(null, "net::ERR_INTERNET_DISCONNECTED");
        click(screen(LoginFragment.class), R.id.buttonFacebook);
        assertEquals(activity.getString(R.string.no_connection_error), alert());

        // A Facebook answer with token "1001" logs in with the account type "facebook".
        LoginManager.setStandInAnswer("1001", null);
        click(screen(LoginFragment.class), R.id.buttonFacebook);
        waitUntil(() -> AppSettings.hasUserId(activity));
        assertEquals("facebook", AppSettings.getUserAccountType(activity));
        click(screen(StartFragment.class), R.id.buttonMyAccount);
        assertEquals("Konto Facebook", text(screen(MyAccountFragment.class), R.id.valueEmail));
        // The logout button is searched from the window's decor view rather than from a screen's
        // view.
        click(activity.getWindow().getDecorView(), R.id.buttonLogout);
        assertFalse(AppSettings.hasUserId(activity));

        activity.buttonLoginRegisterClicked(null);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Status 12501 shows no new alert and stores no user.
        googleAnswer(new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 12501));
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(AppSettings.hasUserId(activity));

        googleAnswer(new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 12500));
        // Status 12500 fills the [ERROR] placeholder of google_sign_in_error with
        // "SIGN_IN_FAILED".
        assertEquals(activity.getString(R.string.google_sign_in_error).replace("[ERROR]", "SIGN_IN_FAILED"), alert());

        // An id and an id token log in with the account type "google".
        googleAnswer(new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-7").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "google-token-7"));
        waitUntil(() -> AppSettings.hasUserId(activity));
        assertEquals("google", AppSettings.getUserAccountType(activity));
        click(screen(StartFragment.class), R.id.buttonMyAccount);
        assertEquals("Konto Google", text(screen(MyAccountFragment.class), R.id.valueEmail));

        // the system restores the app from its saved state: the Google account still logs out
        activity = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        // After the activity is rebuilt from a saved Bundle, its logout still clears the Google
        // login.
        click(screen(StartFragment.class), R.id.buttonLogout);
        assertFalse(AppSettings.hasUserId(activity));
    }

    /** Taps the login screen's Google button and hands back the sign-in result. */
    private void googleAnswer(Intent result) {
        click(screen(LoginFragment.class), R.id.buttonGoogle);
        // The activity started for a result must carry ACTION_SIGN_IN; it is then answered with
        // RESULT_OK and the given intent.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, result);
        waitUntil(() -> true);
    }

    @Test
    public void premiumCode_isCheckedLocally_thenRefusedByServer_andUserStaysUnpaid() {
        startApp();
        logIn("dorota@example.com");
        click(screen(StartFragment.class), R.id.buttonPremiumVersion);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View premium = dialog.findViewById(R.id.dialogBackground);
        // Each code fails one local check: "1234" the length, "34A6" a digit, and the last code
        // the checksum.
        String[][] cases = {
                {"1234", activity.getString(R.string.code_error_length)},
                {"1234-5678-9012-34A6", activity.getString(R.string.code_error_digit)},
                {"1234-5678-9012-3456", activity.getString(R.string.code_error_checksum)}};
        for (String[] c : cases) {
            type(premium, R.id.editCode, c[0]);
            click(premium, R.id.buttonConfirm);
            // The code is the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], alert());
        }
        // passes the local checksum (the example in validateCode's comment); the server refuses it
        type(premium, R.id.editCode, "aaaa-aaaa-aaaa-aa5a");
        click(premium, R.id.buttonConfirm);
        awaitAlert("Kod aktywacyjny jest nieprawidłowy.");
        // The server's refusal leaves the dialog open and the user without premium.
        assertTrue(dialog.isShowing());
        assertFalse(AppSettings.getUserPremium(activity));
        dialog.findViewById(R.id.buttonClose).performClick();
        assertFalse(dialog.isShowing());

        // Once premium is granted on the server, a new start of the app fetches it and hides the
        // premium button.
        server.grantPremium("dorota@example.com");
        startApp();
        waitUntil(() -> AppSettings.getUserPremium(activity));
        assertFalse(shown(screen(StartFragment.class), R.id.buttonPremiumVersion));
    }

    private String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
