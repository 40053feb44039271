/*
 * Shows a casino screen of games in a three-column grid, with a row of category tabs, a provider
 * list that can take the grid's place, and a banner slideshow. onCreateView builds the views and
 * both adapters, and onActivityCreated restores the chosen category, registers with the shared
 * Casino and asks it to update. Each Casino change comes back through changed(), which rebuilds
 * the tabs and provider list, reloads the grid for categoryId under the current provider filter,
 * and refreshes the slides. Casino's update start and finish drive the progress bar, and tab or
 * provider taps lead back into changed() or filterByProvider().
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasinoGamesInsideLt extends BaseFragment implements Casino.Listener, Messenger.Listener
{
    /**
     * Argument and saved-state key for the selected category id.
     */
    public static final String CATEGORY_PARAM = "CATEGORY_PARAM";
    public static final String TOP_PARAM = "TOP_PARAM";
    public static final String INDEX_PARAM = "INDEX_PARAM";
    public static final String SELECTED_PARAM = "SELECTED_PARAM";

    CasinoGamesInsideAdapterLt adapter;

    private static final String LOG_TAG = CasinoGamesInsideLt.class.getSimpleName();

    Casino m_Casino;

    public interface Listener
    {
        void onOpenCasinoGame(String id);
        void onOpenCasinoCategory(int categoryId);
    }

    private Listener listener;
    /**
     * Id of the category whose games fill the grid; set from the arguments, then from saved state,
     * and changed by tab taps.
     */
    int categoryId = 0;
    int top = 0;
    int top_index = 0;
    private boolean visible = false;
    /**
     * Position of the tab whose category matches categoryId, or -1 while none has matched; used to
     * mark that tab active after the tabs are rebuilt.
     */
    int activeIndex = -1;
    /**
     * Provider slug that games must match; the empty string means no provider filter.
     */
    String providerId = "";

    @Override
    public void myAttach(Activity activity) {
        super.myAttach(activity);
        try {
            // The hosting activity must implement Listener; it is handed to the games adapter so
            // taps on games reach the activity.
            listener = (Listener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OptionsMenuListener");
        }
    }

    @Override
    public void onLanguageChanged(Language old, Language language)
    {
        super.onLanguageChanged(old, language);
        // There is nothing to refresh before the view exists; otherwise the spinner shows while
        // Casino reloads in the new language.
        if(getView() == null) return;
        showProgressBar();
        m_Casino.update();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A Casino update can still be running when the fragment comes back, so the spinner is
        // restored for it.
        if (m_Casino.updating)
        {
            showProgressBar();
        }
    }

    @Override
    public void startedUpdate(Casino casino)
    {
        showProgressBar();
    }

    @Override
    public void finishedUpdate(Casino casino)
    {
        hideProgressBar();
    }

    @Override
    public void onMessage(int message, Object info) {
        if(message == Messenger.GAMES_INSIDE_HEADER_ALPHA) {
            View view = getView();
            if(view == null) return;
            View indicator = getView().findViewById(R.id.indicator);
            // The message's info is unboxed as a Float and used as the header indicator's opacity.
            indicator.setAlpha((float)info);
        }
    }

    void addHeaderPlaceHolder(LayoutInflater inflater, ListView listView, int offset)
    {
        View i = inflater.inflate (R.layout.sportsbook_place_holder, listView, false);
        // The minimum height reserves offset pixels above the list's own items.
        i.setMinimumHeight(offset);
        listView.addHeaderView(i);
    }
    @Override
    public void show(Main activity) {
        visible = true;
        if(getView() == null) return;
    }

    @Override
    public void hide(Main activity) {
        visible = false;
    }

    @Override
    public View  onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_Casino = ((Main)getActivity()).getCasino();
        View view = inflater.inflate(R.layout.games_list_inside_lt, container, false);

        View providers_button = view.findViewById(R.id.providers_button);
        final RecyclerView listView = view.findViewById(R.id.listView);
        final RecyclerView listViewProviders = view.findViewById(R.id.listViewProviders);

        providers_button.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles: a hidden provider list is shown in place of the grid,
                // otherwise the grid comes back.
                if (listViewProviders.getVisibility() == View.GONE)
                    ShowProvaiders();
                else
                    ShowGames();
            }
        });

        final SimpleTabs sportItems = view.findViewById(R.id.sport_items);
        final int inactiveColor = getResources().getColor(R.color.live_betting_sport_item);
        final int activeColor = getResources().getColor(R.color.live_betting_sport_item_active);

        // The tab losing focus gets a clear background and the inactive tint on its title and
        // icon, and the new tab gets the active background and tint.
        sportItems.setListener(new SimpleTabs.Listener() {
            @Override
            public void disable(View previous, int index) {
                previous.setBackgroundColor(0);
                TextView title = previous.findViewById(R.id.title);
                title.setTextColor(inactiveColor);
                URLImage icon = previous.findViewById(R.id.icon);
                icon.setColorFilter(inactiveColor);
            }

            @Override
            public void enable(View current, int index) {
                current.setBackgroundResource(R.color.live_betting_back_list);
                TextView title = current.findViewById(R.id.title);
                title.setTextColor(activeColor);
                URLImage icon = current.findViewById(R.id.icon);
                icon.setColorFilter(activeColor);
            }
        });

        GridLayoutManager layoutManager = new GridLayoutManager( getContext(), 3);
          listView.setLayoutManager(layoutManager);

        adapter = new CasinoGamesInsideAdapterLt(getContext(), listener, getFontManager(), m_Casino, getLanguageManager());
        listView.setItemAnimator(null);
        listView.setAdapter(adapter);

        LinearLayoutManager layoutManager2 = new LinearLayoutManager( getContext());
        listViewProviders.setLayoutManager(layoutManager2);

        // Picking a provider passes its slug to filterByProvider; the parameter is named
        // categoryId but carries that slug.
        ProvidersAdapter pA = new ProvidersAdapter(getContext(), new ProvidersAdapter.Listener() {
            @Override
            public void onItem(String categoryId) {
                filterByProvider(categoryId);
            }
        }, getFontManager(), m_Casino, getLanguageManager());
        listViewProviders.setItemAnimator(null);
        listViewProviders.setAdapter(pA);



        return view;
    }

    public void ShowProvaiders() {

        final View view = getView();
        if (view == null)
            return;

        final RecyclerView listView = view.findViewById(R.id.listView);
        final RecyclerView listViewProviders = view.findViewById(R.id.listViewProviders);

        // The provider adapter is told to redraw before its list becomes visible.
        if(listViewProviders.getAdapter() != null)
            listViewProviders.getAdapter().notifyDataSetChanged();

        listViewProviders.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    public void ShowGames() {

        final View view = getView();
        if (view == null)
            return;

        final RecyclerView listView = view.findViewById(R.id.listView);
        final RecyclerView listViewProviders = view.findViewById(R.id.listViewProviders);

        listViewProviders.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);


    }




    public void setButtonState (ImageView button,  boolean active)
{
    final int inactiveColor = getResources().getColor(R.color.casino_menu_item);
    final int activeColor = getResources().getColor(R.color.casino_menu_item_active);

    // Active means a provider filter is on.
    button.setColorFilter( active ? activeColor : inactiveColor );
}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the category id is saved; onActivityCreated reads it back.
        outState.putInt(CATEGORY_PARAM, categoryId);
        if(getView() == null) return;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getArguments() != null)
            categoryId = getArguments().getInt(CATEGORY_PARAM);

        // Saved state is read after the arguments, so a restored category wins over the one the
        // fragment was created with.
        if(savedInstanceState != null)
        {
            categoryId = savedInstanceState.getInt(CATEGORY_PARAM);
            top = savedInstanceState.getInt("top", 0);
            top_index = savedInstanceState.getInt("top_index", 0);
        }


        showProgressBar();

        // Registering before update() lets this fragment receive the start and finish of the
        // request it triggers.
        m_Casino.addListener(this);
        m_Casino.update();
    }

    public void updateCategories(final Casino casino)
    {
        View view = getView();
        if (view == null)
            return;

        final SimpleTabs sportItems = view.findViewById(R.id.sport_items);
        // Tabs are rebuilt from scratch on each change, one per category returned by
        // getCategoriesWithGames.
        sportItems.removeAllViews();

        ArrayList<Casino.Category> categories = casino.getCategoriesWithGames();
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < categories.size(); i++)
        {
            final Casino.Category category = categories.get(i);

            final View siv = inflater.inflate(R.layout.casino_category_item, sportItems, false);
            // Each tab is tagged with its category id.
            siv.setTag(R.string.OBJECT_TAG, category.getId());

            URLImage iv = siv.findViewById(R.id.icon);

            iv.setImageFromUrl(category.getIcon());

            TextView tv = siv.findViewById(R.id.title);
            tv.setText(category.getTitle());

            final int index = i;
            siv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The tap acts only when the tab bar accepts the new active index; then the
                    // grid is shown and the whole screen is redrawn for the new category.
                    if (sportItems.setActive(index))
                    {
                        categoryId = category.getId();
                        ShowGames();
                        changed(casino);
                    }
                }
            });
            sportItems.addView(siv);
            if(categoryId == category.getId())
                activeIndex = i;
        }

        getFontManager().updateFonts(sportItems);
        // The previously chosen tab is marked active again without a tap, with true as the second
        // argument.
        if(activeIndex != -1)
            sportItems.setActive(activeIndex, true );
    }


    public void filterByProvider(String providerId) {
        View view = getView();
        if (view == null)
            return;
        ImageView providers_button = view.findViewById(R.id.providers_button);
        final RecyclerView listView = view.findViewById(R.id.listView);
        final RecyclerView listViewProviders = view.findViewById(R.id.listViewProviders);
        this.providerId = providerId;
        // The button is tinted active when the slug is non-empty.
        setButtonState (providers_button, !providerId.equals("") );

        Casino.Category category = m_Casino.getCategory(categoryId);
        List<Casino.Game> games = m_Casino.getGames(category);
        // Games whose provider slug differs from providerId are removed from the list in place;
        // with an empty providerId every game stays. For example, providerId "p1" keeps a game
        // whose getProviderSlugs() returns "p1" and drops one returning "p2".
        if(providerId.length() > 0)

          for (Iterator<Casino.Game> iterator = games.iterator(); iterator.hasNext(); ) {
            Casino.Game game = iterator.next();
            if (providerId.equals(game.getProviderSlugs()) == false) {
                iterator.remove();
          }
          }


        adapter.setGames(games);

        //Need to show all games
        if(listViewProviders.getVisibility() == View.VISIBLE) {
            listView.setVisibility(View.VISIBLE);
            listViewProviders.setVisibility(View.GONE);
        }
    }


    @Override
    public void changed(final Casino casino)
    {
        View view = getView();
        if(view == null) return;


        // Tabs are rebuilt first, so a changed category list shows before the games load.
        updateCategories(casino);

        try {

            final RecyclerView listViewProviders = view.findViewById(R.id.listViewProviders);
            // A new provider adapter is set on each change so it reads the updated Casino.
            ProvidersAdapter pA = new ProvidersAdapter(getContext(), new ProvidersAdapter.Listener() {
                @Override
                public void onItem(String categoryId) {
                    filterByProvider(categoryId);
                }
            }, getFontManager(), m_Casino, getLanguageManager());
            listViewProviders.setItemAnimator(null);

            listViewProviders.setAdapter(pA);
        }
        catch( Exception e) {
            e.printStackTrace();
        }

        hideProgressBar();
        try
        {
            Casino.Category category = m_Casino.getCategory(categoryId);
            List<Casino.Game> games = m_Casino.getGames(category);
            // The same provider filter as in filterByProvider, applied to the freshly loaded
            // games.
            if (providerId.length() > 0)
                for (Iterator<Casino.Game> iterator = games.iterator(); iterator.hasNext(); ) {
                    Casino.Game game = iterator.next();
                    if (providerId.equals(game.getProviderSlugs()) == false) {
                        iterator.remove();
                    }
                }

            adapter.setGames(games);

            ArrayList<Casino.Game> slides = m_Casino.getSlides();
            View slideShowContainer = view.findViewById(R.id.slideShowContainer);

            final Slides slidesClass = new Slides();
            // The slideshow is refreshed only when the layout has its container.
            if (slideShowContainer != null) {
                updateSlides(slideShowContainer, slidesClass);
            }

        }
        catch( Exception e) {
            e.printStackTrace();
        }
    }

    void updateSlides(final View parent, final Slides slides) {

        final View progressBar = parent.findViewById(R.id.slide_progressBar);
        // The slide spinner stays visible until the banner request answers, with or without
        // success, while the view is still there.
        progressBar.setVisibility(View.VISIBLE);

          getApi().getCasinoGamesSlides(new RalnoRelAPI.ResponseFragmentJsonListener(this)
          {
            @Override
            public void onResponse(JSONObject response)
            {
                // The banners array goes straight into a new pager adapter; with no array, the
                // slideshow is left as it was.
                JSONArray games = response.optJSONArray("banners");
                if(games != null)
            {

                CasinoGamesSlidesAdapterNew adapter = new CasinoGamesSlidesAdapterNew(getChildFragmentManager(), games, getApi());

                // Slides receives the adapter, the banner count and the container view.
                slides.setAdapter(adapter, games.length(), parent);

            }

                progressBar.setVisibility(View.GONE);

            }

            @Override
            public void onShowError(Response error)
            {
                progressBar.setVisibility(View.GONE);

            }
        });
    }

    void setView(View item, Casino.Category category)
    {
        int id = category.getId();

        ImageView icon = item.findViewById(R.id.icon);


        // An empty icon string hides the icon; otherwise Picasso loads it from that address.
        if (category.getIcon().isEmpty())
        {
            icon.setVisibility(View.GONE);
        } else
        {
            Picasso.get().load(category.getIcon()).into(icon);
        }

        TextView text = item.findViewById(R.id.text);
        text.setText(category.getTitle());
    }



}
