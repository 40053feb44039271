package com.ralnorel.bet;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Shows one casino game in a WebView. The game id comes from the ID_PARAM argument, and the game
 * markup is fetched once the activity is created.
 */
public class CasinoGame extends BaseFragment {

    public static final String ID_PARAM = "ID_PARAM";
    private static final String LOG_TAG = CasinoGame.class.getSimpleName();

    public interface Listener {
        void onCloseWebDepositDialog();
    }

    private String id;
    private Listener listener;

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     *
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.responsible_gambling, container, false);
        PathItem path = (PathItem) view.findViewById(R.id.path);
        path.addTextItem(getActivity().getResources().getText(R.string.ralnorel_support).toString());
        path.addTextIconTextItem(getActivity().getResources().getText(R.string.deposit).toString(), R.string.icon_casino);
        addLinesToPath(path);

        Bundle bundle = this.getArguments();
        //noinspection ConstantConditions
        id = bundle.getString(ID_PARAM);


        WebView web = (WebView) view.findViewById(R.id.content);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load, so a page with a bad certificate stays blank
                // instead of loading.
                handler.cancel();
            }


        });

        web.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = web.getSettings();

        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(false);
        // The game content gets JavaScript and may open windows without a user gesture.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        // These WebSettings setters exist only from API 16 (Jelly Bean), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);

            webSettings.setAllowContentAccess(true);
            webSettings.setAppCacheEnabled(true);
        }

        return view;
    }

    /**
     * Called when the fragment's activity has been created and this
     * fragment's view hierarchy instantiated.  It can be used to do final
     * initialization once these pieces are in place, such as retrieving
     * views or restoring state.  It is also useful to actually load a data
     * model for the fragment using the data in the Bundle, such as restoring
     * the correct list navigation state.
     * You can also use this method to show UI to the user for collecting the
     * initial values you need.
     *
     * <p>This is called at a time when the fragment's View has been
     * created but before any saved state has been restored in to the view.
     * Implementations can use this to place their saved state, but must
     * take care only to modify things related to the UI, not the internal
     * state of the fragment.
     *
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, so id is already set.
        getApi().getCasinoGame(id, new RalnoRelAPI.ResponseFragmentJsonListener(this) {

            @Override
            public void onShowError(Response response) {

            }

            @Override
            public void onResponse(JSONObject object) {

                View view = getView();
                // The response can arrive after the view is destroyed; in that case nothing is
                // done.
                if (view == null) return;

                WebView web = (WebView) view.findViewById(R.id.content);

                if (object.has("frame")) {
                    // The "frame" markup is loaded as inline HTML. If the response has no "frame",
                    // nothing is loaded.
                    web.loadDataWithBaseURL(null, object.optString("frame"), "text/html", "UTF-8", null);

                }


            }
        });
    }
}
