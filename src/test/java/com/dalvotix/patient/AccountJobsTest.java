/*
 * Drives each account feature through real activities under Robolectric, the way a user would. The
 * helpers start screens, fill in fields, click, and follow the intents those screens start. They
 * then wait until the backend's answer shows up in the shared preferences, a dialog or a snackbar.
 * Most tests check both the app's stored session and the server's own record, read back through
 * CitizenRepository or a fresh login, so a change that only updates the screen still fails. Many
 * helpers are static and package-visible so that AccountRulesTest drives screens the same way.
 */
package com.dalvotix.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginResult;
import com.strongloop.android.loopback.callbacks.ObjectCallback;

import app.model.Citizen;
import app.repository.CitizenRepository;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The account jobs, each the way a person does it, against the server stand-in. */
public class AccountJobsTest extends BackendTestBase {

    /**
     * The Application built for the current test. Its rest adapter is the one the activities reach
     * through getApplication.
     */
    static DalvotixApplication app() {
        return (DalvotixApplication) RuntimeEnvironment.getApplication();
    }

    /** Builds the activity that from started last, checking its class. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent it returns. A second call on the same
        // activity therefore sees the following launch, or null when there is none.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // setup runs the activity through create, start, resume and becoming visible, so its views
        // and click listeners are ready before the test touches them.
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static Intent next(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null while no AlertDialog has been shown, so wait conditions can compare against
        // it without throwing.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    static String snackbar(Activity a) {
        // Runs pending main-looper work first, so a Snackbar posted from a server callback is
        // attached before the view lookup. A null result means no snackbar is showing.
        ShadowLooper.idleMainLooper();
        TextView t = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /** The Facebook SDK keeps the first test's Application in a static; a device has only one. */
    static void useThisAppForFacebook() throws Exception {
        java.lang.reflect.Field context = com.facebook.FacebookSdk.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        // A null target sets the static field, replacing whatever Application an earlier test left
        // there.
        context.set(null, app());
    }

    static LoginActivity openLogin() {
        // Reaches the login screen through the splash screen's button, which is the path a user
        // takes, instead of starting LoginActivity directly.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.loginButton.performClick();
        return follow(splash, LoginActivity.class);
    }

    static LoginActivity logIn(String email, String password) {
        LoginActivity login = openLogin();
        login.emailField.setText(email);
        login.passwordField.setText(password);
        login.loginButton.performClick();
        // Stops at whichever comes first: the stored login flag on success, or an error snackbar
        // on failure. Callers can then assert either outcome.
        waitFor(() -> prefs().getBoolean("login_status", false) || snackbar(login) != null);
        return login;
    }

    /** The server's record of the logged-in user, fetched through the app's repository. */
    static Citizen currentUser() {
        // A one-element array lets the anonymous callback hand back its answer. It stays null
        // until the answer arrives, then holds either the Citizen or the Throwable.
        final Object[] out = {null};
        app().getRestAdapter().createRepository(CitizenRepository.class).findCurrentUser(new ObjectCallback<Citizen>() {
            public void onSuccess(Citizen c) { out[0] = c; }
            public void onError(Throwable t) { out[0] = t; }
        });
        waitFor(() -> out[0] != null);
        // An error answer gives null instead of throwing, so an assertion on the result fails with
        // a clear message.
        return out[0] instanceof Citizen ? (Citizen) out[0] : null;
    }

    static boolean canLogIn(String email, String password) {
        final Boolean[] out = {null};
        // Logs in straight through the repository rather than through LoginActivity, to learn
        // whether the server accepts this password. out[0] becomes true or false.
        app().getRestAdapter().createRepository(CitizenRepository.class).loginUser(email, password, new CitizenRepository.CitizenLoginCallback() {
            public void onSuccess(com.strongloop.android.loopback.AccessToken t, Citizen c) { out[0] = true; }
            public void onError(Throwable t) { out[0] = false; }
        });
        waitFor(() -> out[0] != null);
        return out[0];
    }

    /** The link in the last mail the server sent to that address. */
    Uri mailLink(String email) throws Exception {
        // Uri.encode escapes the address for the query string. The response is a JSON array of
        // every mail sent to that address.
        try (InputStream in = new URL(server.host() + "/mail?to=" + Uri.encode(email)).openStream()) {
            // The \A delimiter makes Scanner return the whole response body as a single token.
            JSONArray mails = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            // The last array entry is the newest mail, and its "link" field is what the user would
            // tap.
            return Uri.parse(mails.getJSONObject(mails.length() - 1).getString("link"));
        }
    }

    static void pressDialogOk() {
        // The app's confirmation dialogs use the neutral button as their OK. Idling the looper
        // lets the click handler run, for example finishing the screen, before the caller asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void logInWithEmailAndPassword() {
        LoginActivity login = logIn("budi@example.com", "rahasia123");
        Intent home = next(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set on the Home intent, so Home replaces the login
        // screens in the back stack.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("u1", prefs().getString("uid", ""));
        assertEquals("Budi Setiawan", prefs().getString("username", ""));
        assertEquals("081234567890", prefs().getString("hp", ""));
        assertEquals("native", prefs().getString("login_from", ""));
        // The token's value is chosen by the server, so the test only checks that one was stored.
        assertFalse(prefs().getString("token", "").isEmpty());
    }

    @Test
    public void logInWithFacebook() throws Exception {
        useThisAppForFacebook();
        LoginActivity login = openLogin();
        // The test builds a Facebook token itself and passes it to LoginActivity.onSuccess, the
        // callback the Facebook SDK calls after a successful login.
        AccessToken fb = new AccessToken("fb-token-budi", "0", "fb-budi", null, null, null, null, null, null, null);
        login.onSuccess(new LoginResult(fb, Collections.<String>emptySet(), Collections.<String>emptySet()));
        waitFor(() -> prefs().getBoolean("login_status", false));
        assertEquals("facebook-login", prefs().getString("login_from", ""));
        assertEquals("u1", prefs().getString("uid", ""));
        assertEquals("budi@example.com", prefs().getString("email", ""));
        assertEquals(HomeActivity.class.getName(), next(login).getComponent().getClassName());
        // Reads the server's record through the session that the Facebook login stored, to show
        // the token led to the existing account.
        assertEquals("Budi Setiawan", currentUser().get("nama"));
    }

    @Test
    public void registerThenVerifyFromTheMailedLink() throws Exception {
        LoginActivity login = openLogin();
        login.registerText.performClick();
        RegisterActivity register = follow(login, RegisterActivity.class);
        register.edtNamaLengkap.setText("Dewi Lestari");
        register.edtEmail.setText("dewi@example.com");
        register.edtPassword.setText("dewi789");
        register.edtConfirmPassword.setText("dewi789");
        // Clicking relPerempuan sets the gender that the server later holds as "2".
        register.relPerempuan.performClick();
        register.btnRegister.performClick();
        waitFor(() -> prefs().getBoolean("login_status", false));
        assertEquals(HomeActivity.class.getName(), next(register).getComponent().getClassName());
        Citizen created = currentUser();
        assertEquals("Dewi Lestari", created.get("nama"));
        assertEquals("2", created.get("gender"));
        // A newly registered account starts unverified. Only the mailed link should change that.
        assertEquals(false, created.get("emailVerified"));

        // The mailed link opens the app; Splash hands it to Home, which routes "verify" to VerifyActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, mailLink("dewi@example.com"))).setup().get();
        Intent home = next(splash);
        assertEquals("verify", home.getStringExtra("Purpose"));
        // The intent that Splash started for Home is pointed at VerifyActivity, keeping its extras
        // such as the token from the link.
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, home.setClass(splash, VerifyActivity.class)).setup().get();
        verify.verifyButton.performClick();
        // Uses peek rather than take, so that next(verify) below still finds the same intent.
        waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), next(verify).getComponent().getClassName());
        assertEquals(true, currentUser().get("emailVerified"));
        // The gender chosen at registration also reaches the stored preferences by the end of
        // verification.
        assertEquals("2", prefs().getString("gender", ""));
    }

    @Test
    public void resetForgottenPasswordFromTheMailedLink() throws Exception {
        LoginActivity login = openLogin();
        login.forgotPasswordText.performClick();
        ForgotPasswordRequestActivity request = follow(login, ForgotPasswordRequestActivity.class);
        request.emailEdit.setText("citra@example.com");
        request.submitButton.performClick();
        // Waits for the confirmation dialog before reading the mail, so the server has already
        // handled the request.
        waitFor(() -> request.getString(R.string.reset_password_message_has_been_sent).equals(dialogText()));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, mailLink("citra@example.com"))).setup().get();
        // A reset link leads from Splash straight to ForgetPasswordActivity, not through Home as
        // the verify link does.
        ForgetPasswordActivity reset = follow(splash, ForgetPasswordActivity.class);
        reset.newPasswordEdit.setText("citraBaru1");
        reset.confirmPasswordEdit.setText("citraBaru1");
        reset.submitButton.performClick();
        waitFor(() -> reset.getString(R.string.your_password_changed).equals(dialogText()));
        pressDialogOk();
        assertTrue(reset.isFinishing());
        // Both passwords are checked against the server: the new one must work and the old one
        // must be refused.
        assertTrue(canLogIn("citra@example.com", "citraBaru1"));
        assertFalse(canLogIn("citra@example.com", "citra456"));
    }

    @Test
    public void changePasswordInsideTheApp() {
        logIn("budi@example.com", "rahasia123");
        String oldToken = prefs().getString("token", "");
        // With the rest adapter cleared, ChangePasswordActivity has to work from the stored
        // session alone.
        app().restAdapter = null; // the app is opened again later: a new process
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        change.currentPasswordInput.setText("rahasia123");
        change.newPasswordInput.setText("rahasiaBaru");
        change.retypePasswordInput.setText("rahasiaBaru");
        // The change is sent from the action bar's apply item, which this screen has in place of a
        // button.
        shadowOf(change).clickMenuItem(R.id.action_apply);
        waitFor(() -> change.getString(R.string.your_password_changed).equals(dialogText()));
        pressDialogOk();
        assertTrue(change.isFinishing());

        String newToken = prefs().getString("token", "");
        // A password change must give a new access token, and the app must store it in place of
        // the old one.
        assertNotEquals(oldToken, newToken);
        // no password, new or old, stays on the device
        assertFalse(prefs().contains("password"));
        // A screen that re-reads the stored token, as the appointment screen does, still reaches the server.
        app().getRestAdapter().setAccessToken(newToken);
        // Reading the user with the new token shows that the stored token is valid, not merely
        // different from the old one.
        assertEquals("Budi Setiawan", currentUser().get("nama"));
        assertTrue(canLogIn("budi@example.com", "rahasiaBaru"));
        assertFalse(canLogIn("budi@example.com", "rahasia123"));
    }

    @Test
    public void manageAccountEditsNameAndPhone() {
        logIn("budi@example.com", "rahasia123");
        ManageAccountActivity manage = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
        assertEquals("Budi Setiawan", manage.namaText.getText().toString());
        assertEquals("081234567890", manage.phoneText.getText().toString());
        assertEquals("budi@example.com", manage.emailText.getText().toString());

        // Each pair is a field key and its new value. The key is also the "intent" extra that
        // tells the editor which field it is editing.
        String[][] edits = {{"nama", "Budi Santoso"}, {"hp", "089900011122"}};
        for (String[] edit : edits) {
            (edit[0].equals("nama") ? manage.namaText : manage.phoneText).performClick();
            Intent intent = next(manage);
            assertEquals(edit[0], intent.getStringExtra("intent"));
            ManageAccountEditActivity editor = Robolectric.buildActivity(ManageAccountEditActivity.class, intent).setup().get();
            editor.editText.setText(edit[1]);
            shadowOf(editor).clickMenuItem(R.id.action_apply);
            waitFor(editor::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
            // The editor's result is handed to the manage screen by hand, as the system would do
            // on return, so the manage screen can refresh its text.
            shadowOf(manage).receiveResult(intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        }
        assertEquals("Budi Santoso", manage.namaText.getText().toString());
        assertEquals("089900011122", manage.phoneText.getText().toString());
        Citizen saved = currentUser();
        assertEquals("Budi Santoso", saved.get("nama"));
        assertEquals("089900011122", saved.get("hp"));

        // A freshly built screen must show the new values, proving they were saved and not only
        // displayed.
        ManageAccountActivity reopened = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
        assertEquals("Budi Santoso", reopened.namaText.getText().toString());
        assertEquals("089900011122", reopened.phoneText.getText().toString());
    }

    @Test
    public void notificationSwitchFromPrivacySettings() {
        logIn("budi@example.com", "rahasia123");
        ManageAccountActivity manage = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
        manage.emailText.performClick();
        PrivacyActivity privacy = follow(manage, PrivacyActivity.class);
        assertEquals("budi@example.com", privacy.emailText.getText().toString());
        // Notifications start enabled for this account.
        assertTrue(privacy.notificationCheckBox.isChecked());

        privacy.notificationCheckBox.performClick();
        // Waits until the server's record shows notif as false, then checks that the local
        // preference followed.
        waitFor(() -> Boolean.FALSE.equals(currentUser().get("notif")));
        assertFalse(prefs().getBoolean("notif", true));

        privacy.passwordText.performClick();
        assertEquals(ChangePasswordActivity.class.getName(), next(privacy).getComponent().getClassName());
    }

    @Test
    public void chooseLanguage() {
        SettingLanguageActivity setting = Robolectric.buildActivity(SettingLanguageActivity.class).setup().get();
        // With no language stored, the screen starts in English.
        assertTrue(setting.englishRadio.isChecked());
        assertEquals("Language", setting.getSupportActionBar().getTitle().toString());

        setting.indonesiaRadio.performClick();
        // Choosing a language stores its code at once and retitles the open screen without
        // rebuilding it.
        assertEquals("id", prefs().getString("language", ""));
        assertTrue(setting.indonesiaRadio.isChecked() && !setting.englishRadio.isChecked());
        assertEquals("Bahasa", setting.getSupportActionBar().getTitle().toString());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A screen created afterwards shows its text in the stored language as well.
        assertEquals("Masuk", login.titleText.getText().toString());

        SettingLanguageActivity again = Robolectric.buildActivity(SettingLanguageActivity.class).setup().get();
        // Reopening shows the stored choice checked. Switching back must store "en" and retitle
        // the screen again.
        assertTrue(again.indonesiaRadio.isChecked());
        again.englishRadio.performClick();
        assertEquals("en", prefs().getString("language", ""));
        assertEquals("Language", again.getSupportActionBar().getTitle().toString());
    }
}
