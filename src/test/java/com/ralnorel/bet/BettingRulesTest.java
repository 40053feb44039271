/*
 * Robolectric tests that drive BetslipManager, EventParser and CashoutButtonsStates with
 * hand-built server JSON and check the state and text they produce. Static helpers build a
 * to_bet_slip answer (slip with single and combined bets) and event odds (odd), and read results
 * back (bet, names). Each test makes its own managers, so nothing carries between tests. The
 * cash-out test stops the states' timer first, so that only the test's own update, addCashout and
 * cashoutResponse calls change the button.
 */
package com.ralnorel.bet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralnorel.bet.event.Event;
import com.ralnorel.bet.event.Filter;
import com.ralnorel.bet.event.Odd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules under the betting jobs: BetslipManager's bet types and stakes, EventParser's layout of odds, CashoutButtonsStates' states. */
@RunWith(RobolectricTestRunner.class)
public class BettingRulesTest {

    /** A to_bet_slip answer as the server gives it: selections (id, code, min_express_combination), then bets. */
    static JSONObject slip(int[][] selections, JSONObject... bets) throws Exception {
        // Every selection gets the same odd_value 2.00, so only id, code and
        // min_express_combination vary per row; the winnings below follow each bet's max_odds.
        JSONArray sel = new JSONArray();
        for (int[] s : selections) {
            sel.put(new JSONObject().put("event_odd_id", s[0]).put("code", s[1]).put("odd_value", "2.00").put("min_express_combination", s[2]));
        }
        // code 0 marks the answer as accepted. The bets keep the order they are passed in, and the
        // tests index singles by that order (index 0 is 101, 1 is 102, 2 is 103).
        return new JSONObject().put("code", 0).put("selections", sel).put("bets", new JSONArray(Arrays.asList(bets)));
    }

    /**
     * Type 1 is a single, tied to its selection by event_odd_id; its free_bets list holds the free
     * bets the player may put on it, each with an id and a stake.
     */
    static JSONObject single(int oddId, String maxOdds, JSONObject... freeBets) throws Exception {
        return new JSONObject().put("type", 1).put("max_odds", maxOdds).put("max_stake", "1000.00").put("code", 0).put("stake", 0)
                .put("additional_info", new JSONObject().put("event_odd_id", oddId).put("free_bets", new JSONArray(Arrays.asList(freeBets))));
    }

    /**
     * Builds a type 2 or 3 bet over n rows. k is system_bet_count (0 for the multibet below) and
     * total is the number of combinations, so combined(3, 2, 3, 3, ...) is a 2-of-3 system of
     * three bets.
     */
    static JSONObject combined(int type, int k, int n, int total, String maxOdds) throws Exception {
        return new JSONObject().put("type", type).put("max_odds", maxOdds).put("max_stake", "1000.00").put("code", 0).put("stake", 0)
                .put("additional_info", new JSONObject().put("system_bet_count", k).put("row_count", n).put("total_bets", total));
    }

    /**
     * Returns the index-th bet of a type number (1 for singles, 3 for system in these tests) from
     * getTypeBetsSimple, not from the tab list that getTypeBets gives.
     */
    static BetslipManager.Bet bet(BetslipManager m, int type, int index) {
        return m.getTypeBetsSimple(type).get(index);
    }

    @Test
    public void betslipTypesFollowTheServersBets() throws Exception {
        // Three selections, all with code 0, none needing a combination.
        int[][] three = {{101, 0, 1}, {102, 0, 1}, {103, 0, 1}};
        JSONObject all = slip(three, single(101, "1.83"), single(102, "2.59"), single(103, "2.67"),
                combined(2, 0, 3, 1, "12.65"), combined(3, 2, 3, 3, "5.51"));
        // With both a multibet and a system bet in the answer, the slip opens on MULTIBET. A type
        // chosen with changeType survives a refresh with the same answer.
        BetslipManager m = new BetslipManager(null, null);
        m.updateFrom(all, true);
        assertTrue(m.multiAvailable && m.systemAvailable);
        assertEquals(BetslipType.MULTIBET, m.kind);
        // the multi tab lists each selection once
        assertEquals(3, m.getTypeBets(BetslipType.MULTIBET.getIndex()).size());
        m.changeType(BetslipType.SINGLE);
        m.updateFrom(all, true);
        assertEquals(BetslipType.SINGLE, m.kind);

        // two odds of one event: no multi, the tab falls back to singles, the server's reason is the message
        BetslipManager dup = new BetslipManager(null, null);
        // Starting on SYSTEM shows that a refused combination moves the kind back to SINGLE.
        dup.kind = BetslipType.SYSTEM;
        dup.updateFrom(slip(new int[][]{{101, 0, 1}, {104, 0, 1}}, single(101, "1.83"), single(104, "1.59"))
                .put("multiple_bet_validation", "VALIDATION_EVENT_DUPLICATED").put("correlated_odds", new JSONArray("[101,104]")), true);
        assertFalse(dup.multiAvailable || dup.systemAvailable);
        assertEquals(BetslipType.SINGLE, dup.kind);
        // useMessageKey hands over the pending message only once: the second call returns an empty
        // key.
        assertEquals("ProcessBet.450", dup.useMessageKey());
        assertEquals("", dup.useMessageKey());

        // a suspended selection marks its single; a selection that needs a combination rules singles out
        BetslipManager odd = new BetslipManager(null, null);
        // Selection 101 carries code 4 and 102 needs a combination of at least two; the answer
        // holds one single and no combined bet.
        odd.updateFrom(slip(new int[][]{{101, 4, 1}, {102, 0, 2}}, single(101, "1.83")), true);
        assertEquals("4", bet(odd, 1, 0).code);
        assertEquals("ProcessBet.4", odd.useMessageKey());
        assertFalse(odd.hasTypeBets(BetslipType.SINGLE.getIndex()));
        assertEquals(BetslipType.MULTIBET, odd.kind);
        // The multi tab still lists both selections, although the server sent no multibet.
        assertEquals(2, odd.getTypeBets(BetslipType.MULTIBET.getIndex()).size());
    }

    @Test
    public void stakesGiveTotalsAndWinnings() throws Exception {
        BetslipManager m = new BetslipManager(null, null);
        // Picked odds 101 to 103 go into the manager's odds list, matching the selections of the
        // answer below.
        for (int id = 101; id <= 103; id++) {
            Odd picked = new Odd();
            picked.id = id;
            m.odds.add(picked);
        }
        // Player settings: a euro postfix for formatted sums, live_betslip_setting 2, and a
        // default stake of 1.5.
        m.updateFromPlayer(new JSONObject("{currency:{prefix:'',postfix:'€'},live_betslip_setting:2,default_bet_amount:'1.5'}"));
        JSONObject answer = slip(new int[][]{{101, 0, 1}, {102, 0, 1}, {103, 0, 1}}, single(101, "1.5"),
                single(102, "2.0", new JSONObject("{id:7,stake:'5.00'}")), single(103, "3.0"), combined(3, 2, 3, 3, "5.5"));
        m.updateFrom(answer, true);
        // the player's default stake fills singles only
        assertEquals("1.5", bet(m, 1, 0).getStake());
        assertEquals("", bet(m, 3, 0).getStake());
        // abc is not a number, so the third single counts as 0. The total is 2 + 1.5 = 3.50, and
        // the winnings are 2 × 1.5 + 1.5 × 2.0 = 6.00.
        m.setStake(bet(m, 1, 2), "abc");
        m.setStake(bet(m, 1, 0), "2");
        assertEquals(Arrays.asList("3.50 €", "6.00 €"), Arrays.asList(m.totalStake, m.potentialWinnings));
        // a free bet counts in the stake, but only its profit in the winnings
        m.setFreeBet(bet(m, 1, 1), 7);
        m.setStake(bet(m, 1, 0), "2");
        assertEquals(Arrays.asList("7.00 €", "8.00 €"), Arrays.asList(m.totalStake, m.potentialWinnings));
        // a local stake and free bet survive the server's next answer
        m.updateFrom(answer, true);
        assertEquals("2", bet(m, 1, 0).getStake());
        assertEquals(7, bet(m, 1, 1).freeBet);
        // a system stake is per combination
        m.setStake(bet(m, 3, 0), "2");
        assertEquals(Arrays.asList("6.00 €", "33.00 €", "2"), Arrays.asList(m.totalStake, m.potentialWinnings, m.system_stake));

        // odds-change acceptance: the server's setting maps to local flags, and only its change overrides a local choice
        assertEquals(BetslipManager.ACCEPT_ALWAYS, m.stake_way_any);
        m.setStakeWayAny(BetslipManager.ACCEPT_WHEN_INCREASED);
        // The setting is still 2, unchanged, so the local ACCEPT_WHEN_INCREASED stays; a default
        // amount of 0 clears defaultStake to empty.
        m.updateFromPlayer(new JSONObject("{live_betslip_setting:2,default_bet_amount:'0'}"));
        assertEquals(BetslipManager.ACCEPT_WHEN_INCREASED, m.stake_way_any);
        assertEquals("", m.defaultStake);
        m.updateFromPlayer(new JSONObject("{live_betslip_setting:0}"));
        assertEquals(BetslipManager.ACCEPT_NONE, m.stake_way_any);
    }

    @Test
    public void confirmWithoutAUsableStakeSendsNothing() throws Exception {
        // no API is given: a request would fail the test
        BetslipManager m = new BetslipManager(null, null);
        m.updateFrom(slip(new int[][]{{101, 0, 1}, {102, 0, 1}, {103, 0, 1}}, single(101, "1.83"), single(102, "2.59"), single(103, "2.67"),
                combined(3, 2, 3, 3, "5.51")), true);
        // Only the first single gets a stake; the other two stay empty.
        m.changeType(BetslipType.SINGLE);
        m.setStake(bet(m, 1, 0), "2");
        final int[] finished = {0};
        // confirm takes a callback that receives the manager; the counter shows the callback ran
        // on both attempts.
        m.confirm(manager -> finished[0]++);
        // Each refusal leaves its own key: ProcessBet.101 here for the singles, and ProcessBet.14
        // below for a system stake that is not a number.
        assertEquals("ProcessBet.101", m.useMessageKey());
        m.changeType(BetslipType.SYSTEM);
        // setSystem picks the 2-of-3 bet before its stake is set.
        m.setSystem(bet(m, 3, 0));
        m.setStake(bet(m, 3, 0), "two");
        m.confirm(manager -> finished[0]++);
        assertEquals("ProcessBet.14", m.useMessageKey());
        assertEquals(2, finished[0]);
    }

    /**
     * Builds an odd in a filter with the given row_id, order, variation_name and code_order;
     * filter_name is "f" plus the filter id, and every value is 2.0.
     */
    static Odd odd(int filter, int row, int order, String name, int codeOrder) {
        Odd o = new Odd();
        o.filter = filter;
        o.row_id = row;
        o.order = order;
        o.variation_name = name;
        o.filter_name = "f" + filter;
        o.tag_titles = "";
        o.code = "ODD";
        o.code_order = codeOrder;
        o.setValue("2.0");
        return o;
    }

    /**
     * Renders each filter as id:name:row count, the form the grouping assertion compares.
     */
    static List<String> names(List<EventParser.Filter> filters) {
        List<String> out = new ArrayList<>();
        for (EventParser.Filter f : filters) out.add(f.id + ":" + f.name + ":" + f.rows.size());
        return out;
    }

    @Test
    public void eventOddsAreGroupedIntoFiltersAndRows() throws Exception {
        // Only filters in filtersList are known to the parser. Their order field sets the output
        // order: 1, then 58, then 6.
        EventsManager manager = new EventsManager(null, null, new LanguageManager(), null, RuntimeEnvironment.getApplication());
        int[][] known = {{1, 1}, {6, 3}, {58, 2}};
        for (int[] k : known) {
            Filter f = new Filter();
            f.id = k[0];
            f.order = k[1];
            f.name = "f" + k[0];
            manager.filtersList.put(f.id, f);
        }
        Event event = new Event();
        // Filter 6's odds come unsorted over row_ids 2 and 1, which gives two rows.
        event.oddsList.put(6, new ArrayList<>(Arrays.asList(odd(6, 2, 0, "", 0), odd(6, 1, 1, "", 0), odd(6, 2, 1, "", 0), odd(6, 1, 0, "", 0))));
        event.oddsList.put(58, new ArrayList<>(Arrays.asList(odd(58, 1, 0, "Corners", 0), odd(58, 1, 0, "Scorer", 0), odd(58, 1, 1, "Scorer", 0))));
        List<Odd> main = new ArrayList<>();
        // Five odds share one row_id, so the four-per-row limit makes two rows for filter 1.
        for (int i = 0; i < 5; i++) main.add(odd(1, 300, i, "", 0));
        event.oddsList.put(1, main);
        event.oddsList.put(281, new ArrayList<>(Arrays.asList(odd(281, 1, 0, "", 0))));
        event.oddsList.put(999, new ArrayList<>(Arrays.asList(odd(999, 1, 0, "", 0))));
        // by filter order; 58 split by its names (descending); rows of at most four, a new row_id starts a row; 281 and unknown filters left out
        assertEquals(Arrays.asList("1:f1:2", "58:Scorer:1", "58:Corners:1", "6:f6:2"), names(EventParser.buildFiltersFromEvent(manager, event)));

        // under/over pairs: an opener (-1) waits for its partner
        List<Odd> uo = new ArrayList<>();
        // Code −1 opens a pair and 1 closes it. Odds 0 and 1 pair; 2 is followed by another
        // opener, so it pairs with nothing (2,−1); 3 and 4 pair; 5 has no opener (−1,5). A null
        // side shows as −1 through indexOf.
        for (int c : new int[]{-1, 1, -1, -1, 1, 1}) uo.add(odd(48, 1, 0, "", c));
        List<String> pairs = new ArrayList<>();
        for (Pair<Odd, Odd> p : EventParser.pairUnderOver(uo)) pairs.add(uo.indexOf(p.first) + "," + uo.indexOf(p.second));
        assertEquals(Arrays.asList("0,1", "2,-1", "3,4", "-1,5"), pairs);

        // handicaps on a phone: pairs of the order-0 odds by line, then of the order-2 ones; others not shown
        EventParser.Filter handicaps = new EventParser.Filter();
        handicaps.id = 4;
        double[] lines = {1.5, -0.5, 0.5, 9};
        int[] orders = {0, 0, 2, 1};
        for (int i = 0; i < lines.length; i++) {
            Odd o = odd(4, 1, orders[i], "", 0);
            o.additionalRaw = lines[i];
            handicaps.odds.add(o);
        }
        // The order-0 pair is sorted by line into −0.5 and 1.5. The order-2 odd stands alone in
        // row two, and the order-1 odd is dropped.
        assertTrue(EventParser.addOddToFilter(handicaps, handicaps.odds));
        assertEquals(2, handicaps.rows.size());
        assertEquals(Arrays.asList(-0.5, 1.5), Arrays.asList(handicaps.rows.get(0).odds.get(0).additionalRaw, handicaps.rows.get(0).odds.get(1).additionalRaw));
        assertEquals(1, handicaps.rows.get(1).odds.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cashoutButtonFollowsTheOffer() throws Exception {
        // Stopping the timer leaves the test's own calls as the only source of new offers.
        CashoutButtonsStates states = new CashoutButtonsStates(new Translations());
        states.timer.stop();
        // The checkout part of a history item footer, which add then binds to bet 9.
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.beting_history_item_footer, null).findViewById(R.id.checkout);
        TextView button = view.findViewById(R.id.button);
        states.add(view, 9);
        states.addCashout(9, new JSONObject("{cashout_bet_amount:'3.80',cashout_bet_odd:'0.9500',cashout_bet_reason:'',won:'10.98 €'}"), true);
        // The per-bet Cashout in the private states map is read by reflection, because
        // cashoutResponse and skipUpdatesUntil need that object.
        java.lang.reflect.Field field = CashoutButtonsStates.class.getDeclaredField("states");
        field.setAccessible(true);
        CashoutButtonsStates.Cashout cashout = ((java.util.Map<Integer, CashoutButtonsStates.Cashout>) field.get(states)).get(9);
        states.updateView(view, 9);
        // offered, but usable only once a fresh check has answered
        assertEquals("cashout 3.80", button.getText().toString());
        assertFalse(button.isEnabled());
        // A fresh check for bet 9 replaces the 3.80 offer with 3.75 and enables the button.
        states.update(new JSONObject("{result:[{bet_id:9,reason:'',cashout_amount:'3.75',cashout_odd_value:'0.9375'}]}"));
        assertEquals("cashout 3.75", button.getText().toString());
        assertTrue(button.isEnabled());
        // a settled bet's answer changes nothing; a frozen market pauses the offer; a refused cash-out shows the error and holds it
        states.update(new JSONObject("{result:[{bet_id:9,reason:'BetCalculated'}]}"));
        assertEquals("cashout 3.75", button.getText().toString());
        states.update(new JSONObject("{result:[{bet_id:9,reason:'MarketFrozen'}]}"));
        assertEquals(Arrays.asList("cashout_not_available", false), Arrays.asList(button.getText().toString(), button.isEnabled()));
        // OddValueChanged refuses the cash-out. The error text then stays through a later offer,
        // an addCashout and a redraw.
        states.cashoutResponse(new JSONObject("{result:{sender:9,result:'OddValueChanged'}}"), cashout);
        assertEquals("not_cashed_out", button.getText().toString());
        states.update(new JSONObject("{result:[{bet_id:9,reason:'',cashout_amount:'3.70',cashout_odd_value:'0.9250'}]}"));
        states.addCashout(9, new JSONObject("{cashout_bet_amount:'3.70',cashout_bet_reason:''}"), true);
        states.updateViewsFromStates();
        assertEquals("not_cashed_out", button.getText().toString());
        // Clearing skipUpdatesUntil ends the hold, so the next offer shows again.
        cashout.skipUpdatesUntil = 0;
        states.update(new JSONObject("{result:[{bet_id:9,reason:'',cashout_amount:'3.70',cashout_odd_value:'0.9250'}]}"));
        assertEquals("cashout 3.70", button.getText().toString());
        // a missing answer is an error too; a cashed-out bet shows what it won; an unavailable one is hidden
        states.cashoutResponse(null, cashout);
        assertEquals("not_cashed_out", button.getText().toString());
        // A CashedOut reason shows the won text, and NotAvailable below hides the whole view.
        states.addCashout(9, new JSONObject("{cashout_bet_amount:'3.70',cashout_bet_reason:'CashedOut',won:'3.70 €'}"), false);
        states.updateViewsFromStates();
        assertEquals("cashed_out 3.70 €", button.getText().toString());
        states.addCashout(9, new JSONObject("{cashout_bet_reason:'NotAvailable'}"), false);
        states.updateViewsFromStates();
        assertEquals(View.GONE, view.getVisibility());
    }
}
