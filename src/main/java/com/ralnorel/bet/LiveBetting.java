/*
 * A fragment that shows live betting events as a row of sport icon tabs above a RecyclerView list
 * of events for the selected tab. It registers with the EventsManager only between onResume and
 * onPause. Each onLiveSports callback rebuilds the tabs and then refills the list for
 * currentSelected. Selection uses 0 for all sports, SportInfo.STREAM for the live TV tab, and a
 * sport id otherwise. The PARAM_SPORT and PARAM_TOURNAMENT arguments preselect a sport and a
 * tournament to scroll to, and onSaveInstanceState keeps the selection and scroll position across
 * recreation.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnorel.bet.event.Sport;
import com.ralnorel.bet.event.Tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveBetting extends BaseFragment implements LiveEventsItemAdapter.Listener, EventsManager.Listener {
    /**
     * Each map gives an outcome key a pair of (view id, label). nameToId maps draw, team1 and
     * team2 to their own views labelled X, 1 and 2. The inverse maps swap the team1 and team2 view
     * ids but keep the labels. For example, orderToInverseId takes position 0 to the team2 view
     * while still labelling it "1".
     */
    public static final Map<String, Pair<Integer, String>> nameToId;
    public static final Map<String, Pair<Integer, String>> nameToInverseId;
    public static final Map<Integer, Pair<Integer, String>> orderToId;
    public static final Map<Integer, Pair<Integer, String>> orderToInverseId;

    static {

        Map<String, Pair<Integer, String>> aMap = new HashMap<String, Pair<Integer, String>>();
        aMap.put("draw", new Pair<Integer, String>(R.id.draw, "X"));
        aMap.put("team1", new Pair<Integer, String>(R.id.team1, "1"));
        aMap.put("team2", new Pair<Integer, String>(R.id.team2, "2"));
        // The map is wrapped unmodifiable, so any later put on nameToId throws
        // UnsupportedOperationException.
        nameToId = Collections.unmodifiableMap(aMap);

        // A new HashMap is needed here because the previous one is still the backing map of
        // nameToId, so reusing it would change that map too.
        aMap = new HashMap<String, Pair<Integer, String>>();
        aMap.put("draw", new Pair<Integer, String>(R.id.draw, "X"));
        aMap.put("team1", new Pair<Integer, String>(R.id.team2, "1"));
        aMap.put("team2", new Pair<Integer, String>(R.id.team1, "2"));
        nameToInverseId = Collections.unmodifiableMap(aMap);

        Map<Integer, Pair<Integer, String>> aMap2 = new HashMap<Integer, Pair<Integer, String>>();
        aMap2.put(1, new Pair<Integer, String>(R.id.draw, "X"));
        aMap2.put(0, new Pair<Integer, String>(R.id.team1, "1"));
        aMap2.put(2, new Pair<Integer, String>(R.id.team2, "2"));
        orderToId = Collections.unmodifiableMap(aMap2);


        aMap2 = new HashMap<Integer, Pair<Integer, String>>();
        aMap2.put(1, new Pair<Integer, String>(R.id.draw, "X"));
        aMap2.put(2, new Pair<Integer, String>(R.id.team1, "2"));
        aMap2.put(0, new Pair<Integer, String>(R.id.team2, "1"));
        orderToInverseId = Collections.unmodifiableMap(aMap2);

    }

    private static final String LOG_TAG = LiveBetting.class.getSimpleName();
    public static final String PARAM_SPORT = "SPORT_PARAM";
    public static final String PARAM_TOURNAMENT = "PARAM_TOURNAMENT";
    /**
     * This holds the sport from the arguments, or -1 when none was given; it is reset to -1 once
     * applied in onCreateView.
     */
    int sportIdParam;
    /**
     * 0 means all sports, SportInfo.STREAM means the live TV tab, and any other value is a sport
     * id.
     */
    int currentSelected = 0;
    /**
     * top and top_index hold a pending scroll: the pixel offset and adapter position of the first
     * visible row. When both are 0 no scroll is pending.
     */
    int top = 0;
    int top_index = 0;
    private boolean visible = false;
    private Listener listener;
    private FeaturedSlides slides;
    /**
     * -1 means there is no tournament to scroll to; createAdapterForSport resets it to -1 after
     * scrolling once.
     */
    int tournamentIdParam;

    EventsManager eventsManager;

    @Override
    public void onDestroyView() {
        RecyclerView listView = (RecyclerView) getView().findViewById(R.id.listView);
        if (listView != null) {
            LiveEventsItemAdapter adapter = (LiveEventsItemAdapter) listView.getAdapter();
            if (null != adapter) {
                adapter.stop();
            }
        }

        if (null != slides) {
            slides.stop();
        }

        super.onDestroyView();
    }

    @Override
    public void myAttach(Activity activity){
        super.myAttach(activity);
        try {
            // Only the cast can throw here. If the host activity does not implement Listener, the
            // ClassCastException is rethrown with a message naming the activity.
            eventsManager = getEventsManager();
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OptionsMenuListener");
        }
    }

    public void onResume() {
        super.onResume();
        // The fragment receives event callbacks only while resumed, because onPause removes the
        // listener again.
        getEventsManager().addListener(this);
    }

    public void onPause() {
        super.onPause();
        getEventsManager().removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void show(Main activity) {
        visible = true;
        View view = getView();
        if(null == view){
            return;
        }
        if(slides != null) {
            slides.update();
            slides.start();
        }
        RecyclerView listView = (RecyclerView) view.findViewById(R.id.listView);
        if(listView != null){
            LiveEventsItemAdapter adapter = (LiveEventsItemAdapter) listView.getAdapter();
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void hide(Main activity) {
        // The slides are stopped here and are restarted only by show.
        visible = false;

        if(null != slides) {
            slides.stop();
        }
        super.hide(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        View ret = inflater.inflate(R.layout.live_betting, container, false);

        Bundle b = getArguments();
        if (null != b) {
            // Both values default to -1 when their key is missing.
            sportIdParam = b.getInt(PARAM_SPORT, -1);
            tournamentIdParam = b.getInt(PARAM_TOURNAMENT, -1);
            // Consumed once, so a later view creation keeps the current selection and scroll.
            b.remove(PARAM_SPORT);
            b.remove(PARAM_TOURNAMENT);
        }

        // On tablets the layout gets a path header, featured slides and a right arrow that is
        // forwarded to the host. On phones the horizontal scroll view gets a bottom-line
        // background, except in LT builds.
        if (Constants.TABLET) {

            PathItem path = (PathItem) ret.findViewById(R.id.path);
            View pathContainer = ret.findViewById(R.id.pathContainer);
            path.addTextIconTextItem(getString(R.string.live_betting), R.string.icon_live_betting);
            pathContainer.setBackgroundDrawable(createFillLineBottom(getResources().getColor(R.color.tablet_path_back)));
            slides = new FeaturedSlides(this);


            ret.findViewById(R.id.arrowRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOpenLiveBettingRightArrow();
                }
            });
        } else {
            if (BuildConfig.type != AppType.LT) {
                ret.findViewById(R.id.horizontalScrollView).setBackgroundDrawable(createFillLineBottom(getResources().getColor(R.color.light_grey_back_1)));
            }

        }


        // A sport given in the arguments becomes the selection. If saved state exists,
        // onActivityCreated runs after this method and overwrites currentSelected again.
        if (sportIdParam != -1) {
            currentSelected = sportIdParam;
            sportIdParam = -1;
        }



        RecyclerView listView = (RecyclerView) ret.findViewById(R.id.listView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        listView.addItemDecoration(new DividerDecoration(layoutManager, getResources().getColor(R.color.divider)));
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        // With no item animator, the frequent notifyDataSetChanged refreshes redraw rows without
        // change animations.
        listView.setItemAnimator(null);

        final LiveBettingSportTabs sportItems=(LiveBettingSportTabs)ret.findViewById(R.id.sport_items);
        final int inactiveColor=getResources().getColor(R.color.live_betting_sport_item);
        final int activeColor=getResources().getColor(R.color.live_betting_sport_item_active);
        // Tabs are tinted by selection state. In non-LT builds the live TV tab, identified by the
        // Integer tag set in onCreateSportsList, keeps its own colours.
        sportItems.setListener(new SimpleTabs.Listener() {
            @Override
            public void disable(View tab, int index) {
                // the live TV tab keeps its own colours
                if(BuildConfig.type != AppType.LT && (int)tab.getTag(R.string.OBJECT_TAG)==SportInfo.STREAM){
                    return;
                }

                ((ImageView)tab).setColorFilter(inactiveColor);

            }

            @Override
            public void enable(View tab, int index) {
                if(BuildConfig.type != AppType.LT && (int)tab.getTag(R.string.OBJECT_TAG)==SportInfo.STREAM){
                    return;
                }

                ((ImageView)tab).setColorFilter(activeColor);
            }
        });


        return ret;
    }
    /**
     * Sets the tab icon and its click handler. index is the tab's position in the row, and a click
     * loads the sport only when sportItems.setActive(index) returns true.
     */
    ImageView createSportIcon(final int id,int drawableId, ImageView result , final LiveBettingSportTabs sportItems, final int index){
        result.setImageDrawable(getResources().getDrawable(drawableId));
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(sportItems.setActive(index)) {
                    loadSport(id);
                }
            }
        });

        return result;
    }


    /**
     * Rebuilds the tab row from the given list and changes that list: an id-0 "all sports" entry
     * is inserted first, and a STREAM entry is added last when any stream has started. For
     * example, sports [5, 7] with a started stream give tabs [0, 5, 7, STREAM]; with
     * currentSelected 7 the third tab (index 2) is activated.
     */
    void onCreateSportsList(final List<Sport> sports) {
        final View ret = getView();
        if (null == ret) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        try {

            final LiveBettingSportTabs sportItems=(LiveBettingSportTabs)ret.findViewById(R.id.sport_items);

            // This converts 2.2 dp to whole pixels, so a density of 2.0 gives (int) 4.4 = 4.
            int lineHeight = (int) (getResources().getDisplayMetrics().density * 2.2f);
            sportItems.setLineHeight(lineHeight);
            // Clearing the row first keeps repeated callbacks from adding the same tabs twice.
            sportItems.removeAllViews();
            {
                // "all sports" tab
                Sport s = new Sport();
                s.id = 0;
                sports.add(0, s);
            }

            if(eventsManager.hasAnyWithStreamStarted()){
                // live TV tab
                Sport s = new Sport();
                s.id = SportInfo.STREAM;
                s.name = SportInfo.live_tv_tab();
                sports.add(s);
            }
            LayoutInflater vi= ((LayoutInflater) (getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)));
            // If no tab id equals currentSelected, selectedIndex stays -1 and no tab is activated.
            // index always equals i.
            int selectedIndex=-1;
            int index=0;
            for (int i = 0; i < sports.size(); i++) {
                Sport sport = sports.get(i);
                ImageView result=(ImageView)vi.inflate(R.layout.live_betting_sport_icon, sportItems, false);
                int id=sport.id;
                result.setTag(R.string.OBJECT_TAG,id);
                createSportIcon(id,Utils.getLargeIconId(sport.id,getActivity()),result,sportItems, i);
                sportItems.addView(result);
                if(currentSelected==id) {
                    selectedIndex=index;
                }
                index++;
            }
            if(selectedIndex!=-1) {
                sportItems.setActive(selectedIndex,true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Picks the data by id: 0 gives all live events, STREAM gives live events with a stream
     * filtered by the API stream mask, and any other id gives that sport's own array. A null array
     * or an unknown sport leaves the current adapter as it is.
     */
    public void createAdapterForSport(int id){
        View view = getView();
        if (null == view) {
            return;
        }
        try {


            RecyclerView listView = (RecyclerView)view.findViewById(R.id.listView);
            if (id == 0) {
                ArrayList<Object> aray=eventsManager.getAllLive();
                if(null != aray) {
                    updateAdapter(aray, listView, id);
                }
            }else if(id == SportInfo.STREAM){

                ArrayList<Object> aray=eventsManager.getAllLiveSteamOnly(getApi().getStreamMask(),false);
                if(null != aray){
                    updateAdapter(aray,listView,id);
                }

            } else {
                Sport sp = eventsManager.getSport(id);
                if (sp != null) {
                    ArrayList<Object> array = sp.createArrayForSportNoSport(false);
                    // scroll to the requested tournament
                    for(int i =0;i<array.size();i++){
                        Object obj= array.get(i);
                        if(obj instanceof Tournament){
                            Tournament tour=(Tournament)obj;
                            if(tour.id == tournamentIdParam ){
                                top_index = i;
                                top = 0;
                                tournamentIdParam = -1;
                                break;
                            }
                        }
                    }

                    updateAdapter(array,listView,id);
                }
                else{
                    Log.v(LOG_TAG,"createAdapterForSport sport null id "+id);
                }
            }


            // The pending scroll is applied once and then cleared, so later refreshes keep
            // whatever position the user has scrolled to.
            if(top!=0 || top_index!=0) {
                LinearLayoutManager layoutManager = ((LinearLayoutManager)listView.getLayoutManager());

                layoutManager.scrollToPositionWithOffset(top_index, top);
                top = top_index = 0;
            }
            // This assignment comes after updateAdapter, which compares id with the previous
            // selection to decide between reusing and replacing the adapter.
            currentSelected = id;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * When id is still the current selection and an adapter exists, that adapter gets the new
     * server time and array and is re-bound. Otherwise a new adapter replaces it. Because
     * loadSport sets currentSelected before loading, a later refresh for the same id reuses the
     * existing adapter.
     */
    void updateAdapter(ArrayList<Object> array, RecyclerView listView, int id) {
        if (currentSelected == id && listView.getAdapter() != null) {


            LiveEventsItemAdapter adapter = (LiveEventsItemAdapter) listView.getAdapter();
            adapter.setServerTime(eventsManager.getServerTime());
            adapter.setArray(array);
            adapter.notifyDataSetChanged();
            listView.invalidate();
        } else {
            listView.setAdapter(new LiveEventsItemAdapter(this,this, getActivity(), array , eventsManager.getServerTime()));
        }
    }
    public void loadSport(int id) {

        currentSelected = id;
        eventsManager.loadSport(id);

    }

    /**
     * The load is requested only while an activity and a view exist.
     */
    public void updateSport(int sportId) {
        Activity act = getActivity();

        if(act != null) {
            View view = getView();
            if(view != null ) {
                eventsManager.loadSport(sportId);
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PARAM_SPORT, currentSelected);
        View view = getView();
        if (null == view) {
            return;
        }

        RecyclerView listView = (RecyclerView) view.findViewById(R.id.listView);
        if (listView != null) {
            LinearLayoutManager layoutManager = ((LinearLayoutManager)listView.getLayoutManager());
            if(layoutManager != null) {
                int index = layoutManager.findFirstVisibleItemPosition();
                View v = layoutManager.findViewByPosition(index);
                int top = (v == null) ? 0 : v.getTop();
                outState.putInt("top", top);
                outState.putInt("top_index", index);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // If the key is missing this reads 0, which selects all sports.
            currentSelected = savedInstanceState.getInt(PARAM_SPORT);
            top = savedInstanceState.getInt("top", 0);
            top_index = savedInstanceState.getInt("top_index", 0);
        }

        // eventsManager is fetched here when myAttach has not already set it, because loadSports
        // needs it.
        if(eventsManager == null){
            eventsManager = getEventsManager();
        }
        eventsManager.loadSports();


        if(slides != null)
            slides.update();




        super.onActivityCreated(savedInstanceState);
    }




    @Override
    public void openEvent(EventBundle bundle) {
        listener.onOpenLiveEvent(bundle);
    }

    @Override
    public void onLiveSports(EventsManager eventsManager) {
        onCreateSportsList(eventsManager.getSortedSportsArray());
        createAdapterForSport(currentSelected);
    }

    @Override
    public void onUpdateEventsStarted(EventsManager eventsManager) {
        showProgressBar();
    }

    @Override
    public void onUpdateEventsFinished(EventsManager eventsManager) {
        hideProgressBar();
    }


    /**
     * The host activity must implement this interface, and myAttach enforces it.
     */
    public static interface Listener {
        public void onOpenLiveEvent(EventBundle bundle);

        public void onOpenLiveBettingRightArrow();

    }
}
