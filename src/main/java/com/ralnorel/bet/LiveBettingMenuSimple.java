/*
 * Fragment that lists live events in a RecyclerView. The list can show every live event, only
 * events with a stream, or the events of one sport. onCreateView only sets up the list's layout
 * and decoration, chosen by Constants.TABLET. createAdapterForSport later fills the list from the
 * EventsManager, reusing the current adapter when the same id is shown again. EventsManager
 * callbacks rebuild the list or toggle the progress bar, a login change calls updateSport, and a
 * tapped event goes to the host activity through Listener. myAttach must run before any list is
 * built, because it stores the events manager and the host listener.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnorel.bet.event.Sport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LiveBettingMenuSimple extends LiveBetting implements LiveEventsItemAdapter.Listener, EventsManager.Listener, User.Listener {
    EventsManager eventsManager;

    /**
     * Tag used by the verbose log written when a sport id has no data.
     */
    private static final String LOG_TAG = LiveBettingMenuSimple.class.getSimpleName();

    /**
     * Set to true by show and to false by hide.
     */
    private boolean visible = false;
    private Listener listener;

    /**
     * Fixed lookup from an outcome name to a view id and a short label, for example "team1" gives
     * R.id.team1 with "1". It is wrapped unmodifiable, so a put by any caller throws.
     */
    public static final Map<String, Pair<Integer, String>> nameToId;
    static {
        Map<String, Pair<Integer, String>> aMap = new HashMap<>();
        aMap.put("draw", new Pair(R.id.draw, "X"));
        aMap.put("team1", new Pair(R.id.team1, "1"));
        aMap.put("team2", new Pair(R.id.team2, "2"));
        nameToId = Collections.unmodifiableMap(aMap);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public LiveBettingMenuSimple() {
        super();
    }

    @Override
    public void myAttach(Activity activity) {
        super.myAttach(activity);
        try {
            eventsManager = getEventsManager();
            // eventsManager is assigned before this cast, so it stays set even when the cast
            // fails. The host activity must implement Listener, otherwise the ClassCastException
            // is rethrown with the activity named in the message.
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OptionsMenuListener");
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from the user before super runs, so login-change callbacks stop reaching
        // this fragment.
        getApi().getUser().removeListener(this);

        super.onDestroy();
    }

    public void show(Main main) {
        visible = true;
        // Before the view exists only the flag changes. After that, the adapter already on the
        // list is redrawn with its current data and nothing is rebuilt.
        View root = getView();
        if(root == null)
            return;
        RecyclerView view = (RecyclerView)root.findViewById(R.id.listView);
        if(view != null) {
            LiveEventsItemAdapter adapter = (LiveEventsItemAdapter) view
                    .getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void hide(Main main) {
        visible = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // No adapter is attached here, so the list stays empty until createAdapterForSport runs.
        View v = inflater.inflate(R.layout.live_betting_inside, container, false);
        Bundle bundle = getArguments();
        // A sport id passed in the arguments becomes the initial selection, which
        // onActivityCreated may then overwrite from saved state.
        if(bundle != null && bundle.containsKey("SPORT_PARAM")) {
            currentSelected = bundle.getInt("SPORT_PARAM");
        }

        RecyclerView listView = (RecyclerView) v
                .findViewById(R.id.listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        if(Constants.TABLET) {
            listView.addItemDecoration(new BoxItemDecoration(layoutManager,
                    getResources().getDrawable(R.drawable.shadow_new), 0, getResources().getColor(R.color.divider),
                    getResources().getColor(R.color.border)));
        } else {
            listView.addItemDecoration(new DividerDecoration(layoutManager, getResources().getColor(R.color.divider)));
        }
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        // With the item animator removed, the frequent full refreshes redraw rows in place without
        // change animations.
        listView.setItemAnimator(null);
        return v;
    }

    @Override
    public void createAdapterForSport(int id) {
        View v = getView();
        // Returns quietly when the view is not created yet, so a callback that arrives early is
        // dropped and does not fail.
        if(v == null)
            return;

        try {
            RecyclerView listView = (RecyclerView) v.findViewById(R.id.listView);

            // Id 0 selects every live event. Any other id apart from the stream pseudo-sport is
            // looked up as a single sport, and an unknown id only logs and leaves the list as it
            // is.
            if(id == 0) {
                ArrayList<Object> array = eventsManager.getAllLive();
                if (array != null)
                    updateAdapter(array, listView, id);
            } else if(id == SportInfo.STREAM) {
                // 1001 is the pseudo-sport for live events with a stream
                ArrayList<Object> array = eventsManager.getAllLiveSteamOnly(getApi().getStreamMask(), false);
                if (array != null)
                    updateAdapter(array, listView, id);
            } else {
                Sport sport = eventsManager.getSport(id);
                if (sport != null) {
                    // Tablets build the sport's array with createArrayForSport, while other
                    // devices use the createArrayForSportNoSport variant.
                    if (Constants.TABLET) {
                        ArrayList<Object> array = sport.createArrayForSport(false);
                        updateAdapter(array, listView, id);
                    } else {
                        ArrayList<Object> array = sport.createArrayForSportNoSport(false);
                        if(Constants.TABLET)
                        array.add(0, sport);
                        updateAdapter(array, listView, id);
                    }
                } else {
                    Log.v(LOG_TAG, "createAdapterForSport sport null id " + id);
                }
            }
            // A scroll position restored from saved state is applied once and then cleared, so
            // later refreshes of the same list do not jump back to it.
            if (top != 0 || top_index != 0) {
                ((LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(top_index, top);
                top = 0;
                top_index = 0;
            }

            // The selection is updated only after updateAdapter has compared it with id. Example:
            // while sport 5 is shown, a refresh for 5 reuses the adapter, but switching to 7
            // installs a new adapter and then stores 7.
            currentSelected = id;

        } catch(Exception e) {
            // Any failure while building is printed and swallowed, so the previous list stays on
            // screen.
            e.printStackTrace();
        }
    }

    @Override
    void updateAdapter(ArrayList<Object> array, RecyclerView listView, int id) {
        // Reuse applies only when the same id is already displayed. The adapter gets the new array
        // and the current server time and then redraws everything.
        if(currentSelected == id && listView.getAdapter() != null) {
            LiveEventsItemAdapter adapter = (LiveEventsItemAdapter) listView.getAdapter();
            adapter.setServerTime(eventsManager.getServerTime());
            adapter.setArray(array);
            adapter.notifyDataSetChanged();
        } else {
        
            // A different id, or a list with no adapter yet, gets a fresh adapter. This fragment
            // serves as both of the adapter's listeners.
            listView.setAdapter(new LiveEventsItemAdapter(this, this, getActivity(), array, eventsManager.getServerTime()));
        }
    }

    @Override
    public void loadSport(int id) {
        // Only asks the events manager to load the sport. The list itself is not changed here.
        eventsManager.loadSport(id);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        // Restores the sport and the scroll offsets that the superclass saved under these keys.
        // createAdapterForSport consumes the offsets later.
        if (savedInstanceState != null) {
            currentSelected = savedInstanceState.getInt("SPORT_PARAM");
            top = savedInstanceState.getInt("top", 0);
            top_index = savedInstanceState.getInt("top_index", 0);
        }
        if(Constants.TABLET) {
            // On tablets the saved or initial sport is loaded at once. The manager is fetched here
            // in case myAttach has not set it yet.
            if(eventsManager == null)
                eventsManager = getEventsManager();
            loadSport(currentSelected);
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Must be implemented by the host activity; it receives the events the user opens from the
     * list.
     */
    public interface Listener {
        void onOpenLiveEvent(EventBundle bundle);
    }

    public void onLiveSports(EventsManager manager) {
        // Rebuilds whatever is currently selected each time the manager reports new live sports.
        createAdapterForSport(currentSelected);
    }

    public void onUpdateEventsStarted(EventsManager manager) {
        showProgressBar();
    }

    public void onUpdateEventsFinished(EventsManager manager) {
        hideProgressBar();
    }

    @Override
    public void openEvent(EventBundle bundle) {
        listener.onOpenLiveEvent(bundle);
    }

    @Override
    public void onUserLoginChange(User user) {
        // A login change re-requests the current selection through the inherited updateSport.
        updateSport(currentSelected);
    }

    @Override
    public void onUserChanged(User user) {

    }
}
