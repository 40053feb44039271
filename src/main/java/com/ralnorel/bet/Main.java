/*
 * Hosts the whole betting app as one activity. It builds the shared API client, language manager,
 * betslip manager and events managers, then runs a queued startup sequence before it enables
 * input: translations, saved session, home screen, push token, server start info and live event
 * streams. Screens are fragments pushed through StackManager, LeftStackManager and
 * DialogsStackManager, with separate phone and tablet paths chosen by Constants.TABLET. Button
 * handlers, fragment callbacks, notifications and deep links all lead to openLink or the
 * on...Button methods, and most of them first pass through handledRedirect, so a pending server
 * redirect can hold them back until it resolves. While disableEvents is set or the activity is not
 * active, touches and keys are swallowed, while links and posted tasks wait in fields and run once
 * both conditions clear.
 */
package com.ralnorel.bet;
import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralnorel.bet.tasks.Consumer;
import com.ralnorel.bet.tasks.PermissionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements the listener interface of each hosted fragment, so fragments reach navigation,
 * account and casino actions by calling back into this activity. The IResultObserver methods and
 * most LocationListener methods have empty bodies here; onProviderDisabled is the only location
 * callback with a body.
 */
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
    /**
     * Tracks whether the tablet left column is slid in. showLeftMenuTablet and hideLeftMenuTablet
     * check it so the slide animation runs only on a real change of state. It starts as OPEN.
     */
    enum LeftMenuState {
        OPEN,
        CLOSE
    };

    // Called again once a pending redirect has finished
    interface FinishListener {
        void onFinish();
    }

    // Downloads the application package and starts its installer when done
    class DownloadTaskMain extends DownloadTask {
        /**
         * Passes the target path on to DownloadTask and posts the "Download in progress"
         * notification at once. That notification appears only while the running flag is true.
         */
        DownloadTaskMain(String fileName) {
            super(fileName);
            Main.this.showDownloadIndicator();
        }

        /**
         * The default file name depends on the build flavour in BuildConfig.type.
         */
        DownloadTaskMain() {
            this(BuildConfig.type == AppType.LT ? "Betsafe_lt.apk" : "RalnoRel.apk");
        }

        /**
         * From Android N on, the file is wrapped in a content URI through the manifest
         * FileProvider authority, and read permission is granted to the installer. Earlier
         * versions pass a plain file URI. The installer starts in a new task. Any exception, for
         * example from a failed download, is caught and dropped, after the progress notification
         * has already been replaced.
         */
        @Override
        protected void onPostExecute(File file) {
            try {
                Main.this.hideDownloadIndicator();
                Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(Main.this, FILE_PROVIDER, file)
                        : Uri.fromFile(file);
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Main.this.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

//---------------------------------------------------------------------------------
//    Variables
//---------------------------------------------------------------------------------

    public static Main Instance;
    private final String LOG_TAG = "Main";
    private final AnimationUtils animationUtils = new AnimationUtils();
    /**
     * All three stack managers share one AnimationUtils. stackManager holds the main content
     * fragments, dialogStackManager the tablet overlay dialogs and leftStackManager the tablet
     * left column.
     */
    private final StackManager stackManager = new StackManager(animationUtils);
    private final DialogsStackManager dialogStackManager = new DialogsStackManager(animationUtils);
    private final LeftStackManager leftStackManager = new LeftStackManager(animationUtils);
    private LanguageManager languageManager = new LanguageManager();
    /**
     * The User's cashout states read languageManager's translations. Java runs field initialisers
     * in the order they are written, so languageManager must stay declared above this line.
     */
    private final RalnoRelAPI api = new RalnoRelAPI(this, new User(new CashoutButtonsStates(languageManager.getTranslations())));
    private final Casino casino = new Casino(api);
    private final CasinoLive casinoLive = new CasinoLive(api);

    private final OddsManager oddsManager = new OddsManager();
    /**
     * Tablet undo stack of MainStack nodes. onBackPressed undoes a node before it falls back to
     * stackManager. Most tablet navigation clears this stack and pushes one node that describes
     * how to return.
     */
    private final MainStack mainStack = new MainStack();
    /**
     * Created in onCreate. onActivityResult hands every result to it first, so a Facebook login
     * flow always gets its reply.
     */
    CallbackManager callbackManager;

    /**
     * Fired from onNewIntent with the data string of the new intent, for whatever listeners are
     * registered on it.
     */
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
     * openLink acts only while this returns true, that is while startTasks holds no ids.
     */
    boolean apiStarted() {
        return startTasks.size() == 0;
    }

    View currentView = null;

    private GoogleApiClient mGoogleApiClient;

    GoogleSignInClient googleSignInClient;

    // Link to be opened by openLink
    JSONObject link = null;

    // To prevent double error message showing
    boolean showingNetworkError = false;

    /**
     * Push token from the FirebaseMessaging token request in finishOnCreate. It stays empty until
     * that request succeeds, and while it is empty the language-change and login hooks do not
     * re-register the device.
     */
    private String regid = "";

    /**
     * URL suffixes that gotoLink turns straight into a link of the same type, for example a URL
     * ending in "bets" becomes {"type":"bets"}.
     */
    static final List<String> simpleLinks = Collections.unmodifiableList(new ArrayList<String>() {{
        add("profile");
        add("deposit");
        add("withdraw");
        add("bets");
        add("transactions");
    }});

    /**
     * Request code sent with PERMISSIONS_STORAGE. The answer reaches onRequestPermissionsResult,
     * which hands it to PermissionUtil.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Option lists for the debug server pickers opened from showServersList and its sub-dialogs.
     */
    static final ArrayList<String> servers = new ArrayList<>();
    static final ArrayList<String> domains = new ArrayList<>();
    static final ArrayList<String> countries = new ArrayList<>();
    static final ArrayList<String> versions = new ArrayList<>();

    static {
        // The labels "Country", "Version", "Domain" and "Enter Server ip" open further pickers
        // instead of naming a server; showServersList matches them by text.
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

        // Choices for showDomainList, which passes the picked entry to setServerDomain.
        domains.add("mirror.example");
        domains.add("mirror-lt.example");
        domains.add("brand.example");
        domains.add("partner-lt.example");

        // Choices for showCountryList, stored in Constants.DEBUG_COUNTRY_CODE.
        countries.add("");
        countries.add("ee");
        countries.add("gb");
        countries.add("ca");
        countries.add("dk");
        countries.add("us");
        countries.add("lt");

        // Choices for showVersionsList, stored in Constants.DEBUG_VERSION_NAME.
        versions.add("");
        versions.add("4.9");
        versions.add("5.0");
        versions.add("5.1");
    }

    /**
     * Set in onResume and cleared in onPause. It gates openLink, postTaskOnActiveState, the
     * network-error dialog, the update dialog and the login-failure message. It is static and
     * volatile, so a write is visible to every thread that reads it.
     */
    public static volatile boolean active = false;

    /**
     * Link types that openLink won't open for a logged-out user. For these it keeps the link and
     * sends the user to login, so onLoginSuccess can reopen it afterwards.
     */
    static final Set<String> needLogin = Collections.unmodifiableSet(new HashSet<String>() {{
        add("profile");
        add("deposit");
        add("withdraw");
        add("casino");
        add("bets");
        add("transactions");
        add("bonus");
    }});

    /**
     * Job ids dispatched by RunTask. finishOnCreate queues only some of them into startQuaue, and
     * the values only need to be distinct from one another.
     */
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

    /**
     * openLink treats the startup tasks as done only while this set is empty.
     */
    Set<Integer> startTasks = new HashSet<>();
    /**
     * Cleared in finishOnCreate and onNewIntent. onResume reads the current intent's link once
     * while it is false, then sets it so a later resume doesn't reopen the same link.
     */
    boolean intentHandled = false;

    // Polls the user status while logged in
    PeriodicTimerSimple timer;
    DownloadTaskMain udpateTask;
    /**
     * Location wait dialog from waitingLocation. onProviderDisabled dismisses it, clears it and
     * reruns geoBlocking.
     */
    Dialog waitingDialog;


    /**
     * Added to the task queues of both stack managers, so their queued work runs on the UI thread.
     * onPause and onResume pause and resume those queues.
     */
    private Consumer<Runnable> runOnMain = new Consumer<Runnable>() {
        @Override
        public void consume(Runnable runnable) {
            runOnUiThread(runnable);
        }
    };


    /**
     * Runs r at once when the activity is active and input is enabled. Otherwise it parks r in
     * tasks until setDisableEvents(false) drains the queue while active. ArrayDeque.push adds at
     * the head and pop takes from the head, so parked tasks run newest first: posting A and then B
     * runs B, then A.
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

    /**
     * Holds the SportsbookFragment arguments saved by onTournamnet and onTournamnetFromLink, so
     * gotoDepthSport can rebuild that screen with its earlier state.
     */
    private Bundle lastState = new Bundle();

    /**
     * While true, dispatchTouchEvent and dispatchKeyEvent swallow all input and openLink does
     * nothing. finishOnCreate sets it, and StartIputTask clears it at the end of startup.
     */
    private boolean disableEvents = false;


    /**
     * Divides by the density scale densityDpi / 160. At 320 dpi the scale is 2, so 100 px becomes
     * 50 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Multiplies by the same scale as convertPixelsToDp, so at 320 dpi 50 dp becomes 100 px.
     */
    public static float convertDpToPx(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    @Override
    public void onCloseWebDepositDialog()
    {
        dialogStackManager.hide();
    }

    /**
     * On tablet, a CasinoLiveGames screen already on top only takes the new category through
     * updateFromArguments. Otherwise the tablet layout is rebuilt: one undo node covers the left
     * and main stacks, the current top fragment goes in through addAndClear, and then a new
     * CasinoLiveGames with the category goes in the same way. On phone the options menu is
     * disabled, the left menu closed and a CasinoLiveGames screen pushed.
     */
    @Override
    public void onOpenLiveCasinoCategory(String id) {
        if (Constants.TABLET ){
            Bundle b = new Bundle();
            b.putString("CATEGORY_ID_PARAM", id);

            BaseFragment top = (BaseFragment)stackManager.getTop();
            if (top instanceof CasinoLiveGames) {
                top.updateFromArguments(b);
            } else {
                mainStack.clear();
                mainStack.push(new MainStack.NodeLeftAndMainStack(leftStackManager, stackManager));
                CasinoLiveGames c = new CasinoLiveGames();
                stackManager.addShowType(b, StackManager.SHOW_FULL_NO_PADDING);
                stackManager.addAndClear(StackManager.CASINO_LIVE, top, "CasinoLiveGames");
                c.setArguments(b);
                stackManager.addAndClear(StackManager.CASINO_LIVE, c, "CasinoLiveGames");
            }
        } else {
            OptionsMenu menu = getOptionsMenu();
            if (menu != null) {
                menu.disableAll();
            }
            showContent();
            stackManager.add(StackManager.CASINO_LIVE, new CasinoLiveGames(), "CasinoLiveMenu");
            updateOptionsMenuFromStack();
        }
    }

    /**
     * The tablet path works like onOpenLiveCasinoCategory, but the category is an int. On phone
     * the id travels as CATEGORY_PARAM to a casino-inside fragment whose class depends on the LT
     * build type, and it replaces the CASINO stack.
     */
    @Override
    public void onOpenCasinoCategory(int id) {
        if (Constants.TABLET) {
            Bundle b = new Bundle();
            b.putInt("CATEGORY_ID_PARAM", id);
            BaseFragment top = (BaseFragment) stackManager.getTop();
            if (top instanceof CasinoGames) {
                top.updateFromArguments(b);
            } else {
                mainStack.clear();
                mainStack.push(new MainStack.NodeLeftAndMainStack(leftStackManager, stackManager));
                CasinoGames c = new CasinoGames();
                stackManager.addShowType(b, StackManager.SHOW_FULL_NO_PADDING);
                stackManager.addAndClear(StackManager.CASINO, top, "CasinoGames");
                c.setArguments(b);
                stackManager.addAndClear(StackManager.CASINO, c, "CasinoGames");
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("CATEGORY_PARAM", id);

            BaseFragment casinoInside = null;
            if (BuildConfig.type == AppType.LT) {
                casinoInside = new CasinoGamesInsideLt();
            }
            else {
                casinoInside = new CasinoGamesInside();
            }

            casinoInside.setArguments(bundle);
            stackManager.addAndClear(StackManager.CASINO, casinoInside, "CasinoGamesInside");
        }
    }

    /**
     * Launches the game activity with the page HTML, its base server and extra JS. Orientation 1
     * picks the portrait activity and any other value the default one. It starts for a result with
     * GameActivityRquestCode, so onActivityResult can act on what the game returns and refresh the
     * profile.
     */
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

            startActivityForResult(intent, GameActivityRquestCode);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same launch as the frame variant, but it loads a URL instead of HTML and passes no base
     * server.
     */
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

    /**
     * Request code of the Google sign-in intent. onActivityResult sends a matching result to
     * handleSignInResult.
     */
    public static int RC_SIGN_IN = 23498;

    // The manifest's FileProvider, for update packages and camera pictures.
    static final String FILE_PROVIDER = "com.ralnorel.betapp.lt.provider";

    /**
     * Success and failure both fire googleSignInChange, with the account or with null, so
     * listeners handle both through one event. ShowDebug has an empty body, so those messages go
     * nowhere.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            googleSignInChange.FireEvent(account);
            ShowDebug("Google pavyko");
        } catch (ApiException e) {
            googleSignInChange.FireEvent(null);
            Log.d(LOG_TAG, "signInResult:failed code=" + e.getStatusCode());
            ShowDebug("Google nepavyko signInResult:failed code=" + e.getStatusCode() + " message " + e.getMessage() + " message " + e.getStatusMessage());
        }
    }

    /**
     * Separate request codes let onActivityResult tell game screens, the uninstall prompt and
     * location requests apart from sign-in.
     */
    final int GameActivityRquestCode = 69;
    final int DeleteOldAppRquestCode = 67;
    final int LocationRequestId = 23;

    /**
     * How many more times the old-app removal prompt may reappear after the user backs out of
     * uninstalling. It starts at 1, so the prompt is repeated once.
     */
    int anoyTimes = 1;

    /**
     * Listeners here receive the GoogleSignInAccount, or null on failure, from handleSignInResult.
     */
    public WeakEventsManager googleSignInChange = new WeakEventsManager();


    /**
     * Every result goes to the Facebook callback manager first, then sign-in results are decoded.
     * When a game screen closes, its result string may trigger an action, and the profile is
     * fetched again. When the uninstall screen returns without RESULT_OK and the old package is
     * still installed, the removal prompt comes back while anoyTimes allows it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }

        super.onActivityResult(requestCode, resultCode, data);
        if (GameActivityRquestCode == requestCode) {

            // A game screen can return "transactions", "logout" or "deposit" as its result data to
            // trigger that action here. Any other value, or no data, is ignored.
            if (data != null && data.getData() != null) {
                String d = data.getData().toString();
                if ("transactions".equals(d)) {
                    openTransactions();
                } else if ("logout".equals(d)) {
                    onLogout();
                } else if ("deposit".equals(d)) {
                    onAccountDeposit();
                }
            }

            // The profile is fetched again after every game, whatever the game returned, with no
            // listener attached.
            api.getProfile(null);
        }
        else if ( DeleteOldAppRquestCode == requestCode) {
            if (Activity.RESULT_OK != resultCode) {

                // Example: the first cancel drops anoyTimes from 1 to 0 and shows the prompt
                // again; a second cancel finds 0 and stops asking.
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
    public void onSearchOpenCasino(String game) {
        onOpenCasinoGame(game);
    }

    /**
     * Search results that carry a URL are live casino games and go through onOpenCasinoLive.
     */
    @Override
    public void onSearchOpenCasino(String game_id, String url) {
        onOpenCasinoLive(game_id, url);
    }

    /**
     * For a logged-out user it builds a casino link holding the game id and opens it. openLink
     * then sends the user to login and keeps the link, so onLoginSuccess can launch the game
     * afterwards.
     */
    @Override
    public void onOpenCasinoGame(String game) {
        if (!getApi().getUser().isLoggedIn()) {
            hideSearch();

            JSONObject r = new JSONObject();
            try {
                r.put("type", "casino");
                r.put("game", game);

                setLink(r);
                openLink(link);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            onOpenCasinoGameWithUser(game);

        }
    }

    /**
     * Shows the spinner and asks the server for the game. When launch_type is "direct", the game
     * opens from direct_launch_url; otherwise it opens from the frame HTML and game_server. An
     * empty frame counts as a network error, while a non-empty frame with error set is shown as a
     * message whose text is the frame.
     */
    public void onOpenCasinoGameWithUser(String game) {
        showProgressBar();
        getApi().getCasinoGame(game, new RalnoRelAPI.ResponseActivityJsonListener(Main.this) {
            @Override
            public void onResponse(JSONObject response) {
                Main.this.hideProgressBar();
                String url = response.optString("frame", "");
                // "portrait" maps to 1 and anything else to 0, which is the code the two launch
                // helpers expect.
                int orientation = "portrait".equals(response.optString("orientation")) ? 1 : 0;
                boolean direct = "direct".equals(response.optString("launch_type"));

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
                    // With error set, the frame field carries the error text; an empty one means
                    // no usable reply.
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

    /**
     * Undoes the last tablet navigation node.
     */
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

    /**
     * findFragmentById returns null when no fragment sits in the navigation container, so the call
     * is skipped then.
     */
    void showNavigationBack() {
        NavigationMenu navigationMenu = getNavigationMenu();
        if (navigationMenu != null) {
            navigationMenu.showBack();
        }
    }

    /**
     * Re-enabling while active first retries a pending link that no login flow has taken
     * (startedLinkLaunch false), then drains the parked tasks. The loop condition reads the
     * parameter, not the field, so a task that disables events again does not stop the drain.
     */
    public void setDisableEvents(boolean disableEvents) {
        this.disableEvents = disableEvents;
        if (!disableEvents && active) {
            if (link != null && !startedLinkLaunch) {
                openLink(link);
            }
        }
        while (!disableEvents && active && !tasks.isEmpty()) {
            tasks.pop().run();
        }
    }

    /**
     * Blocks input for delay milliseconds and then re-enables it through setDisableEvents, so
     * parked tasks and a pending link run at that moment.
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

    /**
     * Returning true while disabled consumes every touch before any view sees it. On tablet, a
     * touch-down outside the visible betslip panel closes the panel, and the touch still reaches
     * the views underneath. On phone, touches go to the swipe tracker while the left menu is
     * visible.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (disableEvents) {
            return true;
        }

        if (Constants.TABLET) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // The tablet path uses this view without a null check, so the tablet layout must
                // contain betslipMenu.
                View v = findViewById(R.id.betslipMenu);
                if (v.getVisibility() == View.VISIBLE) {

                    float x = ev.getRawX();
                    float y = ev.getRawY();

                    int[] xy = new int[2];
                    v.getLocationOnScreen(xy);

                    // Compares raw screen coordinates with the panel's on-screen rectangle.
                    // Example: a panel at (1500, 0) sized 420 by 1200 and a tap at x 1000; 1000 is
                    // left of 1500, so the tap is outside and the betslip hides.
                    if (x < xy[0] || y < xy[1] || x > ( xy[0] + v.getWidth()) || y > (xy[1] + v.getHeight())) {
                        hideBetslip();
                    }
                }
            }
        } else {
            View v = findViewById(R.id.leftMenu);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                touchEvent(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * x of the touch-down and of the latest position, measured in the coordinates of the touched
     * view; touchEvent takes their difference as the swipe distance.
     */
    private float x1, x2;

    /**
     * A drag moves the menu only once it has left the stopped state, which is what the 20 px dead
     * zone in touchEvent controls.
     */
    private final int LEFT_ANIMATION_STOPPED = 0;
    private final int LEFT_ANIMATION_RUNNING = 1;
    private int leftAnimationState = LEFT_ANIMATION_STOPPED;

    /**
     * Turns horizontal drags over the phone left menu into menu movement. The distance from the
     * touch-down drives animateLeft during the drag, and on release the distance decides between
     * closing the menu and snapping it back open.
     */
    private void touchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                x2 = event.getX();
                float deltaX = x2 - x1;

                // A 20 px dead zone keeps small jitters from starting a drag. Once the drag is
                // running, every move repositions the menu.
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
                    // Example: down at x 600 and up at x 400 gives -200, past 150 and leftward, so
                    // the menu closes through showContent. Up at x 500 gives -100, and showLeft
                    // animates the menu back to fully open.
                    if (x2 < x1) {
                        View v = findViewById(R.id.leftMenu);
                        if (v != null && v.getVisibility() == View.VISIBLE) {
                            leftAnimationState = LEFT_ANIMATION_STOPPED;
                            showContent();
                        }
                    }
                }
                else {
                    showLeft();
                }
                break;
        }
    }

    /**
     * Keys, Back included, are swallowed while disabled, so no back handling runs during startup.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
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

    /**
     * Counts the spinner requests made through the WithCount methods. Example: two shows and one
     * hide leave the count at 1 and the bar visible; the second hide brings it to 0 and hides the
     * bar. The plain showProgressBar and hideProgressBar ignore the count and act at once.
     */
    int progressCount = 0;

    void showProgressBarWithCount() {
        progressCount++;
        showProgressBar();
    }

    void hideProgressBarWithCount() {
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

    /**
     * Guards onStart so the startup queue runs once per activity instance, although onStart
     * repeats after every stop.
     */
    boolean startRunning = false;

    /**
     * Sequential startup queue filled in finishOnCreate with MainJob entries, each carrying a task
     * id that RunTask dispatches.
     */
    SequanceJob<Boolean, Boolean> startQuaue = new SequanceJob<>();

    /**
     * Posted by serverInited 4 seconds after the server is ready. It checks for a newer build only
     * while the update feature is enabled.
     */
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (Constants.UPDATE_FEATURE) {
                Main.this.checkForUpdate(false);
            }
        }
    };

    /**
     * Only serverInited posts to this handler, and onDestroy clears it so no update check fires
     * after the activity is gone.
     */
    Handler updateHandler = new Handler();

    /**
     * The token-plus-language key last sent to the server. sendRegistrationIdToBackend compares
     * against it to skip repeats, and the token callback, language change and login success send
     * only once it is non-empty, that is after RegisterDeviceTask has run.
     */
    String lastTokenSendToServer = "";

    /**
     * Cleared before geoBlocking is run again from the geo-blocking dialog and from
     * onProviderDisabled.
     */
    boolean blocking = false;

    LocationManager locationManager = null;

    /**
     * A shared listener, so a back press held up by a pending redirect can be replayed once the
     * redirect is resolved.
     */
    FinishListener onBackPressedFinishListener = new FinishListener() {
        @Override
        public void onFinish() {
            Main.this.onBackPressed();
        }
    };

    // Download notifications are only shown while this is set
    volatile boolean running = false;

    /**
     * Same replay as onBackPressedFinishListener, for the navigation bar's back button.
     */
    FinishListener onNavigationBackButtonFinishListener = new FinishListener() {
        @Override
        public void onFinish() {
            Main.this.onNavigationBackButton();
        }
    };

    /**
     * Set by setListenerToRootView while the content view is more than 100 px shorter than the
     * window, which it takes as the soft keyboard being open.
     */
    boolean isOpened = false;
    /**
     * Set once openLink has handed the current link to a login flow, to the tablet handler or to
     * the phone fallback branch. setDisableEvents won't retry the link while it is set, and
     * setLink clears it.
     */
    boolean startedLinkLaunch = false;
    // Show search
    public boolean searchVisible = false;
    // Redirect received with the user data, handled by handledRedirect
    JSONObject loginRedirect = null;
    /**
     * A fixed notification id, so the progress and the completion notification replace each other
     * instead of stacking.
     */
    int DownloadNotification = 99999;
    /**
     * Package ids that removeOldApp and onActivityResult check for installed older apps, to offer
     * uninstalling them.
     */
    String oldPackage = "com.ralnorel.bet";
    String ouPackage = "com.ralnorel.betapp";

	/**
	 * Every configuration change requests the orientation fixed for the device class again:
	 * landscape on tablet and portrait on phone, whatever the new orientation is.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Constants.TABLET) {

			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		else {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

		}
	}
	/**
	 * Asks Play services to update the platform security provider. A repairable failure asks Play
	 * services for the error dialog that matches the status code; unavailability is only logged.
	 */
	private void updateAndroidSecurityProvider(Activity callingActivity) {
		try {
			ProviderInstaller.installIfNeeded(this);
		} catch (GooglePlayServicesRepairableException e) {
			// Thrown when Google Play Services is not installed, up-to-date, or enabled
			int code = e.getConnectionStatusCode();
            GooglePlayServicesUtil.getErrorDialog(code, callingActivity, 0);
		} catch (GooglePlayServicesNotAvailableException e) {
			Log.e("SecurityException", "Google Play Services not available.");
		}
	}


	/**
	 * Shows the counted spinner and runs the startup queue with this activity as its observer.
	 * HideSpinnerTask later takes the count back down.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if(!startRunning) {
			startRunning=true;
			showProgressBarWithCount();
			startQuaue.Run(new com.ralnorel.bet.Result<>(this));
		}
	}

	public CallbackManager GetCallbackManager(){
		return callbackManager;
	}

	public GoogleSignInClient GetGoogleSignInClient(){
		return googleSignInClient;
	}

	/**
	 * Builds a SHA digest of each signing certificate, Base64-encodes it as the key hash and logs
	 * it. It then opens a mail chooser with the package name and the last hash, and shows both in
	 * a dialog.
	 */
	protected  void PrintSignInfo() {
		String hashKey = "";
		String packageName =  getBaseContext().getPackageName();
		try {
			Log.d("Main", "PrintSignInfo: " + packageName);
			PackageInfo info = getPackageManager().getPackageInfo(
					packageName,
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
				Log.w("KeyHash:", md.toString());
				Log.w("KeyHash:", hashKey);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String sendTo = "developer@mail.example";


		Uri uri = Uri.parse("mailto:" + sendTo).buildUpon().appendQueryParameter("subject", "lt prod").appendQueryParameter("body", packageName+","+hashKey).build();
		startActivity(Intent.createChooser(new Intent(android.content.Intent.ACTION_SENDTO, uri), "Opa")) ;

		AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
		builder.setMessage(packageName);
		builder.setTitle(hashKey);



		AlertDialog dialog = builder.create();

		dialog.show();


	}

	public FirebaseAnalytics getAnalytics(){
		return mFirebaseAnalytics;
	}
	/**
	 * The Google and Facebook sign-in clients are created and signed out on every launch, so
	 * social logins start without a cached account. Crashlytics errors are ignored. The layout is
	 * set before finishOnCreate, which looks up views in it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Instance = this;

		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
				.requestEmail()
				.build();
		googleSignInClient = GoogleSignIn.getClient(this, gso);
		if(googleSignInClient!=null)
		{
			googleSignInClient.signOut();
		}
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		callbackManager = CallbackManager.Factory.create();
		if(LoginManager.getInstance()!=null) {
			LoginManager.getInstance().logOut();
		}

		try {
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		} catch (Exception e) {


		}

		// Vector resources must be enabled before any view is inflated, so this runs ahead of
		// setContentView.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);


		showProgressBar();

		api.setDomain("");
		updateAndroidSecurityProvider(this);
		api.startCookies(getApplicationContext());
		finishOnCreate(savedInstanceState);

	}

	/**
	 * Startup job wrapper around the deposit request: a reply reports OnResult(true), a failure
	 * OnError(true), and the body is ignored.
	 */
	void getTest(IResult<Boolean, Boolean> results) {
		api.getDeposit(new RalnoRelAPI.ResponseActivityJsonListener(this) {

			@Override
			public void onShowError(Response error) {
				results.OnError(true);

			}
			@Override
			public void onResponse(JSONObject object) {
				results.OnResult(true);
			}
		});
	}

	/**
	 * Logs in with the stored credentials through AccountLoginFragment, which reports back through
	 * results.
	 */
	void getLogin(IResult<Boolean, Boolean> results) {
		AccountLoginFragment.loginWithSavedCredentials(results, this,getApi());
	}

	/**
	 * Startup job wrapper around the balance request; it only reports success or failure to
	 * results.
	 */
	void getBalance(IResult<Boolean, Boolean> results) {

		api.getBalance(new RalnoRelAPI.ResponseActivityJsonListener(this) {

			@Override
			public void onShowError(Response error) {

				results.OnError(true);
			}

			@Override
			public void onResponse(JSONObject object) {

				results.OnResult(true);
			}

		});
	}

	/**
	 * Startup job wrapper around the profile request. The reply is handled inside the API client,
	 * and here only the outcome is reported.
	 */
	void getUserStatus(IResult<Boolean, Boolean> results) {
		api.getProfile(new RalnoRelAPI.ResponseActivityJsonListener(this) {

			@Override
			public void onShowError(Response error) {
				results.OnError(true);

			}
			@Override
			public void onResponse(JSONObject object) {
				results.OnResult(true);
			}
		});
	}

	/**
	 * With no language set, or when the request fails, it switches to
	 * getTranslationsFirstFallBack. If the server's language list contains the current code, that
	 * language's translations are fetched; otherwise the app switches to "en". Example: a saved
	 * "lt" missing from the list leads to setLanguage("en") and the English translations.
	 */
	void getTranslationsFirst(IResult<Boolean, Boolean> results) {

		if(getApi().getLanguage().length() == 0) {
			getTranslationsFirstFallBack(results);
			return;
		}

		getApi().getTranslations(new RalnoRelAPI.ResponseActivityJsonListener(this) {
			@Override
			public void onShowError(Response error) {
				getTranslationsFirstFallBack(results);
            }

            @Override
            public void onResponse(JSONObject object) {
                JSONArray languages = object.optJSONArray("languages");
                if (languages != null) {
                    LanguageManager languageManager = getLanguageManager();
                    languageManager.update(languages);
                    if (languageManager.get(getLanguageManager().current.code) != null) {
                        updateTranslations(getLanguageManager().current.code, results);
                        return;
                    }
                }
                setLanguage("en");
                updateTranslations("en", results);

            }
        });
    }

	/**
	 * Works like getTranslationsFirst against the first-run translations endpoint. If that request
	 * also fails, English is selected and loaded, so the job can still finish.
	 */
	void getTranslationsFirstFallBack(IResult<Boolean, Boolean> results) {
		getApi().getTranslationsFirst(new RalnoRelAPI.ResponseActivityJsonListener(this) {
			@Override
			public void onShowError(Response error) {
				setLanguage("en");
				updateTranslations("en", results);
			}

			@Override
			public void onResponse(JSONObject object) {
				JSONArray languages = object.optJSONArray("languages");
				if (languages != null) {
					LanguageManager languageManager = getLanguageManager();
					languageManager.update(languages);
					if (languageManager.get(getLanguageManager().current.code) != null) {
						updateTranslations(getLanguageManager().current.code, results);
						return;
					}
				}

				setLanguage("en");
				updateTranslations("en", results);

			}
		});

	}
	/**
	 * Blocks input until StartIputTask runs, registers casinoLive, this activity and the betslip
	 * manager as user or language listeners, and gives api and languageManager to the Application.
	 * It creates the two events managers, restores language, odds format and time zone from
	 * preferences, and sets up the stack managers for the tablet or phone layout. The startup jobs
	 * are queued last, and onStart runs them.
	 */
	void finishOnCreate(Bundle savedInstanceState) {

		setDisableEvents(true);

		intentHandled=false;

		// casinoLive follows both language and user changes.
		languageManager.addListener(casinoLive);
		api.getUser().addListener(casinoLive);
		api.setContext(this);
		((Application)getApplication()).setApi(api);
		((Application)getApplication()).setLanguageManager(languageManager);

		fontManager = ((Application)getApplication()).getFontManager();

		running=true;

		icons = new Icons(this, fontManager,api);


		if (Constants.TABLET) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		api.getUser().addListener(this);

		api.getUser().cashoutStates.setApi(api);
		betslipManager = new BetslipManager(this, api);
		eventsManager = new EventsManager(api, languageManager.getTranslations(),languageManager,betslipManager,getBaseContext());
		slidesEventsManager = new EventsManager(api, languageManager.getTranslations(),languageManager,betslipManager,getBaseContext());
		api.getUser().addListener(betslipManager);
		// The layout pans instead of resizing when the keyboard opens, and the keyboard starts
		// hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		languageManager.loadTransilations(this);
		languageManager.addListener(this);
		animationUtils.setMain(this);
		SharedPreferences sharedPref = getSharedPreferences();

		// Saved preferences win. On first run the defaults are the device locale, EU odds and the
		// device time zone, and setLanguage turns a code it doesn't know into "en".
		setLanguage(sharedPref.getString("LANGUAGE_PREFERENCE", Locale.getDefault().getLanguage()));
		api.setCoefficient(Coefficient.getCoef(sharedPref.getString("COEF_PREFERENCE", Coefficient.EU.getId())));
		api.setTimeZone(TimeZone.getTimeZone(sharedPref.getString("TIME_ZONE_PREFERENCE", TimeZone.getDefault().getID())));
		tracking = new Tracking(getApplication());
		tracking.start(getApplicationContext());

		getFontManager().updateFonts(findViewById(R.id.leftMenuBack));


        // The tablet layout has three stacks: dialogs over an overlay, the left column starting at
        // LeftMenuFragment, and the main area. The main stack's listener drives the navigation
        // back button and rebuilds home when asked.
        if (Constants.TABLET) {
        	dialogStackManager.init(findViewById(R.id.dialogFirst), findViewById(R.id.dialogSecond), findViewById(R.id.overlay), getSupportFragmentManager(), this);
			leftStackManager.init(findViewById(R.id.leftFirst),findViewById(R.id.leftSecond), getSupportFragmentManager(), this);
			leftStackManager.add(LeftStackManager.HOME, new LeftMenuFragment(), "Left");

			stackManager.init(findViewById(R.id.first), findViewById(R.id.second), getSupportFragmentManager(), this, new StackManager.Listener() {
				@Override
				public void showBack() {
					getNavigationMenu().useBackButton(true);
				}

				@Override
				public void hideBack() {
					getNavigationMenu().useBackButton(false);
				}

				@Override
				public void createHomeScreen() {
					onHomeButton();
				}
			});
        }
		else {
            stackManager.init(findViewById(R.id.first), findViewById(R.id.second), getSupportFragmentManager(), this, new StackManager.Listener() {
				@Override
				public void showBack() {
					NavigationMenu navigationMenu = getNavigationMenu();
					if(null != navigationMenu)
					navigationMenu.useBackButton(true);
				}

				@Override
				public void hideBack() {
					NavigationMenu navigationMenu = getNavigationMenu();
					if(null != navigationMenu)
					navigationMenu.useBackButton(false);
				}

				@Override
				public void createHomeScreen() {
					onHomeButton();
				}
			});

			// The phone layout has only the main stack. Tapping the dimmed area beside the left
			// menu closes the menu, and the options menu follows login changes with its home
			// button lit.
			this.stackManager.setMobile(true);
			findViewById(R.id.leftMenuBack).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onCloseLeftButton();
				}
			});

			// The options menu fragment may be missing, so it is registered and highlighted only
			// when found.
			OptionsMenu optionsMenu = getOptionsMenu();
			if(null != optionsMenu) {
				getApi().getUser().addListener(optionsMenu);
				optionsMenu.activateHomeButton();
			}
        }


        // Only with Play services available are the notification channel created and the push
        // token requested. Otherwise checkPlayServices shows the Play services error dialog and
        // regid stays empty.
        if (checkPlayServices()) {

			getApplicationContext();
			CreateNotificationChannel();

				FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {
						if (!task.isSuccessful()) {
							return;
						}

						// A token that arrives after RegisterDeviceTask has already sent one is
						// sent at once; an earlier token waits for that task, which reads regid.
						regid = task.getResult();

						if(lastTokenSendToServer.length()!=0)sendRegistrationIdToBackend(regid, getApi().getLanguage(),new ResultEmpty<>());
					}
				});

        }


		// Both stack managers run their queued work through runOnMain.
		if(stackManager!=null)
		stackManager.tasks.add(runOnMain);
		if(leftStackManager!=null)
			leftStackManager.tasks.add(runOnMain);


		// Startup sequence; each id is handled by RunTask
		startQuaue.Add(new MainJob(this, TransilationsTask));
		// Translations come first so later dialogs are translated. The saved session follows, then
		// the content frame, the home screen with the update timer (ApiInitedTask), push
		// registration, server start info, the live event streams, removal of the spinner and
		// finally enabling input.
		startQuaue.Add(new MainJob(this, LoadSessionTask));
		startQuaue.Add(new MainJob(this, ShowContentTask));
		startQuaue.Add(new MainJob(this, ApiInitedTask));
		startQuaue.Add(new MainJob(this, RegisterDeviceTask));
		startQuaue.Add(new MainJob(this, ApiTask));
		startQuaue.Add(new MainJob(this, StartEventManagersTask));
		startQuaue.Add(new MainJob(this, HideSpinnerTask));
		startQuaue.Add(new MainJob(this, StartIputTask));

    }

	/**
	 * Saves the country code from the start info and picks the server domain under that code, or
	 * the "default" entry when the code is absent. url_map, when present, supplies the live event
	 * URL templates. A parsing exception, including a missing "domain" object, shows the network
	 * error but still reports success; a failed request reports an error.
	 */
	void startApi(IResult<Boolean, Boolean> results) {
		api.startApi(new RalnoRelAPI.ResponseListener(){
			@Override
			public void onResponse(Response response) {
				try {
					JSONObject startInfo = response.object;
					String loc = startInfo.optString("country_code");
					api.setLocationCountry(loc);

					JSONObject domain = startInfo.optJSONObject("domain");
					// Example: country_code "lt" with a domain object holding "lt" and "default"
					// selects the "lt" entry; "gb" would fall back to "default".
					if (domain.has(loc)) {
						api.setServerDomain(domain.optString(loc));
					}
					else {
						api.setServerDomain(domain.optString("default"));
					}

					startInfo.optBoolean("TestFairy", true);
					JSONObject urlMap = startInfo.optJSONObject("url_map");
					if(null!=urlMap) {
						api.setTemplates(urlMap.optString("live_events", null), urlMap.optString("live_event", null), urlMap.optString("live_upcoming", null));
					}

				} catch (Exception e) {
					e.printStackTrace();
					showNetworkError();
				}
				results.OnResult(true);
			}

			@Override
			public void onError(Response error) {
				showNetworkError();
				results.OnError(true);
			}
		});

	}


	/**
	 * Reloads the translations for the new language and ignores the outcome.
	 */
	@Override
	public void onSetLanguage(String newLanguage) {
		updateTranslations(newLanguage, new ResultEmpty<>());
	}

	/**
	 * Refreshes the language list. If newLanguage is in it, the language's translations are
	 * stored, it becomes current and the content frame is shown. An unknown code restarts the load
	 * with the manager's default language. Errors while storing translations are dropped, so the
	 * language still switches.
	 */
	void UpdateTranslations(JSONObject object, String newLanguage) {

		LanguageManager languageManager = getLanguageManager();

		JSONArray languages = object.optJSONArray("languages");
		if (languages != null) {
			languageManager.update(languages);
		}

		if (languageManager.get(newLanguage) != null) {
			JSONObject translations = object.optJSONObject("translations");
			if (translations != null) {
				try {
					languageManager.getTranslations().update(newLanguage,translations);
				}catch (Exception e){

				}
			}


			languageManager.setLanguage(newLanguage);

			showContentFrame();
		} else {
			updateTranslations(languageManager.defaultLanguage.code, new ResultEmpty<>());
		}

	}

    /**
     * Re-initialises the betslip manager for the new language before fetching. If the request
     * fails while the activity is active, a retry dialog appears, and its OK button repeats the
     * request with the same results callback.
     */
    void getTranslations(String newLanguage,IResult<Boolean, Boolean> results) {

		getBetslipManager().init(languageManager, newLanguage, new BetslipManager.FinishListener(){
			@Override
			public void onFinish(BetslipManager betslipManager) {
			}
		});

        api.getTranslations(new RalnoRelAPI.ResponseJsonListener() {
			@Override
			public void onResponse(JSONObject object) {
				UpdateTranslations(object,newLanguage);

				results.OnResult(true);
			}

			@Override
			public void onError(Response error) {
				if (active) {
					showingNetworkError=true;
					DialogFactory.showMessage(Main.this, getFontManager(), null, getTranslated(R.string.internet_error), getTranslated(R.string.ok), new DialogFactory.Click() {
							@Override
							public void onClick() {
								showingNetworkError=false;
								getTranslations(newLanguage,results);
							}

						},
						null,
						null);

				}
			}
		});
	}

	/**
	 * Sets the API language first, then fetches that language's translations.
	 */
	void updateTranslations(String newLanguage,IResult<Boolean, Boolean> results) {
		getApi().setLanguage(newLanguage);
		getTranslations(newLanguage,results);
	}


	/**
	 * Shows the content frame, which the startup and translation steps reveal; a missing view is
	 * skipped.
	 */
	void showContentFrame()
	{
		View frameLayout = findViewById(R.id.content_frame);
		if (null != frameLayout) {
			frameLayout.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Opens the home screen unless the activity is finishing or already destroyed (running false).
	 * It then schedules the update check 4000 ms ahead, first removing anything already posted, so
	 * only one check is pending.
	 */
	void serverInited(IResult<Boolean, Boolean> results)
	{
		if ((!isFinishing() && running)) {
			onHomeButton();
		}

		if(running) {
			updateHandler.removeCallbacksAndMessages(null);
			updateHandler.removeCallbacks(updateRunnable);
			updateHandler.postDelayed(updateRunnable, 4000);
		}
		results.OnResult(true);
	}

	/**
	 * Runs one startup job by id. Branches report to results either at once or from the callback
	 * of the request they start, and only the ids queued in finishOnCreate are used at startup.
	 */
	public void RunTask(int taskId, IResult<Boolean, Boolean> results) {
		switch (taskId)
		{
			case TransilationsTask:
				// translations
				getTranslationsFirst(results);
				break;
			case ApiTask:
				// start api
				startApi(results);
				break;
			case UserTask:
				getUserStatus(results);
				break;
			case SessionTask:
				getUserStatus(results);
				break;
			case ApiInitedTask:
				// server initialized
				serverInited(results);
				break;
			case StartIputTask:
				// enable events
				setDisableEvents(false);
				results.OnResult(true);
				break;
			case RegisterDeviceTask:
				// register push token
				sendRegistrationIdToBackend(regid, api.getLanguage(),results);
				break;
			case HideSpinnerTask:
				hideProgressBarWithCount();
				results.OnResult(true);
				break;
			case StartEventManagersTask:
				// start events
				eventsManager.StartOutside();
				slidesEventsManager.StartOutside();
				results.OnResult(true);
				break;
			case ShowContentTask:
				showContentFrame();
				results.OnError(true);
				break;
			case BalanceTask:
				getBalance(results);
				break;
			case TestRequestTask:
				getTest(results);
				break;
			case LogginTask:
				getLogin(results);
				break;
			case LoadSessionTask:
				// restore saved session
				if(api.loudSession(getSharedPreferences()))
				{
					// Only a session found in preferences is checked against the server; without
					// one the job reports an error at once.
					getUserStatus(results);
				}
				else {
					results.OnError(true);
				}
				break;
		}
	}


	/**
	 * Copies each bundled font from the assets into internal storage.
	 */
	void copyFonts() {
		copyFont(FontManager.Condensed_Semi_Bold.name);
		copyFont(FontManager.Condensed_Bold.name);
		copyFont(FontManager.Condensed_Regular.name);
		copyFont(FontManager.Semi_Bold.name);
		copyFont(FontManager.Bold.name);
		copyFont(FontManager.Regular.name);
	}

	/**
	 * File.length() is 0 for a missing or empty file, so the asset is copied only then and later
	 * launches reuse the copy. The copy moves 1 KB at a time, and failures are only printed.
	 */
	void copyFont(String fontName)
	{
		File file;
		InputStream myInput;
		OutputStream myOutput;

        try {
			file = new File(getFilesDir(), fontName);
			// An empty file left behind by an interrupted copy is copied again on the next call.
			if(file.length()==0) {
				myInput = getAssets().open(fontName);

				myOutput = new FileOutputStream(getFilesDir() + "/" + fontName);

				//transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}

				//Close the streams
				myOutput.flush();
				myOutput.close();
				myInput.close();
			}
		} catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Phone only. It steps back inside the account stack while that stack is current and not
	 * empty; otherwise it opens the account screen.
	 */
	void gotoDepthAccount(int depth) {
		if (!Constants.TABLET) {
			if (stackManager.getCurrent() == StackManager.ACCOUNT && stackManager.getStackSize() > 0) {
				stackManager.back();
			} else {
				onAccountButton();
			}
		}
	}

	/**
	 * Phone only. It rebuilds the sportsbook at the given depth from the tournament path's sport
	 * and country.
	 */
	void gotoDepth(TournamentPath path, int depth) {
		if (Constants.TABLET) {
			return;
		}
		gotoDepthSport(depth, path.getSportId(), path.getCountryTitle());
	}

	/**
	 * The link is stored before it is opened, so if openLink can't act yet or needs a login first,
	 * the link stays pending.
	 */
	public void addLink(String type) {
		try {
			JSONObject link = new JSONObject();
			link.put("type", type);
			setLink(link);
			openLink(link);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Maps a URL to an in-app screen by matching host + name as a suffix, and returns true when it
     * handled the URL so the caller can skip loading it. Example: with host "site/", a URL ending
     * in "site/faq" opens the FAQ. "register" is claimed even for a logged-in user, in which case
     * nothing opens.
     */
    public boolean gotoLink(String link, String host) {
        if (link.endsWith(host + "contacts")) {
            onLeftSupportButton();
            return true;
        }
        if (link.endsWith(host + "faq")) {
            onLeftFAQButton();
            return true;
        }
        // Registration opens only for a logged-out user, but the URL counts as handled either way.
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
                json.put("sport_id", SportInfo.BASKETBALL);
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
                json.put("sport_id", SportInfo.EVENTS_OF_THE_DAY);
                openLink(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        // The remaining plain suffixes become links of the same type; for example a URL ending in
        // "deposit" becomes a deposit link, which openLink may route to login.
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

    /**
     * Rebuilds the sportsbook at depth 1, the sport level with the country cleared, or at depth 2,
     * the country level. Arguments saved in lastState take precedence, and only when none are
     * saved are sportId and country filled in. Any other depth adds the fragment without
     * arguments. The result replaces the SPORT stack as a back step.
     */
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
        stackManager.addAndClearAsBack(StackManager.SPORT, offer, "Sportsbook");
    }

    /**
     * Phone only; a null event is ignored. The current stack id is compared with fixed values to
     * choose between the sportsbook and live betting. Depth 1 gives the sport, depth 2 the sport
     * and tournament.
     */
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
            stackManager.addAndClearAsBack(StackManager.LIVE, offer, "LiveBetting");
        }
    }

    /**
     * Repeats are detected on the token and language joined together. Example: token "abc" with
     * "en" gives "abcen", and another call with that same pair reports OnError without a request.
     * The pair is recorded before sending, so a failed send is not retried for the same pair. On
     * success the sent token and language are written to preferences.
     */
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
        // The sendDevice outcome is what completes the RegisterDeviceTask job during startup.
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

    /**
     * Stores the token together with the app version code, so getRegistrationId can discard it
     * after an upgrade.
     */
    private void storeRegistrationId(String regId) {
        SharedPreferences prefs = getSharedPreferences();
        int appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PUSH_REG_ID_PROPERTY", regId);
        editor.putInt("PUSH_APP_VERSION_PROPERTY", appVersion);
        editor.commit();
    }

    /**
     * Returns the installed versionCode, or 0 if the package lookup fails.
     */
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

    /**
     * Returns an empty string when no token is stored or when it was stored under another version
     * code.
     */
    private String getRegistrationId() {
        SharedPreferences prefs = getSharedPreferences();
        String registrationId = prefs.getString("PUSH_REG_ID_PROPERTY", "");

        if (registrationId.isEmpty()) {
            return "";
        }

        // With Integer.MIN_VALUE as the default, a token saved without a version never matches a
        // real version code.
        int registeredVersion = prefs.getInt("PUSH_APP_VERSION_PROPERTY", Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i("Main", "App version changed.");
            return "";
        }

        return registrationId;
    }

    /**
     * Registers the token again under the new language, but only after startup has sent it once.
     */
    @Override
    public void onLanguageChanged(Language oldLanguage, Language newLanguage) {
        if (!regid.isEmpty() && lastTokenSendToServer.length() > 0) {
            sendRegistrationIdToBackend(regid, newLanguage.code, new ResultEmpty<>());
        }
    }

    /**
     * Fetches release notes for the given version. A non-empty "translation" replaces the default
     * message, and a failed request keeps the default, so the update dialog is requested either
     * way.
     */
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

    /**
     * Picks the entry with the highest SDK_INT that does not exceed the device's API level; on
     * equal values the later entry wins because of the <= test. Entries without SDK_INT count as
     * 0. Example: on API 21, entries for 16, 21 and 23 give the 21 entry's name.
     */
    String getNameFromAppData(JSONArray appDatas) {
        int curV = -1;
        String name = "";
        for (int i = 0; i < appDatas.length(); i++) {
            JSONObject item = appDatas.optJSONObject(i);
            if (item != null) {
                int sdk_version = item.optInt("SDK_INT");
                // curV starts at -1, so any entry at or below the device level can be chosen
                // first.
                if (sdk_version <= Build.VERSION.SDK_INT && curV <= sdk_version) {
                    curV = sdk_version;
                    name = item.optString("name");
                }
            }
        }
        return name;
    }

    /**
     * API 19 and below get the "_xwalk" package build; newer versions the plain ".apk".
     */
    String getAppNamePostfix() {
        if (Build.VERSION.SDK_INT <= 19) {
            return "_xwalk.apk";
        } else {
            return ".apk";
        }
    }

    /**
     * The package file name follows the build flavour and the API level suffix.
     */
    String getNameFromVersion() {
        if (BuildConfig.type == AppType.LT) {
            return "Betsafe_lt" + getAppNamePostfix();
        }
        return "RalnoRel" + getAppNamePostfix();
    }

    /**
     * Posts to the version endpoint and passes the returned translations to the language manager
     * through setTo. The update is offered when the installed versionCode is lower, or always when
     * updateIfFeatureIsMissing is set. Example: installed 120 and server 125 means it is offered.
     * A missing version_code or translations object throws, the exception is caught and the check
     * ends; a failed request is ignored.
     */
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
                    String okText = translations.get("ok", getResources().getString(R.string.ok));
                    String cancelText = translations.get("cancel", getResources().getString(R.string.cancel));
                    final String alternativeURL = jsonObject.optString("fallback_url", "");
                    // onOpenCasinoLive passes true here, which offers the update even on the same
                    // version.
                    if (pInfo.versionCode < updateVersionCode || updateIfFeatureIsMissing) {
                        getChanges(updateVersionCode, getNameFromVersion(), required, okText, cancelText, message, alternativeURL);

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

    /**
     * Requests both storage permissions when write access isn't granted. The answer arrives in
     * onRequestPermissionsResult.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Does nothing while inactive. OK downloads the package through downloadNew, or opens
     * fallback_url in a browser when one is given. A required update makes the dialog
     * non-cancelable, so Back and outside taps can't dismiss it, though the cancel button is still
     * passed.
     */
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

    /**
     * While the location wait dialog is up, losing the provider dismisses it and runs the geo
     * check again.
     */
    @Override
    public void onProviderDisabled(String provider) {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
            blocking = false;
            geoBlocking();
        }
    }

    /**
     * An empty path uses the default update URL. The package is queued in DownloadManager into the
     * public Downloads folder, and the system shows its notification when the download completes.
     * A receiver then launches the installer with the URI that DownloadManager reports for the
     * file.
     */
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
                    // The completion broadcast fires for every download, so the id is compared
                    // with the one this request was given.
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

    /**
     * On failure it shows Google's error dialog for the result code and returns false.
     */
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 0).show();
            return false;
        }
        return true;
    }

    /**
     * Saves the session, pauses the stack task queues, and writes language, odds format and time
     * zone for the next onCreate. It then clears active, so links and tasks that arrive later
     * wait.
     */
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

    /**
     * Locks the orientation again and marks the activity active. For a logged-in user it fetches
     * the profile again, and a "redirect" object at the top level or under "user" is kept by
     * handleRedirect. The launch intent is read once per intent, and a pending link opens if input
     * is enabled.
     */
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
                    // handleRedirect returns false for null, so a missing body falls through to
                    // the null check.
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

        // startLinkLaunch only stores the link and posts openLink, so the link is opened after
        // this method returns.
        if (!intentHandled) {
            startLinkLaunch(getIntent());
            intentHandled = true;
        }
        if (link != null && !disableEvents) {
            openLink(link);
        }

        geoBlocking();
    }

    /**
     * A non-cancelable dialog. OK clears blocking and runs the geo check again, so the dialog
     * keeps returning while the check still blocks.
     */
    public void showGeoBlockingError(String title, String message) {
        DialogFactory.showMessage(this, getFontManager(), title, message, getTranslated(R.string.ok), new DialogFactory.Click() {
            @Override
            public void onClick() {
                blocking = false;
                geoBlocking();
            }
        }).setCancelable(false);
    }

    /**
     * Shown non-cancelable while a location is awaited; onProviderDisabled dismisses it.
     */
    public void waitingLocation() {
        waitingDialog = DialogFactory.showMessage(this, getFontManager(),
                getTranslated(R.string.waiting_for_location_confirmation),
                getTranslated(R.string.waiting_for_location_confirmation_text), null);
        waitingDialog.setCancelable(false);
    }

    /**
     * True only when both coarse and fine location permission are granted.
     */
    private boolean hadLocationPermission() {
        boolean coarse = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        boolean fine = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        return coarse && fine;
    }

    /**
     * True when the system wants a rationale shown for either location permission.
     */
    private boolean shouldShowLocationMessageRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Below API 19 it reads the legacy allowed-providers setting and looks for "gps" in it, with
     * an empty value meaning off. From API 19 on it returns true without checking.
     */
    public static boolean isGpsEnabled(Context context) {
        if (Build.VERSION.SDK_INT < 19) {
            String str = Settings.Secure.getString(context.getContentResolver(), "location_providers_allowed");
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

    /**
     * One private preferences file holds the session, settings, push state and prompt flags.
     */
    SharedPreferences getSharedPreferences() {
        return getSharedPreferences("PREFERENCES", Activity.MODE_PRIVATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Codes the language manager doesn't know become "en", and the API and the manager are set to
     * the same language.
     */
    public void setLanguage(String language) {
        if (languageManager.get(language) == null) {
            language = "en";
        }
        api.setLanguage(language);
        languageManager.setLanguage(language);
    }


    /**
     * A pending redirect holds up Back and replays it once resolved. On tablet the order is: an
     * open dialog, then a MainStack undo node, then stackManager, and otherwise the quit prompt.
     * On phone it is: the search panel, the betslip (which returns to the previous screen), a
     * stack step back, and otherwise the quit prompt.
     */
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
            } else if (stackManager.getCurrent() == StackManager.BETSLIP) {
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
                    // Example: "lt.brand-local.example:3000" matches twice (a digit and "local");
                    // "-railsup" matches neither and goes to setDomain.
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

    /**
     * Free-text server entry. OK stores the text as the debug server IP, clears the domain and
     * reloads the translations.
     */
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

	/**
	 * Sets the server domain directly, leaving the API domain unchanged, then reloads the
	 * translations.
	 */
	void showDomainList() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.debug_menu);
		dialog.setTitle("Domains list Current: " + getApi().getServerDomain());

		ListView lv = (ListView) dialog.findViewById(R.id.list);
		lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, domains));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				getApi().setServerDomain(domains.get(position));
				onSetLanguage(api.getLanguage());
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**
	 * Stores the picked version label only, with no reload.
	 */
	void showVersionsList(){
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.debug_menu);
		dialog.setTitle("Versions list Current: " + Constants.DEBUG_VERSION_NAME);

		ListView lv = (ListView) dialog.findViewById(R.id.list);
		lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, versions));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Constants.DEBUG_VERSION_NAME = versions.get(position);
				dialog.dismiss();
			}
		});
		dialog.show();

	}
	/**
	 * Stores the picked country code only, with no reload.
	 */
	void showCountryList(){
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.debug_menu);
		dialog.setTitle("Country list Current: " + Constants.DEBUG_COUNTRY_CODE);

		ListView lv = (ListView) dialog.findViewById(R.id.list);
		lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, countries));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Constants.DEBUG_COUNTRY_CODE = countries.get(position);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onOpenNewDeposit() {
    	onAccountDeposit();
	}


	/**
	 * Phone only. It lights the options-menu button that matches the current stack: home-like
	 * sections light Home, register and account screens light Account, and betslip and deposit
	 * light the betslip button. Other stacks keep the current highlight.
	 */
	void updateOptionsMenuFromStack() {
		if (Constants.TABLET) {
			return;
		}
		OptionsMenu optionsMenu = getOptionsMenu();
		if (optionsMenu == null) {
			return;
		}
		switch (stackManager.getCurrent()) {
			case StackManager.HOME:
			case StackManager.SUPPORT1:
			case StackManager.SUPPORT2:
			case StackManager.SUPPORT3:
			case StackManager.SUPPORT4:
			case StackManager.SPORT:
			case StackManager.CASINO:
			case StackManager.LIVE_GAMES:
				optionsMenu.activateHomeButton();
				break;
			case StackManager.REGISTER:
			case StackManager.ACCOUNT:
			case StackManager.ACCOUNT_LOGIN:
				optionsMenu.activateAccountButton();
				break;
			case StackManager.BETSLIP:
				optionsMenu.activateBetslipButton();
				break;
			case StackManager.DEPOSIT:
				optionsMenu.activateBetslipButton();
				break;
		}
	}

	/**
	 * Posted to the UI thread. OK calls FragmentActivity's own back handling, past this class's
	 * override, which is how the activity is left.
	 */
	public void showQuitDialog()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogFactory.showMessage(Main.this,getFontManager(), null, getTranslated(R.string.quit_message), getTranslated(R.string.ok), new DialogFactory.Click() {
					@Override
					public void onClick() {
						Main.super.onBackPressed();
					}
				},getTranslated(R.string.cancel),null);
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * On tablet it pushes a home fragment. On phone it replaces the stack only when home isn't
	 * already current, then updates the options menu.
	 */
	@Override
	public void onHomeButton() {
    	if(!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onHomeButton();
			}
		}))
    	{
    		return;
		}
		hideSearchIfVisible();
		if (Constants.TABLET) {
			stackManager.add(StackManager.HOME, new HomeMainFragmnet(),"Home");
		} else {
			stackManager.addAndClearIfNotCurrent(StackManager.HOME, new HomeMainFragmnet(),"Home");
			updateOptionsMenuFromStack();
		}	
	}
	
	public boolean betslipVisible() {
		return stackManager.getCurrent() == StackManager.BETSLIP;
	}

	/**
	 * Opens the betslip only when it isn't already current, and it replaces the stack.
	 */
	@Override
	public void onBetslipButton() {
		if(!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onBetslipButton();

			}
		}))
		{
			return;
		}

    	hideSearchIfVisible();
		if (StackManager.BETSLIP != stackManager.getCurrent()) {
			stackManager.addAndClear(StackManager.BETSLIP, new Betslip(),"Betslip");
		}
	}
	
	/**
	 * Logs out of Facebook, goes home, then logs out on the server; only a failed logout shows the
	 * network error.
	 */
	@Override
	public void onLogout() {
		if (LoginManager.getInstance() != null) {
			LoginManager.getInstance().logOut();
		}
		showProgressBar();
		onNavigationHome();
		getApi().logout(new RalnoRelAPI.LogoutResponseListener() {
			@Override
			public void onLogoutResponse(Response response) {
				hideProgressBar();
			}

			@Override
			public void onLogoutError(Response response) {
				hideProgressBar();
				showNetworkError();
			}
		});
	}

	/**
	 * Stops the status timer, reports the logout to tracking while still logged in, removes the
	 * pending update check and stops the events manager. Clearing running then suppresses download
	 * notifications and the navigation in serverInited.
	 */
	@Override
    protected void onDestroy() {
		if (timer != null) {
			timer.close();
			timer = null;
		}
		if (getApi().isLoggedIn()) {
			tracking.onLogout();
		}
		updateHandler.removeCallbacksAndMessages(null);
		try {
			EventsManager eventsManager = getEventsManager();
			if (eventsManager != null) {
				eventsManager.stop();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		running = false;
        super.onDestroy();    
    }

	void hideSearchIfVisible() {
		View searchView = findViewById(R.id.searchFragment);
		if (searchView != null && searchView.getVisibility() != View.GONE) {
			hideSearch();
		}
	}

	/**
	 * Toggles the search panel. The layout listener hands the visible window height, for example
	 * with the keyboard open, to the Search fragment on every layout pass.
	 */
	@Override
	public void onSearchButton() {
		if(!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onSearchButton();
			}
		}))
		{
			return;
		}
		View searchView = findViewById(R.id.searchFragment);
		if (searchView.getVisibility() == View.GONE) {
			showSearch();
		} else {
			hideSearch();
		}
		// passes the visible window height (e.g. with the soft keyboard open) to the search fragment
		searchView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect visibleFrame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
				Search search = (Search) getSupportFragmentManager().findFragmentByTag("Search");
				int visibleHeight = visibleFrame.bottom - visibleFrame.top;
				if (search != null) {
					search.setFromHeight(visibleHeight);
				}
			}
		});
	}

	/**
	 * Logged-in users get the deposit screen in the account stack; others are sent to login.
	 */
	@Override
	public void onDepositButton() {
		if(!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onDepositButton();
			}
		}))
		{
			return;
		}
		hideSearchIfVisible();
		if (api.isLoggedIn()) {
			stackManager.add(StackManager.ACCOUNT, new Deposit(),"Deposit");
		} else {
			needToLogin();
		}
	}

	/**
	 * The betslip badge sits in the navigation bar on tablet and in the options menu on phone.
	 */
	public void setBetslipCount(int count) {
		if (Constants.TABLET) {
			NavigationMenu navigationMenu = getNavigationMenu();
			if (navigationMenu != null) {
				navigationMenu.setBetslipCount(count);
			}
		} else {
			OptionsMenu optionsMenu = getOptionsMenu();
			if (optionsMenu != null) {
				optionsMenu.setBetslipCount(count);
			}
		}
	}

	// full-screen overlay announcing a new feature; closing it stops it from being shown again
	private void showFeatureOverlay() {
		final ViewGroup overlay = (ViewGroup) findViewById(R.id.fullOverlay);
		overlay.removeAllViews();
		View content = getLayoutInflater().inflate(R.layout.new_feature, overlay, true);
		overlay.setVisibility(View.VISIBLE);
		// Both close buttons write SHOW_FEATURE_PREFERENCE false with apply, which stores it in
		// the background, and then hide the overlay.
		content.findViewById(R.id.closeButtonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = getSharedPreferences("PREFERENCES", MODE_PRIVATE).edit();
				editor.putBoolean("SHOW_FEATURE_PREFERENCE", false);
				editor.apply();
				overlay.setVisibility(View.GONE);
			}
		});
		content.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = getSharedPreferences("PREFERENCES", MODE_PRIVATE).edit();
				editor.putBoolean("SHOW_FEATURE_PREFERENCE", false);
				editor.apply();
				overlay.setVisibility(View.GONE);
			}
		});
		getFontManager().updateFonts(overlay);
		getLanguageManager().updateTransilations(overlay);
		overlay.setVisibility(View.VISIBLE);
	}

	/**
	 * Refreshes the account area of the navigation bar first. Logged in: tablet closes the login
	 * dialog and phone shows AccountMain. Logged out: tablet opens the login dialog and phone
	 * opens the login screen, after cancelling any registration in progress.
	 */
	@Override
	public void onAccountButton() {
		hideSearchIfVisible();
		getNavigationMenu().updateAccount();
		if (api.isLoggedIn()) {
			if (Constants.TABLET) {
				hideLoginDialog();
			} else {
				stackManager.addAndClearIfNotCurrent(StackManager.ACCOUNT, new AccountMain(),"AccountMain");
			}
		} else if (Constants.TABLET) {
			showLoginDialog();
		} else {
			// Leaving the registration screen for login cancels the registration on the server
			// side first.
			if (stackManager.getCurrent() == StackManager.REGISTER) {
				getApi().cancelRegistration(null);
			}
			stackManager.addAndClearIfNotCurrent(StackManager.ACCOUNT_LOGIN, new AccountLoginFragment(),"AccountLogin");
		}
	}
    
    /**
     * Brings back the navigation buttons and slides the phone left menu away when its dimmed
     * backdrop is showing.
     */
    void showContent() {
		NavigationMenu navigationMenu = getNavigationMenu();
		if (navigationMenu != null) {
			navigationMenu.showButtons();
		}
		if(findViewById(R.id.leftMenuBack)!=null) {
			if ( findViewById(R.id.leftMenuBack).getVisibility() != View.GONE) {
				hideLeft();
			}
		}

	}
	
	@Override
	public void onNavigationBackButton() {
		if (!handledRedirect(onNavigationBackButtonFinishListener)) {
			return;
		}
    	onBackPressed();
    }
	
	@Override
	public void onShowLeftButton() {
		showLeft();
	}
	
	@Override
	public void onNavigationAccountButton() {
		if(!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onNavigationAccountButton();
			}
		}))
		{
			return;
		}
		onAccountButton();
		updateOptionsMenuFromStack();
	}

	@Override
	public void onNavigationDepositButton() {
		if(!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onNavigationDepositButton();
			}
		}))
		{
			return;
		}
		onAccountDeposit();
		updateOptionsMenuFromStack();
	}
	
	boolean accountMenuVisible() {
		return Constants.TABLET && dialogStackManager.isVisible(DialogsStackManager.Dialog.ACCOUNT_MENU);
	}

	/**
	 * Toggles the tablet account menu dialog.
	 */
	@Override
	public void onNavigationAccountMenuButton() {
		if (accountMenuVisible()) {
    		hideDialogStack();
    	} else {
    		showAccountMenu();
    	}		
	}
	
	@Override
    public void onNavigationSearchButton() {
    	if(!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onNavigationSearchButton();
			}
		}))
		{
			return;
		}
        onLeftSearchButton();
	}
	
	@Override
	public void onNavigationCreateAccount() {
    	if(!handledRedirect(new FinishListener() {
					@Override
					public void onFinish() {
						onNavigationCreateAccount();
					}
				}))
		{
			return;
		}
    	onCreateAccount();
	}
		
	/**
	 * Toggles the betslip side panel; hideBetslip and showBetslip each check whether it is
	 * visible.
	 */
	@Override
	public void onNavigationBetslip() {
		if(!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onNavigationBetslip();

			}
		}))
		{
			return;
		}
    	if (findViewById(R.id.betslipMenu).getVisibility() == View.VISIBLE) {
    		hideBetslip();
    	} else {
    		showBetslip();
    	}	
	}

	/**
	 * On tablet the whole layout goes back to its start state. On phone a home fragment is added
	 * unless home is current.
	 */
	@Override
	public void onNavigationHome() {
		if(!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onNavigationHome();

			}
		}))
		{
			return;
		}
		if (Constants.TABLET){
			showStartScreenReal();
		} else {
			if (stackManager.getCurrent()!=StackManager.HOME) {
                stackManager.add(StackManager.HOME, new HomeMainFragmnet(),"Home");
			}
			updateOptionsMenuFromStack();
		}
	}

	/**
	 * Tablet reset: clears the undo stack, returns the left column to its root and slides it in,
	 * and unwinds the main stack unless home is already visible. clearAllStacks followed by back
	 * is how both managers return to their root screen.
	 */
	void showStartScreenReal() {
		if (Constants.TABLET) {
			mainStack.clear();
			leftStackManager.clearAllStacks();
			leftStackManager.back();
			showLeftMenuTablet();
			if (!stackManager.isVisible(StackManager.HOME)) {
				stackManager.clearAllStacks();
				stackManager.back();
			}
		}
	}

	void showLeftMenuHomeTablet() {
		leftStackManager.clearAllStacks();
		leftStackManager.back();
		showLeftMenuTablet();
	}
	/**
	 * Slides the left column in only if it is marked closed.
	 */
	void showLeftMenuTablet() {
		if (m_leftMenuState != LeftMenuState.OPEN) {
			View leftView = findViewById(R.id.leftMenu);
			animationUtils.moveInFromLeft(leftView);
			m_leftMenuState = LeftMenuState.OPEN;
		}
	}

	/**
	 * Runs only while the tablet registration screen is visible: the left column returns to its
	 * home menu and the main stack to its root.
	 */
	void showStartScreen() {
		if (Constants.TABLET) {
			if (stackManager.isVisible(StackManager.REGISTER)) {
				mainStack.clear();
				if (!leftStackManager.isVisible(LeftStackManager.HOME)) {
					leftStackManager.addAndClear(LeftStackManager.HOME, new LeftMenuFragment(),"Left");
				}
				stackManager.clearAllStacks();
				stackManager.back();
			}
		}
	}
	
	/**
	 * Same reset as showStartScreen, but triggered by the account screen being visible.
	 */
	void closeAccount() {
		if (Constants.TABLET) {
			if (stackManager.isVisible(StackManager.ACCOUNT)) {
				mainStack.clear();
				if (!leftStackManager.isVisible(LeftStackManager.HOME)) {
					leftStackManager.addAndClear(LeftStackManager.HOME, new LeftMenuFragment(),"Left");
				}
				stackManager.clearAllStacks();
				stackManager.back();
			}
		}
	}

    public void showAccountFirst() {
        onAccountButton();
    }

	void showAccountMenu() {
		dialogStackManager.add(DialogsStackManager.Dialog.ACCOUNT_MENU, new AccountMain(),"AccountMenu");
	}

	/**
	 * Returns early if the panel is already visible, and closes any tablet dialog. The betslip
	 * fragment is created on first use, told it is shown, and slid in by betslip_width.
	 */
	void showBetslip() {
		View betslipView = findViewById(R.id.betslipMenu);
		if (betslipView.getVisibility() == View.VISIBLE) {
			return;
		}
		hideDialogStack();
		// The fragment is looked up by tag so later opens reuse the same betslip.
		BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("Betslip");
		if (fragment == null) {
			fragment = new Betslip();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.betslipFragment, fragment, "Betslip");
			transaction.commit();
		}
		fragment.show(this);
		animationUtils.moveInFromRight(betslipView, getResources().getDimensionPixelSize(R.dimen.betslip_width));
	}

	/**
	 * The fragment is told it is hidden even when the panel is already gone; the slide-out runs
	 * only while the panel is visible.
	 */
	void hideBetslip() {
		BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("Betslip");
		if (fragment != null) {
			fragment.hide(this);
		}
		View betslipView = findViewById(R.id.betslipMenu);
		if (betslipView.getVisibility() != View.VISIBLE) {
			return;
		}
		animationUtils.moveOutToRight(betslipView);
	}

	/**
	 * Refreshes the account area, reports the login, marks the betslip for a refresh and, after
	 * startup, registers the push token again. With a pending link, the login screen is closed and
	 * the link reopened with startedLinkLaunch cleared. Without one, the app returns home or to
	 * the previous screen, or back to account if still logged out.
	 */
	@Override
	public void onLoginSuccess()
	{
		getNavigationMenu().updateAccount();
		tracking.onLogin(getApi().getUser());
		getBetslipManager().setNeedToUpdate(true);
		if (!regid.isEmpty() && lastTokenSendToServer.length() > 0) {
			sendRegistrationIdToBackend(regid, getApi().getLanguage(), new ResultEmpty<Boolean, Boolean>());
		}
		showStartScreen();
		// The login screen is closed before the link opens, so the linked screen lands on top of
		// the stack.
		if (link != null) {
			if (getApi().isLoggedIn()) {
				if (Constants.TABLET) {
					hideLoginDialog();
				} else {
					onBackPressed();
				}
			}
			startedLinkLaunch = false;
			openLink(link);
		} else {
			if (getApi().isLoggedIn()) {
				if (Constants.TABLET) {
					hideLoginDialog();
				} else {
					if (stackManager.isLastHome()) {
						onNavigationHome();
					} else {
						stackManager.showLast();
					}
				}
			} else {
				onAccountButton();
			}
		}
	}

    /**
     * Does nothing while inactive. The message comes from the top-level "errors" or from
     * "user.errors" and is shown under the login title. Error code 2 also opens registration with
     * the response data at step 0 of 0, which passes onRegister's step check.
     */
    @Override
    public void onLoginFail(Response response) {
        if (!active) {
            return;
        }
        String message = "";
        try {
            JSONObject object = response.object;
            if (object.has("errors")) {
                message += object.get("errors").toString();
            } else if (object.has("user")) {
                JSONObject user = object.getJSONObject("user");
                if (user.has("errors")) {
                    message += user.get("errors").toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (message.length() > 0) {
            showMessage(getTranslated(R.string.login), message);
        }

        tracking.onLoginError("fail: " + message);

        // 0 <= 0, so onRegister accepts this call.
        if (response.error == 2) {
            try {
                onRegister(response.object, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows notifications one at a time: each dialog's dismiss listener shows the entry at current
     * + 1, and the chain ends once the index passes the last entry. Example: with 3 notifications,
     * dismissing index 2 calls with 3, which shows nothing. A "web" button opens its link; an
     * "api" button calls its url by GET or POST and dismisses after any reply.
     */
    public void onHandleNotificationsStandart(final JSONArray notifications, final int current) {
        try {
            if (current < notifications.length()) {
                final JSONObject notification = notifications.getJSONObject(current);
                final DialogDismissible dialog = new DialogDismissible(this);
                // Dismissal is switched on only right before a dismiss after an API reply, so the
                // dialog stays up until then.
                dialog.setDismissible(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                if (notification.has("title")) {
                    dialog.setTitle(Html.fromHtml(notification.getString("title")));
                }
                if (notification.has("message")) {
                    dialog.setMessage(Html.fromHtml(notification.getString("message")));
                }
                final JSONArray buttons = notification.getJSONArray("buttons");
                for (int i = 0; i < buttons.length(); i++) {
                    final JSONObject button = buttons.getJSONObject(i);
                    // Button 0 is positive, 1 negative and 2 neutral; any other index keeps the
                    // positive slot.
                    int key = DialogInterface.BUTTON_POSITIVE;
                    if (i == 1) {
                        key = DialogInterface.BUTTON_NEGATIVE;
                    } else if (i == 2) {
                        key = DialogInterface.BUTTON_NEUTRAL;
                    }
                    dialog.setButton(key, button.getString("text"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInstance, int buttonId) {
                            String type = button.optString("type");
                            if (type.contains("web")) {
                                String link = button.optString("link");
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                startActivity(browserIntent);
                            } else if (type.contains("api")) {
                                if ("post".equals(button.optString("method"))) {

                                    getApi().postUsingToken(button.optString("url"), new ArrayList<>(),
                                            new RalnoRelAPI.ResponseListener() {
                                                @Override
                                                public void onResponse(Response response) {
                                                    try {
                                                        getApi().updateFromUser(response.object.getJSONObject("user"));
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    dialog.setDismissible(true);
                                                    dialog.dismiss();
                                                }

                                                @Override
                                                public void onError(Response response) {
                                                    dialog.setDismissible(true);
                                                    dialog.dismiss();
                                                }
                                            });
                                } else {
                                    getApi().get(button.optString("url"), new ArrayList<>(),
                                            new RalnoRelAPI.ResponseListener() {
                                                @Override
                                                public void onResponse(Response response) {
                                                    try {
                                                        getApi().updateFromUser(response.object.getJSONObject("user"));
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    dialog.setDismissible(true);
                                                    dialog.dismiss();
                                                }

                                                @Override
                                                public void onError(Response response) {
                                                    dialog.setDismissible(true);
                                                    dialog.dismiss();
                                                }
                                            });

                                }
                            }
                        }
                    });
                }
                // show the next notification once this one is closed
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dismissedDialog) {
                        onHandleNotificationsStandart(notifications, current + 1);
                    }
                });
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a quick-deposit dialog from the notification JSON. Optional texts hide their views
     * when empty. The deposit button opens a "deposit" link carrying the typed amount, which
     * openLink handles like any other link, and both close paths call the listener with a null
     * dialog.
     */
    Dialog showDepositMessage(Context ctx, FontManager fontManager, JSONObject obj, final DialogInterface.OnDismissListener listener) {
        final String title = obj.optString("title");
        final String icon = api.getImagePath(obj.optString("icon"));
        final String icon_title = obj.optString("message");
        final String amount_placeholder = obj.optString("amount_placeholder");
        final String desc = obj.optString("description");
        String deposit = obj.optString("deposit");
        String cancel = obj.optString("cancel");
        final String funds = obj.optString("funds");
        final String currency = obj.optString("currency");
        final String amount_selection = obj.optString("amount_selection");

        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.deposit_dialog);

        View backView = dialog.findViewById(R.id.back);

        URLImage icon_image = (URLImage) backView.findViewById(R.id.icon);
        if (icon != null && icon.length() > 0) {
            icon_image.sizeTo = false;
            icon_image.setImageFromUrl(icon);
            icon_image.setVisibility(View.VISIBLE);
        } else {
            icon_image.setVisibility(View.GONE);
        }

        TextView funds_text = (TextView) backView.findViewById(R.id.balance);
        if (funds != null && funds.length() > 0) {
            funds_text.setText(funds);
            funds_text.setVisibility(View.VISIBLE);
        } else {
            funds_text.setVisibility(View.GONE);
        }

        TextView currency_text = (TextView) backView.findViewById(R.id.currency);
        if (currency != null && currency.length() > 0) {
            currency_text.setText(currency);
            currency_text.setVisibility(View.VISIBLE);
        } else {
            currency_text.setVisibility(View.GONE);
        }

        TextView icon_title_text = (TextView) backView.findViewById(R.id.icon_title);
        if (icon_title != null && icon_title.length() > 0) {
            icon_title_text.setText(icon_title);
            icon_title_text.setVisibility(View.VISIBLE);
        } else {
            icon_title_text.setVisibility(View.GONE);
        }

        final EditText amount = (EditText) backView.findViewById(R.id.amount);
        amount.setHint(amount_placeholder);

        TextView fast_selections_title = (TextView) backView.findViewById(R.id.fast_selections_title);
        fast_selections_title.setText(amount_selection);

        if (amount_selection != null && amount_selection.length() > 0) {
            fast_selections_title.setText(amount_selection);
            fast_selections_title.setVisibility(View.VISIBLE);
        } else {
            fast_selections_title.setVisibility(View.GONE);
        }

        final LinearLayout fast_selections = (LinearLayout) backView.findViewById(R.id.fast_selections);

        final JSONArray selections = obj.optJSONArray("selections");
        if (selections != null) {
            for (int i = 0; i < selections.length(); i++) {
                final String value = selections.optString(i);

                if (fast_selections != null) {
                    final CheckBox checkBox = (CheckBox) getLayoutInflater().inflate(R.layout.fast_selection, fast_selections, false);
                    fast_selections.addView(checkBox);
                    checkBox.setText(value);

                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // Checking one amount fills the field with its digits only and
                            // unchecks the others, so the boxes act as a single choice. Example:
                            // "Add 50" puts "50" in the field.
                            if (b) {
                                amount.setText(value.replaceAll("\\D+", ""));
                                for (int i = 0; i < fast_selections.getChildCount(); i++) {
                                    View child = fast_selections.getChildAt(i);
                                    if (child instanceof CheckBox && child != compoundButton) {
                                        ((CheckBox) child).setChecked(false);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }

        TextView title_text = (TextView) backView.findViewById(R.id.title);
        if (title != null) {
            title_text.setText(Html.fromHtml(title.replace("\n", "<br>")));
            title_text.setVisibility(View.VISIBLE);
        } else {
            backView.findViewById(R.id.title_container).setVisibility(View.GONE);
        }

        View close = backView.findViewById(R.id.close);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) listener.onDismiss(null);
                }
            });
        }

        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        TextView desc_text = (TextView) dialog.findViewById(R.id.message);
        if (desc != null) {
            desc_text.setText(Html.fromHtml(desc.replace("\n", "<br>")));
        } else {
            desc_text.setVisibility(View.GONE);
        }

        Button positive = (Button) dialog.findViewById(R.id.positive);
        if (deposit != null) {
            positive.setText(deposit);
            positive.setVisibility(View.VISIBLE);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("type", "deposit");
                        jsonObject.put("deposit", amount.getText());

                        setLink(jsonObject);
                        openLink(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    dialog.dismiss();
                }
            });
        } else {
            positive.setVisibility(View.GONE);
        }

        Button negative = (Button) dialog.findViewById(R.id.negative);
        if (cancel != null) {
            // At two or more characters the label is put in sentence case, so "CANCEL" becomes
            // "Cancel".
            if (cancel.length() >= 2) {
                cancel = cancel.substring(0, 1).toUpperCase() + cancel.substring(1).toLowerCase();
            }
            negative.setText(cancel);
            negative.setVisibility(View.VISIBLE);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) listener.onDismiss(null);
                }
            });
        } else {
            negative.setVisibility(View.GONE);
        }

        fontManager.updateFonts(backView);
        dialog.show();
        if (Constants.TABLET) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }
    /**
     * Like onHandleNotificationsStandart, but with the notification_dialog layout and its three
     * fixed button views; an entry with "deposit" shows the deposit dialog instead. After each
     * dismissal the next entry appears only while the user is still logged in; otherwise the chain
     * stops and the account screen opens.
     */
    @Override
    public void onHandleNotifications(final JSONArray notifications, int indx) {
        try {
            if (indx < notifications.length()) {
                final JSONObject notification = notifications.getJSONObject(indx);

                // Deposit entries use showDepositMessage, whose close and cancel buttons call the
                // listener that moves to the next entry.
                if (notification.has("deposit")) {
                    getApi().getUser();

                    showDepositMessage(this, getFontManager(), notification, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (getApi().isLoggedIn()) {
                                onHandleNotifications(notifications, indx + 1);
                            } else {
                                onAccountButton();
                            }
                        }
                    });
                } else {
                    final DialogDismissible dialog = new DialogDismissible(this);

                    dialog.setDismissible(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);

                    boolean has_title = notification.has("title");
                    if (has_title) {
                        dialog.setTitle(Html.fromHtml(notification.getString("title")));
                    }

                    View view = getLayoutInflater().inflate(R.layout.notification_dialog, null);
                    dialog.setView(view);

                    if (notification.has("message")) {
                        TextView textView = (TextView) view.findViewById(R.id.message);
                        textView.setText(Html.fromHtml(notification.getString("message")));
                        textView.setVisibility(View.VISIBLE);
                    }

                    JSONArray buttons = notification.getJSONArray("buttons");

                    for (int i = 0; i < buttons.length(); i++) {
                        final JSONObject button = buttons.getJSONObject(i);

                        // Index 1 uses button2 and index 2 uses button3; index 0 and any higher
                        // index use button1.
                        int resId = R.id.button1;
                        switch (i) {
                            case 1:
                                resId = R.id.button2;
                                break;
                            case 2:
                                resId = R.id.button3;
                                break;
                        }

                        Button mButton = (Button) view.findViewById(resId);

                        mButton.setText(button.optString("text"));
                        mButton.setVisibility(View.VISIBLE);

                        mButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String type = button.optString("type");

                                if (type.contains("web")) {
                                    String packageName = button.optString("link");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageName));

                                    startActivity(intent);
                                } else if (type.contains("cancel")) {
                                    dialog.setDismissible(true);
                                    dialog.dismiss();
                                } else if (type.contains("update")) {
                                    // An "update" button downloads path + name + postfix into the
                                    // external cache directory through DownloadTaskMain, which
                                    // launches the installer when done.
                                    String url = button.optString("path");
                                    String name = button.optString("name");

                                    try {
                                        String fileName = name + getAppNamePostfix();
                                        File cacheDir = getApplicationContext().getExternalCacheDir();
                                        String file = cacheDir + "/" + fileName;

                                        // The file's canonical path must stay under the cache
                                        // directory, so a name whose "../" parts lead outside it
                                        // is rejected before any download. Example: the name
                                        // "../x" resolves to the cache directory's parent and
                                        // throws.
                                        String basePath = cacheDir.getCanonicalPath() + File.separator;
                                        if (!new File(file).getCanonicalPath().startsWith(basePath)) {
                                            throw new IllegalArgumentException("Invalid file name: " + fileName);
                                        }

                                        new DownloadTaskMain(file).execute(new String[]{
                                                url + fileName});
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    dialog.setDismissible(true);
                                    dialog.dismiss();
                                } else if (type.contains("api")) {
                                    if ("post".equals(button.optString("method"))) {
                                        getApi().postUsingToken(button.optString("url"), new ArrayList<>(), new RalnoRelAPI.ResponseListener() {
                                            @Override
                                            public void onResponse(Response response) {
                                                try {
                                                    getApi().updateFromUser(response.object.getJSONObject("user"));
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                                dialog.setDismissible(true);
                                                dialog.dismiss();
                                            }

                                            @Override
                                            public void onError(Response response) {
                                                dialog.setDismissible(true);
                                                dialog.dismiss();
                                            }
                                        });
                                    } else {
                                        getApi().get(button.optString("url"), new ArrayList<>(), new RalnoRelAPI.ResponseListener() {
                                            @Override
                                            public void onResponse(Response response) {
                                                try {
                                                    getApi().updateFromUser(response.object.getJSONObject("user"));
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                                dialog.setDismissible(true);
                                                dialog.dismiss();
                                            }

                                            @Override
                                            public void onError(Response response) {
                                                dialog.setDismissible(true);
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }

                    // The chain goes on only for a logged-in user; a logout during the chain moves
                    // to the account screen instead.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (getApi().isLoggedIn()) {
                                onHandleNotifications(notifications, indx + 1);
                            } else {
                                onAccountButton();
                            }
                        }
                    });

                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    BaseFragment getAccountFragment() {
        return (BaseFragment)
                getSupportFragmentManager().findFragmentById(R.id.first);
    }

    /**
     * Starts registration at step 1 of 5, closing the tablet login dialog first.
     */
    @Override
    public void onCreateAccount() {
        if (Constants.TABLET) {
            hideLoginDialog();
        }

        onRegister(null, 1, 5);
    }

    /**
     * Tablet shows the password reset as a dialog; phone adds it to the account stack after
     * closing the left menu.
     */
    @Override
    public void onForgotPassword() {
        if (Constants.TABLET) {
            dialogStackManager.add(DialogsStackManager.Dialog.ACCOUNT, new RestorePassword(), "RestorePassword");
        } else {
            showContent();
            addToAccount("Account.RestorePassword", new RestorePassword());
        }
    }

    @Override
    public void onCloseLoginDialog() {
        hideLoginDialog();
    }

    /**
     * A visible tablet registration is cancelled and closed first, so login and registration never
     * show together.
     */
    public void showLoginDialog() {
        closeTabletRegistration();

        dialogStackManager.add(DialogsStackManager.Dialog.ACCOUNT, new AccountLoginFragment(), "LoginDialog");
    }

    public void hideLoginDialog() {
        dialogStackManager.hide();
    }

    @Override
    public void onSportsbookButton() {
        if (!handledRedirect(new FinishListener() {
            @Override
            public void onFinish() {
                onSportsbookButton();
            }
        })) {
            return;
        }

        onSportsbookButton(new Bundle());
    }

    /**
     * Opens the sportsbook preselected to one sport.
     */
    public void onSportsbookButton(int id) {
        Bundle args = new Bundle();
        args.putInt("SPORT_PARAM", id);
        onSportsbookButton(args);
    }

    /**
     * Opens the sportsbook preselected to a sport and a country.
     */
    public void onSportsbookButton(int id, int id_country) {
        Bundle args = new Bundle();
        args.putInt("SPORT_PARAM", id);
        args.putInt("PARAM_ID_COUNTRY", id_country);
        onSportsbookButton(args);
    }

    @Override
    public void onStarsClubButton() {
        if (!handledRedirect(new FinishListener() {
            @Override
            public void onFinish() {
                onStarsClubButton();
            }
        })) {
            return;
        }
        onPromotionsButton("/promo-pages/stars-club", 1);
    }

    /**
     * Tablet puts the sportsbook menu in the left column and LiveBettingTabletInPreMatch in the
     * main area, with one undo node covering both. Phone puts the sportsbook in place of the SPORT
     * stack.
     */
    public void onSportsbookButton(Bundle args) {
        tracking.onSportbook();
        if (Constants.TABLET) {
            showLeftMenuTablet();

            mainStack.clear();
            mainStack.push(new MainStack.NodeLeftAndMainStack(leftStackManager, stackManager));

            SportsbookFragment fragment = new SportsbookFragment();
            fragment.setArguments(args);
            leftStackManager.addAndClear(LeftStackManager.SPORT, fragment, "Sportsbook");

            Fragment baseFragment = new LiveBettingTabletInPreMatch();

            Bundle args2 = new Bundle();
            stackManager.addShowType(args2, StackManager.SHOW_FULL_NO_PADDING);
            baseFragment.setArguments(args2);

            stackManager.addAndClear(StackManager.SPORT, baseFragment, "LiveBetting");
        } else {
            showContent();
            SportsbookFragment fragment = new SportsbookFragment();
            fragment.setArguments(args);
            stackManager.addAndClear(StackManager.SPORT, fragment, "Sportsbook");

            updateOptionsMenuFromStack();
        }
    }

    @Override
    public void onOpenLeftMenuButton() {
        onShowLeftButton();
    }

    @Override
    public void onLiveBettingButton() {
        if (!handledRedirect(new FinishListener() {
            @Override
            public void onFinish() {
                onLiveBettingButton();
            }
        })) {
            return;
        }
        onLiveBettingButton(0);
    }

    /**
     * The sport id goes in as SPORT_PARAM; the no-argument overload passes 0. Tablet pairs the
     * live menu in the left column with LiveBettingMenuSimple in the main area under one undo
     * node; phone replaces the LIVE stack with LiveBetting.
     */
    public void onLiveBettingButton(int id) {
        tracking.onLive();
        Bundle args = new Bundle();
        args.putInt("SPORT_PARAM", id);

        if (Constants.TABLET) {
            showLeftMenuTablet();

            mainStack.clear();
            mainStack.push(new MainStack.NodeLeftAndMainStack(leftStackManager, stackManager));

            LiveBettingMenu fragment = new LiveBettingMenu();
            fragment.setArguments(args);
            leftStackManager.addAndClear(LeftStackManager.LIVE, fragment, "LiveBettingMenu");

            Bundle args2 = new Bundle();
            addLiveBettingMenuSimple(args2);
        } else {
            showContent();
            LiveBetting fragment = new LiveBetting();
            fragment.setArguments(args);
            stackManager.addAndClear(StackManager.LIVE, fragment, "LiveBettingMenuSimple");

            updateOptionsMenuFromStack();
        }
    }

    /**
     * Example: window 2000 px and content 1300 px give a difference of 700, above 100, so the
     * keyboard counts as open; the flag clears when the difference falls back.
     */
    public void setListenerToRootView() {
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        if (heightDiff > 100) {
                            isOpened = true;

                        } else if (isOpened == true) {
                            isOpened = false;
                        }
                    }
                });
    }

    @Override
    public void onLiveGamesButton() {
        if (!handledRedirect(new FinishListener() {
            @Override
            public void onFinish() {
                onLiveGamesButton();
            }
        })) {
            return;
        }
        try {
            tracking.onLiveGames();
            if (Constants.TABLET) {
                mainStack.clear();
                // On tablet the left column slides out for live games, and the undo node slides it
                // back in and steps the main stack back.
                mainStack.push(new MainStack.Node() {
                    @Override
                    public void undo() {
                        showLeftMenuTablet();
                        stackManager.back();
                    }
                });
                hideLeftMenuTablet();
                Fragment fragment = new LiveGames();

                Bundle args = new Bundle();
                stackManager.addShowType(args, StackManager.SHOW_FULL_NO_PADDING);
                fragment.setArguments(args);

                stackManager.addAndClear(StackManager.LIVE_GAMES, fragment, "LiveGames");
            } else {
                showContent();
                stackManager.addAndClear(StackManager.LIVE_GAMES, new LiveGames(), "LiveGames");

                updateOptionsMenuFromStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the package manager for the package and treats NameNotFoundException as not installed.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Launches the companion poker app when it is installed; otherwise its web page opens, whose
     * URL on LT builds comes from the API. Failures are shown as a toast.
     */
    @Override
    public void onOFCPokerButton() {
        if (!handledRedirect(new FinishListener() {
            @Override
            public void onFinish() {
                onOFCPokerButton();
            }
        })) {
            return;
        }
        try {
            tracking.onOFCPoker();
            String packageName = "com.ralnorel.ofc";
            if (BuildConfig.type == AppType.LT) {
                packageName = "com.ralnorel.pokerlt";
            }

            PackageManager packageManager = getApplicationContext().getPackageManager();
            if (isPackageInstalled(packageName, packageManager)) {
                startActivity(packageManager.getLaunchIntentForPackage(packageName));
            } else {
                String url = "https://www.poker-site.example/poker";
                if (BuildConfig.type == AppType.LT) {
                    url = api.getPokerPromotionUrl();
                }
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
            updateOptionsMenuFromStack();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCasinoButton() {
        onLeftCasinoButton();
    }

    @Override
    public void onSupportButton() {
        onLeftSupportButton();
    }

    @Override
    public void onPromotionsButton() {
        if (!handledRedirect(new FinishListener() {
            @Override
            public void onFinish() {
                onPromotionsButton();
            }
        })) {
            return;
        }
        if (stackManager.getCurrent() == StackManager.REGISTER) {
            api.cancelRegistration(null);
        }

        Bundle args = new Bundle();
        args.putString("URL_PARAM", "/posts/promotions_category");

        BaseFragment promotionsFragment = new Promotions();

        if (Constants.TABLET) {
            leftStackManager.clearAllStacks();
            leftStackManager.back();
            mainStack.clear();
            mainStack.push(new MainStack.NodeMainStack(stackManager));

            stackManager.addShowType(args, StackManager.SHOW_DEFAULT);
            promotionsFragment.setArguments(args);

            stackManager.addAndClear(StackManager.PROMOTIONS, promotionsFragment, "PROMOTIONS");
        } else {
            OptionsMenu menu = getOptionsMenu();
            if (menu != null) menu.disableAll();
            showContent();
            promotionsFragment.setArguments(args);
            stackManager.addAndClear(StackManager.PROMOTIONS, promotionsFragment, "PROMOTIONS");

            updateOptionsMenuFromStack();
        }
    }

    public void onPromotionsButton(String url, int depth) {
        onPromotionsButton(url, depth, false);
    }

	/**
	 * Adds a second promotions page on top while the promotions stack is current and holds fewer
	 * than two pages; otherwise it replaces the stack. Example: from the category list (size 1) a
	 * promo page is added; from a promo page (size 2) the stack starts over. Registration in
	 * progress is cancelled first.
	 */
	public void onPromotionsButton(String url, int depth, boolean noShowParam) {
		if (stackManager.getCurrent() == StackManager.REGISTER)
			api.cancelRegistration(null);

		Bundle b = new Bundle();
		b.putString("URL_PARAM", url);
		b.putInt("URL_DEPTH", depth);
		if (Constants.TABLET) {
			BaseFragment f = new Promotions();
			leftStackManager.clearAllStacks();
			leftStackManager.back();
			mainStack.clear();
			mainStack.push(new MainStack.NodeMainStack(stackManager));
			stackManager.addShowType(b, StackManager.SHOW_DEFAULT);
			f.setArguments(b);
			// Keeps at most two pages, the list and one promo page, in the promotions stack.
			if ((stackManager.getCurrent() == StackManager.PROMOTIONS) && (stackManager.getStackSize(StackManager.PROMOTIONS) < 2))
				stackManager.add(StackManager.PROMOTIONS, f, "PROMOTIONS");
			else {

				stackManager.addAndClear(StackManager.PROMOTIONS, f, "PROMOTIONS");

			}


		} else {
			BaseFragment f = new Promotions();
			OptionsMenu h = getOptionsMenu();
			if (h != null) h.disableAll();
			showContent();
			f.setArguments(b);
			if ((stackManager.getCurrent() == StackManager.PROMOTIONS) && (stackManager.getStackSize(StackManager.PROMOTIONS) < 2))
				stackManager.add(StackManager.PROMOTIONS, f, "PROMOTIONS");
			else {

				stackManager.addAndClear(StackManager.PROMOTIONS, f, "PROMOTIONS");

			}
			updateOptionsMenuFromStack();
		}
	}
	@Override
	public void onLiveCasinoButton() {
		if (!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onLiveCasinoButton();
			}
		}))
			return;

		if (Constants.TABLET) {
			mainStack.clear();
			mainStack.push(new MainStack.NodeLeftAndMainStack(leftStackManager, stackManager));
			leftStackManager.addAndClear(LeftStackManager.CASINO_LIVE, new CasinoLiveMenu(), "CasinoLiveMenu");
			Bundle b = new Bundle();
			BaseFragment f = new CasinoLiveGames();
			stackManager.addShowType(b, StackManager.SHOW_FULL_NO_PADDING);
			f.setArguments(b);
			stackManager.addAndClear(StackManager.CASINO_LIVE, f, "CasinoLiveGames");
		} else {
			OptionsMenu h = getOptionsMenu();
			if (h != null) h.disableAll();
			showContent();
			stackManager.add(StackManager.CASINO_LIVE, new CasinoLiveGames(), "CasinoLiveMenu");
			updateOptionsMenuFromStack();
		}
	}
	/**
	 * The category is not put in the arguments; onOpenCasinoLiveCategory stores it in casinoLive
	 * before calling here.
	 */
	public void onLiveCasinoCategory(String category) {
		if (!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onLiveCasinoCategory(category);
			}
		}))
			return;

		if (Constants.TABLET) {
			mainStack.clear();
			mainStack.push(new MainStack.NodeLeftAndMainStack(leftStackManager, stackManager));
			leftStackManager.addAndClear(LeftStackManager.CASINO_LIVE, new CasinoLiveMenu(), "CasinoLiveMenu");
			Bundle b = new Bundle();
			BaseFragment f = new CasinoLiveGamesCategory();
			stackManager.addShowType(b, StackManager.SHOW_FULL_NO_PADDING);
			f.setArguments(b);
			stackManager.addAndClear(StackManager.CASINO_LIVE, f, "CasinoLiveGamesCategory");
		} else {
			OptionsMenu h = getOptionsMenu();
			if (h != null) h.disableAll();
			showContent();
			stackManager.add(StackManager.CASINO_LIVE, new CasinoLiveGamesCategory(), "CasinoLiveGamesCategory");
			updateOptionsMenuFromStack();
		}
	}
	@Override
	public void onLeftLiveCasinoButton() {
		onLiveCasinoButton();
	}
	@Override
	public void onLeftSportsbookButton() {
		onSportsbookButton();
	}
	@Override
	public void onLeftLiveBettingButton() {
		onLiveBettingButton();
	}
	@Override
	public void onLeftLiveGamesButton() {
		onLiveGamesButton();
	}
	@Override
	public void onLeftOFCPokerButton() {
		onOFCPokerButton();
	}
	@Override
	public void onLeftCasinoButton() {
		if (!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onLeftCasinoButton();
			}
		}))
			return;

		tracking.onCasino();
		onOpenCasino();
	}
	@Override
	public void onLeftResponsibleGamblingButton() {
		if (!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onLeftResponsibleGamblingButton();
			}
		}))
			return;

		// On tablet the undo stack is cleared and no node is pushed, so Back goes straight to
		// stackManager.
		if (Constants.TABLET) {
			mainStack.clear();
			stackManager.add(StackManager.SUPPORT1, new ResponsibleGambling(), "ResponsibleGambling");
		} else {
			OptionsMenu h = getOptionsMenu();
			if (h != null) h.disableAll();
			showContent();
			stackManager.add(StackManager.SUPPORT1, new ResponsibleGambling(), "ResponsibleGambling");
			updateOptionsMenuFromStack();
		}
	}
	@Override
	public void onLeftFAQButton() {
		if (!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onLeftFAQButton();
			}
		}))
			return;

		if (Constants.TABLET) {
			mainStack.clear();
			stackManager.add(StackManager.SUPPORT2, new FAQ(), "FAQ");
		} else {
			OptionsMenu h = getOptionsMenu();
			if (h != null) h.disableAll();
			showContent();
			stackManager.add(StackManager.SUPPORT2, new FAQ(), "FAQ");
			updateOptionsMenuFromStack();
		}
	}
	@Override
	public void onLeftSupportButton() {
		if (!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onLeftSupportButton();
			}
		}))
			return;

		if (Constants.TABLET) {
			mainStack.clear();
			stackManager.add(StackManager.SUPPORT3, new Support(), "Support");
		} else {
			OptionsMenu h = getOptionsMenu();
			if (h != null) h.disableAll();
			showContent();
			stackManager.add(StackManager.SUPPORT3, new Support(), "Support");
			updateOptionsMenuFromStack();
		}
	}
	@Override
	public void onLeftAboutButton() {
		if (!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onLeftAboutButton();
			}
		}))
			return;

		if (Constants.TABLET) {
			mainStack.clear();
			stackManager.add(StackManager.SUPPORT4, new About(), "About");
		} else {
			OptionsMenu h = getOptionsMenu();
			if (h != null) h.disableAll();
			showContent();
			stackManager.add(StackManager.SUPPORT4, new About(), "About");
			updateOptionsMenuFromStack();
		}
	}
	@Override
	public void onLeftPromotionsButton() {
		if (!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onLeftPromotionsButton();
			}
		}))
			return;

		showContent();
		onPromotionsButton();
	}
	View getSearchView() {
		return findViewById(R.id.searchFragment);
	}
	/**
	 * Tablet always opens search; phone toggles it by the panel's visibility.
	 */
	@Override
	public void onLeftSearchButton() {
		if (!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onLeftSearchButton();
			}
		}))
			return;

		if (Constants.TABLET)
			showSearch();
		else if (findViewById(R.id.searchFragment).getVisibility() == View.GONE)
			showSearch();
		else
			hideSearch();
	}
	void onCloseLeftButton() {
		hideLeft();
	}
	/**
	 * Sizes the left menu to the screen width minus grey_space and the main view to the full
	 * screen width, then animates the menu's left margin from its current value to 0 over 300 ms.
	 * The main view's margin follows at menuWidth + value. Example: width 1080 and grey_space 200
	 * give menuWidth 880; at value -440 the main view starts at 440.
	 */
	void showLeft() {
		getNavigationMenu().hideButtons();
		findViewById(R.id.leftMenuBack).setVisibility(View.VISIBLE);
		final View mainMenu = findViewById(R.id.mainMenu);
		final View leftMenu = findViewById(R.id.leftMenu);
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		final int menuWidth = (int) (screenWidth - getResources().getDimension(R.dimen.grey_space));
		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) leftMenu.getLayoutParams();
		lp.width = menuWidth;
		leftMenu.setLayoutParams(lp);
		leftMenu.setVisibility(View.VISIBLE);

		final ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) mainMenu.getLayoutParams();
		lp2.width = screenWidth;
		mainMenu.setLayoutParams(lp2);
		mainMenu.invalidate();
		leftMenu.invalidate();

		// Starting from the current margin lets a half-dragged menu finish its slide open from
		// where it is.
		ValueAnimator va = ValueAnimator.ofInt(lp.leftMargin, 0);
		int mDuration = 300;
		va.setDuration(mDuration);
		va.setInterpolator(new AccelerateDecelerateInterpolator());
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Integer value = (Integer) animation.getAnimatedValue();
				lp2.setMargins(menuWidth + value, 0, 0, 0);
				mainMenu.setLayoutParams(lp2);
				lp.setMargins(value, 0, 0, 0);
				leftMenu.setLayoutParams(lp);
				mainMenu.invalidate();
				leftMenu.invalidate();
			}
		});
		va.start();
	}
	/**
	 * Places both views for a drag offset at once, without animation; touchEvent calls it on every
	 * move.
	 */
	void animateLeft(float val) {
		findViewById(R.id.leftMenuBack).setVisibility(View.VISIBLE);
		getFontManager().updateFonts(findViewById(R.id.leftMenuBack));
		final View mainMenu = findViewById(R.id.mainMenu);
		final View leftMenu = findViewById(R.id.leftMenu);
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		final int menuWidth = (int) (screenWidth - getResources().getDimension(R.dimen.grey_space));
		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) leftMenu.getLayoutParams();
		lp.leftMargin = 0;
		lp.width = menuWidth;
		leftMenu.setLayoutParams(lp);
		leftMenu.setVisibility(View.VISIBLE);

		final ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) mainMenu.getLayoutParams();
		lp2.width = screenWidth;
		lp2.leftMargin = menuWidth;
		mainMenu.setLayoutParams(lp2);
		mainMenu.invalidate();
		leftMenu.invalidate();

		// keep the drag offset within [-menuWidth, 0]
		int value = (int) val;
		if (value > 0)
			value = 0;
		else {
			if (value < -menuWidth)
				value = -menuWidth;
		}
		// Example: with menuWidth 880, a drag of -1000 is clamped to -880, putting the menu fully
		// off-screen and the main view at margin 0; a drag of +50 is clamped to 0.
		lp2.setMargins(menuWidth + value, 0, 0, 0);
		mainMenu.setLayoutParams(lp2);
		lp.setMargins(value, 0, 0, 0);
		leftMenu.setLayoutParams(lp);
		mainMenu.invalidate();
		leftMenu.invalidate();

	}
	/**
	 * Animates the margin to -menuWidth over 300 ms. The dimmed backdrop hides as the animation
	 * starts and the menu becomes GONE at the end; showContent checks that backdrop to decide
	 * whether to call this.
	 */
	void hideLeft() {
		getNavigationMenu().showButtons();
		findViewById(R.id.leftMenuBack).setVisibility(View.VISIBLE);
		final View mainMenu = findViewById(R.id.mainMenu);
		final View leftMenu = findViewById(R.id.leftMenu);
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		final int menuWidth = (int) (screenWidth - getResources().getDimension(R.dimen.grey_space));
		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) leftMenu.getLayoutParams();
		lp.width = menuWidth;
		leftMenu.setLayoutParams(lp);
		leftMenu.setVisibility(View.VISIBLE);

		final ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) mainMenu.getLayoutParams();
		lp2.width = screenWidth;
		mainMenu.setLayoutParams(lp2);
		mainMenu.invalidate();
		leftMenu.invalidate();

		ValueAnimator va = ValueAnimator.ofInt(lp.leftMargin, -menuWidth);
		int mDuration = 300;
		va.setDuration(mDuration);
		va.setInterpolator(new AccelerateDecelerateInterpolator());
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Integer value = (Integer) animation.getAnimatedValue();
				lp2.setMargins(menuWidth + value, 0, 0, 0);
				mainMenu.setLayoutParams(lp2);
				lp.setMargins(value, 0, 0, 0);
				leftMenu.setLayoutParams(lp);
				mainMenu.invalidate();
				leftMenu.invalidate();
			}
		});
		// Hiding the backdrop at the start stops its click handler from firing again mid-slide.
		va.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				findViewById(R.id.leftMenuBack).setVisibility(View.GONE);
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				leftMenu.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		va.start();
	}

	NavigationMenu getNavigationMenu() {
		return (NavigationMenu) getSupportFragmentManager().findFragmentById(R.id.navigationMenuFragment);
	}

	/**
	 * Marks the betslip for a refresh. Tablet closes dialogs and the account screen; phone drops
	 * the account stack and returns home.
	 */
	@Override
	public void onLogoutSucces() {
		getBetslipManager().setNeedToUpdate(true);
		if (Constants.TABLET) {
			hideDialogStack();
			closeAccount();
		} else {
			stackManager.clearStack(StackManager.ACCOUNT);
			if (stackManager.current != 0)
				onHomeButton();
		}
	}

	void hideDialogStack() {
		if (Constants.TABLET)
			dialogStackManager.hide();
	}

	@Override
	public void onAccountDeposit() {
		if (!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onAccountDeposit();
			}
		}))
			return;

		onAccountDeposit(null);
	}

	/**
	 * Tablet clears the deposit dialog stack, so only one deposit screen exists; phone adds it to
	 * the account stack. b may be null, which gives the fragment no arguments.
	 */
	public void onAccountDeposit(Bundle b) {
		showContent();
		Fragment f = new Deposit();
		f.setArguments(b);
		if (Constants.TABLET) {
			dialogStackManager.clearStack(DialogsStackManager.Dialog.DEPOSIT);
			dialogStackManager.add(DialogsStackManager.Dialog.DEPOSIT, f, "Deposit");
		} else {
			addToAccount("Account.Deposit", f);
		}
	}

	/**
	 * On tablet the left column slides in as well, beside the account screen.
	 */
	public void addToAccount(String tag, Fragment f) {
		if (Constants.TABLET)
			showLeftMenuTablet();
		stackManager.add(StackManager.ACCOUNT, f, tag);
	}

	/**
	 * The user name and password travel as fragment arguments to a web view that loads the server
	 * URL + "/danid".
	 */
	public void openDanIdWebView(String user, String password) {
		showContent();
		Bundle b = new Bundle();
		b.putString("url", api.getServerUrl() + "/danid");
		b.putString("user", user);
		b.putString("password", password);
		DanIdWebView f = new DanIdWebView();
		f.setArguments(b);
		addToAccount("Account.Deposit", f);
	}

	@Override
	public void onAccountBonus() {
		if (!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onAccountBonus();
			}
		}))
			return;

		hideDialogStack();
		showContent();
		addToAccount("Account.Bonus", new Bonus());
	}

	@Override
	public void onAccountTransactions() {
		if (!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onAccountTransactions();
			}
		}))
			return;

		hideDialogStack();
		showContent();
		addToAccount("Account.Transactions", new Transactions());
	}

	@Override
	public void onAccountWithdrawal() {
		if (!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onAccountWithdrawal();
			}
		}))
			return;

		hideDialogStack();
		showContent();
		if (Constants.USE_OLD_WITHDRAWAL)
			addToAccount("Account.Withdrawal", new Withdrawal());
		else
			addToAccount("Account.Withdrawal", new WithdrawalNew());
	}

	@Override
	public void onAccountBettingHistory() {
		if (!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onAccountBettingHistory();
			}
		}))
			return;

		hideDialogStack();
		showContent();
		addToAccount("Account.BettingHistory", new BettingHistory());
	}

	/**
	 * Called from the account menu, it keeps the tablet menu open while visible, and on phone does
	 * nothing when AccountMain is already on top. Otherwise the dialogs close and a profile screen
	 * is added.
	 */
	public void onAccountProfile(boolean fromAccountMenu) {
		if (!fromAccountMenu || !accountMenuVisible())
			hideDialogStack();
		showContent();
		if (!Constants.TABLET && fromAccountMenu) {
			Fragment top = stackManager.getTop();
			if (top != null && "AccountMain".equals(top.getTag()))
				return;
		}
		addToAccount("Account.Profile", new ProfileNew());
	}

	@Override
	public void onAccountProfile() {
		onAccountProfile(false);
	}

	@Override
	public void onAccountCloseMenu() {
		hideDialogStack();
	}

	public RalnoRelAPI getApi() {
		return api;
	}

	/**
	 * Steps beyond stepCount are ignored. Tablet: with registration showing, the next step and an
	 * undo node are added. Otherwise the left column goes back to its home menu and registration
	 * opens; if the main stack is then empty, a node that cancels the registration on undo is
	 * pushed. Phone adds to the account stack, or replaces it when it isn't visible.
	 */
	@Override
	public void onRegister(JSONObject data, int step, int stepCount) {
		if (step <= stepCount) {
			getTracking().onRegistrationStep(step);
			Bundle b = new Bundle();
			Fragment f = new Register();
			f.setArguments(b);
			if (Constants.TABLET) {
				dialogStackManager.hide();
				if (stackManager.isVisible(StackManager.REGISTER)) {
					stackManager.add(StackManager.REGISTER, f, "Register");
					mainStack.push(new MainStack.NodeMainStack(stackManager));
				} else {
					mainStack.clear();
					showLeftMenuTablet();
					if (!leftStackManager.isVisible(LeftStackManager.HOME))
						leftStackManager.addAndClear(LeftStackManager.HOME, new LeftMenuFragment(), "Left");
					if (stackManager.isVisible(StackManager.HOME))
						stackManager.add(StackManager.REGISTER, f, "Register");
					else
						stackManager.addAndClear(StackManager.REGISTER, f, "Register");
					// An empty stack means registration is the root screen, so backing out must
					// also cancel the registration on the server.
					if (stackManager.size() == 0)
						mainStack.push(new MainStack.NodeMainStackCancelRegistration(stackManager, getApi()));
					else
						mainStack.push(new MainStack.NodeMainStack(stackManager));
				}
			} else if (stackManager.isVisible(StackManager.ACCOUNT)) {
				stackManager.add(StackManager.ACCOUNT, f, "Account.Register");
			} else {
				stackManager.addAndClear(StackManager.ACCOUNT, f, "Account.Register");
			}
		}
	}

	protected void closeTabletRegistration() {
		if (stackManager.isVisible(StackManager.REGISTER)) {
			getApi().cancelRegistration(null);
			stackManager.clearStack(StackManager.REGISTER);
			stackManager.back();
			mainStack.clear();
		}
	}

	/**
	 * Listeners get the new data string first; the intent then replaces the current one, and
	 * clearing intentHandled makes the next onResume read its link.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		getWeakEventsManager().FireEvent(intent.getDataString());
		setIntent(intent);
		intentHandled = false;
		super.onNewIntent(intent);
	}

	/**
	 * Posts a tag-keyed notification with id 1 on the "notifications" channel. Tapping it reopens
	 * Main with EXTRA_LINK_PROPERTY, which startLinkLaunch parses.
	 */
	private void sendNotification(String title, String text, String tag, String link) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, Main.class);
		intent.putExtra("EXTRA_LINK_PROPERTY", link);
		// The request code comes from the current time, so notifications with different links get
		// distinct PendingIntents and don't reuse each other's extras.
		PendingIntent pi = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
				intent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setAutoCancel(true)
				.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setContentText(text);
		builder.setChannelId("notifications");
		builder.setContentIntent(pi);
		nm.notify(tag, 1, builder.build());
	}

    /**
     * A data URI on the app's custom scheme with host "open" becomes a link object with one string
     * field per query parameter. Example: ?type=event&id=5 gives {"type":"event","id":"5"}.
     * Otherwise EXTRA_LINK_PROPERTY is parsed as JSON. openLink is then posted to the UI thread
     * with whatever link is pending.
     */
    void startLinkLaunch(Intent intent) {
        if (intent == null) {
            return;
        }

        String extraLink = intent.getStringExtra("EXTRA_LINK_PROPERTY");
        Uri uri = intent.getData();
        if (uri != null && "tonybetapp".equalsIgnoreCase(uri.getScheme()) && "open".equalsIgnoreCase(uri.getHost())) {
            JSONObject jsonObject = new JSONObject();
            Set<String> names = uri.getQueryParameterNames();
            for (String name : names) {
                try {
                    jsonObject.put(name, uri.getQueryParameter(name));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.v("Main", "params " + jsonObject);

            setLink(jsonObject);

        } else if (extraLink != null && !extraLink.isEmpty()) {
            try {
                JSONTokener jsonTokener = new JSONTokener(extraLink);
                setLink(new JSONObject(jsonTokener));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Posted, not called directly, so the link opens after the current lifecycle callback
        // finishes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openLink(link);
            }
        });
    }

    /**
     * Any new link clears startedLinkLaunch, so setDisableEvents may try it again.
     */
    void setLink(JSONObject link) {
        this.link = link;
        startedLinkLaunch = false;
    }

    private boolean needLogin(String val) {
        return needLogin.contains(val);
    }

    /**
     * Acts only while active, with input enabled, a link present and the startup tasks done;
     * otherwise the link stays in the field for setDisableEvents or onResume. A logged-out user
     * asking for a login-gated type (from needLogin or "login": true) gets the link kept and is
     * sent to login, and onLoginSuccess reopens it. Handled links are cleared with setLink(null).
     */
    public void openLink(final JSONObject link) {
        if (active && !disableEvents && link != null && apiStarted()) {
            String type = link.optString("type", "");
            // The "login" flag lets any link type demand a login.
            if (needLogin(type) || link.optBoolean("login")) {
                if (!getApi().getUser().isLoggedIn()) {
                    setLink(link);
                    needToLogin();
                    startedLinkLaunch = true;
                    return;
                }
            }
            // A "login" link opens the account screen only when needed, and is then dropped.
            if (type.equals("login")) {
                if (!getApi().isLoggedIn()) {
                    onAccountButton();
                }
                setLink(null);
                return;
            }
            // Example: {"type":"pre-match","sport_id":3} opens the sportsbook at sport 3; adding
            // country_id opens it at that country as well.
            switch (type) {
                case "pre-match":
                    if (link.has("sport_id")) {
                        if (link.has("country_id")) {
                            onSportsbookButton(link.optInt("sport_id"), link.optInt("country_id"));
                        } else {
                            onSportsbookButton(link.optInt("sport_id"));
                        }
                    } else {
                        onSportsbookButton();
                    }
                    setLink(null);
                    return;
                case "tournament": {
                    // Only pre-match tournaments open here; a live one just has its link cleared.
                    if (!link.optBoolean("live", false)) {
                        TournamentPath tp = new TournamentPath();
                        tp.setPlaceholder(true);
                        tp.setSportId(link.optInt("sport_id", -1));
                        tp.setTournamentId(link.optInt("tournament_id", -1));
                        tp.setFilerId(link.optInt("country_id", -1));
                        onTournamnetFromLink(tp, null);
                    }
                    setLink(null);
                    return;
                }
                case "withdraw":
                    onAccountWithdrawal();
                    setLink(null);
                    return;
                case "profile":
                    onAccountProfile(true);
                    setLink(null);
                    return;
                case "bets":
                    onAccountBettingHistory();
                    setLink(null);
                    return;
                case "transactions":
                    onAccountTransactions();
                    setLink(null);
                    return;
                case "promotions":
                    if (link.optString("link", null) != null) {
                        onPromotionsButton(link.optString("link"), 1, link.optBoolean("clear", false));
                    } else {
                        onPromotionsButton();
                    }
                    setLink(null);
                    return;
                default:
                    // Tablet sends the remaining types to openLinkTablet and marks the link as
                    // started, so setDisableEvents doesn't repeat it.
                    if (Constants.TABLET) {
                        openLinkTablet(link);
                        startedLinkLaunch = true;
                        return;
                    }
                    try {
                        switch (type) {
                            case "casino":
                                // Needs both a login and an enabled casino menu; otherwise the
                                // link is kept and login opens.
                                if (api.isLoggedIn() && getApi().getMenuState().showCasino) {
                                    String game = link.optString("game", "");
                                    if (!game.isEmpty()) {
                                        onOpenCasinoGameWithUser(game);
                                    } else {
                                        onCasinoButton();
                                    }
                                    setLink(null);
                                } else {
                                    this.link = link;
                                    needToLogin();
                                }
                                break;
                            case "event":
                                EventBundle b = new EventBundle();
                                // "live" arrives as a string when the link comes from URI
                                // parameters; "yes" or "true" in any case means live.
                                if (link.opt("live") instanceof String) {
                                    b.live = link.optString("live").equalsIgnoreCase("yes") || link.optString("live").equalsIgnoreCase("true");
                                } else {
                                    b.live = link.optBoolean("live", false);
                                }
                                b.eventId = link.getString("id");
                                onOpenEvent(b);
                                setLink(null);
                                break;
                            case "betgamestv":
                                setLink(null);
                                onLiveGamesButton();
                                break;
                            case "live":
                                setLink(null);
                                onLiveBettingButton(link.optInt("sport_id", 0));
                                break;
                            case "deposit":
                                if (api.isLoggedIn()) {
                                    setLink(null);
                                    showContent();

                                    Bundle bundle = new Bundle();
                                    bundle.putString("bonus", link.optString("bonus"));

                                    if (link.has("deposit")) {
                                        bundle.putString("deposit", link.optString("deposit"));
                                    }

                                    // A Deposit screen already on top is updated in place instead
                                    // of being stacked again.
                                    BaseFragment top = (BaseFragment) stackManager.getTop();
                                    if (top != null && top instanceof Deposit) {
                                        top.updateFromArguments(bundle);
                                    } else {
                                        Fragment fragment = new Deposit();
                                        fragment.setArguments(bundle);

                                        stackManager.add(StackManager.ACCOUNT, fragment, "Deposit");
                                    }
                                } else {
                                    this.link = link;
                                    needToLogin();
                                }
                                break;
                            case "bonus":
                                if (api.isLoggedIn()) {
                                    setLink(null);
                                    showContent();

                                    Bundle bundle = new Bundle();
                                    bundle.putString("bonus", link.optString("bonus"));

                                    BaseFragment top = (BaseFragment) stackManager.getTop();
                                    if (top != null && top instanceof Bonus) {
                                        top.updateFromArguments(bundle);
                                    } else {
                                        Fragment fragment = new Bonus();
                                        fragment.setArguments(bundle);

                                        stackManager.add(StackManager.ACCOUNT, fragment, "Bonus");
                                    }
                                } else {
                                    this.link = link;
                                    needToLogin();
                                }
                                break;
                            case "link": {
                                String tmp = link.getString("link");
                                if (!tmp.isEmpty()) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tmp)));
                                }
                                setLink(null);
                                break;
                            }
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startedLinkLaunch = true;
                    return;
            }
        } else {
            Log.v("Main", "openLink skip");
        }
    }

    /**
     * Tablet handling for the types that need different screens there. Casino opens here when the
     * user is logged in or the casino menu is enabled; unknown types are left alone.
     */
    public void openLinkTablet(JSONObject link) {
        try {
            String type = link.optString("type", "");
            switch (type) {
                case "event":
                    EventBundle b = new EventBundle();
                    if (link.opt("live") instanceof String) {
                        b.live = link.optString("live").equalsIgnoreCase("yes") || link.optString("live").equalsIgnoreCase("true");
                    } else {
                        b.live = link.optBoolean("live", false);
                    }
                    b.eventId = link.getString("id");
                    onOpenEvent(b);
                    setLink(null);
                    return;
                case "live":
                    setLink(null);
                    onLiveBettingButton(link.optInt("sport_id", 0));
                    return;
                case "betgamestv":
                    setLink(null);
                    onLiveGamesButton();
                    return;
                case "deposit":
                    setLink(null);
                    Bundle bundle = new Bundle();
                    bundle.putString("bonus", link.optString("bonus"));
                    if (link.has("deposit")) {
                        bundle.putString("deposit", link.optString("deposit"));
                    }
                    onAccountDeposit(bundle);
                    return;
                case "bonus":
                    setLink(null);
                    showContent();

                    bundle = new Bundle();
                    bundle.putString("bonus", link.optString("bonus"));
                    hideDialogStack();
                    showContent();

                    Fragment fragment = new Bonus();
                    fragment.setArguments(bundle);

                    addToAccount("Account.Bonus", fragment);

                    return;
                case "link": {
                    String tmp = link.getString("link");
                    if (!tmp.isEmpty()) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tmp)));
                    }
                    setLink(null);
                    return;
                }
                case "casino":
                    // A casino link opens here when either condition holds, so with the casino
                    // menu enabled a logged-out user still reaches onCasinoButton.
                    if (api.isLoggedIn() || getApi().getMenuState().showCasino) {
                        setLink(null);
                        String game = link.optString("game", "");
                        if (!game.isEmpty()) {
                            onOpenCasinoGameWithUser(game);
                        } else {
                            onCasinoButton();
                        }
                    } else {
                        this.link = link;
                        needToLogin();
                    }
                    return;
                default:

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRegisterBack() {
        onBackPressed();
    }

    /**
     * Goes home on success and on failure. A redirect in the refreshed profile is kept, so the
     * next guarded action first resolves it.
     */
    @Override
    public void onRegisterComplete() {
        showProgressBar();
        getApi().getProfile(new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                onHomeButton();
                if(!handleRedirect(response.object)){
                    if(response.object != null){
                        handleRedirect(response.object.optJSONObject("user"));
                    }
                }
                hideProgressBar();
            }

            @Override
            public void onError(Response response) {
                onHomeButton();
                hideProgressBar();
            }
        });


    }

	/**
	 * Saves the sportsbook arguments in lastState for gotoDepthSport. On tablet, when a tournament
	 * fragment already exists, the new one is added with the extra false argument and no undo
	 * node; otherwise an undo node is pushed before it is added.
	 */
	@Override
	public void onTournamnet(TournamentPath path, Bundle sportsbookFragmentArgs) {
		Bundle argsTournament = new Bundle();
		path.save(argsTournament);
        lastState.putBundle(SportsbookFragment.LOG_TAG, sportsbookFragmentArgs);
		if(Constants.TABLET){
			showLeftMenuTablet();
			if(getSupportFragmentManager().findFragmentByTag("SportsbookTournament") != null){
				Fragment sportsbook = new SportsbookTournament();
				sportsbook.setArguments(argsTournament);
				stackManager.add(StackManager.SPORT, sportsbook, "SportsbookTournament", false);
			}else{
				mainStack.push(new MainStack.NodeMainStack(stackManager));
				Fragment sportsbook = new SportsbookTournament();
				sportsbook.setArguments(argsTournament);
				stackManager.add(StackManager.SPORT, sportsbook, "SportsbookTournament");
			}
		}else{
			Fragment sportsbook = new SportsbookTournament();
			sportsbook.setArguments(argsTournament);
			stackManager.add(StackManager.SPORT, sportsbook, "SportsbookTournament");
		}
	}

    /**
     * A link has no earlier screen, so the stacks start over. On tablet the left column gets a
     * sportsbook set to the sport, country and tournament, and the main area the tournament; on
     * phone the tournament replaces the SPORT stack.
     */
    public void onTournamnetFromLink(TournamentPath path, Bundle sportsbookFragmentArgs) {
        Bundle argsTournament = new Bundle();
        path.save(argsTournament);
        lastState.putBundle(SportsbookFragment.LOG_TAG, sportsbookFragmentArgs);
        if(Constants.TABLET){
            showLeftMenuTablet();
            mainStack.clear();
            mainStack.push(new MainStack.NodeLeftAndMainStack(leftStackManager, stackManager));

            Bundle bundle = new Bundle();
            bundle.putInt("SPORT_PARAM", path.getSportId());
            bundle.putInt("PARAM_ID_COUNTRY", path.getFilerId());
            bundle.putInt("PARAM_ID_TOURNAMNET", path.getTournamentId());

            SportsbookFragment sportsbookFragment = new SportsbookFragment();
            sportsbookFragment.setArguments(bundle);
            leftStackManager.addAndClear(LeftStackManager.SPORT, sportsbookFragment, "Sportsbook");

            Fragment sportsbook = new SportsbookTournament();
            sportsbook.setArguments(argsTournament);
            stackManager.addAndClear(StackManager.SPORT, sportsbook, "SportsbookTournament");
        } else {
            showContent();
            Fragment sportsbook = new SportsbookTournament();
            sportsbook.setArguments(argsTournament);
            stackManager.addAndClear(StackManager.SPORT, sportsbook, "SportsbookTournament");
        }
    }

    /**
     * Skips only when title and message are both empty.
     */
    public void showMessage(String title, String message){
        if(message.length() == 0 && title.length() == 0){
            return;
        }
        DialogFactory.showMessage(this, getFontManager(), title, message, getLanguageManager().getTranslations().get(getString(R.string.ok)));
    }

    public void showMessage(String message) {
    	if(message.length() == 0){
    		return;
    	}
        DialogFactory.showMessage(this, getFontManager(), "", message, getLanguageManager().getTranslations().get(getString(R.string.ok)));
    }


    @Override
    public void onCreateAccountFromRestorePassword() {
        onCreateAccount();
    }

    /**
     * The result goes through the normal fragment handling and then to PermissionUtil, which
     * serves the storage request among others.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Tablet shows the web deposit in the deposit dialog. Phone keeps it in the account stack when
     * that stack is current, and uses the deposit stack otherwise.
     */
    @Override
    public void onDepositInsideWebView(String url, JSONObject params) {
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        if(params != null){
            arguments.putString("params", params.toString());
        }
        WebDeposit webDeposit = new WebDeposit();
        webDeposit.setArguments(arguments);
        if(Constants.TABLET){
            dialogStackManager.add(DialogsStackManager.Dialog.DEPOSIT, webDeposit, "WebDeposit");
        }else{
            if(stackManager.getCurrent() == StackManager.ACCOUNT){
                stackManager.add(StackManager.ACCOUNT, webDeposit, "Account.DepositWebView");
            }else{
                stackManager.add(StackManager.DEPOSIT, webDeposit, "Account.DepositWebView");
            }
        }
    }

    @Override
    public void onCloseDepositInsideDialog() {
        dialogStackManager.hide();
        dialogStackManager.clearAllStacks();
    }

    /**
     * Shown as a DialogFragment above everything instead of through a stack manager.
     */
    @Override
    public void onDepositInfo(String url, String data) {
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        arguments.putString("data", data);
        WebViewDialog webDialog = new WebViewDialog();
        webDialog.setArguments(arguments);
        webDialog.setShowsDialog(true);
        webDialog.show(this.getSupportFragmentManager(), "WebViewDialog");
    }

    @Override
    public void onDepositWebView(String url, JSONObject params, String info) {
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        if(params != null){
            arguments.putString("params", params.toString());
        }
        if(info != null){
            arguments.putString("type", info);
        }
        WebDeposit webDeposit = new WebDeposit();
        webDeposit.setArguments(arguments);
        if(Constants.TABLET){
            dialogStackManager.add(DialogsStackManager.Dialog.DEPOSIT, webDeposit, "WebDeposit");
        }else{
            if(stackManager.getCurrent() == StackManager.ACCOUNT){
                stackManager.add(StackManager.ACCOUNT, webDeposit, "Account.DepositWebView");
            }else{
                stackManager.add(StackManager.DEPOSIT, webDeposit, "Account.DepositWebView");
            }
        }

    }

    @Override
    public void onDepositInside(JSONObject json) {
        Bundle arguments = new Bundle();
        arguments.putString("json", json.toString());
        Fragment deposit = new DepositInside();
        deposit.setArguments(arguments);
        if(Constants.TABLET){
            dialogStackManager.add(DialogsStackManager.Dialog.DEPOSIT, deposit, "DepositInside");
        }else{
            if(stackManager.getCurrent() == StackManager.ACCOUNT){
                stackManager.add(StackManager.ACCOUNT, deposit, "Account.DepositWebView");
            }else{
                stackManager.add(StackManager.DEPOSIT, deposit, "Account.DepositWebView");
            }
        }
    }

    @Override
    public void onCloseDepositDialog() {
        dialogStackManager.hide();
        dialogStackManager.clearAllStacks();
    }

    /**
     * The event is tagged with the LIVE stack. On tablet it goes into the current stack unless
     * that stack is home, in which case LIVE is used, and the left column slides out with an undo
     * node to bring it back.
     */
    @Override
    public void onOpenLiveEvent(EventBundle bundle) {
        Bundle args = new Bundle();
        bundle.save(args);

        Fragment sportsbook = new SportsBookEvent();
        args.putInt(StackManager.STACK_TAG, StackManager.LIVE);
        sportsbook.setArguments(args);
        if(Constants.TABLET){
            mainStack.push(new MainStack.Node() {
                @Override
                public void undo() {
                    showLeftMenuTablet();
                    stackManager.back();
                }
            });
            hideLeftMenuTablet();
            stackManager.add(stackManager.getCurrentIfNotHome(StackManager.LIVE), sportsbook, "SportsBookEvent");
        } else {
            stackManager.add(StackManager.LIVE, sportsbook, "SportsBookEvent");
        }
    }

    /**
     * Slides the left column out only if it is marked open.
     */
    public void hideLeftMenuTablet() {
        if (m_leftMenuState == LeftMenuState.OPEN) {
            View leftMenu = findViewById(R.id.leftMenu);
            animationUtils.moveOutToLeft(leftMenu);
            m_leftMenuState = LeftMenuState.CLOSE;
        }

    }


    @Override
    public void onOpenLiveBettingRightArrow() {
        tracking.onLive();
        mainStack.clear();
        mainStack.push(new MainStack.NodeLeftAndMainStack(leftStackManager, stackManager));

        leftStackManager.addAndClear(LeftStackManager.LIVE, new LiveBettingMenu(), "LiveBettingMenu");
        addLiveBettingMenuSimple(new Bundle());
    }

    void addLiveBettingMenuSimple(Bundle args) {
        BaseFragment liveBettingMenuSimple = new LiveBettingMenuSimple();
        liveBettingMenuSimple.setArguments(args);
        stackManager.addShowType(args, StackManager.SHOW_FULL_NO_PADDING);
        stackManager.addAndClear(StackManager.LIVE, liveBettingMenuSimple, "LiveBettingMenuSimple");
    }

    public void onOpenCasino() {
        if(Constants.TABLET){
            mainStack.clear();
            mainStack.push(new MainStack.NodeLeftAndMainStack(leftStackManager, stackManager));


            leftStackManager.addAndClear(LeftStackManager.CASINO, new CasinoMenu(), "CasinoMenu");

            Bundle b = new Bundle();
            stackManager.addShowType(b, StackManager.SHOW_FULL_NO_PADDING);
            BaseFragment gamesFragment = new CasinoGames();
            gamesFragment.setArguments(b);
            stackManager.addAndClear(StackManager.CASINO, gamesFragment, "CasinoGames");
        }else{
            showContent();
            stackManager.addAndClear(StackManager.CASINO, new CasinoGames(), "CasinoGames");
            updateOptionsMenuFromStack();
        }
    }

    public void onOpenEvent(EventBundle bundle) {
        onOpenEvent(bundle, null);
    }

    /**
     * A tournament path, when given, is nested in the arguments under TournamentPath's simple
     * class name, so the event screen can return to that tournament.
     */
    @Override
    public void onOpenEvent(EventBundle bundle, TournamentPath path) {
        Bundle args = new Bundle();
        bundle.save(args);

        if(path != null){
            Bundle loadArgs = new Bundle();
            path.save(loadArgs);
            args.putBundle(TournamentPath.class.getSimpleName(), loadArgs);
        }

        Fragment sportsbook = new SportsBookEvent();
        sportsbook.setArguments(args);
        if(Constants.TABLET){
            mainStack.push(new MainStack.Node() {
                @Override
                public void undo() {
                    showLeftMenuTablet();
                    stackManager.back();
                }
            });
            hideLeftMenuTablet();
            stackManager.add(StackManager.SPORT, sportsbook, "SportsBookEvent");
        }else{
            stackManager.add(StackManager.SPORT, sportsbook, "SportsBookEvent");
        }
    }

	/**
	 * Closes search first. On tablet it makes sure the left column shows its home menu, hides the
	 * column and pushes an undo node that brings it back.
	 */
	@Override
	public void onSearchOpenEvent(EventBundle eb) {
        hideSearch();
        Bundle args = new Bundle();
        eb.save(args);

        Fragment fragment = new SportsBookEvent();
        fragment.setArguments(args);

        if (Constants.TABLET) {
            mainStack.push(new MainStack.Node() {
                @Override
                public void undo() {
                    showLeftMenuTablet();
                    stackManager.back();
                }
            });

            View leftMenuView = findViewById(R.id.leftMenu);
            if (!leftStackManager.isVisible(LeftStackManager.HOME)){
                leftStackManager.addAndClear(LeftStackManager.HOME, new LeftMenuFragment(), "LeftMenuFragment");
            }

            hideLeftMenuTablet();

            //open sportsbook and events
            if (eb.live) {
                stackManager.addAndClear(StackManager.SPORT, fragment, "SportsBookEvent");
            } else {
                stackManager.addAndClear(StackManager.LIVE, fragment, "SportsBookEvent");
            }

        } else {
            if (eb.live) {
                stackManager.add(StackManager.SPORT, fragment, "SportsBookEvent");
            } else {
                stackManager.add(StackManager.LIVE, fragment, "SportsBookEvent");
            }
            updateOptionsMenuFromStack();
        }
	}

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

            if (!leftStackManager.isVisible(LeftStackManager.HOME)) {
                leftStackManager.addAndClear(LeftStackManager.HOME, new LeftMenuFragment(), "LeftMenuFragment");
            }

            hideLeftMenuTablet();
            stackManager.add(StackManager.LIVE, eventFragment, "SportsBookEvent");
        } else {
            stackManager.add(StackManager.LIVE, eventFragment, "SportsBookEvent");
        }
    }

    /**
     * On tablet the search text field sits in the navigation bar, so that EditText is connected to
     * the fragment.
     */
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

    /**
     * Phone slides the panel down by the display height and updates the options menu; tablet
     * closes the search dialog.
     */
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

    /**
     * The search type follows the current section: live casino, casino or general. On phone the
     * fragment is replaced only when it is absent or of another class, so an open search of the
     * same type is reused.
     */
    void showSearch() {
        Search search;
        if (stackManager.getCurrent() == StackManager.CASINO_LIVE) {
            search = new SearchLiveCasino();
        } else if (stackManager.getCurrent() == StackManager.CASINO) {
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

            // The wrapper consumes touches, so nothing beneath it reacts while the search panel
            // covers it.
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

    /**
     * At most one internet-error dialog shows at a time; the flag clears when OK is tapped.
     * Nothing shows while the activity is inactive.
     */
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

    /**
     * The text of the resource string serves as the key into the current translations.
     */
    String getTranslated(int key) {

        return getLanguageManager().getTranslations().get(getString(key));
    }

    /**
     * LT builds skip this message.
     */
    public void showNeedToLoggin() {
        if (BuildConfig.type!=AppType.LT) {
            String title = getTranslated(R.string.error);
            String message = getTranslated(R.string.you_are_not_logged_in_message);
            String ok = getTranslated(R.string.ok);
            DialogFactory
                    .showMessage(this, getFontManager(), title, message, ok);
        }
    }

    /**
     * Same as openAccountForLogin, with the not-logged-in message shown first.
     */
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

        stackManager.addShowType(bundle, StackManager.SHOW_FULL_NO_PADDING);
        stackManager.add(StackManager.LIVE, fragment, "LiveBettingMenuSimple", false);
    }

    /**
     * The "frame" field overrides "html" as page data. When a url exists it is passed as both URL
     * and base. The whole reply goes along as REALITY_CHECK_JSON. With neither url nor data, only
     * the spinner is hidden.
     */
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

                            bundle.putString("REALITY_CHECK_JSON", object.toString());

                            intent.putExtras(bundle);


                            startActivityForResult(intent, GameActivityRquestCode);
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

    /**
     * On API 19 and below with the update feature on, a forced update check runs instead of the
     * game. Logged-out users are sent to login. A given url is fetched directly; otherwise the
     * game is fetched by its id.
     */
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

    /**
     * Saves the session on every change. On login it restarts the 25-second user status poll and,
     * if the casino isn't enabled for the user while a casino screen shows, leaves it. On logout
     * it stops the poll, reports to tracking and leaves account screens. Both cases then
     * re-initialise the betslip.
     */
    @Override
    public void onUserLoginChange(User user) {

        if (api != null) {
            api.saveSession(getSharedPreferences());
        }
        if (user.isLoggedIn()) {
            // Closing and then recreating the timer keeps a single poll running after repeated
            // logins.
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
                if ((stackManager != null && stackManager.getCurrent() == StackManager.CASINO)
                        || (leftStackManager != null && leftStackManager.isVisible(LeftStackManager.CASINO))) {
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
                // Leaves the account screens; the login screen stays, and any other section has
                // its stacks cleared.
                if (stackManager.getCurrent() == StackManager.ACCOUNT) {
                    stackManager.clearStack(StackManager.ACCOUNT);
                    if (stackManager.getCurrent() != StackManager.HOME) {
                        onHomeButton();
                    }
                } else if (stackManager.getCurrent() != StackManager.ACCOUNT_LOGIN) {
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

    /**
     * Stores a "live" link and posts openLink, which reads the field when it runs.
     */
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

    /**
     * Keeps object.redirect as the pending redirect and also as the link, and returns whether one
     * was found; null input returns false.
     */
    public boolean handleRedirect(JSONObject object) {
        if (object == null) return false;
        loginRedirect = object.optJSONObject("redirect");
        if (loginRedirect != null) {
            setLink(loginRedirect);
            return true;
        }
        return false;
    }

    /**
     * Returns true when no redirect is pending, or when the pending one has no "block" URL, which
     * clears it. Otherwise it fetches the block URL and returns false, so the caller stops. On
     * reply the redirect is cleared and looked for again in the body or under "user"; if none is
     * left, the listener replays the action. Example: {"block":"/x"} fetches /x, and a reply
     * without a redirect replays the button press.
     */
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

        // A failed request leaves loginRedirect set, so the next guarded action fetches the block
        // URL again.
        api.get(url, null, new RalnoRelAPI.ResponseJsonListener() {

            @Override
            public void onResponse(JSONObject data) {
                loginRedirect = null;

                if (!handleRedirect(data)) {
                    handleRedirect(data.optJSONObject("user"));
                }

                // A reply that carries a new redirect holds the listener back, and the next
                // guarded action fetches that one.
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

    /**
     * URLs ending in .json are fetched, and their "text" field is shown as HTML data; other URLs
     * load directly. Both go into the LIVE_GAMES stack, and on tablet an undo node steps back.
     */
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

                            stackManager.addShowType(b, StackManager.SHOW_FULL_NO_PADDING);
                            f.setArguments(b);
                            stackManager.add(StackManager.LIVE_GAMES, f, "LiveGames");

                        } else {
                            showContent();
                            f.setArguments(b);
                            stackManager.add(StackManager.LIVE_GAMES, f, "LiveGames");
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

                    stackManager.addShowType(b, StackManager.SHOW_FULL_NO_PADDING);
                    f.setArguments(b);
                    stackManager.add(StackManager.LIVE_GAMES, f, "LiveGames");

                } else {
                    showContent();
                    f.setArguments(b);
                    stackManager.add(StackManager.LIVE_GAMES, f, "LiveGames");
                    updateOptionsMenuFromStack();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Ignored for a logged-out user.
     */
    public void openTransactions() {
        if (api.isLoggedIn()) {
            onAccountTransactions();
        }
    }

    /**
     * From API 26 notifications need a channel; this one is "download", with a vibration pattern
     * of a single zero-length entry.
     */
    void createNotificationChannel(NotificationManager notificationManager, NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("download",
                    "download", NotificationManager.IMPORTANCE_DEFAULT);

            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0});
            builder.setChannelId("download");
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The channel setup is shared with the messaging service.
     */
    void CreateNotificationChannel() {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        MyFirebaseMessagingService.createNotificationChannel(notificationManager);
    }

    /**
     * Replaces the progress notification under the same id with a finished one, and skips it after
     * onDestroy.
     */
    void hideDownloadIndicator() {
        int notificationId = DownloadNotification;
        if (running) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentText("Download complete");
            builder.setProgress(0, 0, false);
            builder.setAutoCancel(true);
            createNotificationChannel(notificationManager, builder);
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * setProgress(0, 0, true) shows an indeterminate bar while the package downloads.
     */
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
            createNotificationChannel(notificationManager, builder);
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

    /**
     * Walks every installed application and compares package names.
     */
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

    /**
     * LT builds ask once, remembered in ASKED_DELETE_OU_PREFERENCE, whether to uninstall the other
     * package. Then, when oldPackage is not the LT package id and is installed, the system
     * uninstall screen opens, and its result returns to onActivityResult under
     * DeleteOldAppRquestCode.
     */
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
                                    startActivityForResult(uninstallIntent, DeleteOldAppRquestCode);
                                }
                            }, getTranslated(R.string.cancel), null);
                }
            }
        }
        // The uninstall request is skipped when oldPackage holds the LT package id.
        if (!"com.ralnorel.betapp.lt".equals(oldPackage)) {
            if (isPackageExisted(oldPackage)) {
                Uri packageUri = Uri.parse("package:" + oldPackage);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                startActivityForResult(uninstallIntent, DeleteOldAppRquestCode);
            }
        }
    }

    void buldStartQuaue() {
    }

    /**
     * Consumes every touch, so the search panel wrapper never passes touches to the views
     * underneath.
     */
    private class StopToches implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            return true;
        }
    }

}
