/*
 * Feeds a view pager with banner slides from a "banners" JSON array, which is either passed in or
 * fetched through the API, and repeats the banners so paging seems endless. Each page is a
 * GameSlide built from one banner's image, title, text, button text and extra fields.
 */
package com.ralnorel.bet;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

class CasinoGamesSlidesAdapterNew extends FragmentStatePagerAdapter
{
    private static final String LOG_TAG = CasinoGamesSlidesAdapterNew.class.getSimpleName();
    private final int max_count = 100;
    JSONArray slides;
    RalnoRelAPI api;

    public CasinoGamesSlidesAdapterNew(FragmentManager fragmentManager, JSONArray items, RalnoRelAPI api)
    {

        super(fragmentManager);
        this.slides = items;
        this.api = api;
        notifyDataSetChanged();
    }

    /**
     * Builds an adapter that loads the banners itself; until the response arrives it reports no
     * pages.
     */
    public CasinoGamesSlidesAdapterNew(FragmentManager fragmentManager, RalnoRelAPI api)
    {
        super(fragmentManager);
        this.api = api;
        update();
    }

    void update()
    {
        this.api.getCasinoGamesSlides(new RalnoRelAPI.ResponseJsonListener()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                slides = response.optJSONArray("banners");
                notifyDataSetChanged();

            }

            // An error keeps the current banners, or none.
            @Override
            public void onError(Response error)
            {
            }
        });
    }

    // Slides are repeated so the pager can be scrolled as if endless
    @Override
    public int getCount()
    {

        // No pages while no banners are loaded; otherwise each banner repeats max_count times, so
        // 4 banners give 400 pages.
        return slides!= null ? slides.length() * max_count : 0;
    }

    @Override
    public Fragment getItem(int i)
    {
        // The page index wraps onto the banners: page 401 of 4 banners shows banner 1.
        i = i % slides.length();
        try
        {
            JSONObject banner = slides.optJSONObject(i);
            JSONObject addFields = banner.optJSONObject("additional_fields");
            // The banner's additional_fields object is passed on as its JSON text, or as an empty
            // string when absent.
            String gameId = addFields != null ? addFields.toString() : "";

            // The image path is resolved through the API before it reaches the slide.
            return GameSlide.newInstanceWithLink(
                    api.getImagePath( banner.optString("image_url") ),
                    gameId,
                    banner.optString("title"),
                    banner.optString("text"),
                    banner.optString("button_text")
            );

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // A banner that fails to build yields a blank fragment in its place.
        return new Fragment();
    }
}
