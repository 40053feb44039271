/*
 * Shows the live casino games of the current category from the shared CasinoLive model, optionally
 * filtered by a provider id. onCreateView takes the model from the Main activity and builds the
 * games grid. On tablets the grid has two columns with drawn separators; on phones it has three
 * columns with spans set by the adapter, a providers list and a horizontal category strip.
 * onActivityCreated relies on that model already being set: it registers this fragment as a
 * listener and asks the model to update. Each changed callback rebuilds the providers list and
 * reapplies the stored providerId, and game taps go out to the host activity through
 * CasinoLiveGames.Listener.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CasinoLiveGamesCategory extends SlidesFragment implements CasinoLive.Listener, CasinoLiveGamesAdapter.Listener {
    private static final String LOG_TAG = CasinoLiveGamesCategory.class.getSimpleName();
    /**
     * Bundle key under which currentSelected is written in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    public static final String CATEGORY_ID_PARAM = "CATEGORY_ID_PARAM";

    private CasinoLive m_CasinoLive;
    CasinoLiveGamesAdapter adapter;

    int currentSelected = 0;

    /**
     * Read back from the saved state in onActivityCreated under the keys "top" and "top_index",
     * defaulting to 0.
     */
    int top = 0;
    int top_index = 0;

    private CasinoLiveGames.Listener listener;

    /**
     * The host activity must implement CasinoLiveGames.Listener, because game taps are forwarded
     * to it; any other host makes attaching fail with a ClassCastException.
     */
    @Override
    public void myAttach(Activity activity) {
        super.myAttach(activity);

        try {listener = (CasinoLiveGames.Listener) activity;}
        catch (ClassCastException e) {throw new ClassCastException(activity.toString() + " must implement OptionsMenuListener");}
    }

    private boolean visible = false;
    /**
     * The visible flag and the navigation back button are updated even when there is no view yet;
     * only the super call is skipped in that case.
     */
    public void show(Main main) {
        visible = true;

        main.hideNavigationBack();

        if(getView()==null) return;
        super.show(main);
    }

    @Override
    public void hide(Main main) {
        // Undoes show: restores the navigation back button before the base class hides the
        // fragment.
        visible = false;

        main.showNavigationBack();

        super.hide(main);
    }

    public CasinoLiveGamesCategory() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be Main; the same CasinoLive instance is read again in onActivityCreated
        // and filterByProvider.
        m_CasinoLive = ((Main)getActivity()).getCasinoLive();

        View branch = inflater.inflate(R.layout.live_casino_category, container, false);

        RecyclerView listView = (RecyclerView) branch.findViewById(R.id.games) ;

        adapter = new CasinoLiveGamesAdapter(getChildFragmentManager(), getApi(), getFontManager(), this, true);
        // On tablets the adapter's own refresh puts this slides row first.
        adapter.slides = getSlides();


        // Only the phone branch wires the providers button, the providers list and the category
        // strip.
        if(Constants.TABLET) {
            GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
            listView.setLayoutManager(manager);
            listView.addItemDecoration(new SpacesItemDecoration(getContext()));
        }
        else {
            View providers_button = branch.findViewById(R.id.providers_button) ;
            final RecyclerView listViewProviders = (RecyclerView) branch.findViewById(R.id.listViewProviders) ;

            LinearLayoutManager managerProviders = new LinearLayoutManager(getContext());
            managerProviders.setOrientation(LinearLayoutManager.VERTICAL);
            listViewProviders.setLayoutManager(managerProviders);


            providers_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts as a toggle: while the providers list is GONE a tap shows it, otherwise
                    // a tap returns to the games grid.
                    if(listViewProviders.getVisibility() == View.GONE) {
                        ShowProvaiders();
                    }
                    else {
                        ShowGames();
                    }
                }
            });

            GridLayoutManager manager = new GridLayoutManager(getContext(), 3);
            listView.setLayoutManager(manager);

            manager.setOrientation(LinearLayoutManager.VERTICAL);
            // Lets the adapter decide how many of the 3 columns each position occupies; a span of
            // 3 fills a whole row.
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return adapter.getSpanSize(position);
                }
            });

            RecyclerView categories = (RecyclerView) branch.findViewById(R.id.categories);
            LinearLayoutManager managerCatyegories = new LinearLayoutManager(getContext());
            managerCatyegories.setOrientation(LinearLayoutManager.HORIZONTAL);
            categories.setLayoutManager(managerCatyegories);

            CasinoLiveCategoriesAdapter categoriesAdp = new CasinoLiveCategoriesAdapter(getFontManager(), getIcons(), m_CasinoLive);
            categories.setAdapter(categoriesAdp);
            // Registered on the model so the category strip refreshes when the live casino data
            // changes.
            m_CasinoLive.addListener(categoriesAdp);
        }

        m_CasinoLive.addListener(adapter);

        // With no item animator, the wholesale item swaps done by SetItems appear immediately
        // without change animations.
        listView.setItemAnimator(null);
        listView.setAdapter(adapter);

        return branch;
    }

    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt(CATEGORY_ID_PARAM, currentSelected);
        if (getView() == null) return;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restores the selection and scroll values only when the fragment is being recreated; on a
        // first start they stay 0.
        if (savedInstanceState != null) {
            currentSelected = savedInstanceState.getInt(CATEGORY_ID_PARAM);

            top = savedInstanceState.getInt("top", 0);
            top_index = savedInstanceState.getInt("top_index", 0);
        }

        // Registering before calling update lets this fragment receive the start, change and
        // finish callbacks that the update produces.
        m_CasinoLive.addListener(this);
        m_CasinoLive.update();

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds a fresh providers adapter from the given model on every call; choosing a provider
     * runs filterByProvider. Any exception, for example when getView() returns null, is printed
     * and swallowed, so the old list stays.
     */
    void UpdateProvaiders(CasinoLive casinoLive) {
        try {
            final RecyclerView listViewProviders = (RecyclerView) getView().findViewById(R.id.listViewProviders);

            LiveCasinoProvidersAdapter adapter = new LiveCasinoProvidersAdapter(getContext(), new LiveCasinoProvidersAdapter.Listener() {
                @Override
                public void onItem(String id) {
                    filterByProvider(id);
                }

            }, getFontManager(), casinoLive, getLanguageManager());

            listViewProviders.setItemAnimator(null);
            listViewProviders.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void changed(CasinoLive casinoLive) {
        UpdateProvaiders(casinoLive);
        // Reapplies the last chosen provider so a data refresh keeps the current filter instead of
        // showing the full list.
        filterByProvider(providerId);
    }

    @Override
    public void updateFinished(CasinoLive casinoLive) {
        hideProgressBar();
    }

    @Override
    public void updateStarted(CasinoLive casinoLive) {
        showProgressBar();
    }

    @Override
    public void selected(CasinoLive casinoLive) {
    }

    @Override    //CasinoLiveGamesAdapter
    public void onCasinoLiveGames(String id, String game_id) {
        // The null check covers callbacks that arrive before myAttach has set the listener.
        if(listener!=null) listener.onOpenCasinoLive(id, game_id);
    }


    @Override
    public void onLiveCasinoCategory(String categoryId) {
    }



    public void setButtonState(ImageView button, boolean active) {
        // Picks the active color when a provider filter is set and the normal color otherwise, and
        // tints the button with it.
        final int color = getResources().getColor(R.color.casino_menu_item);
        final int color2 = getResources().getColor(R.color.casino_menu_item_active);

        button.setColorFilter(active ? color2 : color);
    }

    /**
     * An empty id means no provider is chosen; it is also the starting value.
     */
    String providerId = "";
    /**
     * Stores the id, tints the filter button, and replaces the grid items with the model's current
     * category games for that id. Example: filterByProvider("") gives active false, so the button
     * keeps the normal color.
     */
    public void filterByProvider(String providerId) {
        View view = getView();
        if(view==null) return;

        ImageView m_FilterButton = (ImageView) view.findViewById(R.id.providers_button);
        RecyclerView m_GamesView = (RecyclerView) view.findViewById(R.id.games) ;
        RecyclerView m_ListViewProviders = (RecyclerView) view.findViewById(R.id.listViewProviders) ;

        this.providerId = providerId;



        boolean active = (!providerId.equals(""));

        setButtonState(m_FilterButton, active);
        adapter.SetItems(m_CasinoLive.getCurrentCategoryGames(this.providerId));


        // The panels are only swapped when the providers list is showing, so a refresh from
        // changed() leaves the games view as it is.
        if(m_ListViewProviders.getVisibility() == View.VISIBLE) {
            m_GamesView.setVisibility(View.VISIBLE);
            m_ListViewProviders.setVisibility(View.GONE);
        }
    }

    public void ShowProvaiders() {
        View view = getView();
        if(view==null) return;

        RecyclerView m_GamesView = (RecyclerView) view.findViewById(R.id.games) ;
        RecyclerView m_ListViewProviders = (RecyclerView) getView().findViewById(R.id.listViewProviders) ;
        // Redraws the provider rows before revealing them so they reflect the latest state.
        if(m_ListViewProviders.getAdapter()!=null) m_ListViewProviders.getAdapter().notifyDataSetChanged();
        m_ListViewProviders.setVisibility(View.VISIBLE);
        m_GamesView.setVisibility(View.GONE);
    }

    public void ShowGames() {
        View view = getView();
        if(view==null) return;

        RecyclerView m_GamesView = (RecyclerView) view.findViewById(R.id.games) ;
        RecyclerView m_ListViewProviders = (RecyclerView) view.findViewById(R.id.listViewProviders) ;
        m_ListViewProviders.setVisibility(View.GONE);
        m_GamesView.setVisibility(View.VISIBLE);
    }




    /**
     * Tablet-only grid decoration. Every item gets room below it for a horizontal line, which is
     * drawn with dividerH. Items in even layout positions, which form the left column of the
     * two-column grid, also get a vertical line drawn with dividerV along their right edge.
     */
    static class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable dividerH;
        private Drawable dividerV;

        public SpacesItemDecoration(Context ctx) {
            dividerH = ctx.getResources().getDrawable(R.drawable.live_casino_sep_vertical);
            dividerV = ctx.getResources().getDrawable(R.drawable.live_casino_sep);
        }


        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int pos = parent.getChildLayoutPosition(view);
            // The bottom offset equals the horizontal line's height, so the line drawn in
            // onDrawOver has space and does not cover the next row.
            outRect.bottom = dividerH.getIntrinsicHeight();
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);

            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();

            // Stops one short of the child count, so the last attached child gets no line; with 5
            // children, lines go under children 0 to 3.
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();

                // Starting one pixel above the child's bottom edge plus its margin makes the line
                // overlap the item by a pixel.
                int top = child.getBottom() + params.bottomMargin - 1;
                int bottom = top + dividerH.getIntrinsicHeight();

                dividerH.setBounds(left, top, right, bottom);
                dividerH.draw(c);
            }
            // vertical separator to the right of every item in the first column
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);


                int pos = parent.getChildLayoutPosition(child);
                // Example: positions 0 and 2 give 0 and get the line; position 3 gives 1 and is
                // skipped.
                pos = pos % 2;
                if(pos == 0) {
                    int l = child.getRight();
                    int r = l + dividerV.getIntrinsicWidth();

                    int top2 = child.getTop();
                    int bottom2 = child.getBottom();

                    dividerV.setBounds(l, top2, r, bottom2);
                    dividerV.draw(c);
                }

            }
        }
    }

}
