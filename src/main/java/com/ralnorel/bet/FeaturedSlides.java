/*
 * Drives the featured-events carousel for a BaseFragment. update() fetches the featured list,
 * passes the JSON to the fragment's slides events manager, and builds or refreshes a SlidesAdapter
 * on the Slides helper inside the container. startEventsUpdateTimer polls the featured events for
 * eventIds every 33 seconds and feeds the results to the same manager. stop() cancels both the
 * timer and the slides, and start() restarts only the slides.
 */
package com.ralnorel.bet;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeaturedSlides {
  private final String LOG_TAG = FeaturedSlides.class.getSimpleName();

  BaseFragment fragment;
  PeriodicTimer timer;
  View container;

  @SuppressWarnings("unused")
  FeaturedSlides(BaseFragment fragment) {
    this.fragment = fragment;
    this.container = null;
  }

  /**
   * A null container makes update fall back to the fragment's view at response time.
   */
  FeaturedSlides(BaseFragment fragment, View container) {
    this.fragment = fragment;
    this.container = container;
  }

  /**
   * Ids sent on each poll; while the list is empty every timer tick does nothing.
   */
  ArrayList<String> eventIds = new ArrayList<String>();
  private Slides slides = new Slides();

  void stop() {
    if (timer != null) {
      timer.stop();
      timer = null;
    }
    slides.stop();
  }

  void start() {
    slides.start();
  }

  void startEventsUpdateTimer() {
    // Stops any running timer first, so calling this twice leaves one timer rather than two.
    if (timer != null) {
      timer.stop();
      timer = null;
    }
    // Period of 33000 ms, i.e. a poll every 33 seconds.
    timer = new PeriodicTimer(33000L, new PeriodicTimer.Listener() {
      @Override
      public void start() {
        if (eventIds.size() <= 0)
          return;
        try {
          RalnoRelAPI api = fragment.getApi();
          // A fragment without an API skips this tick; the timer keeps running.
          if(api == null){
            return;
          }
          api.getFeaturedEvents(eventIds, new RalnoRelAPI.ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject json) {
              try {                  
                fragment.getSlidesEventsManager().updateFromFeaturedSlides(json);
              } catch (Exception ex) {
                ex.printStackTrace();
              }
            }

            @Override
            public void onError(Response response) {
            }});
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
  }

  void update() {
    fragment.getApi().getFeatured(new RalnoRelAPI.ResponseJsonListener() {
      public void onResponse(JSONObject json) {
        try {
          JSONArray array = json.optJSONArray("f_events");
          // Without "f_events" neither the events manager nor the slides are touched.
          if (array == null)
            return;
          fragment.getSlidesEventsManager().updateFromFeaturedSlides(json);
          onCreateSlides(json, container != null ? container : fragment.getView());
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      @Override
      public void onError(Response response) {

      }

    });
  }

  private void onCreateSlides(JSONObject json, final View container) {
    if (container == null)
      return;
    try {
      JSONArray slides = json.getJSONArray("f_events");
      // Reuses an existing adapter through setData and updateAdapter; only the first response
      // creates one.
      SlidesAdapter ad = (SlidesAdapter) this.slides.getAdapter(container);
      if (ad != null) {
        ad.setData(slides);
        this.slides.updateAdapter(slides.length(), container);
      } else {
        ad = new SlidesAdapter(fragment.getEventsManager(), fragment.getChildFragmentManager(), slides);
        this.slides.setAdapter(ad, slides.length(), container);
        // Requests a layout after the first adapter is attached.
        container.requestLayout();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private class SlidesAdapter extends FragmentStatePagerAdapter {
    JSONArray slides;
    EventsManager eventsManager;

    public SlidesAdapter(EventsManager eventsManager , FragmentManager fm, JSONArray slides) {
      super(fm);
      this.eventsManager = eventsManager;
      this.slides = slides;
    }

   /**
    * Returns false and skips notifyDataSetChanged when Utils.equals reports the same data.
    */
   public boolean setData(JSONArray slides) {
      if (Utils.equals(slides, this.slides))
        return false;
      this.slides = slides;
      notifyDataSetChanged();
      return true;
    }

    @Override
    public int getCount() {
      // The item count is the slide count repeated Slides.max_count times; an empty array gives 0
      // pages.
      return slides.length() * Slides.max_count;
    }

    @Override
    public Fragment getItem(int position) {
      // Maps a repeated position back to a slide, e.g. with 3 slides position 7 gives 7 % 3 = 1.
      position %= slides.length();
      SportsbookSlides fragment = null;
      // A bad JSON entry makes this return null instead of a fragment.
      try {
        fragment = (SportsbookSlides) SportsbookSlides.newInstance(slides.getJSONObject(position));
      } catch (Exception e) {
        e.printStackTrace();
      }
      return fragment;
    }

  }

}
