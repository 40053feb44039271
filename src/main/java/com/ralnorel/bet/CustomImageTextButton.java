/*
 * Extends the icon-and-text button with a normal and an active colour read from the IconTextButton
 * attributes. It supplies state listeners that repaint the label, and optionally the icon, with
 * the active colour on press and the normal colour on release. setFrom fills both colours, and
 * onFinishInflate installs the full recolouring listener unless one is already set.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomImageTextButton extends CustomImageTextSimpleButton {
	public CustomImageTextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageTextButton(Context context) {
		super(context);
	}
	
	private int color;
	private int activeColor;

	/**
	 * A TextView icon gets a text colour and an ImageView icon gets a colour filter; any other
	 * icon type, or a missing label, is left alone.
	 */
	protected StateChangeListener changeIconAndText(){
		return new StateChangeListener(){

			@Override
			public void onUp(View view) {
				if (getText() != null)
					getText().setTextColor(color);
				if (getIcon() instanceof TextView)
					getIconAsText().setTextColor(color);
				else
					if (getIcon() instanceof ImageView){
						getIconAsImage().setColorFilter(color);
					}
			}

			@Override
			public void onDown(View view) {
				int c = activeColor;
				if (getText() != null)
					getText().setTextColor(c);
				if (getIcon() instanceof TextView)
					getIconAsText().setTextColor(c);
				else
					if (getIcon() instanceof ImageView){
						getIconAsImage().setColorFilter(c);
					}
					
			}
			
		};
	}
	
	/**
	 * Recolours only the view with id text, unlike changeIconAndText, and expects that view to
	 * exist.
	 */
	public StateChangeListener changeText(){
		return new StateChangeListener(){

			@Override
			public void onUp(View view) {
				((TextView)findViewById(R.id.text)).setTextColor(color);
			}

			@Override
			public void onDown(View view) {
				int c = activeColor;
				((TextView)findViewById(R.id.text)).setTextColor(c);	
			}
			
		};
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs after super, so a subclass that sets a listener before calling super keeps its own.
		if (listener == null)
			setStateChangeListener(changeIconAndText());
		if (getText() != null)
			getText().setText(getContext().getText(textId));
	}

	@Override
    protected void setFrom(AttributeSet attrs) {
		super.setFrom(attrs);
		// Called after super.setFrom, so textId and iconId are already read; index 1 holds the
		// normal colour and index 0 the active one, each falling back to a colour resource.
		TypedArray ta  = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextButton, 0, 0);
		try{
			color = ta.getColor(1, getContext().getResources().getColor(R.color.tablet_left_big));
			activeColor = ta.getColor(0, getContext().getResources().getColor(R.color.tablet_left_big_active));
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			ta.recycle();
		}
	}
	
}
