package com.ralnorel.bet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Launches Main the way its host does, against the backend stand-in, and waits on and works what it shows. */
public final class AppRun {

    /** The host side of the last started Main, to hand it later intents or lifecycle steps. */
    public static ActivityController<Main> controller;

    public static Main start() throws Exception {
        return start(true);
    }

    public static Main start(boolean biometrics) throws Exception {
        return start(biometrics, null);
    }

    /**
     * Launches Main on a fresh install with the intent its host hands it (a link, a tapped notification), or none;
     * with none it waits for the home screen. Without biometrics a password login asks nothing more.
     */
    public static Main start(boolean biometrics, android.content.Intent intent) throws Exception {
        StandInServer.start();
        // A fresh install: Robolectric keeps the app's static fields and does not run the resetter of a shadow
        // registered in robolectric.properties, so the device id and the cookie store would carry over from the test before.
        RalnoRelAPI.deviceId = "";
        android.webkit.ShadowDomainCookieManager.reset();
        android.security.keystore.AndroidKeyStoreStandIn.install();
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(biometrics);
        installContentProviders();
        controller = Robolectric.buildActivity(Main.class, intent).setup();
        Main main = controller.get();
        if (intent == null) {
            waitUntil("the home screen", () -> main.getSupportFragmentManager().getFragments().stream()
                    .anyMatch(f -> f instanceof HomeMainFragmnet && f.getView() != null));
        }
        return main;
    }

    /** As the Android host does at start: creates the providers of the manifest (the libraries' init providers among them). */
    @SuppressWarnings("unchecked")
    static void installContentProviders() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS);
        for (android.content.pm.ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider((Class<android.content.ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /** Runs the main looper while the app's requests go to the stand-in, until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** As waitUntil, letting the main looper's clock follow the real time (view frames and posted delays run). */
    public static void waitWithClock(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** A finger tap (down, up, then the double-tap timeout), for views that listen to touches rather than clicks. */
    public static void tap(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    public static View screen(Main main) {
        return main.getWindow().getDecorView();
    }

    public static List<String> texts(Main main) {
        return texts(screen(main));
    }

    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The first visible view the test takes, searching the visible views below the root, or null. */
    public static View find(View view, Predicate<View> wanted) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible text view showing this text, or null. */
    public static View find(View root, String text) {
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** Clicks the nearest clickable view holding the shown text. */
    public static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull(text + " in " + texts(root), v);
        while (!v.isClickable() && !v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with this id on the screen shown now (screens left behind keep their views), or null. */
    public static View shown(Main main, int id) {
        return find(screen(main), v -> v.getId() == id);
    }

    /** The fragment of this type on the screen now (resumed, its view shown), or null. */
    public static <T extends Fragment> T shown(Main main, Class<T> type) {
        return main.getSupportFragmentManager().getFragments().stream().filter(f -> type.isInstance(f) && f.isResumed()
                && f.getView() != null && f.getView().isShown()).map(type::cast).findFirst().orElse(null);
    }

    /** Types into the field of a server-made form that has this tag. */
    public static void type(Main main, String tag, String text) {
        ((EditText) find(screen(main).findViewWithTag(tag), v -> v instanceof EditText)).setText(text);
    }

    /** The texts of the dialog shown now, or "". */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView()).toString();
    }

    /** Waits for a dialog holding the text, closes it and gives back all its texts. */
    public static String closeDialogWith(String text) {
        waitUntil("a dialog with " + text, () -> dialogText().contains(text));
        String shown = dialogText();
        ShadowDialog.getLatestDialog().dismiss();
        return shown;
    }

    /** Types the login and password into the login screen and logs in; waits for the screen first and the login after. */
    public static void logIn(Main main, String login, String password) {
        waitUntil("the login screen", () -> shown(main, AccountLoginFragment.class) != null);
        typeAndLogin(shown(main, AccountLoginFragment.class), login, password);
        waitUntil("the login", () -> main.getApi().isLoggedIn());
    }

    public static void typeAndLogin(AccountLoginFragment login, String name, String password) {
        View v = login.getView();
        ((EditText) v.findViewById(R.id.nameText)).setText(name);
        ((EditText) v.findViewById(R.id.passwordText)).setText(password);
        v.findViewById(R.id.loginButton).performClick();
    }

    /** The balance the navigation bar shows, in cents. */
    public static long balance(Main main) {
        String shown = ((TextView) main.findViewById(R.id.up)).getText().toString();
        return Math.round(Double.parseDouble(shown.replace("€", "").trim()) * 100);
    }

    public static void waitBalance(Main main, long cents) {
        waitUntil("the balance " + cents, () -> balance(main) == cents);
    }

    /** A request to the stand-in's own pages and test controls; form is a POST body, or null for a GET. */
    public static String standIn(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://brand.example" + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
