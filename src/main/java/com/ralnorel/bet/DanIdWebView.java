/*
 * Fragment that opens a page in a WebView using the url and params strings from its arguments,
 * then watches for a return URL. When the page navigates there, the profile is fetched. If the
 * user record still says Danish authentication is required, the page is opened again; otherwise
 * the API state is refreshed from the user and the activity switches to the account screen.
 */
package com.ralnorel.bet;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DanIdWebView extends BaseFragment {
	private static final String LOG_TAG = DanIdWebView.class.getSimpleName();

	private class Client extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from loading the return URL itself; the profile
			// request is started on the UI thread so the progress bar can be shown.
			if (url.endsWith("sportsbook.example/")){
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgressBar();
						getApi().getProfile(new RalnoRelAPI.ResponseListener() {
							@Override
							public void onResponse(Response response) {
								hideProgressBar();
								try {
									JSONObject user = response.object.getJSONObject("user");
									// Matches only when user.denmark.auth is exactly "required"; a
									// missing auth gives an empty string from optString.
									if (user.has("denmark")
											&& user.getJSONObject("denmark").optString("auth").equals("required")) {
										DanIdWebView.this.open(getView());
										return;
									}
									getApi().updateFromUser(user);
									Main a = (Main) getActivity();
									if (a != null)
										a.showAccountFirst();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							@Override
							public void onError(Response response) {
								hideProgressBar();
							}
						});
					}
				});
				return true;
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

	}

	/**
	 * Does nothing when the fragment has no view, so a reopen after the view is gone is skipped.
	 */
	void open(View view) {
		if (view == null)
			return;
		Bundle args = getArguments();
		String url = args.getString("url");
		String params = args.getString("params");

		try {
			StringBuilder data = new StringBuilder();
			// Each key of the JSON object in params becomes a URL-encoded key=value pair followed
			// by &, so {"a":"1 2"} gives a=1+2&. A non-empty result is sent as a POST body;
			// otherwise the URL is loaded with GET.
			if (params != null) {
				if (params.length() > 0) {
					JSONTokener tokener = new JSONTokener(params);
					JSONObject json = new JSONObject(tokener);
					Iterator<String> keys = json.keys();
					while (keys.hasNext()) {
						String k = keys.next();
						String v = json.get(k).toString();
						data.append(URLEncoder.encode(k));
						data.append("=");
						data.append(URLEncoder.encode(v));
						data.append("&");
					}
				}
			}
			byte[] postData = EncodingUtils.getBytes(data.toString(), "BASE64");

			WebView wv = view.findViewById(R.id.webView);
			WebSettings web = wv.getSettings();
			web.setJavaScriptEnabled(true);
			web.setUserAgentString(getApi().getUserAgent());
			web.setBuiltInZoomControls(true);
			wv.setWebViewClient(new Client());
			if (data.length() > 0)
				wv.postUrl(url, postData);
			else
				wv.loadUrl(url);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.danid_web, container, false);
		open(view);
		return view;
	}
}
