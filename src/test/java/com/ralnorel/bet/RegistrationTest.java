/*
 * Drives registration, password recovery and login-name recovery through Robolectric, checking the
 * messages and field errors the app shows. The registration form is built from the server's
 * description, and each field is found by its tag inside R.id.fields. field, error and next read
 * and press that form. openRegistration and completeSecondStep are shared by both registration
 * tests. The second step's fields only appear after the first step is submitted with values the
 * server accepts.
 */
package com.ralnorel.bet;

import static com.ralnorel.bet.AppRun.shown;
import static com.ralnorel.bet.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Registration through the server's form, password and login-name recovery, the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** The shown field the server's form made for this id. */
    static View field(Main main, String id) {
        // shown gives null when Register is not on screen, so waitUntil can poll this before the
        // form exists.
        Register r = shown(main, Register.class);
        View v = r == null ? null : r.getView().findViewById(R.id.fields).findViewWithTag(id);
        // A hidden field counts as absent, so waiting on a second-step field succeeds only once
        // that step is visible.
        return v != null && v.isShown() ? v : null;
    }

    static String error(Main main, String id) {
        // Error views are tagged with the field id plus "error", and a missing or hidden one reads
        // as "", as the email check expects.
        View v = shown(main, Register.class).getView().findViewWithTag(id + "error");
        return v != null && v.isShown() ? ((TextView) v).getText().toString() : "";
    }

    static void next(Main main) {
        shown(main, Register.class).getView().findViewById(R.id.next).performClick();
    }

    static void openRegistration(Main main) {
        // The registration form is reached from the login screen's create-account button.
        AccountLoginTest.openLogin(main).getView().findViewById(R.id.createAccountButton).performClick();
        // The login field belongs to the first step, so its presence means the server's form has
        // been built.
        AppRun.waitUntil("the first step", () -> field(main, "login") != null);
    }

    /** The second step filled in as a user does (the date through its picker), then Register; returns the message shown. */
    static String completeSecondStep(Main main) {
        AppRun.waitUntil("the second step", () -> field(main, "first_name") != null);
        type(main, "first_name", "Rita");
        type(main, "last_name", "Vale");
        type(main, "phone", "+37061234567");
        type(main, "city", "Kaunas");
        field(main, "dob").performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so this picks 17 May 1990.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date reaches the DateItem only after the positive button, so wait until it holds a
        // selection.
        AppRun.waitUntil("the date", () -> ((DateItem) field(main, "dob")).getSelected() != null);
        ((CheckBox) field(main, "terms").findViewById(R.id.check)).setChecked(true);
        next(main);
        // Completion is confirmed by the dialog text, which is returned for the caller to check
        // the details.
        AppRun.waitUntil("the completion", () -> AppRun.dialogText().contains("has been created"));
        return AppRun.dialogText();
    }

    /** Registration: the first step's field errors come from the server; both steps completed log the new account in. */
    @Test
    public void registerThroughTheServersForm() throws Exception {
        Main main = AppRun.start(false);
        openRegistration(main);
        // "demo" is already taken and the confirmation differs, so the first submit should return
        // two field errors.
        type(main, "login", "demo");
        type(main, "email", "acc1.rita@mail.example");
        type(main, "password", "secret1");
        type(main, "password_confirmation", "secret2");
        next(main);
        // Errors arrive from the server asynchronously, so wait for the login one before reading
        // the others.
        AppRun.waitUntil("the field errors", () -> error(main, "login").length() > 0);
        assertEquals("This login name is taken", error(main, "login"));
        assertEquals("The passwords do not match", error(main, "password_confirmation"));
        // An accepted field shows no error.
        assertEquals("", error(main, "email"));
        // Corrected values that the server accepts, so the second step can open.
        type(main, "login", "acc1_rita");
        type(main, "password", "secret1");
        type(main, "password_confirmation", "secret1");
        next(main);
        String message = completeSecondStep(main);
        assertTrue(message, message.contains("Welcome, Rita! Your account acc1_rita has been created."));
        // The welcome dialog is closed before waiting for the logged-in state.
        ShadowDialog.getLatestDialog().dismiss();
        AccountLoginTest.waitLoggedInAs(main, "acc1_rita");
    }

    /** Install referrer: the INSTALL_REFERRER broadcast's source is kept and sent with the registration; the stand-in's welcome names it. */
    @Test
    public void installReferrerGoesWithTheRegistration() throws Exception {
        Main main = AppRun.start(false);
        // The broadcast is addressed to the app's own package with the referrer extra. Its
        // utm_source value, partner42, is what the welcome message must name.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(main.getPackageName()).putExtra("referrer", "utm_source=partner42&utm_medium=banner"));
        openRegistration(main);
        type(main, "login", "acc1_ref");
        type(main, "email", "acc1.ref@mail.example");
        type(main, "password", "secret1");
        type(main, "password_confirmation", "secret1");
        next(main);
        String message = completeSecondStep(main);
        assertTrue(message, message.contains("acc1_ref has been created. You were invited by partner42."));
    }

    static void restore(Main main, int button, String email, String reply) {
        // Looked up by tag on each call, so the helper acts on whatever fragment carries that tag
        // at the time.
        View screen = main.getSupportFragmentManager().findFragmentByTag("Account.RestorePassword").getView();
        ((EditText) screen.findViewById(R.id.nameText)).setText(email);
        // button selects reset-password or get-user-name, and both read the same e-mail field.
        screen.findViewById(button).performClick();
        // Each attempt ends in a dialog with the server's reply, whose expected text is passed to
        // AppRun.closeDialogWith.
        AppRun.closeDialogWith(reply);
    }

    /** Password and login-name recovery: a password reset and the login name are sent to a known e-mail; an unknown one gets the server's error. */
    @Test
    public void restorePasswordAndFindLoginName() throws Exception {
        Main main = AppRun.start(false);
        AccountLoginTest.openLogin(main).getView().findViewById(R.id.forgotPasswordButton).performClick();
        AppRun.waitUntil("the restore screen", () -> main.getSupportFragmentManager().findFragmentByTag("Account.RestorePassword") != null);
        // An unknown address gets the same error text from both actions.
        restore(main, R.id.resetPasswordButton, "nobody@mail.example", "There is no account with this e-mail address");
        restore(main, R.id.resetPasswordButton, "demo@brand.example", "Instructions to reset your password have been sent to demo@brand.example");
        restore(main, R.id.getUserName, "nobody@mail.example", "There is no account with this e-mail address");
        restore(main, R.id.getUserName, "demo@brand.example", "Your login name has been sent to demo@brand.example");
        // Reads the mail recorded for this address to confirm the login name was actually sent.
        String mails = AppRun.standIn("/_standin/mail.json?to=demo@brand.example", null);
        assertTrue(mails, mails.contains("Your login name is demo."));
    }
}
