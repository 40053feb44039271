/*
 * Custom view that draws one split-flap card. flipTo sets a target text and, if it differs, starts
 * a two-phase animation: PART1 folds the top half of the current text down over the new text, and
 * PART2 unfolds the bottom half of the new text. Each onDraw advances time by elapsed seconds
 * times speed and posts another invalidate 25 ms later, so frames continue until the state returns
 * to IDLE. A divider is drawn across the middle in every state.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class FlipCard extends View {
	final int dividerColor = 0xFF222222;
	final int cardColor = 0xFF343331;
	final int textColor = 0xFFCCCCCC;

	Handler handler = new Handler();

	/**
	 * Text shown while idle; start() sets it directly without animating.
	 */
	String current = "0";
	String flipTo;

	/**
	 * Time of the previous frame; each onDraw measures its delta from here.
	 */
	long timeStamp = 0;

	enum State {
		IDLE, PART1, PART2
	}

	State state = State.IDLE;

	float time = 0;// animation phase progress, normally [0; 1]
	/**
	 * At 2 units per second each phase takes 0.5 s, so a whole flip takes 1 s.
	 */
	float speed = 2f; // time units per second

	private Paint paint = new Paint();
	RectF rectangle = new RectF();

	public void start(String text) {
		state = State.IDLE;
		current = text;
	}

	/**
	 * The argument is the whole flip duration in seconds, spread over two phases of one unit each,
	 * e.g. 0.5 gives speed 4 and 0.25 s per phase.
	 */
	public void setAnimationTime(float time) {
		speed = 2 / time;// time units per second
	}

	public void flipTo(String text) {
		flipTo = text;
		// Equal text starts nothing, but flipTo is still stored; a different text restarts at
		// PART1 even mid-flip.
		if (!text.equals(current)) {
			// Resets the clock so the first frame's delta is measured from now.
			timeStamp = System.currentTimeMillis();
			precedeAnimation();
			state = State.PART1;
			time = 0;
		}
	}

	public void precedeAnimation() {
		// A 25 ms delay gives about 40 frames per second.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		}, 25);
	}

	public FlipCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FlipCard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlipCard(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		int pad = 0;
		int rectLeft = 0 + pad;
		int rectTop = 0;
		int rectRight = width - pad;
		int rectBottom = height;

		rectangle.set(rectLeft, rectTop, rectRight, rectBottom);

		// The clip extends 10% of the width past each side, e.g. width 100 gives -10 to 110, and
		// covers only the top half.
		int cutAreaLeft = (int) (width * (-0.1f)) + pad;// prevent text embitering
		int cutAreaRight = cutAreaLeft + width + 2 * (pad - cutAreaLeft);
		int cutAreaTop = rectTop;
		int cutAreaBottom = height / 2;

		int textX = rectLeft + (rectRight - rectLeft) / 2;
		// Text is 80% of the height with its baseline a third of the size below the middle, e.g.
		// height 60 gives size 48 and baseline 46.
		float textSize = height * 0.8f;
		float textY = textSize / 3.0f + height / 2;

		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		canvas.save();

		long now = System.currentTimeMillis();
		float delta = (now - timeStamp) / 1000.0f;// in seconds
		// Clamps delta to 0 to 0.30 s, so a long gap between frames advances at most 0.6 units at
		// speed 2 instead of jumping past a phase.
		if (delta < 0)
			delta = 0;
		else if (delta > 0.30f)
			delta = 0.30f;
		float deltaT = speed * delta;
		timeStamp = now;

		// progress of the current phase, clamped for drawing only
		float progress;

		switch (state) {
		case IDLE:
			canvas.translate(0, height / 2);
			canvas.translate(0, -height / 2);

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(cardColor);
			canvas.drawRoundRect(rectangle, 10, 10, paint);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			canvas.drawText(current, textX, textY, paint);
			break;
		// Draws the card with the current text, clips the top half and draws the new text there,
		// then scales the current text's top half by 1 - progress toward the middle line, e.g.
		// progress 0.5 leaves it at half height.
		case PART1:
			time += deltaT;
			progress = time;
			if (progress > 1.0f) {
				progress = 1.0f;
			}

			canvas.translate(0, height / 2);
			canvas.translate(0, -height / 2);
			paint.setColor(cardColor);
			canvas.drawRoundRect(rectangle, 10, 10, paint);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			canvas.drawText(current, textX, textY, paint);
			canvas.translate(0, height / 2);
			canvas.translate(0, -height / 2);
			canvas.clipRect(cutAreaLeft, cutAreaTop, cutAreaRight, cutAreaBottom);
			paint.setColor(cardColor);
			canvas.drawRoundRect(rectangle, 10, 10, paint);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			canvas.drawText(flipTo, textX, textY, paint);

			// flip
			canvas.translate((rectLeft + rectRight) / 2, height / 2);
			canvas.scale(1.0f, (float) 1.0 - progress);
			canvas.skew(-0.1f * progress, 0.0f);
			canvas.translate(-(rectLeft + rectRight) / 2, -height / 2);

			canvas.clipRect(cutAreaLeft, cutAreaTop, cutAreaRight, cutAreaBottom);
			paint.setColor(cardColor);
			canvas.drawRoundRect(rectangle, 10, 10, paint);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			canvas.drawText(current, textX, textY, paint);

			// schedule next frame
			precedeAnimation();

			// Overflow carries into PART2, e.g. time 1.2 starts PART2 at 0.2.
			if (time > 1.0f) {
				time -= 1.0f;
				state = State.PART2;
			}
			break;
		// Draws the card with the new text, clips the bottom half showing the old text, then draws
		// the new bottom half scaled by progress so it grows downward from the middle.
		case PART2:
			time += deltaT;
			progress = time;
			if (progress > 1.0f) {
				progress = 1.0f;
			}

			canvas.translate(0, height / 2);
			canvas.translate(0, -height / 2);
			paint.setColor(cardColor);
			canvas.drawRoundRect(rectangle, 10, 10, paint);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			canvas.drawText(flipTo, textX, textY, paint);
			canvas.translate(0, height / 2);
			canvas.translate(0, -height / 2);
			canvas.clipRect(cutAreaLeft, cutAreaBottom, cutAreaRight, height);
			paint.setColor(cardColor);
			canvas.drawRoundRect(rectangle, 10, 10, paint);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			canvas.drawText(current, textX, textY, paint);

			// flip
			canvas.translate(0, height / 2);
			canvas.scale(1.0f, progress);
			canvas.skew(0.1f * (1.0f - progress), 0.0f);
			canvas.translate(0, -height / 2);

			canvas.clipRect(cutAreaLeft, cutAreaBottom, cutAreaRight, height);
			paint.setColor(cardColor);
			canvas.drawRoundRect(rectangle, 10, 10, paint);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			canvas.drawText(flipTo, textX, textY, paint);

			// schedule next frame
			precedeAnimation();

			// Finishing makes flipTo the current text; the frame already posted above draws the
			// IDLE card once, and IDLE posts no more.
			if (time > 1.0f) {
				time = 1.0f;
				state = State.IDLE;
				current = flipTo;
			}
			break;

		default:
			break;
		}

		// Restored before the divider so the line is neither clipped nor scaled.
		canvas.restore();

		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(1.0f);
			paint.setColor(dividerColor);
			canvas.drawLine(rectLeft, height / 2, rectRight, height / 2, paint);
		}

	}
}
