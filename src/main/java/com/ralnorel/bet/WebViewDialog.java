/*
 * Dialog fragment that shows an HTML string from its arguments in a transparent, full-screen,
 * title-less window. The layout's two close buttons dismiss it, and Main's language and font
 * managers restyle the inflated views. The host activity must implement Listener.
 */
package com.ralnorel.bet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

public class WebViewDialog extends DialogFragment {

    public static final String PARAM_URL = "url";
    public static final String PARAM_DATA = "data";

    public static final String WebViewDialog = "deposit";

    private Listener listener;

    /**
     * The androidx Context overload also calls this deprecated one when an activity is present, so
     * myAttach may run twice, assigning the same listener each time.
     */
    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        myAttach( activity );
    }

    @Override
    public void onAttach( Context activity ) {
        super.onAttach( activity );
        myAttach( getActivity() );
    }

    /**
     * A host that does not implement Listener makes attaching throw ClassCastException.
     */
    public void myAttach( Activity activity ){
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AccountLoginListener");
        }
    }

    public interface Listener {
         void onCloseDialog();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // requestFeature throws once content has been added to the window, so that failure is
        // logged and ignored.
        Window window = getDialog().getWindow();
        try {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        } catch ( Exception k ) {
            k.printStackTrace();
        }

        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Transparent window and WebView backgrounds let only the layout's own content show.
        window.setBackgroundDrawable(new ColorDrawable( Color.TRANSPARENT  )  );

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View root = inflater.inflate(R.layout.deposit_info, container, false);

        root.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        } );

        root.findViewById(R.id.closeButtonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        } );

        ((Main)getActivity()).getLanguageManager().updateTransilations( root );
        ((Main)getActivity()).getFontManager().updateFonts( root );



        WebView webView = (WebView) root.findViewById( R.id.info );
        webView.setWebViewClient( new WebViewClient());
        webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = webView.getSettings();

        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowContentAccess(true);
        // Cached copies are used whenever available, even when stale, and the network only on a
        // miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Draws the WebView in a software layer instead of a hardware one.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webSettings.setUserAgentString(String.format("%s %s", webSettings.getUserAgentString(), RalnoRelAPI.getUserAgent(getContext())));

        Bundle bundle = getArguments();
        // PARAM_URL is the base address and PARAM_DATA the HTML, each defaulting to ""; missing
        // arguments make getArguments null and this throws.
        webView.loadDataWithBaseURL( bundle.getString( PARAM_URL , "")    ,
                bundle.getString( PARAM_DATA , "")
                ,"text/html"
                ,"UTF-8"
                ,null);

        return root;
    }

}
