package com.ralnorel.bet;

import static com.ralnorel.bet.AccountScreensTest.choose;
import static com.ralnorel.bet.AccountScreensTest.loggedIn;
import static com.ralnorel.bet.AppRun.balance;
import static com.ralnorel.bet.AppRun.closeDialogWith;
import static com.ralnorel.bet.AppRun.shown;
import static com.ralnorel.bet.AppRun.waitBalance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Deposit, withdrawal, transactions and betting history of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

    /** The view of the account screen with this tag (its fragment). */
    static View screen(Main main, String tag) {
        AppRun.waitUntil(tag, () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static void deposit(View screen, String method, String amount) {
        choose(screen.findViewById(R.id.method), method);
        ((EditText) screen.findViewById(R.id.amount)).setText(amount);
        screen.findViewById(R.id.depositButton).performClick();
    }

    /** Opens an account screen from the account summary, going back to it first. */
    static void open(Main main, int button) {
        while (shown(main, button) == null) {
            main.onBackPressed();
            AppRun.waitUntil("the account summary", () -> shown(main, button) != null);
        }
        AppRun.tap(shown(main, button));
    }

    static View openWithdrawal(Main main) {
        open(main, R.id.withdrawalButton);
        View screen = screen(main, "Account.Withdrawal");
        AppRun.waitUntil("the withdrawal form", () -> AppRun.find(screen, "Withdraw") != null);
        return screen;
    }

    /** Fills in the amount, submits and answers the server's confirmation with its button. */
    static void withdraw(View screen, String amount, String answer) {
        AccountScreensTest.byHint(screen, "Amount").setText(amount);
        AppRun.find(screen, "Withdraw").performClick();
        AppRun.waitUntil("the confirmation", () -> AppRun.dialogText().contains("Confirm withdrawal"));
        AppRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), answer).performClick();
    }

    /** Deposit: a card deposit opens the server's payment page in WebDeposit; paid there, the payments return link brings the user back with the server's message and the balance grown by the amount paid. A bank link asks in a second form (DepositInside) for the account, the server refusing one not the user's. */
    @Test
    public void depositGrowsTheBalance() throws Exception {
        Main main = loggedIn("jonas", "jonas1234");
        long before = balance(main);
        open(main, R.id.depositButton);
        deposit(screen(main, "Account.Deposit"), "card", "25");
        WebView web = screen(main, "Account.DepositWebView").findViewById(R.id.webView);
        AppRun.waitUntil("the payment page", () -> shadowOf(web).getLastLoadedUrl() != null);
        HttpURLConnection pay = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();   // the user pays 30 there
        pay.setInstanceFollowRedirects(false);
        pay.setDoOutput(true);
        pay.getOutputStream().write("amount=30".getBytes());
        AppEventsTest.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(pay.getHeaderField("Location"))));
        HttpURLConnection back = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        String shown = new String(back.getInputStream().readAllBytes(), "UTF-8");
        shadowOf(web).getWebViewClient().onPageFinished(web, back.getURL().toString());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        Object page = shadowOf(web).getJavascriptInterface("HTMLOUT");   // the script the app runs there hands over the page's text
        java.lang.reflect.Method handOver = page.getClass().getMethod("processBetResponse", String.class);
        handOver.setAccessible(true);
        handOver.invoke(page, shown);
        closeDialogWith("Deposited 30.00 € by Card.");

        View screen = shown(main, Deposit.class).getView();   // back on the deposit form
        choose(screen.findViewById(R.id.method), "banklink");
        choose(screen.findViewById(R.id.bank_id), "SEB");
        ((EditText) screen.findViewById(R.id.amount)).setText("10");
        screen.findViewById(R.id.depositButton).performClick();
        AppRun.waitUntil("the second form", () -> shown(main, DepositInside.class) != null);
        View form = shown(main, DepositInside.class).getView();
        EditText account = AccountScreensTest.byHint(form, "Your SEB account number (IBAN)");
        account.setText("LT121000011101001000");
        form.findViewById(R.id.depositButton).performClick();
        closeDialogWith("LT121000011101001000 is not your account at SEB");
        account.setText("LT04 7300 0100 0000 0004");
        form.findViewById(R.id.depositButton).performClick();
        closeDialogWith("Deposited 10.00 € by Bank link.");
        waitBalance(main, before + 4000);
    }

    /** Withdrawal: a withdrawal confirmed in the server's dialog becomes a pending request and leaves the balance; cancelling the request returns it. */
    @Test
    public void withdrawAndCancelTheRequest() throws Exception {
        Main main = loggedIn("jonas", "jonas1234");
        long before = balance(main);
        View screen = openWithdrawal(main);
        assertTrue(AppRun.texts(screen).toString(), AppRun.texts(screen).toString().contains("Withdrawals from 10.00 € to 5000.00 €"));
        withdraw(screen, "31.40", "Confirm");
        AppRun.waitUntil("the pending request", () -> AppRun.texts(screen.findViewById(R.id.cancelItems)).contains("31.40 €"));
        closeDialogWith("for 31.40 € has been received");
        waitBalance(main, before - 3140);

        View request = (View) AppRun.find(screen.findViewById(R.id.cancelItems), "31.40 €").getParent();
        assertTrue(AppRun.texts(request).toString(), AppRun.texts(request).contains("SEB LT047300010000000004"));
        ((android.widget.RadioButton) request.findViewById(R.id.radio)).setChecked(true);
        screen.findViewById(R.id.cancelButton).performClick();
        closeDialogWith("31.40 € returned to your balance");
        assertTrue(!AppRun.texts(screen).contains("31.40 €"));
        waitBalance(main, before);
    }

    /** Deposit rules: the amount limits and the bank a bank link needs are refused with the server's field errors; with a withdrawal pending the server asks first, and "Deposit anyway" resends the deposit past that check. An e-wallet's info opens in WebViewDialog (the phone's form has no place for it); its deposit is paid by the request the app makes itself. */
    @Test
    public void depositRules() throws Exception {
        Main main = loggedIn("jonas", "jonas1234");
        long before = balance(main);
        open(main, R.id.depositButton);
        View screen = screen(main, "Account.Deposit");
        deposit(screen, "card", "2");
        closeDialogWith("The amount must be between 5.00 € and 10000.00 €");
        deposit(screen, "banklink", "10");
        closeDialogWith("Choose your bank");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bank_id).getVisibility());

        View withdrawal = openWithdrawal(main);
        withdraw(withdrawal, "20", "Confirm");
        closeDialogWith("has been received");
        open(main, R.id.depositButton);
        screen = screen(main, "Account.Deposit");
        deposit(screen, "wallet", "6");
        WebView info = main.getSupportFragmentManager().findFragmentByTag("WebViewDialog").getView().findViewById(R.id.info);
        assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("taken from your e-wallet at once"));
        AppRun.waitUntil("the question", () -> AppRun.dialogText().contains("You have pending withdrawals of 20.00 €"));
        AppRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Deposit anyway").performClick();
        closeDialogWith("Deposited 6.00 € by E-wallet.");
        waitBalance(main, before - 2000 + 600);
    }

    /** Withdrawal rules: more than the balance and less than the minimum are refused with the server's error; cancelling the confirmation leaves no request. */
    @Test
    public void withdrawalRules() throws Exception {
        Main main = loggedIn("jonas", "jonas1234");
        long before = balance(main);
        View screen = openWithdrawal(main);
        AccountScreensTest.byHint(screen, "Amount").setText(String.valueOf(before / 100 + 1));
        AppRun.find(screen, "Withdraw").performClick();
        closeDialogWith("The amount exceeds your balance of");
        AccountScreensTest.byHint(screen, "Amount").setText("5");
        AppRun.find(screen, "Withdraw").performClick();
        closeDialogWith("The amount must be between 10.00 € and 5000.00 €");
        withdraw(screen, "15", "Cancel");
        AppRun.waitUntil("the answer", () -> true);
        assertTrue(!AppRun.texts(screen).contains("15.00 €"));
        assertEquals(before, balance(main));
    }

    /** Transactions: Transactions lists the user's money movements newest first, 20 a page; scrolling to the end fetches the next page. */
    @Test
    public void transactionsArePaged() throws Exception {
        Main main = loggedIn("jonas", "jonas1234");
        for (int i = 1; i <= 21; i++) {   // enough movements for two pages, made as the deposit screen makes them: an e-wallet's deposit is paid by the request its approval names
            java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
            RalnoRelAPI.ResponseListener paid = new RalnoRelAPI.ResponseListener() {
                @Override public void onResponse(Response response) { done.set(true); }
                @Override public void onError(Response response) { done.set(true); }
            };
            main.getApi().getApproveDeposit("", "wallet", null, i == 21 ? "7.77" : "5", true, new RalnoRelAPI.ResponseListener() {
                @Override public void onResponse(Response r) { main.getApi().post(r.object.optString("request_url"), main.getApi().createParams(r.object.optJSONObject("params")), paid); }
                @Override public void onError(Response response) { done.set(true); }
            });
            AppRun.waitUntil("deposit " + i, done::get);
        }
        open(main, R.id.transactionsButton);
        androidx.recyclerview.widget.RecyclerView list = screen(main, "Account.Transactions").findViewById(R.id.listView);
        AppRun.waitUntil("the first page", () -> list.getAdapter().getItemCount() == 21);
        assertEquals(TransactionsAdapter.LOADING, list.getAdapter().getItemViewType(20));
        java.util.List<String> first = AppRun.texts(list.getChildAt(0));
        assertTrue(first.toString(), first.contains("+7.77 €") && first.contains("Deposit (E-wallet)"));
        list.scrollToPosition(20);
        AppRun.waitUntil("the second page", () -> list.getAdapter().getItemCount() > 21
                && list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) == TransactionsAdapter.LIMIT);
    }

    /** Opens the Premier League list through the home screen's Sportsbook button and gives back Arsenal's event row. */
    static View arsenalRow(Main main) {
        AppRun.tap(main.findViewById(R.id.optionsHomeButton));
        AppRun.waitUntil("home", () -> shown(main, R.id.homeSportbookButton) != null);
        AppRun.tap(shown(main, R.id.homeSportbookButton));
        AppRun.waitUntil("the sports", () -> AppRun.find(AppRun.screen(main), "Football") != null);
        return SportsbookTest.row(SportsbookTest.openTournament(main, "Football", "England", "Premier League", "Arsenal"), "Arsenal");
    }

    /** Puts Arsenal to win in the betslip from the sportsbook, as a user taps it, and opens the betslip. */
    static View betslipWithArsenal(Main main) {
        arsenalRow(main).findViewById(R.id.team1).findViewById(R.id.odd_button).performClick();
        return BetslipTest.betslip(main);
    }

    /** Betting history: eleven singles placed from the betslip (selection kept); Betting history lists them 10 a page, newest first, and a bet's row opens to show its selection and stake. */
    @Test
    public void bettingHistoryOfPlacedBets() throws Exception {
        Main main = loggedIn("jonas", "jonas1234");
        View slip = betslipWithArsenal(main);
        ((android.widget.CheckBox) slip.findViewById(R.id.retain).findViewById(R.id.button)).setChecked(true);
        for (int i = 10; i >= 0; i--) {
            ((EditText) slip.findViewById(R.id.content).findViewById(R.id.betSize)).setText(i == 0 ? "3" : "1");
            slip.findViewById(R.id.confirm).performClick();
            closeDialogWith("Your bet has been accepted");
        }
        AppRun.tap(main.findViewById(R.id.optionsAccountButton));
        open(main, R.id.bettingHistoryButton);
        androidx.recyclerview.widget.RecyclerView list = screen(main, "Account.BettingHistory").findViewById(R.id.listView);
        AppRun.waitUntil("the first page", () -> list.getAdapter().getItemCount() == 11);
        assertEquals(BettingHistoryData.LOADING, list.getAdapter().getItemViewType(10));
        assertTrue(AppRun.texts(list.getChildAt(0)).toString(), AppRun.texts(list.getChildAt(0)).contains("Single"));
        list.getChildAt(0).performClick();
        AppRun.waitUntil("the bet's rows", () -> list.getAdapter().getItemCount() == 13);
        assertTrue(AppRun.texts(list).toString(), AppRun.texts(list).contains("Arsenal - Chelsea"));
        list.scrollToPosition(2);
        AppRun.waitUntil("the stake", () -> AppRun.texts(list).contains("3.00 €"));
        list.scrollToPosition(0);
        AppRun.waitUntil("the bet on top", () -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppRun.waitUntil("the rows closed", () -> list.getAdapter().getItemCount() == 11);
        list.scrollToPosition(10);
        AppRun.waitUntil("the second page", () -> list.getAdapter().getItemCount() > 11
                && list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) == BettingHistoryData.LIMIT);
    }
}
