/*
 * Covers the refusals and branches behind the account features. It checks that empty or mismatched
 * input is refused before any request, and that wrong passwords, taken emails and bad tokens are
 * reported once the server answers. It also covers a login started on behalf of another screen,
 * which returns a result instead of opening Home. After a refusal, most tests confirm nothing
 * changed, often by checking through canLogIn that the old password still works. The class reuses
 * AccountJobsTest's static helpers, so screens are driven the same way in both classes.
 */
package com.dalvotix.patient;

import static com.dalvotix.patient.AccountJobsTest.canLogIn;
import static com.dalvotix.patient.AccountJobsTest.dialogText;
import static com.dalvotix.patient.AccountJobsTest.logIn;
import static com.dalvotix.patient.AccountJobsTest.openLogin;
import static com.dalvotix.patient.AccountJobsTest.prefs;
import static com.dalvotix.patient.AccountJobsTest.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths the account jobs rest on. */
public class AccountRulesTest extends BackendTestBase {

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity login = openLogin();
        // With both fields empty, the email check answers first with a toast. The password message
        // appears only once an email is filled in.
        login.loginButton.performClick();
        assertEquals(login.getString(R.string.please_input_the_email), ShadowToast.getTextOfLatestToast());
        login.emailField.setText("budi@example.com");
        login.loginButton.performClick();
        assertEquals(login.getString(R.string.please_input_the_password), ShadowToast.getTextOfLatestToast());

        // With a wrong password, logIn returns when the error snackbar appears, because
        // login_status never becomes true.
        login = logIn("budi@example.com", "salah");
        assertEquals(login.getString(R.string.please_make_sure_email_or_password), snackbar(login));
        assertFalse(prefs().getBoolean("login_status", false));
        // A failed login must not open Home.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aScreenWaitingForLoginGetsTheResult() {
        // The caller is given only by name and is never built. The login screen just needs a
        // calling activity to reply to.
        ComponentName room = new ComponentName("com.dalvotix.patient", "com.dalvotix.patient.RoomDetailActivity");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).setCallingActivity(room);
        login.emailField.setText("budi@example.com");
        login.passwordField.setText("rahasia123");
        login.loginButton.performClick();
        // With a caller set, a successful login finishes with RESULT_OK instead of opening Home.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Going on to register is no login yet: the caller is told "canceled".
        LoginActivity other = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(other).setCallingActivity(room);
        other.registerText.performClick();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }

    @Test
    public void facebookTokenNotLinkedToAnAccountDoesNotLogIn() throws Exception {
        AccountJobsTest.useThisAppForFacebook();
        LoginActivity login = openLogin();
        // Runs the login task directly with a token that the server links to no account, without
        // going through the Facebook SDK callback.
        new app.core.ui.FacebookLoginTask(login, login).execute("unknown-facebook-token");
        // Waits until the server's answer is recorded in the repository's own preferences. The
        // main looper is then idled so the task's completion runs before the checks.
        waitFor(() -> AccountJobsTest.app().getSharedPreferences(app.repository.CitizenRepository.RESTADAPTER_CLASS_NAME, 0).contains("currentUserId"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The app's session stays logged out and the login screen stays open.
        assertFalse(prefs().getBoolean("login_status", false));
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerRefusesMismatchEmptyNameAndTakenEmail() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.edtEmail.setText("eko@example.com");
        register.edtPassword.setText("eko12345");
        register.edtConfirmPassword.setText("eko00000");
        register.edtNamaLengkap.setText("Eko");
        register.btnRegister.performClick();
        // A confirmation password that differs from the password is refused with a toast.
        assertEquals(register.getString(R.string.make_sure_your_password_same), ShadowToast.getTextOfLatestToast());
        register.edtConfirmPassword.setText("eko12345");
        register.edtNamaLengkap.setText("");
        register.btnRegister.performClick();
        assertEquals(register.getString(R.string.please_input_complete_name), ShadowToast.getTextOfLatestToast());
        // Neither refusal created the account on the server.
        assertFalse(canLogIn("eko@example.com", "eko12345"));

        register.edtNamaLengkap.setText("Budi Lain");
        register.edtEmail.setText("budi@example.com");
        // An email that is already registered is refused by the server and reported in a snackbar.
        // The existing account keeps its password.
        register.btnRegister.performClick();
        waitFor(() -> snackbar(register) != null);
        assertEquals(register.getString(R.string.register_failed), snackbar(register));
        assertTrue(canLogIn("budi@example.com", "rahasia123"));
    }

    @Test
    public void changePasswordRefusesMismatchAndWrongCurrentPassword() {
        logIn("budi@example.com", "rahasia123");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        change.currentPasswordInput.setText("rahasia123");
        change.newPasswordInput.setText("baru1");
        change.retypePasswordInput.setText("baru2");
        shadowOf(change).clickMenuItem(R.id.action_apply);
        // When the new and retyped passwords differ, the inline error shows and the progress bar
        // never appears, so no request was sent.
        assertEquals(View.VISIBLE, change.newPasswordError.getVisibility());
        assertEquals(View.GONE, change.progressBar.getVisibility());

        change.currentPasswordInput.setText("bukan-ini");
        change.retypePasswordInput.setText("baru1");
        shadowOf(change).clickMenuItem(R.id.action_apply);
        // The retyped password now matches, so the inline error is hidden and the wrong current
        // password is left for the server to refuse.
        assertEquals(View.GONE, change.newPasswordError.getVisibility());
        waitFor(() -> snackbar(change) != null);
        assertEquals(change.getString(R.string.change_password_failed), snackbar(change));
        // The screen stays open after a failure, so the user can try again.
        assertFalse(change.isFinishing());
        assertTrue(canLogIn("budi@example.com", "rahasia123"));
    }

    @Test
    public void resetRefusesBadInputAndAUsedToken() {
        ForgotPasswordRequestActivity request = Robolectric.buildActivity(ForgotPasswordRequestActivity.class).setup().get();
        request.emailEdit.setText("not-an-email");
        request.submitButton.performClick();
        // Text that is not an email address is refused on the device with a snackbar.
        assertEquals(request.getString(R.string.the_email_is_not_valid), snackbar(request));

        // The extras a reset link carries, built by hand here with a token the server never
        // issued.
        Intent link = new Intent().putExtra("Purpose", "resetpassword").putExtra("token", "no-such-token").putExtra("email", "citra@example.com");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        ForgetPasswordActivity reset = AccountJobsTest.follow(splash, ForgetPasswordActivity.class);
        reset.newPasswordEdit.setText("abc");
        reset.confirmPasswordEdit.setText("abd");
        reset.submitButton.performClick();
        // Mismatched passwords are caught before any request is sent.
        assertEquals(reset.getString(R.string.your_password_did_not_match), snackbar(reset));
        reset.confirmPasswordEdit.setText("abc");
        reset.submitButton.performClick();
        waitFor(() -> reset.getString(R.string.change_password_failed).equals(snackbar(reset)));
        // The original password still works after the refused reset.
        assertTrue(canLogIn("citra@example.com", "citra456"));
    }

    @Test
    public void verifyWithAWrongTokenLeavesTheAccountUnconfirmed() {
        Intent link = new Intent().putExtra("email", "citra@example.com").putExtra("token", "wrong");
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, link).setup().get();
        verify.verifyButton.performClick();
        waitFor(() -> snackbar(verify) != null);
        // A refused token is reported with the general connection error message, and Home is not
        // opened.
        assertEquals(verify.getString(R.string.connection_error_please_try_again), snackbar(verify));
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    @Test
    public void editRefusesEmptyAndSkipsUnchangedValues() {
        logIn("budi@example.com", "rahasia123");
        Intent intent = new Intent().putExtra("intent", "hp");
        ManageAccountEditActivity edit = Robolectric.buildActivity(ManageAccountEditActivity.class, intent).setup().get();
        edit.editText.setText("");
        shadowOf(edit).clickMenuItem(R.id.action_apply);
        // An empty value is refused with a dialog, not a toast or a snackbar.
        assertEquals(edit.getString(R.string.text_field_cannot_empty), dialogText());
        edit.editText.setText("081234567890");
        shadowOf(edit).clickMenuItem(R.id.action_apply);
        // Saving the value the account already has still finishes the screen, but with
        // RESULT_CANCELED, telling the caller nothing changed.
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    }
}
