/*
 * Button with a label and an icon found by child ids and filled from the IconTextButton
 * attributes: setFrom reads a text resource and an icon resource, and onFinishInflate applies
 * them. The icon child may be a TextView showing a string resource, or an ImageView showing a
 * drawable or a Picasso-loaded image.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class CustomImageTextSimpleButton extends CustomButton {
	protected int textId;
	protected int iconId;
	protected String iconImage;

	public CustomImageTextSimpleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomImageTextSimpleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageTextSimpleButton(Context context) {
		super(context);
	}

	public TextView getText() {
		return (TextView) findViewById(R.id.text);
	}

	public View getIcon() {
		return findViewById(R.id.icon);
	}

	/**
	 * Unchecked casts; callers test getIcon with instanceof first.
	 */
	public TextView getIconAsText() {
		return (TextView) findViewById(R.id.icon);
	}

	public ImageView getIconAsImage() {
		return (ImageView) findViewById(R.id.icon);
	}

	public TextView getValue() {
		return (TextView) findViewById(R.id.value);
	}

	@Override
	protected void onFinishInflate() {
		// A URL set through setImage before inflation takes precedence over the icon resource.
		if(iconImage !=null){
			setImage(iconImage);
		}else {
			setIconId(iconId);
		}
		if (getText() != null) {
			getText().setText(getContext().getText(textId));
		}
		super.onFinishInflate();
	}

	@Override
	protected void setFrom(AttributeSet attrs) {
		TypedArray ta  = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextButton, 0, 0);
		try{
			// Missing attributes yield 0 for both ids.
			textId = ta.getResourceId(5, 0);
			iconId = ta.getResourceId(3, 0);
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			ta.recycle();
		}
	}

	public int getTextId() {
		return textId;
	}

	public int getIconId() {
		return iconId;
	}

	public void setImage(String s) {
		iconImage = s;
		// Picasso loads asynchronously, and fit scales the image to the ImageView's laid-out size;
		// noFade shows it without a fade-in.
		Picasso.get()
				.load(iconImage)
				.noFade()
				.fit()
				.into(getIconAsImage());
	}
	
	public void setIconId(int id){
		iconId = id;
		if (getIcon() instanceof TextView){
			// A TextView icon with id 0 is cleared rather than given resource 0.
			if (iconId == 0)
				getIconAsText().setText("");
			else
				getIconAsText().setText(iconId);
		}
		else
			if (getIcon() instanceof ImageView){
				getIconAsImage().setImageResource(iconId);
			}
	}
}
