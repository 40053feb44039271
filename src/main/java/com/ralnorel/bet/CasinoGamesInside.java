/*
 * Shows the games of one casino category in a list, with the category's icon and title above it
 * and a slide show of banners. The category comes from the fragment arguments, and saved state
 * overrides it. onActivityCreated registers the fragment with the shared Casino and starts an
 * update. When the view exists, each changed callback rebuilds the adapter, restores a saved
 * scroll position once and reloads the banners. Casino start and finish callbacks drive the
 * progress bar, and taps on a game's play icon or category links go to the host activity through
 * Listener.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasinoGamesInside extends BaseFragment implements Casino.Listener, Messenger.Listener
{

	/**
	 * Bundle keys: CATEGORY_PARAM is read from both the fragment arguments and saved state, the
	 * other three only from saved state.
	 */
	public final static String CATEGORY_PARAM = "CATEGORY_PARAM";

	public final static String SELECTED_PARAM = "SELECTED_PARAM";

	public final static String TOP_PARAM = "TOP_PARAM";

	public final static String INDEX_PARAM = "INDEX_PARAM";

	private static final String LOG_TAG = CasinoGamesInside.class.getSimpleName();

	private Listener listener;

	/**
	 * Shared casino model taken from the Main activity in onCreateView; onResume,
	 * onActivityCreated and changed dereference it, so it has to be set by then.
	 */
	Casino m_Casino;

	int categoryId = 0;
	int currentSelected = 0;
	/**
	 * Saved scroll position to restore: top_index is the adapter position of the first visible row
	 * and top its pixel offset; changed applies them once and then zeroes them.
	 */
	int top = 0;
	int top_index = 0;
	private boolean visible = false;


	@Override
	public void myAttach(Activity activity)
	{
		super.myAttach(activity);
		try
		{
			// The host activity must implement Listener; any other activity makes attaching fail
			// with a ClassCastException.
			listener = (Listener) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OptionsMenuListener");
		}
	}

	@Override
	public void onLanguageChanged(Language oldLanguage, Language newLanguage)
	{
		super.onLanguageChanged(oldLanguage, newLanguage);
		// With no view yet there is no spinner or list to refresh, so the language change is
		// ignored here.
		if (getView() == null)
			return;
		showProgressBar();
		m_Casino.update();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Re-shows the spinner if an update is still running when the fragment resumes, since it
		// is hidden only when an update finishes.
		if (m_Casino.updating)
		{
			showProgressBar();
		}
	}

	@Override
	public void startedUpdate(Casino casino)
	{
		showProgressBar();
	}

	@Override
	public void finishedUpdate(Casino casino)
	{
		hideProgressBar();
	}


	@Override
	public void onMessage(int id, Object o)
	{
		switch (id)
		{
		case Messenger.GAMES_INSIDE_HEADER_ALPHA:
		{
			View view = getView();
			if (view == null)
				return;
			// The payload must be a Float and becomes the alpha of the header indicator; other
			// message ids are ignored.
			view.findViewById(R.id.indicator).setAlpha((Float) o);
		}
			break;
		}

	}

	void addHeaderPlaceHolder(LayoutInflater inflater,  ListView listView, int minimumHeight)
	{
		// Inflating with the list as parent but without attaching gives the placeholder list
		// layout params before it is added as a header.
		View view = inflater.inflate(R.layout.sportsbook_place_holder, listView, false);
		view.setMinimumHeight(minimumHeight);
		listView.addHeaderView(view);
	}

	@Override
	public void show(Main main)
	{
		visible = true;

		View view = getView();
		if (view == null)
			return;

		ListView listView = (ListView) view.findViewById(R.id.listView);
		if (listView != null)
		{
			Utils.updateListView(listView);
			ItemAdapter itemAdapter = (ItemAdapter)listView.getAdapter();
			if(itemAdapter!=null)
				itemAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void hide(Main main)
	{
		visible = false;

	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_Casino = ((Main) getActivity()).getCasino();

		View view = inflater.inflate(R.layout.games_list_inside, container, false);

		return view;
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Category and selection are saved even when the view is already gone; only the scroll
		// position needs the list.
		outState.putInt(CATEGORY_PARAM, categoryId);
		outState.putInt(SELECTED_PARAM, currentSelected);

		View view = getView();
		if (view == null)
			return;
		ListView listView = (ListView) view.findViewById(R.id.listView);
		if (listView != null)
		{
			int index = listView.getFirstVisiblePosition();
			View firstVisibleView = listView.getChildAt(0);
			// Offset of the first visible child from the list's top edge, negative when it is
			// partly scrolled off: row 5 scrolled up 30 px saves index 5 and top -30.
			int top = (firstVisibleView == null)? 0: firstVisibleView.getTop();
			outState.putInt(TOP_PARAM, top);
			outState.putInt(INDEX_PARAM, index);
		}
	}


	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (getArguments() != null)
		{
			categoryId = getArguments().getInt(CATEGORY_PARAM);
		}

		// Saved state wins over the arguments, and a missing key reads as 0.
		if (savedInstanceState != null)
		{
			categoryId = savedInstanceState.getInt(CATEGORY_PARAM);
			currentSelected = savedInstanceState.getInt(SELECTED_PARAM);
			top = savedInstanceState.getInt(TOP_PARAM, 0);
			top_index = savedInstanceState.getInt(INDEX_PARAM, 0);
		}

		showProgressBar();

		// The listener is registered before update so that the changed callback for this update
		// reaches the fragment.
		m_Casino.addListener(this);
		m_Casino.update();

	}


	@Override
	public void changed(final Casino casino)
	{
		View view = getView();

		if (view == null)
			return;

		hideProgressBar();

		try
		{
			// Any exception from here on is printed and swallowed, leaving the list as it was.
			Casino.Category category = m_Casino.getCategory(categoryId);

			setView(view.findViewById(R.id.path), category);

			List<Object> items = new ArrayList<Object>();

			items.addAll(m_Casino.getGames(category));

			ListView listView = (ListView) view.findViewById(R.id.listView);

			Utils.updateListView(listView);

			listView.setDivider(null);
			listView.setDividerHeight(0);

			listView.setAdapter(new ItemAdapter(getActivity(), items, m_Casino));
			// The saved position is applied only to the first adapter built after creation;
			// zeroing it makes later refreshes start at the top.
			listView.setSelectionFromTop(top_index, top);
			top = 0;
			top_index = 0;

			m_Casino.getSlides();

			View slide = view.findViewById(R.id.slideShowContainer);
			Slides slides = new Slides();
			{
				// Banners are requested only when the layout has a slide show container.
				if (slide != null) {
					updateSlides(slide, slides);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The slide spinner is hidden on both success and error, unless the view is gone by then. An
	 * adapter is set only when the response holds a "banners" array.
	 */
	void updateSlides(View slide, Slides slides)
	{
		View progressBar = slide.findViewById(R.id.slide_progressBar);
		progressBar.setVisibility(View.VISIBLE);
		getApi().getCasinoGamesSlides(new RalnoRelAPI.ResponseFragmentJsonListener(this) {
			@Override
			public void onResponse(JSONObject response)
			{
				JSONArray banners = response.optJSONArray("banners");
				if (banners!=null) {
					// The banner pages are hosted by this fragment's child fragment manager.
					CasinoGamesSlidesAdapterNew adapter = new CasinoGamesSlidesAdapterNew(getChildFragmentManager(), banners, getApi());
					slides.setAdapter(adapter, banners.length(), slide);
				}
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onShowError(Response response)
			{
				progressBar.setVisibility(View.GONE);
			}
		});
	}


	void setView(final View view, final Casino.Category category)
	{
		int id = category.getId();

		ImageView imageView = (ImageView) view.findViewById(R.id.icon);

		// An empty icon URL hides the icon instead of loading it.
		if(category.getIcon().isEmpty())
		{
			imageView.setVisibility(View.GONE);
		}
		else
		{
			Picasso.get().load(category.getIcon()).into(imageView);
		}

		((TextView) view.findViewById(R.id.text)).setText(category.getTitle());
	}


	/**
	 * Adapter over a mixed list of Casino.Category and Casino.Game objects, where the row type
	 * decides which layout is inflated and recycled; changed fills it with games only.
	 */
	private class ItemAdapter extends ArrayAdapter<Object>
	{
		private List<Object> objects;
		private Casino casino;
		static final int CATEGORY_ITEM = 0;
		static final int GAME_ITEM = 1;
		static final int ITEM_TYPES_COUNT = 2;

		public ItemAdapter(Context context, List<Object> objects, Casino casino)
		{
			super(context, R.layout.live_beting_menu_item, objects);

			this.objects = objects;
			this.casino = casino;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Anything that is not a Game, unknown types included, is treated as a category row.
			final Object category = objects.get(position);

			if(category instanceof Casino.Category)
				return CATEGORY_ITEM;

			if(category instanceof Casino.Game)
				return GAME_ITEM;

			return CATEGORY_ITEM;
		}

		/**
		 * Replaces the list read by getCount, getItemViewType and getView, without notifying the
		 * list view.
		 */
		void setArray(List<Object> objects)
		{
			this.objects = objects;
		}

		@Override
		public int getCount()
		{
			return objects.size();
		}

		public View getView(final Casino.Game game, View view, final ViewGroup parent, int position)
		{
			final Integer type = GAME_ITEM;

			// A recycled view is reused only if its tag marks it as a game row; otherwise a fresh
			// game layout is inflated and tagged.
			if ((view == null) || (!view.getTag(R.string.OBJECT_TAG).equals(type)))
			{
				view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.game_item_inside, parent, false);
				getFontManager().updateFonts(view);
				view.setTag(R.string.OBJECT_TAG, type);
			}

			final URLImage iconImage = (URLImage) view.findViewById(R.id.icon);

			iconImage.setImageFromUrl(getApi().getImagePath(game.getIconUrl()));

			View viewSeparator = view.findViewById(R.id.separator);
			// Only the first row shows the separator.
			if (position==0)
				viewSeparator.setVisibility(View.VISIBLE);
			else
				viewSeparator.setVisibility(View.GONE);

			ImageView tagImage = (ImageView)view.findViewById(R.id.icon_tag);

			if(tagImage!=null)
			{
				// NEW, HOT and POP show a matching badge; any other tag hides it, so a recycled
				// row does not keep an old badge.
				int tag = game.getTag();
				switch (tag)
				{
					case Casino.Game.NEW:
						tagImage.setVisibility(View.VISIBLE);
						tagImage.setImageResource(R.drawable.tag_new);
						break;
					case Casino.Game.HOT:
						tagImage.setVisibility(View.VISIBLE);
						tagImage.setImageResource(R.drawable.tag_hot);
						break;
					case Casino.Game.POP:
						tagImage.setVisibility(View.VISIBLE);
						tagImage.setImageResource(R.drawable.tag_pop);
						break;
					default:
						if(tagImage!=null)
							tagImage.setVisibility(View.GONE);
						break;
				}
			}

			final int id = iconImage.getId();

			final TextView titleView = (TextView) view.findViewById(R.id.title);
			if (titleView != null) {
				// Game titles are parsed as HTML, so markup in them is rendered as styled text.
				titleView.setText(Html.fromHtml(game.getTitle()));
				titleView.setFocusable(false);
			}

			TextView categories = (TextView) view.findViewById(R.id.categories);
			final ArrayList<Casino.Category> rowCategories = casino.getCategories(game);

			if (rowCategories.size() > 0) {
				final StringBuilder c = new StringBuilder();
				// Titles are joined with ", " and each becomes its own span: "Slots" and "Live"
				// give "Slots, Live" with spans 0–5 and 7–11, as startPos moves 0 → 5 → 7 → 11.
				for (int i = 0; i < rowCategories.size(); ++i) {
					if (i != 0) {
						c.append(", ");
					}
					c.append(rowCategories.get(i).getTitle());
				}
				final SpannableString spannableString = new SpannableString(c.toString());

				// startPos skips the ", " separator between titles
				int startPos = 0;
				for (int i = 0; i < rowCategories.size(); ++i) {
					if (i != 0) {
						startPos += 2;
					}
					final int newCategoryId = rowCategories.get(i).getId();
					ClickableSpanNoUnderline clickableSpanBlack = new ClickableSpanNoUnderline() {
						@Override
						public void onClick(View widget) {
							// Tapping the category already shown does nothing; any other one is
							// opened through the host activity.
							if (categoryId != newCategoryId) {
								listener.onOpenCasinoCategory(newCategoryId);
							}
						}
					};
					final String rowCategoryTitle = rowCategories.get(i).getTitle();
					spannableString.setSpan(clickableSpanBlack, startPos, startPos + rowCategoryTitle.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					// The current category is drawn in LiveItemSpan2, the others in LiveItemSpan1.
					if (newCategoryId == categoryId) {
						TextAppearanceSpan textAppearanceSpanBlack = new TextAppearanceSpan(getContext(), R.style.LiveItemSpan2);
						spannableString.setSpan(textAppearanceSpanBlack, startPos,
								startPos + rowCategoryTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {

						TextAppearanceSpan textAppearanceSpanBlue = new TextAppearanceSpan(getContext(), R.style.LiveItemSpan1);
						spannableString.setSpan(textAppearanceSpanBlue, startPos,
								startPos + rowCategoryTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					startPos += rowCategoryTitle.length();
				}
				categories.setText(spannableString);
				// LinkMovementMethod is what routes taps on the text to the ClickableSpans.
				categories.setMovementMethod(LinkMovementMethod.getInstance());
				categories.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the row the same height when the game has no
				// categories.
				categories.setVisibility(View.INVISIBLE);
			}

			final View playIcon = view.findViewById(R.id.play_icon);
			playIcon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					listener.onOpenCasinoGame(game.getSlug());
					// The tapped position is kept in currentSelected, which onSaveInstanceState
					// stores.
					currentSelected = position;
				}
			});

			return view;
		}

		@Override
		public View getView(int position, View view, final ViewGroup parent)
		{
			final Integer type = getItemViewType(position);

			if(type == CATEGORY_ITEM)
			{
				// Category rows are inflated and tagged like game rows but are not bound to any
				// category data.
				if ((view == null) || (!view.getTag(R.string.OBJECT_TAG).equals(type)))
				{
					view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.category_inside_header, parent, false);//CATEGORY_ITEM
					view.setBackgroundDrawable(createLineBottom());
					getFontManager().updateFonts(view);
					view.setTag(R.string.OBJECT_TAG, CATEGORY_ITEM);
				}

				Object obj = objects.get(position);

				if(!(obj instanceof Casino.Category))
				{
					return null;
				}
			}
			else
			if(type == GAME_ITEM)
			{
				Object obj = objects.get(position);
				{
					final Casino.Game game = (Casino.Game) obj;
					view = getView(game, view, parent, position); //GAME_ITEM
					// Game rows alternate backgrounds: even positions use 0xFFFFFF, odd ones the
					// options_back color.
					if (position % 2 == 0)
						view.setBackgroundDrawable(createFillLineBottom(0xFFFFFF));
					else
						view.setBackgroundDrawable(createFillLineBottom(getResources().getColor(R.color.options_back)));
				}
			}


			return view;
		}

		@Override
		public int getViewTypeCount()
		{
			// Must match the two type constants so the ListView keeps a separate recycle pool for
			// each row type.
			return ITEM_TYPES_COUNT;
		}
	}

	abstract static class ClickableSpanNoUnderline extends ClickableSpan
	{
		@Override
		public void updateDrawState(TextPaint paint)
		{
			// Not calling super leaves out ClickableSpan's default link colour and underline, so
			// the TextAppearanceSpans alone set the look.
			paint.setUnderlineText(false);
		}
	}

	/**
	 * Implemented by the host activity: onOpenCasinoGame receives the game's slug and
	 * onOpenCasinoCategory a category id.
	 */
	public interface Listener
	{
		void onOpenCasinoGame(String gameId);

		void onOpenCasinoCategory(int categoryId);
	}
}
