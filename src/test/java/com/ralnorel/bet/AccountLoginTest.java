package com.ralnorel.bet;

import static com.ralnorel.bet.AppRun.dialogText;
import static com.ralnorel.bet.AppRun.shown;
import static com.ralnorel.bet.AppRun.start;
import static com.ralnorel.bet.AppRun.typeAndLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

/** Logging in and out from the login screen the account tab opens. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    static AccountLoginFragment openLogin(Main main) {
        AppRun.tap(main.findViewById(R.id.optionsAccountButton));
        AppRun.waitUntil("the login screen", () -> shown(main, AccountLoginFragment.class) != null);
        return shown(main, AccountLoginFragment.class);
    }

    /** The stand-in's own record of a user (its test control), read independently of the app. */
    static JSONObject standInUser(String login) throws Exception {
        JSONArray users = new JSONObject(AppRun.standIn("/_standin/state.json", null)).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("login").equals(login)) {
                return users.getJSONObject(i);
            }
        }
        throw new AssertionError("no user " + login);
    }

    /** Logged in: home is back, and the navigation bar shows the balance the stand-in keeps for this user. */
    static void waitLoggedInAs(Main main, String login) throws Exception {
        String balance = standInUser(login).getString("balance") + " €";
        AppRun.waitUntil("logged in as " + login + " with " + balance, () -> main.getApi().isLoggedIn()
                && shown(main, AccountLoginFragment.class) == null && AppRun.texts(main).toString().contains(balance));
        assertEquals(login, main.getApi().getUser().getNick());
    }

    static void logout(Main main) {
        AppRun.tap(main.findViewById(R.id.optionsAccountButton));
        AppRun.waitUntil("the account screen", () -> main.findViewById(R.id.logOutButton) != null && main.findViewById(R.id.logOutButton).isShown());
        main.findViewById(R.id.logOutButton).performClick();
        AppRun.waitUntil("logged out", () -> !main.getApi().isLoggedIn());
    }

    /** The system prompt comes up after the delays the login screen and the biometric library post. */
    static void waitForPrompt(String what) {
        AppRun.waitWithClock(what, () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
    }

    /** Log in with a password: a wrong password shows the server's error; the right one logs in. */
    @Test
    public void loginWithPassword() throws Exception {
        Main main = start(false);
        AccountLoginFragment login = openLogin(main);
        typeAndLogin(login, "empty", "wrong-one");
        AppRun.waitUntil("the server's error", () -> dialogText().contains("Wrong login or password"));
        assertFalse(main.getApi().isLoggedIn());
        ShadowDialog.getLatestDialog().dismiss();
        typeAndLogin(login, "empty", "empty123");
        waitLoggedInAs(main, "empty");
    }

    /** Remembered login and logout: the login name and password ticked to be remembered are filled in after logging out, the password not kept as typed; logout ends the server session. */
    @Test
    public void logoutAndRememberedLogin() throws Exception {
        Main main = start(false);
        AccountLoginFragment login = openLogin(main);
        ((CheckBox) login.getView().findViewById(R.id.save_user_name)).setChecked(true);
        ((CheckBox) login.getView().findViewById(R.id.save_password)).setChecked(true);
        typeAndLogin(login, "empty", "empty123");
        waitLoggedInAs(main, "empty");
        Map<String, ?> kept = main.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).getAll();
        assertFalse(kept.toString(), kept.containsValue("empty123"));
        logout(main);
        JSONObject status = RalnoRelApiTest.call(main.getApi()::getProfile).object;
        assertFalse(status.toString(), status.getJSONObject("user").getBoolean("logged_in"));
        View again = openLogin(main).getView();
        assertEquals("empty", ((EditText) again.findViewById(R.id.nameText)).getText().toString());
        assertEquals("empty123", ((EditText) again.findViewById(R.id.passwordText)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.save_user_name)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.save_password)).isChecked());
    }

    /** Log in with biometrics: after a password login the prompt stores the credentials encrypted; next time the prompt alone logs in. */
    @Test
    public void loginWithBiometrics() throws Exception {
        Main main = start(true);
        typeAndLogin(openLogin(main), "empty", "empty123");
        waitForPrompt("the prompt to save");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitLoggedInAs(main, "empty");
        SharedPreferences prefs = main.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        BiometricHelper helper = new BiometricHelper();
        helper.Build(main, main);
        assertTrue(helper.getSaved());
        assertFalse(helper.getUser().contains("empty"));
        assertEquals("empty", helper.decript(helper.getUser()));
        assertFalse(prefs.getAll().toString(), prefs.getAll().containsValue("empty123"));
        logout(main);
        openLogin(main);
        waitForPrompt("the prompt to log in");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitLoggedInAs(main, "empty");
    }

    /** Log in with Facebook: the Facebook activity's result reaches the registered callback, whose token logs in the linked account. */
    @Test
    public void loginWithFacebook() throws Exception {
        Main main = start(false);
        openLogin(main).getView().findViewById(R.id.facebook_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
        // As FacebookActivity hands it back: LoginFragment's result for the request it was started with.
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token-1", "1234567890", "100000000000001", Collections.singleton("email"),
                null, null, null, new Date(System.currentTimeMillis() + 3600000), null, null);
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        Method create = result.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, token));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtras(bundle));
        waitLoggedInAs(main, "demo");
    }

    /** Log in with Google: the sign-in activity's intent, delivered to Main.onActivityResult, hands its id token to the server's login. */
    @Test
    public void loginWithGoogle() throws Exception {
        Main main = start(false);
        openLogin(main).getView().findViewById(R.id.google_button).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        String payload = Base64.encodeToString("{\"sub\":\"42\",\"email\":\"demo.player@gmail.example\"}".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        String idToken = "eyJhbGciOiJSUzI1NiJ9." + payload + ".c2ln";
        JSONObject account = new JSONObject().put("id", "42").put("tokenId", idToken).put("email", "demo.player@gmail.example")
                .put("expirationTime", System.currentTimeMillis() / 1000 + 3600).put("obfuscatedIdentifier", "42")
                .put("grantedScopes", new JSONArray().put("email"));
        Intent data = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account.toString()))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, data);
        waitLoggedInAs(main, "demo");
    }
}
