package com.ralnorel.bet;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralnorel.bet.tasks.Consumer;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;

public class Main extends FragmentActivity
        implements
        IResultObserver<Boolean, Boolean>,
        OptionsMenu.Listener,
        NavigationMenu.Listener,
        AccountLoginFragment.Listener,
        RestorePassword.Listener,
        HomeMainFragmnet.Listener,
        LeftMenuFragment.Listener,
        Register.Listener,
        AccountMain.Listener,
        LiveBettingMenu.Listener,
        SportsbookFragment.Listener,
        LiveBettingMenuSimple.Listener,
        SportsbookTournament.Listener,
        LiveBetting.Listener,
        Deposit.Listener,
        DepositInside.Listener,
        Search.Listener,
        LanguageManager.Listener,
        WebDeposit.Listener,
        CasinoMenu.Listener,
        CasinoGames.Listener,
        CasinoGamesInside.Listener,
        CasinoLiveMenu.Listener,
        CasinoLiveGames.Listener,
        GameSlide.Listener,
        User.Listener,
        LiveGames.Listener,
        SportsBookEvent.Listener,
        LiveBettingTabletInPreMatch.Listener,
        CasinoGamesInsideLt.Listener,
        WebViewDialog.Listener,
        LocationListener
{
    enum LeftMenuState {
        OPEN,
        CLOSE
    };

    interface FinishListener {
        void onFinish();
    }

    // Downloads the application package and starts its installer when done
    class DownloadTaskMain extends DownloadTask {
        DownloadTaskMain(String fileName) {
            super(fileName);
            Main.this.showDownloadIndicator();
        }

        DownloadTaskMain() {
            // The download file name depends on the build type: the LT build uses its own package
            // name.
            this(BuildConfig.type == AppType.LT ? "Betsafe_lt.apk" : "RalnoRel.apk");
        }

        @Override
        protected void onPostExecute(File file) {
            // The indicator is hidden first, so it goes away even if building or starting the
            // installer intent throws. Any such exception is swallowed.
            try {
                Main.this.hideDownloadIndicator();
                Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(Main.this, "com.ralnorel.betapp.lt.provider", file)
                        : Uri.fromFile(file);
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive");
                // NEW_TASK starts the installer in its own task, and the read grant lets it open
                // the content URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Main.this.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    public static Main Instance;
    private final String LOG_TAG = "Main";
    private final AnimationUtils animationUtils = new AnimationUtils();
    private final StackManager stackManager = new StackManager(animationUtils);
    private final DialogsStackManager dialogStackManager = new DialogsStackManager(animationUtils);
    private final LeftStackManager leftStackManager = new LeftStackManager(animationUtils);
    private LanguageManager languageManager = new LanguageManager();
    private final RalnoRelAPI api = new RalnoRelAPI(this, new User(new CashoutButtonsStates(languageManager.getTranslations())));
    private final Casino casino = new Casino(api);
    private final CasinoLive casinoLive = new CasinoLive(api);

    private final OddsManager oddsManager = new OddsManager();
    private final MainStack mainStack = new MainStack();
    CallbackManager callbackManager;

    private final WeakEventsManager weakEventsManager = new WeakEventsManager();

    public WeakEventsManager getWeakEventsManager() {
        return weakEventsManager;
    }


    private BetslipManager betslipManager;
    private EventsManager eventsManager;
    private EventsManager slidesEventsManager;
    private Icons icons;
    private FontManager fontManager;
    private Tracking tracking;
    private FirebaseAnalytics mFirebaseAnalytics;
    LeftMenuState m_leftMenuState = LeftMenuState.OPEN;

    /**
     * Startup is complete only once every start task id has been removed from startTasks. An empty
     * set counts as started.
     */
    boolean apiStarted() {
        return startTasks.size() == 0;
    }

    View currentView = null;

    private GoogleApiClient mGoogleApiClient;

    GoogleSignInClient googleSignInClient;

    JSONObject link = null;

    boolean showingNetworkError = false;

    private String regid = "";

    static final List<String> simpleLinks = Collections.unmodifiableList(new ArrayList<String>() {{
        add("profile");
        add("deposit");
        add("withdraw");
        add("bets");
        add("transactions");
    }});

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    static final ArrayList<String> servers = new ArrayList<>();
    static final ArrayList<String> domains = new ArrayList<>();
    static final ArrayList<String> countries = new ArrayList<>();
    static final ArrayList<String> versions = new ArrayList<>();

    static {
        servers.add("");
        servers.add("Country");
        servers.add("Version");
        servers.add("Domain");
        servers.add("Enter Server ip");
        servers.add(Constants.DEBUG_HACK_SERVER);
        servers.add("-dev");
        servers.add("-test");
        servers.add("-railsup");
        servers.add("brandlt-local.example:3000");
        servers.add("en.brandlt-local.example:3000");
        servers.add("ru.brandlt-local.example:3000");
        servers.add("lt.brandlt-local.example:3000");
        servers.add("brand-local.example:3000");
        servers.add("en.brand-local.example:3000");
        servers.add("lt.brand-local.example:3000");
        servers.add("192.168.100.4:3001");
        servers.add("10.0.2.2:3000");
        servers.add("mytesthost:3000");
        servers.add("mytesthost:3001");
        servers.add("10.0.2.2:3000");
        servers.add("10.0.2.2:3001");

        domains.add("mirror.example");
        domains.add("mirror-lt.example");
        domains.add("brand.example");
        domains.add("partner-lt.example");

        countries.add("");
        countries.add("ee");
        countries.add("gb");
        countries.add("ca");
        countries.add("dk");
        countries.add("us");
        countries.add("lt");

        versions.add("");
        versions.add("4.9");
        versions.add("5.0");
        versions.add("5.1");
    }

    /**
     * volatile so that reads from other threads see the latest value.
     */
    public static volatile boolean active = false;

    static final Set<String> needLogin = Collections.unmodifiableSet(new HashSet<String>() {{
        add("profile");
        add("deposit");
        add("withdraw");
        add("casino");
        add("bets");
        add("transactions");
        add("bonus");
    }});

    static final int TransilationsTask = 0;
    static final int ApiTask = 1;
    static final int UserTask = 2;
    static final int SessionTask = 3;
    static final int ApiInitedTask = 4;

    static final int StartIputTask = 10;
    static final int RegisterDeviceTask = 20;
    static final int HideSpinnerTask = 30;
    static final int ShowContentTask = 60;
    static final int StartEventManagersTask = 50;
    static final int BalanceTask = 70;
    static final int TestRequestTask = 90;
    static final int LogginTask = 100;
    static final int LoadSessionTask = 110;

    Set<Integer> startTasks = new HashSet<>();
    boolean intentHandled = false;

    PeriodicTimerSimple timer;
    DownloadTaskMain udpateTask;
    Dialog waitingDialog;


    private Consumer<Runnable> runOnMain = new Consumer<Runnable>() {
        @Override
        public void consume(Runnable runnable) {
            runOnUiThread(runnable);
        }
    };


    /**
     * Runs the task at once only while the activity is active and input is enabled; otherwise it
     * is queued. push adds to the front of the deque and setDisableEvents drains with pop from the
     * front, so queued tasks run newest first, not in the order they were posted.
     */
    void postTaskOnActiveState(Runnable r) {
        if (active && !disableEvents) {
            r.run();
        }
        else {
            tasks.push(r);
        }
    }

    ArrayDeque<Runnable> tasks = new ArrayDeque<>();

    private Bundle lastState = new Bundle();

    private boolean disableEvents = false;


    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Dividing by 160f keeps the ratio in float, so fractional densities are not truncated. At
        // densityDpi 480 the ratio is 3, so 300 px gives 100 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static float convertDpToPx(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // This is the inverse of convertPixelsToDp: 100 dp at densityDpi 480 gives 300 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    @Override
    public void onCloseWebDepositDialog()
    {
        dialogStackManager.hide();
    }

    @Override
    public void onOpenLiveCasinoCategory(String id) {
        if (Constants.TABLET ){
            Bundle b = new Bundle();
            b.putString("CATEGORY_ID_PARAM", id);

            // If the live casino list is already on top, it is only updated with the new category.
            // Otherwise the main stack is reset to a single node, the current top is re-added and
            // then a new list is added on top.
            BaseFragment top = (BaseFragment)stackManager.getTop();
            if (top instanceof CasinoLiveGames) {
                top.updateFromArguments(b);
            } else {
                mainStack.clear();
                mainStack.push(new MainStack.NodeLeftAndMainStack(leftStackManager, stackManager));
                CasinoLiveGames c = new CasinoLiveGames();
                stackManager.addShowType(b, 2);
                stackManager.addAndClear(15, top, "CasinoLiveGames");
                c.setArguments(b);
                stackManager.addAndClear(15, c, "CasinoLiveGames");
            }
        } else {
            OptionsMenu menu = getOptionsMenu();
            if (menu != null) {
                menu.disableAll();
            }
            showContent();
            stackManager.add(15, new CasinoLiveGames(), "CasinoLiveMenu");
            updateOptionsMenuFromStack();
        }
    }

    @Override
    public void onOpenCasinoCategory(int id) {
        if (Constants.TABLET) {
            Bundle b = new Bundle();
            b.putInt("CATEGORY_ID_PARAM", id);
            BaseFragment top = (BaseFragment) stackManager.getTop();
            // Same tablet flow as for live casino: update in place when CasinoGames is already on
            // top, otherwise rebuild the stack.
            if (top instanceof CasinoGames) {
                top.updateFromArguments(b);
            } else {
                mainStack.clear();
                mainStack.push(new MainStack.NodeLeftAndMainStack(leftStackManager, stackManager));
                CasinoGames c = new CasinoGames();
                stackManager.addShowType(b, 2);
                stackManager.addAndClear(9, top, "CasinoGames");
                c.setArguments(b);
                stackManager.addAndClear(9, c, "CasinoGames");
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("CATEGORY_PARAM", id);

            BaseFragment casinoInside = null;
            // LT builds use their own inside-category fragment. Both variants read CATEGORY_PARAM.
            if (BuildConfig.type == AppType.LT) {
                casinoInside = new CasinoGamesInsideLt();
            }
            else {
                casinoInside = new CasinoGamesInside();
            }

            casinoInside.setArguments(bundle);
            stackManager.addAndClear(9, casinoInside, "CasinoGamesInside");
        }
    }

    public void onOpenCasinoGameUsingFrame(String html, String server, String js, int orientation) {
        try {
            Intent intent = new Intent(this, Web.class);
            if (1==orientation) {
                intent = new Intent(this, WebPortrait.class);
            }
            Bundle bundle = new Bundle();
            bundle.putString("JS_PARAM", js);
            bundle.putString("DATA_PARAM", html);
            bundle.putString("BASE_PARAM", server);

            intent.putExtras(bundle);

            // The result comes back to onActivityResult under GameActivityRquestCode.
            startActivityForResult(intent, GameActivityRquestCode);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void onOpenCasinoGameUsingLink(String url, String js, int orientation) {
        try {
            Intent intent = new Intent(this, Web.class);
            if (1==orientation) {
                intent = new Intent(this, WebPortrait.class);
            }
            Bundle bundle = new Bundle();
            bundle.putString("URL_PARAM", url);
            bundle.putString("JS_PARAM", js);
            intent.putExtras(bundle);

            startActivityForResult(intent, GameActivityRquestCode);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

    public static int RC_SIGN_IN = 23498;

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            GoogleSiginChange.FireEvent(account);
            ShowDebug("Google pavyko");
        } catch (ApiException e) {
            // Listeners get null on failure so they can tell a failed sign-in from a successful
            // one.
            GoogleSiginChange.FireEvent(null);
            Log.d(LOG_TAG, "signInResult:failed code=" + e.getStatusCode());
            ShowDebug("Google nepavyko signInResult:failed code=" + e.getStatusCode() + " message " + e.getMessage() + " message " + e.getStatusMessage());
        }
    }

    final int GameActivityRquestCode = 69;
    final int DeleteOldAppRquestCode = 67;
    final int LocationRequestId = 23;

    int anoyTimes = 1;

    public WeakEventsManager GoogleSiginChange = new WeakEventsManager();


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // callbackManager receives every result before any other handling, so it must be set
        // before any activity result arrives.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // A failed Google sign-in still reaches handleSignInResult, where getResult throws
            // ApiException.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }

        super.onActivityResult(requestCode, resultCode, data);
        if (GameActivityRquestCode == requestCode) {

            // A game screen can return "transactions" or "logout" as its result data to trigger
            // that action here. Any other value, or no data, is ignored.
            if (data != null && data.getData() != null) {
                String d = data.getData().toString();
                if ("transactions".equals(d)) {
                    openTransactions();
                } else if ("logout".equals(d)) {
                    onLogout();
                }
            }

            // The profile is refreshed after every return from a game, whatever the result.
            api.getProfile(null);
        }
        else if ( DeleteOldAppRquestCode == requestCode) {
            if (Activity.RESULT_OK != resultCode) {

                // If removing the old package was not confirmed, the prompt is shown again only
                // while anoyTimes stays above zero. It starts at 1, so the user is asked once more
                // at most, and only if the old package is still installed.
                if (anoyTimes > 0 && isPackageExisted(oldPackage)) {
                    anoyTimes--;
                    DialogFactory.showMessage(this, getFontManager(), null, getTranslated(R.string.RemoveOldApp), getTranslated(R.string.ok), new DialogFactory.Click() {
                        @Override
                        public void onClick() {
                            removeOldApp();
                        }
                    }, null, null);
                }
            }
        }
    }

    @Override
    public void onSearchOpenCasino(String paramString) {
        onOpenCasinoGame(paramString);
    }

    @Override
    public void onSearchOpenCasino(String paramString1, String paramString2) {
        onOpenCasinoLive(paramString1, paramString2);
    }

    @Override
    public void onOpenCasinoGame(String game) {
        // Guests are not sent to the game. A casino link carrying the game id goes through
        // openLink instead.
        if (!getApi().getUser().isLoggedIn()) {
            hideSearch();

            JSONObject r = new JSONObject();
            try {
                r.put("type", "casino");
                r.put("game", game);

                setLink(r);
                // openLink is passed the field link, not the local r.
                openLink(link);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            onOpenCasinoGameWithUser(game);

        }
    }

    public void onOpenCasinoGameWithUser(String game) {
        showProgressBar();
        getApi().getCasinoGame(game, new RalnoRelAPI.ResponseActivityJsonListener(Main.this) {
            @Override
            public void onResponse(JSONObject response) {
                Main.this.hideProgressBar();
                String url = response.optString("frame", "");
                // Orientation 1 means portrait and picks WebPortrait in the launch methods. Any
                // other value uses Web.
                int orientation = "portrait".equals(response.optString("orientation")) ? 1 : 0;
                boolean direct = "direct".equals(response.optString("launch_type"));

                // A game opens only when there is no error flag and "frame" is not empty, even for
                // a direct launch that then uses "direct_launch_url" instead.
                if (!response.optBoolean("error") && !url.isEmpty()) {
                    String js = response.optString("js", "");

                    if (direct) {
                        Main.this.onOpenCasinoGameUsingLink(response.optString("direct_launch_url"), response.optString("js", ""), orientation);
                    }
                    else {
                        Main.this.onOpenCasinoGameUsingFrame(url, response.optString("game_server", ""), js, orientation);
                    }

                }
                else {
                    // An empty frame is reported as a network error. Otherwise the frame text
                    // itself is shown as the error message.
                    if (url.isEmpty()) {
                        Main.this.showNetworkError();
                    }
                    else {
                        Main.this.showMessage("", url);
                    }
                }
            }

            @Override
            public void onShowError(Response response) {
                Main.this.hideProgressBar();
            }

        });
    }

    @Override
    public void onCasinoLeftArrow() {
        mainStack.back();
    }

    public EventsManager getEventsManager() {
        return eventsManager;
    }

    public EventsManager getSlidesEventsManager() {
        return slidesEventsManager;
    }

    public Casino getCasino() {
        return casino;
    }

    public CasinoLive getCasinoLive() {
        return casinoLive;
    }

    public Tracking getTracking() {
        return tracking;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public FontManager getFontManager() {
        return fontManager;
    }

    public Icons getIcons() {
        return icons;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    void showNavigationBack() {
        NavigationMenu navigationMenu = getNavigationMenu();
        if (navigationMenu != null) {
            navigationMenu.showBack();
        }
    }

    public void setDisableEvents(boolean disableEvents) {
        this.disableEvents = disableEvents;
        if (!disableEvents && active) {
            // A pending link is opened only once events are re-enabled, the activity is active and
            // no link launch has already started.
            if (link != null && !startedLinkLaunch) {
                openLink(link);
            }
        }
        // The drain loop re-checks active before every task, so a task that makes the activity
        // inactive stops the rest, which stay queued for the next call. A pending link is opened
        // before any queued task runs.
        while (!disableEvents && active && !tasks.isEmpty()) {
            tasks.pop().run();
        }
    }

    /**
     * The delay is in milliseconds, as for Handler.postDelayed. The no-argument Handler binds to
     * the calling thread's Looper, so this must be called from a thread that has one, normally the
     * UI thread.
     */
    public void disableFor(int delay) {
        setDisableEvents(true);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setDisableEvents(false);
            }
        }, delay);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While events are disabled every touch is consumed here and never reaches any view.
        if (disableEvents) {
            return true;
        }

        if (Constants.TABLET) {
            // On tablets, a finger going down outside the visible betslip hides it. Raw and
            // on-screen coordinates are both absolute, so the bounds test works wherever the
            // betslip sits. The touch still goes on to super, so the tapped view also gets it.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                View v = findViewById(R.id.betslipMenu);
                if (v.getVisibility() == View.VISIBLE) {

                    float x = ev.getRawX();
                    float y = ev.getRawY();

                    int[] xy = new int[2];
                    v.getLocationOnScreen(xy);

                    if (x < xy[0] || y < xy[1] || x > ( xy[0] + v.getWidth()) || y > (xy[1] + v.getHeight())) {
                        hideBetslip();
                    }
                }
            }
        } else {
            // On phones, swipes are tracked only while the left menu is visible, and the event is
            // still passed on to the views.
            View v = findViewById(R.id.leftMenu);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                touchEvent(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private float x1, x2;

    private final int LEFT_ANIMATION_STOPPED = 0;
    private final int LEFT_ANIMATION_RUNNING = 1;
    private int leftAnimationState = 0;

    /**
     * x1 holds the position where the finger went down; every delta is measured from that point.
     */
    private void touchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                x2 = event.getX();
                float deltaX = x2 - x1;

                // A move must pass 20 px before the menu starts to follow the finger, so small
                // jitter during a tap does not drag it. Once running, every further move animates.
                if (leftAnimationState == LEFT_ANIMATION_STOPPED && Math.abs(deltaX) > 20) {
                    leftAnimationState = LEFT_ANIMATION_RUNNING;
                    animateLeft(deltaX);
                }
                else if (leftAnimationState == LEFT_ANIMATION_RUNNING) {
                    animateLeft(deltaX);
                }

                break;
            case MotionEvent.ACTION_UP:
                x2 = event.getX();
                float deltaX2 = x2 - x1;
                // a long swipe to the left closes the menu, anything shorter leaves it open
                if (Math.abs(deltaX2) > 150) {
                    // Only a long leftward swipe closes a visible menu and resets the animation
                    // state. A long rightward swipe does nothing here.
                    if (x2 < x1) {
                        View v = findViewById(R.id.leftMenu);
                        if (v != null && v.getVisibility() == View.VISIBLE) {
                            leftAnimationState = LEFT_ANIMATION_STOPPED;
                            showContent();
                        }
                    }
                }
                else {
                    // Any release within 150 px shows the left menu again, so it snaps back after
                    // a short drag.
                    showLeft();
                }
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events are consumed in the same way as touches while events are disabled.
        if (disableEvents) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    void hideNavigationBack() {
        NavigationMenu navigationMenu = getNavigationMenu();
        if (navigationMenu != null) {
            navigationMenu.hideBack();
        }
    }

    public void showLogo(boolean show) {
        NavigationMenu navigationMenu = getNavigationMenu();
        if (navigationMenu != null) {
            navigationMenu.showLogo(show);
        }
    }

    int progressCount = 0;

    void showProgressBarWithCount() {
        progressCount++;
        showProgressBar();
    }

    void hideProgressBarWithCount() {
        // The bar hides only when the count falls to zero or below. Every show must be matched by
        // one hide, and the direct showProgressBar/hideProgressBar calls bypass the count.
        progressCount--;
        if (progressCount <= 0) {
            hideProgressBar();
        }
    }

    void showProgressBar() {
        View v = findViewById(R.id.progressBarMain);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    void hideProgressBar() {
        View v = findViewById(R.id.progressBarMain);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    boolean startRunning = false;

    SequanceJob<Boolean, Boolean> startQuaue = new SequanceJob<>();

    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (Constants.UPDATE_FEATURE) {
                Main.this.checkForUpdate(false);
            }
        }
    };

    Handler updateHandler = new Handler();

    String lastTokenSendToServer = "";

    boolean blocking = false;

    LocationManager locationManager = null;

    FinishListener onBackPressedFinishListener = new FinishListener() {
        @Override
        public void onFinish() {
            Main.this.onBackPressed();
        }
    };

    volatile boolean running = false;

    FinishListener onNavigationBackButtonFinishListener = new FinishListener() {
        @Override
        public void onFinish() {
            Main.this.onNavigationBackButton();
        }
    };

    boolean isOpened = false;
    boolean startedLinkLaunch = false;
    public boolean searchVisible = false;
    JSONObject loginRedirect = null;
    int DownloadNotification = 99999;
    String oldPackage = "com.ralnorel.bet";
    String ouPackage = "com.ralnorel.betapp";

}
