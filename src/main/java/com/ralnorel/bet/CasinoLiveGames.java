/*
 * Hosts the live-casino games grid as a slides fragment. onCreateView builds a RecyclerView grid
 * (4 columns on tablets, 3 otherwise) backed by a CasinoLiveGamesAdapter and registers that
 * adapter with the activity's CasinoLive model. onActivityCreated then registers the fragment
 * itself and triggers an update, so onCreateView must run first because it sets m_CasinoLive.
 * After that, model callbacks drive the screen: update start and finish toggle the progress bar,
 * and a selection smooth-scrolls to the chosen category's row. Taps reported by the adapter are
 * forwarded to the hosting activity's Listener.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CasinoLiveGames extends SlidesFragment implements CasinoLive.Listener, CasinoLiveGamesAdapter.Listener
{
	public static final String CATEGORY_ID_PARAM = "CATEGORY_ID_PARAM";
	/**
	 * Reserves space under each row and paints dividers over the children. A horizontal line goes
	 * under every visible child except the last. A vertical line goes on the right edge of each
	 * child whose layout position is even (0, 2, 4 and so on).
	 */
	static class SpacesItemDecoration extends RecyclerView.ItemDecoration
	{
		private Drawable dividerH;
		private Drawable dividerV;

		public SpacesItemDecoration(Context ctx)
		{
			dividerH = ctx.getResources().getDrawable(R.drawable.live_casino_sep_vertical);
			dividerV = ctx.getResources().getDrawable(R.drawable.live_casino_sep);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
								   RecyclerView.State state) {

			int position = parent.getChildLayoutPosition(view);

			outRect.bottom = dividerH.getIntrinsicHeight();
		}

		@Override
		public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state)
		{
			super.onDrawOver(canvas, parent, state);

			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();

			int childCount = parent.getChildCount();

			for (int i = 0; i < childCount - 1; i ++)
			{
				View child = parent.getChildAt(i);
				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

				// The line starts one pixel above the child's outer bottom edge so it overlaps the
				// row. For example, with bottom 200, margin 0 and a divider height of 2, the
				// bounds run from 199 to 201.
				int top = child.getBottom() + params.bottomMargin - 1;
				int bottom = top + dividerH.getIntrinsicHeight();

				dividerH.setBounds(left, top, right, bottom);
				dividerH.draw(canvas);
			}

			for (int i = 0; i < childCount; i ++)
			{
				final View child = parent.getChildAt(i);
				int position = parent.getChildLayoutPosition(child);

				if (position % 2 == 0)
				{
					int sepLeft = child.getRight();
					int sepRight = dividerV.getIntrinsicWidth() + sepLeft;
					int top = child.getTop();
					int bottom = child.getBottom();
					this.dividerV.setBounds(sepLeft, top, sepRight, bottom);
					this.dividerV.draw(canvas);
				}
			}
		}
	}
	/**
	 * currentSelected is saved under CATEGORY_ID_PARAM and restored in onActivityCreated. top and
	 * top_index are also read back there and default to 0.
	 */
	int currentSelected = 0;
	int top = 0;

	int top_index = 0;

	private static final String LOG_TAG = CasinoLiveGames.class.getSimpleName();
	private boolean visible = false;
	private CasinoLive m_CasinoLive;

	/**
	 * Returns null when the view does not exist yet or has been destroyed.
	 */
	CasinoLiveGamesAdapter getAdapter()
	{
		RecyclerView lv = getListView();

		if (lv == null)
		{
			return null;
		}

		return (CasinoLiveGamesAdapter) lv.getAdapter();
	}

	/**
	 * Gives 0 when no adapter is reachable. Otherwise it gives the adapter's row index, which is
	 * -1 when the id is absent; selected() skips scrolling for negative results.
	 */
	int getPosition(String category)
	{
		CasinoLiveGamesAdapter adapter = getAdapter();

		if (adapter == null)
		{
			return 0;
		}

		int position = adapter.getCategoryPosition(category);

		return position;
	}

	void updateCasinoLive(CasinoLive casinoLive)
	{

	}
	private Listener listener;

	/**
	 * Fails fast with a ClassCastException when the activity does not implement Listener, so
	 * callbacks have somewhere to go.
	 */
	@Override
	public void myAttach(Activity activity)
	{
		super.myAttach(activity);

		try
		{
			this.listener = (Listener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement OptionsMenuListener");
		}
	}

	/**
	 * The flag and the back-navigation change apply even when there is no view yet. super.show
	 * only runs once the view exists.
	 */
	@Override
	public void show(Main main)
	{
		visible = true;
		main.hideNavigationBack();

		View view = getView();

		if (view == null)
		{
			return ;
		}

		super.show(main);
	}

	@Override
	public void hide(Main main)
	{
		visible = false;

		main.showNavigationBack();

		super.hide(main);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The host activity must be Main, because the shared CasinoLive model is taken from it.
		m_CasinoLive = ((Main) getActivity()).getCasinoLive();


		View v = inflater.inflate(R.layout.live_casino, container, false);

		RecyclerView lv = (RecyclerView) v.findViewById(R.id.games);


		// With showCategory false, the adapter lists every category followed by its games, with
		// the slides row first.
		final CasinoLiveGamesAdapter adapter = new CasinoLiveGamesAdapter(getChildFragmentManager(), getApi(), getFontManager(), this, false);

		adapter.slides = getSlides();

		if (Constants.TABLET)
		{
			GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4);

			lv.setLayoutManager(gridLayoutManager);
			lv.addItemDecoration(new BoxItemDecorationNew(gridLayoutManager,
					getResources().getDrawable(R.drawable.shadow_new),
						1,
						getResources().getColor(R.color.divider),
						getResources().getColor(R.color.border),
						getResources().getColor(R.color.tablet_casino_group_data),
						(int)getResources().getDimension(R.dimen.side_margin)));

			// Slides and category rows span all 4 cells; each game takes 1. For example, a
			// category with 6 games fills one header row and then one and a half rows of tiles.
			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
			{
				@Override
				public int getSpanSize(int position)
				{
					return adapter.getSpanSize(position);
				}
			});

		}
		else
		{
			GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);

			lv.setLayoutManager(gridLayoutManager);
			gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
			{
				@Override
				public int getSpanSize(int position)
				{
					return adapter.getSpanSize(position);
				}
			});
		}



		// The adapter starts empty and fills itself from model callbacks, so it has to be
		// registered to receive them.
		m_CasinoLive.addListener(adapter);

		lv.setItemAnimator(null);


		lv.setAdapter(adapter);


		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(CATEGORY_ID_PARAM, currentSelected);
	}

	@Override
	public void updateFromArguments(Bundle arguments)
	{

	}

	/**
	 * The scroll is posted so it runs after any pending layout. SNAP_TO_START lines the category
	 * header up with the top of the list.
	 */
	@Override
	public void selected(final CasinoLive casinoLive)
	{
		final int position = getPosition(casinoLive.categoryId());

		if (position >= 0)
		{
			final RecyclerView view = getListView();

			if (view != null)
			{
				view.post(new Runnable() {
					@Override
					public void run() {
						final RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(view.getContext()) {
							@Override protected int getVerticalSnapPreference() {
								return LinearSmoothScroller.SNAP_TO_START;
							}
						};

						smoothScroller.setTargetPosition(position);

						RecyclerView.LayoutManager lm = view.getLayoutManager();

						lm.startSmoothScroll(smoothScroller);
					}
				});
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			currentSelected = savedInstanceState.getInt(CATEGORY_ID_PARAM);
			top = savedInstanceState.getInt("top", 0);
			top_index = savedInstanceState.getInt("top_index", 0);
		}

		// The fragment registers before calling update(), so any callbacks that update raises also
		// reach it.
		m_CasinoLive.addListener(this);
		m_CasinoLive.update();

		super.onActivityCreated(savedInstanceState);
	}

	RecyclerView getListView()
	{
		View view = getView();

		if (view == null)
		{
			return null;
		}

		return (RecyclerView) view.findViewById(R.id.games);
	}

	/**
	 * Does nothing once the view is gone. Otherwise updateCasinoLive runs one second later on the
	 * view's handler.
	 */
	@Override
	public void changed(final CasinoLive casinoLive)
	{
		final View view = getView();

		if (view == null)
		{
			return ;
		}

		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateCasinoLive(casinoLive);
			}
		}, 1000);
	}

	@Override
	public void updateStarted(CasinoLive casinoLive)
	{
		showProgressBar();
	}

	@Override
	public void updateFinished(CasinoLive casinoLive)
	{
		hideProgressBar();
	}

	/**
	 * Adapter events go to the activity captured in myAttach; the null check covers the case
	 * before attach.
	 */
	@Override
	public void onCasinoLiveGames(String id, String html)
	{
		if (this.listener != null)
		{
			this.listener.onOpenCasinoLive(id, html);
		}
	}

	@Override
	public void onLiveCasinoCategory(String categoryId)
	{
		if (this.listener != null)
		{
			this.listener.onOpenCasinoLiveCategory(categoryId);
		}
	}

	/**
	 * Must be implemented by the hosting activity, as enforced in myAttach.
	 */
	public interface Listener
	{
		void onOpenCasinoGame(String id);

		void onLeftCasinoButton();

		void onOpenCasinoLiveCategory(String id);

		void onOpenCasinoLive(String id, String html);
	}
}
