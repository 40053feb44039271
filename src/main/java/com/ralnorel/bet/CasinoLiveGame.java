/*
 * Shows one live-casino game inside a WebView. onCreateView inflates the layout, reads the game id
 * from the ID_PARAM argument and configures the WebView. onActivityCreated then requests that game
 * from the API and loads the returned "html" string into the same WebView. The id has to be read
 * in onCreateView first, because the request in onActivityCreated uses it.
 */
package com.ralnorel.bet;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CasinoLiveGame extends BaseFragment
{
	public static final String ID_PARAM = "ID_PARAM";

	private static final String LOG_TAG = CasinoLiveGame.class.getSimpleName();
	private String id;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.web_view_progress_bar, container, false);

		// The fragment must be created with an arguments Bundle; without one, getArguments()
		// returns null and this line throws.
		id = getArguments().getString(ID_PARAM);

		WebView webView = (WebView)v.findViewById(R.id.content);

		// Setting a WebViewClient keeps page navigations inside this WebView instead of opening an
		// external browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setDatabaseEnabled(true);
		webSettings.setAllowFileAccess(false);



		webSettings.setJavaScriptEnabled(true);

		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webSettings.setAllowContentAccess(true);

		// The file-URL access setters only exist from API 16 (Jelly Bean), so they are guarded by
		// the SDK check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
			webSettings.setAllowContentAccess(true);
			webSettings.setAppCacheEnabled(true);
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getApi().getLiveCasinoGame(id, new RalnoRelAPI.ResponseListener()
		{
			@Override
			public void onResponse(Response response)
			{
				if (response.object == null)
				{
					return;
				}

				// The response can arrive after the fragment's view has been destroyed; getView()
				// is then null and the callback stops before touching it.
				View v = getView();

				if (v == null)
				{
					return;
				}

				WebView webView = (WebView)v.findViewById(R.id.content);

				// optString yields an empty string when the key is missing, so a response without
				// "html" leaves the WebView unchanged.
				String html = response.object.optString("html");

				if (!html.isEmpty())
				{
					webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				}
			}

			// Errors are ignored, so the WebView stays blank.
			@Override
			public void onError(Response response)
			{

			}
		});
	}
}
