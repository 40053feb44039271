/*
 * Extends the expandable layout so its clickable child carries a text label and an Arrow view. The
 * label resource id is read from XML attributes in the constructor but applied only in
 * onFinishInflate, once the children exist. show and hide switch the expanded container's
 * visibility and fold or unfold the arrow, then call the base class so the listener is notified.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class ExpandButton  extends ExpandButtonBase {
  private int textId;

  public ExpandButton( Context context) {
    super(context);
  }

  public ExpandButton( Context context, AttributeSet attrs) {
    super(context, attrs);
    // Only the attribute constructors read attributes; the one-argument constructor leaves textId
    // at 0, so no label is applied.
    setFrom(attrs);
  }

  public ExpandButton( Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setFrom(attrs);
  }

  void setFrom(AttributeSet attrs) {
    TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextButton, 0, 0);
    try {
      // Index 5 of the IconTextButton styleable; 0 is returned when the attribute is absent and
      // means "no label".
      textId = array.getResourceId(5, 0);
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      // Recycled in finally so the TypedArray is released even if reading fails.
      array.recycle();
    }
  }

  public void setButtonText(String s) {
    ((TextView) getButton().findViewById(R.id.text)).setText(s);
  }

  public void setButtonText(int resId) {
    ((TextView) getButton().findViewById(R.id.text)).setText(resId);
  }


  public Arrow getArrow() {
      return (Arrow) getButton().findViewById(R.id.arrow);
  }

  public void show() {
    View container = getContainer();
    Arrow arrow = getArrow();
    // Acts only when the container is currently GONE, so a repeated show does not re-run unfold;
    // the listener is still notified every time through super.show.
    if (container != null && arrow != null && container.getVisibility() == View.GONE) {
      container.setVisibility(View.VISIBLE);
      arrow.unfold();
    }
    super.show();
  }

  public void hide() {
    View container = getContainer();
    Arrow arrow = getArrow();
    if (container != null && arrow != null && container.getVisibility() == View.VISIBLE) {
      container.setVisibility(View.GONE);
      arrow.fold();
    }
    super.hide();
  }

  @Override
  protected void onFinishInflate() {
    View button = getButton();
    // Returning here also skips super.onFinishInflate, so the base class never wires the click and
    // layout listeners.
    if (button == null)
      return;
    if (textId != 0) {
      ((TextView) button.findViewById(R.id.text)).setText(textId);
    }
    super.onFinishInflate();
  }

}
