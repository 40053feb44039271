/*
 * Fragment that opens a deposit page in a WebView and closes itself once the server's JSON reply
 * comes back. onCreateView turns the JSON params argument into form-encoded pairs and either POSTs
 * them or appends them to the URL for a GET. When a page on the API's domain under a deposit
 * return path finishes, script hands the reply text to the HTMLOUT bridge; a non-empty message is
 * shown and the fragment is closed. The host activity must implement Listener and is registered
 * with the weak events manager on attach, and string events carrying a payment return address
 * reload the WebView with that query.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebDeposit extends BaseFragment implements WeakEventsManager.WeakEventsListener{

    /**
     * Argument keys; the type "post" is the default, "get" appends the params to the URL, and any
     * other type loads the URL with no params.
     */
    public static final String PARAM_URL = "url";
    public static final String PARAM_PARAMS = "params";
    public static final String PARAM_TYPE = "type";

    private static final String LOG_TAG = WebDeposit.class.getSimpleName();

    private Listener listener;

    /**
     * Registration with the events manager happens before the cast, so an activity that is not a
     * Listener is still registered when the ClassCastException is thrown.
     */
    @Override
    public void myAttach(Activity activity) {
        super.myAttach(activity);
        try {
            getWeakEventsManager().Add(this);
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AccountLoginListener");
        }
    }

    public interface Listener {
        void onCloseWebDepositDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.web, container, false);


        // The close buttons and dialog height listener are wired only on tablets, where the
        // fragment is shown as a dialog.
        if( Constants.TABLET ){
            root.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCloseWebDepositDialog();
                }
            } );

            root.findViewById(R.id.closeButtonBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCloseWebDepositDialog();
                }
            } );

            addDialogHeightListener( root );
        }

        String url = getArguments().getString( PARAM_URL );

        // The url argument is resolved to a full address by the API before any parameters are
        // added.
        url = getApi().fullPath( url );

        String params = getArguments().getString(PARAM_PARAMS);
        String type = getArguments().getString(PARAM_TYPE,"post");
        try {
            String paramBuilder = "";
            // Encodes each key and value and ends every pair with "&": {"amount":10,"cur":"EUR"}
            // becomes "amount=10&cur=EUR&", trailing ampersand included. The JSON string must be
            // an object, or the constructor throws.
            if( params != null && params.length() > 0 ) {
                JSONTokener tokener = new JSONTokener(params);
                JSONObject jsonObj = new JSONObject(tokener); // тут массив не поддерживается
                Iterator<String> keys = jsonObj.keys();
                StringBuilder sb = new StringBuilder();
                while( keys.hasNext() ) {
                    String key = keys.next();
                    // JSONObject.NULL is not Java null, so a JSON null value is sent as the text
                    // "null".
                    if( jsonObj.get(key) != null ) {
                        String val = jsonObj.get(key).toString();
                        sb.append( URLEncoder.encode( key ) );
                        sb.append("=");
                        sb.append(URLEncoder.encode( val ) );
                        sb.append("&");
                    }
                }

                paramBuilder = sb.toString();

                // Uses "?" when the URL has no query yet and "&" otherwise: "/pay?x=1" becomes
                // "/pay?x=1&amount=10&cur=EUR&".
                if( "get".equals( type ) ){
                    sb = new StringBuilder();

                    sb.append( url );

                    if( ! url.contains( "?" ) )
                    sb.append("?");
                    else
                    sb.append("&");

                    keys = jsonObj.keys();

                    while( keys.hasNext() ) {
                        String key = keys.next();
                        if( jsonObj.get(key) != null ) {
                            String val = jsonObj.get(key).toString();
                            sb.append( URLEncoder.encode( key ) );
                            sb.append("=");

                            sb.append(URLEncoder.encode( val ) );
                            sb.append("&");
                        }
                    }

                    url = sb.toString();
                }
            }

            // The encoded body is used only by the POST branch.
            byte[] postDataBytes = EncodingUtils.getBytes( paramBuilder, "UTF-8");

            WebView webView = root.findViewById(R.id.webView);
            // Exposes processBetResponse to page script as window.HTMLOUT; bridge calls arrive off
            // the main thread, so UI work is posted with runOnUiThread, and a detached fragment
            // (null activity) is ignored.
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface           // For API 17+
                public void processBetResponse(String s) {
                    Activity activity = getActivity();
                    if( activity == null )
                        return;
                    try {
                        JSONTokener tokener = new JSONTokener( s );
                        Object obj = tokener.nextValue();
                        if( obj instanceof JSONObject ){
                            JSONObject jsonObject = (JSONObject)obj;
                            // optString returns "" for a missing key, so a reply without a message
                            // changes nothing, and the already hidden WebView stays hidden.
                            final String message = jsonObject.optString("message" );
                            if( message.length() > 0 ) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMessage(message);
                                        // Tablets close the dialog through the listener, while
                                        // phones close it with a back press.
                                        if( Constants.TABLET ){
                                            listener.onCloseWebDepositDialog();
                                       } else {
                                            activity.onBackPressed();
                                        }
                                    }
                                });

                            }
                        }

                    } catch ( Exception e ){
                        e.printStackTrace();
                    }
                }
            }, "HTMLOUT");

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


            webSettings.setUserAgentString(String.format("%s %s", webSettings.getUserAgentString(), RalnoRelAPI.getUserAgent(getContext())));

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading( WebView view, String url) {
                    try {
                        // non-http schemes are handed to an external app
                        if (    !url.startsWith("http") &&
                                url.contains("://"))
                        {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // The resolveActivity check avoids starting an intent that no app
                                // handles; any failure here is swallowed by the inner catch.
                                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    getContext().startActivity(intent);
                                }
                            } catch ( Exception e1 ){
                            }

                            return true;
                        }
                    } catch ( Exception e ) {
                        // fall through to loading in the WebView
                    }
                    view.loadUrl(url);

                    return true;
                }

                @Override
                public void onPageFinished(final WebView mWebView, final String url) {

                    // The page can finish after the fragment is detached, when getActivity is
                    // null.
                    FragmentActivity fragmentActivity = getActivity();
                    if(  fragmentActivity == null ) {
                        return;
                    }

                    Uri uri = Uri.parse(url);
                    // Assumes the host activity is Main.
                    RalnoRelAPI api = ((Main)fragmentActivity).getApi();
                    // Matches a finished page on the API's server domain whose path holds both
                    // "/deposit" and "/return.json", for example /api/deposit/12/return.json.
                    if( api != null &&
                            uri.getHost() != null &&
                            uri.getPath() != null &&
                            uri.getHost().contains( api.getServerDomain() )
                            && uri.getPath().contains( "/deposit" )
                            && uri.getPath().contains( "/return.json" )
                    ) {
                    // payment is done

                        mWebView.setVisibility(View.GONE);
                        // A JSON reply is shown as text inside the first pre element, so that text
                        // is sent to the bridge, and the view is hidden first so the raw JSON is
                        // not displayed.
                        mWebView.loadUrl("javascript:window.HTMLOUT.processBetResponse(document.getElementsByTagName('pre')[0].innerHTML);");
                    }
                }
            });

            // Only "post" sends a body; every other type, "get" included, loads the URL as it is.
            if( "post".equals( type ) ){
                webView.postUrl(url, postDataBytes);
            } else {
                webView.loadUrl( url );
            }

        } catch ( Exception r ){
            // Malformed params JSON lands here, so the view is returned with no page loaded.
            r.printStackTrace();
        }


        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * For a string event holding the payment return address, the encoded query is moved onto the
     * app's own deposit path: a query "id=5&s=ok" gives "/deposit?id=5&s=ok", which the API
     * resolves to a full address. A detached view makes getView null, and the resulting exception
     * is caught below.
     */
    @Override
    public void OnEvent(Object eventData) {

        if( eventData instanceof String && ((String) eventData).contains( "https://www.payments.example/deposit/return" ) ) {
            try {
                Uri uri = Uri.parse( (String) eventData );

                // Writes each query parameter to the debug log before the redirect.
                Set<String> queryNames = uri.getQueryParameterNames();
                for (String key :queryNames) {
                    Log.d("OnEven", " key " + key + " value " + uri.getQueryParameter(key));
                }

                Log.d("OnEven", " getQuery  " + uri.getEncodedQuery() );
                RalnoRelAPI api = getApi();
                if( api != null ) {

                    String path = uri.getEncodedQuery();
                    path = "/deposit?" + path;
                    path = api.fullPath( path );
                    Log.d("OnEven", " all Path  " + path );

                    WebView mWebView = (WebView)getView().findViewById(R.id.webView);
                    mWebView.loadUrl( path);

                }

            }catch (Exception f) {
                f.printStackTrace();
            }
        }
    }
}
