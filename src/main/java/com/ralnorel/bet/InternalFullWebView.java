/*
 * Fragment that shows a WebView with JavaScript on and the app's user agent. From its arguments it
 * loads either inline HTML or a URL.
 */
package com.ralnorel.bet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class InternalFullWebView extends BaseFragment
{
	private static final String LOG_TAG = InternalFullWebView.class.getSimpleName();
	public static final String URL_PARAM = "url";
	public static final String DATA_PARAM = "DATA_PARAM";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.web_view_progress_bar, container, false);
		// Arguments must be set before the view is created, because getArguments() is dereferenced
		// directly.
		String url = getArguments().getString(URL_PARAM);
		WebView webView = (WebView) view.findViewById(R.id.content);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUserAgentString(RalnoRelAPI.getUserAgent(getContext()));
		
		String data = getArguments().getString(DATA_PARAM);

		// Non-empty DATA_PARAM HTML takes priority and is loaded with a null base URL. In that
		// case URL_PARAM is ignored.
		if (data != null && !data.isEmpty())
			webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
		else
			webView.loadUrl(url);
		
		return view;
	}
}
