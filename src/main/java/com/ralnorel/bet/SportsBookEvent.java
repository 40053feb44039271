/*
 * Shows one sports event: a title header, a breadcrumb path, a live scoreboard with a period stats
 * table, a commentary feed, an optional video stream and the list of betting markets. onCreateView
 * builds the views from the argument bundle. A live event then gets updates from the shared
 * EventsManager, registered in onResume. A prematch event is fetched once in onActivityCreated
 * into its own EventsManager. Both paths end in onCreateItems, which refreshes every section.
 * Stream playback starts in updateStreamView and is paused and resumed by tab clicks, arrow
 * folding and lifecycle callbacks, all through the shared fields video, videoPlayer,
 * isVideoPaused, videoRunning and lastClickedId.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnorel.bet.event.Event;
import com.ralnorel.bet.event.Periods;
import com.ralnorel.bet.event.Stats;
import com.ralnorel.bet.event.Team;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fragment for a single event that also acts as its own listener: scroll events of the list and
 * the collapsing header, path clicks, login changes and event updates all come back to this
 * instance.
 */
public class SportsBookEvent extends BaseFragment implements ListViewMagicHeaderLive.Listener, PathItem.Listener,
        User.Listener, EventsManager.Listener, AbsListView.OnScrollListener {

    public static final String LOG_TAG = SportsBookEvent.class.getSimpleName();

    private static final String EVENT_ID_TAG = "event";
    /**
     * Created only for prematch events, in onActivityCreated; live events use the activity-wide
     * manager from getEventsManager instead.
     */
    EventsManager prematchManager;
    private MediaController mediaControls;
    /**
     * Set only by the EventParser.Event variant of onCreateItems; read by onUserLoginChange and by
     * gotoPathIndex when there is no tournament path.
     */
    EventParser.Event m_event;
    /**
     * Last event handed over by an EventsManager; it is assigned before the null check in
     * onCreateItems, so a missing event leaves this null, and it is passed as is to the market
     * list adapter.
     */
    Event currentEvent;

    View header;
    View path;
    View placeHolder;
    View placeHolderFooter;
    ListViewMagicHeaderLive m_listViewMagicHeader;
    ListViewHeaders m_listViewHeaders;

    MediaPlayer videoPlayer;
    private Listener listener;

    TournamentPath tournamentPath;
    /**
     * Copied from the argument bundle; it decides between live updates and a one-off fetch, and
     * whether the tabs, scoreboard and stream are shown at all.
     */
    boolean live;
    /**
     * Kept as a string from the bundle and parsed to an int in onLiveSports to look the event up
     * in the manager.
     */
    String eventId;
    boolean visible = false;
    private PeriodicTimer timer;
    /**
     * onDestroyView nulls this, so onCreateView creates a new one before any stats table can
     * register timers.
     */
    TimerLabels timerLabels = new TimerLabels();
    long test = 90;
    /**
     * Tab buttons get their listeners and arrow wiring only on the first createTabs call per view;
     * later calls only change visibility.
     */
    boolean tabsCreated = false;
    /**
     * Set to the stream container height minus the small slider height while the phone header is
     * built.
     */
    int hide_height = 0;
    /**
     * Becomes true as soon as a stream request is sent, which keeps onCreateItems from asking for
     * the stream again on every update; the failure paths set it back to false so a later update
     * can retry.
     */
    boolean videoRunning = false;
    /**
     * Layout id of the panel shown by the selected tab, or 0 when no tab has been chosen; it
     * decides what gets hidden, paused or resumed on the next tab click and in onResume.
     */
    int lastClickedId = 0;
    EventBundle createdFrom;
    public boolean unfoldFirst = true;
    /**
     * Last list scroll state; onLiveSports applies updates only while this is idle.
     */
    int lastState = SCROLL_STATE_IDLE;
    CustomImageButton2 lastClicked;
    /**
     * Set only when pauseVideo paused the MediaPlayer itself, so resumeVideo calls start() instead
     * of prepare().
     */
    boolean isVideoPaused = false;
    private VideoView video;
    /**
     * Lets the breadcrumb be rebuilt from event data only once per view, after which later updates
     * leave it alone.
     */
    boolean headerUpdatedFromEvent;

    /**
     * The host activity must implement this; myAttach enforces it by casting, and the stream
     * prompts and the finished-event buttons call it.
     */
    public interface Listener {
        void showDepositFromEvent();
        void showLoginFromEvent();
        void showBettingHistoryFromEvent();
        void showLiveFromEvent();
    }

    /**
     * Returns null when the view is not created yet or the layout has no live header, so callers
     * can skip the stream update.
     */
    View getStreamViewContainer() {
        View root = getView();
        if (root == null) return null;
        View headerView = root.findViewById(R.id.live_event_header);
        if (headerView == null) return null;
        return headerView.findViewById(R.id.stream_view_container);
    }

    /**
     * Re-runs the stream gate after login or logout so the login or deposit prompt is swapped for
     * the player or the reverse; it only acts when m_event is set.
     */
    @Override
    public void onUserLoginChange(User user) {
        View streamViewContainer = getStreamViewContainer();
        if (streamViewContainer == null) return;
        if (m_event == null) return;
        updateStreamView(streamViewContainer,m_event);
    }

    /**
     * Both overloads reduce an event to whether it may show a stream under the API's stream mask,
     * plus its id.
     */
    void updateStreamView(View streamViewContainer, Event event) {
        updateStreamView(streamViewContainer,event.showStream(getApi().getStreamMask()), event.id);
    }

    void updateStreamView(View streamViewContainer, EventParser.Event event) {
        updateStreamView(streamViewContainer,event.showStream(getApi().getStreamMask()), event.id);
    }

    /**
     * Checks run in order: no stream allowed does nothing; logged out hides the player and shows
     * the login prompt; an empty balance shows the deposit prompt only when no video is already
     * running, so a stream keeps playing if the balance runs out during playback.
     */
    void updateStreamView(View streamViewContainer, boolean enabled, int activeEventId) {

        if (!enabled) return;

        final View view = streamViewContainer.findViewById(R.id.stream_view);
        if (!getApi().getUser().isLoggedIn()) {
            videoRunning = false;
            view.setVisibility(View.GONE);
            showStreamErrorLogin(streamViewContainer.findViewById(R.id.stream_error));
            return;
        } else if (getApi().getUser().isBalanceEmpty() && !videoRunning) {
            view.setVisibility(View.GONE);
            showStreamErrorDeposit(streamViewContainer.findViewById(R.id.stream_error));
            return;
        } else {
            streamViewContainer.findViewById(R.id.stream_error).setVisibility(View.GONE);
        }
        // Set before the asynchronous request so that event updates arriving meanwhile do not send
        // a second request.
        videoRunning = true;
        showVideoProgress();

        // The stream info request wants width and height in dp. For example, density 2.0 with a
        // 400 px slider gives a height of 200 dp, and a 1080 px wide screen gives a width of 540
        // dp; the casts truncate any fraction.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float density = displaymetrics.density;
        int heightPixelsSlider = getResources().getDimensionPixelSize(R.dimen.sportsbook_slider_height);
        int heightDp = (int)(((float)(heightPixelsSlider))/density);
        int widthPixels = displaymetrics.widthPixels;
        int widthDp = (int)(((float)(widthPixels))/density);

        // the stream info request needs the player size in dp
        getApi().getLiveEventsStreamInfo(activeEventId + "" , widthDp + "", heightDp + "", new RalnoRelAPI.ResponseFragmentJsonListener(this) {
            @Override
            public void onResponse(JSONObject obj) {

                // Response fields are tried in a fixed order: perform_streams,
                // unas_stream_access_url, streams_url, then frame or url. The first branch that
                // starts playback returns early.
                if(obj.has("perform_streams") && obj.optJSONArray("perform_streams") != null) {
                    try{

                        String url = "";
                        JSONArray performStreams = obj.optJSONArray("perform_streams");
                        // Takes the first entry whose id is 272 or whose player_alias matches; if
                        // none matches, the url of the last entry is used. For example, entries
                        // [A, B(id 272), C] give B's url, and [A, C] give C's. An empty array
                        // leaves url empty, which showVideo ignores.
                        for(int i = 0; i < performStreams.length(); i++){
                            JSONObject stream = performStreams.optJSONObject(i);
                            if(stream.optInt("id") == 272 || stream.optString("player_alias").equals("iPhonewab")){
                                url = stream.optString("url");
                                break;
                            }else url = stream.optString("url");

                        }
                        showVideo(url);
                    }catch (Exception e){
                        hideVideoProgress();
                        videoRunning = false;
                        e.printStackTrace();
                    }
                    return;

                }else if(obj.has("unas_stream_access_url") && obj.opt("unas_stream_access_url") != null){

                    String url = obj.optString("unas_stream_access_url");
                    // This link points to an XML document, which getUnasVideoStreams fetches and
                    // parses for the playable url.
                    if(!url.isEmpty()) getUnasVideoStreams(url);
                    return;

                }else if(obj.has("streams_url")) {

                    String url = obj.optString("streams_url");

                    // An empty streams_url is not returned from, so it falls through to the reset
                    // at the end.
                    if (!url.isEmpty()) {
                        getVideoStreams(url);
                    return;}
                }else if(obj.has("frame") || obj.has("url")) {

                     // An HTML frame takes precedence over a plain url, and the url is used only
                     // when Utils.isValidUrl accepts it; otherwise control falls to the reset
                     // below.
                     String frame = obj.optString("frame");
                    if(!frame.isEmpty()) {
                        showWebVideo(frame);
                    return;
                    }
                    else {
                        String link = obj.optString("url");
                        if (!link.isEmpty() && Utils.isValidUrl(link)){
                            showWebVideoUrl(link);
                            return;
                        }
                    }

                }

                // Reached when no branch started playback; clearing videoRunning lets the next
                // onCreateItems call request the stream again.
                hideVideoProgress();
                videoRunning = false;
            }
            @Override
            public void onShowError(Response response) {
                videoRunning = false;
                return;
            }
        });
    }

    /**
     * The login and deposit prompts differ only in their two strings and in which Listener
     * callback the button fires. The text tags are cleared before the new texts are set, and
     * translations are applied to the prompt afterwards.
     */
    void showStreamErrorLogin(View view) {
        view.setVisibility(View.VISIBLE);
        TextView text = (TextView)view.findViewById(R.id.stream_error_text);
        text.setTag(R.string.TEXT_TAG, null); // reset tag
        text.setText(R.string.stream_log_in);
        Button button = (Button)view.findViewById(R.id.stream_error_button);
        button.setTag(R.string.TEXT_TAG, null); // reset tag
        button.setText(R.string.login);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showLoginFromEvent();
            }
        });
        getLanguageManager().updateTransilations(view);
    }


    void showStreamErrorDeposit(View view) {
        view.setVisibility(View.VISIBLE);
        TextView text = (TextView)view.findViewById(R.id.stream_error_text);
        text.setTag(R.string.TEXT_TAG, null); // reset tag
        text.setText(R.string.stream_add_money);
        Button button = (Button)view.findViewById(R.id.stream_error_button);
        button.setTag(R.string.TEXT_TAG, null); // reset tag
        button.setText(R.string.deposit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showDepositFromEvent();
            }
        });
        getLanguageManager().updateTransilations(view);
    }

    /**
     * Fetches an XML document and plays the url attribute of its first token element. A token
     * without a url attribute throws, and the catch hides the progress and clears videoRunning.
     */
    void getUnasVideoStreams(String link) {
        getApi().get(link, null, new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                if (response == null) return;
                try {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    // Entity references in the response are kept as reference nodes instead of
                    // being replaced by their text.
                    dbFactory.setExpandEntityReferences(false);
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    // The body string is encoded back to UTF-8 bytes so the DOM parser can read it
                    // as a stream.
                    Document doc = dBuilder.parse(new ByteArrayInputStream(response.body.getBytes("UTF-8")));

                    System.out.println("Root element :" + doc.getDocumentElement().getNodeName());

                    NodeList nList = doc.getElementsByTagName("token");

                    Node nNode;
                    NamedNodeMap attrs;
                    // DOM element nodes always carry an attribute map, so in practice the first
                    // token element decides the url and the loop stops there.
                    for (int i = 0; i < nList.getLength(); i++) {
                        nNode = nList.item(i);
                        Log.d("TEST","token "+nNode.toString());
                        //Get attributes of element
                        attrs = nNode.getAttributes();
                        if (attrs != null) {
                            String url = attrs.getNamedItem("url").getNodeValue();
                            Log.d("TEST", "urlNode " + url);
                            showVideo(url);
                            break;
                        }

                    }
                } catch (Exception e) {
                    hideVideoProgress();
                    videoRunning = false;
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response response) {
                return;
            }
        });
    }

    /**
     * Reads hlsUrl from the JSON returned by streams_url; a missing field yields an empty string,
     * which showVideo ignores.
     */
    void getVideoStreams(String link) {
        getApi().get(link, null, new RalnoRelAPI.ResponseFragmentJsonListener(this) {
            @Override
            public void onResponse(JSONObject jobj) {

                String url = jobj.optString("hlsUrl");
                showVideo(url);
            }

            @Override
            public void onShowError(Response response) {
                return;

            }
        });
    }

    /**
     * Loads the stream page directly into the stream WebView; nothing happens while the fragment
     * has no view or the layout has no such WebView.
     */
    void showWebVideoUrl(String url_link) {
        View root = getView();
        if (root == null) return;
        WebView streamView = (WebView)root.findViewById(R.id.stream_webview);
        if (streamView == null) return;
        streamView.getSettings().setJavaScriptEnabled(true);
        streamView.getSettings().setAllowFileAccess(true);
        streamView.getSettings().setAllowContentAccess(true);
        streamView.setWebChromeClient(new WebChromeClient());
        streamView.setWebViewClient(new WebViewClient() );
        streamView.setVisibility(View.VISIBLE);
        streamView.loadUrl(url_link);
    }

    /**
     * Shows an HTML embed fragment from the stream response in the stream WebView. The page is
     * zoomed out, with an initial scale of 50 percent and a far default zoom, and the fragment is
     * wrapped in a page with a device-width viewport when needed.
     */
    void showWebVideo(String url) {
        View root = getView();
        if (root == null) return;
        WebView streamView = (WebView)root.findViewById(R.id.stream_webview);
        if (streamView == null) return;
        streamView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        streamView.setScrollbarFadingEnabled(false);
        streamView.getSettings().setLoadWithOverviewMode(true);
        streamView.getSettings().setUseWideViewPort(true);
        streamView.getSettings().setJavaScriptEnabled(true);
        streamView.getSettings().setAllowFileAccess(true);
        streamView.getSettings().setAllowContentAccess(true);
        streamView.setWebChromeClient(new WebChromeClient());
        streamView.setWebViewClient(new WebViewClient() );
        streamView.setVisibility(View.VISIBLE);
        streamView.setInitialScale(50);
        String textData = "";
        streamView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        // A literal, case-sensitive substring test: only a fragment that contains exactly "<html>"
        // is loaded unchanged; anything else is wrapped.
        if (!url.contains("<html>")) {
                textData = "<html>" +
                        "<head>" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                        "<head>" +
                        "<body>" + url + "</body>" +
                        "</html>";
        }
        else textData = url;

        // Using the API server as base URL makes relative references inside the embed resolve
        // against that server.
        streamView.loadDataWithBaseURL(getApi().getServerUrl(),textData, "text/html", "UTF-8", null);
    }

    /**
     * Looks up the stream view in the current fragment view and gives up quietly if the view is
     * gone.
     */
    void showVideo(String url) {
        View root = getView();
        if (root == null) return;
        View streamView = root.findViewById(R.id.stream_view);
        if (streamView == null) return;
        showVideo(url,streamView);
    }

    void showVideo(String url, View streamView) {
        // Only a VideoView can play a direct url; an empty url from any of the stream sources ends
        // here without touching the player.
        if (!(streamView instanceof VideoView ) || url.isEmpty()) return;
        video = (VideoView)streamView;
        if (mediaControls != null) {
            mediaControls.setAnchorView(video);
            video.setMediaController(mediaControls);
        }
        // A url that cannot be set is only logged; the view is still made visible and started.
        try {
            video.setVideoURI(Uri.parse(url));
        }catch (Exception e){
            e.printStackTrace();
        }

        video.setVisibility(View.VISIBLE);
        video.requestFocus();
        video.start();
        // The listener captures the MediaPlayer once the stream is prepared, so pauseVideo and
        // resumeVideo can control it directly instead of going through the VideoView.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaplayer) {
                videoPlayer = mediaplayer;
                videoPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {

                        // The progress indicator follows buffering: it is hidden at 100 percent
                        // and shown for any lower value.
                        if (percent == 100) hideVideoProgress();
                        else showVideoProgress();
                    }
                });

                // When the video size changes, the media controller is attached to the VideoView
                // again so it stays anchored to the resized view.
                videoPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        if (mediaControls != null) {
                        video.setMediaController(mediaControls);
                        mediaControls.setAnchorView(video);
                        }
                    }
                });

            }
        });
    }

    void showVideoProgress() {
    }

    void hideVideoProgress() {
    }

    /**
     * Fails at attach time if the host activity does not implement Listener, rather than later on
     * the first button click.
     */
    @Override
    public void myAttach(Activity activity) {
        super.myAttach(activity);
        try {
            listener = (Listener)activity;
        } catch(ClassCastException exception) {
            throw new ClassCastException(activity.toString() +
                    " must implement AccountLoginListener");
        }
    }

    /**
     * The stored state is checked by onLiveSports, so updates are not applied while the user is
     * scrolling or flinging.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        lastState = scrollState;
    }

    /**
     * Forwards scroll positions to the collapsing header on phones; on tablets the header object
     * is never created and the call is skipped.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (m_listViewMagicHeader != null)
            m_listViewMagicHeader.UpdateOnScroll(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // The fragment instance can outlive its view, so the per-view flags are reset here before
        // the new view hierarchy is built.
        videoRunning = false;
        headerUpdatedFromEvent = false;
        tabsCreated = false;
        if (timerLabels == null) timerLabels = new TimerLabels();
        View root = inflater.inflate(
                R.layout.sportsbook_event,
                container,
                false);
        ListView listView = ((ListView)root.findViewById(R.id.listView));
        listView.setOnScrollListener(this);
        listView.setDivider(null);
        Utils.updateListView(listView);
        // The argument bundle is dereferenced without a null check, so the fragment must always be
        // created with arguments.
        Bundle bundle = getArguments();
        // A tournament path in the arguments takes precedence over the bundle's sport and country
        // when the breadcrumb is built.
        if (bundle.containsKey(TournamentPath.class.getSimpleName())) {
            Bundle pathBundle = bundle.getBundle(TournamentPath.class.getSimpleName());
            if (pathBundle != null) {
                tournamentPath = new TournamentPath();
                tournamentPath.load(pathBundle);
            }
        }
        showProgressBar();

        // The live header stays hidden until onCreateItems has data to show; its commentary list
        // gets a vertical layout manager right away so that an adapter can be set later.
        View live_event_header = root.findViewById(R.id.live_event_header);
        if (live_event_header != null) {
            live_event_header.setVisibility(View.GONE);
            RecyclerView recyclerView = (RecyclerView) live_event_header.findViewById(R.id.messages);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        }


        // Tablets take the header and path from the layout itself; phones inflate them into a list
        // header so they scroll with the markets.
        if (Constants.TABLET) {
            header = root.findViewById(R.id.header);
            path = root.findViewById(R.id.path);
        } else {

            if (live_event_header != null) {
                View team1 = live_event_header.findViewById(R.id.team1);
                FlipScoreScale flipScoreScale = (FlipScoreScale)team1.findViewById(R.id.score);
                flipScoreScale.setMyGravity(Gravity.RIGHT);
                final View dots = live_event_header.findViewById(R.id.dots);
                final FlipScoreScale teamScore = (FlipScoreScale)live_event_header.findViewById(R.id.team1).findViewById(R.id.score);
                // Keeps the dots between the scores as tall as the home score view. The resize is
                // posted because requesting a layout from inside a layout callback would not take
                // effect in the current pass.
                teamScore.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    // Starting at -1 means the first layout always copies the height.
                    private int lastHeight = -1;

                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int newHeight = bottom - top;
                        // only react on height changes
                        if (lastHeight != newHeight) {
                            lastHeight = newHeight;
                            dots.post(new Runnable() {
                                @Override
                                public void run() {
                                    dots.setMinimumHeight(newHeight);
                                    ViewGroup.LayoutParams layoutParams = dots.getLayoutParams();
                                    layoutParams.height = newHeight;
                                    dots.requestLayout();
                                }
                            });
                        }
                    }
                });
            }

            // The first list header is an empty placeholder that reserves space under the
            // collapsing live header.
            m_listViewHeaders = new ListViewHeaders(getActivity(), listView);

            placeHolder = inflater.inflate(
                    R.layout.sportsbook_place_holder,
                    m_listViewHeaders.getParent(),
                    false);
            m_listViewHeaders.addHeader(placeHolder);


            if (!Constants.TABLET) {
                // A zero-height footer with no background is appended after the markets.
                placeHolderFooter = inflater.inflate(
                        R.layout.sportsbook_place_holder,
                        listView,
                        false);
                placeHolderFooter.setBackgroundDrawable(null);
                ViewGroup.LayoutParams params = placeHolderFooter.getLayoutParams();
                params.height = 0;
                listView.addFooterView(placeHolderFooter);
                listView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
            }
            // The event header with the stream container is inflated as a second list header.
            View liveEventitem = inflater.inflate(
                    R.layout.sportsbook_event_header,
                    m_listViewHeaders.getParent(),
                    false);
            View live_event_stream_header = liveEventitem.findViewById(R.id.stream_view_container);
            if (live_event_stream_header != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // The stream container's height is two thirds of the screen width: a 1080 px wide
            // screen gives 720 px, and a 720 px screen gives 480 px.
            int hi = (int) ((displaymetrics.widthPixels * 480) / 720f);
            ViewGroup.LayoutParams params = live_event_stream_header.getLayoutParams();
            params.height = hi;
            hide_height = hi;
            }
            getFontManager().updateFonts(liveEventitem);
            // On phones the title header and the breadcrumb live inside this list header, so
            // getHeader and getPath return these views from now on.
            this.header = liveEventitem.findViewById(R.id.header);
            this.path = liveEventitem.findViewById(R.id.path);
            m_listViewHeaders.addHeader(liveEventitem);

            int small_hi = (int) getActivity().getResources().getDimension(R.dimen.sportsbook_slider_small_height);
            // Example: a 720 px stream area with a 150 px small slider leaves hide_height at 570
            // px.
            hide_height = hide_height - small_hi;
            // The collapsing header gets the live header, the placeholder header, the collapsed
            // height and the tab content view, and reports back through onScrollProgress.
            m_listViewMagicHeader = new ListViewMagicHeaderLive(listView,live_event_header, placeHolder, small_hi, getAnimationUtils(),live_event_header.findViewById(R.id.live_event_header_tabs_content));
            m_listViewMagicHeader.addListener(this);


        }
        PathItem pathItem = (PathItem)getPath();

        // The bundle supplies the live flag, the event id and the initial header and path values
        // that are shown before any event data arrives.
        EventBundle eventBundle = new EventBundle();

        createdFrom = eventBundle;
        eventBundle.load(bundle);
        live = eventBundle.live;
        eventId = eventBundle.eventId;

        // The breadcrumb is first built from the arguments; onCreateItems rebuilds it once from
        // the event data.
        pathItem.removeAllViews();
        setPathFrom(eventBundle, pathItem);
        addLinesToPath(pathItem);


        // The score center page for this event id is loaded at creation time; onCreateItems only
        // toggles its visibility.
        WebView scoreCenter = (WebView)root.findViewById(R.id.live_event_score_center);
        if (scoreCenter != null) {
            String url = getApi().requests.getScoreCenter(eventBundle.eventId);
            scoreCenter.getSettings().setJavaScriptEnabled(true);
            scoreCenter.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            scoreCenter.loadUrl(url);
        }

        View header = getHeader();
        // Live events never show this title header, and prematch events show it only when the
        // bundle carries a title.
        if (eventBundle.eventTitle == null || live) header.setVisibility(View.GONE);
        else {
            setHeader(root, eventBundle.eventTitle, eventBundle.tournamentTitle, eventBundle.date,eventBundle.high);
            header.setVisibility(View.VISIBLE);
        }
        return root;
    }

    /**
     * The user listener is added in onStart and removed in onStop, so login changes are only
     * handled while the fragment is started.
     */
    @Override
    public void onStart() {
        getApi().getUser().addListener(this);
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the stream tab was the selected one, playback picks up again after onPause paused it.
        if (lastClickedId == R.id.stream_view_container) resumeVideo();
        if (live) {
            // Live updates are subscribed only between onResume and onPause for this event id.
            getEventsManager().addListener(this, eventId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseVideo();

        if (live) {
            getEventsManager().removeListener(this);
        }
    }

    @Override
    public void onStop() {
        getApi().getUser().removeListener(this);
        super.onStop();
    }

    View getHeader() {
        return header;
    }

    View getPath() {
        return path;
    }

    /**
     * Fills the title header. A null or empty date hides the date row; otherwise the date view is
     * registered with the settings state in short form. The high marker follows the boolean.
     */
    void setHeader(View root, String eventTitle, String tournamentTitle, String dateString,boolean high) {
        ((TextView)root.findViewById(R.id.event_title)).setText(eventTitle);
        ((TextView)root.findViewById(R.id.tournament_title)).setText(tournamentTitle);
        View dateLayout = root.findViewById(R.id.dateContainer);
        if (dateString != null && !dateString.isEmpty()) {
            TextView date = (TextView)root.findViewById(R.id.date);
            getApi().getSettingsState().addDateView(date, dateString, SettingsState.SHORT);
            dateLayout.setVisibility(View.VISIBLE);
        }
        else dateLayout.setVisibility(View.GONE);

        if (high) root.findViewById(R.id.high).setVisibility(View.VISIBLE);
        else root.findViewById(R.id.high).setVisibility(View.GONE);
    }

    /**
     * The breadcrumb has three cases: a tournament path, the bundle's sport and country when both
     * are non-empty, or hidden. Each path item starts with the live or sportsbook label. On phones
     * each item is wired with addGoto so that clicks arrive at gotoPathIndex; on tablets the items
     * are plain text.
     */
    void setPathFrom(EventBundle eventBundle, PathItem pathItem) {
        if (tournamentPath != null) {
            pathItem.empty();
            if (Constants.TABLET) {
                if (live) pathItem.addTextItem(getTransilation(R.string.live_betting));
                else pathItem.addTextItem(getTransilation(R.string.sportsbook));
            } else {
                if (live) pathItem.addGoto(pathItem.addTextItem(getTransilation(R.string.live_betting)), this);
                else pathItem.addGoto(pathItem.addTextItem(getTransilation(R.string.sportsbook)), this);
            }
            View item1;
            View item2;


                // For the today-events filter the icon is looked up by the filter id rather than
                // by the sport id.
                if (tournamentPath.getFilerId() == SportInfo.TODAY_EVENTS){
                    item1 = pathItem.addIconTextItem(tournamentPath.getSportTitle(),Utils.getIconId(tournamentPath.getFilerId(), getActivity()));
                    item2 = pathItem.addTextItem(tournamentPath.getCountryTitle());
                }else {
                    item1 = pathItem.addIconTextItem(tournamentPath.getSportTitle(),Utils.getIconId(tournamentPath.getSportId(), getActivity()));
                    item2 = pathItem.addTextItem(tournamentPath.getCountryTitle());
                }


            if (! Constants.TABLET) {
                pathItem.addGoto(item1, this);
                pathItem.addGoto(item2, this);
            }
            pathItem.setVisibility(View.VISIBLE);

            getLanguageManager().updateTransilations(pathItem);
            getFontManager().updateFonts(pathItem);

        } else if (eventBundle.sportName != null && eventBundle.sportName.length() > 0 &&
                eventBundle.country != null && eventBundle.country.length() > 0) {

            pathItem.empty();
            // On tablets a non-zero fromId from the bundle replaces the live or sportsbook label
            // as the first item.
            if (Constants.TABLET && eventBundle.fromId != 0) pathItem.addTextItem(eventBundle.fromId);
            else if (Constants.TABLET) {
                if (live) pathItem.addTextItem(getTransilation(R.string.live_betting));
                else pathItem.addTextItem(getTransilation(R.string.sportsbook));
            } else {
                if (live) pathItem.addGoto(pathItem.addTextItem(getTransilation(R.string.live_betting)), this);
                else pathItem.addGoto(pathItem.addTextItem(getTransilation(R.string.sportsbook)), this);
            }
            pathItem.addGoto(pathItem.addIconTextItem(eventBundle.sportName, Utils.getIconId(eventBundle.sportId, getActivity())), this);
            pathItem.addGoto(pathItem.addTextItem(eventBundle.country), this);
            pathItem.setVisibility(View.VISIBLE);

            getLanguageManager().updateTransilations(pathItem);
            getFontManager().updateFonts(pathItem);

        } else pathItem.setVisibility(View.GONE);
    }

    /**
     * Used when an event has neither stream nor messages. Tablets delegate to the tablet header;
     * phones hide the tab strip and stop the collapsing header from changing height. enableTabs
     * reverses both.
     */
    void disableTabs(View root) {
        if (Constants.TABLET) {
            ((EventHeaderTablet)root.findViewById(R.id.score_left)).disableTabs();
        } else {
            root.findViewById(R.id.header_right_tabs).setVisibility(View.GONE);
            m_listViewMagicHeader.setChangeHeight(false);
        }

    }


    void enableTabs(View root) {
        if (Constants.TABLET) {
            ((EventHeaderTablet)root.findViewById(R.id.score_left)).enableTabs();
        } else {
            root.findViewById(R.id.header_right_tabs).setVisibility(View.VISIBLE);
            m_listViewMagicHeader.setChangeHeight(true);
        }
    }

    /**
     * Writes team name, title and main score into one side of the scoreboard; show false hides the
     * flip score, which onCreateItems does for set-based sports.
     */
    void fillBoard(Team team, View root, boolean show) {
        if(root == null) return;
        ((TextView)root.findViewById(R.id.team_type)).setText(team.name);
        ((TextView)root.findViewById(R.id.team_name)).setText(team.title);
        FlipScore flipScore = (FlipScore)root.findViewById(R.id.score);
        flipScore.show("" + team.getBigScore());
        if (show) flipScore.setVisibility(View.VISIBLE);
        else flipScore.setVisibility(View.GONE);
    }


    /**
     * Builds the period stats table from scratch as three rows: a header row with the clock and
     * period title, then one row per team. Each row is followed by that row's cells from
     * periods.getRow. The finished table replaces whatever the container held before.
     */
    void fillTable(Stats stats, ViewGroup root, final EventParser.Event event) {
        // Timers from the previous table are dropped first, so only the clock in the new header
        // row keeps ticking.
        timerLabels.clear();
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Periods periods = stats.periods;
        TableLayout table = new TableLayout(getActivity());
        // On phones the table is at least the screen width minus the two side margins, for example
        // 1080 - 2 * 48 = 984 px.
        if (!Constants.TABLET) table.setMinimumWidth(getActivity().getWindowManager().getDefaultDisplay().getWidth() - getResources().getDimensionPixelSize(R.dimen.side_margin)*2);
        table.setClipChildren(false);
        for (int i = 0; i < 3; i++) {
            ArrayList<String> row = periods.getRow(i);
            TableRow tRow = null;
            switch (i) {
                case 0: {
                    tRow = new TableRow(getActivity());
                    View tView = inflater.inflate(R.layout.stats_time_text_item, tRow, false);
                    TextView tv = (TextView)tView.findViewById(R.id.time);
                    // A running timer is handed to timerLabels, which updates the label itself; a
                    // static timer falls back to the plain time text, and with neither the label
                    // is hidden.
                    if (stats.timer != null && stats.timer.time_type != TimerLabels.Timer.STATIC) {
                        timerLabels.add(tv,stats.timer);
                        timerLabels.start();
                    } else if (stats.time != null) {
                        tv.setText(stats.time.toUpperCase());
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setVisibility(View.GONE);
                    }
                    tv = (TextView)tView.findViewById(R.id.text);
                    // During an intermission the period title becomes the sport's intermission
                    // label and the clock is hidden, even if a timer was registered above.
                    if (stats.intermission) {
                        tv.setText(SportInfo.intermission(event.sportId).toUpperCase());
                        TextView timeView = (TextView)tView.findViewById(R.id.time);
                        timeView.setVisibility(View.GONE);
                    } else {
                        tv.setText(stats.periodTitle);
                    }
                    tRow.addView(tView);
                    break;
                }
                case 1: {
                    tRow = new StatsRow(getActivity());
                    View tView = inflater.inflate(R.layout.stats_text_icon_item, tRow, false);
                    ImageView imageView = (ImageView)tView.findViewById(R.id.icon);
                    // active is 1 or 2 for the team currently marked; that team's row gets the
                    // sport icon and the active background, and the other row gets the plain
                    // background.
                    if (1 == stats.active) {
                        imageView.setImageResource(Utils.getIconId(event.sportId, getActivity()));
                        imageView.setVisibility(View.VISIBLE);
                        ((StatsRow)tRow).set(true, getResources().getColor(R.color.stats_back_active), getResources().getColor(R.color.stats_border));
                    } else {
                        ((StatsRow)tRow).set(true, getResources().getColor(R.color.stats_back), getResources().getColor(R.color.stats_border));
                        imageView.setVisibility(View.GONE);
                    }
                    TextView tv = (TextView)tView.findViewById(R.id.text);
                    tv.setText(stats.team1.title);
                    tRow.addView(tView);
                    break;
                }
                case 2: {
                    tRow = new StatsRow(getActivity());
                    View tView = inflater.inflate(R.layout.stats_text_icon_item, tRow, false);
                    ImageView imageView = (ImageView)tView.findViewById(R.id.icon);
                    if (2 == stats.active) {
                        imageView.setImageResource(Utils.getIconId(event.sportId, getActivity()));
                        imageView.setVisibility(View.VISIBLE);
                        ((StatsRow)tRow).set(false, getResources().getColor(R.color.stats_back_active), getResources().getColor(R.color.stats_border));
                    } else {
                        ((StatsRow)tRow).set(false,getResources().getColor(R.color.stats_back), getResources().getColor(R.color.stats_border));
                        imageView.setVisibility(View.GONE);
                    }
                    TextView tv = (TextView)tView.findViewById(R.id.text);
                    tv.setText(stats.team2.title);
                    tRow.addView(tView);
                    break;
                }
            }
            for (int j = 0; j < row.size(); j++) {
                TextView tv;
                // Header cells hold translation keys, which are looked up before display; team
                // rows show the raw values.
                if (i == 0) {
                    tv = (TextView)inflater.inflate(R.layout.stats_header_item, tRow, false);
                    tv.setText(getTransilations().get(row.get(j)));
                } else {
                    int cType = periods.getColumnType(j);
                    tv = (TextView)inflater.inflate(R.layout.stats_item, tRow, false);
                    // Half and total columns get the same text color and a color tag; other column
                    // types keep the item layout's defaults.
                    switch (cType) {
                        case Periods.HALF: {
                            tv.setTextColor(getResources().getColor(R.color.stats_total_text_back));
                            tv.setTag(R.string.COLOR_TAG, getResources().getColor(R.color.stats_total_back));
                            break;
                        }
                        case Periods.TOTAL: {
                            tv.setTextColor(getResources().getColor(R.color.stats_total_text_back));
                            tv.setTag(R.string.COLOR_TAG, getResources().getColor(R.color.stats_total_back));
                            break;
                        }
                    }
                    tv.setText(row.get(j));
                }
                tRow.addView(tv);
            }
            if (tRow != null) {
                tRow.setClipChildren(false);
                table.addView(tRow);
            }
        }
        root.removeAllViews();
        root.addView(table);
        getFontManager().updateFonts(root);
    }

    /**
     * Same table as the variant above, for events from the events manager, with two extra cases:
     * sports without active time never show the clock, and an ended event shows the
     * finished-period label instead of the intermission or period title.
     */
    void fillTable(Stats stats, ViewGroup root, final Event event) {
        timerLabels.clear();
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Periods periods = stats.periods;
        TableLayout table = new TableLayout(getActivity());
        if (!Constants.TABLET) table.setMinimumWidth(getActivity().getWindowManager().getDefaultDisplay().getWidth() - getResources().getDimensionPixelSize(R.dimen.side_margin)*2);
        table.setClipChildren(false);
        for (int i = 0; i < 3; i++) {
            ArrayList<String> row = periods.getRow(i);
            TableRow tRow = null;
            switch (i) {
                case 0: {
                    tRow = new TableRow(getActivity());
                    View tView = inflater.inflate(R.layout.stats_time_text_item, tRow, false);
                    TextView tv = (TextView)tView.findViewById(R.id.time);
                    if (!SportInfo.hasActiveTime(event.sportId())) {
                        tv.setVisibility(View.GONE);
                    } else if (stats.timer != null && stats.timer.time_type != TimerLabels.Timer.STATIC) {
                        timerLabels.add(tv,stats.timer);
                        timerLabels.start();
                    } else if (stats.time != null) {
                        tv.setText(stats.time.toUpperCase());
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setVisibility(View.GONE);
                    }
                    tv = (TextView)tView.findViewById(R.id.text);
                    if (event.ended) {
                        tv.setText(SportInfo.eventFinishedPeriod());
                        TextView timeView = (TextView)tView.findViewById(R.id.time);
                        timeView.setVisibility(View.GONE);
                    } else if (stats.intermission) {
                        tv.setText(SportInfo.intermission(event.sportId()).toUpperCase());
                        TextView timeView = (TextView)tView.findViewById(R.id.time);
                        timeView.setVisibility(View.GONE);
                    } else {
                        tv.setText(stats.periodTitle);
                    }
                    tRow.addView(tView);
                    break;
                }
                case 1: {
                    tRow = new StatsRow(getActivity());
                    View tView = inflater.inflate(R.layout.stats_text_icon_item, tRow, false);
                    ImageView imageView = (ImageView)tView.findViewById(R.id.icon);
                    if (1 == stats.active) {
                        imageView.setImageResource(Utils.getIconId(event.sportId(), getActivity()));
                        imageView.setVisibility(View.VISIBLE);
                        ((StatsRow)tRow).set(true, getResources().getColor(R.color.stats_back_active), getResources().getColor(R.color.stats_border));
                    } else {
                        ((StatsRow)tRow).set(true, getResources().getColor(R.color.stats_back), getResources().getColor(R.color.stats_border));
                        imageView.setVisibility(View.GONE);
                    }
                    TextView tv = (TextView)tView.findViewById(R.id.text);
                    tv.setText(stats.team1.title);
                    tRow.addView(tView);
                    break;
                }
                case 2: {
                    tRow = new StatsRow(getActivity());
                    View tView = inflater.inflate(R.layout.stats_text_icon_item, tRow, false);
                    ImageView imageView = (ImageView)tView.findViewById(R.id.icon);
                    if (2 == stats.active) {
                        imageView.setImageResource(Utils.getIconId(event.sportId(), getActivity()));
                        imageView.setVisibility(View.VISIBLE);
                        ((StatsRow)tRow).set(false, getResources().getColor(R.color.stats_back_active), getResources().getColor(R.color.stats_border));
                    } else {
                        ((StatsRow)tRow).set(false,getResources().getColor(R.color.stats_back), getResources().getColor(R.color.stats_border));
                        imageView.setVisibility(View.GONE);
                    }
                    TextView tv = (TextView)tView.findViewById(R.id.text);
                    tv.setText(stats.team2.title);
                    tRow.addView(tView);
                    break;
                }
            }
            for (int j = 0; j < row.size(); j++) {
                TextView tv;
                if (i == 0) {
                    tv = (TextView)inflater.inflate(R.layout.stats_header_item, tRow, false);
                    tv.setText(getTransilations().get(row.get(j)));
                } else {
                    int cType = periods.getColumnType(j);
                    tv = (TextView)inflater.inflate(R.layout.stats_item, tRow, false);
                    switch (cType) {
                        case Periods.HALF: {
                            tv.setTextColor(getResources().getColor(R.color.stats_total_text_back));
                            tv.setTag(R.string.COLOR_TAG, getResources().getColor(R.color.stats_total_back));
                            break;
                        }
                        case Periods.TOTAL: {
                            tv.setTextColor(getResources().getColor(R.color.stats_total_text_back));
                            tv.setTag(R.string.COLOR_TAG, getResources().getColor(R.color.stats_total_back));
                            break;
                        }
                    }
                    tv.setText(row.get(j));
                }
                tRow.addView(tv);
            }
            if (tRow != null) {
                tRow.setClipChildren(false);
                table.addView(tRow);
            }
        }
        root.removeAllViews();
        root.addView(table);
        getFontManager().updateFonts(root);
    }

    /**
     * Both overloads reduce an event to two flags: whether it may show a stream under the stream
     * mask and whether it has messages.
     */
    void createTabs(View view, Event event) {
        createTabs(view, event.showStream(getApi().getStreamMask()),event.messages != null);
    }

    void createTabs(View view, EventParser.Event event) {
        createTabs(view, event.showStream(getApi().getStreamMask()), event.messages != null);
    }

    /**
     * lastCreated tracks the tab that should open first on tablets: the stream tab when it is
     * visible, otherwise the stats tab when messages exist, otherwise none.
     */
    void createTabs(View view, boolean showStream, boolean showMessages) {
        ViewGroup root = (ViewGroup)view.findViewById(R.id.live_event_header_tabs_container);
        CustomImageButton2 lastCreated = (CustomImageButton2)root.findViewById(R.id.tab_scores);
        // The score tab exists only on phones and is wired once; when no tab has been selected yet
        // it is clicked, so the score panel shows by default.
        if (!tabsCreated && ! Constants.TABLET) {
            lastCreated = createTab(R.id.live_event_header_content, R.drawable.tab_score, lastCreated);
            if (lastClicked == null) lastCreated.click();
        }
        lastCreated = (CustomImageButton2)root.findViewById(R.id.tab_stream);
        if (!tabsCreated)
            lastCreated = createTab(R.id.stream_view_container, R.drawable.tab_stream, lastCreated);

        // Visibility is updated on every call because an event can gain or lose its stream between
        // updates.
        if (showStream) {
            lastCreated.setVisibility(View.VISIBLE);
        } else {
            lastCreated.setVisibility(View.GONE);
            lastCreated = null;
        }
        CustomImageButton2 statsTab = (CustomImageButton2)root.findViewById(R.id.tab_stats);
        if (!tabsCreated)
            createTab(R.id.messages_container, R.drawable.tab_stats, statsTab);
        if (showMessages) {
            if (lastCreated == null) lastCreated = statsTab;
            statsTab.setVisibility(View.VISIBLE);
        } else {
            statsTab.setVisibility(View.GONE);
        }
        // The fold arrow is wired once per view: on tablets it opens and closes the side panel,
        // and on phones it collapses or expands the header.
        if (!tabsCreated) {
            final Arrow arrow = (Arrow)view.findViewById(R.id.live_event_header_tabs).findViewById(R.id.arrow);
            if (Constants.TABLET) {
                final EventHeaderTablet score_left = (EventHeaderTablet)view.findViewById(R.id.score_left);
                arrow.setRange(-180, 0);
                arrow.resetProper();
                final CustomImageButton2 firstTab = lastCreated;
                arrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The panel opens only when the arrow is folded, the panel is closed and
                        // open() succeeds; then the first available tab is selected if none was,
                        // and the stream resumes when it is the selected panel. Closing mirrors
                        // this and always pauses the video.
                        if (arrow.isFolded() && score_left.isClosed()) {
                            if (score_left.open()) {
                            arrow.unfold();
                            if (lastClicked == null && firstTab != null) firstTab.click();
                            if (lastClicked != null) {
                                lastClicked.onDown(lastClicked);
                                if (lastClickedId == R.id.stream_view_container) resumeVideo();
                            }
                            }
                        } else if (!arrow.isFolded() && score_left.isOpen()) {
                            if (score_left.close()) {
                            arrow.fold();
                            pauseVideo();
                            if (lastClicked != null)
                                lastClicked.onUp(lastClicked);
                            }
                        }
                    }
                });
            } else {
                arrow.setRange(0, 180);
                arrow.resetProper();
                view.findViewById(R.id.arrowContainer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On phones, unfolding hides the header and pauses a selected stream, and
                        // folding shows the header again and resumes it.
                        if (arrow.isFolded()) {
                            arrow.unfold();
                            m_listViewMagicHeader.hideHeader();
                            if (lastClicked != null && lastClickedId == R.id.stream_view_container) pauseVideo();

                        } else {
                            arrow.fold();
                            m_listViewMagicHeader.showHeader();
                            if (lastClicked != null && lastClickedId == R.id.stream_view_container) resumeVideo();
                        }

                    }
                });
            }
        }

        // With neither stream nor messages, the tab strip has nothing but scores to switch
        // between, so the tabs are disabled.
        if (!showMessages && ! showStream) {
            disableTabs(view);
        } else {
            enableTabs(view);
        }
        tabsCreated = true;
    }

    /**
     * Uses the current fragment view; updates that arrive after the view is destroyed are dropped.
     */
    void onCreateItems(EventParser.Event event) {
        View root = getView();
        if (root == null) return;
        onCreateItems(event,root);
    }

    /**
     * Refreshes the whole screen from a parsed event: header, breadcrumb (once), tabs, messages,
     * stream, scoreboard, stats table and the market list. Any exception is only logged, which can
     * leave the screen partly updated.
     */
    void onCreateItems(EventParser.Event event, View root) {

        try {
            m_event = event;
            View header = getHeader();
            if (event.eventTitle != null) {
                setHeader(root, event.eventTitle, event.tournamentTitle, event.date,event.high);
                header.setVisibility(View.VISIBLE);
            } else {
                header.setVisibility(View.GONE);
            }
            PathItem pathItem = (PathItem) getPath();
            if (!headerUpdatedFromEvent) {
                setPathFrom(event, pathItem);
                addLinesToPath(pathItem);
                headerUpdatedFromEvent = true;
            }
            if (live) {
                createTabs(root, event);
            }
            View live_event_header = root.findViewById(R.id.live_event_header);
            if (live_event_header != null) {
                Stats stats = event.stats;

                RecyclerView recyclerView = (RecyclerView) live_event_header.findViewById(R.id.messages);
                // An existing messages adapter is given the new array and notified; otherwise one
                // is created for this sport and language.
                if (recyclerView != null && event.messages != null) {
                    if (recyclerView.getAdapter() != null) {
                        ((MessagesAdapter) recyclerView.getAdapter()).setArray(event.messages);
                        recyclerView.getAdapter().notifyDataSetChanged();
                    } else {
                        recyclerView.setAdapter(new MessagesAdapter(getFontManager(), getActivity(), getApi().getLanguage(), event.messages,event.sportId));
                    }
                }

                View streamContainer = root.findViewById(R.id.stream_view_container);
                // A stream request is made only while none is running, so repeated updates do not
                // restart playback.
                if (streamContainer != null && !videoRunning) updateStreamView(streamContainer,event);

                WrappedImage sport_image = (WrappedImage) root.findViewById(R.id.live_event_header_image);
                sport_image.setMyDrawable(Utils.getSportBackId(event.sportId, getActivity()));
                View live_header = live_event_header.findViewById(R.id.live_event_header_content);

                WebView scoreCenter = (WebView)root.findViewById(R.id.live_event_score_center);
                if (scoreCenter != null) {
                    // On phones the score center page replaces the sport background image whenever
                    // stats exist; tablets always show the image.
                    if (stats != null && ! Constants.TABLET) {
                        scoreCenter.setVisibility(View.VISIBLE);
                        sport_image.setVisibility(View.GONE);
                    } else {
                        scoreCenter.setVisibility(View.GONE);
                        sport_image.setVisibility(View.VISIBLE);
                    }
                }
                if (stats != null) {
                    boolean showFlip = true;
                    // Sports scored in sets hide the big flip score and the dots, and on phones
                    // the separator is kept invisible so it still takes up space.
                    if (SportInfo.setsSport(event.sportId)) {
                        showFlip = false;
                    }
                    fillBoard(stats.team1,live_event_header.findViewById(R.id.team1), showFlip);
                    fillBoard(stats.team2,live_event_header.findViewById(R.id.team2), showFlip);

                    View dots = live_event_header.findViewById(R.id.dots);
                    View sep = live_event_header.findViewById(R.id.team_sep);
                    if (dots != null) {
                        if (showFlip) {
                            dots.setVisibility(View.VISIBLE);
                            if (sep != null) sep.setVisibility(View.GONE);
                        } else {
                            dots.setVisibility(View.GONE);
                            if (!Constants.TABLET && sep != null) sep.setVisibility(View.INVISIBLE);
                        }
                    }
                    View statsPadding = live_event_header.findViewById(R.id.stats_table_padding);
                    if (statsPadding != null)
                        statsPadding.setMinimumWidth(getActivity().getWindowManager().getDefaultDisplay().getWidth());
                    View statsTable = live_event_header.findViewById(R.id.stats_table);

                    // The stats table is built only for live events with period data and a sport
                    // id other than 59; otherwise it is hidden.
                    if (stats.periods != null && live && event.sportId != 59) {
                        fillTable(stats, (ViewGroup) statsTable, event);
                        statsTable.setVisibility(View.VISIBLE);
                    } else {
                        statsTable.setVisibility(View.GONE);
                    }
                    if (Constants.TABLET) {
                        live_event_header.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (Constants.TABLET)
                        live_event_header.setVisibility(View.GONE);
                }

                // On phones the live header is always shown once data arrives; on tablets it
                // follows whether stats exist.
                if (!Constants.TABLET)
                    live_event_header.setVisibility(View.VISIBLE);
            }

            // Prematch events on phones show only the header content and hide the scoreboard,
            // stream, messages and tab strip.
            if (!live && !Constants.TABLET) {
                root.findViewById(R.id.live_event_header_content).setVisibility(View.VISIBLE);
                root.findViewById(R.id.score_board).setVisibility(View.GONE);
                root.findViewById(R.id.stream_view_container).setVisibility(View.GONE);
                root.findViewById(R.id.messages_container).setVisibility(View.GONE);
                root.findViewById(R.id.header_right_tabs).setVisibility(View.GONE);
            }
            ListView listView = (ListView) root.findViewById(R.id.listView);

            // The adapter is reused when present so the list keeps its state; a new adapter resets
            // unfoldFirst.
            EventFiltersItemAdapter adapter = getListAdapter();
            if (adapter != null) {
                adapter.update(currentEvent, event.filters, event.homeTeam(), event.awayTeam());
            } else {
                listView.setAdapter(new EventFiltersItemAdapter(currentEvent, getApi().getSettingsState(), getBetslipManager(), this, getActivity(), event.filters, event.homeTeam(), event.awayTeam(),getTransilations()));
                unfoldFirst = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * For an ended event, shows the finished panel with buttons to the live list and the betting
     * history; otherwise hides it.
     */
    void setEventFinihed(Event event, View finishedRoot){
        if (event.ended) {

            ((TextView)finishedRoot.findViewById(R.id.title)).setText(SportInfo.eventFinishedTitle());
            ((TextView)finishedRoot.findViewById(R.id.info)).setText(SportInfo.eventFinishedBody());
            ((Button)finishedRoot.findViewById(R.id.liveButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.showLiveFromEvent();
                }
            });

            ((Button)finishedRoot.findViewById(R.id.historyButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.showBettingHistoryFromEvent();

                }
            });

            finishedRoot.setVisibility(View.VISIBLE);
            getLanguageManager().updateTransilations(finishedRoot);

        } else {
            finishedRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Variant for events held by an EventsManager, used by both the live updates and the prematch
     * fetch. It differs from the parsed-event variant in these points: the finished panel, the
     * score center shown by the event's own flag, the scoreboard only for live events, and the
     * market filters built from the manager.
     */
    void onCreateItems(Event event, View root, EventsManager eventsManager) {
        currentEvent = event;
         if (event == null) return;

         View finished = root.findViewById(R.id.event_finished);
         // The finished panel is checked on every update, so an event that ends while open
         // switches to that panel.
         if (finished != null)setEventFinihed(event,finished);

        try {
            View header = getHeader();
            if (event.event_title != null) {
                setHeader(root, event.event_title, event.tournament_title, event.dateString, event.high);
                header.setVisibility(View.VISIBLE);
            } else {
                header.setVisibility(View.GONE);
            }
            PathItem pathItem = (PathItem) getPath();
            if (!headerUpdatedFromEvent) {
                setPathFrom(event, pathItem);
                addLinesToPath(pathItem);
                headerUpdatedFromEvent = true;
            }
            if (live) {
                createTabs(root, event);
            }
            View live_event_header = root.findViewById(R.id.live_event_header);
            if (live_event_header != null) {

                RecyclerView recyclerView = (RecyclerView) live_event_header.findViewById(R.id.messages);
                if (recyclerView != null && event.messages != null) {
                    if (recyclerView.getAdapter() != null) {
                        ((MessagesAdapter) recyclerView.getAdapter()).setArray(event.messages);
                        recyclerView.getAdapter().notifyDataSetChanged();
                    } else {
                        recyclerView.setAdapter(new MessagesAdapter(getFontManager(), getActivity(), getApi().getLanguage(), event.messages,event.sportId()));
                    }
                }

                View streamContainer = root.findViewById(R.id.stream_view_container);
                if (streamContainer != null && !videoRunning) updateStreamView(streamContainer,event);

                WrappedImage sport_image = (WrappedImage) root.findViewById(R.id.live_event_header_image);
                // A failing background lookup is logged so that the rest of the header still
                // updates.
                try{
                sport_image.setMyDrawable(Utils.getSportBackId(event.sportId(), getActivity()));}
                catch (Exception e){e.printStackTrace();}
                View live_header = live_event_header.findViewById(R.id.live_event_header_content);

                Stats stats = event.stats;
                WebView scoreCenter = (WebView)root.findViewById(R.id.live_event_score_center);
                if (scoreCenter != null) {
                    if (event.scoreCenter() && ! Constants.TABLET) {
                        scoreCenter.setVisibility(View.VISIBLE);
                        sport_image.setVisibility(View.GONE);
                    } else {
                        scoreCenter.setVisibility(View.GONE);
                        sport_image.setVisibility(View.VISIBLE);
                    }
                }
                if (stats != null && live){
                    boolean showFlip = true;
                    if (SportInfo.setsSport(event.sportId())) {
                        showFlip = false;
                    }
                    fillBoard(stats.team1,live_event_header.findViewById(R.id.team1), showFlip);
                    fillBoard(stats.team2,live_event_header.findViewById(R.id.team2), showFlip);

                    View dots = live_event_header.findViewById(R.id.dots);
                    View sep = live_event_header.findViewById(R.id.team_sep);
                    if (dots != null) {
                        if (showFlip) {
                            dots.setVisibility(View.VISIBLE);
                            if (sep != null) sep.setVisibility(View.GONE);
                        } else {
                            dots.setVisibility(View.GONE);
                            if (!Constants.TABLET && sep != null) sep.setVisibility(View.INVISIBLE);
                        }
                    }
                    View statsPadding = live_event_header.findViewById(R.id.stats_table_padding);
                    if (statsPadding != null)
                        statsPadding.setMinimumWidth(getActivity().getWindowManager().getDefaultDisplay().getWidth());
                    View statsTable = live_event_header.findViewById(R.id.stats_table);
                    if (stats.periods != null && live && event.sportId() != 59) {
                        fillTable(stats, (ViewGroup) statsTable, event);
                        statsTable.setVisibility(View.VISIBLE);
                    } else {
                        statsTable.setVisibility(View.GONE);
                    }
                    if (Constants.TABLET) {
                        live_event_header.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (Constants.TABLET)
                        live_event_header.setVisibility(View.GONE);
                }
               if (!Constants.TABLET)
                    live_event_header.setVisibility(View.VISIBLE);
            }

            if (!live && !Constants.TABLET) {
                root.findViewById(R.id.live_event_header_content).setVisibility(View.VISIBLE);
                root.findViewById(R.id.score_board).setVisibility(View.GONE);
                root.findViewById(R.id.stream_view_container).setVisibility(View.GONE);
                root.findViewById(R.id.messages_container).setVisibility(View.GONE);
                root.findViewById(R.id.header_right_tabs).setVisibility(View.GONE);
            }

            ListView listView = (ListView) root.findViewById(R.id.listView);
            EventFiltersItemAdapter adapter = getListAdapter();
            if (adapter != null) {
                // Filters are rebuilt from the manager on every update and handed to the existing
                // adapter when one is present.
                adapter.update(currentEvent, EventParser.buildFiltersFromEvent(eventsManager,event), event.homeTeam(), event.awayTeam());
            } else {
                listView.setAdapter(new EventFiltersItemAdapter(currentEvent, getApi().getSettingsState(), getBetslipManager(), this, getActivity(), EventParser.buildFiltersFromEvent(eventsManager,event), event.homeTeam(), event.awayTeam(),getTransilations()));
                unfoldFirst = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the breadcrumb as all-sports, then the sport with its icon, then the country,
     * without click wiring.
     */
    void setPath(PathItem pathItem, String sportName, String country, int sportId) {
        pathItem.removeAllViews();
        pathItem.addTextItem(R.string.all_sports);
        pathItem.addIconTextItem(sportName, Utils.getIconId(sportId, getActivity()));
        pathItem.addTextItem(country);
        pathItem.setVisibility(View.VISIBLE);
        getFontManager().updateFonts(pathItem);
    }


    /**
     * Requires non-empty sport and country titles; otherwise the breadcrumb is hidden. Items here
     * are not wired with addGoto.
     */
    void setPathFrom(Event event, PathItem pathItem) {
        if (event.sport_title != null && event.sport_title.length() > 0 &&
                event.country_title != null && event.country_title.length() > 0) {
            pathItem.empty();
            if (live) pathItem.addTextItem(R.string.live_betting);
            else pathItem.addTextItem(R.string.sportsbook);
            pathItem.addIconTextItem(event.sport_title, Utils.getIconId(event.sportId(), getActivity()));
            pathItem.addTextItem(event.country_title);
            pathItem.setVisibility(View.VISIBLE);
            getFontManager().updateFonts(pathItem);

            getLanguageManager().updateTransilations(pathItem);

        } else pathItem.setVisibility(View.GONE);
    }

    /**
     * Same rule for parsed events, but the first item is all-sports rather than the live or
     * sportsbook label.
     */
    void setPathFrom(EventParser.Event event, PathItem pathItem) {
        if (event.sportName != null && event.sportName.length() > 0 &&
                event.country != null && event.country.length() > 0) {
            pathItem.empty();
            pathItem.addTextItem(R.string.all_sports);
            pathItem.addIconTextItem(event.sportName, Utils.getIconId(event.sportId, getActivity()));
            pathItem.addTextItem(event.country);
            pathItem.setVisibility(View.VISIBLE);
            getFontManager().updateFonts(pathItem);
        } else pathItem.setVisibility(View.GONE);
    }

    /**
     * Called when the first prematch fetch fails: it leaves the event by opening the live or
     * sportsbook list, posted so it runs once the activity is in its active state.
     */
    void errorOnFirst() {
        Main main = (Main)getActivity();
        if (main == null) return;

        if (live) {
            main.postTaskOnActiveState(new Runnable() {
                @Override
                public void run() {
                    main.onLiveBettingButton();
                }
            });
        } else {
            main.postTaskOnActiveState(new Runnable() {
                @Override
                public void run() {
                    main.onLeftSportsbookButton();
                }
            });
        }
    }

    /**
     * Wires a tab button to the panel with screenId. A click on a new tab releases the old button,
     * hides the old panel (pausing the stream if that was it), shows the new one and updates the
     * top bar. A click on the stream tab always resumes playback. Any click also makes sure the
     * header is open: on tablets by clicking the arrow when the panel is closed, and on phones by
     * folding the arrow and showing the header.
     */
    CustomImageButton2 createTab(final int screenId, int resId, CustomImageButton2 button) {
        button.setIconId(resId);
        button.setColors(
                getResources().getColor(R.color.live_betting_sport_item),
                getResources().getColor(R.color.live_betting_sport_item_active)
        );

        if (Constants.TABLET)
            button.findViewById(R.id.down).setBackgroundDrawable(createFillLineTopBottom(R.color.divider,R.color.tabs_color));
        button.setOnlyCheckBehavior();
        button.setListener(new CustomImageButton2.Listener() {
            @Override
            public void onClick(View view) {
                if (lastClicked != view) {
                    if (lastClicked != null)
                        lastClicked.onUp(lastClicked);
                    lastClicked = (CustomImageButton2)view;
                    getView().findViewById(screenId).setVisibility(View.VISIBLE);
                    if (lastClickedId != 0) {
                        getView().findViewById(lastClickedId).setVisibility(View.GONE);
                        if (lastClickedId == R.id.stream_view_container) pauseVideo();
                    }
                    lastClickedId = screenId;
                    updateTop();
                }
                if (screenId == R.id.stream_view_container) resumeVideo();
                if (Constants.TABLET) {
                    EventHeaderTablet event_header = ((EventHeaderTablet)getView().findViewById(R.id.score_left));
                    if (event_header.isClosed()){
                        View eventContainer = getView();
                        if (eventContainer != null) {
                            Arrow arrow = (Arrow)eventContainer.findViewById(R.id.live_event_header_tabs).findViewById(R.id.arrow);
                            arrow.performClick();
                        }
                    }
                } else {
                    View eventContainer = getView();
                    if (eventContainer != null) {
                        Arrow arrow = (Arrow) eventContainer.findViewById(R.id.live_event_header_tabs).findViewById(R.id.arrow);
                        if (!arrow.isFolded()) {
                            arrow.fold();
                            m_listViewMagicHeader.showHeader();
                        }
                    }
                }
            }
        });
        // Restores the selection after the view is recreated: the remembered tab is drawn pressed
        // if its panel is already visible, or clicked to show it; every other tab is drawn
        // released.
        if (lastClickedId == screenId) {
            if (getView().findViewById(screenId).getVisibility() == View.VISIBLE) button.onDown(button);
            else button.click();
        }
        else button.onUp(button);
        return button;
    }

    /**
     * Before the MediaPlayer is known, the VideoView is asked to resume if it is not playing. A
     * player paused by pauseVideo is started again. A player that is stopped without that flag is
     * prepared instead. Any failure is logged and clears both flags so the stream can be requested
     * again.
     */
    void resumeVideo() {
        if (video == null) return;
        if (videoPlayer == null) {
            if (!video.isPlaying()) video.resume();
            return;
        }
        try {
            if (isVideoPaused) {
                 videoPlayer.start();
                isVideoPaused = false;
            } else if (!videoPlayer.isPlaying()) videoPlayer.prepare();
        } catch (Exception e){
            isVideoPaused = false;
            videoRunning = false;
            e.printStackTrace();
        }
    }

    /**
     * Marks the screen visible, reapplies list styling, refreshes the market adapter and hides the
     * back button; updateTop may then show it again for live stream or message tabs.
     */
    @Override
    public void show(final Main main) {
        visible = true;
        ListView listView = getListView();
        if (listView != null) {
            Utils.updateListView(listView);
            EventFiltersItemAdapter itemAdapter = (EventFiltersItemAdapter)getListAdapter();
            if (itemAdapter != null) itemAdapter.notifyDataSetChanged();
        }
        main.hideNavigationBack();
        updateTop();
    }

    /**
     * Phones only. Prematch always shows the back button. Live events show a tinted back button
     * while the stream or messages panel is selected and hide it otherwise.
     */
    public void updateTop() {
        if (Constants.TABLET) return;
        Main main = (Main)getActivity();
        if (main == null) return;
        if (!live) main.showNavigationBack();
        else {
            switch(lastClickedId) {
                case R.id.stream_view_container: {
                    main.getNavigationMenu().showBack(getResources().getColor(R.color.stream_error_back));
                    break;
                }
                case R.id.messages_container: {
                    main.getNavigationMenu().showBack(getResources().getColor(R.color.stream_error_back));
                    break;
                }
                default: {
                    main.hideNavigationBack();
                }
            }
        }
    }

    /**
     * ListView wraps its adapter in a HeaderViewListAdapter once header or footer views are added,
     * so the market adapter is unwrapped before it is returned.
     */
    EventFiltersItemAdapter getListAdapter() {
        ListView listView = getListView();
        if (listView == null) return null;
        if (listView.getAdapter() instanceof HeaderViewListAdapter)
            return (EventFiltersItemAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
        else return (EventFiltersItemAdapter)listView.getAdapter();

    }

    ListView getListView() {
        View root = getView();
        if (root == null) return null;
        return ((ListView)root.findViewById(R.id.listView));
    }

    /**
     * With a captured MediaPlayer, pauses only when it is playing and not already paused by this
     * method, and records that. Without one, the VideoView is paused if it can be; otherwise
     * playback stops and videoRunning is cleared so the stream is requested again later.
     */
    public void pauseVideo() {
        if (video != null && videoPlayer != null) {
            try {
                if (!isVideoPaused && videoPlayer.isPlaying()) {
                    isVideoPaused = true;
                    videoPlayer.pause();
                }
            } catch (Exception e){
                isVideoPaused = false;
                videoRunning = false;
                e.printStackTrace();
            }
        }else if (video != null) {
            if (video.canPause()) video.pause();
            else {
                video.stopPlayback();
                videoRunning = false;
            }
        }
    }

    /**
     * Leaving the screen restores the back button and pauses the stream.
     */
    @Override
    public void hide(Main main) {
        main.showNavigationBack();
        visible = false;
        pauseVideo();
    }

    /**
     * Stops the periodic timer and the stats clocks and unregisters from the collapsing header
     * before the views go away; timerLabels is recreated in onCreateView.
     */
    @Override
    public void onDestroyView() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        if (timerLabels != null) {
            timerLabels.clear();
            timerLabels = null;
        }
        if (m_listViewMagicHeader != null) m_listViewMagicHeader.removeListener(this);
        super.onDestroyView();
    }


   /**
    * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8; returns
    * null when the asset cannot be opened or read.
    */
   public String loadFromAssets(String fileName,Context context){
        try{
            InputStream input = context.getAssets().open(fileName);
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();

            String text = new String(buffer, "UTF-8");
            return text;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Prematch events are fetched once here into a private EventsManager and rendered through
     * onLiveSports; a failed fetch leaves the screen through errorOnFirst. The progress bar is
     * hidden on both outcomes.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!live) {

            final Translations translations = getTransilations();
            prematchManager = new EventsManager(getApi(),translations,getLanguageManager(),getBetslipManager(),getContext());
            showProgressBar();
            getApi().getEvent(eventId, new RalnoRelAPI.ResponseFragmentJsonListener(this) {
                @Override
                public void onResponse(JSONObject object) {
                        try{
                            // A parse failure is only logged, so the screen stays empty apart from
                            // what the arguments filled in.
                            prematchManager.updateFromLiveEvent(object, translations);
                            onLiveSports(prematchManager);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    hideProgressBar();
                }

                @Override
                public void onShowError(Response response) {
                    hideProgressBar();
                    errorOnFirst();
                }
            });
        }
    }

    /**
     * The scoreboard fades with the collapsing header; alpha comes from the header's scroll
     * progress.
     */
    @Override
    public void onScrollProgress(float alpha) {

        View root = getView();
        if (root == null) return;
        View live_event_header = root.findViewById(R.id.live_event_header);
        if (live_event_header != null) {
            live_event_header.findViewById(R.id.score_board).setAlpha(alpha);
        }
    }

    /**
     * Breadcrumb clicks go back to the chosen depth, using the tournament path when one was passed
     * in and the parsed event otherwise.
     */
    @Override
    public void gotoPathIndex(int index) {
        Main main = (Main) getActivity();
        if (main == null) return;
        if (tournamentPath != null) main.gotoDepth(tournamentPath, index);
        else main.gotoDepth(m_event, index);
    }

    @Override
    public void onUserChanged(User user) {

    }

    /**
     * Updates are applied only while the list is idle; an update that arrives during a scroll is
     * dropped until the next callback. eventId must be numeric, or parseInt throws.
     */
    @Override
    public void onLiveSports(EventsManager eventsManager) {
        View root = getView();
        if (root == null) return;
        if (lastState == SCROLL_STATE_IDLE) {
            onCreateItems(eventsManager.getEvent(Integer.parseInt(eventId)),root,eventsManager);
        }
    }

    @Override
    public void onUpdateEventsStarted(EventsManager eventsManager) {
        showProgressBar();
    }

    @Override
    public void onUpdateEventsFinished(EventsManager eventsManager) {
        hideProgressBar();
    }
}
