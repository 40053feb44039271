/*
 * Adapter for a list of live casino providers. Position 0 is a fixed "all providers" row and each
 * following row is one provider from CasinoLive. Tapping a row stores its id in lastId and passes
 * that id to the listener, and the all row passes an empty id. When provider rows are bound, the
 * one whose id equals lastId gets the highlight background.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class LiveCasinoProvidersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        void onItem(String id);
    }

    LiveCasinoProvidersAdapter.Listener listener;
    FontManager fontManager;
    CasinoLive casino;
    /**
     * Id of the last tapped row, or an empty string after the all row is tapped. Binding compares
     * it with each provider's id.
     */
    String lastId;
    LanguageManager languageManager;
    Context context;

    public LiveCasinoProvidersAdapter(Context context, Listener listener, FontManager fontManager, CasinoLive casino, LanguageManager languageManager) {
        this.listener = listener;
        this.fontManager = fontManager;
        this.casino = casino;
        this.languageManager = languageManager;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.provider_title, parent, false);
        // Fonts are applied once per created view, and recycled views keep them when rebound.
        fontManager.updateFonts(v);
        return new TitleHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderMain, int position) {
        TitleHolder holder = (TitleHolder) holderMain;
        if(position == 0) {
            // The all row's title is fetched from the language manager's translations, using the
            // resource string as the key. This row always has a transparent background.
            holder.title.setText(languageManager.getTranslations().get(context.getString(R.string.all_providers)));
            holder.all.setBackgroundColor(Color.TRANSPARENT);
            holder.all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastId = "";
                    listener.onItem("");
                }
            });
        } else {
            // List positions are shifted by one for the leading all row, so position 3 shows
            // provider index 2.
            final CasinoLive.Provider item = casino.getProvider(position - 1);
            holder.title.setText(item.getTitle());
            // Only the provider whose id matches lastId is highlighted. All other rows are reset
            // to transparent, because recycled views may still carry the highlight.
            if(Utils.equals(lastId, item.getId())) {
                holder.all.setBackgroundColor(context.getResources().getColor(R.color.casino_providers_item_back));
            } else {
                holder.all.setBackgroundColor(Color.TRANSPARENT);
            }

            holder.all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastId = item.getId();
                    listener.onItem(item.getId());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One row per provider plus the leading all row, so zero providers still gives one row.
        return casino.getProvidersCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same provider_title layout, so a single view type is enough.
        return 0;
    }

    protected static class TitleHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final View all;
        public TitleHolder(View root) {
            super(root);
            this.title = (TextView)root.findViewById(R.id.title);
            // The whole row view is both the click target and the view whose background marks the
            // selection.
            this.all = root;
        }
    }
}
