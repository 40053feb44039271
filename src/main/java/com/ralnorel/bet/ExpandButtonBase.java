/*
 * A LinearLayout that pairs a clickable child (expandButton) with a collapsible child
 * (expandedContainer) and reports changes to an optional Listener. onFinishInflate collapses the
 * container, makes the button toggle it on click, and watches layout changes so the listener hears
 * onExpanded when the layout grows while the container is visible. The base show and hide only
 * notify the listener; subclasses change visibility and then call super.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ExpandButtonBase extends LinearLayout {
  /**
   * Every callback receives this layout as its view argument.
   */
  interface Listener {
    public void onShow(View view);

    public void onHide(View view);

    public void onIteraction(View view);

    public void onExpanded(View view);
  }

  private Listener listener;

  public ExpandButtonBase( Context context) {
    super(context);
  }

  public ExpandButtonBase( Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ExpandButtonBase( Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setListener( Listener listener) {
    this.listener = listener;
  }

  View getButton() {
    return findViewById(R.id.expandButton);
  }

  public View getContainer() {
    return findViewById(R.id.expandedContainer);
  }

  public void show() {
    if (listener != null)
      listener.onShow(this);
  }

  /**
   * Chooses by the container's visibility: GONE leads to show, VISIBLE or INVISIBLE leads to hide;
   * without a container nothing happens.
   */
  public void toglle() {
    View container = getContainer();
    if (container == null)
      return;
    if (container.getVisibility() == View.GONE) {
      show();
    } else {
      hide();
    }
  }

  public void hide() {
    if (listener != null)
      listener.onHide(this);
  }
  @Override
  protected void onFinishInflate() {
    View button = getButton();
    View container = getContainer();
    // Both children are required; otherwise the layout gets no click handling and the container
    // keeps its inflated visibility.
    if (button == null || container == null)
      return;

    // Starts collapsed, so the first click takes the show branch of toglle.
    container.setVisibility(View.GONE);

    button.setClickable(true);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick( View view) {
        // onIteraction fires before toggling, so the listener still sees the pre-click visibility.
        if (listener != null)
          listener.onIteraction(ExpandButtonBase.this);
        toglle();
      }
    });
    addOnLayoutChangeListener(new OnLayoutChangeListener() {
      @Override
      public void onLayoutChange( View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int height = bottom - top;
        int oldHeight = oldBottom - oldTop;
        // Fires only on growth, e.g. a height going from 100 to 300 after the container appears;
        // shrinking or an unchanged height is ignored.
        if (height > oldHeight && listener != null && container.getVisibility() == View.VISIBLE) {
          listener.onExpanded(ExpandButtonBase.this);
        }
      }
    });
    super.onFinishInflate();
  }
}
