/*
 * Betting history source shown with the betslip that keeps only single bets: it fetches history
 * pages, keeps bets of type Single or with exactly one row, registers a cashout button for each,
 * and exposes at most five headers with their inner items. update keeps fetching further pages
 * until five headers are held or the pages run out, and updateBet restarts from the first page.
 * The other betslip callbacks do nothing here.
 */
package com.ralnorel.bet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class BetslipBettingHistoryData extends BettingHistoryData implements BetslipManager.Listener {

    int itemsLimit = 5;
    BetslipBettingHistoryData(RalnoRelAPI api, CashoutButtonsStates states) {
        super(api, states);
    }

    @Override
    protected void getMoreData() {
        update();
    }

    @Override
    public void onBetslip(JSONObject array) {


    }

    @Override
    public void onBetslipInit(BetslipManager betslipManager, JSONObject betslipResponse) {

    }

    @Override
    public void onBetslipBetsChanged(BetslipManager betslipManager) {

    }

    @Override
    public void updateBet(int id) {
        currentPage = 0;
        update();
    }

    @Override
    public void onBetslipWinningsChanged(BetslipManager betslipManager) {
    }

    @Override
    List<Item> createList() {
        List<Item> items = new ArrayList<Item>();
        // Stops after itemsLimit headers; each header is followed by the inner items it appends
        // itself.
        for (int i = 0; i < array.size() && i < itemsLimit; ++i) {
            ItemHeader header = array.getItem(i);
            items.add(header);
            header.addInnerItems(items);
        }
        return items;
    }

    /**
     * True when any event object in the array has live set to true; entries that are not objects
     * are skipped.
     */
    protected boolean hasLive(JSONArray eventsJSONArray) {
        for (int i = 0; i < eventsJSONArray.length(); ++i) {
            JSONObject eventObject = eventsJSONArray.optJSONObject(i);
            if (eventObject != null && eventObject.optBoolean("live")) {
                return true;
            }
        }
        return false;
    }




    @Override
    protected void addItems(JSONArray bets) {
        try {
            for(int i=0;i<bets.length();i++){

                JSONObject singleBet = bets.getJSONObject(i);
                if (singleBet != null) {

                    boolean couponReg = false;

                    JSONArray eventsJSONArray = singleBet.optJSONArray("betrows");
                    if(eventsJSONArray != null) {
                        // Example: a bet of type Accumulator with one row is kept, one with three
                        // rows is not, and a Single bet is kept whatever its row count. Bets
                        // without a betrows array are dropped.
                        couponReg = singleBet.optString("type").equals("Single");
                        if (eventsJSONArray.length() == 1 ) {
                            couponReg = true;  // single
                        }
                    }
                    if ( couponReg ) {
                        ItemHeader header = array.add(singleBet);
                        buttons.addCashout(header.betId, header.data, true);
                    }
                }
            }

            // Sorts once after the whole page is added and then notifies; an exception part-way
            // through stops the rest of the page and is only printed.
            array.sort();

            bettingHistoryChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void update() {

        // The loading flag drops overlapping requests and is cleared on both response and error,
        // so a failed request does not block later ones.
        if ( loading) return;
        loading = true;

        api.getBetingHistory(currentPage, new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {

                JSONObject json = response.object;

                if ( json != null){

                    pageCount = json.optInt("pages");
                    limit = json.optString("time_limitation_notice", "");

                    JSONArray bets = json.optJSONArray("bets");
                    if ( bets != null ){
                        addItems(bets);
                    }

                }
                loading = false;

                // Example: page 0 of 3 yields two singles, so currentPage becomes 1 and
                // getMoreData calls update again; this repeats until five headers are held or
                // currentPage is no longer below pageCount.
                if (array.size() < itemsLimit && pageCount > currentPage) {
                    ++currentPage;
                    getMoreData();
                }
            }



            @Override
            public void onError(Response response) {
                loading = false;
            }
        });

    }
}
