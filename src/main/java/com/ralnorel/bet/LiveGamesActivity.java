/*
 * Activity that shows live games in a WebView, with a server-driven menu and a jackpot panel above
 * it. onResume calls update(), which fetches the live-games data, loads its "frame" HTML into the
 * WebView, passes the "jackpot" object to updateJackpot(JSONObject) and rebuilds the menu.
 * updateJackpot fills the panel and starts a 30-second PeriodicTimerSimple whose ticks fetch the
 * jackpot again through updateJackpot(). onPause closes that timer, so the next resume starts a
 * new one. The urls map and currentItemUrl are filled while building the menu and read by the
 * WebViewClient, so navigation inside the page moves the highlighted menu entry.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as a User.Listener in onCreate and removed in onDestroy, so a login change re-runs
 * update() while the activity exists.
 */
public class LiveGamesActivity extends Activity implements User.Listener {
    /**
     * Line thickness passed to every WhiteLineBottom built by the createFillLineBottom overloads.
     */
    static final float lineSize = 0;
    private static final String LOG_TAG = LiveGamesActivity.class.getSimpleName();
    /**
     * Static, so the collapsed state of the jackpot panel outlives this activity instance and is
     * reapplied by the next onCreate in the same process.
     */
    private static boolean jackpot_open = true;
    private RalnoRelAPI api;
    private Listener listener;

    /**
     * Animated number displays for the monthly and instant jackpot amounts; they persist across
     * refreshes, so each refresh animates from the previous value.
     */
    ShowInterpolatedNumber month = new ShowInterpolatedNumber(), instant = new ShowInterpolatedNumber();
    public FontManager fontManager;
    public Translations translations;

    Application getMyApplication() {
        return ((Application)getApplication());
    }

    /**
     * Receives the info link when the jackpot rules or winners row is clicked; the calls are
     * skipped while no listener is set.
     */
    public interface Listener {
        void onOpenInternalWebUrl(String url);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Constants.TABLET) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same orientation rule as onConfigurationChanged, applied before the layout is
        // inflated.
        if (Constants.TABLET) {
           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        fontManager = getMyApplication().getFontManager();
        api = getMyApplication().getApi();

        translations = getMyApplication().getLanguageManager().getTranslations();

        // Clears the item hidden by selectItem, so the next selection has no earlier view to show
        // again.
        selected = null;

        setContentView(R.layout.live_games_activity);

        final View mainView = findViewById(R.id.main);

        WebView content = (WebView) findViewById(R.id.content);

        // Page navigation first updates the menu highlight and then returns false, which lets the
        // WebView load the URL itself.
        content.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                //Mark current low menu item
                if (mainView != null) {
                    DividerLayoutNew dividerLayoutNew = (DividerLayoutNew)mainView.findViewById(R.id.menuItems);
                    if (dividerLayoutNew != null) {

                        // urls is keyed by menu URL; an unknown URL passes -1, which marks no
                        // entry.
                        if (urls.containsKey(url)) {
                            dividerLayoutNew.setActive(urls.get(url));
                        } else {
                            dividerLayoutNew.setActive(-1);
                        }

                        }

                    View left = mainView.findViewById(R.id.current_item);
                    if (left != null) {
                        // The separate right-side entry is highlighted only on an exact match with
                        // currentItemUrl; any other URL clears its background.
                        if (currentItemUrl != null && currentItemUrl.equals(url)) {
                            left.setBackgroundColor(getResources().getColor(R.color.live_games_menu_item_active));
                        } else {
                            left.setBackgroundColor(0);
                        }
                    }


                }

                return false;
            }
        });

        content.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = content.getSettings();

        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(false);

        // Paired with removeListener in onDestroy so the user object never keeps a destroyed
        // activity.
        getMyApplication().getApi().getUser().addListener(this);

        //Jackpot handlers
        final View expandJackpot = mainView.findViewById(R.id.expand_jackpot);

        final View jackpot_container = mainView.findViewById(R.id.jackpot_container);

        // The jackpot toggle is wired only when the layout has both the button and the container.
        if (expandJackpot != null && jackpot_container != null) {
            TextView t = (TextView)expandJackpot.findViewById(R.id.text);
            t.setText("JACKPOT");

            final Arrow arrow = (Arrow)expandJackpot.findViewById(R.id.arrow);
            // Range -180 to 0 sets how far the arrow turns between its folded and unfolded states.
            arrow.setRange(-180, 0);
            arrow.resetProper();

            expandJackpot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A folded arrow means the panel is open: a click slides it up and unfolds the
                    // arrow, the other branch shows the panel first so it can slide back in.
                    if (arrow.isFolded()) {
                        animationUtils.moveOutToUpUseMargin(jackpot_container);
                        jackpot_open = false;
                        arrow.unfold();
                    } else {

                        jackpot_container.setVisibility(View.VISIBLE);

                        animationUtils.moveInFromUpUseMargin(jackpot_container);
                        arrow.fold();
                        jackpot_open = true;
                    }
                }
            });

            // Restores a panel the user closed earlier, without animation.
            if (!jackpot_open) {

                jackpot_container.setVisibility(View.GONE);
                arrow.unfold();

            }

        }

        fontManager.updateFonts(mainView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // update() also restarts the jackpot timer that onPause closed, because updateJackpot
        // creates one whenever the field is null.
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic jackpot fetch while the activity is not visible; nulling the field
        // lets the next updateJackpot start a new timer.
        if (timer != null) {
            timer.close();
            timer = null;
        }
    }

    @Override
    protected void onDestroy() {
        getMyApplication().getApi().getUser().removeListener(this);
        super.onDestroy();
    }

    /**
     * Returns null before setContentView or when the layout lacks R.id.main; the fetch methods and
     * callbacks check this before touching views.
     */
    View getView() {
        return findViewById(R.id.main);
    }

    /**
     * Maps each menu URL to the index passed to DividerLayoutNew.setActive; update() clears it
     * before rebuilding the menu.
     */
    Map<String, Integer> urls = new HashMap<>();

    /**
     * Inflates one menu entry into menuItems, records its URL under index what, and makes a click
     * load that URL; a repeated URL overwrites the earlier index in urls.
     */
    View addMenuItem(final int what, final ViewGroup menuItems, String title, final String url, boolean active) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.live_games_menu_item, menuItems, false);

        urls.put(url, what);

        TextView text = (TextView)v.findViewById(R.id.title);
        text.setText(title.toUpperCase());

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View listener) {

                View mainView = getView();

                if (mainView == null) {
                    return;
                }

                WebView wv1 = (WebView) mainView.findViewById(R.id.content);

                // A click on the entry whose page is already loaded does nothing.
                if (!url.equals(wv1.getUrl())) {

                    wv1.loadUrl("about:blank");
                    wv1.loadUrl(url);

                    ((DividerLayoutNew)menuItems).setActive(what);

                    // On phones this toggles the menu list, closing the list the entry was picked
                    // from; on tablets it returns at once.
                    showOrHideItems();

                    menuItems.invalidate();

                    // A regular entry was chosen, so the separate right-side entry loses its
                    // highlight.
                    View left = mainView.findViewById(R.id.current_item);
                    if (left != null) {
                        left.setBackgroundColor(0);
                    }
                }
            }
        });

        fontManager.updateFonts(v);
        menuItems.addView(v);
        return v;
    }

    /**
     * The menu view that selectItem hid last, shown again when another item is selected.
     */
    View selected;


    /**
     * Phones only: hides the chosen item and shows the one hidden before, unless it is the same
     * view.
     */
    void selectItem(View item) {

        if (Constants.TABLET) {
            return;
        }

        View old = selected;

        if (old != null && old != item) {
            old.setVisibility(View.VISIBLE);
        }

        selected = item;
        item.setVisibility(View.GONE);
    }

    /**
     * Toggles the menu list by animating it out when visible and in otherwise; tablets keep the
     * list permanently shown.
     */
    void showOrHideItems() {

        if (Constants.TABLET) {
            return;
        }

        View main = getView();
        ViewGroup menuItems = (ViewGroup) main.findViewById(R.id.menuItems);
        if (menuItems.getVisibility() == View.VISIBLE) {
            animationUtils.moveOutToUpNew(menuItems);
        } else {
            animationUtils.moveInFromUpNew(menuItems);
        }
    }

    private final AnimationUtils animationUtils = new AnimationUtils();

    String currentItemUrl;

    /**
     * Fills the jackpot panel from the server object. Null hides the panel and stops the refresh
     * timer. Otherwise the first non-null call while no timer runs starts one that refetches the
     * jackpot periodically.
     */
    public void updateJackpot(JSONObject jackpot) {

        View main = getView();
        if (main == null) {
            return;
        }

        View jackpotV = main.findViewById(R.id.jackpot);
        if (jackpotV == null) {
            return;
        }


        if (jackpot == null) {
            if (timer != null) {
                timer.close();
                timer = null;
            }

            jackpotV.setVisibility(View.GONE);
            return;
        }

        // The panel stays hidden while it is filled and is shown only at the end, after the timer
        // check.
        jackpotV.setVisibility(View.GONE);

        {
               // Each block reads one optional sub-object and hides its view when that object is
               // missing.
               JSONObject a = jackpot.optJSONObject("monthly");
            View monthly = jackpotV.findViewById(R.id.monthly);

                if (a == null) {
                    if (monthly != null) {
                        monthly.setVisibility(View.GONE);
                    }
                } else {

                monthly.setVisibility(View.VISIBLE);

                String tooltip = a.optString("ticket_tooltip", "");

                {
                    TextView text = (TextView) monthly.findViewById(R.id.monthly_text);
                    text.setText(a.optString("title").toUpperCase());
                }

                {
                    // Server percent scaled to a fraction and clamped to 0..1, for example 75
                    // gives 0.75 and 150 gives 1.
                    float percent = (float) (0.01 * a.optDouble("ticket_percent"));

                    if ( percent < 0) {
                        percent = 0;
                    } else if (percent > 1) {
                        percent = 1;
                    }

                    ProgressBar progressBar = (ProgressBar) monthly.findViewById(R.id.monthly_stars);
                    progressBar.setProgress(percent);
                }

                {
                    // Tapping the stars bar shows the tooltip for a limited time, and only when it
                    // is not already visible, so repeated taps do not restart it.
                    final TextView stars_tooltip = (TextView) jackpotV.findViewById(R.id.stars_tooltip);
                    stars_tooltip.setText(tooltip);
                    monthly.findViewById(R.id.monthly_stars).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (stars_tooltip.getVisibility() == View.GONE) {
                                animationUtils.showFor(stars_tooltip, 300, 3000, 300);
                            }
                        }
                    });
                }

                {
                    // Elements 0 and 2 of amount are passed as strings with the target view, and
                    // element 1 is the number the display animates to over 2.0.
                    JSONArray amount = a.optJSONArray("amount");
                    {
                        month.update(amount.optString(0), amount.optString(2), (TextView) monthly.findViewById(R.id.monthly_value));
                        month.moveTo((float) amount.optDouble(1), 2.0f);
                    }
                }
            }
        }

        {
            JSONObject a = jackpot.optJSONObject("instant");
            View instantV = jackpotV.findViewById(R.id.instant);
            // The instant row shows only when the server sends an "instant" object; otherwise it
            // is hidden if the layout has it.
            if (instant != null && a != null) {

                instantV.setVisibility(View.VISIBLE);

                {
                    String title = a.optString("title").toUpperCase();
                    TextView text = (TextView) instantV.findViewById(R.id.instant_text);
                    text.setText(title);
                }

                {
                        JSONArray amount = a.optJSONArray("amount");
                    {

                        instant.update(amount.optString(0), amount.optString(2), (TextView) instantV.findViewById(R.id.instant_value));
                        instant.moveTo((float) amount.optDouble(1), 2.0f);
                    }
                }

            } else {
                if (instantV != null) {
                    instantV.setVisibility(View.GONE);
                }
            }
        }

        {
            TextView text = (TextView) jackpotV.findViewById(R.id.rules_text);
            text.setText(jackpot.optString("text_rules").toUpperCase());

            TextView text_1 = (TextView) jackpotV.findViewById(R.id.winners_text);
            text_1.setText(jackpot.optString("text_winners").toUpperCase());

            // The rules and winners rows both open this same link through the listener.
            final String infoLink = jackpot.optString("link_info");

            jackpotV.findViewById(R.id.rules).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOpenInternalWebUrl(infoLink);
                    }
                }
            });

            jackpotV.findViewById(R.id.winners).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOpenInternalWebUrl(infoLink);
                    }
                }
            });

        }


        // Each call whose jackpot carries a "winning" object shows the dialog, including calls
        // made by the periodic refresh.
        JSONObject winning = jackpot.optJSONObject("winning");
        if (winning != null) {
            DialogFactory.showMessage(
                    this,
                    getMyApplication().getFontManager(),
                    winning.optString("title"),
                    winning.optString("text") + "\n" + winning.optString("description"),
                    getMyApplication().getLanguageManager().getTranslations().get(getString(R.string.ok))
            );
        }

        // Created when none is running (onPause and a null jackpot close it). Later calls keep the
        // running timer, which calls the fetching updateJackpot() with period 30000.
        if (timer == null) {
            timer = new PeriodicTimerSimple(30000L, new PeriodicTimerSimple.Listener() {
                @Override
                public void start() {
                    updateJackpot();
                }
            });
            timer.start();
        }

        // Reached only with a non-null jackpot, so a panel hidden at the start of the call is
        // shown again here.
        jackpotV.setVisibility(View.VISIBLE);
    }

    PeriodicTimerSimple timer;

    /**
     * Fetches the jackpot alone and passes its "jackpot" object on; a response without it hides
     * the panel and stops the timer.
     */
    public void updateJackpot() {

        if(getView() == null) {
            return;
        }

        api.getJackpot(new RalnoRelAPI.ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject data) {
                updateJackpot(data.optJSONObject("jackpot"));
            }

            @Override
            public void onError(Response error) {
            }
        });
    }


    /**
     * Fetches the live-games data and rebuilds the page, jackpot and menu; also called from
     * onResume and after a login change.
     */
    public void update() {

        if(getView() == null) {
            return;
        }

        // Hidden again in both onResponse and onError, so the spinner never stays up after a
        // failed request.
        showProgressBar();

        getMyApplication().getApi().getLiveGames(new RalnoRelAPI.ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject data) {

                hideProgressBar();

                View main = getView();
                if (main == null) {
                    return;
                }

                WebView wv1 = (WebView) main.findViewById(R.id.content);

                if(data.has("frame")) {
                    // The server URL is the base, so relative links in the frame HTML resolve
                    // against the server.
                    wv1.loadDataWithBaseURL(getMyApplication().getApi().getServerUrl(), data.optString("frame"), "text/html", "UTF-8", null);
                }

                TextView menuText = (TextView) main.findViewById(R.id.menu_text);
                if (menuText != null) {
                    menuText.setText(translations.get(getString(R.string.menu)).toUpperCase());
                }

                JSONObject jackpot = data.optJSONObject("jackpot");
                updateJackpot(jackpot);

                // Reset before the menu is rebuilt so mappings from an earlier response cannot
                // mark entries that no longer exist.
                currentItemUrl = null;
                urls.clear();

                if(data.has("menu")) {
                    JSONArray menu = data.optJSONArray("menu");

                    ViewGroup ll3 = (ViewGroup) main.findViewById(R.id.menuItems);
                    ViewGroup _main = (ViewGroup) main.findViewById(R.id.menu);

                    _main.setVisibility(View.VISIBLE);

                    if (Constants.TABLET) {
                        {
                            // Tablet divider padding is 20% of the navigation menu height, for
                            // example 100 px gives 20 px.
                            int padding = (int) (0.2f * getResources().getDimensionPixelSize(R.dimen.navigation_menu_height));

                            ((DividerLayoutNew)ll3).setPadding(padding);
                        }
                    }

                    {
                        DividerLayoutNew dividerLayoutNew = (DividerLayoutNew) ll3;
                        // Starts with no active entry; the WebViewClient or a click marks one
                        // later.
                        dividerLayoutNew.setActive(-1);
                        dividerLayoutNew.setColors(getResources().getColor(R.color.live_games_menu_item_top), getResources().getColor(R.color.live_games_menu_item_bottom), getResources().getColor(R.color.live_games_menu_item_active));
                    }

                    if (Constants.TABLET) {

                        ll3.setVisibility(View.VISIBLE);

                    } else {

                        {
                            ViewGroup ll2 = (ViewGroup) main.findViewById(R.id.menu_left);
                            if (ll2 != null) {
                                ll2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View listener) {
                                        showOrHideItems();
                                    }
                                });
                            }
                        }

                        //Draw bottom line
                        {
                            // Phones draw the menu background as a bottom line in the item-bottom
                            // colour over the menu colour.
                            Drawable drawable = createFillLineBottom(R.color.live_games_menu_item_bottom, R.color.live_games_menu);
                            //Background drawable
                            {

                                _main.setBackgroundDrawable(drawable);

                            }

                        }

                    }

                    // Entries from a previous update are removed before the new ones are added.
                    ll3.removeAllViews();

                    if (Constants.TABLET) {
                        // On tablets every menu object becomes a regular entry with its array
                        // index, and the side field is not read.
                        for (int i = 0; i < menu.length(); ++i) {
                            JSONObject object = menu.optJSONObject(i);

                            String url = object.optString("url");

                            addMenuItem(i, ll3, object.optString("title").toUpperCase(), url, false);
                        }
                    } else {

                        View left = main.findViewById(R.id.current_item);
                        if (left != null) {
                            left.setBackgroundColor(0);
                            {
                                TextView title = (TextView) left.findViewById(R.id.title);
                                title.setText("");
                            }
                        }

                        // On phones, indices for regular entries count only those entries, because
                        // right-side objects are skipped; a menu of A, right-side B, C gives A
                        // index 0 and C index 1.
                        int a = 0;
                        for (int i = 0; i < menu.length(); ++i) {
                            JSONObject object = menu.optJSONObject(i);


                            // A right-side object fills the separate current_item view instead of
                            // the list; with several, the last one sets the title and
                            // currentItemUrl.
                            if (object.optString("side").equals("right")) {

                                {
                                    TextView title = (TextView) left.findViewById(R.id.title);
                                    title.setText(object.optString("title").toUpperCase());
                                }

                                final String url = object.optString("url");

                                currentItemUrl = url;

                                left.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View listener) {

                                        View mainView = getView();

                                        if (mainView == null) {
                                            return;
                                        }

                                        WebView wv1 = (WebView) mainView.findViewById(R.id.content);

                                        // As with regular entries, a click loads the page only
                                        // when it differs from the current one, then highlights
                                        // this entry and clears the list highlight.
                                        if (!url.equals(wv1.getUrl())) {

                                            wv1.loadUrl("about:blank");
                                            wv1.loadUrl(url);

                                            left.setBackgroundColor(getResources().getColor(R.color.live_games_menu_item_active));

                                            ((DividerLayoutNew)ll3).setActive(-1);

                                            ll3.invalidate();
                                        }
                                    }
                                });
                            } else {
                                addMenuItem(a++, ll3, object.optString("title"), object.optString("url"), false);
                            }
                        }


                    }

                } else {
                    // Without a "menu" key both the entry list and its container are hidden.
                    ViewGroup ll3 = (ViewGroup) main.findViewById(R.id.menuItems);
                    ll3.setVisibility(View.GONE);

                    ll3 = (ViewGroup) main.findViewById(R.id.menu);
                    ll3.setVisibility(View.GONE);

                }
            }

            @Override
            public void onError(Response error) {
                hideProgressBar();
            }
        });
    }

    /**
     * Only the first colour comes from a resource here; type is passed on unchanged as the third
     * argument.
     */
    public Drawable createFillLineBottom(int type) {
        return new WhiteLineBottom(getResources().getColor(R.color.divider), lineSize, type);
    }

    /**
     * Both arguments are colour resource ids, resolved before building the drawable.
     */
    public Drawable createFillLineBottom(int type1, int type2) {
        return new WhiteLineBottom(getResources().getColor(type1), lineSize, getResources().getColor(type2));
    }

    @Override
    public void onUserChanged(User user) {

    }

    @Override
    public void onUserLoginChange(User user) {
        update();
    }

    void showProgressBar() {

        // Both progress methods do nothing when the layout has no progress bar.
        View progrss = findViewById(R.id.progressBar);
        if (progrss != null) {
            progrss.setVisibility(View.VISIBLE);
        }
        
    }

    void hideProgressBar() {
        View progrss = findViewById(R.id.progressBar);
        if (progrss != null) {
            progrss.setVisibility(View.GONE);
        }
    }
}
