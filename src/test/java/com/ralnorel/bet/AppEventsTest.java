package com.ralnorel.bet;

import static com.ralnorel.bet.AppRun.find;
import static com.ralnorel.bet.AppRun.screen;
import static com.ralnorel.bet.AppRun.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A push message, an app update offered by the server, and links that open the app's sections. */
@RunWith(RobolectricTestRunner.class)
public class AppEventsTest {

    /** Lets the screen changes' animations run (time passes only when a test lets it); always true. */
    static boolean settled() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return true;
    }

    static boolean showing(Main main, String tag) {
        androidx.fragment.app.Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.getView() != null && f.getView().isShown();
    }

    /** Hands the running app an intent, as the system does for a link or a tapped notification (Main is singleTask). */
    static void deliver(Intent intent) {
        AppRun.controller.pause().newIntent(intent).resume();
        AppRun.waitUntil("the intent", AppEventsTest::settled);
    }

    /** Push message: a data message to the messaging service posts a notification; tapping it starts the app on the section its data names. */
    @Test
    public void pushMessageNotifiesAndOpensTheApp() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com").addData("title", "Alcaraz plays today")
                .addData("text", "See how it went").addData("msg_id", "m-77").addData("type", "tournament")
                .addData("sport_id", "3").addData("country_id", "3").addData("tournament_id", "301").build());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification("m-77", 1);
        assertEquals("Alcaraz plays today", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See how it went", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MyFirebaseMessagingService.ID, notification.getChannelId());

        assertTrue((shadowOf(notification.contentIntent).getFlags() & android.app.PendingIntent.FLAG_IMMUTABLE) != 0);   // as Android 12+ requires
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), tapped.getComponent().getClassName());
        Main main = AppRun.start(false, tapped);
        AppRun.waitUntil("the tournament", () -> showing(main, "SportsbookTournament") && AppRun.texts(main).contains("Alcaraz C."));
    }

    /** App update: the server announces a newer version; the app offers it with the server's note and hands the package to DownloadManager. */
    @Test
    public void newerVersionIsOfferedAndDownloaded() throws Exception {
        StandInServer.start();
        standIn("/_standin/app_version.json", "version_code=92");
        try {
            Main main = AppRun.start();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the check runs 4 s after the home screen
            AppRun.waitUntil("the offer", () -> AppRun.dialogText().contains("Version 92: faster start and bug fixes."));
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Update").performClick();
            DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(downloads).getRequestCount());
            java.lang.reflect.Field uri = DownloadManager.Request.class.getDeclaredField("mUri");
            uri.setAccessible(true);
            assertEquals("https://brand.example/update/Betsafe_lt.apk", String.valueOf(uri.get(shadowOf(downloads).getRequest(0))));
        } finally {
            standIn("/_standin/app_version.json", "version_code=91");
        }
    }

    /** Update rules: the version the app already has is not offered; "Later" downloads nothing. */
    @Test
    public void updateOnlyForANewerVersionAndOnlyWhenAccepted() throws Exception {
        Main same = AppRun.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        long replied = System.currentTimeMillis() + 2000;   // time for the check's reply; an offer would show by then
        AppRun.waitUntil("the check", () -> System.currentTimeMillis() > replied);
        assertTrue(AppRun.dialogText(), !AppRun.dialogText().contains("Update"));

        standIn("/_standin/app_version.json", "version_code=93");
        try {
            Main main = AppRun.start();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            AppRun.waitUntil("the offer", () -> AppRun.dialogText().contains("Version 93"));
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Later").performClick();
            AppRun.waitUntil("the answer", AppEventsTest::settled);
            assertEquals(0, shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        } finally {
            standIn("/_standin/app_version.json", "version_code=91");
        }
    }

    /** Links: the app started with a tonybetapp://open link opens that section, a live link once; a link the server sends with a home slide opens the deposit filled in as it says. */
    @Test
    public void linksOpenTheirSection() throws Exception {
        Main sport = AppRun.start(false, new Intent(Intent.ACTION_VIEW, Uri.parse("tonybetapp://open?type=pre-match&sport_id=3")));
        AppRun.waitUntil("tennis' countries", () -> showing(sport, "Sportsbook") && AppRun.texts(sport).containsAll(java.util.Arrays.asList("Spain", "Lithuania")));
        Main live = AppRun.start(false, new Intent(Intent.ACTION_VIEW, Uri.parse("tonybetapp://open?type=live&sport_id=2")));
        AppRun.waitUntil("live betting", () -> settled() && showing(live, "LiveBettingMenuSimple"));
        AppRun.tap(live.findViewById(R.id.optionsHomeButton));
        AppRun.waitUntil("the home screen", () -> settled() && showing(live, "Home"));
        AppRun.controller.pause().stop().restart().start().resume();   // the user leaves the app and comes back
        AppRun.waitUntil("the home screen", () -> settled() && showing(live, "Home") && !showing(live, "LiveBettingMenuSimple"));
        Main main = AppRun.start(false, new Intent(Intent.ACTION_VIEW, Uri.parse("tonybetapp://open?type=event&id=1006")));
        AppRun.waitUntil("the event page", () -> showing(main, "SportsBookEvent") && AppRun.texts(main).contains("Real Madrid - Barcelona"));

        AppRun.tap(main.findViewById(R.id.optionsAccountButton));
        AppRun.logIn(main, "ruta", "ruta1234");
        AppRun.tap(main.findViewById(R.id.optionsHomeButton));
        AppRun.waitUntil("the slide", () -> find(screen(main), "Welcome bonus 100%") != null);
        View slide = find(screen(main), "Welcome bonus 100%");
        while (slide.findViewById(R.id.full) == null) {
            slide = (View) slide.getParent();
        }
        settled();   // the user looks at the slide before tapping it
        slide.findViewById(R.id.full).performClick();
        AppRun.waitUntil("the deposit", () -> settled() && showing(main, "Deposit"));
        View deposit = main.getSupportFragmentManager().findFragmentByTag("Deposit").getView();
        AppRun.waitUntil("the amount", () -> "50".equals(((EditText) deposit.findViewById(R.id.amount)).getText().toString()));
        assertEquals("WELCOME", ((EditText) deposit.findViewById(R.id.bonus_code)).getText().toString());
    }

    /** Link rules: a section that needs an account asks a guest to log in first, then opens. */
    @Test
    public void linkToAnAccountSectionAsksToLogInFirst() throws Exception {
        Main main = AppRun.start(false);
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("tonybetapp://open?type=transactions")));
        AppRun.waitUntil("the login screen", () -> settled() && showing(main, "AccountLogin"));
        settled();   // the user reads the screen before typing
        AppRun.logIn(main, "ruta", "ruta1234");
        AppRun.waitUntil("the transactions", () -> settled() && showing(main, "Account.Transactions"));
    }
}
