/*
 * Shows the casino lobby: a list of game categories, each row drawing a grid of its games, fed by
 * the shared Casino object taken from the Main activity. onCreateView must run first because it
 * sets m_Casino, which onActivityCreated then uses to register this fragment and start an update.
 * Each changed() callback rebuilds the ItemAdapter and reloads the banner slides, as a list header
 * on tablets or in a separate container on phones. It then restores any saved scroll position.
 * Game, category and arrow actions go to the host activity through Listener, and tablets use a
 * stretchable footer so the last row can reach the top.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Casino.Listener to react to data loads and ListViewMagicHeader.Listener to get scroll
 * progress from the phone header.
 */
public class CasinoGames extends SlidesFragment implements Casino.Listener, ListViewMagicHeader.Listener {
    private static final String LOG_TAG = CasinoGames.class.getSimpleName();
    /**
     * The same key carries a category id in fragment arguments (read by updateFromArguments) but a
     * list position in saved state (written from currentSelected).
     */
    public final static String CATEGORY_ID_PARAM = "CATEGORY_ID_PARAM";

    private ListViewMagicHeader m_listViewMagicHeader;
    private Listener listener;
    private Casino m_Casino;
    /**
     * Holds a list position, not a category id; it is set from getCategoryPosition or from a row
     * click and starts at 0.
     */
    int currentSelected = 0;
    private boolean visible = false;

    /**
     * Implemented by the host activity; myAttach casts the activity to it, so every click handler
     * below can call listener without a null check once attached.
     */
    public interface Listener {
        void onOpenCasinoGame(String gameId);
        void onOpenCasinoCategory(int categoryId);
        void onCasinoLeftArrow();
    }

    @Override
    public void myAttach(Activity activity)
    {
        super.myAttach(activity);

        // A host that does not implement Listener fails here at attach time with its own name in
        // the message, rather than later on the first click.
        try {
            listener = (Listener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OptionsMenuListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // An update may still be running when the fragment resumes, so the progress bar is shown
        // again; finishedUpdate or changed hides it.
        if(m_Casino.updating)
            showProgressBar();

        // Posting defers the re-layout to the view's message queue, so it runs after the resume
        // work on the current turn has finished.
        final View view = getView();
        if(view!=null)
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.requestLayout();
                }
            });
    }

    @Override
    public void show(Main activity) {
        visible = true;

        activity.hideNavigationBack();

        View view = getView();

        if(view==null) return;

        // Refreshes the list and notifies the adapter so rows are rebuilt when this slide comes
        // into view; getAdapter unwraps the header wrapper ListView adds.
        ListView listView = (ListView)view.findViewById(R.id.listView);
        if(listView!=null) {
            Utils.updateListView(listView);
            ItemAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        super.show(activity);
    }

    @Override
    public void onLanguageChanged(final Language oldLanguage, final Language newLanguage) {
        super.onLanguageChanged(oldLanguage, newLanguage);

        // Without a view the refresh is skipped; onActivityCreated will start its own update when
        // the view exists, and that update's changed() callback redraws titles in the new
        // language.
        if(getView()==null)
            return;

        m_Casino.update();
    }

    @Override
    public void hide(Main activity) {
        visible = false;

        activity.showNavigationBack();

        super.hide(activity);
    }

    /**
     * footer exists only in the tablet layout; ItemAdapter.updateFooter checks it for null, so
     * phones never attach FooterListener. hedearView keeps the tablet slides header so changed()
     * can remove the old one before adding a new one.
     */
    View footer;
    View hedearView;
    FooterListener footerListener = new FooterListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // m_Casino is assigned here, which is why onActivityCreated and onResume can use it
        // without a null check.
        m_Casino = ((Main)getActivity()).getCasino();

        View view = inflater.inflate(R.layout.games_list, container, false);

        if(Constants.TABLET) {
            ListView listView = (ListView) view.findViewById(R.id.listView);
            footer = new View(getActivity());
            // The footer starts at zero height and is not selectable; FooterListener resizes it
            // once the last row is laid out.
            footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
            listView.addFooterView(footer, null, false);
        } else {
            ListView listView = (ListView) view.findViewById(R.id.listView);
            // On phones a placeholder header as tall as the slides keeps the first row below the
            // slide show container; the list, container and placeholder go to ListViewMagicHeader,
            // which reports back through onScrollProgress.
            int slidesHeight = (int)getActivity().getResources().getDimension(R.dimen.game_slides_height);
            View header = inflater.inflate(R.layout.sportsbook_place_holder, listView, false);
            header.setMinimumHeight(slidesHeight);
            listView.addHeaderView(header);
            View headerSlides = view.findViewById(R.id.slideShowContainer);
            int magicHeight = (int) getActivity().getResources().getDimension(R.dimen.sportsbook_slider_small_height);

            // LT builds pass 0 instead of the small slider height.
            if (BuildConfig.type == AppType.LT)
                magicHeight = 0;

            m_listViewMagicHeader = new ListViewMagicHeader(listView, headerSlides, header, magicHeight);
            m_listViewMagicHeader.addListener(CasinoGames.this);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Besides the selection, the scroll state is saved as the first visible index and the
        // pixel top of its child; for example, row 3 first with its top at -40 saves top_index 3
        // and top -40, and changed() later calls setSelectionFromTop(3, -40).
        outState.putInt(CATEGORY_ID_PARAM, currentSelected);

        View view = getView();

        if(view==null) return;

        ListView listView = (ListView)view.findViewById(R.id.listView);
        if(listView!=null) {
            int index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();
            outState.putInt("top", top);
            outState.putInt("top_index", index);
        }
    }

    /**
     * Pending scroll restore values; changed() applies them once and resets both to 0, so later
     * data changes return the list to its start.
     */
    int top = 0;
    int top_index = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if(savedInstanceState!=null) {
            currentSelected = savedInstanceState.getInt(CATEGORY_ID_PARAM);
            top = savedInstanceState.getInt("top", 0);
            top_index = savedInstanceState.getInt("top_index", 0);
        }

        // The listener is registered before update() is called so the startedUpdate, changed and
        // finishedUpdate callbacks of this first load are received.
        showProgressBar();

        m_Casino.addListener(this);
        m_Casino.update();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void startedUpdate(Casino games) {
        showProgressBar();
    }

    @Override
    public void finishedUpdate(Casino games) {
        hideProgressBar();
    }

    /**
     * Called on every data change; with no view there is nothing to rebuild, and the next change
     * after view creation fills the list.
     */
    @Override
    public void changed(Casino games) {
        View view = getView();

        if(view==null) return;

        hideProgressBar();

        try {
            // Only categories go into the list; each category row draws its own games in a grid,
            // so rows map one to one with categories.
            ArrayList<Casino.Category> categories = m_Casino.getCategoriesWithGames();
            ArrayList<Object> objects = new ArrayList<>();

            objects.addAll(categories);

            ListView listView = (ListView)view.findViewById(R.id.listView);

            if (!Constants.TABLET) {
                listView.setSelected(false);
            }

            Utils.updateListView(listView);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            ItemAdapter itemAdapter = new ItemAdapter(getActivity(), objects);

            // The slides header is rebuilt on each change; the old one is removed first so headers
            // do not stack up above the list.
            if (Constants.TABLET) {
                if (hedearView != null)
                    listView.removeHeaderView(hedearView);
                listView.addHeaderView(hedearView = createSlides(games, listView), null, false);
            } else {
                View slides = view.findViewById(R.id.slideShowContainer);
                updateSlides(slides);
            }

            // With a header present ListView wraps this adapter in a HeaderViewListAdapter, which
            // is why getAdapter unwraps it.
            listView.setAdapter(itemAdapter);
            listView.setSelectionFromTop(top_index, top);
            top = 0;
            top_index = 0;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps an adapter position to a child index; for example, with first visible position 5,
     * position 7 gives child 2, and positions off screen give null.
     */
    public static View getChildAtPosition(
            final AdapterView view, final int position
    ) {
        final int index = position - view.getFirstVisiblePosition();
        return index >= 0 && index < view.getChildCount() ? view.getChildAt(
                index
        ) : null;
    }
    ListView getListView(){
        View v = getView();
        if(v==null) return null;
        return (ListView)v.findViewById(R.id.listView);
    }
    

    /**
     * Scrolls in two phases: a smooth scroll to the row, then, once scrolling goes idle, a
     * setSelection so the list ends exactly on that row.
     */
    public static void smoothScrollToPositionFromTop(final AbsListView view, final int position) {
        View child = getChildAtPosition(view, position);
        // There's no need to scroll if child is already at top or view is already scrolled to its end
        if ((child != null) && ((child.getTop() == 0) || ((child.getTop() > 0) && !view.canScrollVertically(1)))) {
            return;
        }

        // setOnScrollListener keeps one listener, so this replaces any earlier one; it clears
        // itself to null when the scroll becomes idle.
        view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    view.setOnScrollListener(null);

                    // The Handler binds to the calling thread's looper, here the UI thread, so the
                    // final setSelection runs after the idle callback returns.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            view.setSelection(position);
                        }
                    });
                }
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) { }
        });

        // The smooth scroll starts on the next message-loop turn, after the scroll listener above
        // is already in place.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                view.smoothScrollToPositionFromTop(position,0);
            }
        });

    }
    

    @Override
    public void updateFromArguments(Bundle arguments) {
        // Arguments without the key leave the selection unchanged; the category id is turned into
        // a position, which is 0 when no adapter is set yet.
        if(!arguments.containsKey(CATEGORY_ID_PARAM)) return;
        int categoryId = arguments.getInt(CATEGORY_ID_PARAM);

        int position = getPosition(categoryId);

        if((currentSelected != position)) {
            currentSelected = position;
            ListView listView = getListView();
            // Only tablets scroll to the chosen category; phones just record the position.
            if(Constants.TABLET) {
                smoothScrollToPositionFromTop(listView, currentSelected);
            }
        }
    }

    ItemAdapter getAdapter(){
        ListView listView = getListView();
        if(listView==null) return null;
        if(listView.getAdapter() instanceof HeaderViewListAdapter ) return (ItemAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
        return (ItemAdapter) listView.getAdapter();
    }

    int getPosition(int categoryId) {
        ItemAdapter adapter = getAdapter();
        if (adapter == null) return 0;
        return adapter.getCategoryPosition(categoryId);
    }

    /**
     * Keeps its own reference to the item list; getCount, getItemViewType and getView read it, so
     * setArray changes what is shown.
     */
    private class ItemAdapter extends ArrayAdapter<Object> {
        /**
         * The view type is also stored on each row under OBJECT_TAG, and getView reuses a recycled
         * row only when that tag matches.
         */
        static final int CATEGORY_ITEM = 0;
        static final int GAME_ITEM = 1;
        static final int ITEM_TYPES_COUNT = 2;
        private List<Object> objects;

        public ItemAdapter(Context context, List<Object> data) {
            super(context, R.layout.live_beting_menu_item, data);

            objects = data;
        }

        @Override
        public int getItemViewType(int position) {
            // Items that are neither Category nor Game fall back to CATEGORY_ITEM.
            Object item = objects.get(position);
            int itemViewType = CATEGORY_ITEM;

            if (item instanceof Casino.Category){
                itemViewType = CATEGORY_ITEM;
            }else if(item instanceof Casino.Game){
                itemViewType = GAME_ITEM;
            }

            return itemViewType;
        }

        /**
         * Returns the index of the matching category, or the index plus one when it is not a top
         * category; for example, a non-top category at index 2 gives 3. An unknown id gives 0.
         */
        int getCategoryPosition(int categoryId){
            int position = 0;
            for(;position<objects.size();position++){
                Object item = objects.get(position);
                if(item instanceof Casino.Category){
                    Casino.Category category = (Casino.Category) item;
                    if(category.getId() == categoryId ) {
                        if(category.isTop()) return position;
                        else return position+1;
                    }
                }
            }

            return 0;
        }

        void setArray(List<Object> objects){
            this.objects = objects;
        }

        @Override
        public int getCount(){
            return objects.size();
        }

        /**
         * Only in the tablet layout: the last row gets FooterListener so the footer can size
         * itself from that row, and rows at other positions drop it because recycled views change
         * position.
         */
        View updateFooter(View view, int itemPosition){
            if(footer != null) {
                if ((itemPosition == getCount()-1) && view != null) {
                    view.addOnLayoutChangeListener(footerListener);
                }else{
                    view.removeOnLayoutChangeListener(footerListener);
                }
            }
            return view;
        }

        /**
         * Builds one game tile; callers inside category rows pass null, so a fresh game_item_small
         * view is inflated each time.
         */
        public View getView(final Casino.Game item, View v, ViewGroup parent) {
            if (v == null || !v.getTag(R.string.OBJECT_TAG).equals(GAME_ITEM)) {
                v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.game_item_small, parent, false);
                getFontManager().updateFonts(v);
                v.setTag(R.string.OBJECT_TAG, GAME_ITEM);
            }

            final URLImage icon = (URLImage) v.findViewById(R.id.icon);
            icon.setImageFromUrl(getApi().getImagePath(item.getIconUrl()));

            ImageView tagImg = (ImageView)v.findViewById(R.id.icon_tag);
            if (tagImg!=null) {
                // The game's tag picks a NEW, HOT or POP badge; any other value hides the badge.
                switch (item.getTag()) {
                    case Casino.Game.NEW:
                        tagImg.setVisibility(View.VISIBLE);
                        tagImg.setImageResource(R.drawable.tag_new);
                        break;

                    case Casino.Game.HOT:
                        tagImg.setVisibility(View.VISIBLE);
                        tagImg.setImageResource(R.drawable.tag_hot);
                        break;

                    case Casino.Game.POP:
                        tagImg.setVisibility(View.VISIBLE);
                        tagImg.setImageResource(R.drawable.tag_pop);
                        break;

                    default:
                        tagImg.setVisibility(View.GONE);
                        break;
                }
            }

            final int id = icon.getId();
            TextView title = (TextView) v.findViewById(R.id.title);

            if (title!=null) {
                title.setText(Html.fromHtml(item.getTitle()));
                title.setFocusable(false);
            }

            // Opening a game passes its slug, not its title, to the host activity.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOpenCasinoGame(item.getSlug());
                }
            });

            return v;
        }
        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            Object item = objects.get(position);

            int item_type = getItemViewType(position);
            if(item_type == CATEGORY_ITEM) {
                if (v == null || !v.getTag(R.string.OBJECT_TAG).equals(item_type)) {
                    v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.game_group_layout, parent, false);

                    if (BuildConfig.type == AppType.LT && v.findViewById(R.id.sep) != null)
                        v.findViewById(R.id.sep).setVisibility(View.GONE);

                    getFontManager().updateFonts(v);
                    v.setTag(R.string.OBJECT_TAG, item_type);
                }
                if (item instanceof Casino.Category) {
                    int iconWidth = getResources().getDimensionPixelSize(R.dimen.game_icon_width);
                    int iconSpace = getResources().getDimensionPixelSize(R.dimen.game_icons_space);

                if (Constants.TABLET) {
                    final Casino.Category category = (Casino.Category) item;
                        PathItem p = (PathItem) v.findViewById(R.id.path);
                        p.removeAllViews();
                        final int id = category.getId();
                        p.addIconTextItem(category.getTitle(), category.getIcon());
                        addLinesToPath(p);

                        // On tablets tapping the row only records it as the current selection.
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                currentSelected = position;
                            }
                        });

                        EventGridView icons = (EventGridView) v.findViewById(R.id.items);
                        icons.setMinHorizontalSpacing(iconSpace);
                        icons.removeAllViews();

                        ArrayList<Casino.Game> games = m_Casino.getGames(category);

                        for (final Casino.Game game : games) {
                            View gameItem = getView(game, null, icons);
                            icons.addView(gameItem);
                        }

                    } else {
                        final Casino.Category category = (Casino.Category) item;

                        View header = v.findViewById(R.id.path);
                        final int id = category.getId();

                        ImageView iconImg = (ImageView) header.findViewById(R.id.icon);

                        String icon = category.getIcon();
                        if (icon.isEmpty()) {
                            iconImg.setVisibility(View.GONE);
                        } else {
                            iconImg.setVisibility(View.VISIBLE);
                            iconImg.setImageDrawable(null);
                            Picasso.get().load(category.getIcon()).noFade().fit().into(iconImg);
                        }

                        View count_cont = header.findViewById(R.id.count_container);

                        TextView text = (TextView) header.findViewById(R.id.text);
                        text.setText(category.getTitle());

                        if (BuildConfig.type == AppType.LT) {
                            iconImg.setColorFilter(getResources().getColor(R.color.casino_text_color));
                        }

                        // For example, a category of 10 games shows 6 tiles plus a show all link
                        // with the count 10; one of 5 games hides the count area.
                        if (category.gamesCount() >= 6) {
                            ((TextView) header.findViewById(R.id.count)).setText("" + category.gamesCount());
                            ((TextView) header.findViewById(R.id.count_text)).setText(R.string.show_all);
                            // Tapping the header opens the full category in the host activity and
                            // redraws the list.
                            header.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onOpenCasinoCategory(id);
                                    currentSelected = position;
                                    notifyDataSetInvalidated();
                                }
                            });
                            count_cont.setVisibility(View.VISIBLE);
                        } else
                            count_cont.setVisibility(View.GONE);


                        FrameScalingAspect itemsScale = null;

                        itemsScale = (FrameScalingAspect) v.findViewById(R.id.itemsScale);
                        EventGridView icons = (EventGridView) v.findViewById(R.id.items);
                        icons.setMaxColumns(3);
                        icons.removeAllViews();

                        Display display = getActivity().getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        int width = size.x;

                        // Asks Casino for at most six games, matching the show all threshold
                        // above.
                        ArrayList<Casino.Game> games = m_Casino.getGames(category, 6);

                        for (final Casino.Game game : games) {
                            View gameItem = getView(game, null, icons);
                            icons.addView(gameItem);
                        }

                        itemsScale.clearScaling();
                    }
                } else {
                    return null;
                }

                getFontManager().updateFonts(v);
                return updateFooter(v, position);
            } else if(item instanceof Casino.Game) {
                return updateFooter(getView((Casino.Game)item, v, parent), position);
            }else{
                return null;
            }
        }

        /**
         * Two view types give ListView separate recycle pools, so category and game rows are not
         * handed to each other.
         */
        @Override
        public int getViewTypeCount() {
            return ITEM_TYPES_COUNT;
        }
    }

    // Stretches the footer so the last item can be scrolled up to the top of the list
    class FooterListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int listHeight = getListView().getHeight();
            int lastViewHeight = bottom - top;
            int footerHeight = listHeight - lastViewHeight;
            if(footer.getLayoutParams().height != footerHeight) {
                footer.getLayoutParams().height = footerHeight;
                footer.requestLayout();
            }
        }
    }

    /**
     * Inflates the tablet slides header against the list, applies fonts, then starts loading its
     * banners.
     */
    View createSlides(Casino casino, ViewGroup container){
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.game_slides, container, false);

        getFontManager().updateFonts(view);

        updateSlides(view);

        return view;
    }


    @Override
    public void onScrollProgress(float progress) {
        View view = getView();
        if(view==null) return;

        View dot = view.findViewById(R.id.indicator);
        dot.setAlpha(progress);
    }


    /**
     * Shows the slide spinner, then fetches banners; a response with a banners array builds a
     * slides adapter on the child fragment manager. The spinner is hidden on success, on a
     * response without banners and on error.
     */
    void updateSlides(final View view){
        final View progressBar = view.findViewById(R.id.slide_progressBar);

        progressBar.setVisibility(View.VISIBLE);

        getApi().getCasinoGamesSlides(new RalnoRelAPI.ResponseFragmentJsonListener(this) {
            @Override
            public void onResponse(JSONObject response) {

                JSONArray _slides = response.optJSONArray("banners");
                
                if(_slides!=null) {
                    CasinoGamesSlidesAdapterNew slidesAdapter = new CasinoGamesSlidesAdapterNew(getChildFragmentManager(),
                            _slides, getApi());

                    // The banner count and the slide container are passed along with the adapter
                    // so the slide view knows how many pages to show and where.
                    getSlides().setAdapter(slidesAdapter, _slides.length(), view);
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onShowError(Response response) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

}
