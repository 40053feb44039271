/*
 * Pages the account's transactions from the API into a RecyclerView, with one footer row after the
 * loaded items. While more pages remain, the footer is a progress row, and binding it requests the
 * next page. Once the last page is in, the footer becomes a row showing the server's
 * time-limitation notice as HTML. Each response appends rows and notifies the list, which rebinds
 * the footer and so pulls further pages while the footer stays bound. Item rows can expand, and
 * their open or closed state is remembered per position so recycled holders show it again.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class TransactionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final int ITEM = 0;
    static final int LOADING = 1;
    static final int LIMIT = 2;
    public String limit;
    /**
     * Expanded state per adapter position; a position with no entry is drawn collapsed.
     */
    private final HashMap<Integer, Boolean> state = new HashMap<>();
    ArrayList<Item> array = new ArrayList<>();
    /**
     * currentPage 0 starts below pageCount 1, so the first footer is a loading row, and binding it
     * triggers the first request.
     */
    int pageCount = 1;
    int currentPage = 0;
    /**
     * Set while a request is in flight, so repeated binds of the footer don't start a second
     * request for the same page.
     */
    boolean loading = false;
    private RalnoRelAPI api;
    private FontManager fontManager;
    private Transactions transactions;

    public TransactionsAdapter(RalnoRelAPI api, FontManager fontManager, Transactions transactions) {
        this.api = api;
        this.fontManager = fontManager;
        this.transactions = transactions;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (viewType) {
            case LOADING: {
                View loadingView = inflater.inflate(R.layout.beting_history_item_loading, parent, false);
                fontManager.updateFonts(loadingView);
                return new LoadingViewHolder(loadingView);
            }
            case ITEM: {
                View view = inflater.inflate(R.layout.transaction_item, parent, false);
                fontManager.updateFonts(view);
                return new ItemViewHolder(view);
            }
            case LIMIT: {
                View view = inflater.inflate(R.layout.limit_row, parent, false);
                fontManager.updateFonts(view);
                return new LimitViewHolder(view);
            }
        }
        // Unreachable for the three types getItemViewType returns.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
        switch (getItemViewType(position)) {
            case ITEM: {
                final ItemViewHolder holder = (ItemViewHolder) baseHolder;
                // The position is below array.size() here, since getItemViewType only returns ITEM
                // in that range.
                JSONObject item = array.get(position).object;
                api.getSettingsState().addDateView(holder.date, item.optString("date"), SettingsState.LONG);

                // Incoming amounts get a plus sign and the won colour, others a minus sign and the
                // lost colour, e.g. "10.00" with in true shows "+10.00".
                boolean in = item.optBoolean("in");

                String s = item.optString("amount");
                int color;
                if (in) {
                    s = "+" + s;
                    color = transactions.getResources().getColor(R.color.won);
                } else {
                    s = "-" + s;
                    color = transactions.getResources().getColor(R.color.lost);
                }
                holder.amount.setTextColor(color);
                holder.amount.setText(s);
                holder.title.setText(item.optString("title"));

                final ExpandButton bt = holder.item;

                if (bt != null) {
                    bt.setListener(new ExpandButtonBase.Listener(){

                        @Override
                        public void onIteraction(View view) {

                        }

                        @Override
                        public void onShow(View view) {
                            // Uses getAdapterPosition at event time rather than the bound
                            // position, because the holder may have been rebound to another row
                            // since.
                            state.put(holder.getAdapterPosition(), true);
                        }

                        @Override
                        public void onHide(View view) {
                            state.put(holder.getAdapterPosition(), false);
                        }

                        @Override
                        public void onExpanded(View view) {
                            // Scrolls the list so the expanded row is visible. getListView can
                            // return null once the fragment's view is gone.
                            Utils.makeVisible(holder.getAdapterPosition(), transactions.getListView());
                        }
                    });

                    // Restores the remembered state for this position on every bind, since a
                    // recycled holder may still show another row's expansion.
                    if (this.state.get(position) != null) {
                        if (this.state.get(position))
                            bt.show();
                        else
                            bt.hide();
                    } else {
                        bt.hide();
                    }
                }

                break;
            }
            case LIMIT: {
                final LimitViewHolder holder = (LimitViewHolder) baseHolder;
                // limit was set by the response that delivered the last page, so it is a string by
                // the time this row appears; an absent notice gives "".
                holder.title.setText(Html.fromHtml(limit));
                break;
            }
            case LOADING: {
                // Requests the next page only when no request is in flight and pages remain. E.g.
                // with pages 3, currentPage is 1 after page 1, so binding the footer fetches page
                // 2.
                if (loading == false && currentPage < pageCount) {
                    getMoreData();
                }
                final LoadingViewHolder holder = (LoadingViewHolder) baseHolder;
                if (currentPage >= pageCount) {
                    holder.progress.setVisibility(View.GONE);
                } else {
                    holder.progress.setVisibility(View.VISIBLE);
                }
                break;
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the loaded items are the single footer row: LIMIT once currentPage
        // reaches pageCount, LOADING before that.
        if (position >= array.size())
            if (currentPage >= pageCount)
                return LIMIT;
            else
                return LOADING;
        else
            return ITEM;
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, so even an empty list has one row.
        return array.size() + 1;
    }

    /**
     * Each element needs a parsable "date". The first failure, or a null array, ends the loop by
     * exception while keeping the rows already added, and the list is notified either way.
     */
    private void addItems(JSONArray items) {
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Date date = Utils.getDateFromServerTime(item.getString("date"));
                array.add(new Item(date, item));
            }
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    private void getMoreData() {
        loading = true;
        // Asks for currentPage + 1, so pages are requested one at a time starting at 1.
        api.getTransactions(currentPage + 1, new RalnoRelAPI.ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject response) {

                currentPage++;
                loading = false;
                // A response without "pages" gives 0. currentPage is then at least pageCount,
                // which turns the footer into the limit row.
                pageCount = response.optInt("pages");
                limit = response.optString("time_limitation_notice", "");

                addItems(response.optJSONArray("transactions"));
            }

            @Override
            public void onError(Response response) {
                // currentPage is left unchanged, so the same page is requested again the next time
                // the footer is bound.
                loading = false;
            }
        });
    }


    protected static class LimitViewHolder extends RecyclerView.ViewHolder {

        public final TextView title;

        public LimitViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
        }
    }

    protected static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public final android.widget.ProgressBar progress;

        public LoadingViewHolder(View view) {
            super(view);
            progress = (android.widget.ProgressBar) view.findViewById(R.id.progressBar);
        }
    }

    protected static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView date;
        TextView amount;
        Arrow arrow;
        TextView title;
        ExpandButton item;
        View button;

        public ItemViewHolder(View root) {
            super(root);
            this.amount = (TextView) root.findViewById(R.id.amount);
            this.date = (TextView) root.findViewById(R.id.date);
            this.arrow = (Arrow) root.findViewById(R.id.arrow);
            if (this.arrow != null) {
                arrow.reset();
                arrow.setRange(0, -180);
            }
            this.title = (TextView) root.findViewById(R.id.title);

            // item is set only when the row's root view is itself an ExpandButton. Otherwise it
            // stays null and binding skips the expand handling.
            if (root instanceof ExpandButton) {
                item = (ExpandButton) root;
                if (item != null) {
                    button = item.findViewById(R.id.expandButton);

                }
            }
        }
    }

    static class Item implements Comparable<Item> {

        Date date;
        JSONObject object;

        Item(Date date, JSONObject object) {
            this.date = date;
            this.object = object;
        }

        @Override
        public int compareTo(Item item) {
            // Compares the other item's date to this one, reversing the natural order so later
            // dates sort first.
            return item.date.compareTo(date);
        }
    }
}
