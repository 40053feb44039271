/*
 * RecyclerView adapter that renders the flattened betting history as headers, bet rows and
 * footers. It adds one extra trailing position that shows a loading row while pages remain, or the
 * limit notice once they run out. Binding the loading row asks BettingHistoryData for the next
 * page, so scrolling to the end drives paging. Each data change replaces the list wholesale.
 * Header taps insert or remove that header's children in the adapter's own list and flip its
 * opened flag, so later rebuilds keep the expansion. Footers attach their cashout view to the
 * shared cashout button states by bet id.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BettingHistoryExpandableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BettingHistoryData.Listener {
    /**
     * Result colors are read from resources once, here. BettingHistory passes the same
     * SettingsState for both settings and settingsState.
     */
    public BettingHistoryExpandableAdapter(Context context, FontManager fontManager, SettingsState settings, BettingHistoryData bettingHistoryData, LanguageManager languageManager, SettingsState settingsState) {
        this.settings = settings;
        this.fontManager = fontManager;
        this.bettingHistoryData = bettingHistoryData;
        this.languageManager = languageManager;
        this.settingsState = settingsState;
        Resources resources = context.getResources();
        this.context = context;
        colorWon = resources.getColor(R.color.won);
        colorLost = resources.getColor(R.color.lost);
        lightGrey = resources.getColor(R.color.light_grey_text);
        darkGrey = resources.getColor(R.color.dark_grey_text);
        canceledColor = resources.getColor(R.color.canceled_bet);
        cashed_outColor = resources.getColor(R.color.cashed_out_bet);
    }

    protected static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final View all;
        public final TextView type;
        public final TextView date;
        public final TextView bet;
        public final Arrow arrow;

        public HeaderViewHolder(View v) {
            super(v);
            type = v.findViewById(R.id.type);
            date = v.findViewById(R.id.date);
            bet = v.findViewById(R.id.bet);
            arrow = v.findViewById(R.id.arrow);
            arrow.setRange(0, -180);
            all = v;
        }
    }

    protected static class RowViewHolder extends RecyclerView.ViewHolder {
        public final View all;
        public final TextView title;
        public final View rowChoice;
        public final View rowOdds;
        public final View rowResult;

        public RowViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.rowTitle);
            rowChoice = v.findViewById(R.id.rowChoice);
            rowOdds = v.findViewById(R.id.rowOdds);
            rowResult = v.findViewById(R.id.rowResult);
            all = v;
        }
    }

    protected static class FooterViewHolder extends RecyclerView.ViewHolder {
        public final View amount;
        public final View odd;
        public final View won;
        public final View cashout;
        public final View all;

        public FooterViewHolder(View v) {
            super(v);
            amount = v.findViewById(R.id.amount);
            odd = v.findViewById(R.id.odd);
            won = v.findViewById(R.id.won);
            cashout = v.findViewById(R.id.checkout);
            all = v;
        }
    }

    protected static class LimitViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;

        public LimitViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
        }
    }

    protected static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public final ProgressBar progress;

        public LoadingViewHolder(View v) {
            super(v);
            progress = v.findViewById(R.id.progressBar);
        }
    }

    /**
     * A snapshot from createList, which the header click handler also edits in place between
     * refreshes.
     */
    List<BettingHistoryData.Item> data = new ArrayList<>();
    FontManager fontManager;
    LanguageManager languageManager;
    SettingsState settingsState;
    BettingHistoryData bettingHistoryData;
    int colorWon;
    int colorLost;
    int lightGrey;
    int darkGrey;
    int canceledColor;
    int cashed_outColor;
    SettingsState settings;
    Context context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (viewType) {
            case BettingHistoryData.HEADER: {
                View v = inflater.inflate(R.layout.beting_history_item_header, parent, false);
                fontManager.updateFonts(v);
                return new HeaderViewHolder(v);
            }
            case BettingHistoryData.ROW: {
                View v = inflater.inflate(R.layout.beting_history_item_row, parent, false);
                fontManager.updateFonts(v);
                return new RowViewHolder(v);
            }
            case BettingHistoryData.FOOTER: {
                View v = inflater.inflate(R.layout.beting_history_item_footer, parent, false);
                fontManager.updateFonts(v);
                return new FooterViewHolder(v);
            }
            case BettingHistoryData.LOADING: {
                View v = inflater.inflate(R.layout.beting_history_item_loading, parent, false);
                return new LoadingViewHolder(v);
            }
            case BettingHistoryData.LIMIT: {
                View v = inflater.inflate(R.layout.limit_row, parent, false);
                fontManager.updateFonts(v);
                return new LimitViewHolder(v);
            }
        }
        // A type outside the five constants gets no holder.
        return null;
    }

    /**
     * Checks run in order and the first substring match wins. For example, a value containing both
     * "win" and "lost" gets the won color, and anything else gets light grey.
     */
    int getColor(String type) {
        int textColor = lightGrey;
        if (type.contains("win")) textColor = colorWon;
        else if (type.contains("lost")) textColor = colorLost;
        else if (type.contains("other")) textColor = canceledColor;
        else if (type.contains("cashed_out")) textColor = cashed_outColor;
        return textColor;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder parent, int position) {
        // This is the extra trailing position. Binding it is what requests the next page, and
        // getMoreData ignores repeat calls while a request is pending.
        if (getItemViewType(position) == BettingHistoryData.LOADING) {
            ((LoadingViewHolder) parent).progress.setVisibility(View.VISIBLE);
            if (bettingHistoryData.hasMoreData()) bettingHistoryData.getMoreData();
            return;
        }
        // The notice is rendered as HTML from the text the latest page response stored in limit.
        if (getItemViewType(position) == BettingHistoryData.LIMIT) {
            ((LimitViewHolder) parent).title.setText(Html.fromHtml(bettingHistoryData.limit));
            return;
        }
        BettingHistoryData.Item base = data.get(position);
        switch (base.type) {
            case BettingHistoryData.HEADER: {
                HeaderViewHolder holder = ((HeaderViewHolder) parent);
                final BettingHistoryData.ItemHeader item = (BettingHistoryData.ItemHeader) base;
                JSONObject data = item.data;
                // Header and footer colors come from the bet's "result", while row colors come
                // from the row's "type".
                int color = getColor(data.optString("result"));
                Arrow arrow = holder.arrow;
                if (item.opened)
                    arrow.setUnfoldedState();
                else
                    arrow.setFoldedState();
                holder.type.setText(data.optString("type"));
                holder.bet.setText(data.optString("won"));
                holder.bet.setTextColor(color);
                settings.addDateView(holder.date, data.optString("date"), SettingsState.LONG);
                // A new listener is set on each bind. It captures the item rather than the
                // position, because positions shift whenever another header expands or collapses.
                holder.all.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = BettingHistoryExpandableAdapter.this.data.indexOf(item);
                        if (item.opened) {
                            // k counts the removed children for the range notification. For
                            // example, a header at 4 with three children clears positions 5 to 7
                            // and reports 3.
                            int k = 0;
                            // Remove the rows and footer that follow the header
                            while (BettingHistoryExpandableAdapter.this.data.size() > index + 1 && (BettingHistoryExpandableAdapter.this.data.get(index + 1).type == BettingHistoryData.ROW || BettingHistoryExpandableAdapter.this.data.get(index + 1).type == BettingHistoryData.FOOTER)) {
                                BettingHistoryExpandableAdapter.this.data.remove(BettingHistoryExpandableAdapter.this.data.remove(index + 1));
                                k++;
                            }
                            notifyItemRangeRemoved(index + 1, k);
                            arrow.fold();
                            item.opened = false;
                        } else {
                            // Headers built through update always have at least the footer, so
                            // this only guards items whose children were never built.
                            if (item.countChildren() > 0) {
                                // When the header is the last item, the children are appended.
                                // Otherwise they go right after it, so a header at 4 with three
                                // children fills positions 5 to 7.
                                if (index >= BettingHistoryExpandableAdapter.this.data.size() - 1)
                                    BettingHistoryExpandableAdapter.this.data.addAll(item.children);
                                else
                                    BettingHistoryExpandableAdapter.this.data.addAll(index + 1, item.children);
                                item.childrensShowed = item.children.size();
                                notifyItemRangeInserted(index + 1, item.childrensShowed);
                                arrow.unfold();
                                item.opened = true;
                            }
                        }
                    }
                });
                break;
            }
            case BettingHistoryData.ROW: {
                RowViewHolder holder = ((RowViewHolder) parent);
                BettingHistoryData.ItemRow item = (BettingHistoryData.ItemRow) base;
                JSONObject data = item.data;
                // Rows with title_text show it with title_date in the long date format. Other rows
                // show the plain title.
                if (data.has("title_text"))
                    holder.title.setText(data.optString("title_text") + ", " + settings.toLong(data.optString("title_date")));
                else
                    holder.title.setText(data.optString("title"));
                int color = getColor(data.optString("type"));
                String players = data.optString("players", "");
                String select = data.optString("choice", "");
                // Players are appended in brackets. For example, choice "1" with players "A - B"
                // shows "1 (A - B)".
                if (players.length() > 0) select += " (" + players + ")";
                setNameValue(holder.rowChoice, R.string.choice, select, darkGrey);
                TextView odd = setNameGetValue(holder.rowOdds, R.string.odds, color);
                settingsState.addCoefView(odd, data.optString("odd"));
                setNameValue(holder.rowResult, R.string.result, data.optString("result"), color);
                break;
            }
            case BettingHistoryData.FOOTER: {
                FooterViewHolder holder = ((FooterViewHolder) parent);
                BettingHistoryData.ItemRow item = (BettingHistoryData.ItemRow) base;
                JSONObject data = item.data;
                int color = getColor(data.optString("result"));
                setNameValue(holder.amount, R.string.amount, data.optString("amount"), color);
                TextView odd = setNameGetValue(holder.odd, R.string.odd_final_text, color);
                settingsState.addCoefView(odd, data.optString("odd"));
                setNameValue(holder.won, R.string.won, data.optString("won"), color);
                // The cashout view is registered and refreshed under the parent header's bet id,
                // which is the first row's bet_id.
                if (bettingHistoryData.buttons != null) {
                    bettingHistoryData.buttons.add(holder.cashout, item.parent.betId);
                    bettingHistoryData.buttons.updateView(holder.cashout, item.parent.betId);
                }
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position data.size() reaches this branch, because getItemCount adds exactly one
        // position.
        if (data.size() <= position) {
            if (bettingHistoryData.hasMoreData()) return BettingHistoryData.LOADING;
            else return BettingHistoryData.LIMIT;
        }
        return data.get(position).type;
    }

    @Override
    public int getItemCount() {
        // The one extra position is the loading or limit row.
        return data.size() + 1;
    }

    /**
     * The label is looked up in the language manager's translations, keyed by the resource
     * string's text. The name and value views are found inside the given sub-view.
     */
    private void setNameValue(View view, int name, String value, int color) {
        ((TextView) view.findViewById(R.id.name)).setText(languageManager.getTranslations().get(context.getString(name)));
        ((TextView) view.findViewById(R.id.value)).setText(value);
        ((TextView) view.findViewById(R.id.value)).setTextColor(color);
    }

    /**
     * The value view is colored and returned unfilled, so the caller can set its text through
     * settingsState.addCoefView.
     */
    private TextView setNameGetValue(View view, int name, int color) {
        ((TextView) view.findViewById(R.id.name)).setText(languageManager.getTranslations().get(context.getString(name)));
        ((TextView) view.findViewById(R.id.value)).setTextColor(color);
        return (TextView) view.findViewById(R.id.value);
    }

    @Override
    public void BettingHistoryChanged(BettingHistoryData bettingHistoryData) {
        // Each change replaces any partial edits made by header clicks. Expansion carries over
        // through the headers' opened flags.
        data = bettingHistoryData.createList();
        notifyDataSetChanged();
    }
}
