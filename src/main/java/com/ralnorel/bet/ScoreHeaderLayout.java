/*
 * A team header whose text block moves and changes size as an animation progresses. opening and
 * closing store the progress and set the two team text sizes. setTextSize requests a layout, which
 * brings the stored progress into onMeasure. onMeasure then places the text block with margins
 * built from the progress and the measured size of the score view. The header with id team1 moves
 * the text with its right margin, and every other header uses its left margin.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ScoreHeaderLayout extends RelativeLayout {
    public ScoreHeaderLayout(Context context) {
        super(context);
    }

    public ScoreHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScoreHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Example: 12 dp at density 3.0 is 36 px.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    final int CLOSING = 1;
    final int OPENING = 3;
    int state = CLOSING;
    /**
     * Progress used by onMeasure, from 0 to 1; closing stores 1 minus its argument, so it runs the
     * same scale backwards.
     */
    float animProgress = 0;
    int lastHeight = 0;

    void opening(float progress){
        state = OPENING;
        animProgress = progress;
        View txt = findViewById(R.id.team_texts);

        TextView team_type = txt.findViewById(R.id.team_type);
        TextView team_name = txt.findViewById(R.id.team_name);

        // Sizes step in whole dp: progress 0.55 gives s = 5, so 19 and 21 dp; at progress 1 they
        // reach 24 and 26 dp.
        int s = (int)(progress * 10);
        team_type.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 + s);
        team_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 + s);
    }

    void closing(float progress){
        // Inverted so that closing from 0 to 1 retraces opening from 1 to 0; closing(0.3) sets the
        // same sizes as opening(0.7).
        progress = 1 - progress;
        state = CLOSING;
        animProgress = progress;
        View txt = findViewById(R.id.team_texts);

        TextView team_type = txt.findViewById(R.id.team_type);
        TextView team_name = txt.findViewById(R.id.team_name);

        int s = (int)(progress * 10);
        team_type.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 + s);
        team_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 + s);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View scoreView = findViewById(R.id.score);
        int width = scoreView.getMeasuredWidth();
        int height = scoreView.getMeasuredHeight();

        ViewGroup.MarginLayoutParams pm = (ViewGroup.MarginLayoutParams)findViewById(R.id.team_texts).getLayoutParams();
        // The square root moves the top offset early and the cube moves the side inset late: at
        // progress 0.25, f is 0.5 and f3 is about 0.016, so the text is already halfway down but
        // still almost a full score width in.
        float f = (float) Math.sqrt(animProgress);
        float f3 = animProgress * animProgress * animProgress;

        if (getId() == R.id.team1){
            // Example: with a score view 100 px tall and 80 px wide at density 2, progress 1 gives
            // top 24 + 100 = 124 and right 16 + 0 = 16; progress 0 gives top 24 and right 16 + 80
            // = 96.
            int top = (int)pxFromDp(getContext(), 12) + (int) (f * height);
            int right = (int) pxFromDp(getContext(), 8) + (int) ((1 - f3) * width);
            if (pm.rightMargin != right || pm.topMargin != top){
                pm.topMargin = top;
                pm.rightMargin = right;
                // The margins change after the children were measured, so they are measured again.
                // A change in either margin triggers this second pass.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }else{
            int top = (int)pxFromDp(getContext(), 12) + (int) (f * height);
            int left = (int)pxFromDp(getContext(), 8) + (int) ((1 - f3) * width);
            if (pm.leftMargin != left || pm.topMargin != top){
                pm.topMargin = top;
                pm.leftMargin = left;
                // The same second measure pass as for team1, run only when a margin changed.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
