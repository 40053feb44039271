/*
 * Keeps a cashout state per bet id and keeps the registered button views in step with it. add
 * registers a view under a bet id, and state comes from addCashout or updateState (bet JSON) or
 * from polling. start, the timer's listener method, sends one cashoutUpdate request per visible
 * id, and update merges the replies and redraws every view. A click marks the bet CASHING_OUT and
 * calls api.cashout. cashoutResponse then records an error or success, asks listeners to reload
 * the bet or bets, and redraws. setApi has to run before add can trigger start, since start and
 * cashout call api.
 */
package com.ralnorel.bet;

import android.view.View;
import android.widget.Button;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class CashoutButtonsStates implements PeriodicTimerSimple.Listener {

    static final String LOG_TAG = CashoutButtonsStates.class.getSimpleName();
    /**
     * Maps each button container to its bet id; weak keys mean this map does not keep discarded
     * views alive.
     */
    private final WeakHashMap<View, Integer> buttons = new WeakHashMap<>();
    /**
     * One Cashout per bet id, kept across view rebinding until clear().
     */
    private final HashMap<Integer, Cashout> states = new HashMap<>();
    /**
     * Used as a weak set of listeners; the values are always null.
     */
    private final WeakHashMap<Listener, Object> listeners = new WeakHashMap<>();
    final PeriodicTimerSimple timer = new PeriodicTimerSimple(5000, this);
    RalnoRelAPI api;
    /**
     * Only positive codes count as worth polling (see Cashout.update): CASHED_OUT,
     * CASH_OUT_NOT_AVAILABLE and EVENT_FINISHED are never polled.
     */
    final static int CASHED_OUT = 0;
    final static int CASHING_OUT = 1;
    final static int CASH_OUT = 2;
    final static int CASHING_OUT_OLD = 3;
    final static int EVENT_FINISHED = -2;
    final static int CASH_OUT_NOT_AVAILABLE = -1;
    final static int CASH_OUT_NOT_AVAILABLE_TEMP = 5;
    final static int CASH_OUT_ERROR = 6;
    final Translations manager;

    interface Listener {
        void updateBet(int bet_id);

        void updateBets(JSONArray bets);
    }

    CashoutButtonsStates(Translations manager) {
        this.manager = manager;
        this.timer.start();
    }

    void addListener(Listener listener) {
        listeners.put(listener, null);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    void setApi(RalnoRelAPI api) {
        this.api = api;
    }

    void clear() {
        buttons.clear();
        states.clear();
    }

    /**
     * True for exactly the reasons that updateStateFromReason maps to CASH_OUT, CASHED_OUT or
     * CASH_OUT_NOT_AVAILABLE_TEMP.
     */
    static boolean visible(String live_event_state) {
        return (live_event_state.length() == 0
                || live_event_state.equals("CashedOut")
                || live_event_state.equals("MarketFrozen"));
    }

    /**
     * Collects the ids shown by registered views whose state has a positive code; the set keeps an
     * id shown in two views to one entry.
     */
    Set<Integer> getVisibleIds() {
        final Set<Integer> ids = new HashSet<>();
        for (final View button : buttons.keySet()) {
            if (button == null)
                continue;
            final int id = buttons.get(button);
            Cashout cashout = states.get(id);
            if (cashout != null && cashout.update()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * E.g. ids 3 and 7 give "[3, 7]"; the order follows HashSet iteration.
     */
    String getVisibleIdsString() {
        Set<Integer> visibleIds = getVisibleIds();
        StringBuilder some = new StringBuilder("[");
        boolean first = true;
        for (int id : visibleIds) {
            if (!first) some.append(", ");
            some.append(id);
            first = false;
        }
        some.append("]");

        return some.toString();
    }

    /**
     * The existing Cashout is reused, so click listeners that captured it keep seeing updates.
     */
    void updateState(int id, JSONObject newState) {
        Cashout state = states.get(id);
        if (state == null) {
            state = new Cashout();
        }
        state.id = id;
        state.update(newState);
        states.put(id, state);
    }

    /**
     * Applies a polling reply only to ids already known and not locked by a pending cashout or an
     * error hold. A "BetCalculated" reason leaves the previous values in place. Clearing
     * needUpdate makes a CASH_OUT button clickable again.
     */
    void update(JSONObject states) {
        final JSONArray list = states.optJSONArray("result");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                final JSONObject cashout_state = list.optJSONObject(i);
                if (cashout_state != null) {
                    final int id = cashout_state.optInt("bet_id");
                    final Cashout state = this.states.get(id);
                    if (state != null && state.isUpdatableFromBets()) {
                        final String new_reason = cashout_state.optString("reason", "");
                        if (!new_reason.equals("BetCalculated")) {
                            state.amount = cashout_state.optString("cashout_amount");
                            state.reason = new_reason;
                            state.odd = cashout_state.optString("cashout_odd_value");
                            state.needUpdate = false;
                            state.updateStateFromReason(state.reason);
                        }

                    }
                }
            }
        }
        updateViewsFromStates();
    }

    void updateViewsFromStates() {
        for (final View button : buttons.keySet()) {
            if (button == null)
                continue;
            final Integer id = buttons.get(button);
            updateView(button, id);
        }
    }

    /**
     * A null result, as on a failed request without a body, shows the error for 5 s. "Success"
     * refreshes the user status and hands the returned bets to listeners, or, if none came back,
     * marks CASHING_OUT_OLD and asks listeners to reload that one bet.
     */
    void cashoutResponse(JSONObject result, Cashout cashout) {
        if (result == null) {
            cashout.state = CASH_OUT_ERROR;
            cashout.skipUpdatesUntil = System.currentTimeMillis() + 5000;
            updateViewsFromStates();
            return;
        }

        // Stays 0 when the reply has no result object; the check below then forces the error
        // state.
        int id = 0;
        JSONObject cashout_result = result.optJSONObject("result");
        if (cashout_result != null) {
            // The bet is identified by "sender". If that id has no stored state, the cashout
            // counts as an error.
            id = cashout_result.optInt("sender");
            final Cashout old_state = states.get(id);

            if (old_state != null) {
                final String reason = cashout_result.optString("result", "");
                if (reason.equals("Success")) {
                    api.updateUserStatus();
                    JSONObject current_state = cashout_result.optJSONObject("current_state");
                    if (current_state != null) {
                        JSONArray live_bets = current_state.optJSONArray("bets");
                        if (live_bets != null && live_bets.length() > 0) {
                            onUpdateBets(live_bets);
                        } else {
                            cashout.state = CASHING_OUT_OLD;
                            onUpdateBet(id);
                        }
                    } else {
                        cashout.state = CASHING_OUT_OLD;
                        onUpdateBet(id);
                    }

                } else {
                    cashout.state = CASH_OUT_ERROR;
                    cashout.skipUpdatesUntil = System.currentTimeMillis() + 5000;
                    cashout.reason = reason;
                }
            }
        }
        // Covers a missing result object and an unknown sender; for a known sender, the outcome
        // set above stands.
        if (cashout_result == null || states.get(id) == null) {
            cashout.state = CASH_OUT_ERROR;
            cashout.skipUpdatesUntil = System.currentTimeMillis() + 5000;
        }
        updateViewsFromStates();
    }

    @Override
    public void start() {
        // A new polling round starts only after every request of the previous round has answered,
        // so slow replies do not pile up.
        if (cashoutUpdateing > 0)
            return;
        final Set<Integer> visibleIds = getVisibleIds();
        if (visibleIds.size() > 0) {
            for (int id : visibleIds) {
                // One request per id, each sent as a one-element list, e.g. 42 becomes "[42]".
                final String ids = "[" + id + "]";
                cashoutUpdateing++;
                api.cashoutUpdate(ids, new RalnoRelAPI.ResponseJsonListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        update(response);
                        cashoutUpdateing--;
                    }

                    @Override
                    public void onError(Response response) {
                        cashoutUpdateing--;
                    }
                });
            }
        }
    }

    void updateView(View view, int id) {
        Cashout state = states.get(id);
        if (state != null) {
            updateView(view, state);
        } else {
            // A view whose bet has no stored state is hidden.
            view.setVisibility(View.GONE);
        }
    }

    void updateView(View view, final Cashout cashout) {
        final String text;
        boolean enable;

        // CASH_OUT_NOT_AVAILABLE hides the whole view; the other codes show it styled as below.
        if (cashout.state == CASH_OUT_NOT_AVAILABLE) {
            view.setVisibility(View.GONE);
            return;
        }

        final View button = view.findViewById(R.id.button);
        if (cashout.state == CASHING_OUT || CASHING_OUT_OLD == cashout.state) {
            cashout.needUpdate = false;
            button.setBackgroundResource(R.drawable.light_grey_button2);
            text = manager.get("cashing_out") + " " + cashout.amount;
            enable = false;
        } else if (cashout.state == CASH_OUT_ERROR) {
            cashout.needUpdate = false;
            button.setBackgroundResource(R.drawable.red_button);
            text = manager.get("not_cashed_out");
            enable = false;
        } else if (cashout.state == CASHED_OUT) {
            cashout.needUpdate = false;
            button.setBackgroundResource(R.drawable.green_button);
            text = manager.get("cashed_out") + " " + cashout.won;
            enable = false;

        } else if (cashout.state == CASH_OUT_NOT_AVAILABLE_TEMP) {
            cashout.needUpdate = false;
            button.setBackgroundResource(R.drawable.light_grey_button2);
            text = manager.get("cashout_not_available");
            enable = false;

        }
        else {
            text = manager.get("cashout") + " " + cashout.amount;
            enable = !cashout.needUpdate;
            button.setBackgroundResource(R.drawable.grey_button);
        }
        final View progress = view.findViewById(R.id.progress);

        // The spinner shows while a cashout is in flight or while fresh data is awaited.
        if (cashout.state == CASHING_OUT || CASHING_OUT_OLD == cashout.state || cashout.needUpdate) {
            progress.setVisibility(View.VISIBLE);
        } else
            progress.setVisibility(View.GONE);


        ((Button) button).setText(text);
        if (enable) {
            // Setting CASHING_OUT before the request keeps polling and bet updates from
            // overwriting this bet. The state check and the listener removal stop a second tap
            // from sending a second request.
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (cashout.state != CASHING_OUT) {
                        cashout.state = CASHING_OUT;
                        updateViewsFromStates();
                        cashout(cashout);
                        button.setOnClickListener(null);
                    }
                }
            });
        } else {
            button.setOnClickListener(null);
        }
        button.setEnabled(enable);
        view.setVisibility(View.VISIBLE);
    }

    public void cashout(final Cashout cashout) {
        // The request carries the last polled odd. Both the success and error callbacks go through
        // cashoutResponse, which treats a null object as failure.
        api.cashout("" + cashout.id, cashout.odd, new RalnoRelAPI.ResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        cashoutResponse(response.object, cashout);
                    }

                    @Override
                    public void onError(Response response) {
                        cashoutResponse(response.object, cashout);
                    }
                }
        );
    }

    /**
     * Registering a view for a known bet marks its data stale and starts a polling round right
     * away, unless one is still in flight.
     */
    void add(View view, int id) {
        buttons.put(view, id);
        Cashout cashout = states.get(id);
        if (cashout != null) {
            cashout.needUpdate = true;
            start();
        }
    }

    /**
     * A mutable record shared by the states map, click listeners and request callbacks.
     */
    static class Cashout {
        public int id;
        public int state = CASH_OUT_NOT_AVAILABLE;
        public String amount;
        public String reason;
        public String odd;
        public String won;
        long skipUpdatesUntil = 0;
        boolean needUpdate = true;

        boolean update() {
            return state > 0;
        }

        /**
         * Blocks poll replies while a cashout is pending, or during the 5 s hold after an error.
         */
        boolean isUpdatableFromBets() {
            return !((state == CASH_OUT_ERROR && skipUpdatesUntil > System.currentTimeMillis())
                    || state == CASHING_OUT);
        }

        /**
         * Stricter than isUpdatableFromBets: any future skipUpdatesUntil blocks updates, whatever
         * the state.
         */
        boolean isUpdatableFromOutside() {
            return !(state == CASHING_OUT
                    || skipUpdatesUntil > System.currentTimeMillis());
        }

        private void update(JSONObject newState) {
            // Missing fields become empty strings through optString.
            this.amount = newState.optString("cashout_bet_amount");
            this.odd = newState.optString("cashout_bet_odd");
            this.reason = newState.optString("cashout_bet_reason", "");
            this.won = newState.optString("won");

            updateStateFromReason(reason);
        }

        /**
         * E.g. "MarketFrozen" gives CASH_OUT_NOT_AVAILABLE_TEMP, which keeps polling. An
         * unrecognised reason gives CASH_OUT_NOT_AVAILABLE, which hides the view and stops polling
         * it.
         */
        void updateStateFromReason(String reason) {
            if (reason.length() == 0) {
                this.state = CASH_OUT;
                return;
            }
            if (reason.equals("CashedOut")) {
                this.state = CASHED_OUT;
                return;
            }

            if (reason.equals("MarketFrozen")) {
                this.state = CASH_OUT_NOT_AVAILABLE_TEMP;
                return;
            }
            if (reason.equals("OddValueChanged")) {
                this.state = CASH_OUT_ERROR;
                return;
            }

            this.state = CASH_OUT_NOT_AVAILABLE;
        }
    }

    /**
     * Counts cashoutUpdate requests sent by start whose callback has not yet run.
     */
    volatile int cashoutUpdateing = 0;

    /**
     * Data coming from a bet list is skipped while a cashout is pending or held after an error, so
     * a list refresh cannot overwrite the local outcome. Other callers overwrite unconditionally.
     */
    void addCashout(int id, JSONObject cashout, boolean fromBet) {
        Cashout state = states.get(id);
        if (state == null) {
            state = new Cashout();
        }
        state.id = id;
        if (fromBet) {
            if (state.isUpdatableFromOutside())
                state.update(cashout);
        } else {
            state.update(cashout);
        }
        states.put(id, state);
    }

    private void onUpdateBet(int id) {
        for (Listener listener : listeners.keySet()) {
            listener.updateBet(id);
        }
    }

    private void onUpdateBets(JSONArray bets) {
        for (Listener listener : listeners.keySet()) {
            listener.updateBets(bets);
        }
    }
}
