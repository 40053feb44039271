package com.ralnorel.bet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches Main the way its host does, against the backend stand-in, and waits on what it shows. */
public final class AppRun {

    /** The host side of the last started Main, to hand it later intents or lifecycle steps. */
    public static ActivityController<Main> controller;

    public static Main start() throws Exception {
        return start(null);
    }

    /** Launches Main with the intent its host hands it (a link, a notification's extras), or none; with none it waits for the home screen. */
    public static Main start(android.content.Intent intent) throws Exception {
        StandInServer.start();
        // A fresh install: Robolectric keeps the app's static fields and does not run the resetter of a shadow
        // registered in robolectric.properties, so the device id and the cookie store would carry over from the test before.
        RalnoRelAPI.deviceId = "";
        android.webkit.ShadowDomainCookieManager.reset();
        android.security.keystore.AndroidKeyStoreStandIn.install();
        installContentProviders();
        runClock();
        controller = Robolectric.buildActivity(Main.class, intent).setup();
        Main main = controller.get();
        if (intent == null) {
            waitUntil("the home screen", () -> main.getSupportFragmentManager().getFragments().stream()
                    .anyMatch(f -> f instanceof HomeMainFragmnet && f.getView() != null));
        }
        return main;
    }

    private static volatile Thread clock;

    /**
     * Moves the app's clock on with real time, as a device's runs while requests are out; Robolectric's
     * stands still unless a run moves it. It runs until the next start or the end of this test.
     */
    static void runClock() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        clock = new Thread(() -> {
            long last = System.nanoTime();
            while (clock == Thread.currentThread() && RuntimeEnvironment.getApplication() == app) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.nanoTime();
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofNanos(now - last));
                last = now;
            }
        }, "device-clock");
        clock.setDaemon(true);
        clock.start();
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

    /** A finger tap (down, up, then the double-tap timeout), for views that listen to touches rather than clicks. */
    public static void tap(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getDoubleTapTimeout() + 50));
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
}
