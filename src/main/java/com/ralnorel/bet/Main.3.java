package com.ralnorel.bet;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends FragmentActivity implements IResultObserver<Boolean, Boolean>, OptionsMenu.Listener, NavigationMenu.Listener, AccountLoginFragment.Listener, RestorePassword.Listener, HomeMainFragmnet.Listener, LeftMenuFragment.Listener, Register.Listener, AccountMain.Listener, LiveBettingMenu.Listener, SportsbookFragment.Listener, LiveBettingMenuSimple.Listener, SportsbookTournament.Listener, LiveBetting.Listener, Deposit.Listener, DepositInside.Listener, Search.Listener, LanguageManager.Listener, WebDeposit.Listener, CasinoMenu.Listener, CasinoGames.Listener, CasinoGamesInside.Listener, CasinoLiveMenu.Listener, CasinoLiveGames.Listener, GameSlide.Listener, User.Listener, LiveGames.Listener, SportsBookEvent.Listener, LiveBettingTabletInPreMatch.Listener, CasinoGamesInsideLt.Listener, WebViewDialog.Listener, LocationListener {

    static final List<String> simpleLinks;
    static final ArrayList<String> servers;
    public static volatile boolean active;
    private static String[] PERMISSIONS_STORAGE;
    private final StackManager stackManager = new StackManager(animationUtils);
    private final DialogsStackManager dialogStackManager = new DialogsStackManager(animationUtils);
    private final LeftStackManager leftStackManager = new LeftStackManager(animationUtils);
    private final RalnoRelAPI api;
    private final MainStack mainStack;
    public boolean searchVisible;
    String lastTokenSendToServer;
    Dialog waitingDialog;
    FinishListener onBackPressedFinishListener;
    boolean blocking;
    ArrayDeque<Runnable> tasks;
    JSONObject link;
    boolean intentHandled;
    private LanguageManager languageManager;
    private String regid;
    private Bundle lastState;
    private boolean disableEvents;

    public boolean gotoLink(String link, String host) {
        if (link.endsWith(host + "contacts")) {
            onLeftSupportButton();
            return true;
        }
        if (link.endsWith(host + "faq")) {
            onLeftFAQButton();
            return true;
        }
        if (link.endsWith(host + "register")) {
            if (!api.isLoggedIn()) {
                onCreateAccount();
            }
            return true;
        }
        if (link.endsWith(host + "sport")) {
            addLink("pre-match");
            return true;
        }

        if (link.endsWith(host + "basketball")) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", "pre-match");
                json.put("sport_id", 1);
                openLink(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        if (link.endsWith(host + "event-of-the-day")) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", "pre-match");
                json.put("sport_id", 24);
                openLink(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        for (String lnk : simpleLinks) {
            if (link.endsWith(host + lnk)) {
                addLink(lnk);
                return true;
            }
        }

        return false;
    }

    public boolean gotoLink(String link) {
        return gotoLink(link, "");
    }

    void gotoDepthSport(int sportsType, int sportId, String country) {
        Bundle args = lastState.getBundle(SportsbookFragment.LOG_TAG);
        SportsbookFragment offer = new SportsbookFragment();

        switch (sportsType) {
            case 1:
                if (args == null) {
                    args = new Bundle();
                    args.putInt("SPORT_PARAM", sportId);
                }
                args.putString("COUNTRY_PARAM", null);
                offer.setArguments(args);
                break;
            case 2:
                if (args == null) {
                    args = new Bundle();
                    args.putInt("SPORT_PARAM", sportId);
                    args.putString("COUNTRY_PARAM", country);
                }
                offer.setArguments(args);
                break;
        }
        stackManager.addAndClearAsBack(6, offer, "Sportsbook");
    }

    void gotoDepth(EventParser.Event e, int sportsType) {
        if (Constants.TABLET || e == null) {
            return;
        }
        int current = stackManager.getCurrent();
        if (current == 6) {
            gotoDepthSport(sportsType, e.sportId, e.country);
        } else if (current == 13) {
            BaseFragment offer = Constants.TABLET ? new LiveBettingTabletInPreMatch() : new LiveBetting();
            Bundle args;
            switch (sportsType) {

                case 1:
                    args = new Bundle();
                    args.putInt("SPORT_PARAM", e.sportId);
                    offer.setArguments(args);
                    break;
                case 2:
                    args = new Bundle();
                    args.putInt("SPORT_PARAM", e.sportId);
                    args.putInt("PARAM_TOURNAMENT", e.tournamentId);
                    offer.setArguments(args);
                    break;
            }
            stackManager.addAndClearAsBack(13, offer, "LiveBetting");
        }
    }

    void sendRegistrationIdToBackend(final String regId, final String lang, final IResult<Boolean, Boolean> result) {
        String key2Send = regId + lang;
        if (lastTokenSendToServer.equals(key2Send)) {
            result.OnError(true);
            return;
        }
        else {
            lastTokenSendToServer = key2Send;
        }
        SharedPreferences preferences = getSharedPreferences();
        String registrationId = preferences.getString("PUSH_REG_ID_SENT_PROPERTY", "");
        String sentLang = preferences.getString("PUSH_REG_LANG_SENT_PROPERTY", "");
        if (registrationId.equals(regId) && lang.equals(sentLang)) {

        }
        getApi().sendDevice(regId, new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                SharedPreferences preferences = getSharedPreferences();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("PUSH_REG_ID_SENT_PROPERTY", regId);
                editor.putString("PUSH_REG_LANG_SENT_PROPERTY", lang);
                editor.commit();
                result.OnResult(true);
            }

            @Override
            public void onError(Response response) {
                result.OnError(true);
            }
        });
    }

    private void storeRegistrationId(String regId) {
        SharedPreferences prefs = getSharedPreferences();
        int appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PUSH_REG_ID_PROPERTY", regId);
        editor.putInt("PUSH_APP_VERSION_PROPERTY", appVersion);
        editor.commit();
    }

    private int getAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }

    private String getRegistrationId() {
        SharedPreferences prefs = getSharedPreferences();
        String registrationId = prefs.getString("PUSH_REG_ID_PROPERTY", "");

        if (registrationId.isEmpty()) {
            return "";
        }

        int registeredVersion = prefs.getInt("PUSH_APP_VERSION_PROPERTY", Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i("Main", "App version changed.");
            return "";
        }

        return registrationId;
    }

    @Override
    public void onLanguageChanged(Language oldLanguage, Language newLanguage) {
        if (!regid.isEmpty() && lastTokenSendToServer.length() > 0) {
            sendRegistrationIdToBackend(regid, newLanguage.code, new ResultEmpty<Boolean>());
        }
    }

    void getChanges(int version, String path, boolean required, String ok, String no, String message, String url) {
        getApi().getChanges(version + "", new RalnoRelAPI.ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                String newMessage = jsonObject.optString("translation");
                if (newMessage.length() > 0) {
                    askForDownload(path, required, ok, no, newMessage, url);
                } else {
                    askForDownload(path, required, ok, no, message, url);
                }
            }

            @Override
            public void onError(Response response) {
                askForDownload(path, required, ok, no, message, url);
            }
        });
    }

    String getNameFromAppData(JSONArray appDatas) {
        int curV = -1;
        String name = "";
        for (int i = 0; i < appDatas.length(); i++) {
            JSONObject item = appDatas.optJSONObject(i);
            if (item != null) {
                int sdk_version = item.optInt("SDK_INT");
                if (sdk_version <= Build.VERSION.SDK_INT && curV <= sdk_version) {
                    curV = sdk_version;
                    name = item.optString("name");
                }
            }
        }
        return name;
    }

    String getAppNamePostfix() {
        if (Build.VERSION.SDK_INT <= 19) {
            return "_xwalk.apk";
        } else {
            return ".apk";
        }
    }

    String getNameFromVersion() {
        if (BuildConfig.type == AppType.LT) {
            return "Betsafe_lt" + getAppNamePostfix();
        }
        return "RalnoRel" + getAppNamePostfix();
    }

    void checkForUpdate(final boolean updateIfFeatureIsMissing) {
        getApi().post(Constants.getVersionPath(), new ArrayList<>(), new RalnoRelAPI.ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    boolean required = jsonObject.optBoolean("required", false);
                    int updateVersionCode = jsonObject.getInt("version_code");
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    Translations translations = new Translations();
                    translations.load(jsonObject.getJSONObject("translations"));
                    getLanguageManager().getTranslations().setTo(translations);

                    String message = translations.get("update_app");
                    String audiGetnaAudze = translations.get("ok", getResources().getString(R.string.ok));
                    String praleistiAtnaujinimaAtnaujinimaLaterr = translations.get("cancel", getResources().getString(R.string.cancel));
                    final String alternativeURL = jsonObject.optString("fallback_url", "");
                    if (pInfo.versionCode < updateVersionCode || updateIfFeatureIsMissing) {
                        getChanges(updateVersionCode, getNameFromVersion(), required, audiGetnaAudze, praleistiAtnaujinimaAtnaujinimaLaterr, message, alternativeURL);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response response) {

            }
        });
    }

    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    1
            );
        }
    }

    void askForDownload(final String path, boolean required, final String ok, final String cancel, String message, final String fallback_url) {
        if (!active) {
            return;
        }
        verifyStoragePermissions(this);
        if (required) {
            DialogFactory.showMessage(this, getFontManager(), null, message, ok, new DialogFactory.Click() {
                @Override
                public void onClick() {
                    if (Utils.isEmpty(fallback_url)) {
                        downloadNew(path);
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallback_url));
                            startActivity(intent);
                        } catch (Exception e) {

                        }
                    }
                }
            }, cancel, null).setCancelable(false);
        } else {
            DialogFactory.showMessage(this, getFontManager(), null, message, ok, new DialogFactory.Click() {
                @Override
                public void onClick() {
                    if (Utils.isEmpty(fallback_url)) {
                        downloadNew(path);
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallback_url));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, cancel, null);
        }
    }

    @Override
    public void onCloseScreeen() {
        onNavigationHome();
    }

    @Override
    public void onOpenTransactions() {
        openTransactions();
    }

    @Override
    public void onCloseDialog() {
        onBackPressed();
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
            blocking = false;
            geoBlocking();
        }
    }

    void downloadNew(String path) {
        try {
            String url = path.isEmpty() ? Constants.getUpdatePath() : Constants.getUpdatePath(path);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDescription("");
            request.setTitle("Betsafe");

            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Betsafe_lt.apk");

// get download service and enqueue file
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            final long downloaded_file_id = manager.enqueue(request);


            BroadcastReceiver onComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctxt, Intent intent) {
                    Bundle extras = intent.getExtras();
                    DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    //check if the broadcast message is for our enqueued download
                    long referenceId = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
                    if (referenceId == downloaded_file_id) {
                        Uri uri = manager.getUriForDownloadedFile(downloaded_file_id);

                        Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(i);
                    }
                }
            };

            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 0).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        RalnoRelAPI api = getApi();
        if (api != null) {
            api.saveSession(getSharedPreferences());
        }
        if (stackManager != null) {
            stackManager.tasks.pause();
        }
        if (leftStackManager != null) {
            leftStackManager.tasks.pause();
        }
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("LANGUAGE_PREFERENCE", api.getLanguage());
        editor.putString("COEF_PREFERENCE", api.getCoefficient().getId());
        editor.putString("TIME_ZONE_PREFERENCE", api.getTimeZone().getID());
        editor.commit();
        super.onPause();
        active = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (stackManager != null) {
            stackManager.tasks.resume();
        }
        if (leftStackManager != null) {
            leftStackManager.tasks.resume();
        }
        if (Constants.TABLET) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        active = true;

        if (getApi().isLoggedIn()) {
            showProgressBar();
            getApi().getProfile(new RalnoRelAPI.ResponseActivityJsonListener(this) {

                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (!handleRedirect(jsonObject)) {
                        if (jsonObject != null) {
                            JSONObject user = jsonObject.optJSONObject("user");
                            handleRedirect(user);
                        }
                    }
                    hideProgressBar();
                }

                @Override
                public void onShowError(Response response) {
                    hideProgressBar();
                }
            });
        }

        if (!intentHandled) {
            startLinkLaunch(getIntent());
            intentHandled = true;
        }
        if (link != null && !disableEvents) {
            openLink(link);
        }

        geoBlocking();
    }

    public void showGeoBlockingError(String title, String message) {
        DialogFactory.showMessage(this, getFontManager(), title, message, getTranslated(R.string.ok), new DialogFactory.Click() {
            @Override
            public void onClick() {
                blocking = false;
                geoBlocking();
            }
        }).setCancelable(false);
    }

    public void waitingLocation() {
        waitingDialog = DialogFactory.showMessage(this, getFontManager(),
                getTranslated(R.string.waiting_for_location_confirmation),
                getTranslated(R.string.waiting_for_location_confirmation_text), null);
        waitingDialog.setCancelable(false);
    }

    private boolean hadLocationPermission() {
        boolean coarse = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        boolean fine = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        return coarse && fine;
    }

    private boolean shouldShowLocationMessageRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean isGpsEnabled(Context paramContext) {
        if (Build.VERSION.SDK_INT < 19) {
            String str = Settings.Secure.getString(paramContext.getContentResolver(), "location_providers_allowed");
            if (TextUtils.isEmpty(str))
                return false;
            return str.contains("gps");
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    SharedPreferences getSharedPreferences() {
        return getSharedPreferences("PREFERENCES", Activity.MODE_PRIVATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void setLanguage(String language) {
        if (languageManager.get(language) == null) {
            language = "en";
        }
        api.setLanguage(language);
        languageManager.setLanguage(language);
    }


    @Override
    public void onBackPressed() {
        if (!handledRedirect(onBackPressedFinishListener)) {
            return;
        }
        if (Constants.TABLET) {
            if (dialogStackManager.canBack()) {
                getNavigationMenu().hideSearch();
                dialogStackManager.back();
            } else {
                if (mainStack.canBack()) {
                    mainStack.back();
                } else if (stackManager.canBack()) {
                    stackManager.back();
                } else {
                    showQuitDialog();
                }
            }
        } else {
            if (searchVisible) {
                hideSearch();
                updateOptionsMenuFromStack();
            } else if (stackManager.getCurrent() == 10) {
                stackManager.showLast();
                updateOptionsMenuFromStack();
            } else if (stackManager.canBack()) {
                stackManager.back();
                updateOptionsMenuFromStack();
            } else {
                showQuitDialog();
            }
        }
    }

    void showServersList() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.debug_menu);
        dialog.setTitle("Server list Current: " + api.getDomain());
        ListView list = (ListView) dialog.findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, servers));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String server = servers.get(position);
                if ("Country".equals(server)) {
                    showCountryList();
                } else if ("Version".equals(server)) {
                    showVersionsList();
                } else if ("Domain".equals(server)) {
                    showDomainList();
                } else if ("Enter Server ip".equals(server)) {
                    showEnterServerIp();
                } else {
                    if (server.matches(".*\\d+.*") || server.startsWith("mytesthost") || server.contains("local")) {
                        api.setDomain("");
                        Constants.DEBUG_SERVER_IP = server;
                    } else {
                        api.setDomain(server);
                    }
                    onSetLanguage(api.getLanguage());
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    void showEnterServerIp() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        dialog.setMessage("Message");
        dialog.setTitle("Domains list Current: " + getApi().getServerDomain());
        dialog.setView(edittext);
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Constants.DEBUG_SERVER_IP = edittext.getText().toString();
                getApi().setDomain("");
                onSetLanguage(api.getLanguage());

            }
        });
        dialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }
}
