/*
 * Shows the casino categories as a list with the chosen row highlighted, and reports taps to the
 * hosting activity through Listener. onCreateView takes the Casino object from the Main activity
 * and, on tablets, adds a header row whose arrow and body both call onLeftArrow. onActivityCreated
 * restores the selection and scroll offset, registers this fragment with Casino and requests an
 * update. The Casino callbacks show and hide the progress bar, and changed rebuilds the adapter
 * from getCategoriesWithGames. The saved scroll offset is applied only once, on the first rebuild
 * after restoring.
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
import android.widget.ListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CasinoMenu extends BaseFragment implements Casino.Listener {
    public static final String CATEGORY_ID_PARAM = "CATEGORY_ID_PARAM";
    private static final String LOG_TAG = CasinoMenu.class.getSimpleName();
    /**
     * Holds a row position in the adapter, not a category id, although it is saved under
     * CATEGORY_ID_PARAM; getView compares it with each row's position to choose the highlight.
     */
    int currentSelected = 0;
    /**
     * Pixel offset and index of the first visible row, read back from saved state; changed applies
     * them once and then resets both to 0, so later refreshes open at the top.
     */
    int top = 0;
    int top_index = 0;
    private Casino m_Casino;
    private Listener listener;

    @Override
    public void myAttach(Activity activity) {
        super.myAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OptionsMenuListener");
        }
    }


    @Override
    public void show(Main main) {
        super.show(main);

        View view = getView();
        if (view == null) return;

        ListView listView = view.findViewById(R.id.listView);
        if (listView == null) return;

        Utils.updateListView(listView);

        // The header view wraps the adapter.
        ListAdapter adapter = listView.getAdapter();
        // On tablets addHeaderView makes the ListView wrap the adapter in a HeaderViewListAdapter,
        // so it is unwrapped here; casting the wrapper to ItemAdapter would throw
        // ClassCastException.
        if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        ItemAdapter itemAdapter = (ItemAdapter) adapter;
        // The adapter stays null until changed has installed one, for example when show runs
        // before the first data arrives.
        if (itemAdapter == null) return;

        itemAdapter.notifyDataSetChanged();
    }

    @Override
    public void hide(Main main) {
        super.hide(main);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast assumes the host is Main. m_Casino is set here because onActivityCreated, which
        // runs later in the fragment lifecycle, needs it to register.
        m_Casino = ((Main) getActivity()).getCasino();

        final View view = inflater.inflate(R.layout.sportsbook, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listView);

        if (Constants.TABLET) {
            // Tablet layout: a path header above the list
            View addView = inflater.inflate(R.layout.header_path, listView, false);

            TextView icon = (TextView) addView.findViewById(R.id.icon);
            icon.setText(R.string.icon_casino);

            TextView text = (TextView) addView.findViewById(R.id.text);
            text.setText(getTransilations().get(getString(R.string.casino)));

            // LT builds get a flat background colour; other builds get the same colour drawn by
            // createFillLineBottom, as the list rows are.
            if (BuildConfig.type == AppType.LT) {
                addView.setBackgroundResource(R.color.tablet_path_back);
            } else {
                addView.setBackgroundDrawable(createFillLineBottom(getResources().getColor(R.color.tablet_path_back)));
            }

            LanguageManager languageManager = getLanguageManager();
            languageManager.updateTransilations(addView);

            FontManager fontManager = getFontManager();
            fontManager.updateFonts(addView);

            // Both the left arrow and the whole header go back.
            View view1 = addView.findViewById(R.id.leftArrow);
            view1.setClickable(true);
            view1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLeftArrow();
                }
            });
            addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLeftArrow();
                }
            });

            // The header is added here, before changed calls setAdapter, because older ListView
            // versions accept headers only before an adapter is set.
            listView.addHeaderView(addView);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CATEGORY_ID_PARAM, currentSelected);

        View view = getView();
        if (view == null) return;

        ListView listView = (ListView) view.findViewById(R.id.listView);
        if (listView != null) {
            // Index plus pixel top of the first visible child is what setSelectionFromTop needs.
            // For example, row 5 scrolled 30 px off the top saves top_index 5 and top -30.
            int top_index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();

            outState.putInt("top", top);
            outState.putInt("top_index", top_index);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Values are read only when the fragment is recreated; otherwise the fields keep their
        // defaults of 0.
        if (savedInstanceState != null) {
            currentSelected = savedInstanceState.getInt(CATEGORY_ID_PARAM);

            top = savedInstanceState.getInt("top", 0);
            top_index = savedInstanceState.getInt("top_index", 0);
        }
        super.onActivityCreated(savedInstanceState);

        showProgressBar();

        m_Casino.addListener(this);
        m_Casino.update();
    }

    @Override
    public void onLanguageChanged(Language lOld, Language lNew) {
        super.onLanguageChanged(lOld, lNew);

        View view = getView();
        // Without a view there is no list to refill, so no update is requested.
        if (view == null) {
            return;
        }

        showProgressBar();
        m_Casino.update();
    }

    @Override
    public void startedUpdate(Casino casino) {
        showProgressBar();
    }

    @Override
    public void finishedUpdate(Casino casino) {
        hideProgressBar();
    }

    @Override
    public void changed(Casino casino) {

        View view = getView();
        if (view == null) {
            return;
        }

        hideProgressBar();

        try {
            // The category list is fetched before the list view is touched, so an exception here
            // leaves the old list in place.
            ArrayList<Casino.Category> categories = m_Casino.getCategoriesWithGames();

            ListView listView = (ListView) view.findViewById(R.id.listView);
            Utils.updateListView(listView);

            listView.setDivider(null);
            listView.setDividerHeight(0);

            // A new adapter is built on every change. currentSelected survives because it is a
            // fragment field, not adapter state.
            ItemAdapter itemAdapter = new ItemAdapter(getActivity(), categories);
            listView.setAdapter(itemAdapter);
            // Restores the position saved before recreation, for example setSelectionFromTop(5,
            // -30). Clearing both values means the next data change starts at the first row.
            listView.setSelectionFromTop(top_index, top);
            top = 0;
            top_index = 0;

            view.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface Listener {
        void onOpenCasinoCategory(int categoryID);

        void onLeftArrow();
    }

    /**
     * Keeps its own list reference, which getCount and getView read. setArray swaps that list
     * without notifying the ListView.
     */
    private class ItemAdapter extends ArrayAdapter<Casino.Category> {
        private List<Casino.Category> objects;
        Drawable inactive;
        Drawable active;

        public ItemAdapter(Context context, List<Casino.Category> objects) {
            super(context, R.layout.live_beting_menu_item, objects);
            // Both backgrounds are made once per adapter and shared by every row.
            inactive = createFillLineBottom(getResources().getColor(R.color.normal_back));
            active = createFillLineBottom(getResources().getColor(R.color.active_back));

            this.objects = objects;
        }

        void setArray(List<Casino.Category> items) {
            objects = items;
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when there is no recycled view, and fonts are applied only to
            // new rows.
            if (convertView == null) {
                LayoutInflater vi =
                        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.live_beting_menu_item, parent, false);

                getFontManager().updateFonts(convertView);
            }

            final Casino.Category item = objects.get(position);

            IconView icon = (IconView) convertView.findViewById(R.id.icon);


            final int id = item.getId();

            String icon_url = item.getIcon();
            // An empty URL makes the icon INVISIBLE rather than GONE, so titles stay aligned.
            // Recycled rows are set back to VISIBLE in the other branch.
            if (icon_url.isEmpty()) {
                icon.setVisibility(View.INVISIBLE);
            } else {
                icon.setVisibility(View.VISIBLE);
                Picasso.get()
                        .load(icon_url)
                        .noFade()
                        .fit()
                        .into(icon)

                ;
            }

            TextView text = (TextView) convertView.findViewById(R.id.text);
            text.setText(item.getTitle());
            text.setFocusable(false);
            // The listener is attached on every bind because a recycled view would otherwise keep
            // the previous row's id and position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOpenCasinoCategory(id);

                    currentSelected = position;
                    // Invalidating makes every visible row rebind, which clears the old highlight
                    // and draws the new one.
                    notifyDataSetInvalidated();
                }
            });


            TextView arrow = (TextView) convertView.findViewById(R.id.arrow);


            icon.setColor(R.color.normal_text, R.color.active_text);

            // Both branches set every colour and the background, because a recycled row keeps
            // whatever the previous row had.
            if (currentSelected == position) {
                int color = getResources().getColor(R.color.active_text);

                text.setTextColor(color);
                arrow.setTextColor(color);
                icon.setColorFilter(color);

                convertView.setBackgroundDrawable(active);
            } else {
                int color = getResources().getColor(R.color.normal_text);
                text.setTextColor(color);
                arrow.setTextColor(color);
                icon.setColorFilter(color);

                convertView.setBackgroundDrawable(inactive);
            }

            return convertView;
        }

    }

}
