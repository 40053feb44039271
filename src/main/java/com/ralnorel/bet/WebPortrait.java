/*
 * Same web activity as Web, locked to portrait instead.
 */
package com.ralnorel.bet;

import android.content.pm.ActivityInfo;

public class WebPortrait extends Web {
    void updateOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
