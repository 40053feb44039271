/*
 * Adapter for the bet slip's betting history list. Unlike its base, it has no trailing loading or
 * limit row: the item count and each view type come straight from the flattened list, so every
 * position maps to a real item. Footer holders are built here with fonts applied, and header and
 * row holders come from the base. On each data change the whole list is rebuilt from the data
 * object.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class BetslipBettingHistoryExpandableAdapter extends BettingHistoryExpandableAdapter {
    public BetslipBettingHistoryExpandableAdapter(Context context, FontManager fontManager, SettingsState settings, BettingHistoryData bettingHistoryData, LanguageManager languageManager, SettingsState settingsState) {
        super(context, fontManager, settings, bettingHistoryData, languageManager, settingsState);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every type other than the footer falls back to the base adapter.
        if (viewType == BettingHistoryData.FOOTER) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.beting_history_item_footer, parent, false);
            fontManager.updateFonts(v);
            return new FooterViewHolder(v);
        } else return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions never go past the list here, so the base's extra LOADING or LIMIT position
        // never appears.
        return data.get(position).type;
    }

    @Override
    public int getItemCount() {
        // This is exactly the list size, with no extra position, so binding never reaches the
        // base's page-loading branch.
        return data.size();
    }

    @Override
    public void BettingHistoryChanged(BettingHistoryData bettingHistoryData) {
        // This replaces the list outright. Expansion survives because createList includes the
        // children of headers whose opened flag is set.
        data = bettingHistoryData.createList();
        notifyDataSetChanged();
    }
}
