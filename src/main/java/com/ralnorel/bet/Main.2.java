package com.ralnorel.bet;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralnorel.bet.tasks.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends FragmentActivity implements IResultObserver<Boolean, Boolean>, OptionsMenu.Listener, NavigationMenu.Listener, AccountLoginFragment.Listener, RestorePassword.Listener, HomeMainFragmnet.Listener, LeftMenuFragment.Listener, Register.Listener, AccountMain.Listener, LiveBettingMenu.Listener, SportsbookFragment.Listener, LiveBettingMenuSimple.Listener, SportsbookTournament.Listener, LiveBetting.Listener, Deposit.Listener, DepositInside.Listener, Search.Listener, LanguageManager.Listener, WebDeposit.Listener, CasinoMenu.Listener, CasinoGames.Listener, CasinoGamesInside.Listener, CasinoLiveMenu.Listener, CasinoLiveGames.Listener, GameSlide.Listener, User.Listener, LiveGames.Listener, SportsBookEvent.Listener, LiveBettingTabletInPreMatch.Listener, CasinoGamesInsideLt.Listener, WebViewDialog.Listener, LocationListener {


	/**
	 * Orientation is locked whatever the device reports: tablets always landscape, phones always
	 * portrait, matching the lock set in finishOnCreate.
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


	@Override
	protected void onStart() {
		super.onStart();
		// The startup queue runs only on the first onStart. onCreate has already filled it through
		// finishOnCreate, and later onStart calls, such as returning from background, skip it.
		if(!startRunning) {
			startRunning=true;
			showProgressBarWithCount();
			// The activity itself observes the queue result through this wrapper.
			startQuaue.Run(new com.ralnorel.bet.Result<>(this));
		}
	}

	CallbackManager callbackManager;
	GoogleSignInClient googleSignInClient;

	public CallbackManager GetCallbackManager(){
		return callbackManager;
	}

	public GoogleSignInClient GetGoogleSignInClient(){
		return googleSignInClient;
	}

	/**
	 * Each signing certificate is hashed with SHA-1 and Base64-encoded. hashKey keeps the value of
	 * the last certificate. The package name and hash are offered by email and also shown in a
	 * dialog.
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


	private FirebaseAnalytics mFirebaseAnalytics;

	public FirebaseAnalytics getAnalytics(){
		return mFirebaseAnalytics;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Instance is set before anything else, so the static reference is already available while
		// the rest of onCreate runs.
		Instance = this;

		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
				.requestEmail()
				.build();
		googleSignInClient = GoogleSignIn.getClient(this, gso);
		// Any Google session is signed out on every creation of the activity.
		if(googleSignInClient!=null)
		{
			googleSignInClient.signOut();
		}
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		callbackManager = CallbackManager.Factory.create();
		// Any Facebook session is logged out too, so every creation starts without a social login.
		if(LoginManager.getInstance()!=null) {
			LoginManager.getInstance().logOut();
		}

		try {
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		} catch (Exception e) {


		}

		// This has to run before setContentView inflates the layout, or vector resources in it are
		// not picked up.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);


		showProgressBar();

		api.setDomain("");
		// Security provider problems are logged or passed to the Play Services error dialog
		// helper. onCreate continues either way.
		updateAndroidSecurityProvider(this);
		api.startCookies(getApplicationContext());
		finishOnCreate(savedInstanceState);

	}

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

	void getLogin(IResult<Boolean, Boolean> results) {
		AccountLoginFragment.FormOutside(results, this,getApi());
	}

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

	void getTranslationsFirst(IResult<Boolean, Boolean> results) {

		// With no language set, the primary endpoint is skipped and the fallback is used straight
		// away.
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
                // A missing language list, or a current language absent from it, both fall back to
                // "en".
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
	 * This path never reports OnError. Any failure here forces "en", so startup always goes on to
	 * load translations.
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

	interface FinishListener{
		void onFinish();

    }


	public static volatile boolean active;
	public static Main Instance;
	private FontManager fontManager;
	private final RalnoRelAPI api ;
	private EventsManager eventsManager;
	private EventsManager slidesEventsManager;
	private BetslipManager betslipManager;
	private Icons icons;
	private Tracking tracking;
	private final AnimationUtils animationUtils = new AnimationUtils();
	private final StackManager stackManager = new StackManager(animationUtils);
	private final DialogsStackManager dialogStackManager = new DialogsStackManager(animationUtils);
	private final LeftStackManager leftStackManager = new LeftStackManager(animationUtils);
	private LanguageManager languageManager;
	boolean showingNetworkError;
	private String regid;
	boolean intentHandled;
	private Consumer<Runnable> runOnMain;
	String lastTokenSendToServer;

	private final CasinoLive casinoLive;
	void finishOnCreate(Bundle savedInstanceState) {

		// Events stay disabled until startup job 10 turns them back on.
		setDisableEvents(true);

		intentHandled=false;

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
		// A second EventsManager with the same dependencies serves the slides, kept apart from the
		// main events.
		slidesEventsManager = new EventsManager(api, languageManager.getTranslations(),languageManager,betslipManager,getBaseContext());
		api.getUser().addListener(betslipManager);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		languageManager.loadTransilations(this);
		languageManager.addListener(this);
		animationUtils.setMain(this);
		SharedPreferences sharedPref = getSharedPreferences();

		setLanguage(sharedPref.getString("LANGUAGE_PREFERENCE", Locale.getDefault().getLanguage()));
		api.setCoefficient(Coefficient.getCoef(sharedPref.getString("COEF_PREFERENCE", Coefficient.EU.getId())));
		api.setTimeZone(TimeZone.getTimeZone(sharedPref.getString("TIME_ZONE_PREFERENCE", TimeZone.getDefault().getID())));
		tracking = new Tracking(getApplication());
		tracking.start(getApplicationContext());

		getFontManager().updateFonts(findViewById(R.id.leftMenuBack));


        if (Constants.TABLET) {
        	dialogStackManager.init(findViewById(R.id.dialogFirst), findViewById(R.id.dialogSecond), findViewById(R.id.overlay), getSupportFragmentManager(), this);
			leftStackManager.init(findViewById(R.id.leftFirst),findViewById(R.id.leftSecond), getSupportFragmentManager(), this);
			leftStackManager.add(0, new LeftMenuFragment(), "Left");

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

			this.stackManager.setMobile(true);
			findViewById(R.id.leftMenuBack).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onCloseLeftButton();
				}
			});

			// The options menu can be absent on phones, so it is hooked to user changes only when
			// present.
			OptionsMenu optionsMenu = getOptionsMenu();
			if(null != optionsMenu) {
				getApi().getUser().addListener(optionsMenu);
				optionsMenu.activateHomeButton();
			}
        }


        if (checkPlayServices()) {

			getApplicationContext();
			CreateNotificationChannel();

				FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {
						if (!task.isSuccessful()) {
							return;
						}

						regid = task.getResult();

						// The token is sent here only if one was sent before. Otherwise
						// registration is left to startup job 20.
						if(lastTokenSendToServer.length()!=0)sendRegistrationIdToBackend(regid, getApi().getLanguage(),new ResultEmpty<>());
					}
				});

        }


		// Both stack managers receive the same runOnMain consumer.
		if(stackManager!=null)
		stackManager.tasks.add(runOnMain);
		if(leftStackManager!=null)
			leftStackManager.tasks.add(runOnMain);


		// Startup sequence; each id is handled by RunTask
		startQuaue.Add(new MainJob(this, 0));
		// The ids are switch keys in RunTask, not priorities, so they are queued out of numeric
		// order. Ids 2, 3, 70, 90 and 100 are handled there but never queued here.
		startQuaue.Add(new MainJob(this, 110));
		startQuaue.Add(new MainJob(this, 60));
		startQuaue.Add(new MainJob(this, 4));
		startQuaue.Add(new MainJob(this, 20));
		startQuaue.Add(new MainJob(this, 1));
		startQuaue.Add(new MainJob(this, 50));
		startQuaue.Add(new MainJob(this, 30));
		startQuaue.Add(new MainJob(this, 10));

    }

	/**
	 * The server domain is looked up by the returned country_code. Any other code uses the
	 * "default" entry. A parse failure shows the network error but still completes with OnResult
	 * so the sequence goes on; only a failed request reports OnError.
	 */
	void startApi(IResult<Boolean, Boolean> results) {
		api.startApi(new RalnoRelAPI.ResponseListener(){
			@Override
			public void onResponse(Response response) {
				try {
					JSONObject objectd = response.object;
					String loc = objectd.optString("country_code");
					api.setLocationCountry(loc);

					JSONObject domain = objectd.optJSONObject("domain");
					if (domain.has(loc)) {
						api.setServerDomain(domain.optString(loc));
					}
					else {
						api.setServerDomain(domain.optString("default"));
					}

					objectd.optBoolean("TestFairy", true);
					JSONObject urlMap = objectd.optJSONObject("url_map");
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


	@Override
	public void onSetLanguage(String newLanguage) {
		updateTranslations(newLanguage, new ResultEmpty<>());
	}

	/**
	 * The language list is refreshed before the lookup, so newLanguage is checked against the
	 * server's current list. An unknown language switches to the default language instead. A
	 * failure while applying translations is ignored, and the language still changes.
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
				// Results complete only after a successful load. On failure the user gets a retry
				// dialog while the activity is active, and the retry repeats the whole request
				// with the same results.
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
	 * The API language is set first, so the translations request is made for the new language.
	 */
	void updateTranslations(String newLanguage,IResult<Boolean, Boolean> results) {
		getApi().setLanguage(newLanguage);
		getTranslations(newLanguage,results);
	}


	void showContentFrame()
	{
		View frameLayout = findViewById(R.id.content_frame);
		if (null != frameLayout) {
			frameLayout.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Only one update cycle can be pending: every queued callback on updateHandler is dropped
	 * before updateRunnable is posted again, first firing 4000 ms later. The home screen opens
	 * only while the activity is running and not finishing.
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

    ArrayDeque<Runnable> tasks;
    boolean startRunning;
    SequanceJob<Boolean, Boolean> startQuaue;
    Runnable updateRunnable;
    Handler updateHandler;

	public void RunTask(int taskId, IResult<Boolean, Boolean> results) {
		switch (taskId)
		{
			case 0:
				// translations
				getTranslationsFirst(results);
				break;
			case 1:
				// start api
				startApi(results);
				break;
			case 2:
				getUserStatus(results);
				break;
			case 3:
				getUserStatus(results);
				break;
			case 4:
				// server initialized
				serverInited(results);
				break;
			case 10:
				// enable events
				setDisableEvents(false);
				results.OnResult(true);
				break;
			case 20:
				// register push token
				sendRegistrationIdToBackend(regid, api.getLanguage(),results);
				break;
			case 30:
				hideProgressBarWithCount();
				results.OnResult(true);
				break;
			case 50:
				// start events
				eventsManager.StartOutside();
				slidesEventsManager.StartOutside();
				results.OnResult(true);
				break;
			case 60:
				showContentFrame();
				results.OnError(true);
				break;
			case 70:
				getBalance(results);
				break;
			case 90:
				getTest(results);
				break;
			case 100:
				getLogin(results);
				break;
			// OnError here only means no saved session could be loaded; the user status is not
			// fetched.
			case 110:
				// restore saved session
				if(api.loudSession(getSharedPreferences()))
				{
					getUserStatus(results);
				}
				else {
					results.OnError(true);
				}
				break;
		}
	}


	void copyFonts() {
		copyFont(FontManager.Condensed_Semi_Bold.name);
		copyFont(FontManager.Condensed_Bold.name);
		copyFont(FontManager.Condensed_Regular.name);
		copyFont(FontManager.Semi_Bold.name);
		copyFont(FontManager.Bold.name);
		copyFont(FontManager.Regular.name);
	}

	void copyFont(String fontName)
	{
		File file;
		InputStream myInput;
		OutputStream myOutput;

        try {
			file = new File(getFilesDir(), fontName);
			// A missing file also has length 0, so each font is copied from assets only when it is
			// absent or empty.
			if(file.length()==0) {
				myInput = getAssets().open(fontName);

				myOutput = new FileOutputStream(getFilesDir() + "/" + fontName);

				//transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[1024];
				int length;
				// The copy goes in 1024-byte chunks until read returns no more bytes.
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


	volatile boolean running;

	/**
	 * Applies to phones only. When the current screen id is 8 and the stack is not empty it goes
	 * back; otherwise the account screen is opened.
	 */
	void gotoDepthAccount(int depth) {
		if (!Constants.TABLET) {
			if (stackManager.getCurrent() == 8 && stackManager.getStackSize() > 0) {
				stackManager.back();
			} else {
				onAccountButton();
			}
		}
	}

	/**
	 * Does nothing on tablets.
	 */
	void gotoDepth(TournamentPath path, int depth) {
		if (Constants.TABLET) {
			return;
		}
		gotoDepthSport(depth, path.getSportId(), path.getCountryTitle());
	}

	/**
	 * Builds a link object of the form {"type": type}, stores it and opens it. JSON errors are
	 * only logged.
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
}
