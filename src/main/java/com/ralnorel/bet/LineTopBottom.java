package com.ralnorel.bet;

/**
 * Top and bottom lines in one colour: LineTopBottomNew with the same colour for both.
 */
public class LineTopBottom extends LineTopBottomNew {

    LineTopBottom(int color, float width) {
        super(color, color, width);
    }
}
