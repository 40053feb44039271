/*
 * A URLImage that shows each downloaded bitmap inside a RoundCornersDrawable, using a corner size
 * read from resources in every constructor.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

public class URLRoundCorners extends URLImage {

    public float cornersSize;

    public URLRoundCorners(Context context) {
        super(context);
        init();
    }

    public URLRoundCorners(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public URLRoundCorners(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        // getDimension returns the value already converted to pixels.
        cornersSize = getContext().getResources().getDimension(R.dimen.icon_corner);
    }

    @Override
    public void onBitmapDownloaded(Bitmap bitmap) {
        // Overrides the parent's handler, so any Effect set on the view is skipped; a null bitmap
        // leaves the current image unchanged.
        if (bitmap != null) {
            setImageDrawable(new RoundCornersDrawable(bitmap, cornersSize));
        }
    }

}
