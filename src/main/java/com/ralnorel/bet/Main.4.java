package com.ralnorel.bet;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import com.facebook.login.LoginManager;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class  Main extends FragmentActivity  implements
        IResultObserver<Boolean,Boolean>,OptionsMenu.Listener,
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

	final static ArrayList<String> domains;
	final static ArrayList<String> countries;
	final static ArrayList<String> versions;

    private final RalnoRelAPI api;
    
	private final MainStack 	mainStack;
    private final AnimationUtils animationUtils = new AnimationUtils();
	private final StackManager stackManager = new StackManager(animationUtils);
	private final DialogsStackManager dialogStackManager = new DialogsStackManager(animationUtils);
	private final LeftStackManager leftStackManager = new LeftStackManager(animationUtils);

	enum LeftMenuState
	{
		OPEN,CLOSE
	}

	interface FinishListener
	{
		void onFinish();
	}

	LeftMenuState 	m_leftMenuState;

	static public volatile boolean active = false;

	private String 	regid;
	String lastTokenSendToServer;
	volatile boolean running = false;
	PeriodicTimerSimple timer;

	private EventsManager eventsManager;
	private Tracking tracking;

	Handler updateHandler;

	void showDomainList() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.debug_menu);
		dialog.setTitle("Domains list Current: " + getApi().getServerDomain());

		ListView lv = (ListView) dialog.findViewById(R.id.list);
		lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, domains));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Switching domain re-runs the language setup so content reloads from the new
				// server.
				getApi().setServerDomain(domains.get(position));
				onSetLanguage(api.getLanguage());
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	void showVersionsList(){
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.debug_menu);
		dialog.setTitle("Versions list Current: " + Constants.DEBUG_VERSION_NAME);

		ListView lv = (ListView) dialog.findViewById(R.id.list);
		lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, versions));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Writes a static in Constants, so the choice applies process-wide until changed
				// again.
				Constants.DEBUG_VERSION_NAME = versions.get(position);
				dialog.dismiss();
			}
		});
		dialog.show();

	}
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


	void updateOptionsMenuFromStack() {
		if (Constants.TABLET) {
			return;
		}
		OptionsMenu optionsMenu = getOptionsMenu();
		if (optionsMenu == null) {
			return;
		}
		// Stack indices without a case, such as 5 and 13, leave the current button selection
		// unchanged.
		switch (stackManager.getCurrent()) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 9:
			case 11:
				optionsMenu.activateHomeButton();
				break;
			case 7:
			case 8:
			case 12:
				optionsMenu.activateAccountButton();
				break;
			case 10:
				optionsMenu.activateBetslipButton();
				break;
			case 14:
				optionsMenu.activateBetslipButton();
				break;
		}
	}

	public void showQuitDialog()
	{
		// Posted to the UI thread so it can be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogFactory.showMessage(Main.this,getFontManager(), null, getTranslated(R.string.quit_message), getTranslated(R.string.ok), new DialogFactory.Click() {
					@Override
					public void onClick() {
						// This calls FragmentActivity's onBackPressed directly, bypassing Main's
						// own back handling.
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

	@Override
	public void onHomeButton() {
    	// When the redirect check returns false, the action is deferred. The listener re-enters
    	// this same method once it finishes, and the same pattern repeats in the navigation
    	// handlers below.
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
		// Tablet pushes home without clearing; phone clears the stack unless home is already
		// current.
		if (Constants.TABLET) {
			stackManager.add(0, new HomeMainFragmnet(),"Home");
		} else {
			stackManager.addAndClearIfNotCurrent(0, new HomeMainFragmnet(),"Home");
			updateOptionsMenuFromStack();
		}	
	}
	
	public boolean betslipVisible() {
		return stackManager.getCurrent() == 10;
	}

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
		// Avoids rebuilding the betslip when it is already the current screen.
		if (10 != stackManager.getCurrent()) {
			stackManager.addAndClear(10, new Betslip(),"Betslip");
		}
	}
	
	@Override
	public void onLogout() {
		// The Facebook session is dropped locally and the UI goes home before the server answers.
		// The progress bar is hidden on both outcomes.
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

	@Override
    protected void onDestroy() {
		// Order matters: the timer is stopped and queued handler work dropped before running is
		// cleared, so no update fires into a destroyed activity.
		if (timer != null) {
			timer.close();
			timer = null;
		}
		if (getApi().isLoggedIn()) {
			tracking.onLogout();
		}
		updateHandler.removeCallbacksAndMessages(null);
		// A failing events manager stop must not keep super.onDestroy from running.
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
			stackManager.add(8, new Deposit(),"Deposit");
		} else {
			needToLogin();
		}
	}

	public void setBetslipCount(int count) {
		// Tablet shows the count in the navigation menu and phone in the options menu. A missing
		// menu drops the update.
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
		// Cleared first so repeated calls do not stack copies of the layout.
		overlay.removeAllViews();
		View content = getLayoutInflater().inflate(R.layout.new_feature, overlay, true);
		overlay.setVisibility(View.VISIBLE);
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
		// Fonts and translations must be applied after inflation because the inflated views are
		// new.
		getFontManager().updateFonts(overlay);
		getLanguageManager().updateTransilations(overlay);
		overlay.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAccountButton() {
		hideSearchIfVisible();
		getNavigationMenu().updateAccount();
		if (api.isLoggedIn()) {
			if (Constants.TABLET) {
				hideLoginDialog();
			} else {
				stackManager.addAndClearIfNotCurrent(8, new AccountMain(),"AccountMain");
			}
		} else if (Constants.TABLET) {
			showLoginDialog();
		} else {
			// Leaving screen 7 for login while logged out cancels the pending registration with
			// the server first.
			if (stackManager.getCurrent() == 7) {
				getApi().cancelRegistration(null);
			}
			stackManager.addAndClearIfNotCurrent(12, new AccountLoginFragment(),"AccountLogin");
		}
	}
    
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
	
	FinishListener onNavigationBackButtonFinishListener;
	
	@Override
	public void onNavigationBackButton() {
		// This listener is a field and may be null, unlike the inline listeners elsewhere.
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
		// Always false on phone, so the account-menu button there always opens the menu.
		return Constants.TABLET && dialogStackManager.isVisible(DialogsStackManager.Dialog.ACCOUNT_MENU);
	}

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
			if (stackManager.getCurrent()!=0) {
                stackManager.add(0, new HomeMainFragmnet(),"Home");
			}
			updateOptionsMenuFromStack();
		}
	}

	void showStartScreenReal() {
		if (Constants.TABLET) {
			// Resets the left menu to its root and slides it in. The main stack is reset only when
			// screen 0 is not already visible, so an open home screen is kept.
			mainStack.clear();
			leftStackManager.clearAllStacks();
			leftStackManager.back();
			showLeftMenuTablet();
			if (!stackManager.isVisible(0)) {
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
	void showLeftMenuTablet() {
		// The state flag keeps the slide-in from replaying when the menu is already open.
		if (m_leftMenuState != LeftMenuState.OPEN) {
			View leftView = findViewById(R.id.leftMenu);
			animationUtils.moveInFromLeft(leftView);
			m_leftMenuState = LeftMenuState.OPEN;
		}
	}

	void showStartScreen() {
		if (Constants.TABLET) {
			// Acts only on tablet and only when screen 7 is visible; closeAccount below does the
			// same for screen 8.
			if (stackManager.isVisible(7)) {
				mainStack.clear();
				if (!leftStackManager.isVisible(0)) {
					leftStackManager.addAndClear(0, new LeftMenuFragment(),"Left");
				}
				stackManager.clearAllStacks();
				stackManager.back();
			}
		}
	}
	
	void closeAccount() {
		if (Constants.TABLET) {
			if (stackManager.isVisible(8)) {
				mainStack.clear();
				if (!leftStackManager.isVisible(0)) {
					leftStackManager.addAndClear(0, new LeftMenuFragment(),"Left");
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

	void showBetslip() {
		View betslipView = findViewById(R.id.betslipMenu);
		// Already visible: skip so the slide-in does not replay.
		if (betslipView.getVisibility() == View.VISIBLE) {
			return;
		}
		// Dialogs are closed first so they do not overlap the betslip panel.
		hideDialogStack();
		// The fragment is reused by tag so its state survives hide and show.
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

	void hideBetslip() {
		BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("Betslip");
		// The fragment is told to hide even when the panel is already off screen; only the
		// animation is skipped.
		if (fragment != null) {
			fragment.hide(this);
		}
		View betslipView = findViewById(R.id.betslipMenu);
		if (betslipView.getVisibility() != View.VISIBLE) {
			return;
		}
		animationUtils.moveOutToRight(betslipView);
	}

    JSONObject link;

	boolean startedLinkLaunch;

	@Override
	public void onLoginSuccess()
	{
		getNavigationMenu().updateAccount();
		tracking.onLogin(getApi().getUser());
		getBetslipManager().setNeedToUpdate(true);
		// The push registration id is resent after login only when one was sent before, so the
		// token is bound to the logged-in user in the current language.
		if (!regid.isEmpty() && lastTokenSendToServer.length() > 0) {
			sendRegistrationIdToBackend(regid, getApi().getLanguage(), new ResultEmpty<Boolean, Boolean>());
		}
		showStartScreen();
		// A pending deep link opens after login. The login screen is closed first (back on phone,
		// dialog on tablet) so the link opens over the earlier screen. startedLinkLaunch is reset
		// so openLink treats this as a new launch.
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
					// On phone, return to home or re-show the last stacked screen, not leaving the
					// login screen on top.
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

    @Override
    public void onLoginFail(Response response) {
        // Login errors are shown only while the activity is flagged active, but the tracking call
        // below also runs when this returns early? No: the whole method, tracking included, is
        // skipped when inactive.
        if (!active) {
            return;
        }
        // Top-level "errors" wins over "user.errors"; an unreadable response leaves the message
        // empty, so no dialog is shown but the failure is still tracked.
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

        // Error code 2 hands the same response to the registration flow with both extra arguments
        // zero.
        if (response.error == 2) {
            try {
                onRegister(response.object, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the notifications one at a time, starting at index current; an index at or past the
     * end ends the chain. Any JSON error, such as a missing "buttons" array, stops this and all
     * later notifications.
     */
    public void onHandleNotificationsStandart(final JSONArray notifications, final int current) {
        try {
            if (current < notifications.length()) {
                final JSONObject notification = notifications.getJSONObject(current);
                final DialogDismissible dialog = new DialogDismissible(this);
                // The dialog cannot be closed by back or by touching outside, so only a button
                // action can move the chain on.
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
                    // Buttons 0, 1 and 2 map to positive, negative and neutral. Any fourth or
                    // later button also gets the positive key and takes over button 0's slot.
                    int key = DialogInterface.BUTTON_POSITIVE;
                    if (i == 1) {
                        key = DialogInterface.BUTTON_NEGATIVE;
                    } else if (i == 2) {
                        key = DialogInterface.BUTTON_NEUTRAL;
                    }
                    dialog.setButton(key, button.getString("text"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInstance, int buttonId) {
                            // The "web" check runs first and both checks match substrings, so a
                            // type holding both words opens the browser. Other types do nothing
                            // here.
                            String type = button.optString("type");
                            if (type.contains("web")) {
                                String link = button.optString("link");
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                startActivity(browserIntent);
                            } else if (type.contains("api")) {
                                // Only a method of exactly "post" uses the token request; anything
                                // else, missing included, sends a GET.
                                if ("post".equals(button.optString("method"))) {

                                    getApi().postUsingToken(button.optString("url"), new ArrayList<>(),
                                            new RalnoRelAPI.ResponseListener() {
                                                @Override
                                                public void onResponse(Response response) {
                                                    try {
                                                        // A response without "user" is logged and ignored;
                                                        // the dialog still closes.
                                                        getApi().updateFromUser(response.object.getJSONObject("user"));
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    // The flag cleared above is set again before dismiss
                                                    // on both success and error, so the chain continues
                                                    // whatever the server answers.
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
                        // Recursion happens only through this dismiss callback, so the next dialog
                        // appears after the current one closes.
                        onHandleNotificationsStandart(notifications, current + 1);
                    }
                });
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
