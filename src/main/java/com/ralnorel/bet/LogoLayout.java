/*
 * LinearLayout that paints the navbar logo behind its children, sized from its own height and kept
 * within the logoContainer child. onFinishInflate makes any layout change of the container
 * invalidate this layout, so the logo follows the container. dispatchDraw fits the logo between
 * the vertical margins, centres it horizontally, shifts it left if it would pass the container's
 * right edge, and skips it when it would then start before the container's left edge. setLogoAlpha
 * stores the alpha only; it takes effect on the next draw.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class LogoLayout extends LinearLayout {

    public LogoLayout(Context context) {
        super(context);
        init();
    }

    public LogoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LogoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {}

    final Paint paint = new Paint();

    public int logoAlpha = 255;

    void setLogoAlpha(int alpha) {
        logoAlpha = alpha;
    }

    @Override
    protected void onFinishInflate() {
        View container = findViewById(R.id.logoContainer);
        container.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                invalidate();
            }
        });

        super.onFinishInflate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        View container = findViewById(R.id.logoContainer);
        Drawable icon = getContext().getResources().getDrawable(R.drawable.navbarlogo);

        int height_margin = getResources().getDimensionPixelSize(R.dimen.navigation_logo_vertical_margin);
        // Logo height is the layout height minus the margin at top and bottom; 120 with margin 10
        // gives 100, and so width 384.
        float height = getHeight() - 2 * height_margin;

        // Logo width from its aspect ratio
        int width = (int) (3.8461537f * height);

        float x = (int) (getWidth() / 2) - width / 2;
        float y = (int) (height_margin);

        float _x = x + width;
        float _y = y + height;

        float container_x = container.getX() + container.getWidth();

        // With width 1000 the logo spans 308 to 692; a container from 200 to 600 shifts it left by
        // 92 to 216..600.
        if (_x > container_x) {
            float a = _x - container_x;

            x -= a;
            _x -= a;
        }

        // After shifting, a logo starting left of the container is not drawn at all rather than
        // clipped.
        if(x >= container.getX()) {
            icon.setAlpha(logoAlpha);
            icon.setBounds((int) x, (int)y, (int)_x, (int)_y);
            icon.draw(canvas);
        }

        // Drawing the icon before the children keeps them on top of the logo.
        super.dispatchDraw(canvas);
    }
}
