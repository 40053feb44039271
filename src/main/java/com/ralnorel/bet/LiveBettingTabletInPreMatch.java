/*
 * Tablet fragment for the pre-match screen that shows upcoming events under a path header. It has
 * a row of up to four sport icons acting as tabs, featured slides, and a list of the selected
 * sport's upcoming events. The arguments can preselect a sport and a tournament; both are removed
 * from the bundle, so they apply only once. While the fragment is resumed it listens to the
 * EventsManager, and each onLiveSports callback rebuilds the tabs first and then the list. A tab
 * tap goes through loadSport to createAdapterForSport. Opened events and the right arrow are
 * passed to the host activity through Listener.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnorel.bet.event.Sport;
import com.ralnorel.bet.event.Tournament;

import java.util.ArrayList;
import java.util.List;

public class LiveBettingTabletInPreMatch extends BaseFragment implements LiveEventsItemAdapter.Listener, EventsManager.Listener {
    EventsManager eventsManager;

    /**
     * Tints applied to the sport icons by the tab listener when an icon becomes active or
     * inactive.
     */
    int activeColor;
    int inactiveColor;

    private static final String LOG_TAG = LiveBettingTabletInPreMatch.class.getSimpleName();
    /**
     * Created on the first successful build and then reused through setArray, so onDestroyView and
     * show work on a single instance.
     */
    LiveEventsItemAdapter adapter;

    public static final String PARAM_SPORT = "SPORT_PARAM";
    public static final String PARAM_TOURNAMENT = "PARAM_TOURNAMENT";
    /**
     * Ids taken from the arguments. Each is set to -1 once it has been used or when the argument
     * is absent.
     */
    int sportIdParam;
    int tournamentIdParam;

    boolean sliderVisible = true;

    /**
     * Id of the sport shown. It is saved under PARAM_SPORT and matched against the icon tags to
     * pick the active tab.
     */
    int currentSelected = 0;
    private PeriodicTimerSimple timer;
    private FeaturedSlides slides;
    private Listener listener;

    /**
     * Scroll position read from saved state, or the tournament header picked from the arguments.
     * createAdapterForSport scrolls the list there once the sport is built, then resets both to 0.
     */
    int top = 0;
    int top_index = 0;

    /**
     * Set to true by show and to false by hide.
     */
    private boolean visible = false;
    public LiveBettingTabletInPreMatch() {
        super();
    }

    @Override
    public void onDestroyView() {
        if(adapter != null)
            adapter.stop();
        if (timer != null) {
            // The timer is nulled after closing so that onPause and onResume skip it from then on.
            timer.close();
            timer = null;
        }
        if(slides != null)
            slides.stop();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventsManager manager = getEventsManager();
        // The manager callbacks are only wanted while the fragment is resumed, so the listener is
        // removed here and added back in onResume. The timer pauses with it.
        manager.removeListener(this);
        if(timer != null)
            timer.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventsManager manager = getEventsManager();
        manager.addListener(this);
        if(timer != null)
            timer.start();
    }

    @Override
    public void myAttach(Activity activity) {
        super.myAttach(activity);
        try {
            eventsManager = getEventsManager();
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OptionsMenuListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void show(Main main) {
        visible = true;
        View root = getView();
        if(root == null)
            return;
        // Becoming visible refreshes and restarts the slides and asks the adapter to update
        // against the list view group.
        if(slides != null) {
            slides.update();
            slides.start();
        }
        if(adapter != null) {
            ViewGroup group = (ViewGroup) root.findViewById(R.id.items);
            adapter.update(group);
        }
    }

    public void hide(Main main) {
        visible = false;
        // The slides are stopped while the fragment is hidden; show starts them again.
        if(slides != null) {
            slides.stop();
        }
        super.hide(main);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activeColor = getResources().getColor(R.color.active_text);
        inactiveColor = getResources().getColor(R.color.normal_text);
        View v = inflater.inflate(R.layout.live_betting_upcoming, container, false);

        slides = new FeaturedSlides(this);

        Bundle bundle = getArguments();
        if(bundle != null) {
            sportIdParam = bundle.getInt(PARAM_SPORT, -1);
            // Both argument keys are removed after reading, so a recreated view does not apply the
            // same sport or tournament again.
            tournamentIdParam = bundle.getInt(PARAM_TOURNAMENT, -1);
            bundle.remove(PARAM_SPORT);
            bundle.remove(PARAM_TOURNAMENT);
        }

        PathItem pathItem = (PathItem)v.findViewById(R.id.path);
        pathItem.addTextIconTextItem(getString(R.string.live_betting), R.string.icon_live_betting);
        View pathContainer = v.findViewById(R.id.pathContainer);
        pathContainer.setBackgroundDrawable(createFillLineBottom(getResources().getColor(R.color.tablet_path_back)));

        View arrowRight = v.findViewById(R.id.arrowRight);
        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOpenLiveBettingRightArrow();
            }
        });
        // The sport argument overrides the current selection once, then is marked as used.
        if(sportIdParam != -1) {
            currentSelected = sportIdParam;
            sportIdParam = -1;
        }

        RecyclerView listView = (RecyclerView) v
                .findViewById(R.id.items);
        // This layout manager is built with the list itself. Its orientation is set again below.
        LinearLayoutManager layoutManager = new org.solovyev.android.views.llm.LinearLayoutManager(listView, LinearLayoutManager.VERTICAL, false);
        listView.addItemDecoration(new DividerDecoration(layoutManager, getResources().getColor(R.color.divider)));
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        listView.setItemAnimator(null);

        // Every Constants.getUpdateLiveBetting() period the timer calls updateSport for the
        // current selection. It runs only between onResume and onPause.
        timer = new PeriodicTimerSimple(Constants.getUpdateLiveBetting(), new PeriodicTimerSimple.Listener() {
            public void start() {
                updateSport(currentSelected);
            }
        });
        LiveBettingSportTabs sportItems = (LiveBettingSportTabs)v.findViewById(R.id.sport_items);
        sportItems.setListener(new SimpleTabs.Listener() {
            // the stream pseudo-sport (1001) keeps its own icon colors outside LT builds
            public void disable(View view, int index) {
                if(BuildConfig.type != AppType.LT) {
                    // The tag is the sport id that onCreateSportsList stored on each icon.
                    int id = (int)view.getTag(R.string.OBJECT_TAG);
                    if (id == SportInfo.STREAM)
                        return;
                }

                ((ImageView)view).setColorFilter(inactiveColor);
            }

            public void enable(View view, int index) {
                if(BuildConfig.type != AppType.LT) {
                    int id = (int) view.getTag(R.string.OBJECT_TAG);
                    if (id == SportInfo.STREAM)
                        return;
                }
                ((ImageView) view).setColorFilter(activeColor);
            }
        });

        return v;
    }

    /**
     * Sets the icon image and click handling for one tab. A tap loads the sport only when
     * setActive reports true for that index.
     */
    ImageView createSportIcon(final int id, final int resId, ImageView imageView, final LiveBettingSportTabs sportItems, final int index) {
        imageView.setImageDrawable(getResources().getDrawable(resId));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sportItems.setActive(index)) {
                    loadSport(id);
                }
            }
        });
        return imageView;
    }

    void onCreateSportsList(List<Sport> array) {
        View root2 = getView();
        if(root2 == null)
            return;

        Activity act = getActivity();
        if(act == null)
            return;
        try {
            LiveBettingSportTabs sportItems = (LiveBettingSportTabs)root2.findViewById(R.id.sport_items);
            // The tabs are rebuilt from scratch on every sports update, and only the first four
            // sports get an icon.
            sportItems.removeAllViews();
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            int activeIndex = -1;
            for(int i = 0; i < array.size(); i++) {
                if(i >= 4)
                    break;
                final Sport sport = array.get(i);
                ImageView imageView = (ImageView)inflater.inflate(R.layout.live_betting_sport_icon_simple, sportItems, false);

                final int id = sport.id;

                imageView.setTag(R.string.OBJECT_TAG, id);

                createSportIcon(id, Utils.getLargeIconId(sport.id, getActivity()), imageView, sportItems, i);

                sportItems.addView(imageView);

                // Remembers which icon matches the current selection so it can be activated once
                // every icon has been added.
                if(currentSelected == id) {
                    activeIndex = i;
                }
            }
            if(activeIndex != -1) {
                sportItems.setActive(activeIndex, true);
            }
            View progressBar = root2.findViewById(R.id.progressBar);
            // The progress bar is hidden only after the tabs have been built successfully.
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            // A failure is printed and swallowed, which leaves the tab row as far as it got.
            e.printStackTrace();
        }
    }

    public void createAdapterForSport(int id) {
        View root2 = getView();
        if(root2 == null)
            return;

        try {
            // The sport is looked up among upcoming sports; when it is missing the method only
            // logs and the list keeps its old content.
            Sport sport = eventsManager.getUpcomingSport(id);

            if (sport != null) {
                ArrayList<Object> array = sport.createUpcomingArray();
                // Looks for the header of the tournament passed in the arguments. Example: in
                // [Tournament 12, event, event, Tournament 40] with tournamentIdParam 40,
                // top_index becomes 3 and the parameter is reset to -1, so later refreshes do not
                // scroll there again.
                for(int i = 0; i < array.size(); i++) {
                    Object obj = array.get(i);
                    if(obj instanceof Tournament) {
                        if(((Tournament) obj).id == tournamentIdParam) {
                            top_index = i;
                            top = 0;
                            tournamentIdParam = -1;
                            break;
                        }
                    }
                }
                if(adapter == null) {
                    adapter = new LiveEventsItemAdapter(this, this, getActivity(), array, eventsManager.getServerTime());
                } else {
                    adapter.setArray(array);
                }
                RecyclerView recyclerView = (RecyclerView) root2.findViewById(R.id.items);
                // setAdapter runs every time, even for the reused adapter, so the list rebinds to
                // the new array.
                recyclerView.setAdapter(adapter);

                // The selection is taken from the sport that was found, and the tab whose tag
                // matches it is activated without firing a load.
                currentSelected = sport.id;
                LiveBettingSportTabs sportItems = (LiveBettingSportTabs)root2.findViewById(R.id.sport_items);
                for(int i = 0; i < sportItems.getChildCount(); i++) {
                    View v = sportItems.getChildAt(i);
                    int s = (int)v.getTag(R.string.OBJECT_TAG);
                    if(s == currentSelected) {
                        sportItems.setActive(i, true);
                        break;
                    }
                }
            } else {
                Log.v(LOG_TAG, "createAdapterForSport sport null id " + id);
            }
            // The pending scroll from saved state or from the tournament lookup is applied only
            // when a sport was built, and then cleared. A header at index 0 with offset 0 needs no
            // scroll and is skipped.
            if (sport != null && (top != 0 || top_index != 0)) {
                RecyclerView list = (RecyclerView) root2.findViewById(R.id.items);
                ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(top_index, top);
                top = 0;
                top_index = 0;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void loadSport(int id) {
        // The selection is recorded before building, so it is kept even when the sport is not
        // found.
        currentSelected = id;
        createAdapterForSport(id);
    }

    public void updateSport(int id) {
        View root = getView();
        if(getActivity() != null && root == null)
            return;
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The sport is saved before the view check, so it survives even when no view exists.
        savedInstanceState.putInt(PARAM_SPORT, currentSelected);
        View root = getView();
        if(root == null)
            return;
        RecyclerView lv = (RecyclerView)root.findViewById(R.id.items);
        if(lv != null) {
            LinearLayoutManager mLayoutManager = (LinearLayoutManager) lv.getLayoutManager();
            if(mLayoutManager != null) {
                // Save list state
                int index = mLayoutManager.findFirstVisibleItemPosition();
                View v = mLayoutManager.findViewByPosition(index);
                int top = (v == null) ? 0 : v.getTop();

                savedInstanceState.putInt("top", top);
                savedInstanceState.putInt("top_index", index);
            }
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the sport and scroll offsets written by onSaveInstanceState.
            currentSelected = savedInstanceState.getInt(PARAM_SPORT);
            top = savedInstanceState.getInt("top", 0);
            top_index = savedInstanceState.getInt("top_index", 0);
        }

        // Refreshes the slides once the activity exists, before the superclass call.
        if(slides != null)
            slides.update();

        super.onActivityCreated(savedInstanceState);
    }

    public void openEvent(EventBundle bundle) {
        listener.onOpenLiveEvent(bundle);
    }

    /**
     * Must be implemented by the host activity; it handles the right-arrow tap and opened events.
     */
    public interface Listener {
        void onOpenLiveBettingRightArrow();
        void onOpenLiveEvent(EventBundle bundle);
    }

    public void onLiveSports(EventsManager manager) {
        // The tabs are built first so that createAdapterForSport can find the icon to activate for
        // the selected sport.
        onCreateSportsList(manager.getUpcomingSportsArray());
        createAdapterForSport(currentSelected);
    }

    public void onUpdateEventsStarted(EventsManager manager) {
        showProgressBar();
    }

    public void onUpdateEventsFinished(EventsManager manager) {
        hideProgressBar();
    }
}
