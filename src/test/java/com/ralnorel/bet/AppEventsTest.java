package com.ralnorel.bet;

import static com.ralnorel.bet.AccountScreensTest.byText;
import static com.ralnorel.bet.AccountScreensTest.screen;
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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A19, A21, A22: a push message, an app update offered by the server, and links that open the app's sections. */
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

    /** A19: a data message to the messaging service posts a notification; its tap opens the app, which (after the login the link needs) shows the betting history. */
    @Test
    public void pushMessageNotifiesAndOpensTheApp() throws Exception {
        AppRun.installContentProviders();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com")
                .addData("title", "Your bet is settled").addData("text", "See how it went").addData("msg_id", "m-77").addData("type", "bets").build());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification("m-77", 1);
        assertEquals("Your bet is settled", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See how it went", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MyFirebaseMessagingService.ID, notification.getChannelId());

        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), tapped.getComponent().getClassName());
        Main main = AppRun.start(tapped);
        for (int k = 0; k < 5; k++) {
            settled();
            java.lang.reflect.Field fl = Main.class.getDeclaredField("link"); fl.setAccessible(true);
            System.out.println("DBG1 " + k + " link=" + fl.get(main) + " frags=" + main.getSupportFragmentManager().getFragments() + " " + screen(main));
        }
        AccountScreensTest.logIn(main, "ruta", "ruta1234");
        for (int k = 0; k < 10; k++) {
            settled();
            java.lang.reflect.Field fl = Main.class.getDeclaredField("link"); fl.setAccessible(true);
            java.lang.reflect.Field fd = Main.class.getDeclaredField("disableEvents"); fd.setAccessible(true);
            System.out.println("DBG2 " + k + " link=" + fl.get(main) + " dis=" + fd.get(main) + " active=" + Main.active + " frags=" + main.getSupportFragmentManager().getFragments() + " " + screen(main));
        }
        AppRun.waitUntil("the betting history", () -> settled() && showing(main, "Account.BettingHistory"));
    }

    /** A21: the server announces a newer version; the app offers it with the server's note and hands the package to DownloadManager. */
    @Test
    public void newerVersionIsOfferedAndDownloaded() throws Exception {
        StandInServer.start();
        standIn("/_standin/app_version.json", "version_code=92");
        try {
            Main main = AppRun.start();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the check runs 4 s after the home screen
            AppRun.waitUntil("the offer", () -> AccountScreensTest.dialogText().contains("Version 92: faster start and bug fixes."));
            byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Update").performClick();
            DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(downloads).getRequestCount());
            java.lang.reflect.Field uri = DownloadManager.Request.class.getDeclaredField("mUri");
            uri.setAccessible(true);
            for (long id = 0; id < 3; id++) System.out.println("REQ " + id + " " + shadowOf(downloads).getRequest(id));
            assertEquals("https://brand.example/update/Betsafe_lt.apk", String.valueOf(uri.get(shadowOf(downloads).getRequest(1))));
        } finally {
            standIn("/_standin/app_version.json", "version_code=91");
        }
    }

    /** A22: the app opened with a tonybetapp://open link shows that section; a link the server sends with a home slide opens the deposit filled in as it says. */
    @Test
    public void linksOpenTheirSection() throws Exception {
        Main main = AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tonybetapp://open?type=pre-match&sport_id=2")));
        for (int k = 0; k < 40; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
            StringBuilder b = new StringBuilder("DBG " + k + " " + android.os.SystemClock.uptimeMillis());
            for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) if (f.getView() != null && f.getView().getParent() != null) { View c = (View) f.getView().getParent().getParent(); b.append(" ").append(f.getClass().getSimpleName()).append(":").append(c.getId() > 0 ? c.getResources().getResourceEntryName(c.getId()) : "" + c.getId()).append("=").append(c.getVisibility()); }
            b.append(" first=" + main.findViewById(R.id.first).getVisibility() + " second=" + main.findViewById(R.id.second).getVisibility());
            System.out.println(b);
        }
        AppRun.waitUntil("football's countries", () -> settled() && screen(main).contains("England") && screen(main).contains("Spain"));

        Main home = AccountScreensTest.loggedIn("ruta", "ruta1234");
        AppRun.tap(home.findViewById(R.id.optionsHomeButton));
        AppRun.waitUntil("the slide", () -> byText(home.getWindow().getDecorView(), "Welcome bonus 100%") != null);
        View slide = byText(home.getWindow().getDecorView(), "Welcome bonus 100%");
        while (slide.findViewById(R.id.full) == null) {
            slide = (View) slide.getParent();
        }
        slide.findViewById(R.id.full).performClick();
        AppRun.waitUntil("the deposit", () -> showing(home, "Deposit"));
        View deposit = home.getSupportFragmentManager().findFragmentByTag("Deposit").getView();
        AppRun.waitUntil("the amount", () -> "50".equals(((EditText) deposit.findViewById(R.id.amount)).getText().toString()));
        assertEquals("WELCOME", ((EditText) deposit.findViewById(R.id.bonus_code)).getText().toString());
    }

    /** Posts to one of the stand-in's test controls. */
    static void standIn(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://brand.example" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }
}
