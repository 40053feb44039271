package com.ralnorel.bet;
import android.content.Intent;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.ralnorel.bet.tasks.PermissionUtil;
import java.util.Set;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Main extends FragmentActivity
						   implements IResultObserver<Boolean, Boolean>,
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
    public static volatile boolean active = false;

    private final RalnoRelAPI api;

	private final AnimationUtils animationUtils = new AnimationUtils();
    private final StackManager stackManager = new StackManager(animationUtils);
    private final DialogsStackManager dialogStackManager = new DialogsStackManager(animationUtils);
    private final LeftStackManager leftStackManager = new LeftStackManager(animationUtils);
    private final MainStack mainStack;

    private Bundle lastState;
    private Tracking tracking;

    private boolean disableEvents;

    static final Set<String> needLogin;

    enum LeftMenuState {OPEN, CLOSE}

    LeftMenuState m_leftMenuState;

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

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openLink(link);
            }
        });
    }

    JSONObject link;

    boolean startedLinkLaunch;

    void setLink(JSONObject link) {
        this.link = link;
        startedLinkLaunch = false;
    }

    private boolean needLogin(String val) {
        return needLogin.contains(val);
    }

    public void openLink(final JSONObject link) {
        if (active && !disableEvents && link != null && apiStarted()) {
            String type = link.optString("type", "");
            if (needLogin(type) || link.optBoolean("login")) {
                if (!getApi().getUser().isLoggedIn()) {
                    setLink(link);
                    needToLogin();
                    startedLinkLaunch = true;
                    return;
                }
            }
            if (type.equals("login")) {
                if (!getApi().isLoggedIn()) {
                    onAccountButton();
                }
                setLink(null);
                return;
            }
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
                    if (Constants.TABLET) {
                        openLinkTablet(link);
                        startedLinkLaunch = true;
                        return;
                    }
                    try {
                        switch (type) {
                            case "casino":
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

                                    BaseFragment top = (BaseFragment) stackManager.getTop();
                                    if (top != null && top instanceof Deposit) {
                                        top.updateFromArguments(bundle);
                                    } else {
                                        Fragment fragment = new Deposit();
                                        fragment.setArguments(bundle);

                                        stackManager.add(8, fragment, "Deposit");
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

                                        stackManager.add(8, fragment, "Bonus");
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
				stackManager.add(6, sportsbook, "SportsbookTournament", false);
			}else{
				mainStack.push(new MainStack.NodeMainStack(stackManager));
				Fragment sportsbook = new SportsbookTournament();
				sportsbook.setArguments(argsTournament);
				stackManager.add(6, sportsbook, "SportsbookTournament");
			}
		}else{
			Fragment sportsbook = new SportsbookTournament();
			sportsbook.setArguments(argsTournament);
			stackManager.add(6, sportsbook, "SportsbookTournament");
		}
	}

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
            leftStackManager.addAndClear(1, sportsbookFragment, "Sportsbook");

            Fragment sportsbook = new SportsbookTournament();
            sportsbook.setArguments(argsTournament);
            stackManager.addAndClear(6, sportsbook, "SportsbookTournament");
        } else {
            showContent();
            Fragment sportsbook = new SportsbookTournament();
            sportsbook.setArguments(argsTournament);
            stackManager.addAndClear(6, sportsbook, "SportsbookTournament");
        }
    }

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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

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
            if(stackManager.getCurrent() == 8){
                stackManager.add(8, webDeposit, "Account.DepositWebView");
            }else{
                stackManager.add(14, webDeposit, "Account.DepositWebView");
            }
        }
    }

    @Override
    public void onCloseDepositInsideDialog() {
        dialogStackManager.hide();
        dialogStackManager.clearAllStacks();
    }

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
            if(stackManager.getCurrent() == 8){
                stackManager.add(8, webDeposit, "Account.DepositWebView");
            }else{
                stackManager.add(14, webDeposit, "Account.DepositWebView");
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
            if(stackManager.getCurrent() == 8){
                stackManager.add(8, deposit, "Account.DepositWebView");
            }else{
                stackManager.add(14, deposit, "Account.DepositWebView");
            }
        }
    }

    @Override
    public void onCloseDepositDialog() {
        dialogStackManager.hide();
        dialogStackManager.clearAllStacks();
    }

    @Override
    public void onOpenLiveEvent(EventBundle bundle) {
        Bundle args = new Bundle();
        bundle.save(args);

        Fragment sportsbook = new SportsBookEvent();
        args.putInt("STACK_TAG", 13);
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
            stackManager.add(stackManager.getCurrentIfNotHome(13), sportsbook, "SportsBookEvent");
        } else {
            stackManager.add(13, sportsbook, "SportsBookEvent");
        }
    }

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

        leftStackManager.addAndClear(2, new LiveBettingMenu(), "LiveBettingMenu");
        addLiveBettingMenuSimple(new Bundle());
    }

    void addLiveBettingMenuSimple(Bundle args) {
        BaseFragment liveBettingMenuSimple = new LiveBettingMenuSimple();
        liveBettingMenuSimple.setArguments(args);
        stackManager.addShowType(args, 2);
        stackManager.addAndClear(13, liveBettingMenuSimple, "LiveBettingMenuSimple");
    }

    public void onOpenCasino() {
        if(Constants.TABLET){
            mainStack.clear();
            mainStack.push(new MainStack.NodeLeftAndMainStack(leftStackManager, stackManager));


            leftStackManager.addAndClear(3, new CasinoMenu(), "CasinoMenu");

            Bundle b = new Bundle();
            stackManager.addShowType(b, 2);
            BaseFragment gamesFragment = new CasinoGames();
            gamesFragment.setArguments(b);
            stackManager.addAndClear(9, gamesFragment, "CasinoGames");
        }else{
            showContent();
            stackManager.addAndClear(9, new CasinoGames(), "CasinoGames");
            updateOptionsMenuFromStack();
        }
    }

    public void onOpenEvent(EventBundle bundle) {
        onOpenEvent(bundle, null);
    }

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
            stackManager.add(6, sportsbook, "SportsBookEvent");
        }else{
            stackManager.add(6, sportsbook, "SportsBookEvent");
        }
    }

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
            if (!leftStackManager.isVisible(0)){
                leftStackManager.addAndClear(0, new LeftMenuFragment(), "LeftMenuFragment");
            }

            hideLeftMenuTablet();

            //open sportsbook and events
            if (eb.live) {
                stackManager.addAndClear(6, fragment, "SportsBookEvent");
            } else {
                stackManager.addAndClear(13, fragment, "SportsBookEvent");
            }

        } else {
            if (eb.live) {
                stackManager.add(6, fragment, "SportsBookEvent");
            } else {
                stackManager.add(13, fragment, "SportsBookEvent");
            }
            updateOptionsMenuFromStack();
        }
	}
}
