package com.ralnorel.bet;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.List;
import org.json.JSONObject;

public class Main extends FragmentActivity implements IResultObserver<Boolean, Boolean>,
        OptionsMenu.Listener, NavigationMenu.Listener, AccountLoginFragment.Listener, RestorePassword.Listener,
        HomeMainFragmnet.Listener, LeftMenuFragment.Listener, Register.Listener, AccountMain.Listener,
        LiveBettingMenu.Listener, SportsbookFragment.Listener, LiveBettingMenuSimple.Listener, SportsbookTournament.Listener,
        LiveBetting.Listener, Deposit.Listener, DepositInside.Listener, Search.Listener, LanguageManager.Listener, WebDeposit.Listener,
        CasinoMenu.Listener, CasinoGames.Listener, CasinoGamesInside.Listener, CasinoLiveMenu.Listener, CasinoLiveGames.Listener,
        GameSlide.Listener, User.Listener, LiveGames.Listener, SportsBookEvent.Listener, LiveBettingTabletInPreMatch.Listener,
        CasinoGamesInsideLt.Listener, WebViewDialog.Listener, LocationListener {
//---------------------------------------------------------------------------------
//    Variables
//---------------------------------------------------------------------------------

    private final AnimationUtils animationUtils = new AnimationUtils();
    private final StackManager stackManager = new StackManager(animationUtils);
    private final DialogsStackManager dialogStackManager = new DialogsStackManager(animationUtils);
    private final LeftStackManager leftStackManager = new LeftStackManager(animationUtils);
    private final RalnoRelAPI api;
    private final CasinoLive casinoLive;
    private final OddsManager oddsManager;
    private final MainStack mainStack;
    private Tracking tracking;
    private BetslipManager betslipManager;
    private LanguageManager languageManager;
    // Polls the user status while logged in
    PeriodicTimerSimple timer;
    public static volatile boolean active;
    // Download notifications are only shown while this is set
    volatile boolean running;
    int DownloadNotification;
    String oldPackage;
    String ouPackage;
    // Show search
    public boolean searchVisible;
    // To prevent double error message showing
    boolean showingNetworkError;
    // Link to be opened by openLink
    JSONObject link;
    // Redirect received with the user data, handled by handledRedirect
    JSONObject loginRedirect;

    @Override
    public void onSearchOpenLiveEvent(EventBundle event) {
        hideSearch();
        Bundle bundle = new Bundle();
        event.save(bundle);
        Fragment eventFragment = new SportsBookEvent();
        eventFragment.setArguments(bundle);

        if (Constants.TABLET) {
            mainStack.push(new MainStack.Node() {
                @Override
                public void undo() {
                    showLeftMenuTablet();
                    stackManager.back();
                }
            });

            if (!leftStackManager.isVisible(0)) {
                leftStackManager.addAndClear(0, new LeftMenuFragment(), "LeftMenuFragment");
            }

            hideLeftMenuTablet();
            stackManager.add(13, eventFragment, "SportsBookEvent");
        } else {
            stackManager.add(13, eventFragment, "SportsBookEvent");
        }
    }

    @Override
    public void onSearchOpen(Search searchFragment) {
        if (Constants.TABLET) {
            searchFragment.addTextChangedListener(getNavigationMenu().getSearchEditText());
        }
    }

    @Override
    public void onSearchClose() {
        if (searchVisible) {
            hideSearch();
        }
    }

    @Override
    public void onSearchHide() {
        if (Constants.TABLET) {
            getNavigationMenu().hideSearch();
        }
    }

    void hideSearch() {
        searchVisible = false;
        NavigationMenu nav = getNavigationMenu();
        if (nav != null) {
            nav.hideSearch();
            nav.showButtons();
        }
        if (Constants.TABLET) {
            dialogStackManager.hide();
        } else {
            View mainWrapper = findViewById(R.id.searchFragment);
            Display display = getWindowManager().getDefaultDisplay();

            animationUtils.moveOut(mainWrapper, display.getHeight());
            updateOptionsMenuFromStack();
        }
    }

    Search getSearchFragment() {
        return (Search) getSupportFragmentManager().findFragmentByTag("Search");
    }

    void showSearch() {
        Search search;
        if (stackManager.getCurrent() == 15) {
            search = new SearchLiveCasino();
        } else if (stackManager.getCurrent() == 9) {
            search = new SearchCasino();
        } else {
            search = new Search();
        }
        searchVisible = true;
        if (Constants.TABLET) {
            NavigationMenu nav = getNavigationMenu();
            if (nav != null) {
                nav.showSearch();
            }
            dialogStackManager.add(DialogsStackManager.Dialog.SEARCH,
                    search, "Search");
        } else {
            showContent();
            NavigationMenu nav = getNavigationMenu();
            if (nav != null) {
                nav.showSearch();
                nav.hideButtons();
            }
            OptionsMenu optionsMenu = getOptionsMenu();
            if (optionsMenu != null) {
                optionsMenu.activateSearchButton();
            }
            View mainWrapper = findViewById(R.id.searchFragment);
            Search searchOld = (Search) getSupportFragmentManager().findFragmentByTag("Search");
            if (searchOld == null || searchOld.getClass() != search.getClass()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.searchFragment, search, "Search");
                transaction.commit();
            }

            mainWrapper.setOnTouchListener(new StopToches());

            Display display = getWindowManager().getDefaultDisplay();

            animationUtils.moveIn(mainWrapper, display.getHeight());
            Search s = (Search) getSupportFragmentManager().findFragmentByTag("Search");
            if (s != null) {
                s.show(this);
            }
        }
    }

    public BetslipManager getBetslipManager() {
        return betslipManager;
    }

    public OptionsMenu getOptionsMenu() {
        return (OptionsMenu) getSupportFragmentManager().findFragmentById(R.id.optionsMenuFragment);
    }

    public void showErrorMessage(String message) {
        String title = getTranslated(R.string.error);
        String close = getTranslated(R.string.ok);
        DialogFactory.showMessage(this, getFontManager(), title, message, close);
    }

    public void showNetworkError() {
        if (!active) {
            return;
        }
        if (showingNetworkError) {
            return;
        }
        showingNetworkError = true;

        String title = null;
        String message = getTranslated(R.string.internet_error);
        String close = getTranslated(R.string.ok);
        String yes = null;

        DialogFactory
                .showMessage(this, getFontManager(), title, message, close,
                        new DialogFactory.Click() {

                            @Override
                            public void onClick() {
                                showingNetworkError = false;

                            }
                        }, yes, null);
    }

    String getTranslated(int key) {

        return getLanguageManager().getTranslations().get(getString(key));
    }

    public void showNeedToLoggin() {
        if (BuildConfig.type!=AppType.LT) {
            String title = getTranslated(R.string.error);
            String message = getTranslated(R.string.you_are_not_logged_in_message);
            String ok = getTranslated(R.string.ok);
            DialogFactory
                    .showMessage(this, getFontManager(), title, message, ok);
        }
    }

    public void needToLogin() {
        showNeedToLoggin();

        if (!Constants.TABLET) {
            OptionsMenu optionsMenu = getOptionsMenu();
            if (optionsMenu != null) {
                optionsMenu.activateAccountButton();
            }
        }
        onAccountButton();
    }

    public void openAccountForLogin() {
        if (!Constants.TABLET) {
            OptionsMenu optionsMenu = getOptionsMenu();
            if (optionsMenu != null) {
                optionsMenu.activateAccountButton();
            }
        }
        onAccountButton();
    }

    public OddsManager getOddsManager() {
        return oddsManager;
    }

    @Override
    public void onUserChanged(User user) {
    }

    @Override
    public void onOpenLiveSport(int sportId) {
        Bundle bundle = new Bundle();
        bundle.putInt("SPORT_PARAM", sportId);

        Fragment fragment = new LiveBettingMenuSimple();
        fragment.setArguments(bundle);

        stackManager.addShowType(bundle, 2);
        stackManager.add(13, fragment, "LiveBettingMenuSimple", false);
    }

    RalnoRelAPI.ResponseListener liveCasinoGameHandler() {
        return new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                hideProgressBar();

                JSONObject object = response.object;
                if (object != null) {

                    String data = object.optString("html");
                    if (object.has("frame")) {
                        data = object.optString("frame");
                    }
                    String url = object.optString("url");

                    if (url.length() > 0 || data.length() > 0) {
                        try {
                            Intent intent = new Intent(Main.this, LiveDealerGame.class);
                            Bundle bundle = new Bundle();
                            if (url.length() > 0) {
                                bundle.putString("URL_PARAM", url);
                            } else if (data.length() > 0) {
                                bundle.putString("DATA_PARAM", data);
                            }
                            if (url.length() > 0) {
                                bundle.putString("BASE_PARAM", url);
                            }

                            bundle.putString("REALITY_CHECK_JSON", response.body);

                            intent.putExtras(bundle);


                            startActivityForResult(intent, 69);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(Response response) {
                hideProgressBar();
            }
        };
    }

    @Override
    public void onOpenCasinoLiveCategory(String category) {
        casinoLive.setCategory(category);
        onLiveCasinoCategory(category);
    }

    @Override
    public void onOpenCasinoLive(String game_id, String url) {

        if (Build.VERSION.SDK_INT <= 19 && Constants.UPDATE_FEATURE) {
            checkForUpdate(true);
            return;
        }

        if (!getApi().getUser().isLoggedIn()) {
            needToLogin();
            return;
        }
        showProgressBar();
        if (url != null && url.length() > 0) {
            getApi().get(url, null, liveCasinoGameHandler());
        } else {
            getApi().getLiveCasinoGame(game_id, liveCasinoGameHandler());
        }

    }

    @Override
    public void onLeftArrow() {
        if (Constants.TABLET) {
            showLeftMenuHomeTablet();
        }
    }

    public AnimationUtils getAnimationUtils() {
        return animationUtils;
    }

    @Override
    public void onUserLoginChange(User user) {

        if (api != null) {
            api.saveSession(getSharedPreferences());
        }
        if (user.isLoggedIn()) {
            if (timer != null) {
                timer.close();
                timer = null;
            }

            if (timer == null) {
                timer = new PeriodicTimerSimple(25000, new PeriodicTimerSimple.Listener() {

                    @Override
                    public void start() {
                        api.updateUserStatus();
                    }
                });
                timer.start();
            }

            if (!getApi().getMenuState().showCasino) {
                if ((stackManager != null && stackManager.getCurrent() == 9)
                        || (leftStackManager != null && leftStackManager.isVisible(3))) {
                    if (Constants.TABLET) {

                        hideBetslip();
                        hideDialogStack();
                        onNavigationHome();

                    } else {
                        stackManager.clearAllStacks();
                    }
                }
            }

        } else {
            if (timer != null) {
                timer.close();
                timer = null;
            }

            tracking.onLogout();

            if (Constants.TABLET) {
                hideBetslip();
                hideDialogStack();
                onNavigationHome();

            } else {
                if (stackManager.getCurrent() == 8) {
                    stackManager.clearStack(8);
                    if (stackManager.getCurrent() != 0) {
                        onHomeButton();
                    }
                } else if (stackManager.getCurrent() != 12) {
                    stackManager.clearAllStacks();
                }
            }
        }

        getBetslipManager().init(languageManager, getApi().getLanguage(),
                new BetslipManager.FinishListener() {
                    @Override
                    public void onFinish(BetslipManager betslipManager) {

                    }
                });

    }

    @Override
    public void showLoginFromEvent() {
        onAccountButton();
    }

    @Override
    public void showDepositFromEvent() {
        onAccountDeposit();
    }

    @Override
    public void showLiveFromEvent() {
        try {
            JSONObject link0 = new JSONObject();
            link0.put("type", "live");
            setLink(link0);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    openLink(link);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean handleRedirect(JSONObject object) {
        if (object == null) return false;
        loginRedirect = object.optJSONObject("redirect");
        if (loginRedirect != null) {
            setLink(loginRedirect);
            return true;
        }
        return false;
    }

    public boolean handledRedirect(final FinishListener listener) {
        final JSONObject redirect = loginRedirect;
        if (redirect == null) {
            return true;
        }
        String url = redirect.optString("block");
        if (url == null || url.length() == 0) {
            loginRedirect = null;
            return true;
        }

        api.get(url, null, new RalnoRelAPI.ResponseJsonListener() {

            @Override
            public void onResponse(JSONObject data) {
                loginRedirect = null;

                if (!handleRedirect(data)) {
                    handleRedirect(data.optJSONObject("user"));
                }

                if (loginRedirect == null) {
                    listener.onFinish();
                }
            }

            @Override
            public void onError(Response response) {
            }


        });
        return false;
    }

    @Override
    public void showBettingHistoryFromEvent() {
        try {
            JSONObject link0 = new JSONObject();
            link0.put("type", "bets");
            setLink(link0);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    openLink(link);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onOpenInternalWebUrl(String url) {
        if (url.endsWith(".json")) {
            showProgressBar();
            getApi().get(url, null, new RalnoRelAPI.ResponseListener() {
                @Override
                public void onResponse(Response response) {
                    hideProgressBar();
                    if (response.object == null) return;

                    if (!response.object.has("text")) return;

                    try {

                        Fragment f = new InternalFullWebView();
                        Bundle b = new Bundle();
                        b.putString("DATA_PARAM", response.object.optString("text"));

                        if (Constants.TABLET) {

                            mainStack.push(new MainStack.Node() {

                                @Override
                                public void undo() {
                                    stackManager.back();
                                }
                            });

                            stackManager.addShowType(b, 2);
                            f.setArguments(b);
                            stackManager.add(11, f, "LiveGames");

                        } else {
                            showContent();
                            f.setArguments(b);
                            stackManager.add(11, f, "LiveGames");
                            updateOptionsMenuFromStack();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Response response) {
                    hideProgressBar();
                }
            });

        } else {
            try {

                Fragment f = new InternalFullWebView();
                Bundle b = new Bundle();
                b.putString("url", url);

                if (Constants.TABLET) {

                    mainStack.push(new MainStack.Node() {

                        @Override
                        public void undo() {
                            stackManager.back();
                        }
                    });

                    stackManager.addShowType(b, 2);
                    f.setArguments(b);
                    stackManager.add(11, f, "LiveGames");

                } else {
                    showContent();
                    f.setArguments(b);
                    stackManager.add(11, f, "LiveGames");
                    updateOptionsMenuFromStack();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void openTransactions() {
        if (api.isLoggedIn()) {
            onAccountTransactions();
        }
    }

    void CreateChanel(NotificationManager notificationManager, NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("download",
                    "download", NotificationManager.IMPORTANCE_DEFAULT);

            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0});
            builder.setChannelId("download");
            notificationManager.createNotificationChannel(channel);
        }
    }

    void CreateNotificationChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            return;
        }
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        MyFirebaseMessagingService.CreateChanel(notificationManager);
    }

    void hideDownloadIndicator() {
        int notificationId = DownloadNotification;
        if (running) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentText("Download complete");
            builder.setProgress(0, 0, false);
            builder.setAutoCancel(true);
            CreateChanel(notificationManager, builder);
            notificationManager.notify(notificationId, builder.build());
        }
    }

    void showDownloadIndicator() {
        if (running) {
            int notificationId = DownloadNotification;
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle("Download");
            builder.setContentText("Download in progress");
            builder.setProgress(0, 0, true);
            builder.setAutoCancel(true);
            CreateChanel(notificationManager, builder);
            notificationManager.notify(notificationId, builder.build());
        }
    }

    public void ShowDebug(String s) {
    }

    @Override
    public void OnError(Boolean error) {
    }

    @Override
    public void OnResult(Boolean result) {
    }

    @Override
    public void onLoginStop() {
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    public void geoBlocking() {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onOpenSettingsButton() {
    }

    public boolean isPackageExisted(String targetPackage) {
        List<ApplicationInfo> packages;
        PackageManager pm;

        pm = getPackageManager();
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage))
                return true;
        }
        return false;
    }

    private void removeOldApp() {
        if (BuildConfig.type == AppType.LT) {
            SharedPreferences sharedPreferences = getSharedPreferences();
            if (!sharedPreferences.getBoolean("ASKED_DELETE_OU_PREFERENCE", false)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("ASKED_DELETE_OU_PREFERENCE", true);
                editor.commit();
                if (isPackageExisted(ouPackage)) {
                    DialogFactory.showMessage(this, getFontManager(), null, getTranslated(R.string.RemoveOUApp),
                            getTranslated(R.string.ok), new DialogFactory.Click() {

                                @Override
                                public void onClick() {
                                    Uri packageUri = Uri.parse("package:" + ouPackage);
                                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                                    startActivityForResult(uninstallIntent, 67);
                                }
                            }, getTranslated(R.string.cancel), null);
                }
            }
        }
        if (!"com.ralnorel.betapp.lt".equals(oldPackage)) {
            if (isPackageExisted(oldPackage)) {
                Uri packageUri = Uri.parse("package:" + oldPackage);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                startActivityForResult(uninstallIntent, 67);
            }
        }
    }

    void buldStartQuaue() {
    }

    enum LeftMenuState {OPEN, CLOSE}

    interface FinishListener {
        void onFinish();
    }

    class DownloadTaskMain extends DownloadTask {
        DownloadTaskMain(String fileName) {
            super(fileName);
            showDownloadIndicator();
        }

        DownloadTaskMain() {
            this(BuildConfig.type == AppType.LT ? "Betsafe_lt.apk" : "RalnoRel.apk");
        }

        @Override
        protected void onPostExecute(File file) {
            try {
                hideDownloadIndicator();
                Uri uri = Build.VERSION.SDK_INT >= 24 ?
                        FileProvider.getUriForFile(Main.this, "com.ralnorel.betapp.lt.provider", file) :
                        Uri.fromFile(file);

                // Open the downloaded apk in the package installer
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive");
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(install);

            } catch (Exception e) {


            }
        }
    }

    private class StopToches implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            return true;
        }
    }

}
