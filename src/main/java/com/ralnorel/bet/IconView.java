/*
 * ImageView that tints its drawable for released and pressed states. up and down hold color
 * resource ids, down defaults to orange, and up() with up of 0 removes the tint.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class IconView extends ImageView {
	public IconView(Context context) {
		super(context);
	}
	public IconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public IconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    private Drawable setFrom;
    private Drawable icon;

	int up;
	int down = R.color.orange;
	public void setColor(int up, int down) {
		this.up = up;
		this.down = down;
	}
	
	public void up() {
		// The current drawable is mutated once per newly set drawable, so the filter does not
		// touch other drawables sharing its state. After setImageDrawable(icon), getDrawable()
		// returns icon, so later calls reuse it.
		if (setFrom != getDrawable() && icon != getDrawable()) {
			setFrom = getDrawable();
			icon = getDrawable().mutate();
		}

        if (icon != null) {
            if (up != 0) {
                // Multiplying RGB by zero and adding the color paints every pixel in that color
                // while keeping its alpha.
                LightingColorFilter filter
                        = new LightingColorFilter(0xFF000000, getResources().getColor(up));
                icon.setColorFilter(filter);
                setImageDrawable(icon);
            } else {
                icon.setColorFilter(null);
                setImageDrawable(icon);
            }
        }
	}

	void down() {
		if (setFrom != getDrawable() && icon != getDrawable()) {
			setFrom = getDrawable();
			icon = getDrawable().mutate();
		}

        if (icon != null) {
            LightingColorFilter filter
                    = new LightingColorFilter(0xFF000000, getResources().getColor(down));
            icon.setColorFilter(filter);
            setImageDrawable(icon);
        }
	}
}
