/*
 * Activity that reuses the live games layout and loads one fixed remote page into its WebView with
 * JavaScript on. The plain WebViewClient keeps link navigation inside the view.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LiveGamesFragment extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.live_games_activity);

        WebView wv1 = (WebView)findViewById(R.id.content);
        wv1.getSettings().setJavaScriptEnabled(true);
        wv1.setWebViewClient(new WebViewClient());
        wv1.loadUrl("https://betgames9.betgames.tv/ext/client/index/testpartner/PARTNER_TOKEN/en/0/0/0/default");
    }
}
