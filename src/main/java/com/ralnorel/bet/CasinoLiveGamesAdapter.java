/*
 * Builds the mixed list behind the live-casino games grid: items holds Slides, CasinoLive.Category
 * and CasinoLive.Game objects. getItemViewType picks the row type from each element's class, and
 * that type drives view creation, binding and span size. changed() rebuilds the list from the
 * CasinoLive model, either as every category with its games or as the current category's games
 * only. The shared Slides object is inserted at index 0. The slides row fetches its banner data on
 * bind, and taps on game tiles or on a category's "show all" area go to a weakly held Listener.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class CasinoLiveGamesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CasinoLive.Listener
{
	RalnoRelAPI api;
	boolean hasSlidersData = false;
	FragmentManager fm;

	/**
	 * Slides and category headers take a full row (4 columns on tablets, 3 otherwise), matching
	 * the grid sizes set in CasinoLiveGames. Game tiles take one cell.
	 */
	public int getSpanSize(int index)
	{
		int type = getItemViewType(index);

		if (type == SLIDES_TYPE || type == CATEGORY_TYPE)
		{
			return Constants.TABLET?4:3;
		}

		return 1;
	}

	interface Listener
	{
		void onCasinoLiveGames(String id, String in_gameUrl);

		void onLiveCasinoCategory(String categoryId);
	}



	private static class GameViewHolder extends RecyclerView.ViewHolder
	{
		public final TextView title;
		public final URLImage icon;
		public final View all;

		public GameViewHolder(View itemView)
		{
			super(itemView);

			this.title = (TextView) itemView.findViewById(R.id.title);
			this.icon = (URLImage) itemView.findViewById(R.id.icon);
			this.all = itemView;
		}
	}

	/**
	 * The count views are optional: they are null when the layout has no count_container, and
	 * binding checks for that. A separator, if present, is hidden.
	 */
	private static class CategoryViewHolder extends RecyclerView.ViewHolder
	{
		public final TextView title;
		public final URLImage icon;
		public final View count_container;
		public final TextView count;
		public final TextView count_text;
		public final View all;

		public CategoryViewHolder(View itemView)
		{
			super(itemView);

			this.title = (TextView) itemView.findViewById(R.id.text);
			this.icon = (URLImage) itemView.findViewById(R.id.icon);

			this.count_container = itemView.findViewById(R.id.count_container);
			if (this.count_container != null)
			{
				this.count = (TextView) this.count_container.findViewById(R.id.count);
				this.count_text = (TextView) this.count_container.findViewById(R.id.count_text);
			}
			else
			{
				this.count = null;
				this.count_text = null;
			}
			this.all = itemView;

			if (itemView.findViewById(R.id.sep) != null)
			{
				itemView.findViewById(R.id.sep).setVisibility(View.GONE);
			}
		}
	}

	static final int SLIDES_TYPE = 0;
	static final int CATEGORY_TYPE = 1;
	static final int GAME_TYPE = 2;

	/**
	 * The class of each element decides its row type. Anything that is not Slides or a Category is
	 * treated as a game and cast to CasinoLive.Game when bound.
	 */
	ArrayList<Object> items = new ArrayList<Object>();

	FontManager fontManager;

	/**
	 * Swaps in the caller's list reference and redraws all rows.
	 */
	public void SetItems(ArrayList<Object> list)
	{
		items = list;
		notifyDataSetChanged();
	}

	boolean showCategory = false;

	public Slides slides;

	public CasinoLiveGamesAdapter(FragmentManager fm, RalnoRelAPI api, FontManager fontManager, Listener listener, boolean showCategory)
	{
		this.fm = fm;
		this.api = api;
		this.fontManager = fontManager;
		// Held weakly so the adapter does not keep the listener alive; every click checks get()
		// for null.
		this.listener = new WeakReference<>(listener);
		this.showCategory = showCategory;
	}

	private final WeakReference<Listener> listener;

	public RalnoRelAPI getApi()
	{
		return api;
	}

	/**
	 * Only category rows are compared, case-insensitively, and the first match wins. For example,
	 * with slides at 0 and a matching category at 1, the result is 1; with no match it is -1.
	 */
	public int getCategoryPosition(String categoryId)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i) instanceof CasinoLive.Category)
			{
				if (((CasinoLive.Category) items.get(i)).getId().equalsIgnoreCase(categoryId))
				{
					return i;
				}
			}
		}

		return -1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		Context ctx = parent.getContext();

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (viewType == CATEGORY_TYPE)
		{
			if (Constants.TABLET)
			{
				View itemView = inflater.inflate(R.layout.live_casino_category_bar_tablet, parent, false);


				if (BuildConfig.type == AppType.LT && itemView.findViewById(R.id.sep) != null)
				{
					itemView.findViewById(R.id.sep).setVisibility(View.GONE);
				}

				PathItem pathItem = (PathItem)itemView.findViewById(R.id.path);

				pathItem.removeAllViews();

				pathItem.addIconTextItem("", "");

				pathItem.setBackgroundDrawable(
						new WhiteLineBottom(
								ctx.getResources().getColor(R.color.divider),
								0.0f,
								ctx.getResources().getColor(R.color.tablet_path_back)));



				fontManager.updateFonts(itemView);

				CategoryViewHolder categoryViewHolder = new CategoryViewHolder(itemView);

				categoryViewHolder.title.setTextColor(0xffffffff);

				return categoryViewHolder;
			}
			else
			{
				View itemView = inflater.inflate(R.layout.live_casino_category_list_item, parent, false);


				fontManager.updateFonts(itemView);

				return new CategoryViewHolder(itemView);
			}
		}
		else if (viewType == GAME_TYPE)
		{

			View itemView = inflater.inflate(R.layout.live_casino_game_list_item, parent, false);


			fontManager.updateFonts(itemView);

			return new GameViewHolder(itemView);
		}
		else if (viewType == SLIDES_TYPE)
		{
			if (Constants.TABLET)
			{
				View itemView = inflater.inflate(R.layout.game_slides_tablet, parent, false);

				fontManager.updateFonts(itemView);

				return new SlidesViewHolder(itemView);
			}
			else
			{
				View itemView = inflater.inflate(R.layout.game_slides, parent, false);

				fontManager.updateFonts(itemView);

				return new SlidesViewHolder(itemView);
			}
		}

		// Only reached for a type other than the three constants, which getItemViewType never
		// returns.
		return null;
	}


	/**
	 * These typed overloads are reached from the position-based onBindViewHolder, which casts both
	 * the holder and the item.
	 */
	public void onBindViewHolder(GameViewHolder holder, final CasinoLive.Game game)
	{
		holder.title.setText(game.getTitle());

		holder.icon.setImageFromUrl(game.getIcon());



		holder.all.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Listener l = listener.get();

				if (l != null)
				{
					l.onCasinoLiveGames(game.getId(), game.getGameUrl());
				}
			}
		});
	}

	/**
	 * The slides argument is not read here; binding only triggers updateSlides.
	 */
	public void onBindViewHolder(SlidesViewHolder holder, final Slides slides)
	{
		updateSlides(holder);
	}

	public void onBindViewHolder(CategoryViewHolder holder, final CasinoLive.Category category)
	{
		holder.title.setText(category.getName());

		if (category.getIconImage() != null)
		{
			holder.icon.setColorFilter(Color.WHITE);

			holder.icon.setImageFromUrl(category.getIconImage());
			holder.icon.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.icon.setVisibility(View.GONE);
		}

		// The count and "show all" tap appear only for categories with 6 or more games. For
		// example, 8 games shows "8" and tapping opens that category, while 5 games hides the
		// block and clears the click listener so a recycled row loses any old handler.
		if (holder.count_container != null)
		{
			if (category.games.size() >= 6)
			{
				if (holder.count != null)
				{
					holder.count.setText("" + category.games.size());
				}
				if (holder.count_text != null)
				{
					holder.count_text.setText(R.string.show_all);
				}

				holder.all.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Listener l = CasinoLiveGamesAdapter.this.listener.get();

						if (l != null)
						{
							l.onLiveCasinoCategory(category.getId());
						}
					}
				});

				holder.count_container.setVisibility(View.VISIBLE);
			} else
			{
				holder.all.setOnClickListener(null);
				holder.count_container.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if (getItemViewType(position) == SLIDES_TYPE)
		{
			onBindViewHolder((SlidesViewHolder) holder, (Slides) items.get(position));
		}
		else if (getItemViewType(position) == CATEGORY_TYPE)
		{
			onBindViewHolder((CategoryViewHolder) holder, (CasinoLive.Category) items.get(position));
		}
		else if (getItemViewType(position) == GAME_TYPE)
		{
			onBindViewHolder((GameViewHolder) holder, (CasinoLive.Game) items.get(position));
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		if (items.get(position) instanceof Slides)
		{
			return SLIDES_TYPE;
		}
		else if (items.get(position) instanceof CasinoLive.Category)
		{
			return CATEGORY_TYPE;
		}
		else
		{
			return GAME_TYPE;
		}
	}

	@Override
	public int getItemCount()
	{
		return this.items.size();
	}

	/**
	 * Tablets ignore selection here; phones rebuild exactly as in changed().
	 */
	@Override
	public void selected(CasinoLive casinoLive)
	{
		if (Constants.TABLET)
		{
			return;
		}

		changed(casinoLive);
	}

	@Override
	public void changed(CasinoLive casinoLive)
	{
		// add(0, slides) modifies the list the model returned. In category mode, the slides row is
		// added only on tablets.
		if (showCategory)
		{
			items = casinoLive.getCurrentCategoryGames();

			if (Constants.TABLET)
			{
				items.add(0, slides);
			}
		}
		else
		{
			items = casinoLive.getCategoriesWithGames();

			items.add(0, slides);
		}

		// Clearing the flag makes the next slides bind fetch the banners again.
		hasSlidersData = false;

		notifyDataSetChanged();
	}

	@Override
	public void updateStarted(CasinoLive casinoLive)
	{

	}

	@Override
	public void updateFinished(CasinoLive casinoLive)
	{

	}

	void updateSlides(final SlidesViewHolder holder)
	{
		final View view = holder.all;

		final View progressBar = view.findViewById(R.id.slide_progressBar);

		// A visible progress bar marks a request in flight, which prevents duplicate fetches. On
		// error the flag stays false, so the next bind retries.
		if (!hasSlidersData && progressBar.getVisibility() != View.VISIBLE)
		{
			progressBar.setVisibility(View.VISIBLE);

			getApi().getCasinoGamesSlides(new RalnoRelAPI.ResponseJsonListener()
			{
				@Override
				public void onError(Response response)
				{
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onResponse(JSONObject json)
				{
					// A response without "banners" still counts as loaded, so nothing is fetched
					// again until changed() resets the flag.
					JSONArray bannersJson = json.optJSONArray("banners");

					if (bannersJson != null)
					{
						CasinoGamesSlidesAdapterNew cgsan = new CasinoGamesSlidesAdapterNew(fm, bannersJson, getApi());

						slides.setAdapter(cgsan, bannersJson.length(), view);
					}

					hasSlidersData = true;

					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Holds only the root view. updateSlides finds the progress bar in it and passes the root on
	 * to Slides.setAdapter.
	 */
	private static class SlidesViewHolder extends RecyclerView.ViewHolder
	{
		public boolean hasData = false;
		public final View all;

		public SlidesViewHolder(View itemView)
		{
			super(itemView);

			this.all = itemView;
		}
	}

}
