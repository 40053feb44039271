/*
 * Drives the live-casino category menu by listening to a CasinoLive model: when the model reports
 * a selection or a change, the adapter takes the model's categories list and redraws every row.
 * Each row shows the category name with either a remote image or a font glyph from Icons. A row is
 * marked selected when its id matches the model's current category id. Tapping a row calls
 * casinoLive.setCategory, which is how a choice made in the menu flows back into the model.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class CasinoLiveCategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CasinoLive.Listener
{
	FontManager fontManager;
	Icons icons;

	/**
	 * Looks up the row's views once. The glyph TextView gets the Icomoon typeface here, so every
	 * glyph set later in onBindViewHolder renders in that font.
	 */
	private static class CategoryViewHolder extends RecyclerView.ViewHolder
	{
		public final TextView title;
		public final URLImage iconImage;
		public final TextView icon;
		public final View all;

		public CategoryViewHolder(View itemView, FontManager fontManager)
		{
			super(itemView);

			this.title = (TextView) itemView.findViewById(R.id.title);
			this.iconImage = (URLImage) itemView.findViewById(R.id.iconImage);
			this.icon = (TextView) itemView.findViewById(R.id.icon);
			this.icon.setTypeface(fontManager.getTypeface(FontManager.Icomoon));
			this.all = itemView;
		}
	}

	CasinoLive casinoLive;

	/**
	 * Starts empty, so getItemCount is 0 until the model first calls selected or changed. After
	 * that it refers to the model's own list object, not a copy.
	 */
	ArrayList<CasinoLive.Category> categories = new ArrayList<CasinoLive.Category>();

	public CasinoLiveCategoriesAdapter(FontManager _fontManager, Icons _icons, CasinoLive _casinoLive)
	{
		fontManager = _fontManager;
		icons = _icons;
		casinoLive = _casinoLive;
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		Context ctx = parent.getContext();

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.live_casino_menu_item, parent, false);

		fontManager.updateFonts(itemView);

		return new CategoryViewHolder(itemView, fontManager);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position)
	{
		final CasinoLive.Category category = categories.get(position);


		CategoryViewHolder holder = (CategoryViewHolder) _holder;

		holder.title.setText(category.getName());

		// A non-null image URL wins: the image is tinted white and shown, and the glyph is hidden.
		// Both branches set both visibilities because a recycled holder may still be in the other
		// state.
		if (category.getIconImage() != null)
		{
			holder.iconImage.setColorFilter(Color.WHITE);

			holder.iconImage.setImageFromUrl(category.getIconImage());
			holder.iconImage.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.GONE);
		}
		else
		{
			holder.icon.setText(icons.icon(category.getIcon()));


			holder.iconImage.setVisibility(View.GONE);
			holder.icon.setVisibility(View.VISIBLE);
		}

		final String id = category.getId();

		// Selection is recomputed from the model on every bind, so recycled rows never keep a
		// stale highlight.
		holder.all.setSelected(id.equals(casinoLive.categoryId()));

		holder.all.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The model receives the new id and the tapped row is highlighted at once, without
				// waiting for a redraw.
				casinoLive.setCategory(id);

				holder.all.setSelected(true);
			}
		});
	}

	@Override
	public int getItemCount()
	{
		return this.categories.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	/**
	 * Both model callbacks swap in the current list and redraw every row, which also refreshes
	 * which row is highlighted.
	 */
	@Override
	public void selected(CasinoLive casinoLive)
	{
		this.categories = casinoLive.categories;

		notifyDataSetChanged();
	}

	@Override
	public void changed(CasinoLive casinoLive)
	{
		this.categories = casinoLive.categories;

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

}
