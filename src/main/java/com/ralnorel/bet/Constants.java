package com.ralnorel.bet;

/**
 * Build-wide switches and server addresses. Every URL is built from getServerDomain(), so a debug
 * server entered in the debug menu moves all of them at once.
 */
public class Constants {
    /**
     * Set once by Application.onCreate from R.bool.isTablet.
     */
    public static boolean TABLET = false;

    /**
     * Overwritten by User.update from the server's features.betslipv2.
     */
    public static boolean USE_ONE_STEP_BETSLIP = false;

    /**
     * The login screen may remember the user name and the password.
     */
    public static final boolean SAVE_USER = true;
    public static final boolean SAVE_PASSWORD = true;

    /**
     * The session cookie is saved on pause and restored at start (job 110).
     */
    public static final boolean USE_STORE_SESSION = true;

    public static final boolean UPDATE_FEATURE = BuildConfig.update;

    /**
     * false opens WithdrawalNew (/v2/withdraw.json).
     */
    public static final boolean USE_OLD_WITHDRAWAL = false;

    /**
     * Debug menu values; empty means not set. A set DEBUG_SERVER_IP (host or host:port) replaces
     * the server domain, DEBUG_COUNTRY_CODE and DEBUG_VERSION_NAME are sent to the start and
     * version endpoints.
     */
    public static final String DEBUG_HACK_SERVER = "";
    public static String DEBUG_SERVER_IP = "";
    public static String DEBUG_VERSION_NAME = "";
    public static String DEBUG_COUNTRY_CODE = "";

    private static final String SERVER_DOMAIN = "brand.example";

    /**
     * No scheme and no leading dot.
     */
    public static String getServerDomain() {
        if (isSet(DEBUG_SERVER_IP)) {
            return DEBUG_SERVER_IP;
        }
        return SERVER_DOMAIN;
    }

    private static boolean isSet(String value) {
        return value != null && value.length() > 0;
    }

    private static String getServerRoot() {
        return "https://" + getServerDomain() + "/";
    }

    public static String getStartServer() {
        String url = getServerRoot() + "start.json";
        if (isSet(DEBUG_COUNTRY_CODE)) {
            url += "?country_code=" + DEBUG_COUNTRY_CODE;
        }
        return url;
    }

    /**
     * Ends with '/': icons.json and icomoon.ttf are appended to it.
     */
    public static String getDataUrl() {
        return getServerRoot() + "data/";
    }

    public static String getVersionPath() {
        String url = getServerRoot() + "version.json";
        if (isSet(DEBUG_VERSION_NAME)) {
            url += "?version_name=" + DEBUG_VERSION_NAME;
        }
        return url;
    }

    /**
     * The package of this build, named as DownloadTaskMain saves it.
     */
    public static String getUpdatePath() {
        return getUpdatePath(BuildConfig.type == AppType.LT ? "Betsafe_lt.apk" : "RalnoRel.apk");
    }

    /**
     * name is a file name with its ending, e.g. Main.getNameFromVersion(): "Betsafe_lt.apk".
     */
    public static String getUpdatePath(String name) {
        return getServerRoot() + "update/" + name;
    }

    /**
     * Live lists reload once a minute, as EventsManager's timer does.
     */
    public static long getUpdateLiveBetting() {
        return 60000;
    }

    /**
     * Timer labels show seconds, so they tick every second.
     */
    public static long getTimeLabelsUpdateTime() {
        return 1000;
    }

    public static long getChangeSlideTime() {
        return 5000;
    }
}
