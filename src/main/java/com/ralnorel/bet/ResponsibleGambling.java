package com.ralnorel.bet;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

public class ResponsibleGambling extends BaseFragment {
    private static final String LOG_TAG = ResponsibleGambling.class.getSimpleName();

    public ResponsibleGambling() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View veiw =  inflater.inflate(R.layout.responsible_gambling, container, false);

        PathItem path = (PathItem) veiw.findViewById(R.id.path);

        path.addTextItem(getActivity().getResources().getText(R.string.ralnorel_support).toString());
        path.addTextIconTextItem(getActivity().getResources().getText(R.string.responsible_gambling).toString(),
                R.string.icon_responsible_gambling);

        addLinesToPath(path);


        final WebView content = (WebView)veiw.findViewById(R.id.content);

        // The LT build type takes priority over the tablet check when choosing the background.
        if(BuildConfig.type == AppType.LT) {
            content.setBackgroundColor(getResources().getColor(R.color.path_back));
        }
        else if(Constants.TABLET) {
            content.setBackgroundColor(Color.WHITE);
        }
        else {
            content.setBackgroundColor(getResources().getColor(R.color.light_grey_back_1));
        }

        content.getSettings().setJavaScriptEnabled(true);
        content.setWebViewClient(new WebViewClient() {
            // Main.gotoLink gets the first chance to handle the link; otherwise it opens through
            // an ACTION_VIEW intent. Both branches return true, so the WebView never navigates by
            // itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Main main = ((Main)getActivity());
                if(main != null) {
                    if(main.gotoLink(url)) {
                        return true;
                    }
                }

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);

                return true;
            }

            private static final String ASSET_PATH = "assets://";

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The default response is kept as the fallback, both for other URLs and when the
                // asset can't be opened.
                WebResourceResponse response = super.shouldInterceptRequest(view,url);

                if( url != null && url.startsWith(ASSET_PATH) ) {
                    String fileName  = url.substring(ASSET_PATH.length(), url.length());
                    try {
                        InputStream assetStream = getActivity().getAssets().open(fileName);

                        final String type = "application/octet-stream";
                        final String encoding = "";
                        response = new WebResourceResponse(type, encoding, assetStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return response;
            }

        });
        update(content);

        return veiw;
    }

    /**
     * Chains two requests: the style first, then the text, so the text request is only made once a
     * style with a JSON object has arrived. Errors from either request are ignored and leave the
     * current page as it is.
     */
    void update(final WebView content) {
        getApi().getStyle(new RalnoRelAPI.ResponseFragmentCheckListener(this, new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response style) {
                if(style.object != null) {
                    final String helpStyle = getString(R.string.help_style);
                    final String styleText = style.object.optString("text");
                    getApi().getResponsibleGambling(new RalnoRelAPI.ResponseFragmentCheckListener(ResponsibleGambling.this, new RalnoRelAPI.ResponseListener() {
                        @Override
                        public void onResponse(Response help) {
                            if(help.object != null) {
                                // Clears the previous page before the new HTML is loaded.
                                content.loadUrl("about:blank");
                                // Fills the help_style template. ":body" is replaced first, so any
                                // ":style" inside the text is also replaced. For example,
                                // ":style|:body" with style "S" and text "T" gives "S|T".
                                String text = helpStyle.replace(":body", help.object.optString("text")).replace(":style", styleText);
                                content.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
                            }
                        }

                        @Override
                        public void onError(Response answer) {
                        }
                    }));
                }
            }

            @Override
            public void onError(Response answer) {
            }
        }));
    }
    @Override
    public void onLanguageChanged(Language oldLanguage, Language newLanguage) {
        View fragmentView = getView();
        // Without a view there is nothing to reload, so the super call is skipped as well.
        if(fragmentView == null) {
            return;
        }
        super.onLanguageChanged(oldLanguage, newLanguage);
        WebView content = (WebView) fragmentView.findViewById(R.id.content);

        update(content);
    }

}
