package com.ralnorel.bet;

import static com.ralnorel.bet.AppRun.closeDialogWith;
import static com.ralnorel.bet.AppRun.find;
import static com.ralnorel.bet.AppRun.logIn;
import static com.ralnorel.bet.AppRun.screen;
import static com.ralnorel.bet.AppRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The account summary, profile, bonus, settings and info screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    // ---- helpers shared with MoneyTest and AppEventsTest ----

    /** Logs in on the login screen the account tab opens, then opens the account summary from the same tab. */
    static Main loggedIn(String login, String password) throws Exception {
        Main main = AppRun.start(false);
        AppRun.tap(main.findViewById(R.id.optionsAccountButton));
        logIn(main, login, password);
        AppRun.tap(main.findViewById(R.id.optionsAccountButton));
        AppRun.waitUntil("the account summary", () -> shown(main, R.id.profileButton) != null);
        return main;
    }

    static EditText byHint(View root, String hint) {
        return (EditText) find(root, v -> v instanceof EditText && ((EditText) v).getHint() != null && hint.equals(((EditText) v).getHint().toString()));
    }

    /** Opens a ComboBox's list (null: a list dialog is open already) and picks the row whose item reads as the text. */
    static void choose(View comboBox, String item) {
        Dialog before = ShadowDialog.getLatestDialog();
        AppRun.waitUntil("the list", () -> {   // the box opens its list once the server's values are in
            if (comboBox != null && ShadowDialog.getLatestDialog() == before) {
                comboBox.performClick();
            }
            return comboBox == null || ShadowDialog.getLatestDialog() != before;
        });
        ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppRun.waitUntil("the choice", () -> true);
                return;
            }
        }
        throw new AssertionError("no " + item + " in the list");
    }

    static void back(Main main) {
        main.onBackPressed();
        AppRun.waitUntil("back", () -> true);
    }

    // ---- the jobs ----

    /** Account summary: the account tab, once logged in, shows the user's name and balance from the server and the menu of account screens. */
    @Test
    public void accountSummary() throws Exception {
        Main main = loggedIn("ruta", "ruta1234");
        View summary = main.getSupportFragmentManager().findFragmentByTag("AccountMain").getView();
        assertEquals("Ruta Petraite", ((TextView) summary.findViewById(R.id.accountNameText)).getText().toString());
        assertEquals("120.00 €", ((TextView) summary.findViewById(R.id.depositText)).getText().toString());
        List<String> texts = AppRun.texts(summary);
        for (String item : new String[] {"Deposit", "Bonus", "Transactions", "Withdrawal", "Betting history", "Settings", "Log out"}) {
            assertTrue(texts.toString(), texts.contains(item));
        }
    }

    /** Profile: the profile forms come from the server; a wrong e-mail is refused with its field error, a new city is kept and shown again. */
    @Test
    public void profileEditIsKeptByTheServer() throws Exception {
        Main main = loggedIn("ruta", "ruta1234");
        AppRun.tap(shown(main, R.id.profileButton));
        AppRun.waitUntil("the profile forms", () -> find(screen(main), "Personal details") != null);
        ((View) find(screen(main), "Personal details").getParent()).performClick();
        View root = screen(main);
        assertEquals("Klaipeda", byHint(root, "City").getText().toString());
        byHint(root, "E-mail").setText("ruta-at-brand");
        find(root, "Save").performClick();
        closeDialogWith("Please correct the marked fields");
        AppRun.waitUntil("the field error", () -> AppRun.texts(main).contains("Enter a valid e-mail address"));

        byHint(screen(main), "E-mail").setText("ruta@brand.example");
        byHint(screen(main), "City").setText("Nida");
        find(screen(main), "Save").performClick();
        closeDialogWith("Your details have been saved");

        back(main);
        AppRun.tap(shown(main, R.id.profileButton));
        AppRun.waitUntil("the profile again", () -> find(screen(main), "Personal details") != null);
        ((View) find(screen(main), "Personal details").getParent()).performClick();
        assertEquals("Nida", byHint(screen(main), "City").getText().toString());
        assertFalse(AppRun.texts(main).contains("Enter a valid e-mail address"));
    }

    /** Bonus code: a bonus code applied on the Bonus screen activates the bonus; the screen then shows it with its wagering left. */
    @Test
    public void bonusCodeActivatesTheBonus() throws Exception {
        Main main = loggedIn("greta", "greta1234");
        AppRun.tap(shown(main, R.id.bonusButton));
        AppRun.waitUntil("the bonus screen", () -> shown(main, R.id.getBonusButton) != null);
        assertEquals(null, shown(main, R.id.active_bonus));
        ((EditText) shown(main, R.id.bonus_code)).setText("free10");
        shown(main, R.id.getBonusButton).performClick();
        assertTrue(closeDialogWith("activated").contains("Bonus FREE10 activated: 10.00 €"));
        List<String> active = AppRun.texts(shown(main, R.id.active_bonus));
        assertTrue(active.toString(), active.contains("FREE10") && active.contains("Sportsbook"));
        assertEquals("30.00 €", ((TextView) shown(main, R.id.rollover).findViewById(R.id.value)).getText().toString());

        // the rules of the code: once per user, deposit codes only with a deposit, unknown codes refused
        ((EditText) shown(main, R.id.bonus_code)).setText("FREE10");
        shown(main, R.id.getBonusButton).performClick();
        closeDialogWith("This bonus has already been used");
        ((EditText) shown(main, R.id.bonus_code)).setText("WELCOME");
        shown(main, R.id.getBonusButton).performClick();
        closeDialogWith("Enter WELCOME together with your next deposit");
        ((EditText) shown(main, R.id.bonus_code)).setText("NOPE");
        shown(main, R.id.getBonusButton).performClick();
        closeDialogWith("Unknown bonus code");
    }

    /** Support and info pages: from the left menu, Support sends its contact form (and refuses an empty message) and its text's links open their own target, FAQ, About and Responsible gambling show the server's pages. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)   // laid-out text, so a tap finds its link
    public void infoPages() throws Exception {
        Main main = loggedIn("ruta", "ruta1234");
        AppRun.tap(main.findViewById(R.id.showLeftMenuButton));
        AppRun.tap(main.findViewById(R.id.leftSupportButton));
        AppRun.waitUntil("the contact form", () -> shown(main, R.id.sendButton) != null && AppRun.texts(main).contains("Send"));
        shown(main, R.id.sendButton).performClick();
        closeDialogWith("Please write a message");
        choose(shown(main, R.id.type), "Payments");
        ((EditText) shown(main, R.id.message)).setText("Where is my deposit?");
        ((EditText) shown(main, R.id.name)).setText("Ruta");
        shown(main, R.id.sendButton).performClick();
        assertTrue(closeDialogWith("has been sent").contains("Support"));

        // The support text's links: an outside address goes to the browser, the sportsbook opens in the app.
        ExpandButton info = (ExpandButton) shown(main, R.id.info);
        AppRun.tap(info.getButton());
        TextView text = info.getContainer().findViewById(R.id.text);
        android.content.Intent browser = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://gamblinghelp.example.org/"));
        android.content.pm.ResolveInfo resolved = new android.content.pm.ResolveInfo();
        resolved.activityInfo = new android.content.pm.ActivityInfo();
        resolved.activityInfo.packageName = "org.example.browser";
        resolved.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(browser, resolved);
        tapLink(text, "Gambling Help");
        assertEquals(browser.getData(), shadowOf(main).getNextStartedActivity().getData());
        tapLink(text, "sportsbook");
        AppRun.waitUntil("the sportsbook", () -> shown(main, SportsbookFragment.class) != null);

        String[][] pages = {{"leftFAQButton", "How long does a withdrawal take?"}, {"leftAboutButton", "About RalnoRel"},
                {"leftResponsibleGamblingButton", "Set deposit limits"}};
        for (String[] page : pages) {
            AppRun.tap(main.findViewById(R.id.showLeftMenuButton));
            AppRun.tap(main.findViewById(main.getResources().getIdentifier(page[0], "id", main.getPackageName())));
            AppRun.waitUntil(page[1], () -> {
                WebView web = (WebView) find(screen(main), v -> v instanceof WebView);
                return web != null && String.valueOf(pageData(web)).contains(page[1]);
            });
        }
    }

    /** Lifts a finger on the words of the text's link. */
    static void tapLink(TextView text, String words) {
        int at = text.getText().toString().indexOf(words) + 1;
        android.text.Layout layout = text.getLayout();
        float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at);
        float y = text.getTotalPaddingTop() + layout.getLineTop(layout.getLineForOffset(at)) + 1;
        text.getMovementMethod().onTouchEvent(text, (android.text.Spannable) text.getText(),
                android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the left menu's row (a button holding the text). */
    static void tapMenuRow(Main main, int group, String text) {
        AppRun.tap((View) find(main.findViewById(group), text).getParent());
    }

    /** Settings: the left menu's odds format, time zone and language: the open sportsbook list re-renders its odds and start time (Samoa at GMT+13:00, as its label says), and every screen relabels (the left menu's own items too). */
    @Test
    public void settingsRelabelTheScreens() throws Exception {
        Main main = loggedIn("ruta", "ruta1234");
        View row = MoneyTest.arsenalRow(main);
        TextView odd = row.findViewById(R.id.team1).findViewById(R.id.odds_coef);
        TextView date = (TextView) find(row, v -> v.getId() == R.id.date);
        int hundredths = (int) Math.round(Double.parseDouble(odd.getText().toString()) * 100) - 100;
        int gcd = java.math.BigInteger.valueOf(hundredths).gcd(java.math.BigInteger.valueOf(100)).intValue();
        java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        java.time.ZonedDateTime start = java.time.LocalDateTime.parse(date.getText(), format).atZone(java.util.TimeZone.getDefault().toZoneId());
        String tokyo = start.withZoneSameInstant(java.time.ZoneId.of("Asia/Tokyo")).format(format);
        String samoa = start.withZoneSameInstant(java.time.ZoneOffset.ofHours(13)).format(format);

        AppRun.tap(main.findViewById(R.id.showLeftMenuButton));
        assertTrue(AppRun.texts(main).contains("UTC (GMT+00:00)"));
        AppRun.tap(main.findViewById(R.id.rightChangeCoefFormatButton));
        tapMenuRow(main, R.id.rightChangeCoefFormatGroup, "Fractional");
        AppRun.waitUntil("fractional odds", () -> odd.getText().toString().equals(hundredths / gcd + "/" + 100 / gcd));
        java.util.concurrent.atomic.AtomicReference<String> kept = new java.util.concurrent.atomic.AtomicReference<>();
        main.getApi().getProfile(new RalnoRelAPI.ResponseJsonListener() {
            @Override public void onResponse(org.json.JSONObject status) { kept.set(status.optJSONObject("user").optString("format")); }
            @Override public void onError(Response response) { kept.set("error"); }
        });
        AppRun.waitUntil("the server's record", () -> kept.get() != null);
        assertEquals("uk", kept.get());

        AppRun.tap(main.findViewById(R.id.rightChangeTimeZoneButton));
        choose(null, "GMT+13:00 Samoa");
        assertEquals(samoa, date.getText().toString());
        AppRun.tap(main.findViewById(R.id.rightChangeTimeZoneButton));
        choose(null, "GMT+09:00 Tokyo");
        assertEquals(tokyo, date.getText().toString());

        AppRun.tap(main.findViewById(R.id.rightChangeLanguageButton));
        tapMenuRow(main, R.id.rightChangeLanguageGroup, "Lietuvių");
        AppRun.waitUntil("the Lithuanian labels", () -> AppRun.texts(main).contains("Pradžia"));
        List<String> texts = AppRun.texts(main);
        for (String label : new String[] {"Mano paskyra", "Kuponas", "Kalba", "Koeficientų formatas", "Laiko juosta", "Tokyo (GMT+09:00)", "Apie mus"}) {
            assertTrue(label + " in " + texts, texts.contains(label));
        }
        AppRun.tap(main.findViewById(R.id.optionsAccountButton));
        AppRun.waitUntil("the account summary", () -> shown(main, R.id.profileButton) != null);
        texts = AppRun.texts(main.getSupportFragmentManager().findFragmentByTag("AccountMain").getView());
        for (String label : new String[] {"Atsijungti", "Įnešti", "Premija", "Statymų istorija"}) {
            assertTrue(label + " in " + texts, texts.contains(label));
        }
        assertEquals(tokyo, date.getText().toString());
        assertTrue(odd.getText().toString().contains("/"));

        AppRun.tap(main.findViewById(R.id.showLeftMenuButton));
        AppRun.tap(main.findViewById(R.id.rightChangeLanguageButton));
        tapMenuRow(main, R.id.rightChangeLanguageGroup, "Русский");
        AppRun.waitUntil("the Russian labels", () -> AppRun.texts(main).contains("О нас"));
    }

    static String pageData(WebView web) {
        org.robolectric.shadows.ShadowWebView shadow = shadowOf(web);
        if (shadow.getLastLoadDataWithBaseURL() != null) {
            return shadow.getLastLoadDataWithBaseURL().data;
        }
        return shadow.getLastLoadData() == null ? null : shadow.getLastLoadData().data;
    }
}
