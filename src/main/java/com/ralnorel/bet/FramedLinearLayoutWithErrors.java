/*
 * Like FramedLinearLayout, it paints a rounded card behind its children. Each visible child
 * carrying an Integer under COLOR_TAG first gets its band filled with that color. The band of the
 * last visible child has rounded bottom corners, so it matches the card's outline. The stroke
 * border and the separators between visible children are drawn last, so they sit over the colored
 * bands.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class FramedLinearLayoutWithErrors extends LinearLayout {
    
    final Paint paint = new Paint();
    private boolean draw = true;

    /**
     * Corner radii for Path.addRoundRect, as x/y pairs for top-left, top-right, bottom-right and
     * bottom-left. Only the two bottom pairs are set to cornerSize.
     */
    float[] bottom = new float[8];
    
    int fillColor = 0xffffffff;
    int strokeColor = 0xffbfbfbf;
    
    Path path = new Path();

	public FramedLinearLayoutWithErrors (Context context) {
		super(context);
		this.setBackgroundColor(0x000000);
		this.setWillNotDraw(false);
	}
	
	public FramedLinearLayoutWithErrors (Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setBackgroundColor(0x000000);
		this.setWillNotDraw(false);
		
		this.setFrom(attrs);

	}
	
	public FramedLinearLayoutWithErrors (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setBackgroundColor(0x000000);
		this.setWillNotDraw(false);

		this.setFrom(attrs);

	}
	
	void setColors(int fill, int stroke) {
		this.fillColor = fill;
		this.strokeColor = stroke;
	}
	
	void setFrom(AttributeSet attrs) {
		TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.IconTextButton, 0, 0);
		try {
			fillColor = a.getColor(2, fillColor);
			strokeColor = a.getColor(4, strokeColor);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			a.recycle();
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (this.isDraw()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(fillColor);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(0);
			int width = this.getWidth();
			int height = this.getHeight();
			
			float cornerSize = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_corner);
			
			RectF r = new RectF(1, 1, width-1, height-1);
			
			int cc = this.getChildCount();
			// The count of visible children lets the second loop recognize the last visible child.
			int oc = 0;
			for (int i = 0; i < cc; i++) {
				View v = this.getChildAt(i);
				if (v.getVisibility() == VISIBLE)
						oc++;
			}
			
			canvas.drawRoundRect(r, cornerSize, cornerSize, paint);
			paint.setStyle(Paint.Style.FILL);
			int offset = 0;
			int oc1 = 0;
			for (int i = 0; i < cc; i++) {
				View v = this.getChildAt(i);
				if (v.getVisibility() == VISIBLE) {
					Object o = v.getTag(R.string.COLOR_TAG);
					if (o != null && o instanceof Integer) {
						paint.setColor((int) ((Integer) o));
						// the last visible child gets rounded bottom corners
						if (oc1 == oc - 1) {
							path.reset();
							bottom[0] = 0;
							bottom[1] = 0;
							bottom[2] = 0;
							bottom[3] = 0;
							bottom[4] = cornerSize;
							bottom[5] = cornerSize;
							bottom[6] = cornerSize;
							bottom[7] = cornerSize;
							// The band is inset one pixel from top and bottom, so it does not
							// cover the separator lines drawn later.
							path.addRoundRect(new RectF(0, offset + 1, width, offset + v.getHeight() - 1), bottom, Path.Direction.CW);
							path.close();
							canvas.drawPath(path, paint);
						}
						else
							canvas.drawRect(0, offset + 1, width, offset + v.getHeight() - 1, paint);
					}
					// Only VISIBLE children advance offset; INVISIBLE and GONE ones add no height.
					offset += v.getHeight();
					oc1++;
				}
			}
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(strokeColor);
			canvas.drawRoundRect(r, cornerSize, cornerSize, paint);			
					
			offset = 0;
			int j = 0;
			for (int i = 0; i < cc; i++) {
				View v = this.getChildAt(i);
				// j stops one short of the visible count, so each visible child except the last
				// gets a line beneath it. Visible heights 40, 50 and 30 give lines at 40 and 90.
				if (v.getVisibility() == VISIBLE && j < oc - 1) {
					offset += v.getHeight();
					canvas.drawLine(0, offset, width, offset, paint);
					j++;
				}
			}			
		}
		// Children are painted after the frame, so they appear above the bands and lines.
		super.dispatchDraw(canvas);
	}

	public boolean isDraw() {
		return draw;
	}

	public void setDraw(boolean draw) {
		this.draw = draw;
	}


}
