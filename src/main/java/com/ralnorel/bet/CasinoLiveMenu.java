/*
 * Shows the live casino categories of the shared CasinoLive model as a list under a header. On
 * tablets the header is a path bar whose arrow or body calls onLeftArrow; on phones it is a static
 * layout. The inner ItemAdapter listens to the model, takes the model's new category list whenever
 * it changes, and highlights the row whose id matches the model's current category id. A row tap
 * sets that category on the model and then notifies the host. The host activity must implement
 * Listener, and scroll position is saved in onSaveInstanceState and restored in onActivityCreated.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CasinoLiveMenu extends BaseFragment implements CasinoLive.Listener {
    private static final String LOG_TAG = CasinoLiveMenu.class.getSimpleName();


    private CasinoLive m_Casino;

    /**
     * Set in myAttach from the host activity, which must implement Listener; any other host makes
     * attaching fail with a ClassCastException.
     */
    private Listener listener;

    @Override
    public void myAttach(Activity activity) {
        super.myAttach(activity);

        try {listener = (Listener) activity;}
        catch (ClassCastException e) {throw new ClassCastException(activity.toString() + " must implement OptionsMenuListener");}
    }

    public CasinoLiveMenu() {
    }

    /**
     * Refreshes the list on each show, so the highlighted row matches the category the model
     * currently holds.
     */
    public void show(Main main) {
        super.show(main);

        View view = getView();
        if(view==null) return;

        ListView listView = (ListView) view.findViewById(R.id.listView);
        if(listView!=null) {
            Utils.updateListView(listView);

            // The header view wraps the adapter.
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            // Without unwrapping, the direct cast to ItemAdapter would throw a ClassCastException
            // once a header is present.
            ItemAdapter adp = (ItemAdapter) adapter;
            if (adp != null) adp.notifyDataSetChanged();
        }
    }

    public void hide(Main main) {
        super.hide(main);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be Main; the category list and its selection come from this shared model.
        m_Casino = ((Main)getActivity()).getCasinoLive();

        View branch = inflater.inflate(R.layout.sportsbook, container, false);

        ListView listView = (ListView) branch.findViewById(R.id.listView);

        if(Constants.TABLET) {
            View header = inflater.inflate(R.layout.header_path_image, listView, false);
            ImageView icon = (ImageView) header.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.live_casino_icon);

            TextView text = (TextView) header.findViewById(R.id.text);
            text.setText(getTransilations().get(getString(R.string.live_casino)));

            // LT builds use a plain background color; other builds use a fill with a bottom line
            // in the same color.
            if(BuildConfig.type == AppType.LT)
                header.setBackgroundResource(R.color.tablet_path_back);
            else
                header.setBackgroundDrawable(createFillLineBottom(getResources().getColor(R.color.tablet_path_back)));

            getLanguageManager().updateTransilations(header);
            getFontManager().updateFonts(header);

            View leftArrow = header.findViewById(R.id.leftArrow);
            leftArrow.setClickable(true);
            // Both the arrow and the whole header lead back through onLeftArrow.
            leftArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onLeftArrow();
                }
            });

            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onLeftArrow();
                }
            });


            // The header is added before setAdapter, an order that older Android versions require.
            listView.addHeaderView(header);
        }
        else {
            View header = inflater.inflate(R.layout.casino_live_menu_header, listView, false);
            listView.addHeaderView(header);
        }


        Utils.updateListView(listView);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // The adapter is registered on the model, so it takes the model's newer category list when
        // the data changes.
        ItemAdapter adp = new ItemAdapter(getActivity(), m_Casino.categories);
        m_Casino.addListener(adp);
        listView.setAdapter(adp);
        listView.setItemChecked(0, true);

        return branch;
    }

    /**
     * Saves the first visible row and the pixel offset of its top. Example: with row 3 first and
     * 20 pixels scrolled off, it stores index 3 and top -20, which setSelectionFromTop restores.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        View view = getView();
        if(view==null) return;

        ListView listView = (ListView) view.findViewById(R.id.listView);
        if(listView!=null) {
            int index = listView.getFirstVisiblePosition();
            View firstChild = listView.getChildAt(0);
            int top = (firstChild == null) ? 0 : firstChild.getTop();

            state.putInt("top", top);
            state.putInt("top_index", index);
        }
    }

    int top = 0;
    int top_index = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The scroll position is restored before the base class runs and before the update
        // request. getView() is available here because onCreateView has already returned the view.
        if(savedInstanceState!=null){
            top = savedInstanceState.getInt("top", 0);
            top_index = savedInstanceState.getInt("top_index", 0);
            ((ListView) getView().findViewById(R.id.listView)).setSelectionFromTop(top_index, top);
        }

        super.onActivityCreated(savedInstanceState);

        m_Casino.addListener(this);
        // Triggers the model refresh whose start and finish callbacks drive the progress bar
        // below.
        m_Casino.update();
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
    public void changed(CasinoLive casinoLive) {
    }

    @Override
    public void selected(CasinoLive casinoLive) {
    }

    /**
     * Renders one row per category and tracks the selected category through the shared model
     * rather than holding its own selection.
     */
    private class ItemAdapter extends BaseAdapter implements CasinoLive.Listener {
        private ArrayList<CasinoLive.Category> objects;

        public ItemAdapter(Context context, ArrayList<CasinoLive.Category> objects) {
            // Both background drawables are built once per adapter and shared by all rows.
            inactive = createFillLineBottom(getResources().getColor(R.color.normal_back));
            active = createFillLineBottom(getResources().getColor(R.color.active_back));

            // The new empty list is replaced at once, so the adapter holds the list it was given.
            this.objects = new ArrayList<>();
            this.objects = objects;
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public Object getItem(int position) {
            return objects.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        Drawable inactive;
        Drawable active;
        @Override
        public View getView(final int position, View inv, ViewGroup parent) {
            View view = inv;

            // Only one row layout exists, so any recycled view can be reused as is.
            if(view==null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.live_beting_menu_item, parent, false);
                getFontManager().updateFonts(view);
            }


            final CasinoLive.Category category = objects.get(position);
            final String id = category.getId();

            IconView icon = (IconView) view.findViewById(R.id.icon);
            String iconUrl = category.getIconImage();

            if(iconUrl!=null && !iconUrl.isEmpty()) {
                icon.setVisibility(View.VISIBLE);
                Picasso.get().load(iconUrl).noFade().fit().into(icon);
            }
            else {
                // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned
                // whether or not a row has an icon.
                icon.setVisibility(View.INVISIBLE);
            }

            TextView text = (TextView) view.findViewById(R.id.text);


            text.setText(category.getName());


            text.setFocusable(false);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The model is updated before the host is told and before the list is
                    // invalidated, so the rebind highlights the newly chosen id.
                    m_Casino.setCategory(id);
                    listener.onOpenLiveCasinoCategory(id);

                    notifyDataSetInvalidated();
                }
            });

            icon.setColor(R.color.normal_text, R.color.active_text);

            TextView arrow = (TextView) view.findViewById(R.id.arrow);

            // The comparison ignores case. Both branches set the text, arrow and icon colors and
            // the background, so a recycled row never keeps a stale highlight.
            if (id.equalsIgnoreCase(m_Casino.categoryId())) {
                final int color = getResources().getColor(R.color.active_text);
                text.setTextColor(color);
                arrow.setTextColor(color);
                icon.setColorFilter(color);
                view.setBackgroundDrawable(active);
            }
            else {
                final int color = getResources().getColor(R.color.normal_text);
                text.setTextColor(color);
                arrow.setTextColor(color);
                icon.setColorFilter(color);
                view.setBackgroundDrawable(inactive);
            }

            return view;
        }

        @Override
        public void changed(CasinoLive casinoLive) {
            // Takes the model's current list and redraws, so rows follow each data change.
            objects = casinoLive.categories;
            notifyDataSetChanged();
        }

        @Override
        public void selected(CasinoLive casinoLive) {
        }

        @Override
        public void updateStarted(CasinoLive casinoLive) {
        }

        @Override
        public void updateFinished(CasinoLive casinoLive) {
        }
    }


    /**
     * Must be implemented by the host activity: it opens a chosen category and handles the tablet
     * header's back arrow.
     */
    public interface Listener {
        void onOpenLiveCasinoCategory(String categoryId);
        void onLeftArrow();
    }

}
