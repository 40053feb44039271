/*
 * Fragment that shows FAQ HTML from the API in a WebView under a breadcrumb path. onCreateView
 * inflates the layout, fills the path and sets the background. onActivityCreated and language
 * changes call update(), which fetches the FAQ JSON and, if the view still exists, hands it to
 * update(json, view) to configure and load the WebView. Links go to Main.gotoLink first and
 * otherwise to an ACTION_VIEW intent, and URLs with the assets prefix are served from the app's
 * assets.
 */
package com.ralnorel.bet;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class FAQ extends BaseFragment {
  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.responsible_gambling, container, false);
    PathItem p = (PathItem) view.findViewById(R.id.path);
    p.addTextItem(getActivity().getResources().getText(R.string.ralnorel_support).toString());
    p.addTextIconTextItem(getActivity().getResources().getText(R.string.faq).toString(), R.string.icon_faq);
    addLinesToPath(p);

    WebView wv = (WebView) view.findViewById(R.id.content);

    // The background depends on the build type and the tablet flag; update sets it again when
    // content arrives.
    if (BuildConfig.type == AppType.LT) {
      wv.setBackgroundColor(getResources().getColor(R.color.path_back));
    } else if (Constants.TABLET) {
      wv.setBackgroundColor(Color.WHITE);
    } else {
      wv.setBackgroundColor(getResources().getColor(R.color.light_grey_back_1));
    }

    return view;
  }

  /**
   * The same prefix appears in the font URLs of the HTML wrapper, and shouldInterceptRequest
   * strips it to find the asset.
   */
  static private final String ASSET_PATH =  "assets://";

  void update(JSONObject json, View view) {
    WebView wv = (WebView) view.findViewById(R.id.content);

    if (BuildConfig.type == AppType.LT) {
      wv.setBackgroundResource(R.color.path_back);
    } else if (Constants.TABLET) {
      wv.setBackgroundColor(Color.WHITE);
    } else {
      wv.setBackgroundColor(getResources().getColor(R.color.light_grey_back_1));
    }

    wv.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view,  String url) {
        Main main = (Main) getActivity();
        if (main != null) {
          // Returns true on every path, so the WebView itself never navigates; unhandled links
          // leave the app through an intent.
          if (main.gotoLink(url)) {
            return true;
          }
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
        return true;
      }

      @Override
      public WebResourceResponse shouldInterceptRequest( WebView view,  String url) {
        WebResourceResponse res = super.shouldInterceptRequest(view, url);
        if (url != null && url.startsWith(ASSET_PATH)) {
          String assetPath = url.substring(ASSET_PATH.length() , url.length());
          InputStream assetStream;
          try {
            assetStream = getActivity().getAssets().open(assetPath);
            // Uses a generic MIME type; if the asset cannot be opened, the default response from
            // super is returned instead.
            res = new WebResourceResponse("application/octet-stream", "", assetStream);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        return res;
      }
    });
    wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    // Relative links and resources in the FAQ body resolve against the main server URL.
    String mainServerUrl = ((Main) getActivity()).getApi().getMainServerUrl();

    // optString gives an empty string when "text" is missing, so an empty page is loaded rather
    // than an error.
    String body = json.optString("text");
    if (BuildConfig.type == AppType.LT) {
      wv.loadDataWithBaseURL(mainServerUrl, body, "text/html", "UTF-8", null);
    } else {
      // Other build types wrap the body in a template whose "<text>" placeholder is replaced by
      // the body, applying the asset fonts to body and h2.
      wv.loadDataWithBaseURL(mainServerUrl,
"<html><head> <meta http-equiv=\"Content-Type\"content=\"text/html;charset=utf-8\"> <meta http-equiv=\"Content-Style-Type\"content=\"text/css\"> <title></title> <style type=\"text/css\"> @font-face{font-family:ProximaNova-SemiBold; src:url('assets://ProximaNova_Semibold.otf') } @font-face{font-family:ProximaNova-Bold; src:url('assets://ProximaNova_Bold.ttf') } body { font-family:ProximaNova-SemiBold } h2 { font-family:ProximaNova-Bold } </style> </head> <body> <text> </body> </html> "
.replace("<text>", body), "text/html", "UTF-8", null);
    }
  }

  void update() {
    Main main = (Main) getActivity();
    if (main == null)
      return;
    main.getApi().getFAQ(new RalnoRelAPI.ResponseFragmentJsonListener(this) {
      @Override
      public void onResponse( JSONObject json) {
        // getView is null once the fragment's view is destroyed; the response is then dropped.
        View v = getView();
        if (v != null) {
          update(json, v);
        }
      }

      // Errors are ignored, so the WebView keeps whatever it showed before.
      @Override
      public void onShowError(Response response) {
      }

    });
  }

  @Override
  public void onActivityCreated( Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    update();
  }

  @Override
  public void onLanguageChanged(Language old, Language newly) {
    // Before a view exists, both the base handling and the reload are skipped.
    if (getView() == null)
      return;
    super.onLanguageChanged(old, newly);
    update();
  }

}
