/*
 * Lays out an event header whose tabs panel slides in from the right and whose height animates,
 * sizing its parts from the screen width after inflation. open() and close() run 300 ms animations
 * that move the tabs container's right margin, drive both team layouts and interpolate this view's
 * height, posting a layout request each frame. A state field gates them: open() acts only when
 * closed, close() only when opened, so calls made mid-animation return false. While closed,
 * onMeasure takes the height from the left part's minimum height; disableTabs and enableTabs hide
 * or restore the panel.
 */
package com.ralnorel.bet;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class EventHeaderTablet extends RelativeLayout {
	int tabs_width;
	int tabs_container_width;
	int min_tabs_height;
	int min_tabs_height_current;
	int full_width;
	int tabs_container_last_height;

	/**
	 * The states cycle closed, opening, opened, closing, closed; only the animation end listeners
	 * move the state to opened or closed.
	 */
	final int TAB_CONTENT_CLOSED = 0;
	final int TAB_CONTENT_CLOSING = 1;
	final int TAB_CONTENT_OPENED = 2;
	final int TAB_CONTENT_OPENING = 3;
	int tabContentState = TAB_CONTENT_CLOSED;

    private class RequestLayoutRunnable implements Runnable {
        @Override
        public void run() {
            requestLayout();
        }
    }
    /**
     * One shared instance is posted from every animation frame, so each frame's new height and
     * margin are applied on a later pass of the message loop rather than inside the animator
     * callback.
     */
    RequestLayoutRunnable requestLayoutRunnable = new RequestLayoutRunnable();

	int startHeight = 0;
	int endHeight = 0;
	/**
	 * Kept so close() can ask the left part for its minimum height outside a measure pass; it
	 * stays 0 until the first measure.
	 */
	int lastWidthMeasureSpec = 0;

	public EventHeaderTablet(Context context) {
		super(context);
	}

	public EventHeaderTablet(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EventHeaderTablet(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Sizes are derived from the screen width
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
		// Example with a 1280-pixel-wide screen: tabs 50, container 462, full width 512, and
		// minimum open height 512*310/510 = 311.
		tabs_width = (int) (metrics.widthPixels*0.0390625f); // 20/512
		tabs_container_width = (int) (metrics.widthPixels*0.3609375f);
		full_width = (int) (metrics.widthPixels*0.4f);
		min_tabs_height = (int) (((float)full_width)*310/510f); // 310/510
		min_tabs_height_current = 0;
		
		final View header_right_tabs = findViewById(R.id.header_right_tabs);
		ViewGroup.LayoutParams lp = header_right_tabs.getLayoutParams();
		lp.width = tabs_width;
		
		final View header_right_tabs_container = findViewById(R.id.header_right_tabs_container);
		lp = header_right_tabs_container.getLayoutParams();
		lp.width = tabs_container_width;

		final View tabs_container = findViewById(R.id.tabs_container);
		lp = tabs_container.getLayoutParams();
		lp.width = full_width;
		MarginLayoutParams mlp = (MarginLayoutParams)lp;
		// Pushing the panel out by its whole width hides it fully until enableTabs pulls it back
		// to -tabs_container_width.
		mlp.rightMargin = -full_width;
		
		final View bottom_shadow = findViewById(R.id.bottom_shadow);
		lp = bottom_shadow.getLayoutParams();
		lp.width = full_width;
	}
	
	boolean open() {
		if (!isClosed())
			return false;

		tabContentState = TAB_CONTENT_OPENING;

		final View header_right_tabs_container = findViewById(R.id.header_right_tabs_container);
		header_right_tabs_container.setVisibility(View.VISIBLE);
		
		final MarginLayoutParams container_params = (MarginLayoutParams) findViewById(R.id.tabs_container).getLayoutParams();
		final ScoreHeaderLayout team1 = (ScoreHeaderLayout) findViewById(R.id.team1);
		final ScoreHeaderLayout team2 = (ScoreHeaderLayout) findViewById(R.id.team2);
		
		// endHeight never shrinks the header, so a header already taller than min_tabs_height
		// keeps its height while opening.
		startHeight = getLayoutParams().height;
		endHeight = Math.max(startHeight, min_tabs_height);
		
		ValueAnimator va = ValueAnimator.ofFloat(0,1);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				
				// At value 0 the margin is -tabs_container_width and at 1 it is 0, sliding the
				// container into view; at 0.5 with a width of 462 it is -231.
				container_params.rightMargin = (int)(-tabs_container_width*(1-value)); 
				
				team1.opening(value);
				team2.opening(value);
				
				getLayoutParams().height = (int)(startHeight + (endHeight-startHeight)*value);
				
				post(requestLayoutRunnable);
			}
		});
		va.addListener(new AnimationUtils.AnimatorEndListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The end listener sets every value to its final one directly rather than relying
				// on the last update frame.
				tabContentState = TAB_CONTENT_OPENED;

				team1.opening(1);
				team2.opening(1);
				
				container_params.rightMargin = 0;
				
				getLayoutParams().height = endHeight;
				
				post(requestLayoutRunnable);
			}
		});
		va.setDuration(300);
		va.start();
		
		return true;
	}
	
	boolean close() {
		if (!isOpen())
			return false;

		tabContentState = TAB_CONTENT_CLOSING;

		final View header_right_tabs_container = findViewById(R.id.header_right_tabs_container);
		
		final MarginLayoutParams container_params = (MarginLayoutParams) findViewById(R.id.tabs_container).getLayoutParams();
		final ScoreHeaderLayout team1 = (ScoreHeaderLayout) findViewById(R.id.team1);
		final ScoreHeaderLayout team2 = (ScoreHeaderLayout) findViewById(R.id.team2);
		
		startHeight = getLayoutParams().height;
		// The target is the closed height that onMeasure will enforce afterwards, computed with
		// the width spec from the last measure.
		endHeight = ((LiveHeaderHeightLayout)findViewById(R.id.header_left)).getMinHeight(lastWidthMeasureSpec);

		ValueAnimator va = ValueAnimator.ofFloat(0,1);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				
				container_params.rightMargin = (int)(-tabs_container_width*value); 
				
				team1.closing(value);
				team2.closing(value);
				
				getLayoutParams().height = (int)(startHeight + (endHeight-startHeight)*value);
				
				post(requestLayoutRunnable);
			}
		});
		va.addListener(new AnimationUtils.AnimatorEndListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Height is not set here; the posted layout triggers onMeasure, which now sees the
				// closed state and applies the left part's minimum height.
				tabContentState = TAB_CONTENT_CLOSED;
				
				team1.closing(1);
				team2.closing(1);

				// Hidden only after the slide-out finishes, so the container stays visible
				// throughout the animation.
				header_right_tabs_container.setVisibility(View.INVISIBLE);

				container_params.rightMargin = -tabs_container_width;
				
				post(requestLayoutRunnable);
			}
		});
		va.setDuration(300);
		va.start();
		
		return true;
	}
	
	void disableTabs() {
		final View tabs_container = findViewById(R.id.tabs_container);
		tabs_container.setVisibility(View.GONE); // Disables its clicking
		MarginLayoutParams container_params = (MarginLayoutParams) tabs_container.getLayoutParams();
		// Same offset as after inflation, so enableTabs can recognise the disabled position.
		container_params.rightMargin = -full_width;
		tabs_container.requestLayout();
	}
	
	void enableTabs() {
		final View tabs_container = findViewById(R.id.tabs_container);
		tabs_container.setVisibility(View.VISIBLE);
		MarginLayoutParams container_params = (MarginLayoutParams) tabs_container.getLayoutParams();
		// Only the disabled offset is replaced, so an opened panel at margin 0 keeps its place.
		if (container_params.rightMargin == -full_width) {
			container_params.rightMargin = -tabs_container_width;
		}
		requestLayout();
	}

	boolean isOpen() {
		return tabContentState == TAB_CONTENT_OPENED;
	}

	boolean isClosed() {
		return tabContentState == TAB_CONTENT_CLOSED;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {	
		lastWidthMeasureSpec = widthMeasureSpec;

		// While closed, the header height follows the minimum height of the left part
		if (tabContentState == TAB_CONTENT_CLOSED) {
			LiveHeaderHeightLayout header_left = (LiveHeaderHeightLayout) findViewById(R.id.header_left);
			
			getLayoutParams().height = header_left.getMinHeight(widthMeasureSpec);
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
