/*
 * A TextView that keeps the size from its first successful measurement: once the measured width
 * and height are positive, later passes reuse them, so changes of text never resize it.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FixWidthTextView extends TextView {

  public FixWidthTextView( Context context) {
    super(context);
  }

  public FixWidthTextView( Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FixWidthTextView( Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int w = getMeasuredWidth();
    int h = getMeasuredHeight();
    // A zero size means no measurement has happened yet, so the normal TextView measurement runs.
    if (w <= 0 || h <= 0) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      setMeasuredDimension(w, h);
    }
  }
}
