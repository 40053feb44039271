/*
 * Adapts a mixed list of Casino.Category and Casino.Game objects for a list view, using one row
 * type for each. getView binds category rows itself and passes game rows to the game overload.
 * Each overload reuses a recycled view only when its OBJECT_TAG holds the matching row type;
 * otherwise it inflates a new layout and tags it. Game taps report the game slug, and "show all"
 * taps on category headers report the category id and row position, both through Listener.
 * setArray swaps the list that every method reads.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class CasinoLiveGamesNewAdapter extends ArrayAdapter<Object> {
    FontManager fontManager;

    Listener listener;


    /**
     * Callbacks to the owner: OnListItemClick receives a game's slug, and OnListCategoryClick
     * receives a category id as text plus the adapter position of its row.
     */
    public interface Listener {
        void OnListItemClick(String id);
        void OnListCategoryClick(String id, int position);
    }


    /**
     * Holds the list that getCount, getItemViewType and getView read; setArray replaces it without
     * notifying observers.
     */
    private List<Object> objects;

    public CasinoLiveGamesNewAdapter(Context context, FontManager fontManager, Listener listener, List<Object> objects) {
        super(context, R.layout.live_beting_menu_item, objects);
        this.objects = objects;

        this.fontManager = fontManager;
        this.listener = listener;
    }

    /**
     * The type values stay below ITEM_TYPES_COUNT, as ListView requires of getItemViewType.
     */
    static final int CATEGORY_ITEM = 0;
    static final int GAME_ITEM = 1;
    static final int ITEM_TYPES_COUNT = 2;

    @Override
    public int getItemViewType(int position) {
        Object object = objects.get(position);
        if(object instanceof Casino.Category) {
            return CATEGORY_ITEM;
        }
        else
        if(object instanceof Casino.Game) {
            return GAME_ITEM;
        }
        // Anything that is neither a category nor a game is treated as a category row.
        return CATEGORY_ITEM;
    }

    /**
     * Finds the first category with the given id. It returns that row's index when the category is
     * a top one and the index after it otherwise; if no category matches, it returns 0. Example: a
     * non-top match at index 4 returns 5.
     */
    int getCategoryPosition(int id) {
        int position = 0;
        for (int i = 0; i < objects.size(); i++) {
            Object object = objects.get(i);
            if(object instanceof Casino.Category) {
                Casino.Category category = (Casino.Category) object;
                if (category.getId() == id) {
                    position =  category.isTop() ? i : i+1;
                    break;
                }
            }
        }
        return position;
    }

    void setArray(List<Object> objects2) {
        this.objects = objects2;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    public View getView(final int position, final Casino.Game game, View inv, ViewGroup parent) {
        View view = inv;
        // A recycled category row fails the tag check and is replaced by a freshly inflated game
        // row.
        if (view == null || !view.getTag(R.string.OBJECT_TAG).equals(GAME_ITEM)) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.game_item_small, parent, false);
            fontManager.updateFonts(view);
            view.setTag(R.string.OBJECT_TAG, GAME_ITEM);
        }

        URLImage image = (URLImage) view.findViewById(R.id.icon);

        {
            final ImageView icon_tag = (ImageView) view.findViewById(R.id.icon_tag);
            if(icon_tag!=null) {
                // Tag values 0, 1 and 2 show the new, hot and popular badges; any other value
                // hides the badge.
                switch (game.getTag()) {
                    case 0:
                        icon_tag.setVisibility(View.VISIBLE);
                        icon_tag.setImageResource(R.drawable.tag_new);
                        break;

                    case 1:
                        icon_tag.setVisibility(View.VISIBLE);
                        icon_tag.setImageResource(R.drawable.tag_hot);
                        break;

                    case 2:
                        icon_tag.setVisibility(View.VISIBLE);
                        icon_tag.setImageResource(R.drawable.tag_pop);
                        break;

                    default:
                        icon_tag.setVisibility(View.GONE);
                        break;
                }
            }
        }


        // The context must be Main, whose Api turns the game's icon URL into the image path.
        image.setImageFromUrl(((Main) getContext()).getApi().getImagePath(game.getIconUrl()));


        TextView title = (TextView) view.findViewById(R.id.title);
        if (title != null) {
            title.setText(Html.fromHtml(game.getTitle()));
            title.setFocusable(false);
        }

        // The listener is reset on every bind, so a recycled row reports the game now bound to it.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                listener.OnListItemClick(game.getSlug());
            }
        });

        return view;
    }

    @Override
    public View getView(final int position, View inv, ViewGroup parent) {
        View view = inv;

        // Only category rows are inflated here. Game rows are inflated and bound by the game overload.
        if(getItemViewType(position) == CATEGORY_ITEM) {
            if(view==null || !view.getTag(R.string.OBJECT_TAG).equals(CATEGORY_ITEM)) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.game_group_layout, parent, false);
                // LT builds hide the separator when the inflated layout has one.
                if(BuildConfig.type == AppType.LT) {
                    if(view.findViewById(R.id.sep) != null) {
                        view.findViewById(R.id.sep).setVisibility(View.GONE);
                    }
                }
                fontManager.updateFonts(view);
                view.setTag(R.string.OBJECT_TAG, CATEGORY_ITEM);
            }
        }

        Object object = objects.get(position);


        if(object instanceof Casino.Category) {

            int iconWidth = getContext().getResources().getDimensionPixelSize(R.dimen.game_icon_width);
            int margin = getContext().getResources().getDimensionPixelSize(R.dimen.game_icons_space);

            // On tablets the path strip is emptied and refilled with the category title and icon
            // on each bind, and the game grid inside the row is cleared.
            if(Constants.TABLET) {
                Casino.Category category = (Casino.Category) object;

                final PathItem path = (PathItem) view.findViewById(R.id.path);
                path.removeAllViews();
                final int id = category.getId();

                path.addIconTextItem(category.getTitle(), category.getIcon());

                // The empty listener makes the row clickable, so taps on it are consumed without
                // any action.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                EventGridView items = (EventGridView) view.findViewById(R.id.items);
                items.setMinHorizontalSpacing(margin);

                items.removeAllViews();

            }
            else {
                {
                    final Casino.Category category = (Casino.Category) object;

                    final View path = view.findViewById(R.id.path);
                    final int id = category.getId();

                    ImageView icon = (ImageView) path.findViewById(R.id.icon);

                    // An empty icon URL hides the icon. Otherwise the old drawable is cleared
                    // before Picasso loads the new one, so a recycled row does not briefly show
                    // another category's icon.
                    if(category.getIcon().isEmpty()) {
                        icon.setVisibility(View.GONE);
                    }
                    else {
                        icon.setVisibility(View.VISIBLE);
                        icon.setImageDrawable(null);
                        Picasso.get().load(category.getIcon()).noFade().fit().into(icon);
                    }

                    final View count_container = path.findViewById(R.id.count_container);

                    TextView text = (TextView) path.findViewById(R.id.text);
                    text.setText(category.getTitle());

                    if(BuildConfig.type == AppType.LT) {
                        icon.setColorFilter(getContext().getResources().getColor(R.color.casino_text_color));
                    }


                    // Only categories with at least 6 games show the count and the "show all"
                    // link; a category with 5 games gets no link, and its click listener is
                    // removed.
                    if(category.gamesCount() >= 6) {
                        TextView count = (TextView) path.findViewById(R.id.count);
                        count.setText("" + category.gamesCount());

                        TextView count_text = (TextView) path.findViewById(R.id.count_text);
                        count_text.setText(R.string.show_all);

                        path.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.OnListCategoryClick(""+id, position);
                            }
                        });

                        count_container.setVisibility(View.VISIBLE);
                    }
                    else {
                        path.setOnClickListener(null);
                        count_container.setVisibility(View.GONE);
                    }
                }

                FrameScalingAspect scaling = (FrameScalingAspect) view.findViewById(R.id.itemsScale);

                EventGridView items = (EventGridView) view.findViewById(R.id.items);
                // The embedded grid is capped at 3 columns and emptied, and its scaling is reset,
                // so a recycled row carries no old content.
                items.setMaxColumns(3);
                items.removeAllViews();

                scaling.clearScaling();
            }

            fontManager.updateFonts(view);

        }
        else
        if(object instanceof Casino.Game) {
            // Game rows go through the game overload, which can replace the recycled view.
            view = getView(position, (Casino.Game) object, view, parent);
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_TYPES_COUNT;
    }

}
