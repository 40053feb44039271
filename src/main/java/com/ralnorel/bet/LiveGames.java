/*
 * Shows a live-games screen built from one server response: a WebView loaded with the returned
 * HTML frame, a navigation menu built from its "menu" items, a jackpot panel and a reality-check
 * dialog. onActivityCreated calls update(), whose response loads the frame, replaces the dialog,
 * fills the menu and passes the "jackpot" object to updateJackpot(JSONObject). That method starts
 * a periodic timer whose ticks call updateJackpot(), which fetches fresh jackpot data and feeds it
 * back into the same method. The urls map and currentItemUrl are filled while the menu is built
 * and read by the WebViewClient to highlight whichever entry matches the page being navigated to.
 * Registration as a user listener happens in onCreateView and is undone in onDestroy, and each
 * login change rebuilds the screen through update().
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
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
 * Fragment that hosts the live-games page and menu, and receives user login callbacks and
 * reality-check dialog callbacks.
 */
public class LiveGames extends BaseFragment implements User.Listener, RealityCheckDialog.Listener {
    private final static String LOG_TAG = LiveGames.class.getSimpleName();

    private Listener listener;
    /**
     * Static, so the jackpot panel's open or closed state survives view recreation and is shared
     * by every instance of this fragment in the process.
     */
    private static boolean jackpot_open = true;

    /**
     * Passes the close-screen request to the host activity as a logout; does nothing until
     * myAttach has set listener.
     */
    @Override
    public void onCloseScreeen() {
        // listener is null until myAttach has run, so callbacks arriving earlier are dropped.
        if(listener!=null)
            listener.onLogout();
    }

    @Override
    public void onOpenTransactions(){
        if(listener!=null){
            listener.onOpenTransactions();
        }
    }

    /**
     * Keeps the reality check dialog in step with the fragment lifecycle; the dialog stays null
     * until the first live-games response arrives.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(realityCheckDialog!=null){
            realityCheckDialog.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(realityCheckDialog!=null){
            realityCheckDialog.pause();
        }
    }

    /**
     * Contract the host activity must implement; because it extends the dialog's listener,
     * onOpenTransactions can be forwarded to it as well.
     */
    public interface Listener extends RealityCheckDialog.Listener  {
        void onLogout();

        void onOpenInternalWebUrl(String url);
    }

    /**
     * Requires the host activity to implement Listener; a failed cast is rethrown as a
     * ClassCastException with a readable message.
     */
    @Override
    public void myAttach(Activity activity) {
        super.myAttach(activity);
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OptionsMenuListener");
        }
    }

    /**
     * Periodic jackpot refresher, created by the first non-null jackpot update and closed when
     * jackpot data is null or the fragment is destroyed.
     */
    PeriodicTimerSimple timer;
    /**
     * Animated number displays for the monthly and instant jackpot amounts; both are closed in
     * onDestroy.
     */
    ShowInterpolatedNumber month =new ShowInterpolatedNumber();
    ShowInterpolatedNumber instant = new ShowInterpolatedNumber();
    /**
     * URL of the phone-layout "right" menu entry shown in current_item; null on tablets or when
     * the menu has no such entry.
     */
    String currentItemUrl;
    /**
     * Maps each menu URL to its index in menuItems; rebuilt by update() and looked up by the
     * WebViewClient on every navigation.
     */
    Map<String,Integer> urls = new HashMap<String,Integer>();
    /**
     * Replaced on each live-games response; the previous instance is stopped first.
     */
    RealityCheckDialog realityCheckDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
        // The menu views are recreated with this layout, so any previously hidden item reference
        // is dropped.
        selected = null;
        View v = inflater.inflate(R.layout.live_games, container, false);
        final WebView webView = (WebView) v.findViewById(R.id.content);
        // On each navigation the menu entry whose URL exactly equals the new URL is highlighted;
        // any other URL clears the highlight with -1. Returning false lets the WebView load the
        // URL itself instead of handing it to another app.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                View v =getView();
                if(v!=null) {
                    DividerLayoutNew menuItems = v.findViewById(R.id.menuItems);
                    if(menuItems!=null){
                        if(LiveGames.this.urls.containsKey(url)){
                            menuItems.setActive(LiveGames.this.urls.get(url));
                        }else {
                            menuItems.setActive(-1);
                        }
                    }
                    View current_item = v.findViewById(R.id.current_item);
                    if(current_item!=null){

                        // The phone-only current item is highlighted only when the navigation
                        // target equals its URL; 0 resets it to a transparent background.
                        if (LiveGames.this.currentItemUrl != null  && LiveGames.this.currentItemUrl.equals(url)) {
                            current_item.setBackgroundColor(getResources().getColor(R.color.live_games_menu_item_active));
                        }else{
                            current_item.setBackgroundColor(0);
                        }
                    }
                }
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        // Turns on JavaScript, DOM and database storage, app cache, file and content access and
        // cookies for the pages loaded into the frame.
        WebSettings webSettings = webView.getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);

        // setAcceptThirdPartyCookies exists only from Lollipop (API 21), so older devices get just
        // the global cookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            CookieManager.getInstance().setAcceptCookie(true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBlockNetworkImage(false);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowContentAccess(true);
            webSettings.setAppCacheEnabled(true);
        }


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // for API 26 enable safe browsing
            webSettings.setSafeBrowsingEnabled(true);
            // MIXED_CONTENT_NEVER_ALLOW stops an https page from loading http subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Registers for login changes so onUserLoginChange can reload the screen; removed again in
        // onDestroy.
        getApi().getUser().addListener(this);

        final View expand_jackpot = v.findViewById(R.id.expand_jackpot);
        final View jackpot_container =v.findViewById(R.id.jackpot_container);
        if(expand_jackpot!=null && jackpot_container!=null) {
            TextView text = expand_jackpot.findViewById(R.id.text);
            text.setText("JACKPOT");
            final Arrow arrow = expand_jackpot.findViewById(R.id.arrow);
            // The arrow rotates between -180 and 0 degrees to mark the panel as open or closed.
            arrow.setRange(-180,0);
            arrow.resetProper();
            // A folded arrow means the panel is closed, so a tap opens it; otherwise it slides up
            // out of view. jackpot_open records the result for later views.
            expand_jackpot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!arrow.isFolded()) {
                        jackpot_container.setVisibility(View.VISIBLE);
                        getAnimationUtils().moveInFromUpUseMargin(jackpot_container);
                        arrow.fold();
                        jackpot_open = true;
                    }else {
                        getAnimationUtils().moveOutToUpUseMargin(jackpot_container);
                        jackpot_open = false;
                        arrow.unfold();
                    }
                }
            });
            // Restores a closed panel without animation when the view is recreated after the user
            // collapsed it.
            if(!jackpot_open){
                jackpot_container.setVisibility(View.GONE);
                arrow.unfold();
            }
        }

        return v;
    }

    /**
     * Releases both number animators, the refresh timer and the dialog; nulling timer means a
     * later updateJackpot call would create a fresh one.
     */
    @Override
    public void onDestroy() {
        month.close();
        instant.close();
        if(timer!=null){
            timer.close();
            timer =null;
        }
        if(realityCheckDialog!=null){
            realityCheckDialog.stop();
            realityCheckDialog = null;
        }
        getApi().getUser().removeListener(this);
        super.onDestroy();
    }

    /**
     * On hiding, refreshes the user status when logged in and pauses the WebView's pausable
     * processing such as animations.
     */
    @Override
    public void hide(Main main){
        super.hide(main);
        if(main!=null && main.getApi().isLoggedIn()) {
            main.getApi().updateUserStatus();
        }

        View v = getView();
        if(v!=null) {

            WebView webView = (WebView) v.findViewById(R.id.content);
            webView.onPause();
        }
    }

    /**
     * Counterpart of hide: refreshes user status and resumes the WebView.
     */
    @Override
    public void show(Main main){
        super.show(main);
        if(main!=null && main.getApi().isLoggedIn()) {
            main.getApi().updateUserStatus();
        }
        View v = getView();
        if(v!=null) {
            WebView webView = (WebView) v.findViewById(R.id.content);
            webView.onResume();
        }
    }

    /**
     * Item hidden by selectItem on phones; at most one item is hidden at a time.
     */
    View selected;

    /**
     * Inflates one menu row, records url to index in urls and wires its click. A click on the URL
     * already loaded does nothing; otherwise about:blank is loaded first to clear the old page,
     * then the new URL. The row is then marked active, the phone menu is toggled closed, and the
     * current item's highlight is cleared.
     */
    View addMenuItem(final int index, final ViewGroup menuItems, String title, final String url, boolean is_selected){
        final LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(R.layout.live_games_menu_item, menuItems, false);
        urls.put(url,index);
        ((TextView)item.findViewById(R.id.title)).setText(title.toUpperCase());
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                View v= getView();
                if(v==null)
                    return;
                WebView webView = (WebView) v.findViewById(R.id.content);
                if(!url.equals(webView.getUrl())){

                    webView.loadUrl("about:blank");
                    webView.loadUrl(url);


                    ((DividerLayoutNew)menuItems).setActive(index);
                    showOrHideItems();
                    menuItems.invalidate();
                    View item = v.findViewById(R.id.current_item);
                    if(item!=null){
                      item.setBackgroundColor(0);
                    }
                }
            }
        });
        // Fonts are applied before the row is added so it never shows in the default typeface.
        getFontManager().updateFonts(item);
        menuItems.addView(item);
        return item;
    }

    /**
     * Phones only: hides the chosen item and makes the previously hidden one visible again, so the
     * hidden item is the selected one.
     */
    void selectItem(View item){
        if (Constants.TABLET) {
            return;
        }

        if(selected!=null&&selected!=item){
            selected.setVisibility(View.VISIBLE);
        }
        selected = item;
        selected.setVisibility(View.GONE);
    }

    /**
     * Toggles the item list: slides it up out of view when visible, in from the top otherwise.
     * Does nothing on tablets; getView() must be non-null when this is called.
     */
    void showOrHideItems(){
        if (!Constants.TABLET) {
            ViewGroup menuItems = (ViewGroup) getView().findViewById(R.id.menuItems);
            if (menuItems.getVisibility() == View.VISIBLE) {
                getAnimationUtils().moveOutToUpNew(menuItems);
            } else {
                getAnimationUtils().moveInFromUpNew(menuItems);
            }
        }
    }

    /**
     * First load happens once the activity exists, because update() needs the view and the API.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        update();
    }

    /**
     * Fills the jackpot panel from server data. Null data stops the refresh timer and hides the
     * panel. Otherwise the panel stays hidden while the monthly and instant sections, texts and
     * links are filled, then the timer is started if needed and the panel shown.
     */
    public void updateJackpot(JSONObject data){
        final View v = getView();
        if(v==null)
            return;
        final View jackpot = v.findViewById(R.id.jackpot);
        if(jackpot==null)
            return;
        if(data==null) {
            if(timer!=null){
                timer.close();
                timer=null;
            }
            jackpot.setVisibility(View.GONE);

            return;
        }

        jackpot.setVisibility(View.GONE);
        JSONObject monthlyData = data.optJSONObject("monthly");
        View monthly = jackpot.findViewById(R.id.monthly);
        if(monthlyData==null){
            if(monthly!=null)
                monthly.setVisibility(View.GONE);
        }else{
            monthly.setVisibility(View.VISIBLE);
            final String tooltip = monthlyData.optString("ticket_tooltip","");

            ((TextView)monthly.findViewById(R.id.monthly_text)).setText(monthlyData.optString("title").toUpperCase());

            // ticket_percent is a percentage scaled to a fraction and clamped to 0..1; for example
            // 75 gives 0.75 and 130 gives 1.
            float v_ = (float) (monthlyData.optDouble("ticket_percent") * 0.01);
            if(v_<0)
                v_ = 0;
            else if(v_>1)
                v_ = 1;

            ((ProgressBar)monthly.findViewById(R.id.monthly_stars)).setProgress(v_);

            // The tooltip is animated only when currently gone, so taps while it is showing do
            // nothing.
            final TextView stars_tooltip = (TextView) jackpot.findViewById(R.id.stars_tooltip);
            stars_tooltip.setText(tooltip);
            monthly.findViewById(R.id.monthly_stars).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(stars_tooltip.getVisibility()==View.GONE) {
                        if(getActivity()!=null)
                            getAnimationUtils().showFor(stars_tooltip, 300, 3000, 300);
                    }
                }
            });
            // amount holds strings at positions 0 and 2 passed to the display with its text view,
            // and the numeric target at position 1 that the display animates toward.
            JSONArray amount = monthlyData.optJSONArray("amount");
            month.update(amount.optString(0),amount.optString(2),(TextView)monthly.findViewById(R.id.monthly_value));
            month.moveTo((float)amount.optDouble(1),2);
        }

        // The instant section follows the same layout as the monthly one and is hidden when the
        // data has no "instant" object.
        JSONObject instantData = data.optJSONObject("instant");
        View instantView = jackpot.findViewById(R.id.instant);
        if(instant==null||instantData==null){
            if(instantView!=null)
                instantView.setVisibility(View.GONE);
        }else{
            instantView.setVisibility(View.VISIBLE);
            final String title = instantData.optString("title").toUpperCase();
            ((TextView)instantView.findViewById(R.id.instant_text)).setText(title);
            JSONArray amount = instantData.optJSONArray("amount");
            instant.update(amount.optString(0),amount.optString(2),(TextView)instantView.findViewById(R.id.instant_value));
            instant.moveTo((float)amount.optDouble(1),2);
        }

        // Rules
        ((TextView)jackpot.findViewById(R.id.rules_text)).setText(data.optString("text_rules").toUpperCase());

        // Winners
        ((TextView)jackpot.findViewById(R.id.winners_text)).setText(data.optString("text_winners").toUpperCase());

        // Both the rules and winners buttons open the same link_info URL through the host
        // activity.
        final String infoLink = data.optString("link_info");
        jackpot.findViewById(R.id.rules).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOpenInternalWebUrl(infoLink);
            }
        });

        jackpot.findViewById(R.id.winners).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOpenInternalWebUrl(infoLink);
            }
        });


        // A "winning" object shows a message whose body is the text and description joined by a
        // newline.
        JSONObject winning = data.optJSONObject("winning");
        if(winning!=null){
            showMessage(winning.optString("title"), winning.optString("text")+"\n"+winning.optString("description"));
        }

        // Only one timer is created; each tick calls updateJackpot(), which re-enters this method,
        // finds timer set and keeps the existing one. The period argument is 30*1000.
        if(timer==null){
            timer = new PeriodicTimerSimple(30*1000, new PeriodicTimerSimple.Listener() {
                @Override
                public void start() {
                    updateJackpot();
                }
            });
            timer.start();
        }
        jackpot.setVisibility(View.VISIBLE);
    }


    /**
     * Fetches jackpot data and passes its "jackpot" object on; a response without that key yields
     * null, which hides the panel and stops the timer. Errors are ignored, so the panel keeps its
     * last data.
     */
    public void updateJackpot(){
        final View v = getView();
        if(v==null)
            return;
        getApi().getJackpot(new RalnoRelAPI.ResponseFragmentJsonListener(this){
            @Override
            public void onResponse(JSONObject response) {

                updateJackpot(response.optJSONObject("jackpot"));
            }
            @Override
            public void onShowError(Response response) {

            }
        });
    }

    /**
     * Reloads the whole screen from the live-games response, showing a progress bar until the
     * response or error arrives.
     */
    public void update() {
        final View v = getView();
        if(v==null)
            return;
        showProgressBar();
        getApi().getLiveGames(new RalnoRelAPI.ResponseFragmentJsonListener(this) {
            @Override
            public void onResponse(JSONObject response) {
                hideProgressBar();
                // The view may have been destroyed while the request was in flight, so it is
                // looked up again.
                View v = getView();
                if(v==null)
                    return;

                final WebView webView = (WebView) v.findViewById(R.id.content);
                // The frame HTML is loaded with the server URL as base so its relative links
                // resolve against the server; without a "frame" key the WebView keeps its current
                // content.
                if(response.has("frame")){
                    final String data = response.optString("frame");
                    webView.loadDataWithBaseURL(getApi().getServerUrl(), data, "text/html", "UTF-8", null);
                }

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                } else {
                    CookieManager.getInstance().setAcceptCookie(true);
                }

                // The old dialog is stopped before replacement so only one reality-check dialog
                // runs.
                if(realityCheckDialog!=null){
                    realityCheckDialog.stop();
                }
                realityCheckDialog = new RealityCheckDialog(getContext(),LiveGames.this);
                realityCheckDialog.update(response.optJSONObject("reality_check_params"));

                // menu title in upper case
               TextView menu_text = v.findViewById(R.id.menu_text);
                    if(menu_text!=null){
                        menu_text.setText(getTransilations().get(getString(R.string.menu)).toUpperCase());
                 }

                updateJackpot(response.optJSONObject("jackpot"));

                // URL state is reset before the menu is rebuilt so stale URLs cannot be
                // highlighted by the WebViewClient.
                currentItemUrl = null;
                urls.clear();
                if(response.has("menu"))
                {

                    final JSONArray menu = response.optJSONArray("menu");
                    final ViewGroup menuItems = (ViewGroup) v.findViewById(R.id.menuItems);
                    ViewGroup menu_group = (ViewGroup) v.findViewById(R.id.menu);
                    menu_group.setVisibility(View.VISIBLE);
                    // On tablets the menu padding is 20% of the navigation menu height.
                    if(Constants.TABLET) {
                        ((DividerLayoutNew)menuItems).setPadding((int) (getResources().getDimensionPixelSize(R.dimen.navigation_menu_height) * 0.2F));
                    }
                    DividerLayoutNew menuNew = (DividerLayoutNew) menuItems;
                    menuNew.setActive(-1);
                    menuNew.setColors(
                            getResources().getColor(R.color.live_games_menu_item_top),
                            getResources().getColor(R.color.live_games_menu_item_bottom),
                            getResources().getColor(R.color.live_games_menu_item_active));

                    // Tablets always show the item list; phones keep it collapsible through the
                    // menu_left toggle.
                    if (Constants.TABLET) {
                        menuItems.setVisibility(View.VISIBLE);
                    } else {

                        ViewGroup menu_left = (ViewGroup) v.findViewById(R.id.menu_left);
                        if(menu_left!=null){
                            menu_left.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showOrHideItems();
                                }
                            });
                        }

                        menu_group.setBackgroundDrawable(createFillLineBottom(R.color.live_games_menu_item_bottom,R.color.live_games_menu));
                    }
                    // Clears rows from earlier responses so repeated updates do not duplicate
                    // items.
                    menuItems.removeAllViews();

                    // On tablets every entry becomes a row whose index equals its position in the
                    // array.
                    if(Constants.TABLET) {
                        for (int i = 0; i < menu.length(); i++) {

                            final JSONObject item = menu.optJSONObject(i);
                            addMenuItem(i, menuItems, item.optString("title").toUpperCase(), item.optString("url"), false);
                        }
                    }else{
                        // On phones entries with side "right" go into current_item and the rest
                        // get their own running index, so indices stay contiguous. Example: [A,
                        // R(right), B] gives A index 0, B index 1 and R as the current item. With
                        // several right entries the last one sets the title and currentItemUrl.
                        int index =0;
                        final View current_item = v.findViewById(R.id.current_item);
                        if(current_item!=null){
                            current_item.setBackgroundColor(0);
                            ((TextView)current_item.findViewById(R.id.title)).setText("");
                        }
                        {
                            for (int i = 0; i < menu.length(); i++) {

                                final JSONObject item = menu.optJSONObject(i);
                                if(item.optString("side").equals("right")){
                                    ((TextView)current_item.findViewById(R.id.title)).setText(item.optString("title").toUpperCase());

                                    final String url = item.optString("url");

                                    currentItemUrl = url;
                                    // Same load rule as a menu row, but this highlights the
                                    // current item and clears the menu highlight instead.
                                    current_item.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View clicked) {
                                            View v= getView();
                                            if(v==null)
                                                return;
                                            WebView webView = (WebView) v.findViewById(R.id.content);
                                            if(!url.equals(webView.getUrl())){

                                                webView.loadUrl("about:blank");
                                                webView.loadUrl(url);

                                                current_item.setBackgroundColor(getResources().getColor(R.color.live_games_menu_item_active));
                                                ((DividerLayoutNew)menuItems).setActive(-1);
                                                menuItems.invalidate();

                                            }
                                        }
                                    });
                                }else {
                                    addMenuItem(index++, menuItems, item.optString("title"), item.optString("url"), false);
                                }
                            }
                        }
                    }

                }
                else {
                    // With no "menu" in the response both the item list and the menu bar are
                    // hidden.
                    ViewGroup menuItems = (ViewGroup) v.findViewById(R.id.menuItems);
                    menuItems.setVisibility(View.GONE);
                    ViewGroup menu_group = (ViewGroup) v.findViewById(R.id.menu);
                    menu_group.setVisibility(View.GONE);
                }
            }

            // On error only the progress bar is hidden; the screen keeps whatever it showed
            // before.
            @Override
            public void onShowError(Response response) {
                hideProgressBar();
            }
        });
    }

    /**
     * Any login or logout reloads the page, menu, dialog and jackpot through update().
     */
    @Override
    public void onUserLoginChange(User user) {
        update();
    }

    @Override
    public void onUserChanged(User user) {

    }

}
