package com.ralnorel.bet;

/**
 * RoundCornersDrawableNew with the radius first, as BaseFragment's button states pass it.
 */
public class RoundCornersButtonDrawable extends RoundCornersDrawableNew {

    RoundCornersButtonDrawable(int cornerRadius, int color) {
        super(color, cornerRadius);
    }
}
