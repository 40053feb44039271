/*
 * Shows any list of objects in a spinner by rendering each item's toString as HTML in the
 * register_spinner_item layout.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ToStringAdapter extends ArrayAdapter<Object> {
	private final ArrayList<Object> values;
	private final FontManager fontManager;

	public ToStringAdapter(FontManager fontManager, Context context, ArrayList<Object> values) {
		super(context, R.layout.register_spinner_item, values);
		this.values = values;
		this.fontManager = fontManager;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Fonts are applied only when a row is inflated; recycled rows keep them and only get new
		// text.
		if (rowView == null) {
			final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			rowView = inflater.inflate(R.layout.register_spinner_item, parent, false);
			fontManager.updateFonts( rowView );
		} 
		((TextView)rowView.findViewById( R.id.spinner_text )).setText( Html.fromHtml( getItem( position ).toString() ) );
		return rowView;
	}
}
