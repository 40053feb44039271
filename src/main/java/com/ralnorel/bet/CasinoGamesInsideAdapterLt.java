/*
 * Lists casino games in a RecyclerView with one row layout, each row showing the game's title and
 * icon and opening the game when tapped. The caller supplies the list through setGames, which
 * swaps it in and redraws every row. Rows get their fonts from the FontManager when created and
 * their icon URL from the Main activity's API when bound.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CasinoGamesInsideAdapterLt extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Starts empty, so getItemCount is 0 until setGames is called.
     */
    List<Casino.Game> games = new ArrayList<>();
    CasinoGamesInsideLt.Listener listener;
    FontManager fontManager;
    Casino casino;
    LanguageManager languageManager;


    public CasinoGamesInsideAdapterLt(Context context,
                                      CasinoGamesInsideLt.Listener listener,
                                      FontManager fontManager,
                                      Casino casino,
                                      LanguageManager languageManager) {
        this.listener = listener;
        this.fontManager = fontManager;
        this.casino = casino;
        this.languageManager = languageManager;
        this.context = context;

    }

    /**
     * Must be a Main activity, because onBindViewHolder casts it to reach the API.
     */
    Context context;

    void setGames(List<Casino.Game> games) {
        this.games = games;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.game_item_lt, parent, false);
        fontManager.updateFonts(v);
        return new MainViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        MainViewHolder viewHolder1 = (MainViewHolder) viewHolder;
        final Casino.Game item = games.get(i);
        viewHolder1.title.setText(item.getTitle());
        viewHolder1.icon.setImageFromUrl(((Main) context).getApi().getImagePath(item.getIconUrl()));
        // The whole row is the tap target and passes the game's slug to the listener.
        viewHolder1.all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOpenCasinoGame(item.getSlug());
            }
        });
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    /**
     * Caches the row's views so binding does not search the layout each time.
     */
    protected static class MainViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final URLImage icon;
        public final View all;

        public MainViewHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.title);
            this.icon = (URLImage) view.findViewById(R.id.icon);
            this.all = view;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so the type is always 0.
        return 0;
    }



}
