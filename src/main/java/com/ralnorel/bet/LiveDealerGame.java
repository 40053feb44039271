/*
 * Shows a live dealer game in a landscape WebView and reports back to the calling activity through
 * its result. onCreate reads the page to show from the intent extras: a URL, or raw HTML with an
 * optional base URL. It also builds the session timer and the reality check dialog, which the
 * lifecycle methods later resume, pause and stop together with the WebView. Every navigation and
 * resource request passes through handle(). Certain paths there end the activity with a result URI
 * of "transactions" or "deposit", and the dialog callbacks use "logout" or "transactions" in the
 * same way.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.URL;
import java.nio.charset.Charset;

public class LiveDealerGame extends Activity implements
		RealityCheckDialog.Listener {

	private static final String LOG_TAG = LiveDealerGame.class.getSimpleName();

	private final FontManager fontManager = new FontManager(this);

	/**
	 * Intent extra keys: URL_PARAM is a page to load, DATA_PARAM is raw HTML, and BASE_PARAM is
	 * the base URL used to resolve that HTML's relative links.
	 */
	public static final String URL_PARAM = "URL_PARAM";
	public static final String BASE_PARAM = "BASE_PARAM";
	public static final String DATA_PARAM = "DATA_PARAM";

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onResume() {
		super.onResume();

		// The WebView is looked up again here rather than kept in a field, and the null check
		// covers a layout without the content view.
		final WebView mainWebView = (WebView) findViewById(R.id.content);
		if (mainWebView != null) {
			mainWebView.onResume();
		}

		sessionTimer.start();

		realityCheckDialog.resume();


	}

	@Override
	public void onPause() {
		super.onPause();

		sessionTimer.pause();

		final WebView mainWebView = (WebView) findViewById(R.id.content);
		if (mainWebView != null) {
			mainWebView.onPause();
		}
		realityCheckDialog.pause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		sessionTimer.stop();
		realityCheckDialog.stop();

		WebView mainWebView;

		// The WebView is destroyed after the timer and dialog are stopped. Any exception is only
		// printed, so the rest of teardown is unaffected.
		try {
			mainWebView = (WebView) findViewById(R.id.content);
			if(mainWebView != null){
				mainWebView.destroy();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}


	}

	/**
	 * Created in onCreate and driven by the lifecycle methods. Its listener writes the elapsed
	 * session time into the timer label.
	 */
	PeriodicTimerMega sessionTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.activity_web_live_dealer);

		Bundle extras = getIntent().getExtras();
		// The dialog must exist before onResume, which calls resume() on it without a null check.
		realityCheckDialog = new RealityCheckDialog(this, extras, this);

		final String data = extras.getString(DATA_PARAM, "");
		final WebView mainWebView = (WebView) findViewById(R.id.content);

		DisplayMetrics metrics = this.getResources().getDisplayMetrics();

		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		// The period is 1000 ms. The running time is divided by 1000 before formatting, so 125000
		// ms is passed on as 125 seconds.
		sessionTimer = new PeriodicTimerMega(1000, new PeriodicTimerMega.Listener() {

			boolean opa = false;


			@Override
			public void start() {
				// Show the elapsed session time
				TextView textView =(TextView) findViewById(R.id.timer);
				if(textView != null){
					textView.setText(Utils.secondsToTimeString(sessionTimer.getRunningTime() / 1000));
				}
			}
		});
		sessionTimer.start();


		fontManager.updateFonts(findViewById(R.id.timer));


		final String url = extras.getString(URL_PARAM, "");
		final String baseUrl = extras.getString(BASE_PARAM, "");

		// With neither a URL nor HTML there is nothing to display, so the activity closes. The
		// timer has already been started at this point.
		if (data.isEmpty() && url.isEmpty()) {
			finish();
			return;
		}

		final WebSettings settings = mainWebView.getSettings();

		// Appends the app's own user agent tag and the "inWrapper" marker to the default WebView
		// user agent string.
		settings.setUserAgentString(String.format("%s %s inWrapper", settings.getUserAgentString(), RalnoRelAPI.getUserAgent(getBaseContext())));

		mainWebView.setWebChromeClient(new WebChromeClient());

		mainWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Returning null lets the WebView fetch the resource normally even when handle()
				// matched. Only handle()'s side effects, such as setting the result and finishing,
				// take effect.
				if (handle(url)) {
					return null;
				}
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Matched URLs are not loaded. Every other URL is loaded into this same view
				// instead of being handed to another app.
				if (handle(url)) {
					return true;
				}
				view.loadUrl(url);
				return true;
			}
		});

		settings.setAppCacheEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setPluginState(android.webkit.WebSettings.PluginState.ON);
		settings.setAllowContentAccess(true);
		settings.setDisplayZoomControls(false);

		settings.setSupportZoom(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

		mainWebView.setHorizontalScrollBarEnabled(false);
		mainWebView.setVerticalScrollBarEnabled(false);
		mainWebView.setScrollContainer(false);

		// A scale of 1, together with wide viewport and overview mode, makes the page start zoomed
		// out to fit the screen width.
		mainWebView.setInitialScale(1);

		mainWebView.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(mainWebView, true);
		}
		CookieManager.getInstance().setAcceptCookie(true);

		mainWebView.getSettings().setLoadWithOverviewMode(true);
		mainWebView.getSettings().setUseWideViewPort(true);

		mainWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		mainWebView.setScrollbarFadingEnabled(false);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		mainWebView.loadUrl("about:blank");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
			settings.setAllowContentAccess(true);
			settings.setAppCacheEnabled(true);
		}
		// Chooses how to load. With no URL and no base, the HTML is Base64 encoded for loadData.
		// With only a base URL, loadDataWithBaseURL is used. With a URL, that URL is loaded and
		// any HTML is ignored.
		if (url.isEmpty() && baseUrl.isEmpty()) {
			mainWebView.loadData(Base64.encodeToString(data.getBytes(Charset.forName("UTF-8")), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
		} else if (url.isEmpty()) {
			mainWebView.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", null);
		} else {
			mainWebView.loadUrl(url);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	private RealityCheckDialog realityCheckDialog;

	@Override
	public void onCloseScreeen() {
		Intent resultIntent = new Intent();
		resultIntent.setData(Uri.parse("logout"));
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void onOpenTransactions() {
		Intent resultIntent = new Intent();
		resultIntent.setData(Uri.parse("transactions"));
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Checks URL paths by suffix. A path ending in /CasinoBack or /livedealerback finishes the
	 * activity and returns true, and it sets the "transactions" result only when the query has
	 * reason=10; for example, ".../livedealerback?reason=10" does so, while reason=3 finishes with
	 * the default canceled result. A path ending in /transactions or /deposit sets that result and
	 * finishes, but returns false. A URL that does not parse throws inside the try block, so the
	 * method returns false.
	 */
	protected boolean handle(String url) {

		try {
			URL urlObj = new URL(url);

			if (urlObj.getPath().endsWith("/CasinoBack") || urlObj.getPath().endsWith("/livedealerback")) {
				UrlQuerySanitizer queryCleaner = new UrlQuerySanitizer(url);
				String reason = queryCleaner.getValue("reason");
				if ("10".equals(reason)) {

					Intent resultIntent = new Intent();
					resultIntent.setData(Uri.parse("transactions"));
					setResult(Activity.RESULT_OK, resultIntent);
				}
				finish();

				return true;
			} else if (urlObj.getPath().endsWith("/transactions")) {

				final Intent resultIntent = new Intent();
				resultIntent.setData(Uri.parse("transactions"));
				setResult(RESULT_OK, resultIntent);

				finish();

			} else if (urlObj.getPath().endsWith("/deposit")) {

				Intent resultIntent = new Intent();
				resultIntent.setData(Uri.parse("deposit"));
				setResult(RESULT_OK, resultIntent);

				finish();

			}


		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
