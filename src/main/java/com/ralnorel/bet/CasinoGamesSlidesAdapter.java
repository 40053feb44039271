/*
 * Supplies a view pager with one slide fragment per game, built from the game's slide image and
 * slug, and repeats the list so paging seems endless.
 */
package com.ralnorel.bet;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

class CasinoGamesSlidesAdapter extends FragmentStatePagerAdapter
{
    private static final String LOG_TAG = CasinoGamesSlidesAdapter.class.getSimpleName();
    /**
     * How many times the list is repeated in the page count.
     */
    private final int max_count = 100;
    List<Casino.Game> slides;

    public CasinoGamesSlidesAdapter(FragmentManager fm, List<Casino.Game> items)
    {
        super(fm);
        slides = items;
    }

    // Slides are repeated so the pager can be scrolled as if endless
    @Override
    public int getCount()
    {
        return slides.size() * max_count;
    }

    @Override
    public Fragment getItem(int i)
    {
        // The page index wraps onto the list: with 3 slides getCount is 300, and page 7 maps to 7
        // % 3 = 1, the second game.
        i = i % slides.size();
        try
        {
            Casino.Game game = slides.get(i);

            return GameSlide.newInstance(game.getSlideUrl(), game.getSlug());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
