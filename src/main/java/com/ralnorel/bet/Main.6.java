package com.ralnorel.bet;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.json.JSONObject;

/**
 * One activity hosts every screen. The main, left and dialog stacks are switched by number, and
 * each action has a tablet path and a phone path.
 */
public class Main
		extends FragmentActivity
		implements IResultObserver<Boolean, Boolean>, OptionsMenu.Listener, NavigationMenu.Listener,
				AccountLoginFragment.Listener, RestorePassword.Listener, HomeMainFragmnet.Listener,
				LeftMenuFragment.Listener, Register.Listener, AccountMain.Listener, LiveBettingMenu.Listener,
				SportsbookFragment.Listener, LiveBettingMenuSimple.Listener, SportsbookTournament.Listener,
				LiveBetting.Listener, Deposit.Listener, DepositInside.Listener, Search.Listener, LanguageManager.Listener,
				WebDeposit.Listener,
				CasinoMenu.Listener, CasinoGames.Listener, CasinoGamesInside.Listener, CasinoLiveMenu.Listener,
				CasinoLiveGames.Listener, GameSlide.Listener, User.Listener,
				LiveGames.Listener, SportsBookEvent.Listener,
				LiveBettingTabletInPreMatch.Listener, CasinoGamesInsideLt.Listener, WebViewDialog.Listener,
				LocationListener {

	/**
	 * Set back to false on every new intent, so that intent is handled again.
	 */
	boolean intentHandled;

	// Called again once a pending redirect has finished
	interface FinishListener {
		void onFinish();
	}

	public void onPromotionsButton(String url, int depth, boolean noShowParam) {
		// Stack 7 holds the tablet Register fragment, so a registration in progress is cancelled
		// before the view is replaced.
		if (stackManager.getCurrent() == 7)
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
			stackManager.addShowType(b, 0);
			f.setArguments(b);
			// A new fragment goes on top only while stack 16 is current and holds fewer than two
			// entries. Otherwise the stack is reset, so repeated calls don't keep making it
			// deeper.
			if ((stackManager.getCurrent() == 16) && (stackManager.getStackSize(16) < 2))
				stackManager.add(16, f, "PROMOTIONS");
			else {

				stackManager.addAndClear(16, f, "PROMOTIONS");

			}


		} else {
			BaseFragment f = new Promotions();
			OptionsMenu h = getOptionsMenu();
			if (h != null) h.disableAll();
			showContent();
			f.setArguments(b);
			if ((stackManager.getCurrent() == 16) && (stackManager.getStackSize(16) < 2))
				stackManager.add(16, f, "PROMOTIONS");
			else {

				stackManager.addAndClear(16, f, "PROMOTIONS");

			}
			updateOptionsMenuFromStack();
		}
	}
	@Override
	public void onLiveCasinoButton() {
		// When handledRedirect returns false, nothing below runs. The listener later calls this
		// method again from the top, so every step after this guard may run on that second call.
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
			leftStackManager.addAndClear(4, new CasinoLiveMenu(), "CasinoLiveMenu");
			Bundle b = new Bundle();
			BaseFragment f = new CasinoLiveGames();
			stackManager.addShowType(b, 2);
			f.setArguments(b);
			stackManager.addAndClear(15, f, "CasinoLiveGames");
		} else {
			OptionsMenu h = getOptionsMenu();
			if (h != null) h.disableAll();
			showContent();
			stackManager.add(15, new CasinoLiveGames(), "CasinoLiveMenu");
			updateOptionsMenuFromStack();
		}
	}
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
			leftStackManager.addAndClear(4, new CasinoLiveMenu(), "CasinoLiveMenu");
			Bundle b = new Bundle();
			BaseFragment f = new CasinoLiveGamesCategory();
			stackManager.addShowType(b, 2);
			f.setArguments(b);
			stackManager.addAndClear(15, f, "CasinoLiveGamesCategory");
		} else {
			OptionsMenu h = getOptionsMenu();
			if (h != null) h.disableAll();
			showContent();
			stackManager.add(15, new CasinoLiveGamesCategory(), "CasinoLiveGamesCategory");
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

		if (Constants.TABLET) {
			mainStack.clear();
			stackManager.add(1, new ResponsibleGambling(), "ResponsibleGambling");
		} else {
			OptionsMenu h = getOptionsMenu();
			if (h != null) h.disableAll();
			showContent();
			stackManager.add(1, new ResponsibleGambling(), "ResponsibleGambling");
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
			stackManager.add(2, new FAQ(), "FAQ");
		} else {
			OptionsMenu h = getOptionsMenu();
			if (h != null) h.disableAll();
			showContent();
			stackManager.add(2, new FAQ(), "FAQ");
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
			stackManager.add(3, new Support(), "Support");
		} else {
			OptionsMenu h = getOptionsMenu();
			if (h != null) h.disableAll();
			showContent();
			stackManager.add(3, new Support(), "Support");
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
			stackManager.add(4, new About(), "About");
		} else {
			OptionsMenu h = getOptionsMenu();
			if (h != null) h.disableAll();
			showContent();
			stackManager.add(4, new About(), "About");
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
	@Override
	public void onLeftSearchButton() {
		if (!handledRedirect(new FinishListener() {
			@Override
			public void onFinish() {
				onLeftSearchButton();
			}
		}))
			return;

		// A tablet always shows search. A phone toggles it based on its current visibility.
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
	void showLeft() {
		getNavigationMenu().hideButtons();
		findViewById(R.id.leftMenuBack).setVisibility(View.VISIBLE);
		final View mainMenu = findViewById(R.id.mainMenu);
		final View leftMenu = findViewById(R.id.leftMenu);
		int screenWidth = (int) getWindowManager().getDefaultDisplay().getWidth();
		// The open menu leaves a grey strip of R.dimen.grey_space. A 1080 px screen with a 120 px
		// strip gives menuWidth 960.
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

		// Animates the left menu's margin from where it is now to 0. The main view's margin is
		// always menuWidth plus that value, so both panels slide together. With menuWidth 960 and
		// value -480, the left margin is -480 and the main margin is 480.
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
	void animateLeft(float val) {
		findViewById(R.id.leftMenuBack).setVisibility(View.VISIBLE);
		getFontManager().updateFonts(findViewById(R.id.leftMenuBack));
		final View mainMenu = findViewById(R.id.mainMenu);
		final View leftMenu = findViewById(R.id.leftMenu);
		int screenWidth = (int) getWindowManager().getDefaultDisplay().getWidth();
		final int menuWidth = (int) (screenWidth - getResources().getDimension(R.dimen.grey_space));
		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) leftMenu.getLayoutParams();
		// Margins are reset before the offset is applied, so val is an absolute position and not
		// added to the previous drag.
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
		// With menuWidth 960, val 50 becomes 0 and val -2000 becomes -960.
		if (value > 0)
			value = 0;
		else {
			if (value < -menuWidth)
				value = -menuWidth;
		}
		lp2.setMargins(menuWidth + value, 0, 0, 0);
		mainMenu.setLayoutParams(lp2);
		lp.setMargins(value, 0, 0, 0);
		leftMenu.setLayoutParams(lp);
		mainMenu.invalidate();
		leftMenu.invalidate();

	}
	void hideLeft() {
		getNavigationMenu().showButtons();
		findViewById(R.id.leftMenuBack).setVisibility(View.VISIBLE);
		final View mainMenu = findViewById(R.id.mainMenu);
		final View leftMenu = findViewById(R.id.leftMenu);
		int screenWidth = (int) getWindowManager().getDefaultDisplay().getWidth();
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

		// Slides from the current margin to -menuWidth, which leaves the left menu entirely off
		// screen.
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
		// The backdrop disappears as soon as the slide starts. The menu itself is only set to GONE
		// once the slide ends, so it stays visible while it moves.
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

	@Override
	public void onLogoutSucces() {
		getBetslipManager().setNeedToUpdate(true);
		if (Constants.TABLET) {
			hideDialogStack();
			closeAccount();
		} else {
			stackManager.clearStack(8);
			// On a phone, stack 8 is cleared. The view goes home only when the current stack is
			// not 0.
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

		// Calls the overload with a null bundle, so Deposit gets no arguments.
		onAccountDeposit(null);
	}

	public void onAccountDeposit(Bundle b) {
		showContent();
		Fragment f = new Deposit();
		f.setArguments(b);
		if (Constants.TABLET) {
			// The deposit dialog stack is cleared first, so it never holds more than one Deposit.
			dialogStackManager.clearStack(DialogsStackManager.Dialog.DEPOSIT);
			dialogStackManager.add(DialogsStackManager.Dialog.DEPOSIT, f, "Deposit");
		} else {
			addToAccount("Account.Deposit", f);
		}
	}

	/**
	 * Every account screen goes on stack 8. On a tablet the left menu is shown first.
	 */
	public void addToAccount(String tag, Fragment f) {
		if (Constants.TABLET)
			showLeftMenuTablet();
		stackManager.add(8, f, tag);
	}

	public void openDanIdWebView(String user, String password) {
		showContent();
		Bundle b = new Bundle();
		// The user and password are passed to the fragment as arguments, next to the server URL.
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

	public void onAccountProfile(boolean fromAccountMenu) {
		// The dialog stack stays open only when the call comes from the account menu while that
		// menu is visible.
		if (!fromAccountMenu || !accountMenuVisible())
			hideDialogStack();
		showContent();
		// On a phone, asking for the profile from the account menu does nothing while AccountMain
		// is already on top.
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

	@Override
	public void onRegister(JSONObject data, int step, int stepCount) {
		// Steps past stepCount are ignored. A step equal to stepCount still opens a Register
		// fragment.
		if (step <= stepCount) {
			getTracking().onRegistrationStep(step);
			Bundle b = new Bundle();
			Fragment f = new Register();
			f.setArguments(b);
			if (Constants.TABLET) {
				dialogStackManager.hide();
				// If stack 7 is already showing, the new step is stacked on it. Otherwise the left
				// menu and main stack are rebuilt first.
				if (stackManager.isVisible(7)) {
					stackManager.add(7, f, "Register");
					mainStack.push(new MainStack.NodeMainStack(stackManager));
				} else {
					mainStack.clear();
					showLeftMenuTablet();
					// The left menu fragment is only recreated when stack 0 of the left side is
					// not visible.
					if (!leftStackManager.isVisible(0))
						leftStackManager.addAndClear(0, new LeftMenuFragment(), "Left");
					// While stack 0 is visible, Register is added above it and stack 0 stays
					// below. Otherwise stack 7 is reset.
					if (stackManager.isVisible(0))
						stackManager.add(7, f, "Register");
					else
						stackManager.addAndClear(7, f, "Register");
					// An empty stack gets a node that also holds the api. In every other case a
					// plain node is pushed.
					if (stackManager.size() == 0)
						mainStack.push(new MainStack.NodeMainStackCancelRegistration(stackManager, getApi()));
					else
						mainStack.push(new MainStack.NodeMainStack(stackManager));
				}
			} else if (stackManager.isVisible(8)) {
				stackManager.add(8, f, "Account.Register");
			} else {
				stackManager.addAndClear(8, f, "Account.Register");
			}
		}
	}

	protected void closeTabletRegistration() {
		// Does nothing unless stack 7 is visible. Registration is cancelled before its stack is
		// cleared and the view goes back.
		if (stackManager.isVisible(7)) {
			getApi().cancelRegistration(null);
			stackManager.clearStack(7);
			stackManager.back();
			mainStack.clear();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The data string is null when the intent carries no URI. intentHandled is reset so the
		// new intent is processed again.
		getWeakEventsManager().FireEvent(intent.getDataString());
		setIntent(intent);
		intentHandled = false;
		super.onNewIntent(intent);
	}

	private void sendNotification(String title, String text, String tag, String link) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, Main.class);
		intent.putExtra("EXTRA_LINK_PROPERTY", link);
		// The request code comes from the current time, reduced modulo Integer.MAX_VALUE so it
		// fits a non-negative int. PendingIntent matching ignores extras, so a repeated request
		// code would reuse an earlier intent and its old link.
		PendingIntent pi = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
				intent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setAutoCancel(true)
				.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setContentText(text);
		// From Android 8 on, a notification is only shown if a channel with this id exists.
		builder.setChannelId("notifications");
		builder.setContentIntent(pi);
		// The id is always 1, so a new notification with the same tag replaces the old one.
		// Notifications with different tags stay side by side.
		nm.notify(tag, 1, builder.build());
	}

	private final RalnoRelAPI api;
	private final StackManager stackManager = new StackManager(animationUtils);
	private final DialogsStackManager dialogStackManager = new DialogsStackManager(animationUtils);
	private final LeftStackManager leftStackManager = new LeftStackManager(animationUtils);
	private Tracking tracking;
	private final MainStack mainStack;

}
