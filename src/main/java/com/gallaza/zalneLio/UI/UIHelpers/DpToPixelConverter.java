package com.gallaza.zalneLio.UI.UIHelpers;

import android.content.res.Resources;

public class DpToPixelConverter {

    /**
     * Uses the screen's density, so no Context is needed. E.g. 5 dp on a density of 2 is 10 px.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
