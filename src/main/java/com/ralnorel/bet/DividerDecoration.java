/*
 * Draws one-pixel-style divider lines over a RecyclerView laid out by a LinearLayoutManager. A
 * line is drawn at the top of each visible item except the item at position 0, plus one under the
 * last item once it is visible.
 */
package com.ralnorel.bet;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

class DividerDecoration extends RecyclerView.ItemDecoration {

  private final LinearLayoutManager layoutManager;
  Paint paint;
  int dividerColor;

  public DividerDecoration(LinearLayoutManager layoutManager, int dividerColor) {
    this.dividerColor = dividerColor;
    this.layoutManager = layoutManager;

    paint = new Paint();
    paint.setColor(dividerColor);
  }


  @Override
  public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
    if (parent.getAdapter() == null)
      return;

    View view = null;

    int firstPosition = layoutManager.findFirstVisibleItemPosition();
    int lastPosition = layoutManager.findLastVisibleItemPosition();
    // Skipping position 0 leaves the top edge of the list without a line.
    if (firstPosition == 0) {
      ++firstPosition;
    }

    for (int i = firstPosition; i <= lastPosition; ++i) {
      view = layoutManager.findViewByPosition(i);

      if (view == null) {
        continue;
      }

      c.drawLine(0, view.getTop(), view.getRight(), view.getTop(), paint);
    }

    // "view" holds the lookup for lastPosition, so the bottom line is drawn only when the
    // adapter's final item is on screen and found.
    if (lastPosition >= parent.getAdapter().getItemCount() - 1 && view != null) {
      c.drawLine(0, view.getBottom(), view.getRight(), view.getBottom(), paint);
    }

    super.onDrawOver(c, parent, state);
  }
}
