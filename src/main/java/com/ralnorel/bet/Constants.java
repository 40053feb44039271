package com.ralnorel.bet;

/** Build-wide switches and server addresses, every URL built from getServerDomain(). */
public class Constants {
    /** Set by Application.onCreate from R.bool.isTablet. */
    public static boolean TABLET = false;

    /** Overwritten by User.update from the server's features.betslipv2. */
    public static boolean USE_ONE_STEP_BETSLIP = false;

    public static final boolean SAVE_USER = true;
    public static final boolean SAVE_PASSWORD = true;

    /** The session cookie is saved on pause and restored at start. */
    public static final boolean USE_STORE_SESSION = true;

    public static final boolean UPDATE_FEATURE = BuildConfig.update;

    /** false opens WithdrawalNew (/v2/withdraw.json). */
    public static final boolean USE_OLD_WITHDRAWAL = false;

    /** Debug menu values, empty when not set; DEBUG_SERVER_IP (host or host:port) replaces the server domain. */
    public static final String DEBUG_HACK_SERVER = "";
    public static String DEBUG_SERVER_IP = "";
    public static String DEBUG_VERSION_NAME = "";
    public static String DEBUG_COUNTRY_CODE = "";

    private static final String SERVER_DOMAIN = "brand.example";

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

    /** The package of this build, named as DownloadTaskMain saves it. */
    public static String getUpdatePath() {
        return getUpdatePath(BuildConfig.type == AppType.LT ? "Betsafe_lt.apk" : "RalnoRel.apk");
    }

    public static String getUpdatePath(String name) {
        return getServerRoot() + "update/" + name;
    }

    public static long getUpdateLiveBetting() {
        return 60000;
    }

    public static long getTimeLabelsUpdateTime() {
        return 1000;
    }

    public static long getChangeSlideTime() {
        return 5000;
    }
}
