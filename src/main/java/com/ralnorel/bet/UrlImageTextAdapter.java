/*
 * Fills an adapter view with rows built from image_text_list_item, inflating a row only when no
 * recycled view is passed in. Each row's URLImage gets the item's image URL.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class UrlImageTextAdapter extends ArrayAdapter<ImageTextInterface> {

    private final ArrayList<ImageTextInterface> values;
    private final FontManager fontManager;

    public UrlImageTextAdapter(FontManager fm, Context context, ArrayList<ImageTextInterface> values) {
        super(context, R.layout.image_text_list_item, values);
        this.values = values;
        this.fontManager = fm;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.image_text_list_item, parent, false);

            // Fonts are applied only to newly inflated rows; recycled rows already have them.
            fontManager.updateFonts(rowView);
        }
        ImageTextInterface item = getItem(position);
        URLImage image = (URLImage) rowView.findViewById(R.id.image);
        // Turns off resizing, so the image is loaded at its natural size rather than the row's
        // size.
        image.sizeTo = false;

        // URLImage blanks itself when the URL changes, so a recycled row does not show the
        // previous item's picture.
        image.setImageFromUrl(item.getImage());

        return rowView;
    }
}
