/*
 * Reports screen views to Google Analytics and manages the Intercom user identity for the app's
 * sections. The constructor sets up both services. If the analytics setup throws or its classes
 * are missing, tracker stays null and every screen-view method does nothing, while the Intercom
 * calls still run. Each screen method sets the tracker's screen name to one of the section
 * constants and sends an app-view hit. onLogin and onLogout also reset Intercom, and onLogin then
 * registers the signed-in user's id and email.
 */
package com.ralnorel.bet;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

public class Tracking {
    final static int TRACKING_ID = 281228;

    final static String APP_BETGAMES_SECTION = "App BetGames";
    final static String APP_LIVE_SECTION = "App LIVE";
    final static String APP_OFCP_SECTION = "App OFCP";
    final static String APP_CASINO_SECTION = "App Casino";
    final static String APP_PREMATCH_SECTION = "App Pre-match";
    final static String APP_REGISTRATION_STEP = " App Registration %d";
    final static String APP_REGISTER_SECTION = "App Register";
    final static String APP_LOGIN_SECTION = "App Login";
    final static String APP_DEPOSIT_SECTION = "App Deposit";

    /**
     * Null when the analytics setup failed; every method checks it before sending.
     */
    Tracker tracker;

    /**
     * Intercom is initialised and reset before the try, so a failure in the analytics setup never
     * stops it, and any earlier user identity is cleared at start.
     */
    Tracking(android.app.Application context) {
        Intercom.initialize(context, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
        Intercom.client().reset();

        try {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            // Hits are queued locally and dispatched every 1800 seconds, which is 30 minutes.
            analytics.setLocalDispatchPeriod(1800);
            if(analytics.getLogger()!=null)
                analytics.getLogger().setLogLevel(3);

            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.enableAdvertisingIdCollection(true);
        } catch(java.lang.Exception e) {
            e.printStackTrace();
            tracker = null;
        } catch (java.lang.NoClassDefFoundError e) {
            e.printStackTrace();
            tracker = null;
        }
    }

    public void onRegisterComplete() {
        if(tracker!=null) {
            tracker.setScreenName(APP_REGISTER_SECTION);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    public void onDeposit() {
        if(tracker!=null) {
            tracker.setScreenName(APP_DEPOSIT_SECTION);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * Clears the Intercom identity only; no analytics hit is sent.
     */
    public void onLogout() {
        Intercom.client().reset();
    }

    /**
     * Sends the login screen view, then resets Intercom before registering, so the new id and
     * email replace any earlier identity rather than merge with it.
     */
    public void onLogin(User user) {
        if(tracker!=null) {
            tracker.setScreenName(APP_LOGIN_SECTION);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
        Intercom.client().reset();
        Intercom.client().registerIdentifiedUser(new Registration().withUserId(user.getId()).withEmail(user.getEmail()));
    }

    /**
     * Sends the same login screen view as a successful login. The error text is not sent and
     * Intercom is left untouched.
     */
    public void onLoginError(String error) {
        if(tracker!=null) {
            tracker.setScreenName(APP_LOGIN_SECTION);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    public void start(Context context) {

    }

    public void onLive() {
        if(tracker!=null) {
            tracker.setScreenName(APP_LIVE_SECTION);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    public void onLiveGames() {
        if(tracker!=null) {
            tracker.setScreenName(APP_BETGAMES_SECTION);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    public void onOFCPoker() {
        if(tracker!=null) {
            tracker.setScreenName(APP_OFCP_SECTION);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    public void onCasino() {
        if(tracker!=null) {
            tracker.setScreenName(APP_CASINO_SECTION);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    public void onSportbook() {
        if(tracker!=null) {
            tracker.setScreenName(APP_PREMATCH_SECTION);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * Formats the step into the screen name, e.g. step 2 gives " App Registration 2", keeping the
     * leading space from the pattern.
     */
    public void onRegistrationStep(int step) {
        if(tracker!=null) {
            tracker.setScreenName(String.format(APP_REGISTRATION_STEP, step));
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }
}
