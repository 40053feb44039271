package com.ralnorel.bet;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.ralnorel.betapp.lt";
    public static final int VERSION_CODE = 91;
    public static final String VERSION_NAME = "9.1";
    public static final boolean DEBUG = false;
    public static final boolean update = true;
    public static final boolean xwalk = false;
    public static final AppType type = AppType.LT;
    public static final String FLAVOR = "normal_lt";
}
