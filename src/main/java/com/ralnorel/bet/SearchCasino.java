/*
 * A casino game search panel that filters the shared Casino catalog in memory instead of calling
 * the search API. getItems keeps games whose lowercase title contains the query and shows at most
 * ten, each built by onCreateItem with a highlighted title and a rounded icon. Attached as a
 * Casino listener, it runs the current query again through update on each catalog change and on
 * resume.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SearchCasino extends Search implements Casino.Listener {
    private static final String LOG_TAG = SearchCasino.class.getSimpleName();

    @Override
    public void myAttach(Activity context) {
        super.myAttach(context);
        final Casino casino = getCasino();
        if (casino != null) {
            casino.addListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    @Override
    void getItems(final String search) {
        // The same repeat check as the base class; without a view or catalog the old rows stay.
        if (search.equals(last)) return;
        last = search;

        final View v = getView();
        if (v == null) return;
        final Casino casino = getCasino();
        if (casino == null) return;

        final ViewGroup container = v.findViewById(R.id.container);
        container.removeAllViews();

        // Counts down from ten and stops at the tenth match, so the list holds at most ten games
        // in catalog order.
        int cnt = 10;
        final String search_lower = search.toLowerCase();
        for (Casino.Game game : casino.allGames()) {
            if (!game.getTitle().toLowerCase().contains(search_lower)) {
                continue;
            }

            --cnt;
            onCreateItem(container, game, search_lower);

            if (cnt == 0) {
                break;
            }
        }

        if (container.getChildCount() > 0) {
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }
    }

    void onCreateItem(final ViewGroup container, final Casino.Game game, String search_lower) {
        try {
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View item = inflater.inflate(R.layout.search_casino_item, container, false);
            final TextView text = item.findViewById(R.id.text);
            text.setText(Html.fromHtml(addColorTags(game.getTitle(), search_lower)));
            final URLRoundCorners iconView = item.findViewById(R.id.image);
            // The corner radius is set before the image loads, so the icon is drawn rounded.
            iconView.cornersSize = getContext().getResources().getDimension(R.dimen.search_icon_corner);
            // The game's icon path is turned into a full address by the API before loading.
            iconView.setImageFromUrl(getApi().getImagePath(game.getIconUrl()));

            item.setClickable(true);
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ClearFocus();
                    // A casino game is opened by its slug only.
                    listener.onSearchOpenCasino(game.getSlug());
                }
            });

            container.addView(item);
            // Fonts are applied to the whole container after each added row.
            getFontManager().updateFonts(container);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void update() {
        // Runs the current query again: last is blanked so getItems does not skip it as a repeat;
        // an empty or null last means there is nothing to refresh.
        if (last != null && last.length() > 0) {

            String value = last;
            last = "";

            getItems(value);
            last = value;
        }
    }

    @Override
    public void startedUpdate(Casino casino) {

    }

    @Override
    public void finishedUpdate(Casino casino) {

    }

    /**
     * Only catalog changes refresh the list; the start and finish events do nothing.
     */
    @Override
    public void changed(Casino casino) {
        update();
    }
}
