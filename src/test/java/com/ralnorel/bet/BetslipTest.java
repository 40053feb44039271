package com.ralnorel.bet;

import static com.ralnorel.bet.AppRun.balance;
import static com.ralnorel.bet.AppRun.click;
import static com.ralnorel.bet.AppRun.find;
import static com.ralnorel.bet.AppRun.waitBalance;
import static com.ralnorel.bet.SportsbookTest.badge;
import static com.ralnorel.bet.SportsbookTest.odd;
import static com.ralnorel.bet.SportsbookTest.openTournament;
import static com.ralnorel.bet.SportsbookTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The betslip against the stand-in (its user demo; amounts compared before and after). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp-port")
public class BetslipTest {

    /**
     * The betslip button takes touches, so it is tapped with AppRun.tap rather than clicked.
     */
    static View betslip(Main main) {
        AppRun.tap(main.findViewById(R.id.optionsBetslipButton));
        // Waits until the betslip fragment has a view and the betslip manager has finished
        // updating, so its rows reflect the server's answer.
        AppRun.waitUntil("the betslip", () -> main.getSupportFragmentManager().findFragmentByTag("Betslip") != null
                && main.getSupportFragmentManager().findFragmentByTag("Betslip").getView() != null
                && !main.getBetslipManager().updating());
        return main.getSupportFragmentManager().findFragmentByTag("Betslip").getView();
    }

    /** Waits for the message box with this text and closes it. */
    static void message(String text) {
        // The latest dialog may be null before any has opened; a dismissed one no longer counts as
        // showing, so each call waits for a new message.
        AppRun.waitUntil("the message " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && AppRun.texts(d.getWindow().getDecorView()).contains(text);
        });
        ShadowDialog.getLatestDialog().dismiss();
    }

    /**
     * The field is any view holding a betSize input: a row of the content list for singles, or the
     * footer for a multi or system.
     */
    static void stake(View field, String amount) {
        ((EditText) field.findViewById(R.id.betSize)).setText(amount);
    }

    /**
     * The footer's texts come as label then value, so the value is the text just after the label.
     */
    static String footer(View slip, String name) {
        List<String> texts = AppRun.texts(slip.findViewById(R.id.footer));
        return texts.get(texts.indexOf(name) + 1);
    }

    /**
     * The slot is the column's id (team1, draw or team2) inside the team's row.
     */
    static View oddButton(View list, String team, int slot) {
        return row(list, team).findViewById(slot).findViewById(R.id.odd_button);
    }

    /** Selections: odd buttons add and remove selections (badge count, button state); the betslip lists them from the server's answer; its cross removes one. */
    @Test
    public void selectionsComeAndGo() throws Exception {
        Main main = SportsbookTest.openSportsbook();
        View list = openTournament(main, "Football", "England", "Premier League", "Arsenal");
        View arsenal = oddButton(list, "Arsenal", R.id.team1);
        arsenal.performClick();
        assertEquals("1", badge(main));
        // A background level of 1 marks a selected button; 0, further down, an unselected one.
        assertEquals(1, arsenal.getBackground().getLevel());
        oddButton(list, "Liverpool", R.id.draw).performClick();
        oddButton(list, "Manchester United", R.id.team2).performClick();
        assertEquals("3", badge(main));
        // A second click on the same button removes its selection, taking the badge from 3 to 2.
        arsenal.performClick();
        assertEquals("2", badge(main));
        assertEquals(0, arsenal.getBackground().getLevel());

        View slip = betslip(main);
        // The Single tab lists each selection as its own row, first the event and then the pick.
        click(slip, "Single");
        List<String> texts = AppRun.texts(slip.findViewById(R.id.content));
        assertEquals(texts.toString(), Arrays.asList("Liverpool - Manchester City", "Draw", "Manchester United - Tottenham", "Tottenham"),
                Arrays.asList(texts.get(0), texts.get(1), texts.get(texts.indexOf("Manchester United - Tottenham")), texts.get(texts.indexOf("Manchester United - Tottenham") + 1)));
        assertEquals(null, find(slip, "Arsenal - Chelsea"));
        ((ViewGroup) slip.findViewById(R.id.content)).getChildAt(0).findViewById(R.id.itemCloseButton).performClick();
        AppRun.waitUntil("one selection left", () -> badge(main).equals("1") && !main.getBetslipManager().updating());
        assertEquals(null, find(slip, "Liverpool - Manchester City"));
        assertTrue(AppRun.texts(slip).contains("Manchester United - Tottenham"));
    }

    /** Placing bets: a guest's bet asks for the login; then a multi, singles (each needs a stake) and a system 2/3 are placed, the balance falling by each stake; a system whose total is over the balance is refused; after a double tap on "Remove all" the betslip still shows its messages. */
    @Test
    public void placeMultiSinglesAndSystem() throws Exception {
        Main main = SportsbookTest.openSportsbook();
        View list = openTournament(main, "Football", "England", "Premier League", "Arsenal");
        String[] teams = {"Arsenal", "Liverpool", "Manchester United"};
        double[] odds = new double[3];
        // Each home odd is read before its selection is added, so the expected totals can be
        // computed.
        for (int i = 0; i < 3; i++) {
            odds[i] = odd(row(list, teams[i]).findViewById(R.id.team1));
            oddButton(list, teams[i], R.id.team1).performClick();
        }
        View slip = betslip(main);
        // Confirming as a guest brings up the login screen, which logIn waits for.
        slip.findViewById(R.id.confirm).performClick();
        AppRun.logIn(main, "demo", "demo123");
        // The betslip's view is taken again after the login.
        slip = betslip(main);
        long balance = balance(main);

        // three events: the betslip offers the multi, its odds the product of the three
        double total = Double.parseDouble(footer(slip, "Total odds"));
        // The shown total is rounded to two decimals, hence the 0.01 tolerance; e.g. 1.50 × 2.00 ×
        // 3.00 shows 9.00.
        assertEquals(odds[0] * odds[1] * odds[2], total, 0.01);
        stake(slip.findViewById(R.id.footer), "5");
        // The English locale gives a decimal point: a stake of 5 on 9.00 reads "45.00 €".
        assertEquals(String.format(java.util.Locale.ENGLISH, "%.2f €", 5 * total), footer(slip, "Potential winnings"));
        // The singles and system bets below reuse these same three selections.
        slip.findViewById(R.id.retain).findViewById(R.id.button).performClick();
        slip.findViewById(R.id.confirm).performClick();
        message("Your bet has been accepted");
        // A 5 € stake is 500 cents; the local becomes the expected balance.
        waitBalance(main, balance -= 500);

        click(slip, "Single");
        ViewGroup rows = slip.findViewById(R.id.content);
        stake(rows.getChildAt(0), "2");
        slip.findViewById(R.id.confirm).performClick();
        // Only the first row has a stake, so the bet is refused.
        message("Enter a stake");
        rows = slip.findViewById(R.id.content);
        stake(rows.getChildAt(1), "3");
        stake(rows.getChildAt(2), "4");
        // 2 + 3 + 4 = 9 €.
        assertEquals("9.00 €", footer(slip, "Total stake"));
        assertEquals(String.format(java.util.Locale.ENGLISH, "%.2f €", 2 * odds[0] + 3 * odds[1] + 4 * odds[2]), footer(slip, "Potential winnings"));
        slip.findViewById(R.id.confirm).performClick();
        message("Your bet has been accepted");
        waitBalance(main, balance -= 900);

        click(slip, "System");
        // A system 2/3 over three selections makes three doubles, so a stake of 1 totals 3.00 €.
        assertTrue(AppRun.texts(slip).contains("System 2/3 (3 bets)"));
        stake(slip.findViewById(R.id.footer), "1");
        assertEquals("3.00 €", footer(slip, "Total stake"));
        slip.findViewById(R.id.confirm).performClick();
        message("Your bet has been accepted");
        waitBalance(main, balance -= 300);

        // each combination's stake is within the balance, the three together are not
        stake(slip.findViewById(R.id.footer), String.valueOf(balance / 300 + 1));
        slip.findViewById(R.id.confirm).performClick();
        message("Insufficient funds");
        // A refused bet leaves the balance as it was.
        assertEquals(balance, balance(main));

        // "Remove all" tapped twice in a row: the bets after it still get their messages
        slip.findViewById(R.id.removeAll).performClick();
        slip.findViewById(R.id.removeAll).performClick();
        // An empty badge means no selections are left.
        AppRun.waitUntil("an empty betslip", () -> badge(main).isEmpty() && !main.getBetslipManager().updating());
        oddButton(list, teams[1], R.id.draw).performClick();
        slip = betslip(main);
        slip.findViewById(R.id.confirm).performClick();
        // A fresh selection without a stake still gets its message after the double removal.
        message("Enter a stake");
    }

    /** Cash-out: a single just placed heads the betslip's history (stake, potential win to the cent); its cash-out offer, once taken, raises the balance by the amount offered. */
    @Test
    public void recentBetIsCashedOut() throws Exception {
        Main main = AppRun.start();
        AppRun.tap(main.findViewById(R.id.optionsAccountButton));
        // The user logs in from the account screen before reaching the sportsbook.
        AppRun.logIn(main, "demo", "demo123");
        AppRun.tap(main.findViewById(R.id.optionsHomeButton));
        AppRun.waitUntil("the home screen", () -> main.findViewById(R.id.homeSportbookButton).isShown());
        AppRun.tap(main.findViewById(R.id.homeSportbookButton));
        AppRun.waitUntil("the sports tree", () -> find(main.getWindow().getDecorView(), "Football") != null);
        View list = openTournament(main, "Football", "England", "Premier League", "Arsenal");
        double odd = odd(row(list, "Liverpool").findViewById(R.id.team2));   // 2.32: 4 x 2.32 in floating point is 9.2799...
        oddButton(list, "Liverpool", R.id.team2).performClick();
        View slip = betslip(main);
        click(slip, "Single");
        stake(((ViewGroup) slip.findViewById(R.id.content)).getChildAt(0), "4");
        slip.findViewById(R.id.confirm).performClick();
        message("Your bet has been accepted");

        click(slip, "Betting history");
        // %.2f rounds 9.2799... to "9.28 €", the win the history must show.
        String win = String.format(java.util.Locale.ENGLISH, "%.2f €", 4 * odd);
        AppRun.waitUntil("the bet in the history", () -> find(slip.findViewById(R.id.history_tab_content), win) != null);
        List<String> texts = AppRun.texts(slip.findViewById(R.id.history_tab_content));
        // In a history row the bet type comes first and the potential win third.
        assertEquals(Arrays.asList("Single", win), Arrays.asList(texts.get(0), texts.get(2)));
        // Opening the bet shows its details and its cash-out button.
        click(slip.findViewById(R.id.history_tab_content), "Single");
        TextView cashout = slip.findViewById(R.id.checkout).findViewById(R.id.button);
        AppRun.waitUntil("the cash-out offer", () -> cashout.isShown() && cashout.isEnabled());
        texts = AppRun.texts(slip.findViewById(R.id.history_tab_content));
        // The event is the fifth text and the stake follows the "Amount" label.
        assertEquals(Arrays.asList("Liverpool - Manchester City", "4.00 €"), Arrays.asList(texts.get(4), texts.get(texts.indexOf("Amount") + 1)));
        String offer = cashout.getText().toString();
        assertTrue(offer, offer.startsWith("Cash out "));
        // The offer reads "Cash out " then the amount, e.g. "Cash out 3.50" gives 3.50.
        double amount = Double.parseDouble(offer.substring("Cash out ".length()));
        long balance = balance(main);
        cashout.performClick();
        // The balance must rise by the offer in cents: 3.50 adds 350.
        waitBalance(main, balance + Math.round(amount * 100));
        AppRun.waitUntil("the cashed-out state", () -> cashout.getText().toString().startsWith("Cashed out"));
        // The offer is above zero and below the 4 € stake.
        assertTrue(amount > 0 && amount < 4);
    }
}
