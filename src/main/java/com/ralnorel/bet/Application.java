/*
 * Holds process-wide objects for the app. The API client and language manager start null and are
 * set by other code through package-private setters. The font manager is built with the instance.
 * onCreate stores the tablet resource flag.
 */
package com.ralnorel.bet;

import androidx.multidex.MultiDexApplication;

public class Application extends MultiDexApplication {
    private LanguageManager languageManager;
    private final FontManager fontManager = new FontManager(this);
    private RalnoRelAPI api;

    void setApi(RalnoRelAPI api) {
        this.api = api;
    }

    RalnoRelAPI getApi() {
        return api;
    }

    public FontManager getFontManager() {
        return fontManager;
    }

    public LanguageManager getLanguageManager() {
         return languageManager;
    }

    void setLanguageManager(LanguageManager languageManager) {
         this.languageManager = languageManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read once at startup from resources, which may pick a value by device configuration, and
        // kept in a static flag.
        Constants.TABLET = getResources().getBoolean(R.bool.isTablet);
    }
}
