/*
 * Image view that draws a loaded bitmap to fill the whole view. It trims the bitmap's top and
 * bottom equally so the bitmap's aspect ratio matches the view's. Drawables that are not bitmaps
 * fall back to the drawing of the URLImage parent.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

public class URLBlureImage extends URLImage {

    private Paint paint;
    private final Rect src = new Rect();
    private final Rect dst = new Rect();

    public URLBlureImage(Context context){
        super(context);
        // Every constructor sets sizeTo to false.
        this.sizeTo = false;
    }

    public URLBlureImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.sizeTo = false;
    }

    public URLBlureImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.sizeTo = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // URLImage draws other drawable types. A bitmap drawable with no bitmap, or a view with
        // zero size, draws nothing.
        if (getDrawable() != null && getDrawable() instanceof  BitmapDrawable) {

            final int height = getHeight();
            final int width = getWidth();
            final BitmapDrawable drawable = ((BitmapDrawable) getDrawable());
            if (drawable.getBitmap()!=null && width>0 && height>0) {

                // The paint is created once, on the first draw that has a bitmap, and is reused
                // after that.
                if (paint == null) {
                    paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(true);
                }

                final float ratio = (float)width/height;
                final Bitmap bitmap = drawable.getBitmap();
                final int bitmap_width = bitmap.getWidth();
                final int bitmap_height = bitmap.getHeight();
                src.left = 0;
                src.right = bitmap_width;
                // This is the source height that matches the view's aspect at full bitmap width. A
                // 200x100 view has ratio 2, so a 400x400 bitmap gives 200, and rows 100 to 300 are
                // used.
                float nh = bitmap_width/ratio;

                // Crop the bitmap vertically around its centre to match the view's aspect ratio
                if(nh<bitmap_height) {
                    src.top = (int)(bitmap_height/2-nh/2);
                    src.bottom = (int)(bitmap_height/2+nh/2);
                } else {
                    src.top = 0;
                    src.bottom = bitmap_height;
                }


                // dst.left and dst.top stay at 0 from construction, so the source fills the whole
                // view.
                dst.right = width;
                dst.bottom = height;

                canvas.drawBitmap(bitmap, src, dst, paint);
            }
        } else {
            super.onDraw(canvas);
        }

    }
}
