/*
 * Lists casino providers in a RecyclerView with an "all providers" row in front, so position n
 * shows provider n - 1 and the count is providers + 1. Tapping a row stores its id in lastId and
 * reports it through Listener; the all row reports "". On bind, the row whose id equals lastId
 * gets a highlight background. The adapter does not refresh rows after a tap, so the highlight
 * changes only when rows are bound again.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ProvidersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    FontManager fontManager;
    Listener listener;
    LanguageManager languageManager;
    String lastId;
    Casino casino;
    Context context;

    public ProvidersAdapter(Context context, Listener listener, FontManager fontManager, Casino casino, LanguageManager languageManager) {
        this.listener = listener;
        this.fontManager = fontManager;
        this.casino = casino;
        this.languageManager = languageManager;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type: every row, including the all row, uses the provider_title layout.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View top = inflater.inflate(R.layout.provider_title, parent, false);
        fontManager.updateFonts(top);
        RecyclerView.ViewHolder holder = new TitleHolder(top);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TitleHolder h = (TitleHolder) holder;

        if (position == 0) {
            // The all row's title is the translation looked up with the all_providers string as
            // key; this row is never highlighted.
            h.title.setText(languageManager.getTranslations().get(context.getString(R.string.all_providers)));
            h.all.setBackgroundColor(Color.TRANSPARENT);
            h.all.setOnClickListener((v) -> {
                lastId = "";
                listener.onItem("");
            });
            return;
        }

        // Position 0 is the all row, so position 3, for example, binds provider 2.
        Casino.Provider p = casino.getProvider(position - 1);
        h.title.setText(p.getTitle());

        if (Utils.equals(lastId, p.getId())) {
            h.all.setBackgroundColor(context.getResources().getColor(R.color.casino_providers_item_back));
        } else {
            h.all.setBackgroundColor(Color.TRANSPARENT);
        }

        h.all.setOnClickListener((v) -> {
            lastId = p.getId();
            listener.onItem(p.getId());
        });

    }

    @Override
    public int getItemCount() {
        return casino.getProvidersCount() + 1;
    }

    protected static class TitleHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final View all;

        /**
         * all is the row's root view, so the click handler and highlight cover the whole row.
         */
        public TitleHolder(View top) {
            super(top);
            title = (TextView) top.findViewById(R.id.title);
            all = top;
        }
    }

    public interface Listener {
        void onItem(String id);
    }
}
