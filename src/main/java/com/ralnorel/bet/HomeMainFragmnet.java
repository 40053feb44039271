/*
 * Home screen fragment. On phones it wires a grid of section buttons to the host activity's
 * Listener, shows or hides them from the menu state, and turns left and right swipes into settings
 * and left-menu requests; on tablets it only inflates the tablet layout. Each resume clears the
 * slide pager, asks the API to refresh menu state, subscribes to menu and user changes, and
 * requests home slides, whose response builds a SlidesAdapter of HomeSlidesFragment pages. onPause
 * drops both subscriptions. Slides are also reloaded on a language change and on a login change.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeMainFragmnet extends SlidesFragment
		implements MenuState.Listener, User.Listener {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = HomeMainFragmnet.class.getSimpleName();
	
	/**
	 * Actions the host activity performs for each home button and swipe; myAttach requires the
	 * activity to implement this interface.
	 */
	public interface Listener
	{
		// поддержка
		void onSupportButton();
		// спортивные события
		void onSportsbookButton();
		// лайв ставки
		void onLiveBettingButton();
		// лайв игры
		void onLiveGamesButton();
		// покер
		void onOFCPokerButton();
		// казино
		void onCasinoButton();
		// лайв казино
		void onLiveCasinoButton();
		// Promotions
		void onPromotionsButton();

		void onStarsClubButton();
		
		void onOpenLeftMenuButton();
		
		void onOpenSettingsButton(); 
	}
	
	private Listener listener;
	
	/**
	 * A cast failure is rethrown with a message naming the activity, so a host lacking Listener
	 * fails at attach time.
	 */
	@Override
	public void myAttach(Activity activity) {
		super.myAttach(activity);
		try {
			listener = (Listener)activity;
		} catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement HomeMainFragmnetListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view;
        // On tablets none of the buttons, gestures or listeners below are set up, and
        // onMenuStateChanged also skips its work.
        if (Constants.TABLET) {
            view = inflater.inflate(R.layout.home_fragment_tablet, container, false);
        } else {
            view = inflater.inflate(R.layout.home_fragment, container, false);

            // The gesture listener holds the fragment only through a WeakReference, so the filter
            // does not keep the fragment reachable.
            gestureDetector = new GestureDetector(
                    getActivity(), new SimpleGestureFilter(getActivity().getBaseContext(), new MySimpleGestureListener(this)));

            // Touches on this view are fed to the detector, and its return value reports whether
            // the event was consumed.
            TouchListener touchList = (TouchListener) view.findViewById(R.id.touchListener);
            touchList.setListener(new TouchListener.Listener() {
                @Override
                public boolean onTouch(MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

            // One shared instance serves every button because it keeps no per-button state.
            MyStateChangeListener changeListener = new MyStateChangeListener();

            ((CustomImageTextButton) view.findViewById(R.id.homeSportbookButton)).setStateChangeListener(changeListener);
            ((CustomImageTextButton) view.findViewById(R.id.homeLiveBettingButton)).setStateChangeListener(changeListener);

            ((CustomImageTextButton) view.findViewById(R.id.homeLiveCasinoButton)).setStateChangeListener(changeListener);
            ((CustomImageTextButton) view.findViewById(R.id.homeLiveGamesButton)).setStateChangeListener(changeListener);
            ((CustomImageTextButton) view.findViewById(R.id.homeOFCPokerButton)).setStateChangeListener(changeListener);
            ((CustomImageTextButton) view.findViewById(R.id.homeCasinoButton)).setStateChangeListener(changeListener);
            ((CustomImageTextButton) view.findViewById(R.id.home_stars_club_Button)).setStateChangeListener(changeListener);

            ((CustomImageTextButton) view.findViewById(R.id.homePromotionsButton)).setStateChangeListener(changeListener);
            // Support starts hidden; onMenuStateChanged shows it only to even out an odd number of
            // visible buttons.
            CustomImageTextButton support = (CustomImageTextButton) view.findViewById(R.id.homeSupportButton);
            if (support != null) {
                support.setStateChangeListener(changeListener);
                support.setVisibility(View.GONE);
                support.setListener(new CustomButton.Listener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSupportButton();
                    }
                });
            }

            // Promotions starts visible until the first menu state decides otherwise.
            CustomImageTextButton promo = (CustomImageTextButton) view.findViewById(R.id.homePromotionsButton);
            if (promo != null) {
                promo.setStateChangeListener(changeListener);
                promo.setVisibility(View.VISIBLE);
                promo.setListener(new CustomButton.Listener() {
                    @Override
                    public void onClick(View v) {
                        listener.onPromotionsButton();
                    }
                });
            }

            ((CustomImageTextButton) view.findViewById(R.id.homeSportbookButton)).setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View v) {
                    listener.onSportsbookButton();
                }
            });
            ((CustomImageTextButton) view.findViewById(R.id.homeLiveBettingButton)).setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View v) {
                    listener.onLiveBettingButton();
                }
            });
            // These optional sections start GONE and appear only when onMenuStateChanged finds
            // their flag set; the click listener is attached anyway, so making a button visible is
            // enough.
            view.findViewById(R.id.homeLiveGamesButton).setVisibility(View.GONE);
            ((CustomImageTextButton) view.findViewById(R.id.homeLiveGamesButton)).setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View v) {
                    listener.onLiveGamesButton();
                }
            });
            view.findViewById(R.id.homeCasinoButton).setVisibility(View.GONE);
            ((CustomImageTextButton) view.findViewById(R.id.homeCasinoButton)).setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View v) {
                    listener.onCasinoButton();
                }
            });
            view.findViewById(R.id.homeOFCPokerButton).setVisibility(View.GONE);
            ((CustomImageTextButton) view.findViewById(R.id.homeOFCPokerButton)).setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View v) {
                    listener.onOFCPokerButton();
                }
            });
            view.findViewById(R.id.homeLiveCasinoButton).setVisibility(View.GONE);
            ((CustomImageTextButton) view.findViewById(R.id.homeLiveCasinoButton)).setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View v) {
                    listener.onLiveCasinoButton();
                }
            });
            view.findViewById(R.id.home_stars_club_Button).setVisibility(View.GONE);
            ((CustomImageTextButton) view.findViewById(R.id.home_stars_club_Button)).setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View v) {
                    listener.onStarsClubButton();
                }
            });
        }
		return view;
	}

	@Override
	public void show(Main main) {
		super.show(main);
        main.showNavigationBack();

	}

	@Override
	public void hide(Main main) {
		super.hide(main);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors the two addListener calls in onResume, so no menu or user callbacks arrive while
		// the fragment is paused.
		getApi().getMenuState().removeListener(this);
		getApi().getUser().removeListener(this);
	}

	@Override
	public void onResume() {
		// Dropping the adapter removes the previous slide pages until the new response arrives.
		ViewPager viewPager = (ViewPager) getView().findViewById(R.id.slides);
        viewPager.setAdapter(null);
		RalnoRelAPI api = ((Main)getActivity()).getApi();
		api.updateMenuState(null);
		api.getMenuState().addListener(this);
		api.getUser().addListener(this);

		// The progress bar stays until the slides request succeeds or fails; super.onResume runs
		// last, after the subscriptions and the request are in place.
		showProgressBar();
		updateSlides();
		super.onResume();
	}

	void updateSlides()
	{
		// Both callbacks hide the progress bar; the response passes the current view, and
		// addAddapter drops it if the view is already gone.
		getApi().getHomeSlides(
		new RalnoRelAPI.ResponseFragmentJsonListener(this) {
			@Override
			public void onResponse(JSONObject response) {
				addAddapter(response, getView());
                hideProgressBar();
			}
			@Override
			public void onShowError(Response response) {
                hideProgressBar();
			}
		});
	}

	@Override
	public void onLanguageChanged(Language from, Language to) {
		super.onLanguageChanged(from, to);
		showProgressBar();
		updateSlides();
	}

	/**
	 * Pager adapter that creates a HomeSlidesFragment for each position of the slides JSON array.
	 */
	private class SlidesAdapter extends FragmentStatePagerAdapter {
		JSONArray slides;

		public SlidesAdapter(FragmentManager fm, JSONArray slides) {
			super(fm);
			this.slides = slides;
		}
		
		/**
		 * Returns false and leaves the pager untouched when Utils.equals reports the arrays equal;
		 * otherwise it swaps in the new array and notifies the pager.
		 */
		boolean setData(JSONArray newslides)
		{
			if (Utils.equals(newslides, slides))
				return false;
			this.slides = newslides;
			notifyDataSetChanged();
			return true;
		}
		
		@Override
		public int getCount() {
            // An empty array still yields one blank page, and one slide gives one page; n slides
            // give n times Slides.max_count pages, which getItem maps back by modulo, so the
            // slides repeat along the pager.
            if (slides.length() == 0)
                return 1;
			if (slides.length() == 1)
				return slides.length();
			else
			return slides.length() * Slides.max_count;
		}

		@Override
		public Fragment getItem(int position) {
            if (slides.length() == 0)
                return HomeSlidesFragment.newInstance("", "", "", null);

            // Example: with 3 slides, position 7 maps to 7 % 3 = 1, the second slide.
            int real = position % slides.length();
			try {
				JSONObject data = slides.getJSONObject(real);
				String image = data.getString("image_url");
				String content;
                // The body comes from content, else from text, else it is empty.
                if (data.has("content"))
                    content = data.getString("content");
                else if (data.has("text"))
                    content = data.getString("text");
                else
                    content = "";

				// A plain fragment is placed into the home_slide_style string at its :body marker;
				// content that already contains <html> is used as it is.
				if (!content.contains("<html>"))
					content = getString(R.string.home_slide_style).replace(":body", content);

				// image_url and title are required: if either is absent getString throws and the
				// catch returns a blank slide. additional_fields is optional and becomes the
				// slide's links.
				return HomeSlidesFragment.newInstance(image, content, data.getString("title"), data.optJSONObject("additional_fields"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return HomeSlidesFragment.newInstance("", "", "", null);
		}
	}
	
	/**
	 * A null view means the fragment's view is gone, so the response is ignored.
	 */
	private void addAddapter(JSONObject data, View render)
	{
		if(render == null)
			return;

		try
		{
			JSONArray slides = null;
			// slides takes precedence over banners; with neither key no adapter is set, but a
			// layout pass is still requested.
			if (data.has("slides"))
				slides = data.getJSONArray("slides");
            else if (data.has("banners"))
                slides = data.getJSONArray("banners");

			if (slides != null) {
				int silidecount = slides.length();
				// Each response gets a fresh adapter on the child fragment manager, so the pages
				// belong to this fragment; the slide count is passed with it.
				SlidesAdapter adapter = new SlidesAdapter(getChildFragmentManager(), slides);
				getSlides().setAdapter(adapter, silidecount, render);
			}
			render.requestLayout();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onMenuStateChanged(MenuState state) {
		View view = getView();
		if (view != null) {
            // Runs on phones only. Support is hidden first, and each section then follows its flag
            // in the menu state.
            if (!Constants.TABLET) {
                View supportButton = view.findViewById(R.id.homeSupportButton);
                supportButton.setVisibility(View.GONE);
                View promoButton = view.findViewById(R.id.homePromotionsButton);
                if (state.showPromotions)
                    promoButton.setVisibility(View.VISIBLE);
                else
                    promoButton.setVisibility(View.GONE);
                if (state.showStars_club)
                    view.findViewById(R.id.home_stars_club_Button).setVisibility(View.VISIBLE);
                else
                    view.findViewById(R.id.home_stars_club_Button).setVisibility(View.GONE);
                if (state.showPoker)
                    view.findViewById(R.id.homeOFCPokerButton).setVisibility(View.VISIBLE);
                else
                    view.findViewById(R.id.homeOFCPokerButton).setVisibility(View.GONE);
                if (state.showCasino)
                    view.findViewById(R.id.homeCasinoButton).setVisibility(View.VISIBLE);
                else
                    view.findViewById(R.id.homeCasinoButton).setVisibility(View.GONE);
                if (state.showLiveCasino)
                    view.findViewById(R.id.homeLiveCasinoButton).setVisibility(View.VISIBLE);
                else
                    view.findViewById(R.id.homeLiveCasinoButton).setVisibility(View.GONE);
                if (state.showLiveGames)
                    view.findViewById(R.id.homeLiveGamesButton).setVisibility(View.VISIBLE);
                else
                    view.findViewById(R.id.homeLiveGamesButton).setVisibility(View.GONE);

                // An odd count of visible buttons, such as 5, shows the support button before ch
                // is read. ch then picks the columns: 8 gives 4, 6 gives 3 and any other count
                // gives 2.
                LeftGridView homeButtons = (LeftGridView) view.findViewById(R.id.homeButtons);
                if (homeButtons.countVisible() % 2 != 0)
                    supportButton.setVisibility(View.VISIBLE);
                int ch = homeButtons.countVisible();
                if (ch == 8)
                    homeButtons.setColumnCount(4);
                else if (ch == 6)
                    homeButtons.setColumnCount(3);
                else
                    homeButtons.setColumnCount(2);
                homeButtons.requestLayout();
            }
		}
	}

	@Override
	public void onUserChanged(User user) {

	}

	@Override
	public void onUserLoginChange(User user) {
		showProgressBar();
		updateSlides();	
	}

    /**
     * Set only on phones in onCreateView and read by the touch listener set there.
     */
    private GestureDetector gestureDetector;

    /**
     * Maps swipes to the activity's listener: left opens settings, right opens the left menu, and
     * other directions do nothing. Swipes also do nothing once the fragment has been collected.
     */
    private static class MySimpleGestureListener implements SimpleGestureFilter.SimpleGestureListener {

        private final WeakReference<HomeMainFragmnet> mainWeak;

        MySimpleGestureListener(HomeMainFragmnet home) {
            this.mainWeak = new WeakReference<>(home);
        }

        @Override
        public void onSwipe(SimpleGestureFilter.Swipe direction) {
            HomeMainFragmnet home = mainWeak.get();
            if (home == null)
                return;
            if(direction == SimpleGestureFilter.Swipe.LEFT)
            {
                home.listener.onOpenSettingsButton();
            }
            if (direction == SimpleGestureFilter.Swipe.RIGHT)
            {
                home.listener.onOpenLeftMenuButton();
            }
        }
    }

	/**
	 * Colors a pressed button with home_button_text_active and a released one with
	 * home_button_text. The color goes to the text if it exists and to the icon: as a text color
	 * for a TextView or as a color filter for an ImageView.
	 */
	private static class MyStateChangeListener implements CustomButton.StateChangeListener {
		@Override
		public void onUp(View v) {
			CustomImageTextButton button = (CustomImageTextButton) v;
			int c = button.getContext().getResources().getColor(R.color.home_button_text);
			if (button.getText() != null)
				button.getText().setTextColor(c);
			if (button.getIcon() instanceof TextView) {
				button.getIconAsText().setTextColor(c);
			}
			else if (button.getIcon() instanceof ImageView) {
				button.getIconAsImage().setColorFilter(c);
			}
		}

		@Override
		public void onDown(View v) {
			CustomImageTextButton button = (CustomImageTextButton) v;
			int c = button.getContext().getResources().getColor(R.color.home_button_text_active);
			if (button.getText() != null)
				button.getText().setTextColor(c);
			if (button.getIcon() instanceof TextView) {
				button.getIconAsText().setTextColor(c);
			}
			else if (button.getIcon() instanceof ImageView) {
				button.getIconAsImage().setColorFilter(c);
			}
		}
	}
}
