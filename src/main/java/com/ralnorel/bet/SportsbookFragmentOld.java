/*
 * Shows the sportsbook as a three-level list in which sport rows expand to countries and country
 * rows expand to tournaments. The sports JSON comes either from a "json" argument, parsed at once,
 * or from an API request, and onCreateItems turns it into an ItemAdapter. Arguments can name a
 * sport plus a country, country title or tournament to open and scroll to on first load; these are
 * queued in the expand list, which the adapter consumes while binding rows. Expanded rows live in
 * the adapter's sets and are saved with the scroll position. Tapping a tournament hands a
 * TournamentPath to the host activity's Listener.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SportsbookFragmentOld extends BaseFragment implements ListViewMagicHeader.Listener {
    /**
     * Argument keys: update reads all four, and writeParams writes the sport and country keys for
     * the next screen.
     */
    public static final String PARAM_SPORT = "SPORT_PARAM";
    public static final String PARAM_COUNTRY = "COUNTRY_PARAM";
    public static final String PARAM_ID_COUNTRY = "PARAM_ID_COUNTRY";
    public static final String PARAM_ID_TOURNAMNET = "PARAM_ID_TOURNAMNET";

    public static final String LOG_TAG = SportsbookFragmentOld.class.getSimpleName();

    private Listener listener;
    private ListViewMagicHeader m_listViewMagicHeader;
    private FeaturedSlides slides;
    private int sportIdParam;
    private String countryTitleParam = "";
    private int countryIdParam;
    private int tournamentIdParam;
    private int countrySportIdParam;
    /**
     * Queue of ids to open automatically: index 0 is a sport id and the optional index 1 a country
     * id within it. onCreateItems fills it from the arguments, and the adapter clears it once the
     * deepest queued row has been shown.
     */
    ArrayList<Integer> expand = new ArrayList<>();
    /**
     * Saved state from onActivityCreated, kept because the adapter that reads it may only be built
     * later, when the API response arrives.
     */
    private Bundle oldState;
    /**
     * Pixel offset of the first visible row's top, and that row's position counted with list
     * headers; both zero means there is nothing to restore.
     */
    private int top;
    private int top_index;

    /**
     * Compares the number of queued ids, not their values, with id: with one queued id,
     * hasToExpand(1) is true and hasToExpand(0) is false.
     */
    boolean hasToExpand(int id) {
        return expand.size() <= id;
    }

    @Override
    public void myAttach(Activity activity) {
        super.myAttach(activity);
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OptionsMenuListener");
        }

        slides = new FeaturedSlides(this);
    }

    public void update(Bundle data) {
        // Missing keys default to -1, the value the rest of the class treats as not given; a
        // missing country title becomes null.
        sportIdParam = data.getInt(PARAM_SPORT, -1);
        countryIdParam = data.getInt(PARAM_ID_COUNTRY, -1);
        tournamentIdParam = data.getInt(PARAM_ID_TOURNAMNET, -1);
        countrySportIdParam = sportIdParam;
        countryTitleParam = data.getString(PARAM_COUNTRY, null);
    }

    public void writeParams(Bundle arguments, TournamentPath tournamentPath) {
        // For the today-events listing, the path's sport id holds the country entry's id (see
        // showCountries). The filter id 1002 is therefore written as the sport instead; otherwise
        // the real sport id is written.
        arguments.putString(PARAM_COUNTRY, tournamentPath.getCountryTitle());
        // filterId
        if (tournamentPath.getFilerId() == SportInfo.TODAY_EVENTS) {
            arguments.putInt(PARAM_SPORT, tournamentPath.getFilerId());
        }
        else {
            arguments.putInt(PARAM_SPORT, tournamentPath.getSportId());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sportsbook, container, false);
        Bundle args = getArguments();

        // Arguments are read here so the expand parameters are ready before any data reaches
        // onCreateItems.
        if (args != null)
            update(args);

        ListView listView = (ListView) view.findViewById(R.id.listView);
        // Tablets get a path header whose arrow and whole body both go back through the listener;
        // phones get a placeholder header that the magic header keeps in step with the slideshow
        // container.
        if (Constants.TABLET)
        {
            View header = inflater.inflate(R.layout.header_path, listView, false);
            TextView headIconView = (TextView)header.findViewById(R.id.icon);
            headIconView.setText(R.string.icon_sportsbook);
            TextView headTextView = (TextView)header.findViewById(R.id.text);
            headTextView.setText(getTransilations().get("Sportsbook"));
            // LT builds use the plain colour resource as the header background; other builds draw
            // the colour with a bottom line.
            if (BuildConfig.type==AppType.LT)
            {
                header.setBackgroundResource(R.color.tablet_path_back);
            }
            else
            {
                header.setBackgroundDrawable(createFillLineBottom(getResources().getColor(R.color.tablet_path_back)));
            }
            getLanguageManager().updateTransilations(header);
            getFontManager().updateFonts(header);
            View leftArrow = header.findViewById(R.id.leftArrow);
            leftArrow.setClickable(true);
            leftArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLeftArrow();
                }
            });
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLeftArrow();
                }
            });
            listView.addHeaderView(header);
        }
        else
        {
            View header = inflater.inflate(R.layout.sportsbook_place_holder, listView, false);
            listView.addHeaderView(header);
            View slideShowView = view.findViewById(R.id.slideShowContainer);
            int height = (int)getActivity().getResources().getDimension(R.dimen.sportsbook_slider_small_height);
            // The small slider height from resources is handed to ListViewMagicHeader together
            // with the list, slideshow container and placeholder header; the fragment then
            // subscribes to its scroll progress.
            m_listViewMagicHeader = new ListViewMagicHeader(listView,
                    slideShowView,
                    header,
                    height);
            m_listViewMagicHeader.addListener(this);
        }

        return view;
    }

    @Override
    public void onResume() {
        // Only phones have the slideshow, so only they refresh it on resume.
        if (!Constants.TABLET)
        {
            ViewPager viewPager = (ViewPager) getView().findViewById(R.id.slides);
            slides.update();
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a view there is no list or scroll position to save.
        if (getView() == null)
            return;

        ListView listView = getListView();
        if (listView != null) {
            final ListAdapter adapter = listView.getAdapter();

            ItemAdapter ad = null;
            // addHeaderView makes ListView wrap the adapter in a HeaderViewListAdapter, so the
            // ItemAdapter has to be unwrapped before its expansion sets can be saved.
            if (adapter instanceof HeaderViewListAdapter)
            {
                ad = (ItemAdapter)((HeaderViewListAdapter)  adapter).getWrappedAdapter();
            }
            else
                ad = (ItemAdapter) adapter;
            if (ad != null) {
                ad.save(outState);
            }

        }

        if (listView != null) {
            // Scroll position is kept as the first visible position plus the top pixel offset of
            // its child; an empty list gives offset 0.
            int index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();
            outState.putInt("top", top);
            outState.putInt("top_index", index);
        }


    }

    /**
     * Returns null before the view exists or after it is destroyed, so every caller must check.
     */
    public ListView getListView() {
        final View view = getView();
        if (view == null) return null;
        return (ListView) (view.findViewById(R.id.listView));
    }

    @Override
    public void onScrollProgress(float value) {
        // Broadcasts the scroll progress to Messenger subscribers, then applies the same value as
        // the indicator's alpha while the view exists.
        Messenger.getInstance().sendMessage(Messenger.SPORTS_BOOK_SLIDES_ALPHA, value);

        View view = getView();
        if (view == null)
            return;
        View pressed = view.findViewById(R.id.indicator);
        pressed.setAlpha(value);
    }


    @Override
    public void show(Main main) {
        // The slideshow runs only while this fragment is shown, and the navigation back control is
        // hidden meanwhile; hide reverses both.
        main.hideNavigationBack();
        if (slides != null) {
            slides.start();
        }
        super.show(main);
    }

    @Override
    public void hide(Main main) {
        if (slides != null) {
            slides.stop();
        }
        main.showNavigationBack();
        super.hide(main);
    }

    @Override
    public void onDestroyView() {
        // Stops the slideshow and unsubscribes from the magic header, so scroll callbacks stop
        // reaching this fragment once its views are gone.
        if (slides != null) {
            slides.stop();
        }
        if (m_listViewMagicHeader!=null)
        {
            m_listViewMagicHeader.removeListener(this);
        }
        super.onDestroyView();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        oldState = savedInstanceState;
        // Restores the scroll target saved in onSaveInstanceState; onCreateItems applies it once
        // the list is filled.
        if (savedInstanceState != null) {
            top = savedInstanceState.getInt("top", 0);
            top_index = savedInstanceState.getInt("top_index", 0);
        }
        Bundle data = getArguments();
        // A "json" argument is parsed synchronously; otherwise the sports list is requested and
        // built in the response callback. A parse failure only prints the trace and an error
        // response does nothing, so in both cases the progress bar stays.
        if (data != null && data.getString("json") != null) {
            try {
                JSONTokener tokener = new JSONTokener(data.getString("json"));

                JSONObject all = new JSONObject(tokener);
                onCreateItems(all);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else
        {
            getApi().getSportEventsOld(new RalnoRelAPI.ResponseFragmentJsonListener(this) {
                @Override
                public void onResponse(JSONObject object) {
                    onCreateItems(object);
                }

                @Override
                public void onShowError(Response response) {

                }
            });
        }
        super.onActivityCreated(savedInstanceState);
    }

    void onCreateItems(JSONObject all) {
        View view = getView();
        // The response may arrive after the view was destroyed, in which case the data is dropped.
        if (view == null)
            return;
        onCreateItems(all, view);
    }

    /**
     * Scans every country's tournaments in order and returns the id of the first country holding
     * tournamentId, or -1 when none does. It is called with a single sport object, and missing
     * countries or tournaments arrays throw JSONException.
     */
    int getCountryIdFromTournament(JSONObject json, int tournamentId) throws Exception {
        JSONArray countries1 = json.getJSONArray("countries");
        for (int i = 0; i < countries1.length(); ++i) {
            JSONObject country1 = countries1.getJSONObject(i);
            JSONArray tournamentsArray = country1.getJSONArray("tournaments");
            for (int j = 0; j < tournamentsArray.length(); ++j) {
                JSONObject tournament1 = tournamentsArray.getJSONObject(j);
                int id1 = tournament1.optInt("id", -1);
                if (id1 == tournamentId) {
                    {
                        return  country1.optInt("id", -1);
                    }
                }

            }
        }
        return -1;
    }

    /**
     * Exact, case-sensitive title match that returns the first matching country's id, or -1; title
     * must not be null.
     */
    int getCountryIdFromTitle(JSONObject json, String title) throws Exception {
        JSONArray countries1 = json.getJSONArray("countries");
        for (int i = 0; i < countries1.length(); ++i) {
            JSONObject country1 = countries1.getJSONObject(i);
            if (title.equals(country1.optString("title")))
            {
                return country1.getInt("id");
            }
        }
        return -1;
    }

    void onCreateItems(JSONObject all, View view) {
        // Rebuilds the whole list from the response. Each sport goes into the adapter in order;
        // when the sport named in the arguments is met, its row becomes the scroll target and the
        // expand queue is filled.
        try {
            ArrayList<JSONObject> items = new ArrayList<>();
            JSONArray sports = all.getJSONArray("sports");
            // search expand item
            expand.clear();
            for (int i = 0; i < sports.length(); ++i)
            {
                JSONObject sport = sports.getJSONObject(i);
                if (sportIdParam!=-1)
                {
                    int id = sport.getInt("id");
                    if (id == sportIdParam)
                    {
                        // The scroll target counts list headers, e.g. the fourth sport (i = 3)
                        // below one header lands on position 4; top 0 aligns it with the list's
                        // top edge.
                        top_index = i + ((ListView)view.findViewById(R.id.listView)).getHeaderViewsCount();
                        top = 0;
                        expand.add(sportIdParam);
                        // Resetting the sport parameter means a later rebuild skips this block
                        // entirely. Only one of title, country id or tournament is used, in that
                        // order of priority.
                        sportIdParam = -1;
                        if (countryTitleParam!=null && !countryTitleParam.isEmpty())
                        {
                            // by title
                            int contryId = getCountryIdFromTitle(sport, countryTitleParam);
                            // When no country matches, only the sport is queued and the sport row
                            // opens on its own.
                            if (contryId!=-1)
                            {
                                expand.add(contryId);
                                countryTitleParam = null;
                            }
                        }
                        else if (countryIdParam!=-1)
                        {
                            expand.add(countryIdParam);
                            countryIdParam = -1;
                        }
                        else if (tournamentIdParam!=-1)
                        {
                            int contryId = getCountryIdFromTournament(sport, tournamentIdParam);
                            if (contryId!=-1)
                            {
                                expand.add(contryId);
                                tournamentIdParam = -1;
                            }
                        }
                    }
                }
                items.add(sport);
            }
            ListView listView = (ListView)view.findViewById(R.id.listView);
            Utils.updateListView(listView);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            ItemAdapter adapter = new ItemAdapter(getActivity(), items);
            // Expansion sets from the saved state are loaded before the adapter is attached, so
            // the first bind already sees them.
            adapter.load(oldState);
            listView.setAdapter(adapter);

            // Restoring the scroll happens once: the values are zeroed so a later rebuild does not
            // jump back to them.
            if (top != 0 || top_index != 0)
            {
                listView.setSelectionFromTop(top_index, top);
                top = 0;
                top_index = 0;
            }

            // Reached only when every step above succeeded; any exception skips it and leaves the
            // progress bar showing.
            View progressBar = view.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);


        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    // extend from ArrayAdapter to control expand/colapse
    private class ItemAdapter extends ArrayAdapter<JSONObject> {
        /**
         * These sets hold the sports opened by the user or by the expand queue, and the country
         * rows keyed by the combined sport-and-country id built in showCountries. Both outlive row
         * recycling, and they are what save writes out.
         */
        private HashSet<Integer> expandedSportIds = new HashSet<>();
        private HashSet<Long> expandedCountryIds = new HashSet<Long>();

        /**
         * Divider drawables are made once per adapter and shared by every row bound here.
         */
        final LineBottom dividerLine = new LineBottom(
                getResources().getColor(R.color.divider),
                getResources().getDimensionPixelSize(R.dimen.dividerHeight));
        final LineBottom tabletDividerLine = new LineBottom(
                getResources().getColor(R.color.divider1),
                getResources().getDimensionPixelSize(R.dimen.dividerHeight));
        final LineBottom secondDividerLine = new LineBottom(
                getResources().getColor(R.color.divider2),
                getResources().getDimensionPixelSize(R.dimen.dividerHeight));
        final LineBottom thirdDividerLine = new LineBottom(
                getResources().getColor(R.color.divider3),
                getResources().getDimensionPixelSize(R.dimen.dividerHeight));

        /**
         * Same list passed to ArrayAdapter; getCount and getView read it directly.
         */
        private final ArrayList<JSONObject> objects;

        public ItemAdapter(Context context, ArrayList<JSONObject> objects) {
            super(context, R.layout.sportsbook_item, objects);
            this.objects = objects;
        }

        public void save(Bundle outState) {
            // Stores both sets under the keys load looks for; HashSet is Serializable, so the
            // bundle can hold them.
            outState.putSerializable("first", expandedSportIds);
            outState.putSerializable("second", expandedCountryIds);

        }

        @SuppressWarnings("unchecked")
        public void load(Bundle savedInstanceState) {
            // Replaces a set only when its key is present, so a bundle without them leaves the
            // empty sets in place.
            if (savedInstanceState!=null && savedInstanceState.containsKey("first")) {
                expandedSportIds = (HashSet) savedInstanceState.getSerializable("first");
            }
            if (savedInstanceState!=null && savedInstanceState.containsKey("second")) {
                expandedCountryIds = (HashSet) savedInstanceState.getSerializable("second");
            }
        }
        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            final View view;
            // Fonts are applied only to freshly inflated rows; a recycled row already has them.
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                view = inflater.inflate(R.layout.sportsbook_item, parent, false);
                getFontManager().updateFonts(view);
            }
            else
            {
                view = convertView;
            }

            // Get the data item for this position
            JSONObject object = objects.get(position);
            try {
                if (object != null) {

                    TextView countText = (TextView) view.findViewById(R.id.count);
                    int count = object.optInt("count", 0);
                    if (count > 0) {
                        countText.setText("" + count);
                        countText.setVisibility(View.VISIBLE);
                    }
                    else {
                        countText.setVisibility(View.GONE);
                    }

                    final TextView title = (TextView) view.findViewById(R.id.text);
                    final String text = object.getString("title");
                    title.setText(text);
                    final IconView iconView = (IconView) view.findViewById(R.id.icon);
                    final int sportId = object.getInt("id");
                    iconView.setImageResource(Utils.getIconId(sportId, getContext()));
                    View buttonExpand = view.findViewById(R.id.expandButton);

                    if (Constants.TABLET)
                        buttonExpand.setBackgroundDrawable(tabletDividerLine);
                    else
                        buttonExpand.setBackgroundDrawable(dividerLine);
                    // A recycled row still holds the previous sport's countries and state. So the
                    // container is emptied and hidden, and the title colour and icon are reset,
                    // before rebinding.
                    final ViewGroup expandedContainer = (ViewGroup) view.findViewById(R.id.expandedContainer);
                    expandedContainer.removeAllViews();
                    expandedContainer.setVisibility(View.GONE);
                    title.setTextColor(getResources().getColor(R.color.dark_grey_text));

                    iconView.up();
                    // The row layout's root must be an ExpandButtonBase; its listener recolours
                    // the title, shows the countries and records the sport in expandedSportIds.
                    ExpandButtonBase expandButton = (ExpandButtonBase) view;
                    expandButton.setListener(new ExpandButtonBase.Listener() {
                        @Override
                        public void onIteraction(View view) {
                        }

                        @Override
                        public void onExpanded(View v) {
                            // Scrolls so the opened row is visible, converting the adapter
                            // position to a list position by adding the header count.
                            Utils.makeVisibleLast(getListView(), view, position + getListView().getHeaderViewsCount());
                        }

                        @Override
                        public void onShow(View view) {
                            int color = getResources().getColor(R.color.orange);
                            title.setTextColor(color);
                            expandedContainer.setVisibility(View.VISIBLE);
                            iconView.down();
                            expandedSportIds.add(sportId);
                        }

                        @Override
                        public void onHide(View view) {
                            title.setTextColor(getResources().getColor(R.color.dark_grey_text));
                            expandedContainer.setVisibility(View.GONE);
                            iconView.up();
                            expandedSportIds.remove(sportId);
                        }

                    });
                    // A sport queued by the arguments is marked and opened. If no country is
                    // queued the queue is cleared here; otherwise showCountries clears it when it
                    // opens the country. Other rows open or close to match the saved set.
                    if (expand.size() >= 1 && expand.get(0) == sportId) {
                        expandedSportIds.add(sportId);
                        expandButton.show();
                        if (expand.size() == 1)
                            expand.clear();

                    }
                    else if (expandedSportIds.contains(sportId))
                        expandButton.show();
                    else
                        expandButton.hide();

                    JSONArray countries = null;

                    // Countries are rebuilt on every bind, even for collapsed rows, because the
                    // container was emptied above.
                    countries = object.getJSONArray("countries");
                    showCountries(countries, expandedContainer, inflater, sportId, text, dividerLine);

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Return the completed view to render on screen
            return view;
        }
        /**
         * Inflates one expandable row per country and, inside it, one clickable row per
         * tournament; tournamentDrawable is the phone background for tournament rows.
         */
        protected void showCountries(JSONArray countries, ViewGroup expandedContainer,
                                     LayoutInflater inflater, int sportId, String sportTitle, Drawable tournamentDrawable)
        {
            try {
                for (int i = 0; i < countries.length(); ++i) {
                    final ExpandButton view2 = (ExpandButton)inflater.inflate(R.layout.sportsbook_item_contry, expandedContainer, false);
                    final JSONObject country = countries.getJSONObject(i);
                    View buttonExpand2 = view2.findViewById(R.id.expandButton);
                    if (Constants.TABLET)
                        buttonExpand2.setBackgroundDrawable(createFillLineBottom(R.color.divider2, R.color.light_grey_back_1));
                    else
                        buttonExpand2.setBackgroundDrawable(createFillLineBottom(getResources().getColor(R.color.light_grey_back_1)));
                    // Populate the data into the template view using the data object
                    String text2 = country.getString("title");
                    TextView title2 = (TextView)view2.findViewById(R.id.text);
                    title2.setText(text2);

                    // set count
                    TextView countText = (TextView)view2.findViewById(R.id.count);
                    int count = country.optInt("count", 0);
                    if (count > 0) {
                        countText.setText("" + count);
                        countText.setVisibility(View.VISIBLE);
                    }
                    else {
                        countText.setVisibility(View.GONE);
                    }
                    // now tounamnet
                    final ViewGroup expandedContainer2 = (ViewGroup)view2.findViewById(R.id.expandedContainer);
                    ((Arrow)buttonExpand2.findViewById(R.id.arrow)).reset();
                    // on country
                    final int countryId = country.optInt("id");
                    // The set key combines both ids so the same country under two sports is
                    // tracked separately, e.g. sport 2 and country 5 give 2 << 32 | 5 =
                    // 8589934597.
                    final long internalId = countryId | (((long)sportId) << 32);
                    view2.setListener(new ExpandButtonBase.Listener() {
                        @Override
                        public void onShow(View view) {
                            expandedCountryIds.add(internalId);
                        }

                        @Override
                        public void onHide(View view) {
                            expandedCountryIds.remove(internalId);
                        }

                        @Override
                        public void onExpanded(View view) {

                        }

                        @Override
                        public void onIteraction(View view) {

                        }
                    });
                    // Opens the country queued together with this sport and empties the queue, so
                    // the auto-expansion happens only once; otherwise the saved set decides.
                    if (expand.size() >=2 &&
                            expand.get(0) == sportId &&
                            expand.get(1) == countryId) {
                        expandedCountryIds.add(internalId);
                        view2.show();
                        expand.clear();
                    }
                    else if (expandedCountryIds.contains(internalId))
                        view2.show();
                    else
                        view2.hide();

                    // now add teamanemtns
                    JSONArray tournamentsArray = country.getJSONArray("tournaments");
                    for (int j = 0; j < tournamentsArray.length(); ++j) {
                        final View view3 = inflater.inflate(R.layout.sportsbook_item_tournamet, expandedContainer2, false);
                        final JSONObject tournament = tournamentsArray.getJSONObject(j);
                        // Populate the data into the template view using the data object
                        if (Constants.TABLET)
                            view3.setBackgroundDrawable(createFillLineBottom(R.color.divider3, R.color.light_grey_back_2));
                        else
                            view3.setBackgroundDrawable(tournamentDrawable);

                        String text3 = tournament.getString("title");

                        TextView title3 = (TextView)view3.findViewById(R.id.text);
                        title3.setText(text3);
                        TournamentPath tournamentPath;
                        // new SPORT ALL EVENTS TODAY cannot match filterId
                        if (sportId==SportInfo.TODAY_EVENTS) {
                            tournamentPath = new TournamentPath()
                                    .setFilerId(sportId)
                                    .setSportId(country.optInt("id"))
                                    .setTournamentId(tournament.getInt("id"))
                                    .setSportTitle(sportTitle)
                                    .setCountryTitle(country.getString("title"))
                                    .setTournamentTitle(tournament.getString("title"));
                        }
                        else {
                            tournamentPath = new TournamentPath()
                                    .setFilerId(-1)
                                    .setSportId(sportId)
                                    .setTournamentId(tournament.getInt("id"))
                                    .setSportTitle(sportTitle)
                                    .setCountryTitle(country.getString("title"))
                                    .setTournamentTitle(tournament.getString("title"));
                        }


                        // Whichever branch built the path, the filters record the ids as listed
                        // here: listing id, country entry id and tournament id.
                        tournamentPath.setFilter1(sportId);
                        tournamentPath.setFilter2(countryId);
                        tournamentPath.setFilter3(tournament.optInt("id"));
                        view3.setClickable(true);
                        // The click hands this path to TournamentOnClickListener, which forwards
                        // it to the host.
                        view3.setOnClickListener(new TournamentOnClickListener(tournamentPath));
                        if (Constants.TABLET)
                            Utils.setBack(view3, createFillLineBottom(R.color.divider3, R.color.light_grey_back_2));
                        else
                            Utils.setBack(view3, createFillLineBottom(getResources().getColor(R.color.light_grey_back_2)));

                        expandedContainer2.addView(view3);
                        getFontManager().updateFonts(expandedContainer2);
                    }
                    // An exception in any country stops the loop, but countries added before it
                    // stay in the container.
                    expandedContainer.addView(view2);
                    getFontManager().updateFonts(expandedContainer);
                }

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }


    }

    private class TournamentOnClickListener implements View.OnClickListener {
        private final TournamentPath tournamentPath;

        TournamentOnClickListener(TournamentPath tournamentPath) {
            this.tournamentPath = tournamentPath;
        }

        @Override
        public void onClick(View view) {
            // Each click builds fresh arguments: it tags the source class and adds the sport and
            // country keys from writeParams before notifying the host.
            Bundle arguments = new Bundle();
            arguments.putString("CLASS", LOG_TAG);
            writeParams(arguments, tournamentPath);
            listener.onTournamnet(tournamentPath, arguments);
        }
    }

    /**
     * Host activity contract, checked in myAttach: onTournamnet receives the tapped path with its
     * arguments, and onLeftArrow is called from the tablet header's arrow or body.
     */
    public interface Listener {
        void onTournamnet(TournamentPath tournamentPath, Bundle args);
        void onLeftArrow();
    }


}
