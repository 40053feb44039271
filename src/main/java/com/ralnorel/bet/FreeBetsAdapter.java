/*
 * RecyclerView adapter that shows one row per free bet held by BetslipManager. Each row is
 * inflated from free_bet_item and has its fonts applied once, when it is created. Each bind fills
 * the name, the stake wrapped in the currency, a translated label, and the expiry date from the
 * bet's JSON. As a BetslipManager.Listener, it redraws the whole list when the winnings or the
 * bets change, and ignores the other callbacks.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

public class FreeBetsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BetslipManager.Listener {
    FontManager fontManager;
    BetslipManager betslipManager;
    LanguageManager languageManager;
    SettingsState settingsState;
    Context context;

    public FreeBetsAdapter(Context context, FontManager fontManager, BetslipManager betslipManager, LanguageManager languageManager, SettingsState settingsState) {
        this.fontManager = fontManager;
        this.betslipManager = betslipManager;
        this.languageManager = languageManager;
        this.settingsState = settingsState;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int res = R.layout.free_bet_item;
        View v = inflater.inflate(res, parent, false);
        // Fonts are applied only to newly created rows. Recycled rows keep their tagged fonts, so
        // binding only has to set text.
        fontManager.updateFonts(v);
        return new MainViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // position is within 0..countFreeBets() - 1. The fields are read with optString, so a
        // missing key yields its default instead of throwing.
        JSONObject bet = betslipManager.GetFreeBetsByIndex(position);
        MainViewHolder hlder = (MainViewHolder)holder;
        hlder.title.setText(bet.optString("name"));
        hlder.amount.setText(betslipManager.wrapCurrency(bet.optString("stake")));
        // Uses the translation for the key when one exists, and "Valid till" otherwise.
        hlder.dateTitle.setText(languageManager.getTranslations().get("betslip_freebet_expires", "Valid till"));
        // The expiry text is handed to settingsState with the SHORT format instead of being set on
        // the view here.
        settingsState.addDateView(hlder.date,  SettingsState.newServerToServer(bet.optString("valid_until")), SettingsState.SHORT );
    }

    @Override
    public void onBetslip(JSONObject msg) {

    }

    @Override
    public void onBetslipInit(BetslipManager manager, JSONObject msg) {

    }

    @Override
    public int getItemCount() {
        return betslipManager.countFreeBets();
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one view type, so every holder is a MainViewHolder and the cast in
        // onBindViewHolder holds.
        return 0;
    }

    @Override
    public void onBetslipWinningsChanged(BetslipManager manager) {
        this.notifyDataSetChanged();
    }

    @Override
    public void onBetslipBetsChanged(BetslipManager manager) {
        this.notifyDataSetChanged();
    }


    protected static class MainViewHolder extends RecyclerView.ViewHolder {
        public final View all;
        public final TextView title;
        public final TextView date;
        public final TextView dateTitle;
        public final TextView amount;

        public MainViewHolder(View root) {
            // Views are looked up once per row and reused on every bind.
            super(root);
            this.title = (TextView) root.findViewById(R.id.title);
            this.date = (TextView) root.findViewById(R.id.date);
            this.dateTitle = (TextView) root.findViewById(R.id.dateTitle);
            this.amount = (TextView) root.findViewById(R.id.amount);
            this.all = root;
        }
    }

}
