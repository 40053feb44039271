/*
 * A fragment that lists live sports as a vertical menu and tells the host activity, through
 * Listener.onOpenLiveSport, which sport the user picked. The sport list comes from EventsManager
 * onLiveSports callbacks. Registration happens in onResume and is removed in hide rather than in
 * onPause. Each list gets an "all sports" row first and a live TV row last while a stream has
 * started. currentSelected drives row highlighting and, together with the scroll position, is
 * saved and restored across recreation; on tablets a header row offers a left arrow.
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

import com.ralnorel.bet.event.Sport;

import java.util.ArrayList;
import java.util.List;

public class LiveBettingMenu extends BaseFragment  implements EventsManager.Listener{
    private static final String LOG_TAG = LiveBettingMenu.class.getSimpleName();
    /**
     * 0 means all sports, SportInfo.STREAM means live TV, and any other value is a sport id.
     */
    int currentSelected = 0;
    int top = 0;
    int top_index = 0;
    private boolean visible = false;
    private Listener listener;

    @Override
    public void myAttach(Activity activity){
        super.myAttach(activity);
        try {
            // If the host activity does not implement Listener, the cast fails and is rethrown
            // with a message naming the activity.
            listener = (Listener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OptionsMenuListener");
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Refreshes the list through Utils.updateListView and re-binds the existing rows; it does
     * nothing when there is no view or no list.
     */
    public void show(Main activity) {
        visible = true;
        View view=getView();
        if(null==view) {
            return;
        }

        ListView lv = ((ListView)view.findViewById(R.id.listView));
        if (null == lv) {
            return;
        }
        Utils.updateListView(lv);
        ItemAdapter adapter = getAdapter(lv);
        if(null != adapter) {
            adapter.notifyDataSetChanged();
        }


    }

    public void hide(Main activity) {
        visible = false;
        // The listener is removed here, not in onPause, and it is added again on the next
        // onResume.
        getEventsManager().removeListener(this);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();
        if (null != b) {
            // The argument is applied only when its key is present. Saved state read in
            // onActivityCreated, which runs after this method, replaces it.
            if (b.containsKey(LiveBetting.PARAM_SPORT)) {
                currentSelected = b.getInt(LiveBetting.PARAM_SPORT);
            }
        }

        View view = inflater.inflate(R.layout.sportsbook, container, false);

        ListView lv = (ListView) view.findViewById(R.id.listView);
        // Both the left arrow and the whole header call onLeftArrow. Because the header is added
        // with addHeaderView, the list's adapter is wrapped, which getAdapter has to undo.
        if (Constants.TABLET) {
            View head = inflater.inflate(R.layout.header_path, lv, false);
            TextView icon = ((TextView) head.findViewById(R.id.icon));
            TextView text = ((TextView) head.findViewById(R.id.text));
            icon.setText(R.string.icon_live_betting);
            text.setText(R.string.live_betting);
            if(BuildConfig.type == AppType.LT) {
                head.setBackgroundResource(R.color.tablet_path_back);
            }else{
                head.setBackgroundDrawable(createFillLineBottom(getResources().getColor(R.color.tablet_path_back)));
            }
            getLanguageManager().updateTransilations(head);
            getFontManager().updateFonts(head);
            View left=head.findViewById(R.id.leftArrow);
            left.setClickable(true);
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLeftArrow();
                }
            });
            {
                head.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        listener.onLeftArrow();
                    }
                });
            }
            lv.addHeaderView(head);
        }

        return view;
    }

    /**
     * Checks currentSelected against the incoming sports before the extra rows are added. 0 is
     * always accepted, and STREAM is accepted only while a stream has started. Otherwise the
     * selection falls back to 0 and the host is told to open sport 0. For example, currentSelected
     * 7 with sports [3, 5] and no stream gives rows [All, 3, 5] and a call to onOpenLiveSport(0).
     */
    void onCreateSportsList(List<Sport> sports) {
        View ret = getView();
        if (null == ret) {
            return;
        }
        boolean hasSelected = false;
        for (Sport sports1 : sports) {
            if (sports1.id == currentSelected) {
                hasSelected = true;
            }
        }

        // "all sports" is always available; live TV only while a stream is started
        if(0 == currentSelected || (SportInfo.STREAM == currentSelected && getEventsManager().hasAnyWithStreamStarted()))
            hasSelected = true;

        if(!hasSelected)
            currentSelected = 0 ;
        try {
            Sport s = new Sport();
            s.id = 0;
            s.name = getLanguageManager().getTranslations().get(getString(R.string.all_sports));

            // The insertions change the list that was passed in, which onLiveSports makes as a
            // fresh copy.
            sports.add(0, s);

            if(getEventsManager().hasAnyWithStreamStarted()){
                s = new Sport();
                s.id = SportInfo.STREAM;
                s.name = SportInfo.live_tv_tab();
                sports.add(s);
            }

            ListView ItemList = (ListView) ret.findViewById(R.id.listView);
            Utils.updateListView(ItemList);
            ItemList.setDivider(null);
            ItemList.setDividerHeight(0);


            // An existing adapter is reused. The saved scroll position is applied only when the
            // adapter is first created, then cleared.
            ItemAdapter adapter = getAdapter(ItemList);
            if(adapter != null){
                adapter.setArray(sports);
                adapter.notifyDataSetChanged();
            }else {
                ItemList.setAdapter(new ItemAdapter(getActivity(), sports));
                ItemList.setSelectionFromTop(top_index, top);
                top = 0;
                top_index = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs outside the try, so the host is told about the fallback even when building the
        // list failed.
        if (!hasSelected) {
            listener.onOpenLiveSport(0);
        }

    }



    /**
     * Returns null for a null list. A header view makes the ListView wrap its adapter in a
     * HeaderViewListAdapter, so the inner adapter is unwrapped first; any adapter that is not an
     * ItemAdapter makes the cast throw.
     */
    ItemAdapter getAdapter(ListView listView){
        if(null == listView)
            return null;
        ListAdapter ret = listView.getAdapter();

        // unwrap the adapter when a header view has been added
        if(ret instanceof HeaderViewListAdapter){
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)ret;
                return (ItemAdapter) headerAdapter.getWrappedAdapter();
        }

        return (ItemAdapter)ret;
    }




    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LiveBetting.PARAM_SPORT, currentSelected);
        View view = getView();
        if (null == view) {
            return;
        }

        ListView listView = (ListView) view.findViewById(R.id.listView);
        if (listView != null) {
            // The first visible position and child 0's top offset are saved; an empty list saves
            // an offset of 0. They are passed back to setSelectionFromTop when a new adapter is
            // built.
            int index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();
            outState.putInt("top", top);
            outState.putInt("top_index", index);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            currentSelected = savedInstanceState.getInt(LiveBetting.PARAM_SPORT);
            top = savedInstanceState.getInt("top", 0);
            top_index = savedInstanceState.getInt("top_index", 0);
        }


        super.onActivityCreated(savedInstanceState);
    }
    public void onResume() {
        super.onResume();

        // Callbacks start only after the fragment resumes.
        getEventsManager().addListener(this);
    }

    public void onPause(){
        super.onPause();
    }

    @Override
    public void onLiveSports(EventsManager eventsManager) {
        // The sorted array is copied so that onCreateSportsList can insert its extra rows without
        // changing the array held by the events manager.
        onCreateSportsList(new ArrayList<>(eventsManager.getSortedSportsArray()));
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
     * The adapter keeps its own list and overrides getCount so that setArray can swap the data.
     * getView reads from this list, not from ArrayAdapter's internal copy. The two row backgrounds
     * are built once per adapter.
     */
    private class ItemAdapter extends ArrayAdapter<Sport> {
        private List<Sport> objects;
        Drawable inactive;
        Drawable active;
        public ItemAdapter(Context context, List<Sport> objects) {
            super(context, R.layout.live_beting_menu_item, objects);
            inactive = createFillLineBottom(getResources().getColor(R.color.normal_back));
            active = createFillLineBottom(getResources().getColor(R.color.active_back));
            this.objects = objects;
        }

        void setArray(List<Sport> array){
            objects = array;

        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret;
            // Recycled rows are reused as they are; fonts are applied only to newly inflated rows.
            if (null != convertView) {
                ret = convertView;
            } else {
                ret = (LayoutInflater.from(getContext())).inflate(R.layout.live_beting_menu_item, parent, false);
                getFontManager().updateFonts(ret);
            }
            final Sport sp = objects.get(position);
            final int id = sp.id;

            IconView icon = (IconView) ret.findViewById(R.id.icon);
            // The "all sports" row (id 0) uses its own drawable instead of a sport icon.
            if(id==0) {
                icon.setImageResource(R.drawable.all);
            }
            else {
                icon.setImageResource(Utils.getLargeIconId(sp.id,getActivity()));
            }
            TextView text=(TextView)ret.findViewById(R.id.text);

            text.setText(sp.name);
            text.setFocusable(false);
            // A click records the selection and tells the host. notifyDataSetChanged is posted so
            // the highlight is redrawn after the click has been handled.
            ret.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentSelected = id;
                    listener.onOpenLiveSport(id);
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            });

            // the live TV icon keeps its own colours
            if(BuildConfig.type == AppType.LT || id != SportInfo.STREAM)
                icon.setColor(R.color.normal_text, R.color.active_text);
            TextView arrow = (TextView) ret.findViewById(R.id.arrow);
            // The selected row gets the active text colour and background; all other rows get the
            // normal ones.
            if (currentSelected == id) {
                if(BuildConfig.type == AppType.LT || id != SportInfo.STREAM)
                    icon.down();

                int color = getResources().getColor(R.color.active_text);
                text.setTextColor(color);
                arrow.setTextColor(color);
                ret.setBackgroundDrawable(active);


            } else {
                int color = getResources().getColor(R.color.normal_text);
                text.setTextColor(color);
                arrow.setTextColor(color);
                ret.setBackgroundDrawable(inactive);
                if(BuildConfig.type == AppType.LT || id != SportInfo.STREAM)
                    icon.up();



            }

            return ret;
        }
    }


    public static interface Listener {

        public void onLeftArrow();

        public void onOpenLiveSport(int sport);




    }
}
