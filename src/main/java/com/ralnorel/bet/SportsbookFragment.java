/*
 * Fetches the sport events feed, converts it into a tree of sports, then countries, then
 * tournaments, and shows that tree as expandable rows in a ListView. onActivityCreated starts the
 * request, and its response goes through transformToOld before onCreateItems builds the adapter.
 * The fragment arguments read by update pick one sport, and optionally one country, to scroll to
 * and open. They pass that choice to the adapter through the shared expand list, which getView and
 * showCountries use up and then clear. Open rows and the scroll position are written to the saved
 * Bundle and read back into oldState, top and top_index before the next adapter is built. Tapping
 * a tournament builds a TournamentPath plus a Bundle and hands both to the host activity's
 * Listener.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ListViewMagicHeader.Listener so that, on phones, list scrolling reports a progress
 * value to onScrollProgress.
 */
public class SportsbookFragment extends BaseFragment implements ListViewMagicHeader.Listener {
    public static final String LOG_TAG = SportsbookFragment.class.getSimpleName();

    /**
     * Bundle keys read by update and written by writeParams. PARAM_SPORT may hold
     * SportInfo.TODAY_EVENTS rather than a real sport id, because the today group uses that value
     * as its row id.
     */
    public static final String PARAM_SPORT = "SPORT_PARAM";
    public static final String PARAM_COUNTRY = "COUNTRY_PARAM";
    public static final String PARAM_ID_COUNTRY = "PARAM_ID_COUNTRY";
    public static final String PARAM_ID_TOURNAMNET = "PARAM_ID_TOURNAMNET";

    /**
     * -1 means no sport was requested. onCreateItems sets it back to -1 once the sport is found,
     * so a later rebuild does not open it again.
     */
    private int sportIdParam;
    private int countrySportIdParam;
    private int countryIdParam;

    private int tournamentIdParam;

    /**
     * Null or empty means no country title was requested. It is set to null only after a country
     * with that title is found.
     */
    private String countryTitleParam = "";

    private Listener listener;
    /**
     * Created in myAttach, started by show, and stopped by hide and onDestroyView.
     */
    private FeaturedSlides slides;
    /**
     * Scroll position still to be restored: list position (headers included) and pixel offset of
     * the first visible child. It comes from saved state or from the requested sport, and
     * onCreateItems sets it to zero once applied.
     */
    private int top_index;
    private int top;
    /**
     * Set only in the phone layout, so it stays null on tablets.
     */
    private ListViewMagicHeader m_listViewMagicHeader;

    /**
     * Saved state kept from onActivityCreated until the request's response arrives. adapter.load
     * then uses it to bring back the open rows.
     */
    private Bundle oldState;

    static final int Type_Sport = 0;
    static final int Type_Country = 1;
    static final int Type_Tournament = 2;

    private static class Node{
        int type;
        int id;
        int count;
        List<Node> children;
    }


    /**
     * Pending auto-expand target: index 0 is a sport id and index 1, when present, a country id.
     * onCreateItems fills it, and the adapter clears it once the matching rows are bound.
     */
    ArrayList<Integer> expand = new ArrayList<Integer>();

    boolean hasToExpand(int id){
        return expand.size() <= id;
    }

    /**
     * The host activity must implement Listener; any other activity gets a ClassCastException
     * here. Slides are created here so they exist before onResume and show use them.
     */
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

    /**
     * Missing keys become -1, or null for the country title. countrySportIdParam always starts
     * equal to the sport id. These values are only used up later by onCreateItems.
     */
    public void update(Bundle arguments) {
        sportIdParam = arguments.getInt(PARAM_SPORT, -1);
        countryIdParam = arguments.getInt(PARAM_ID_COUNTRY, -1);
        tournamentIdParam = arguments.getInt(PARAM_ID_TOURNAMNET, -1);
        countrySportIdParam = sportIdParam;
        countryTitleParam = arguments.getString(PARAM_COUNTRY, null);
    }

    /**
     * Callbacks into the host activity. onTournamnet gets the path and Bundle built by
     * TournamentOnClickListener, and onLeftArrow fires from the tablet header.
     */
    public interface Listener {
        public void onTournamnet(TournamentPath path, Bundle arguments);
        public void onLeftArrow();
    }

    /**
     * For a today-events path the filter id goes under PARAM_SPORT, so reopening with this Bundle
     * opens the today group, whose row id is SportInfo.TODAY_EVENTS. Otherwise the real sport id
     * is stored. The country title lets onCreateItems find the second-level row by title.
     */
    public void writeParams(Bundle outState, TournamentPath path){
        outState.putString(SportsbookFragment.PARAM_COUNTRY, path.getCountryTitle());
        if(path.getFilerId() == SportInfo.TODAY_EVENTS)
            outState.putInt(SportsbookFragment.PARAM_SPORT, path.getFilerId());
        else
            outState.putInt(SportsbookFragment.PARAM_SPORT, path.getSportId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.sportsbook, container, false);

        // Arguments are read here, before the request starts in onActivityCreated, so the params
        // are set when the response arrives.
        Bundle arguments = getArguments();
        if (arguments != null) {
            update(arguments);
        }
        ListView listView = (ListView)rootView.findViewById(R.id.listView);

        if(Constants.TABLET){
            // Tablet layout: a path header that leads back through the Listener. Like the phone
            // placeholder, it adds a header view, so adapter positions are offset by
            // getHeaderViewsCount wherever list positions are computed.
            View header = inflater.inflate(R.layout.header_path, listView, false);
            ((TextView)header.findViewById(R.id.icon)).setText(R.string.icon_sportsbook);
            ((TextView)header.findViewById(R.id.text)).setText(getTransilations().get("Sportsbook"));
            // The LT build type gets a plain colour; other builds get a filled background with a
            // bottom line.
            if(BuildConfig.type == AppType.LT)
                header.setBackgroundResource(R.color.tablet_path_back);
            else
                header.setBackgroundDrawable(createFillLineBottom(getResources().getColor(R.color.tablet_path_back)));

            // Translations and fonts are applied to the header itself, since it is not created by
            // the adapter.
            getLanguageManager().updateTransilations(header);
            getFontManager().updateFonts(header);
            View leftArrow = header.findViewById(R.id.leftArrow);
            leftArrow.setClickable(true);
            // Both the arrow and the whole header call onLeftArrow, so a tap anywhere on the
            // header goes back.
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
        } else {
            // Phone layout: an empty placeholder header takes up list space under the slide show
            // container. ListViewMagicHeader links list scrolling to that container using the
            // height read here in pixels.
            View header = inflater.inflate(R.layout.sportsbook_place_holder, listView, false);
            listView.addHeaderView(header);
            View slideShowContiner = rootView.findViewById(R.id.slideShowContainer);
            int _350px = (int)getActivity().getResources().getDimension(R.dimen.sportsbook_slider_small_height);
            m_listViewMagicHeader = new ListViewMagicHeader(listView, slideShowContiner, header, _350px);
            m_listViewMagicHeader.addListener(this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        // The slide pager exists only in the phone layout, so slides are refreshed only there.
        if(!Constants.TABLET) {
            ViewPager slidesVP = (ViewPager)getView().findViewById(R.id.slides);
            slides.update();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved beyond the superclass state once the view is gone.
        super.onSaveInstanceState(outState);
        View rootView = getView();
        if(rootView == null) {
            return;
        }
        ListView listView = getListView();
        if(listView != null) {
            ListAdapter listAdapter = listView.getAdapter();
            ItemAdapter wrapperAdapter = null;
            // addHeaderView makes ListView wrap the adapter, so the ItemAdapter is unwrapped
            // first. Before the response arrives there is no adapter, and no open-row state is
            // saved.
            if(listAdapter instanceof HeaderViewListAdapter) {
                wrapperAdapter = (ItemAdapter) ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
            } else {
                wrapperAdapter = (ItemAdapter)listAdapter;
            }
            if(wrapperAdapter != null) {
                wrapperAdapter.save(outState);
            }
        }

        if(listView != null) {
            // Saves the first visible position and its child's top offset for setSelectionFromTop.
            // For example, position 3 with a child top of -40 comes back with row 3 scrolled 40
            // pixels above the list top.
            View v = listView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();
            int top_index = listView.getFirstVisiblePosition();
            outState.putInt("top", top);
            outState.putInt("top_index", top_index);
        }
    }

    /**
     * Returns null once the view is destroyed, so callers must check the result.
     */
    public ListView getListView(){
        View rootView = getView();
        if(rootView == null) {
            return null;
        }
        return (ListView)rootView.findViewById(R.id.listView);
    }

    /**
     * Passes the scroll progress on through Messenger under SPORTS_BOOK_SLIDES_ALPHA and uses the
     * same value as the indicator's alpha. The broadcast is sent even when the view is gone.
     */
    @Override
    public void onScrollProgress(float progress) {
        Messenger.getInstance().sendMessage(Messenger.SPORTS_BOOK_SLIDES_ALPHA, progress);

        View view = getView();
        if(view == null){
            return;
        }

        view.findViewById(R.id.indicator).setAlpha(progress);
    }

    /**
     * Hides the navigation back control while this screen shows and runs the slides only while it
     * is visible. hide reverses both.
     */
    @Override
    public void show(Main main) {
        main.hideNavigationBack();
        if(slides != null) {
            slides.start();
        }
        super.show(main);
    }

    @Override
    public void hide(Main main) {
        if(slides != null) {
            slides.stop();
        }
        main.showNavigationBack();
        super.hide(main);
    }

    /**
     * Detaching from the magic header stops scroll callbacks into a fragment whose view is
     * destroyed.
     */
    @Override
    public void onDestroyView() {
        if(slides != null) {
            slides.stop();
        }
        if(m_listViewMagicHeader != null) {
            m_listViewMagicHeader.removeListener(this);
        }
        super.onDestroyView();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The saved scroll position is read before the request starts; the response may arrive
        // later and applies it in onCreateItems.
        oldState = savedInstanceState;
        if(oldState != null) {
            int top = oldState.getInt("top", 0);
            int top_index = oldState.getInt("top_index", 0);
            this.top = top;
            this.top_index = top_index;
        }

        showProgressBar();
        // On error only the progress bar is hidden, and the list keeps no adapter.
        getApi().getSportEvents(new RalnoRelAPI.ResponseFragmentJsonListener(this) {
            @Override
            public void onResponse(JSONObject parsed) {
                onCreateItems(parsed);
                hideProgressBar();
            }

            @Override
            public void onShowError(Response response) {
                hideProgressBar();
            }
        });
        super.onActivityCreated(savedInstanceState);
    }



    /**
     * Collects the tournaments of one menu node. It reads keys from the node's "tournaments" array
     * and from every group in "tournament_groups", and looks each key up in the tournaments
     * dictionary passed as array. Keys with no entry are skipped, and a key listed both directly
     * and in a group gives two entries. Count is always 0, and the result is sorted by order_num,
     * then by id.
     */
    JSONArray getTournaments(JSONObject item, JSONObject array) throws Exception{
        JSONArray tournaments = new JSONArray();

        ArrayList<JSONObject> _tournaments = new ArrayList<JSONObject>();

        JSONObject groups = item.optJSONObject("tournament_groups");
        JSONArray ts = item.optJSONArray("tournaments");
        if(ts != null){
            for(int j = 0; j < ts.length(); j++){
                JSONObject tournament = array.optJSONObject(ts.optString(j));

                if(tournament != null){
                    JSONObject self = new JSONObject();
                    _tournaments.add(self);
                    self.put("id", tournament.optInt("id"));
                    self.put("title", tournament.optString("name"));
                    self.put("count", 0);
                    self.put("order", tournament.optInt("order_num"));
                }
            }
        }

        if(groups != null) {

            Iterator<String> _ids = groups.keys();
            while (_ids.hasNext()) {
                String id = _ids.next();

                JSONObject group = groups.optJSONObject(id);

                if(group != null){
                    JSONArray tournaments2 = group.optJSONArray("tournaments");

                    for(int i = 0; i < tournaments2.length(); i++){
                        JSONObject tournament = array.optJSONObject(tournaments2.optString(i));

                        if(tournament != null){
                            JSONObject self = new JSONObject();
                            _tournaments.add(self);
                            self.put("id", tournament.optInt("id"));
                            self.put("title", tournament.optString("name"));
                            self.put("count", 0);
                            self.put("order", tournament.optInt("order_num"));
                        }
                    }
                }
            }
        }

        // Same ordering as every list in transformToOld, lowest order first and id breaking ties.
        // Orders 2, 1, 1 with ids 7, 9, 4 come out as ids 4, 9, 7.
        Collections.sort(_tournaments, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                int compare = o1.optInt("order") - o2.optInt("order");
                if(compare == 0)
                    return o1.optInt("id") - o2.optInt("id");
                else
                    return compare;
            }
        });

        for(JSONObject tournament : _tournaments) {
            tournaments.put(tournament);
        }
        return tournaments;
    }

    /**
     * Turns the feed into {"sports": [...]}, where each sport holds "countries" and each country
     * holds "tournaments". Titles and order come from the data dictionaries, keyed by the same id
     * strings as the menus. An exception ends the build early and returns what was already added,
     * since result holds the sports array from the start.
     */
    JSONObject transformToOld(JSONObject array){
        JSONObject result = new JSONObject();
        try {
            JSONArray sports = new JSONArray();
            result.put("sports", sports);

            JSONObject data = array.optJSONObject("data");
            JSONObject _sports = data.optJSONObject("sports");
            JSONObject _tournaments = data.optJSONObject("tournaments");
            JSONObject _countries = data.optJSONObject("countries");

            JSONObject todayMenu = array.optJSONObject("today_menu");

            // The today group is added first, so it sits above the sorted sports, which are
            // appended only after this block.
            if(todayMenu != null && todayMenu.length() > 0){
                JSONObject _item = new JSONObject();
                _item.put("title", getTransilations().get(getString(R.string.today_events)));
                _item.put("count", todayMenu.opt("event_count"));
                _item.put("id", SportInfo.TODAY_EVENTS);
                sports.put(_item);

                // The today group's children are sports, stored under "countries" so the adapter's
                // showCountries can draw them with the same code as real countries.
                JSONArray countries = new JSONArray();
                _item.put("countries", countries);

                // Each key is a sport id, looked up both in today_menu for the count and
                // tournaments and in data.sports for the title and order.
                JSONObject todaySports = todayMenu.optJSONObject("sports");
                ArrayList<JSONObject> todaysItems = new ArrayList<JSONObject>();

                Iterator<String> _ids = todaySports.keys();
                while (_ids.hasNext()) {
                    String id = _ids.next();

                    JSONObject ss;
                    JSONObject s;
                    try {
                        ss = todaySports.optJSONObject(id);
                        s = _sports.optJSONObject(id);

                        if(ss == null){
                            continue;
                        }
                    } catch (Exception e) {
                        continue;
                    }

                    JSONObject self;
                    try {
                        self = new JSONObject();
                    } catch (Exception e) {
                        continue;
                    }
                    // A missing data.sports entry throws on s.optString and is caught here, so
                    // that sport is left out and the loop goes on.
                    try {
                        self.put("id", ss.optInt("id"));
                        self.put("title", s.optString("title"));
                        self.put("count", ss.optInt("event_count"));
                        self.put("order", s.optInt("order_num"));
                        // The item is added only after its tournaments are built, so a failure in
                        // getTournaments leaves it out of the list.
                        JSONArray tournaments = getTournaments(ss, _tournaments);
                        self.put("tournaments", tournaments);
                        todaysItems.add(self);
                    } catch (Exception e){
                    }
                }
                // Today's sports are sorted by the sport's order_num, then id.
                Collections.sort(todaysItems, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject o1, JSONObject o2) {
                        int compare = o1.optInt("order") - o2.optInt("order");
                        if(compare == 0)
                            return o1.optInt("id") - o2.optInt("id");
                        else
                            return compare;
                    }
                });

                for(JSONObject item : todaysItems){
                    countries.put(item);
                }
            }

            // Keys of sports_menu are sport ids. m gives id, count and countries, and data.sports
            // gives title and order_num. Missing entries here are not guarded, so an exception
            // reaches the outer catch.
            JSONObject menu = array.optJSONObject("sports_menu");
            if(menu != null && menu.length() > 0) {
                ArrayList<JSONObject> sportsItems = new ArrayList<JSONObject>();


                Iterator<String> _ids = menu.keys();
                while (_ids.hasNext()){
                    String id = _ids.next();

                    JSONObject m = menu.optJSONObject(id);
                    JSONObject s = _sports.optJSONObject(id);

                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("id", m.optInt("id"));
                    jsonItem.put("title", s.optString("title"));
                    jsonItem.put("count", m.optInt("count"));
                    jsonItem.put("order", s.optInt("order_num"));
                    // Menu sports reach the result only in the final loop below, so an exception
                    // anywhere in this block leaves only the today group in the output.
                    sportsItems.add(jsonItem);

                    JSONArray countries = new JSONArray();
                    jsonItem.put("countries", countries);

                    JSONObject _countriesMenu = m.optJSONObject("countries");

                    ArrayList<JSONObject> countriesItems = new ArrayList<JSONObject>();

                    // Country keys are looked up in data.countries for the name, and a null menu
                    // entry is skipped.
                    Iterator<String> _cids = _countriesMenu.keys();
                    while (_cids.hasNext()){
                        String cid = _cids.next();

                        JSONObject c = _countriesMenu.optJSONObject(cid);
                        JSONObject country = _countries.optJSONObject(cid);

                        if(c != null){
                            JSONObject cItem = new JSONObject();
                            cItem.put("id", c.optInt("id"));
                            cItem.put("title", country.optString("name"));
                            cItem.put("count", c.optInt("event_count"));
                            cItem.put("order", c.optInt("order_num"));
                            countriesItems.add(cItem);
                            JSONArray tournaments = getTournaments(c, _tournaments);
                            cItem.put("tournaments", tournaments);
                        }
                    }

                    // Each sport's countries are sorted on their own by order_num, then id.
                    Collections.sort(countriesItems, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject o1, JSONObject o2) {
                            int compare = o1.optInt("order") - o2.optInt("order");
                            if(compare == 0)
                                return o1.optInt("id") - o2.optInt("id");
                            else
                                return compare;
                        }
                    });

                    for(JSONObject item : countriesItems){
                        countries.put(item);
                    }
                }

                Collections.sort(sportsItems, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject o1, JSONObject o2) {
                        int compare = o1.optInt("order") - o2.optInt("order");
                        if(compare == 0)
                            return o1.optInt("id") - o2.optInt("id");
                        else
                            return compare;
                    }
                });

                for(JSONObject item : sportsItems){
                    sports.put(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Ignores a response that arrives after the view is destroyed.
     */
    void onCreateItems(JSONObject array) {
        View fragment = getView();
        if(fragment == null){
            return;
        }
        onCreateItems(transformToOld(array), fragment);
    }

    /**
     * Finds which second-level row of a converted sport holds the given tournament id and returns
     * that row's id, or -1 when none does. For the today group the rows searched are sports.
     */
    int getCountryIdFromTournament(JSONObject sport_, int tournamnetId) throws Exception {
        JSONArray countries_ = sport_.getJSONArray("countries");

        for (int i = 0; i < countries_.length(); i++) {
            JSONObject country_ = countries_.getJSONObject(i);
            JSONArray tournaments = country_.getJSONArray("tournaments");
            for (int j = 0; j < tournaments.length(); j++) {
                JSONObject tournament = tournaments.getJSONObject(j);
                if (tournament.optInt("id", -1) == tournamnetId) {
                    return country_.optInt("id", -1);
                }
            }
        }
        return -1;
    }

    /**
     * Returns the id of the first second-level row whose title equals the given title exactly, or
     * -1.
     */
    int getCountryIdFromTitle(JSONObject sport_, String title) throws Exception {
        JSONArray countries_ = sport_.getJSONArray("countries");

        for (int i = 0; i < countries_.length(); i++) {
            JSONObject country_ = countries_.getJSONObject(i);
            if(title.equals(country_.optString("title"))) {
                return country_.getInt("id");
            }
        }
        return  -1;
    }

    /**
     * Builds the adapter from the converted tree. When a sport matches sportIdParam it also sets
     * the scroll target and fills expand with that sport and, if found, one country. The country
     * comes from the title when one is given, else from countryIdParam, else from the tournament's
     * country. A title that is not found blocks the other two choices. Each param used is reset so
     * a later rebuild does not repeat it.
     */
    private void onCreateItems(JSONObject json, View rootView) {
        try {
            ArrayList<JSONObject> items = new ArrayList<JSONObject>();
            JSONArray sports_ = json.getJSONArray("sports");

            // Cleared on each rebuild so a target left from an earlier response cannot open the
            // wrong rows.
            expand.clear();
            for (int i = 0; i < sports_.length(); i++) {
                JSONObject sport_ = sports_.getJSONObject(i);

                if(sportIdParam != -1 && sport_.getInt("id") == sportIdParam) {
                    // Scrolls to the requested sport and overrides any restored position. With one
                    // header and the sport at index 2, top_index becomes 3 and top 0.
                    top_index = i + ((ListView) rootView.findViewById(R.id.listView)).getHeaderViewsCount();
                    top = 0;
                    expand.add(sportIdParam);
                    sportIdParam = -1;
                    if(countryTitleParam != null && !countryTitleParam.isEmpty()) {
                        int countryId = getCountryIdFromTitle(sport_, countryTitleParam);
                        if (countryId != -1) {
                            expand.add(countryId);
                            countryTitleParam = null;
                        }
                    } else if(countryIdParam != -1) {
                        expand.add(countryIdParam);
                        countryIdParam = -1;
                    } else if(tournamentIdParam != -1) {
                        int countryId = getCountryIdFromTournament(sport_, tournamentIdParam);
                        if(countryId != -1) {
                            expand.add(countryId);
                            tournamentIdParam = -1;
                        }
                    }

                }
                items.add(sport_);
            }
            ListView listView = (ListView) rootView.findViewById(R.id.listView);
            Utils.updateListView(listView);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            ItemAdapter adapter = new ItemAdapter(getActivity(), items);
            // Open-row sets are restored before setAdapter, so the first getView calls already see
            // them. A null state leaves the sets empty.
            adapter.load(oldState);
            listView.setAdapter(adapter);
            // A position of 0,0 is already the list top, so it is skipped. Setting the values to
            // zero afterwards stops a later rebuild from jumping back.
            if(top != 0 || top_index != 0){
                listView.setSelectionFromTop(top_index, top);
                top = 0;
                top_index = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each tournament row owns one listener holding its path. A tap builds a Bundle tagged with
     * LOG_TAG under "CLASS", fills it through writeParams and passes both to the host activity.
     */
    private class TournamentOnClickListener implements View.OnClickListener {
        private final TournamentPath tournamentPath;

        TournamentOnClickListener(TournamentPath tournamentPath) {
            this.tournamentPath = tournamentPath;
        }

        @Override
        public void onClick(View v) {
            Bundle path = new Bundle();
            path.putString("CLASS", LOG_TAG);

            writeParams(path, tournamentPath);
            listener.onTournamnet(tournamentPath, path);
        }
    }

    /**
     * Adapter for sport rows, which draws each sport's second and third levels inside the row.
     * first holds the ids of open sports. second holds open second-level keys of the form sport id
     * shifted left 32 bits OR country id. Both sets are saved under "first" and "second".
     */
    private class ItemAdapter extends ArrayAdapter<JSONObject> {
        private final ArrayList<JSONObject> objects;
        private HashSet<Integer> first = new HashSet<Integer>();
        private HashSet<Long> second = new HashSet<Long>();

        public ItemAdapter(Context context, ArrayList<JSONObject> items) {
            super(context, R.layout.sportsbook_item, items);
            this.objects = items;
        }

        public void save(Bundle savedInstanceState){
            savedInstanceState.putSerializable("first", first);
            savedInstanceState.putSerializable("second", second);
        }
        /**
         * A set is replaced only when its key is present, so a state without these keys keeps the
         * empty sets.
         */
        public void load(Bundle savedInstanceState){
            if(savedInstanceState != null && savedInstanceState.containsKey("first")) {
                first = (HashSet<Integer>) savedInstanceState.getSerializable("first");
            }
            if(savedInstanceState != null && savedInstanceState.containsKey("second")) {
                second = (HashSet<Long>) savedInstanceState.getSerializable("second");
            }
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        /**
         * Divider drawables are created once per adapter and shared by all rows. lineBottom is
         * also passed to showCountries as the phone background for tournament rows.
         */
        final LineBottom lineBottom = new LineBottom(getResources().getColor(R.color.divider), getResources().getDimensionPixelSize(R.dimen.dividerHeight));
        final LineBottom lineBottom1 = new LineBottom(getResources().getColor(R.color.divider1), getResources().getDimensionPixelSize(R.dimen.dividerHeight));
        final LineBottom lineBottom2 = new LineBottom(getResources().getColor(R.color.divider2), getResources().getDimensionPixelSize(R.dimen.dividerHeight));
        final LineBottom lineBottom3 = new LineBottom(getResources().getColor(R.color.divider3), getResources().getDimensionPixelSize(R.dimen.dividerHeight));

        /**
         * Each call rebuilds the row's nested country and tournament views and resets it to the
         * closed style before applying its open state. A recycled convertView still holds another
         * sport's children.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View v;

            if (convertView == null) {
                v = inflater.inflate(R.layout.sportsbook_item, parent, false);
                getFontManager().updateFonts(v);
            } else {
                v = convertView;
            }

            JSONObject obj = objects.get(position);
            if (obj != null) {
                try {
                    TextView count = (TextView) v.findViewById(R.id.count);
                    int count_ = obj.optInt("count", 0);
                    // The count badge is hidden when the count is zero or missing.
                    if(count_ > 0) {
                        count.setText(count_ + "");
                        count.setVisibility(View.VISIBLE);
                    } else {
                        count.setVisibility(View.GONE);
                    }

                    final TextView title = (TextView) v.findViewById(R.id.text);
                    final String text = obj.getString("title");
                    title.setText(text);

                    final IconView iconView = (IconView) v.findViewById(R.id.icon);

                    final int id = obj.getInt("id");

                    iconView.setImageResource(Utils.getIconId(id, getContext()));

                    View expandButton = v.findViewById(R.id.expandButton);
                    if(BuildConfig.type == AppType.LT){
                        expandButton.setBackgroundColor(getResources().getColor(R.color.tree_back_1));
                    } else if(Constants.TABLET) {
                        expandButton.setBackgroundDrawable(lineBottom1);
                    } else {
                        expandButton.setBackgroundDrawable(lineBottom);
                    }


                    final ViewGroup expandedContainer = (ViewGroup) v.findViewById(R.id.expandedContainer);
                    // Clearing is required because a recycled row would otherwise keep the
                    // previous sport's countries.
                    expandedContainer.removeAllViews();
                    expandedContainer.setVisibility(View.GONE);
                    title.setTextColor(getResources().getColor(R.color.tree_title_color_1));
                    iconView.setColor(R.color.tree_title_color_1, R.color.tree_title_color_1_active);
                    iconView.up();
                    // The row layout's root must be an ExpandButtonBase, or this cast throws and
                    // the row is left unfilled.
                    ExpandButtonBase expandButtonBase = ((ExpandButtonBase) (View) v);

                    // Open and close update first, so the state survives row recycling and
                    // onSaveInstanceState.
                    expandButtonBase.setListener(new ExpandButtonBase.Listener() {
                        @Override
                        public void onShow(View view) {
                            title.setTextColor(getResources().getColor(R.color.tree_title_color_1_active));
                            expandedContainer.setVisibility(View.VISIBLE);
                            iconView.down();
                            ItemAdapter.this.first.add(id);
                        }

                        @Override
                        public void onHide(View view) {
                            title.setTextColor(getResources().getColor(R.color.tree_title_color_1));
                            expandedContainer.setVisibility(View.GONE);
                            iconView.up();
                            ItemAdapter.this.first.remove(id);
                        }

                        @Override
                        public void onExpanded(View view) {
                             // Header count is added because ListView positions include header
                             // views while adapter positions do not.
                             Utils.makeVisibleLast(getListView(), v, position + getListView().getHeaderViewsCount());
                        }

                        @Override
                        public void onIteraction(View view) {
                        }
                    });

                    // Opens the requested sport when its row is first bound. If only a sport was
                    // requested the target is used up now; if a country follows, it stays for
                    // showCountries.
                    if(expand.size() >= 1 && expand.get(0) == id) {
                        first.add(id);
                        expandButtonBase.show();
                        if(expand.size() == 1)expand.clear();

                    } else {
                        if (first.contains(id)) {
                            expandButtonBase.show();
                        } else {
                            expandButtonBase.hide();
                        }
                    }
                    // Children are always built, whether or not the row is open.
                    showCountries(obj.getJSONArray("countries"), expandedContainer, inflater, id, text, lineBottom);
                    // A country id that matched no country of this sport is dropped here.
                    if(expand.size() >= 1 && expand.get(0) == id) expand.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return v;
        }

        /**
         * Adds one expandable row per second-level entry, each with its tournaments nested inside.
         * For the today group these entries are sports. An exception stops the loop, and rows
         * already added stay.
         */
        protected void showCountries(JSONArray array, ViewGroup parent, LayoutInflater inflater, int sportId, String sportTitle, final Drawable b2) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    final ExpandButton expandButton = (ExpandButton)inflater.inflate(R.layout.sportsbook_item_contry, parent, false);
                    JSONObject obj = array.getJSONObject(i);

                    View country_clicker = expandButton.findViewById(R.id.expandButton);
                    if(BuildConfig.type == AppType.LT){
                        country_clicker.setBackgroundColor(getResources().getColor(R.color.tree_back_2));
                    } else if(Constants.TABLET) {
                        country_clicker.setBackgroundDrawable(createFillLineBottom(R.color.divider2, R.color.light_grey_back_1));
                    } else {
                        country_clicker.setBackgroundDrawable(createFillLineBottom(getResources().getColor(R.color.light_grey_back_1)));
                    }

                    final String text = obj.getString("title");

                    TextView title = (TextView) expandButton.findViewById(R.id.text);
                    title.setText(text);
                    title.setTextColor(getResources().getColor(R.color.tree_title_color_2));

                    TextView count = (TextView) expandButton.findViewById(R.id.count);
                    int count_ = obj.optInt("count", 0);
                    if(count_ > 0) {
                        count.setText(count_ + "");
                        count.setVisibility(View.VISIBLE);
                    } else {
                        count.setVisibility(View.GONE);
                    }

                    final ViewGroup tournaments = (ViewGroup)expandButton.findViewById(R.id.expandedContainer);
                    ((Arrow)country_clicker.findViewById(R.id.arrow)).reset();

                    // For sport 5 and country 12 the key is 5 times 2^32 plus 12, which is
                    // 21474836492.
                    final int id = obj.optInt("id");
                    // sport id in the high 32 bits keeps country keys unique across sports
                    final long internalId = id | (((long)sportId) << 32);
                    expandButton.setListener(new ExpandButtonBase.Listener() {
                        @Override
                        public void onShow(View view) {
                            ItemAdapter.this.second.add(internalId);
                        }

                        @Override
                        public void onHide(View view) {
                            ItemAdapter.this.second.remove(internalId);
                        }

                        @Override
                        public void onExpanded(View view) {
                        }

                        @Override
                        public void onIteraction(View view) {
                        }
                    });
                    // A requested country opens only under the requested sport. Clearing expand
                    // afterwards stops other rows from matching.
                    if(expand.size() >= 2 && expand.get(0) == sportId && expand.get(1) == id) {
                        second.add(internalId);
                        expandButton.show();
                        expand.clear();

                    } else if (second.contains(internalId)) {
                        expandButton.show();
                    } else {
                        expandButton.hide();
                    }
                    JSONArray array_ = obj.getJSONArray("tournaments");
                    for(int j = 0; j < array_.length(); j++) {
                        View view = inflater.inflate(R.layout.sportsbook_item_tournamet, tournaments, false);
                        JSONObject obj_ = array_.getJSONObject(j);
                        if(Constants.TABLET) {
                            view.setBackgroundDrawable(createFillLineBottom(R.color.divider3, R.color.light_grey_back_2));
                        } else {
                            view.setBackgroundDrawable(b2);
                        }

                        final TextView title_ = (TextView) view.findViewById(R.id.text);
                        title_.setText(obj_.getString("title"));


                        TournamentPath tournamentPath;
                        // In the today group obj is a sport, so its id becomes the sport id and
                        // TODAY_EVENTS the filter id. Its title fills the country title, so
                        // writeParams makes a reopen go to the today group and find this sport by
                        // title.
                        if(sportId == SportInfo.TODAY_EVENTS){
                            tournamentPath = new TournamentPath()
                                    .setFilerId(sportId)
                                    .setSportId(obj.optInt("id"))
                                    .setTournamentId(obj_.getInt("id"))
                                    .setSportTitle(sportTitle)
                                    .setCountryTitle(obj.getString("title"))
                                    .setTournamentTitle(obj_.getString("title"));
                        } else {
                            tournamentPath = new TournamentPath()
                                    .setFilerId(-1)
                                    .setSportId(sportId)
                                    .setTournamentId(obj_.getInt("id"))
                                    .setSportTitle(sportTitle)
                                    .setCountryTitle(obj.getString("title"))
                                    .setTournamentTitle(obj_.getString("title"));
                        }
                        // The filters hold the raw tree path in both branches: top-level row id,
                        // second-level row id and tournament id.
                        tournamentPath.setFilter1(sportId);
                        tournamentPath.setFilter2(id);
                        tournamentPath.setFilter3(obj_.optInt("id"));

                        view.setClickable(true);
                        final TournamentOnClickListener clickListener = new TournamentOnClickListener(
                                tournamentPath);
                        view.setOnClickListener(clickListener);

                        if(BuildConfig.type == AppType.LT) {
                            view.setBackgroundColor(getResources().getColor(R.color.tree_back_3));
                        } else if(Constants.TABLET) {
                            Utils.setBack(view, createFillLineBottom(R.color.divider3, R.color.light_grey_back_2));
                        } else {
                            Utils.setBack(view, createFillLineBottom(getResources().getColor(R.color.light_grey_back_2)));
                        }

                        tournaments.addView(view);
                        getFontManager().updateFonts(tournaments);
                    }
                    // A country row is added only after its tournaments are attached, and fonts
                    // are updated over the whole container.
                    parent.addView(expandButton);
                    getFontManager().updateFonts(parent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
