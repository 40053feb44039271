/*
 * Holds the paged betting history for the list adapters. Each bet from the server becomes a
 * header, keyed by the bet_id of its first bet row, with one child per bet row plus a footer.
 * Pages come from api.getBetingHistory and are merged into the container, sorted newest first, and
 * pushed to listeners, which rebuild their flattened list with createList. It also listens to the
 * cashout states: updateBet reloads from page 0, and updateBets merges changes for bets already
 * loaded. A generation counter makes responses from before a clear be ignored.
 */
package com.ralnorel.bet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class BettingHistoryData implements CashoutButtonsStates.Listener {
    interface Listener {
        void BettingHistoryChanged(BettingHistoryData bettingHistoryData);
    }

    /**
     * The type is one of the constants below, and the adapters use it directly as the view type.
     */
    public static class Item {
        public int type;

        public Item(int type) {
            this.type = type;
        }

        int countChildren() {
            return 0;
        }
    }

    /**
     * These double as RecyclerView view types. LOADING and LIMIT are never stored in items; the
     * adapter only uses them for its extra trailing position.
     */
    public static final int HEADER = 0;
    public static final int ROW = 1;
    public static final int FOOTER = 2;
    public static final int LOADING = 3;
    public static final int LIMIT = 4;

    /**
     * Headers are kept unique by bet id. Adding a known id updates that header in place rather
     * than appending a second one.
     */
    static class ItemsContainer {
        /**
         * The counter is static, so it keeps rising across clears and across instances. Each new
         * header gets a larger index than any header before it.
         */
        static int indexCounter = 0;
        final ArrayList<ItemHeader> array = new ArrayList<>();

        /**
         * A linear scan that returns the first header with this id, or null.
         */
        ItemHeader find(int betId) {
            for (ItemHeader header : array)
                if (header.betId == betId) return header;
            return null;
        }

        boolean has(JSONObject data) {
            return find(getFirstBetId(data)) != null;
        }

        void clear() {
            array.clear();
        }

        /**
         * An existing header keeps its index and list position until sort. Either way, update
         * replaces its JSON and rebuilds its children.
         */
        ItemHeader add(JSONObject data) {
            int betId = getFirstBetId(data);
            ItemHeader header = find(betId);
            if (header == null) {
                header = new ItemHeader(data);
                header.betId = betId;
                header.index = indexCounter++;
                array.add(header);
            }
            header.update(data);
            return header;
        }

        void sort() {
            Collections.sort(array, new DateComparatorNewFirst());
        }

        int size() {
            return array.size();
        }

        ItemHeader getItem(int index) {
            return array.get(index);
        }
    }

    public static class ItemHeader extends Item {
        JSONObject data;
        Date date;
        public List<Item> children;
        /**
         * The adapter flips this on header taps, and createList reads it so an expanded bet stays
         * expanded after a refresh.
         */
        public boolean opened = false;
        public int childrensShowed = 0;
        int betId;
        int index;

        public ItemHeader(JSONObject data) {
            // The data itself is stored by update, which ItemsContainer.add always calls next.
            super(HEADER);
            date = Utils.getDateFromServerTime(data.optString("date"));
        }

        /**
         * The child list is rebuilt from scratch on every update. For example, three betrows give
         * four children: three ROW items and one FOOTER that carries the whole bet JSON.
         */
        void update(JSONObject data) {
            this.data = data;
            children = new ArrayList<>();
            JSONArray rows = data.optJSONArray("betrows");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                children.add(new ItemRow(row, ROW, this));
            }
            children.add(new ItemRow(data, FOOTER, this));
        }

        @Override
        int countChildren() {
            return children.size();
        }

        /**
         * Collapsed headers contribute nothing, so their children are left out of the flattened
         * list.
         */
        void addInnerItems(List<Item> array) {
            if (opened) array.addAll(children);
        }
    }

    public static class ItemRow extends Item {
        JSONObject data;
        ItemHeader parent;

        public ItemRow(JSONObject data, int type, ItemHeader parent) {
            super(type);
            this.data = data;
            this.parent = parent;
        }
    }

    final ItemsContainer array = new ItemsContainer();
    /**
     * The WeakHashMap holds its keys weakly, so a registered adapter is not kept alive by this
     * object. The map values are unused.
     */
    final private WeakHashMap<Listener, Object> listeners = new WeakHashMap<>();
    final RalnoRelAPI api;
    final CashoutButtonsStates buttons;
    /**
     * currentPage is the next page to request, starting at 0. pageCount starts at 1 so that
     * hasMoreData is true before the first response arrives.
     */
    int pageCount = 1;
    int currentPage = 0;
    /**
     * This records the farthest page reached before updateBet restarts from page 0, so the reload
     * keeps chaining until it gets back there.
     */
    int lastLoaded = 0;
    int generation = 0;
    boolean loading = false;
    public String limit;

    BettingHistoryData(RalnoRelAPI api, CashoutButtonsStates buttons) {
        this.api = api;
        this.buttons = buttons;
        // Registering here routes cashout state changes to updateBet and updateBets.
        buttons.addListener(this);
    }

    /**
     * The new listener is pushed the current state at once, including an empty list before any
     * load.
     */
    void addListener(Listener listener) {
        listeners.put(listener, null);
        if (listener != null) listener.BettingHistoryChanged(this);
    }

    /**
     * This flattens headers in their sorted order, each followed by its children when opened. For
     * example, an opened A with two rows and a closed B give [A, rowA1, rowA2, footerA, B].
     */
    List<Item> createList() {
        List<Item> ret = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            ItemHeader header = array.getItem(i);
            ret.add(header);
            header.addInnerItems(ret);
        }
        return ret;
    }

    boolean hasMoreData() {
        return currentPage < pageCount;
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * This returns -1 when betrows is missing, empty, has no object first, or lacks bet_id.
     */
    static int getFirstBetId(JSONObject data) {
        JSONArray rows = data.optJSONArray("betrows");
        if (rows != null && rows.length() > 0) {
            JSONObject row = rows.optJSONObject(0);
            if (row != null) return row.optInt("bet_id", -1);
        }
        return -1;
    }

    /**
     * All headers are added first, then sorted once, with a single notification per batch. If a
     * bet throws, the bets added before it remain, and they are still sorted and notified.
     */
    protected void addItems(JSONArray bets) {
        try {
            for (int i = 0; i < bets.length(); i++) {
                JSONObject bet = bets.getJSONObject(i);
                if (bet == null) continue;
                ItemHeader header = array.add(bet);
                buttons.addCashout(header.betId, header.data, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        array.sort();
        bettingHistoryChanged();
    }

    protected void bettingHistoryChanged() {
        for (Listener listener : listeners.keySet()) {
            if (listener != null) listener.BettingHistoryChanged(this);
        }
    }

    protected void getMoreData() {
        // Only one current request can be in flight. Repeated binds of the loading row do nothing
        // meanwhile.
        if (loading) return;
        loading = true;
        // The generation is captured so that a clear made while the request is pending makes the
        // callback return without touching state.
        final int requestGeneration = generation;
        api.getBetingHistory(currentPage, new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                if (requestGeneration != generation) return;
                JSONObject object = response.object;
                if (object != null) {
                    // The page advances only on a non-null response object. pageCount and the
                    // limit notice are then taken from that response.
                    currentPage++;
                    pageCount = object.optInt("pages");
                    limit = object.optString("time_limitation_notice", "");
                    JSONArray bets = object.optJSONArray("bets");
                    if (bets != null) addItems(bets);
                }
                loading = false;
                // This chains reloads after updateBet. With lastLoaded 3, the responses move
                // currentPage from 0 to 1, then 2, then 3, and each one requests the next page
                // until 3 > 3 fails, so pages 0 to 2 are fetched again.
                if (lastLoaded > currentPage && currentPage < pageCount) getMoreData();
            }

            @Override
            public void onError(Response response) {
                if (requestGeneration != generation) return;
                // The page is not advanced, so the next bind of the loading row retries the same
                // page.
                loading = false;
            }
        });
    }

    public void clear() {
        currentPage = 0;
        // Bumping the generation invalidates pending callbacks. Resetting loading lets the next
        // getMoreData start straight away instead of waiting on a response that will be ignored.
        generation++;
        loading = false;
        lastLoaded = 0;
        array.clear();
        for (Listener listener : listeners.keySet())
            if (listener != null) listener.BettingHistoryChanged(this);
    }

    @Override
    public void updateBet(int betId) {
        //Reload starting from the first page
        lastLoaded = Math.max(lastLoaded, currentPage);
        currentPage = 0;
        getMoreData();
    }

    @Override
    public void updateBets(JSONArray updates) {
        // Only bets already in the container are merged, and unknown ids are skipped. Listeners
        // are notified once, after a single sort. An exception skips both the sort and the
        // notification.
        try {
            for (int i = 0; i < updates.length(); i++) {
                JSONObject update = updates.getJSONObject(i);
                if (update == null || !array.has(update)) continue;
                ItemHeader header = array.add(update);
                buttons.addCashout(header.betId, header.data, false);
            }
            array.sort();
            for (Listener listener : listeners.keySet()) {
                if (listener != null) listener.BettingHistoryChanged(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Later dates come first. Equal dates fall back to insertion index, so with indexes 5 and 7
     * the result is -2 and the header with index 5 stays ahead.
     */
    static class DateComparatorNewFirst implements Comparator<ItemHeader> {
        @Override
        public int compare(ItemHeader o1, ItemHeader o2) {
            if (o1.date.equals(o2.date)) return o1.index - o2.index;
            return o2.date.compareTo(o1.date);
        }
    }
}
