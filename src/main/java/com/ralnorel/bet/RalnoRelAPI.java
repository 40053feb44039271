/*
 * Wraps the app's HTTP traffic with the betting backend. Each public request method builds a
 * Request (URL, method, form parameters or a JSON body, extra headers) and hands it to
 * startRequest, which runs a RequestTask on an AsyncTask executor. The task writes the body, reads
 * the reply through pooled builders and readers, parses JSON into Response.object or
 * Response.arrray, and on the main thread routes it to a ResponseListener by error code. Most URLs
 * are built at call time from instance state: language, domain parts, event-server hosts and live
 * templates. State-changing calls go through the add*Token helpers, which fetch an authenticity
 * token first when none is cached; listener wrappers drop callbacks whose fragment or activity is
 * gone.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;

import androidx.core.util.Pools;
import androidx.fragment.app.FragmentActivity;

import com.ralnorel.bet.event.Odd;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds the state that every request depends on: URL pieces (server domain, domain, language,
 * event-server hosts, live templates), the authenticity token, the user with menu, profile and
 * settings state, and the buffer pools every RequestTask borrows from.
 */
public class RalnoRelAPI {
    /**
     * Base for anonymous listeners that wrap a caller's listener of any type T; subclasses
     * post-process or translate the Response and forward it through the captured listener field.
     * As an inner class, each instance also reaches the enclosing API, which the subclasses use to
     * update user, menu and token state before forwarding.
     */
    abstract class ResponseListenerDispatcher<T> implements ResponseListener {
        final T listener;

        ResponseListenerDispatcher(T listener) {
            this.listener = listener;
        }
    }

    /**
     * Delivers JSON replies only while the fragment still exists, is attached to an activity and
     * has a view; otherwise both callbacks return without doing anything. The weak reference lets
     * a request outlive a destroyed fragment without keeping it in memory. Errors go to
     * onShowError, so subclasses only supply the UI reaction.
     */
    public abstract static class ResponseFragmentJsonListener extends ResponseJsonListener {
        final WeakReference<BaseFragment> fragment;

        ResponseFragmentJsonListener(BaseFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void onResponse(Response response) {

            BaseFragment f = this.fragment.get();
            if (f == null) {
                return;
            }
            FragmentActivity activity = f.getActivity();
            View view = f.getView();
            if (activity == null || view == null) {
                return;
            }

            // ResponseJsonListener then calls onResponse(JSONObject) when an object was parsed and
            // falls back to onError otherwise, which runs the same attachment check again before
            // onShowError.
            super.onResponse(response);
        }

        @Override
        public void onError(Response response) {
            BaseFragment f = this.fragment.get();
            if (f == null) {
                return;
            }
            FragmentActivity activity = f.getActivity();
            View view = f.getView();
            if (activity == null || view == null) {
                return;
            }

            onShowError(response);
        }

        public abstract void onShowError(Response response);

    }

    /**
     * Same attachment guard as ResponseFragmentJsonListener, but it forwards raw Response objects
     * unchanged to a wrapped listener, so any existing ResponseListener can be made fragment-aware
     * without subclassing.
     */
    public static class ResponseFragmentCheckListener implements ResponseListener {
        final WeakReference<BaseFragment> fragment;
        final ResponseListener listener;

        ResponseFragmentCheckListener(BaseFragment fragment, ResponseListener listener) {
            this.fragment = new WeakReference<>(fragment);
            this.listener = listener;
        }

        @Override
        public void onResponse(Response response) {

            BaseFragment f = this.fragment.get();
            if (f == null) {
                return;
            }
            FragmentActivity activity = f.getActivity();
            View view = f.getView();
            if (activity == null || view == null) {
                return;
            }

            listener.onResponse(response);
        }

        @Override
        public void onError(Response response) {
            BaseFragment f = this.fragment.get();
            if (f == null) {
                return;
            }
            FragmentActivity activity = f.getActivity();
            View view = f.getView();
            if (activity == null || view == null) {
                return;
            }

            listener.onError(response);
        }
    }

    /**
     * Used by the profile-form and profile-token requests: every reply that carries a JSON object
     * refreshes profileMenuState before the caller's listener runs, so the caller can read the
     * updated state inside its own callback. A null caller listener is allowed; the state update
     * still happens.
     */
    class ProfileResponseListener extends ResponseListenerDispatcher<ResponseListener> {
        ProfileResponseListener(ResponseListener listener) {
            super(listener);
        }

        @Override
        public void onResponse(Response response) {
            if (response != null && response.object != null) {
                profileMenuState.update(response.object);
            }
            if (listener != null) {
                listener.onResponse(response);
            }
        }

        @Override
        public void onError(Response response) {
            if (listener != null) {
                listener.onError(response);
            }
        }
    }

    /**
     * Activity counterpart of ResponseFragmentJsonListener. It only checks that the weakly held
     * activity has not been collected; it does not check whether the activity is finishing or
     * destroyed.
     */
    public abstract static class ResponseActivityJsonListener extends ResponseJsonListener {
        final WeakReference<Activity> activity;

        ResponseActivityJsonListener(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onResponse(Response response) {
            Activity a = this.activity.get();
            if (a == null) {
                return;
            }


            super.onResponse(response);
        }

        @Override
        public void onError(Response response) {
            Activity a = this.activity.get();
            if (a == null) {
                return;
            }

            onShowError(response);
        }

        public abstract void onShowError(Response response);

    }

    /**
     * Adapter for callers that only want a parsed JSON object. A reply with no object is reported
     * through onError even when the HTTP status was 200: a top-level array, a non-JSON body, or
     * the synthetic error-3 response.
     */
    public static abstract class ResponseJsonListener implements ResponseListener {
        public void onResponse(Response response) {
            if (response != null && response.object != null) {
                onResponse(response.object);
            } else {
                onError(response);
            }
        }

        public abstract void onResponse(JSONObject object);
    }

    /**
     * Runs one Request off the main thread and reports back on the main thread. An AsyncTask can
     * be executed only once, so each request needs a fresh instance. start_time is taken when the
     * task is constructed, not when it starts running, and is copied onto the Response for the
     * listener.
     */
    class RequestTask extends AsyncTask<Request, Void, Response> {
        final private ResponseListener listener;
        final private long start_time;

        RequestTask(ResponseListener listener) {
            this.listener = listener;
            start_time = System.currentTimeMillis();
        }

        // Do the long-running work in here
        protected Response doInBackground(Request... queries) {
            // Only the first request is used; each caller in this class passes exactly one.
            Request q = queries[0];

            String body = null;
            HttpURLConnection con;
            try {
                // POST carries its parameters in the body, so only GET and DELETE get a query
                // string appended. Example: GET with params q="a b" and limit="10" sends url +
                // "?q=a+b&limit=10", while a POST to the same URL keeps the bare URL.
                String param_str = q.type == RequestType.POST ? ""
                        : getParamString(q.params);
                String url = q.url + param_str;

                // A malformed URL is logged to analytics as RequestInvalid and returns null with
                // no network access; onPostExecute turns that null into an error-3 response.
                if (!Utils.isValidUrl(url)) {
                    Bundle p = new Bundle();
                    p.putString("source", url);
                    Main.Instance.getAnalytics().logEvent("RequestInvalid", p);
                    return null;
                }

                URL requestUrl = new URL(url);
                con = (HttpURLConnection) requestUrl.openConnection();

                // The User-Agent is set first and per-request headers such as Referer are added
                // after it. addRequestProperty appends values, so a header given twice is sent
                // with both.
                addHeaders(con, requestUrl);

                if (q.header != null) {
                    for (int i = 0; i < q.header.size(); i++) {
                        con.addRequestProperty(q.header.get(i).getName(), q.header.get(i).getValue());
                    }
                }

                switch (q.type) {
                    case GET:
                        con.setRequestMethod("GET");
                        break;
                    case DELETE: {
                        // DELETE goes out as a form POST. The marker field below is added to
                        // q.params itself, so the caller's list is changed. Any params were also
                        // already put on the URL by getParamString, because only POST skips the
                        // query string.
                        con.setRequestMethod("POST");
                        con.setDoInput(true);
                        con.setDoOutput(true);
                        // the server takes the real method from this form field
                        q.params.add(new BasicNameValuePair("_method", "DELETE"));
                        String str = postParams(q.params);
                        if (str != null && str.length() > 0) {
                            OutputStream out = con.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                            writer.write(str);
                            writer.flush();
                            writer.close();
                            out.close();
                        }
                        break;
                    }
                    case POST:
                        // Any FileNameValuePair among the parameters switches the whole body to
                        // multipart/form-data; a single file pair is enough.
                        boolean hasFile = false;
                        if (q.params != null) {
                            for (NameValuePair p : q.params) {
                                if (p instanceof FileNameValuePair) {
                                    hasFile = true;
                                }
                            }
                        }
                        if (hasFile) {
                            // The multipart body, including the compressed images, is built fully
                            // in memory and then written in one piece; the initial 1 KiB only
                            // sizes the first allocation.
                            ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
                            con.setRequestMethod("POST");
                            con.setDoInput(true);
                            con.setDoOutput(true);
                            writeFileParams(os, q.params);
                            // The boundary declared in this header must be the same BOUNDARY that
                            // writeFileParams used between the parts, or the server cannot split
                            // the body.
                            con.addRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s", BOUNDARY));
                            OutputStream out = con.getOutputStream();
                            out.write(os.toByteArray());
                            out.close();
                        } else {

                            con.setRequestMethod("POST");
                            con.setDoInput(true);
                            con.setDoOutput(true);
                            String str = "";
                            // A JSON string in q.data takes priority over q.params and is sent as
                            // application/json; otherwise params are form-encoded by postParams.
                            // With neither, str stays empty and no body is written.
                            if (q.data != null) {
                                con.setRequestProperty("Content-Type","application/json");
                                str = q.data;
                            } else if (q.params != null) {
                                str = postParams(q.params);
                            }
                            if (str != null && str.length() > 0) {
                                OutputStream out = con.getOutputStream();
                                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                                writer.write(str);
                                writer.flush();
                                writer.close();
                                out.close();
                            }
                        }
                        break;

                }

                StringBuilder sb = null;
                try {
                    // Blocks when all five builders are borrowed, polling once per second until
                    // another task releases one.
                    sb = stringBuffersPool.acquire();
                    // pooled builders still hold the previous response's text, so they are
                    // emptied before reading
                    sb.delete(0, sb.length());
                    ReusableBufferedReader reader = null;
                    try {
                        reader = reusableBufferedReaderPoll.acquire();
                        // From status 400 up, HttpURLConnection puts the body on the error stream
                        // and getInputStream would throw, so error pages and JSON error payloads
                        // are still read into body.
                        InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
                        // The pooled reader is re-pointed at this connection's stream instead of
                        // allocating a new BufferedReader for each request.
                        reader.reset(new InputStreamReader(in, "UTF-8"));
                        sb.ensureCapacity(sb.capacity());
                        String line;
                        // readLine strips line endings, so a newline is appended after each line;
                        // the text keeps its line structure and always ends with a newline, e.g. a
                        // body of {} becomes "{}\n".
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                            sb.append("\n");
                        }
                        reader.close();
                    } catch (Exception e) {
                        // a failed read keeps whatever the builder holds
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The reader is closed before it goes back to the pool, so the next
                            // borrower starts from reset() and not from this connection's stream.
                            reusableBufferedReaderPoll.release(reader);
                        }
                    }
                    // A CSRF token in any response header replaces the shared token, so later
                    // add*Token calls reuse it without fetching the profile or betslip first.
                    String token = con.getHeaderField("X-CSRF-Token");
                    if (token != null)
                        RalnoRelAPI.this.token = token;
                    body = sb.toString();
                } catch (Exception e) {
                    // If borrowing or reading fails, body is null; the Response is still built
                    // below from the status code.
                    body = null;
                } finally {
                    if (sb != null) {
                        stringBuffersPool.release(sb);
                    }
                }

                Response response = new Response();
                response.body = body;
                // Only status 200 counts as success. Error 1 marks every other status, including
                // other 2xx codes such as 201 or 204.
                if (con.getResponseCode() != 200) {
                    response.error = 1;
                } else {
                    response.error = 0;
                }

                try {
                    long start_json = System.currentTimeMillis();
                    // The body is parsed whatever the Content-Type. A JSON object or array is
                    // stored and body is set to null so the text is not kept twice; a scalar such
                    // as a bare number keeps body and leaves both object and arrray null.
                    Object p = (new JSONTokener(response.body)).nextValue();
                    // Adds this parse time in milliseconds to a running total kept on the
                    // instance; it is never reset here.
                    jsonParsing += System.currentTimeMillis() - start_json;
                    if (p instanceof JSONObject) {
                        response.object = (JSONObject) p;
                        response.body = null;
                    } else if (p instanceof JSONArray) {
                        response.arrray = (JSONArray) p;
                        response.body = null;
                    }
                } catch (JSONException e) {
                    Bundle p = new Bundle();
                    p.putString("source", q.url);
                    Main.Instance.getAnalytics().logEvent("RequestParse", p);
                    e.printStackTrace();
                }
                return response;
            } catch (final Exception e) {
                Bundle p = new Bundle();
                p.putString("source", q.url);
                Main.Instance.getAnalytics().logEvent("RequestConnection", p);
                Main.Instance.ShowDebug("failed URL: " + q.url);
                e.printStackTrace();
                return null;
            }
        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(Response response) {
            // Null covers invalid URLs and connection failures from doInBackground. Together with
            // cancellation they become error 3, which logout treats as no answer from the server.
            if (isCancelled() || response == null) {
                response = new Response();
                response.error = 3;
            }
            // Runs before the listener. For the reply to updateUserStatus, userStatusUpdating is
            // therefore still true here, so a login_method key in that reply cannot start another
            // status refresh.
            if (response.object != null) {
                updateStateFromJson(response.object);
            }
            if (listener != null) {

                response.start_time = start_time;

                // okay() picks the callback; a response sent to onError still carries whatever
                // body or object was read.
                if (response.okay()) {
                    listener.onResponse(response);
                } else {
                    listener.onError(response);
                }

            }

            // server answered with an error, notify user
            if (response.error == 1) {
                // context is cast to Main, so by the time a request can end with error 1 the
                // instance must hold a Main (from the constructor or setContext). showNetworkError
                // runs whether or not a listener was given.
                Main m = (Main) context;
                if (m != null) {
                    m.showNetworkError();
                }
            }
        }
    }

    /**
     * SimplePool is not synchronized, so a one-permit Semaphore serializes access to it. Besides
     * pooled instances, up to maxPoolSize builders are created on demand (create counts down),
     * each with a capacity of 1024*1024 characters. Once all have been created and are borrowed,
     * acquire waits for a release.
     */
    static class StringBuilderPoll extends Pools.SimplePool<StringBuilder> {
        private final Semaphore semaphore = new Semaphore(1);
        private int create;

        public StringBuilderPoll(int maxPoolSize) {
            super(maxPoolSize);
            create = maxPoolSize;
        }

        @Override
        public StringBuilder acquire() {
            StringBuilder builder;
            try {
                semaphore.acquire();
                builder = super.acquire();
                // A builder is created only when the pool is empty. With maxPoolSize 5, the sixth
                // concurrent acquire finds create at 0 and falls through to the wait loop below.
                if (builder == null && create > 0) {
                    create--;
                    builder = new StringBuilder(1024 * 1024);
                }
            } catch (Exception e) {
                e.printStackTrace();
                builder = null;
            } finally {
                semaphore.release();
            }
            if (builder != null) {
                return builder;
            }
            // nothing left to create: wait until one is released
            builder = null;
            // The permit is given back before sleeping so that a releasing thread can return its
            // builder in the meantime; the wait has no timeout.
            while (builder == null) {
                try {
                    semaphore.acquire();
                    builder = super.acquire();
                    if (builder != null) {
                        return builder;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    semaphore.release();
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return builder;
        }

        @Override
        public boolean release(StringBuilder instance) {
            try {
                semaphore.acquire();
                return super.release(instance);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                semaphore.release();
            }
            return false;
        }
    }

    /**
     * Same create-on-demand, semaphore-guarded and polling scheme as StringBuilderPoll, applied to
     * ReusableBufferedReader instances created with 1024*1024 as their size argument.
     */
    static class ReusableBufferedReaderPoll extends Pools.SimplePool<ReusableBufferedReader> {
        private final Semaphore semaphore = new Semaphore(1);
        private int create;

        public ReusableBufferedReaderPoll(int maxPoolSize) {
            super(maxPoolSize);
            create = maxPoolSize;
        }

        @Override
        public ReusableBufferedReader acquire() {
            ReusableBufferedReader reader;
            try {
                semaphore.acquire();
                reader = super.acquire();
                if (reader == null && create > 0) {
                    create--;
                    reader = new ReusableBufferedReader(1024 * 1024);
                }
            } catch (Exception e) {
                e.printStackTrace();
                reader = null;
            } finally {
                semaphore.release();
            }
            if (reader != null) {
                return reader;
            }
            // nothing left to create: wait until one is released
            reader = null;
            while (reader == null) {
                try {
                    semaphore.acquire();
                    reader = super.acquire();
                    if (reader != null) {
                        return reader;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    semaphore.release();
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return reader;
        }

        @Override
        public boolean release(ReusableBufferedReader instance) {
            try {
                semaphore.acquire();
                return super.release(instance);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                semaphore.release();
            }
            return false;
        }
    }

    final String LOG_TAG = RalnoRelAPI.class.getSimpleName();

    /**
     * Process-wide cache of the device id; GetDeviceId fills it once and later calls return it
     * without reading preferences.
     */
    static String deviceId = "";

    private CookieStore cookieStore;

    private HttpContext localContext;

    /**
     * Receives franchise, time zone, language and betslip server through its setters, and supplies
     * the betslip endpoints betslipInit, betslipPlaceBet and betslipSelectBet.
     */
    Requests requests = new Requests();

    /**
     * Replies kept for startCashedRequest, looked up by Request.
     */
    private final RequestCache requestCache = new RequestCache();

    private final MenuState menuState = new MenuState();

    private final ProfileMenuState profileMenuState = new ProfileMenuState();

    private final SettingsState settingsState = new SettingsState();

    /**
     * Base domain that server hosts end with; starts from Constants and can be replaced with
     * setServerDomain.
     */
    private String serverDomain = "";

    /**
     * Inserted after the language in server hosts. A non-empty value also switches the live
     * endpoints to their test hosts in getLiveServerSubDomain and getLiveServerUrl.
     */
    private String domain = "";

    /**
     * Null until setLanguage is called; setLanguage replaces null or empty input with en.
     */
    private String language;

    /**
     * Event-server hosts taken from the user's evtsrv object in updateFromUser; while they are
     * null, the getters return fixed default hosts.
     */
    String prematchDomain = null;

    String wsDomain = null;

    String liveDomain = null;

    /**
     * versionName read by setContext for the instance User-Agent; it stays empty until setContext
     * runs.
     */
    private String version = "";

    private String locationCountry = "";

    /**
     * Stream permission bits for anonymous users, recomputed by updateStreamMask from
     * locationCountry; logged-in users get the mask from User instead.
     */
    private int streamMask = 0;

    Context context;

    /**
     * Authenticity token shared by every add*Token helper and the betslip path. It is filled from
     * the X-CSRF-Token header, profile.json, the status user object or the betslip object, and
     * nothing in this class clears it.
     */
    private String token = "";

    /**
     * URL templates with placeholders such as <lang>, <live_subdomain> and <domain>; when set,
     * they replace the built-in legacy live URLs.
     */
    private String live_events_template;

    private String live_event_template;

    private String upcoming_event_template;

    /**
     * Five builders and five readers at most, so at most five reply bodies are read at the same
     * time; further tasks wait in acquire.
     */
    StringBuilderPoll stringBuffersPool = new StringBuilderPoll(5);

    ReusableBufferedReaderPoll reusableBufferedReaderPoll = new ReusableBufferedReaderPoll(5);

    /**
     * Takes the server domain from Constants and passes this build's franchise to requests.
     * Language, domain and templates come from later setters, so URL builders that lowercase the
     * language need setLanguage to have run first.
     */
    RalnoRelAPI(Context c, User u) {
        context = c;
        user = u;
        serverDomain = Constants.getServerDomain();
        requests.setFranchise(getServerFranchise());
    }

    /**
     * Restores a session from the cookie string saved by saveSession. Any saved value first
     * removes all WebView cookies. Only when USE_STORE_SESSION is on are the ';'-separated pieces
     * set again for the server domain and its subdomains (leading dot); e.g. "a=1; b=2" becomes
     * "a=1" and " b=2". Returns true whenever a saved string exists, even if nothing was restored.
     */
    public boolean loudSession(SharedPreferences preferences) {
        String sessionCookie = preferences.getString("COOKIES_PREFERENCE", "");
        if (sessionCookie.length() > 0) {
            CookieSyncManager.createInstance(context)
                    .sync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            CookieSyncManager.getInstance().sync();
            if (Constants.USE_STORE_SESSION) {
                String cookies[] = sessionCookie.split(";");
                for(String c: cookies)
                    cookieManager.setCookie("." + getServerDomain(), c);
                CookieSyncManager.getInstance().sync();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the cookies that apply to the balance URL while logged in and an empty string
     * otherwise, so after a saved logout loudSession returns false. Preference failures are
     * ignored.
     */
    public void saveSession(SharedPreferences preferences) {
        if (!Constants.USE_STORE_SESSION) {
            return;
        }
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            SharedPreferences.Editor set = preferences.edit();
            if (isLoggedIn()) {
                String cookie = cookieManager.getCookie(getUserUpdateUrl());
                set.putString("COOKIES_PREFERENCE", cookie);
            } else {
                set.putString("COOKIES_PREFERENCE", "");
            }
            set.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the evtsrv pre host from updateFromUser when known, otherwise a fixed default host.
     */
    String getPrematchDomain() {
        if (prematchDomain != null) {
            return prematchDomain;
        }
        return "https://nodejs08.tglab.io";
    }

    public void setTemplates(String live_events, String live_event, String upcoming) {
        this.live_events_template = live_events;
        this.live_event_template = live_event;
        this.upcoming_event_template = upcoming;
    }

    public void setServerDomain(String domain) {
        this.serverDomain = domain;
    }

    public String getServerDomain() {
        return serverDomain;
    }

    /**
     * Sets WebkitCookieManagerProxy with ACCEPT_ALL as the process-wide CookieHandler, which
     * HttpURLConnection consults for request and response cookies. Blocks the caller for 200 ms
     * after syncing.
     */
    public void startCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieHandler.setDefault(new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL));
        CookieSyncManager.getInstance().sync();
        SystemClock.sleep(200);
    }

    public void printCookies(Context context, String url) {
        printCookies(LOG_TAG, context, url);
    }

    public static void printCookies(String TAG, Context context, String url) {
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        cookieSyncManager.sync();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);
        cookieSyncManager.sync();
    }

    /**
     * Returns null when the URL has no extension or MimeTypeMap does not know it; a URL ending in
     * photo.png gives image/png.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Also reads versionName here, so the instance getUserAgent reports the app version only after
     * this has run; a lookup failure keeps the previous value.
     */
    void setContext(Context context) {
        this.context = context;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isLoggedIn() {
        return user.isLoggedIn();
    }

    public Coefficient getCoefficient() {
        return settingsState.coefficient;
    }

    public void setCoefficient(Coefficient coefficient) {
        settingsState.setCoefficient(coefficient);
    }

    public TimeZone getTimeZone() {
        return settingsState.timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        settingsState.setTimeZone(timeZone);
        requests.setTimeZone(timeZone.getID());
    }

    public String getAvatarUrl() {
        String avatar = user.getAvatarUrl();
        if (avatar == null || avatar.isEmpty()) {
            return "";
        }
        return getImagePath(avatar);
    }

    public MenuState getMenuState() {
        return menuState;
    }

    private static void disableSSLCertificateChecking() {
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
            }
        }};
    }



    long jacksonParsing = 0;
    /**
     * Running total, in milliseconds, of JSONTokener time in RequestTask and
     * prepareResponseDataJSON.
     */
    long jsonParsing = 0;
    long gsonParsing = 0;
    long simpleParsing = 0;

    /**
     * Parses body into result.object or result.arrray the same way RequestTask does, but keeps
     * result.body. A JSON syntax error is only logged and leaves both fields unset.
     */
    void prepareResponseDataJSON(Response result, String body) throws Exception {
        try {
            long start_json = System.currentTimeMillis();

            Object p = (new JSONTokener(body)).nextValue();

            jsonParsing += System.currentTimeMillis() - start_json;

            if (p instanceof JSONObject) {
                result.object = (JSONObject) p;
            } else if (p instanceof JSONArray) {
                result.arrray = (JSONArray) p;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For Apache HttpResponse replies: reads the entity as UTF-8 into result.body and parses it
     * only when the last Content-Type header contains application/json.
     */
    void prepareResponseData(Response result, HttpResponse response) throws Exception {
        String body;
        {
            body = EntityUtils.toString(response.getEntity(), "UTF-8");
        }
        result.body = body;
        String type = response.getLastHeader("Content-Type").getValue();
        if (type.contains("application/json")) {
            prepareResponseDataJSON(result, body);
        } else if (type.contains("text")) {
        }
    }

    /**
     * Every connection gets the instance User-Agent, whatever the URL.
     */
    void addHeaders(HttpURLConnection con, URL url) {
        con.addRequestProperty("User-Agent", getUserAgent());
    }

    /**
     * Static form for callers without an instance: it reads versionName from the package manager
     * on each call instead of using the cached version field.
     */
    public static String getUserAgent(Context context) {
        String deviceId = GetDeviceId(context);
        String ver = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ver = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.format("RalnoRelApp android %s sdk %s %s", ver, android.os.Build.VERSION.RELEASE, deviceId);
    }

    /**
     * Lazy, persisted id. The first call with a context loads it from the ids preferences or, if
     * none is stored, creates a random UUID and commits it synchronously, so the id survives
     * restarts. With a null context and nothing cached it returns the empty string.
     */
    public static String GetDeviceId(Context context) {
        if (deviceId != null && deviceId.length() == 0 && context != null) {
            SharedPreferences preferences = context.getSharedPreferences("ids", Context.MODE_PRIVATE);
            deviceId = preferences.getString("DEVICE_ID_PREFERENCE", "");
            if (deviceId.length() == 0) {
                deviceId = UUID.randomUUID().toString();
                SharedPreferences.Editor set = preferences.edit();
                set.putString("DEVICE_ID_PREFERENCE", deviceId);
                set.commit();

            }
        }
        return deviceId;
    }

    /**
     * 'RalnoRelApp android <versionName> sdk <release> <device id>'; version stays '' until
     * setContext has read the package info
     */
    String getUserAgent() {
        String deviceId = GetDeviceId(context);

        return String.format("RalnoRelApp android %s sdk %s %s", version, android.os.Build.VERSION.RELEASE, deviceId);
    }

    /**
     * Builds a query string with a leading '?', joins pairs with '&' and URL-encodes names and
     * values as UTF-8 form data. Example: (q, "a b"), (limit, "10") gives "?q=a+b&limit=10"; null
     * or empty params give "". A pair that fails to encode, such as one with a null value, leaves
     * its separator and partial text, e.g. "?name=".
     */
    String getParamString(ArrayList<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            int count = params.size();
            for (int i = 0; i < params.size(); i++) {
                if (i == 0) {
                    sb.append("?");
                } else {
                    sb.append("&");
                }
                NameValuePair pair = params.get(i);
                try {
                    sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                    sb.append("=");
                    sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Multipart delimiter shared by writeFileParams and the Content-Type header in RequestTask; by
     * the multipart rules it must not appear inside any part.
     */
    final static String BOUNDARY = "-------------4568923759183265";

    /**
     * Writes a multipart/form-data body into os: an opening delimiter line, then for each pair its
     * part headers and content, followed by a separator, or by the closing delimiter with trailing
     * dashes after the last pair. An exception stops writing, and RequestTask still sends the
     * partial body. An empty list throws at params.get(-1) and leaves only the opening line.
     */
    void writeFileParams(ByteArrayOutputStream os, ArrayList<NameValuePair> params) {
        try {
            os.write("--".getBytes(Charset.forName("UTF-8")));
            os.write(BOUNDARY.getBytes(Charset.forName("UTF-8")));
            os.write("\r\n".getBytes(Charset.forName("UTF-8")));
            // Compared by identity, so the closing delimiter follows exactly the list's last
            // element object.
            NameValuePair last_item = params.get(params.size() - 1);
            for (NameValuePair p : params) {
                if (p instanceof FileNameValuePair) {
                    // Content-Disposition: form-data; name="file_field_name"; filename="file_name"
                    String field = String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", p.getName(), p.getName() + System.currentTimeMillis() + "photo.jpeg");
                    os.write(field.getBytes(Charset.forName("UTF-8")));

                    String MIME_TYPE = "image/jpeg";
                    String mime = String.format("Content-Type: %s\r\n", MIME_TYPE);
                    os.write(mime.getBytes(Charset.forName("UTF-8")));

                    String crlf = "\r\n";
                    os.write(crlf.getBytes(Charset.forName("UTF-8")));

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass decodes only the bounds, giving the dimensions without
                    // allocating pixels. It consumes the stream, so the URI is opened a second
                    // time for the real decode.
                    options.inJustDecodeBounds = true;

                    Uri uri = Uri.parse(p.getValue());
                    InputStream boundsStream = Utils.getInputStreamFromUri(uri, context);
                    BitmapFactory.decodeStream(boundsStream, null, options);
                    if (boundsStream != null) {
                        boundsStream.close();
                    }
                    InputStream inputStream = Utils.getInputStreamFromUri(uri, context);
                    options.inJustDecodeBounds = false;
                    int size = 2000;
                    // Utils.calculateInSampleSize computes the sampling factor from the bounds
                    // read above and a requested size of 2000 by 2000.
                    options.inSampleSize = Utils.calculateInSampleSize(options, size, size);
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    {
                        // Quality depends on the decoded bitmap's size in whole MiB (integer
                        // division): above 10 gives 40, above 5 gives 60, otherwise 80. Example: a
                        // 1500x2000 ARGB_8888 bitmap has 12,000,000 bytes, 12,000,000 / 1024 /
                        // 1024 = 11, so quality 40; a 1000x1000 one has 4,000,000 bytes, 3 MiB, so
                        // quality 80.
                        int byteCount = bitmap.getByteCount() / 1024 / 1024;
                        if (byteCount > 10) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, os);
                        } else if (byteCount > 5) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, os);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
                        }
                    }
                } else {
                    // Plain parts have no Content-Type header; the value follows the blank line as
                    // given, with no escaping.
                    String field = String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s", p.getName(), p.getValue());
                    os.write(field.getBytes(Charset.forName("UTF-8")));
                }
                if (last_item == p) {
                    String closing = String.format("\r\n--%s--\r\n", BOUNDARY);
                    os.write(closing.getBytes(Charset.forName("UTF-8")));
                } else {
                    String closing = String.format("\r\n--%s\r\n", BOUNDARY);
                    os.write(closing.getBytes(Charset.forName("UTF-8")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the user fields and the language at call time; language is null until setLanguage has
     * run.
     */
    Bundle getAccountBundle() {
        Bundle b = new Bundle();
        b.putString("nick", user.getNick());
        b.putString("user_name", user.getUser_name());
        b.putString("balance", user.getBalance());
        b.putString("avatarUrl", user.getAvatarUrl());
        b.putString("language", language);
        return b;
    }

    String getPokerPromotionUrl() {
        return getServerUrl() + "/promo-pages/poker";
    }

    /**
     * The host is language, then domain, then a dot, then serverDomain; e.g. en with domain -test
     * gives en-test.<serverDomain>, and with an empty domain, en.<serverDomain>. In LT builds a
     * null language falls back to lt.
     */
    String getServerUrl() {
        if (BuildConfig.type == AppType.LT) {
            String lang = "lt";
            if (getLanguage() != null) {
                lang = getLanguage();
            }
            return String.format("https://%s%s.%s", lang, getDomain(), getServerDomain());
        }
        return String.format("https://%s%s.%s", getLanguage(), getDomain(), getServerDomain());
    }

    /**
     * Returns serverDomain alone; domain is not included.
     */
    String getServerDomainAndDomain() {
        return this.getServerDomain();
    }

    /**
     * Variant with an explicit language prefix, used for translations and the style page. An empty
     * lang drops one leading dash from domain: lang "" with domain -test gives
     * test.<serverDomain>. In LT builds an empty lang with an empty domain gives the bare server
     * domain.
     */
    String getServerUrl(String lang) {
        String translationsDomain = getDomain();
        if (lang.length() == 0 && translationsDomain.startsWith("-")) {
            translationsDomain = translationsDomain.substring(1);
        }
        if (BuildConfig.type == AppType.LT) {
            if (lang.length() == 0 && translationsDomain.length() == 0) {
                return String.format("https://%s", getServerDomain());
            } else {
                return String.format("https://%s%s.%s", lang, translationsDomain, getServerDomain());
            }
        } else {
            return String.format("https://%s%s.%s", lang, translationsDomain, getServerDomain());
        }
    }

    /**
     * Like getServerUrl but without domain, so it points at the language host even when a test
     * domain is set.
     */
    public String getMainServerUrl() {
        return String.format("https://%s.%s", getLanguage(), getServerDomain());
    }

    /**
     * Value substituted for <live_subdomain> in the live templates: -test. when a domain is set,
     * otherwise a plain dot.
     */
    public String getLiveServerSubDomain() {
        if (domain.length() > 0) {
            return "-test.";
        }
        return ".";
    }

    /**
     * Legacy live host: a test host when domain is non-empty, otherwise the async host of the
     * server domain.
     */
    String getLiveServerUrl() {
        if (domain.length() > 0) {
            return String.format("https://live-test.%s", getServerDomain());
        } else {
            return String.format("https://async.%s", getServerDomain());
        }
    }

    /**
     * Login requests send the status URL as their Referer.
     */
    String getRefererForLogin() {
        return getUserStatusUrl();
    }

    /**
     * url is appended to the server URL as is, so it needs its own leading slash.
     */
    public String getUrl(String url) {
        return String.format("%s%s", getServerUrl(), url);
    }

    /**
     * Listeners are called on the main thread from RequestTask.onPostExecute. startCashedRequest
     * and returnMock instead call them directly on the caller's thread.
     */
    interface ResponseListener {
        void onResponse(Response response);

        void onError(Response error);
    }

    interface LoginResponseListener {
        void onLoginResponse(Response response);

        void onLoginError(Response error);
    }


    interface FieldValidationResponseListener {
        void onFieldValidationResponse(Response response);

        void onFieldValidationError(Response error);
    }

    interface LogoutResponseListener {
        void onLogoutResponse(Response response);

        void onLogoutError(Response error);
    }

    /**
     * Puts the Google token and a Referer on the request and leaves token handling and reply
     * checks to login(Request, ...).
     */
    public void loginGoogle(String accountToken, LoginResponseListener listener) {
        Request q = new Request();

        q.url = String.format("%s/players/login.json", getServerUrl());

        ArrayList<NameValuePair> rp = new ArrayList<>();
        rp.add(new BasicNameValuePair("google_token", accountToken));
        q.header = new ArrayList<>();
        q.header.add(new BasicHeader("Referer", getRefererForLogin()));

        q.params = rp;

        login(q, listener);

    }

    public void loginFacebook(String accountToken, String accountId, LoginResponseListener listener) {

        Request q = new Request();

        q.url = String.format("%s/players/login.json", getServerUrl());

        ArrayList<NameValuePair> rp = new ArrayList<>();
        rp.add(new BasicNameValuePair("facebook_token", accountToken));
        rp.add(new BasicNameValuePair("facebook_user_id", accountId));
        q.header = new ArrayList<>();
        q.header.add(new BasicHeader("Referer", getRefererForLogin()));

        q.params = rp;

        login(q, listener);

    }

    /**
     * Adds the authenticity token first (fetching profile.json when none is cached), then reads
     * the reply. A registration object, or info together with fields, means registration is needed
     * and is reported as error 2. Otherwise the user object updates local state, and success also
     * needs isLoggedIn() to be true afterwards. A reply without user, or one that leaves the user
     * logged out, goes to onLoginError with the same response.
     */
    public void login(Request q, LoginResponseListener listener) {
        addProfileTokenAndStartRequest(q, new ResponseListenerDispatcher<LoginResponseListener>(listener) {
            @Override
            public void onResponse(Response response) {
                try {

                    if (response.object != null) {
                        JSONObject data = response.object;
                        if (data.has("registration") || (data.has("info") && data.has("fields"))) {
                            response.error = 2;
                            listener.onLoginError(response);
                            return;
                        } else {
                            JSONObject userJson = data.getJSONObject("user");
                            updateFromUser(userJson);
                            if (isLoggedIn()) {
                                listener.onLoginResponse(response);
                                return;
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.onLoginError(response);
            }

            @Override
            public void onError(Response error) {
                listener.onLoginError(error);
            }

        });
    }

    /**
     * Credentials travel as request parameters; the shared login(Request, ...) path adds the token
     * and checks the reply.
     */
    public void login(String login, String password, LoginResponseListener listener) {
        Request q = new Request();

        q.url = String.format("%s/players/login.json", getServerUrl());

        ArrayList<NameValuePair> rp = new ArrayList<>();
        rp.add(new BasicNameValuePair("login", login));
        rp.add(new BasicNameValuePair("password", password));
        q.header = new ArrayList<>();
        q.header.add(new BasicHeader("Referer", getRefererForLogin()));

        q.params = rp;

        login(q, listener);

    }

    /**
     * Applies a server user object in a fixed order: menu, then odds format, then the User itself,
     * then event-server hosts. Each part is optional. An exception in one step skips all later
     * steps, since the single catch is at the end. In evtsrv, a missing key keeps the current
     * value: pre keeps prematchDomain, while ws and live take what their getters return now,
     * possibly the defaults.
     */
    public void updateFromUser(JSONObject user) {
        try {
            if (user != null) {
                {
                    if (user.has("menu")) {
                        JSONObject menu = user.getJSONObject("menu");
                        menuState.update(menu);
                    }
                }
                {
                    if (user.has("format")) {
                        setCoefficient(Coefficient.getCoef(user.optString("format")));
                    }
                }
                this.user.update(user);
                {
                    JSONObject evtsrv = user.optJSONObject("evtsrv");
                    if (evtsrv != null) {
                        prematchDomain = evtsrv.optString("pre", this.prematchDomain);
                        wsDomain = evtsrv.optString("ws", getWebSocketLiveServer());
                        liveDomain = evtsrv.optString("live", getNewLiveServerHost());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A reply with no JSON object that is not okay fails. A JSON reply clears the user and applies
     * user.menu if present; otherwise it rebuilds the default menu and notifies menu listeners. An
     * okay reply without JSON goes through clearLogin.
     */
    public void logout(LogoutResponseListener listener) {
        Request q = new Request();
        q.url = String.format("%s/players/logout", getServerUrl());
        q.type = RequestType.GET;
        startRequest(q, new ResponseListenerDispatcher<LogoutResponseListener>(listener) {
            @Override
            public void onResponse(Response response) {
                if (response.object == null && !response.okay()) {
                    listener.onLogoutError(response);
                    return;
                }
                if (response.object != null) {
                    JSONObject menu = null;
                    user.clear();
                    updateStreamMask();
                    JSONObject userJson = response.object.optJSONObject("user");
                    if (userJson != null) {
                        menu = userJson.optJSONObject("menu");
                    }
                    if (menu != null) {
                        menuState.update(menu);
                    } else {
                        menuState.needToUpate = true;
                        menuState.init();
                        menuState.updateListeners();
                    }
                } else {
                    clearLogin();
                }
                listener.onLogoutResponse(response);
            }
            @Override
            public void onError(Response error) {
                // Error 3 means no server answer (connection failure, invalid URL or
                // cancellation); the logout still succeeds locally, so the app does not stay
                // logged in when the server is unreachable.
                if (error.error == 3) {
                    clearLogin();
                    listener.onLogoutResponse(error);
                    return;
                }
                listener.onLogoutError(error);
            }
        });
    }

    /**
     * Local-only logout: clears the user, recomputes the anonymous stream mask and resets the menu
     * with needToUpate set, so the next updateMenuState fetches the profile again. The shared
     * token is kept.
     */
    void clearLogin() {
        user.clear();
        updateStreamMask();
        menuState.needToUpate = true;
        menuState.init();
        menuState.updateListeners();
    }

    /**
     * Name and value are URL-encoded into the query by hand; if encoding fails, no request is made
     * and the listener is never called.
     */
    public void validateField(String field, String value, final ResponseListener listener) {
        Request r = new Request();
        try {
            r.url = getServerUrl() + String.format("/player_registration_steps/validate?player_registration_step[%s]=%s", URLEncoder.encode(field, "utf-8"), URLEncoder.encode(value, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * Numbers go into the query unpadded; 1990, 5, 7 give birth_year=1990, birth_month=5 and
     * birth_day=7.
     */
    public void validateDateField(int y, int m, int d, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + String.format("/player_registration_steps/validate?field=date_of_birth&player_registration_step[birth_year]=%d&player_registration_step[birth_month]=%d&player_registration_step[birth_day]=%d", y, m, d);
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * Covers a fixed start date up to today, formatted yyyy-MM-dd in the device's default time
     * zone; page becomes the last path segment before .json.
     */
    public void getTransactions(int page, final ResponseListener listener) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String time = sdf.format(new Date());
        Request r = new Request();
        r.url = getServerUrl() + String.format("/transactions/2000-01-01/%s/%d.json", time, page);
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * Same date range as getTransactions; the trailing 1 in the path is fixed.
     */
    public void getBetingHistory(int page, final ResponseListener listener) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String time = sdf.format(new Date());
        Request r = new Request();
        r.url = getServerUrl() + String.format("/bets/2000-01-01/%s/%d/1.json", time, page);
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    public void getSportEventsOld(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/api/app/v1/sports/list.json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * Reads from the prematch cache host, keyed by franchise, lowercased language and country, and
     * the URL-encoded time zone ID (Europe/Vilnius becomes Europe%2FVilnius). getLanguage() is
     * lowercased directly, so setLanguage must have run.
     */
    public void getSportEvents(final ResponseListener listener) {
        Request r = new Request();
        r.url = String.format("%s/cache/%s/%s/%s/%s/prematch-menu.json", getPrematchDomain(), getServerFranchise(), getLanguage().toLowerCase(), getLocationCountry().toLowerCase(), URLEncoder.encode(getTimeZone().getID()));
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * The default event ids are joined with commas into one events parameter, e.g. 12 and 34
     * become "12,34". As a POST, it travels in the form body.
     */
    public void getFeaturedEvents(ArrayList<String> defaultFeaturedEvents, final ResponseListener listener) {
        Request r = new Request();
        r.url = String.format("%s/cache/%s/%s/%s/feature-events.json", getPrematchDomain(), getServerFranchise(), getLanguage().toLowerCase(), getLocationCountry().toLowerCase());
        r.type = RequestType.POST;

        StringBuilder buf = new StringBuilder();
        for (String s : defaultFeaturedEvents) {
            if (buf.length() > 0) {
                buf.append(",");
            }
            buf.append(s);
        }
        ArrayList<NameValuePair> rp = new ArrayList<>();
        rp.add(new BasicNameValuePair("events", buf.toString()));
        r.params = rp;
        startRequest(r, listener);
    }

    /**
     * Fetches the profile only when the menu is marked stale (by setLanguage, logout or
     * clearLogin); otherwise the listener is not called at all.
     */
    public void updateMenuState(final ResponseListener listener) {
        if (menuState.needToUpate) {
            getProfile(listener);
        }
    }

    /**
     * Sets the odds-format cookie before the request is sent, so the cookie changes even if the
     * request fails. A reply's user object updates the coefficient and menu. A reply without user
     * still goes to onResponse; one without a JSON object goes to onError.
     */
    public void setFormat(String format, final ResponseListener listener) {
        Request q = new Request();
        q.type = RequestType.POST;
        q.url = String.format("%s/event_odd_formats", getServerUrl());
        q.header = new ArrayList<>();
        q.header.add(new BasicHeader("Referer", String.format("%s", getUserStatusUrl())));
        ArrayList<NameValuePair> rp = new ArrayList<>();
        rp.add(new BasicNameValuePair("odd_format", format));
        CookieManager.getInstance().setCookie("." + getServerDomain(), "event_odd_format=" + format);
        q.params = rp;
        addProfileTokenAndStartRequest(q, new ResponseListenerDispatcher<ResponseListener>(listener) {
            @Override
            public void onResponse(Response response) {
                if (response != null && response.object != null) {
                    try {
                        updateFromUser(response.object.getJSONObject("user"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onResponse(response);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(response);
                    }
                }
            }

            @Override
            public void onError(Response error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }

        });
    }

    /**
     * GET variant that puts the format in the path and adds no token; the reply is handled as in
     * setFormat.
     */
    public void setFormatOld(String format, final ResponseListener listener) {
        Request r = new Request();
        r.type = RequestType.GET;
        r.url = String.format("%s/event_odd_formats/%s/update", getServerUrl(), format);
        r.header = new ArrayList<>();
        r.header.add(new BasicHeader("Referer", String.format("%s", getUserStatusUrl())));
        startRequest(r, new ResponseListenerDispatcher<ResponseListener>(listener) {
            @Override
            public void onResponse(Response response) {
                if (response != null && response.object != null) {
                    try {
                        updateFromUser(response.object.getJSONObject("user"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onResponse(response);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(response);
                    }
                }
            }

            @Override
            public void onError(Response error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Keeps at most one updateUserStatus request in flight; both of its callbacks clear the flag.
     */
    boolean userStatusUpdating = false;

    public void updateUserStatus() {
        if (userStatusUpdating) {
            return;
        }
        userStatusUpdating = true;
        Request r = new Request();
        r.url = getUserUpdateUrl();
        r.type = RequestType.GET;
        // ResponseJsonListener sends a reply without a JSON object to onError, so the flag is
        // cleared on every outcome, error 3 included.
        startRequest(r, new ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject json) {
                userStatusUpdating = false;
                // Balance data is applied only while Main is active; the flag has already been
                // cleared either way.
                if (Main.active) {
                    user.updateFromBalance(RalnoRelAPI.this, json);
                }
            }

            public void onError(Response error) {
                userStatusUpdating = false;
            }
        });
    }

    /**
     * Same request as updateUserStatus without the in-flight guard; it always forwards the JSON or
     * the error to the caller.
     */
    public void getBalance(final ResponseJsonListener listener) {
        Request r = new Request();
        r.url = getUserUpdateUrl();
        r.type = RequestType.GET;
        startRequest(r, new ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject json) {
                if (Main.active) {
                    user.updateFromBalance(RalnoRelAPI.this, json);
                }
                listener.onResponse(json);
            }

            public void onError(Response error) {
                listener.onError(error);
            }
        });
    }

    String getUserUpdateUrl() {
        return getServerUrl() + "/players/get_balance.json";
    }

    String getUserStatusUrl() {
        return getServerUrl() + "/api/app/v1/user/status.json";
    }

    /**
     * Callers waiting for the single in-flight status request; a non-empty list means a request is
     * running.
     */
    List<ResponseListener> getProfileResponseListeners = new ArrayList<>();

    /**
     * Coalesces concurrent calls. The first caller starts the status request; later callers are
     * only queued. Every queued listener then gets the same response or error, and the list is
     * cleared. A null listener still counts as a waiter but is skipped when notifying. A reply
     * with a user object updates local state before anyone is notified.
     */
    public void getProfile(final ResponseListener listener) {
        synchronized (getProfileResponseListeners) {
            if (getProfileResponseListeners.size() != 0) {
                getProfileResponseListeners.add(listener);
                return;
            }
            getProfileResponseListeners.add(listener);

            Request r = new Request();
            r.url = getUserStatusUrl();
            r.type = RequestType.GET;
            startRequest(r, new ResponseListenerDispatcher<ResponseListener>(listener) {
                @Override
                public void onResponse(Response response) {
                    // A 200 reply without a JSON object is reported to every waiter as an error.
                    if (response != null && response.object != null) {
                        try {
                            updateFromUser(response.object.getJSONObject("user"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        synchronized (getProfileResponseListeners) {
                            for (ResponseListener l : getProfileResponseListeners) {
                                if (l != null) {
                                    l.onResponse(response);
                                }
                            }
                            getProfileResponseListeners.clear();
                        }
                    } else {
                        synchronized (getProfileResponseListeners) {
                            for (ResponseListener l : getProfileResponseListeners) {
                                if (l != null) {
                                    l.onError(response);
                                }
                            }
                            getProfileResponseListeners.clear();
                        }
                    }
                }

                @Override
                public void onError(Response error) {
                    synchronized (getProfileResponseListeners) {
                        for (ResponseListener l : getProfileResponseListeners) {
                            if (l != null) {
                                l.onError(error);
                            }
                        }
                        getProfileResponseListeners.clear();
                    }

                }
            });
        }
    }

    public ProfileMenuState getProfileMenuState() {
        return profileMenuState;
    }

    /**
     * The reply refreshes profileMenuState through ProfileResponseListener before the caller sees
     * it.
     */
    public void getProfileForms(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/v2/profile.json";
        r.type = RequestType.GET;
        startRequest(r, new ProfileResponseListener(listener));

    }

    /**
     * Token source for addProfileTokenAndStartRequestOld, which reads the token field of this
     * reply.
     */
    public void getProfileToken(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/profile.json";
        r.type = RequestType.GET;
        startRequest(r, new ProfileResponseListener(listener));
    }

    /**
     * Optional fields are sent only when non-null and non-empty; needConfirmWithdraw adds
     * do_not_check_withdraw_requests=1. The request goes out with the authenticity token.
     */
    public void getApproveDeposit(String bonusCode, String depositType, String bankId, String amount, boolean needConfirmWithdraw, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/deposit/approve.json";
        r.type = RequestType.POST;

        ArrayList<NameValuePair> rp = new ArrayList<>();
        if (bonusCode != null && !bonusCode.isEmpty()) {
            rp.add(new BasicNameValuePair("bonus_code", bonusCode));
        }
        if (depositType != null && !depositType.isEmpty()) {
            rp.add(new BasicNameValuePair("method", depositType));
        }
        if (amount != null && !amount.isEmpty()) {
            rp.add(new BasicNameValuePair("amount", amount));
        }
        if (bankId != null && !bankId.isEmpty()) {
            rp.add(new BasicNameValuePair("bank_id", bankId));
        }
        if (needConfirmWithdraw) {
            rp.add(new BasicNameValuePair("do_not_check_withdraw_requests", "1"));
        }

        r.params = rp;

        addProfileTokenAndStartRequest(r, listener);
    }

    /**
     * amount is sent under the name odd_value.
     */
    public void cashout(String betId, String amount, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/bets/cashout.json";
        r.type = RequestType.POST;

        ArrayList<NameValuePair> rp = new ArrayList<>();
        rp.add(new BasicNameValuePair("bet_id", betId));
        rp.add(new BasicNameValuePair("odd_value", amount));

        r.params = rp;

        addProfileTokenAndStartRequest(r, listener);
    }

    public void cashoutUpdate(String betId, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/bets/check_cashout_odds.json";
        r.type = RequestType.POST;

        ArrayList<NameValuePair> rp = new ArrayList<>();
        rp.add(new BasicNameValuePair("bet_id", betId));

        r.params = rp;

        addProfileTokenAndStartRequest(r, listener);
    }

    public void getBonus(String bonusCode, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/bonus.json";
        r.type = RequestType.POST;

        ArrayList<NameValuePair> rp = new ArrayList<>();
        rp.add(new BasicNameValuePair("bonus_code", bonusCode));

        r.params = rp;
        addProfileTokenAndStartRequest(r, listener);
    }

    /**
     * This GET adds no token, unlike the overload that posts a bonus code.
     */
    public void getBonus(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/bonus.json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    public void getWithdraw(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/withdraw.json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    public void getWithdrawNew(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/v2/withdraw.json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    public void getConfirmWithdraw(String id, String amount, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/withdraw.json";
        r.type = RequestType.POST;

        ArrayList<NameValuePair> rp = new ArrayList<>();

        rp.add(new BasicNameValuePair("id", id));
        rp.add(new BasicNameValuePair("amount", amount));
        rp.add(new BasicNameValuePair("confirm", "1"));
        r.params = rp;
        addProfileTokenAndStartRequest(r, listener);
    }

    /**
     * An empty params list gives the same empty query string as null.
     */
    public void getCasino(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/casino/list.json";
        r.type = RequestType.GET;
        r.params = new ArrayList<>();
        startRequest(r, listener);
    }

    public void getCasinoGame(String id, final ResponseListener listener) {
        Request r = new Request();
        r.url = String.format("%s/casino/game/%s/play.json", getServerUrl(), id);
        r.type = RequestType.GET;
        r.params = new ArrayList<>();
        startRequest(r, listener);
    }

    public void cancelWithdraw(int id, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/withdraw/cancel.json";
        r.type = RequestType.POST;

        ArrayList<NameValuePair> rp = new ArrayList<>();

        rp.add(new BasicNameValuePair("request_id", String.valueOf(id)));
        r.params = rp;
        addProfileTokenAndStartRequest(r, listener);

    }

    /**
     * A cached token is reused whatever endpoint it came from; only when none is cached is
     * profile.json requested first.
     */
    public void addProfileTokenAndStartRequest(Request r, ResponseListener listener) {
        if (RalnoRelAPI.this.token.length() > 0) {
            r.addParam("authenticity_token", RalnoRelAPI.this.token);
            startRequest(r, listener);
        } else {
            addProfileTokenAndStartRequestOld(r, listener);
        }
    }

    /**
     * Two steps: fetch profile.json, store its token field, then send r. A reply without a JSON
     * object or token ends in listener.onError with the profile reply, not a reply to r.
     */
    public void addProfileTokenAndStartRequestOld(Request r, final ResponseListener listener) {
        getProfileToken(new ResponseListener() {
            @Override
            public void onResponse(Response response) {
                if (response.object != null) {
                    try {
                        RalnoRelAPI.this.token = response.object.getString("token");
                        r.addParam("authenticity_token", RalnoRelAPI.this.token);
                        startRequest(r, listener);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (listener != null) {
                    listener.onError(response);
                }
            }

            @Override
            public void onError(Response error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Like the profile variant, but the fallback reads user.token from the status reply through
     * getProfile, so it joins any profile request already in flight.
     */
    public void addStatusTokenAndStartRequest(Request r, ResponseListener listener) {
        if (RalnoRelAPI.this.token.length() > 0) {
            r.addParam("authenticity_token", RalnoRelAPI.this.token);
            startRequest(r, listener);
        } else {
            addStatusTokenAndStartRequestOld(r, listener);
        }
    }

    public void addStatusTokenAndStartRequestOld(Request r, final ResponseListener listener) {
        getProfile(new ResponseListener() {
            @Override
            public void onResponse(Response response) {
                if (response.object != null) {
                    try {
                        RalnoRelAPI.this.token = response.object.getJSONObject("user").getString("token");
                        r.addParam("authenticity_token", RalnoRelAPI.this.token);
                        startRequest(r, listener);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (listener != null) {
                    listener.onError(response);
                }
            }

            @Override
            public void onError(Response error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * The fallback reads betslip.token from betslip/show.json; getBetslip also stores that token
     * as a side effect.
     */
    public void addBetslipTokenAndStartRequest(Request r, ResponseListener listener) {
        if (RalnoRelAPI.this.token.length() > 0) {
            r.addParam("authenticity_token", RalnoRelAPI.this.token);
            startRequest(r, listener);
        } else {
            addBetslipTokenAndStartRequestOld(r, listener);
        }
    }

    public void addBetslipTokenAndStartRequestOld(Request r, final ResponseListener listener) {
        getBetslip(new ResponseListener() {
            @Override
            public void onResponse(Response response) {
                if (response.object != null) {
                    try {
                        RalnoRelAPI.this.token = response.object.getJSONObject("betslip").getString("token");
                        r.addParam("authenticity_token", RalnoRelAPI.this.token);
                        startRequest(r, listener);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (listener != null) {
                    listener.onError(response);
                }
            }

            @Override
            public void onError(Response error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Same endpoint and fields as getConfirmWithdraw, but without confirm=1.
     */
    public void getApproveWithdraw(String id, String amount, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/withdraw.json";
        r.type = RequestType.POST;

        ArrayList<NameValuePair> rp = new ArrayList<>();

        rp.add(new BasicNameValuePair("id", id));
        rp.add(new BasicNameValuePair("amount", amount));

        r.params = rp;
        addProfileTokenAndStartRequest(r, listener);
    }

    public void getDeposit(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/deposit.json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * todayAsOld switches to the today-events file keyed by time zone, and key is not used there;
     * otherwise key selects the tournaments file.
     */
    public void getTournamentEvents(String sport_id, String key, boolean todayAsOld, final ResponseListener listener) {
        Request r = new Request();
        if (todayAsOld) {
            r.url = String.format("%s/cache/%s/%s/%s/%s/prematch-today-events.json", getPrematchDomain(), getServerFranchise(), getLanguage().toLowerCase(), getLocationCountry().toLowerCase(), URLEncoder.encode(getTimeZone().getID()));
        } else {
            r.url = String.format("%s/cache/%s/%s/%s/%s/prematch-by-tournaments.json", getPrematchDomain(), getServerFranchise(), getLanguage().toLowerCase(), getLocationCountry().toLowerCase(), key);
        }
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    public void getEvent(String id, final ResponseListener listener) {
        Request r = new Request();
        r.url = String.format("%s/cache/%s/%s/%s/%s/pre-event.json", getPrematchDomain(), getServerFranchise(), getLanguage().toLowerCase(), getLocationCountry().toLowerCase(), id);
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    public void getFeatured(final ResponseListener listener) {
        Request r = new Request();
        r.url = String.format("%s/cache/%s/%s/%s/1/feature-events.json", getPrematchDomain(), getServerFranchise(), getLanguage().toLowerCase(), getLocationCountry().toLowerCase());
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    public void getLiveDealer(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/livedealer.json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    public void getLiveDealerGame(String id, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/livedealer/play/" + id + ".json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * Normally runs tasks in parallel on THREAD_POOL_EXECUTOR. With under 2 MiB of available
     * memory it uses execute(), which on these releases runs tasks one at a time. availMem is
     * divided by 1048576 as a long first, so 1,900,000 bytes gives 1 and takes the execute() path.
     * context must be set to reach ActivityManager.
     */
    public void startRequest(Request q, ResponseListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            double availableMegs = mi.availMem / 1048576L;

        // low on memory: run serially instead of in the thread pool
        if(availableMegs < 2 ){
            new RequestTask(listener).execute(q);
        }
        else {
            new RequestTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, q);
        }

        }
        else{
            new RequestTask(listener).execute(q);
        }


    }

    /**
     * A cached reply goes to the listener immediately on the caller's thread. If
     * requestCache.getNew also returns an entry, no network request is made; otherwise a fresh
     * request follows and the listener is called a second time. Fresh replies are cached even
     * without an object, but only those with one are timestamped; errors are not cached. With a
     * null listener the cache is skipped.
     */
    public void startCashedRequest(final Request request, final ResponseListener listener) {
        Response cached = requestCache.get(request);
        if (cached != null && listener != null) {
            listener.onResponse(cached);
            if (requestCache.getNew(request) != null) {
                return;
            }
        }
        startRequest(request, new ResponseListenerDispatcher<ResponseListener>(listener) {
            @Override
            public void onResponse(Response response) {
                if (response != null && response.object != null) {
                    response.time = System.currentTimeMillis();
                }
                requestCache.put(request, response);
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(Response error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    public void getHomeSlides(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/api/app/v1/slides/home.json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * Parses value into a Response with only object set and delivers it on the caller's thread; a
     * parse error is logged and the listener is not called.
     */
    private void returnMock(String value, ResponseListener listener) {
        JSONTokener p = new JSONTokener(value);
        try {
            JSONObject object = new JSONObject(p);
            Response response = new Response();
            response.object = object;
            listener.onResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the shared token with betslip.token; a reply without it leaves the previous token
     * in place.
     */
    private void updateBetslipToken(Response response) {
        if (response != null && response.object != null) {
            try {
                token = response.object.getJSONObject("betslip").getString("token");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Betslip host: the nodeusr subdomain of serverDomain.
     */
    public String getBetslipServer() {
        return String.format("https://nodeusr.%s", getServerDomain());
    }

    /**
     * requests is given the betslip server before betslipInit is read.
     */
    public void getBetslipTranslations(final ResponseListener listener) {
        requests.setBetslipServer(getBetslipServer());
        Request q = new Request();
        q.url = requests.betslipInit;
        q.type = RequestType.GET;
        startRequest(q, new ResponseListenerDispatcher<ResponseListener>(listener) {
            @Override
            public void onResponse(Response response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(Response error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Side effect: any betslip JSON reply refreshes the shared token before the caller's listener
     * runs.
     */
    public void getBetslip(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/betslip/show.json";
        r.type = RequestType.GET;
        startRequest(r, new ResponseListenerDispatcher<ResponseListener>(listener) {
            @Override
            public void onResponse(Response response) {
                if (response != null) {
                    if (response.object != null) {
                        updateBetslipToken(response);
                    }
                }
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(Response error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    public void getPromotions(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/route_additional_values.json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * Same endpoint as getBetslip but without the token side effect.
     */
    public void getBetslipNoCash(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/betslip/show.json";

        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * Executes the given task with the token added to request.params. The cached-token path also
     * posts through a Handler on the calling thread, so the task starts after the current message
     * has finished. new Handler() needs a Looper on that thread, and each RequestTask can be
     * executed only once.
     */
    public void getBetslipTokenAndAddToRequest(final RequestTask requestTask, final Request request) {
        if (token.length() > 0) {
            Handler h = new Handler();
            h.post(new Runnable() {
                public void run() {
                    if (request.params == null) {
                        request.params = new ArrayList<>();
                    }
                    request.params.add(new BasicNameValuePair("authenticity_token", token));
                    requestTask.execute(request);
                }
            });
        } else {
            getBetslipTokenAndAddToRequestOld(requestTask, request);
        }
    }

    /**
     * Fetches the betslip, stores any token it carries, then executes the task. On failure the
     * task's own listener gets the betslip error, since the target endpoint was never contacted.
     */
    void getBetslipTokenAndAddToRequestOld(final RequestTask requestTask, final Request request) {
        getBetslipNoCash(new ResponseListener() {
            @Override
            public void onResponse(Response response) {
                updateBetslipToken(response);
                Handler h = new Handler();
                h.post(new Runnable() {
                    public void run() {
                        request.params.add(new BasicNameValuePair("authenticity_token", token));
                        requestTask.execute(request);
                    }
                });
            }

            @Override
            public void onError(Response error) {
                // without a token the bet cannot be placed
                if (requestTask.listener != null) {
                    requestTask.listener.onError(error);
                }
            }
        });
    }

    /**
     * USE_ONE_STEP_BETSLIP picks the v2 confirm endpoint. The task is started through
     * RequestTask.execute rather than startRequest, so the memory check there does not apply.
     */
    public void betslipConfirm(ArrayList<NameValuePair> params, final ResponseListener listener) {
        Request r = new Request();
        if (Constants.USE_ONE_STEP_BETSLIP) {
            r.url = getServerUrl() + "/v2/betslip/confirm.json";
        } else {
            r.url = getServerUrl() + "/betslip/confirm.json";
        }
        r.params = params;
        r.type = RequestType.POST;

        getBetslipTokenAndAddToRequest(new RequestTask(listener), r);
    }

    public void getCasinoGamesSlides(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/api/app/v1/slides/casino.json";
        r.type = RequestType.GET;
        startCashedRequest(r, listener);
    }

    public String defaultOrZeroIfEmpty(String value) {
        if (value == null || value.length() == 0) {
            return "0";
        }
        return value;
    }

    /**
     * One JSON object per non-null bet, with type, stake, additional_info and max_exceed_action
     * fixed at 0. A bet that fails to serialize is left out instead of failing the whole array.
     */
    private JSONArray buildStakesPayload(BetslipManager.Bet[] bets) {
        JSONArray stakes = new JSONArray();

        for (BetslipManager.Bet bet : bets) {
            if (bet == null) {
                continue;
            }
            try {
                JSONObject stake = new JSONObject();

                stake.put("type", bet.type);
                stake.put("stake", bet.getStake());
                stake.put("max_exceed_action", 0);
                stake.put("additional_info", bet.additionalInfo);
                stakes.put(stake);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return stakes;
    }

    /**
     * One object per non-null odd with event_odd_id, odd_value and add_value; an odd that fails to
     * serialize is left out.
     */
    private JSONArray buildSelectionPayload(Odd[] selected) {
        JSONArray jSelecttions = new JSONArray();

        for (Odd odd : selected) {
            if (odd == null) {
                continue;
            }
            try {
                JSONObject joddSelection = new JSONObject();
                joddSelection.put("event_odd_id", odd.id);
                joddSelection.put("odd_value", odd.value);
                joddSelection.put("add_value", odd.additionalRaw);
                jSelecttions.put(joddSelection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return jSelecttions;
    }

    /**
     * Sends a JSON body to the betslip place-bet endpoint with selections, stakes, stake_way set
     * from variation, max_exceed_action 0 and is_one_click_bet false; no authenticity token is
     * added. If building the JSON fails, data stays null and, with no params either, the POST goes
     * out without a body.
     */
    public void confirmBet(Odd[] selected, BetslipManager.Bet[] bets, int variation, final ResponseListener listener) {
        Request request = new Request();

        String url = requests.betslipPlaceBet;
        request.url = url;

        {
            JSONObject p = new JSONObject();
            try {
                p.put("selections", buildSelectionPayload(selected));
                p.put("stakes", buildStakesPayload(bets));
                p.put("stake_way", variation);
                p.put("max_exceed_action", 0);
                p.put("is_one_click_bet", false);
                request.data = p.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        request.type = RequestType.POST;
        startRequest(request, listener);
    }

    /**
     * Posts the current selections with logged_in fixed to true, as JSON, to the betslip select
     * endpoint.
     */
    public void updateBetslipSelection(Odd[] selected, final ResponseListener listener) {
        Request request = new Request();
        String url = requests.betslipSelectBet;
        request.url = url;
        {
            JSONObject p = new JSONObject();
            try {
                p.put("logged_in", true);
                p.put("selections", buildSelectionPayload(selected));
                request.data = p.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        request.type = RequestType.POST;
        startRequest(request, listener);
    }

    /**
     * An empty email sends the POST with no parameters at all.
     */
    public void resetPassword(String email, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/forgot_password.json";
        ArrayList<NameValuePair> params = new ArrayList<>();
        if (!email.isEmpty()) {
            params.add(new BasicNameValuePair("email", email));
        }
        r.params = params;
        r.type = RequestType.POST;
        startRequest(r, new ResponseListenerDispatcher<ResponseListener>(listener) {
            @Override
            public void onResponse(Response response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(Response error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Uses the status-token helper, so without a cached token it may join an in-flight getProfile.
     */
    public void getLoginName(String email, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/players/forgot_login.json";
        ArrayList<NameValuePair> params = new ArrayList<>();
        if (!email.isEmpty()) {
            params.add(new BasicNameValuePair("email", email));
        }
        r.params = params;
        r.type = RequestType.POST;
        addStatusTokenAndStartRequest(r, listener);

    }

    /**
     * Bootstrap request to the start server from Constants; it reads no language or domain, so it
     * can run before those are set.
     */
    public void startApi(final ResponseListener listenerFinal) {
        Request r = new Request();
        r.url = Constants.getStartServer();
        r.type = RequestType.GET;
        startRequest(r, listenerFinal);
    }

    /**
     * getServerUrl("") gives a host without a language prefix, and the language goes into the path
     * instead; a null language falls back to lt.
     */
    public void getTranslations(final ResponseListener listener) {
        final String lang = (getLanguage() == null) ? "lt" : getLanguage();
        Request r = new Request();
        r.url = getServerUrl("") + "/" + lang + "/api/app/v1/device/get/translations.json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * Differs from getTranslations only in having no fallback for a null language.
     */
    public void getTranslationsFirst(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl("") + "/" + getLanguage() + "/api/app/v1/device/get/translations.json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * As a GET, all filters go into the query string built by getParamString; limit 10 and the
     * live and prematch flags are fixed.
     */
    public void getSearch(String query, final ResponseListener listener) {
        Request r = new Request();
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("q", query));
        params.add(new BasicNameValuePair("fr", getServerFranchise()));
        params.add(new BasicNameValuePair("lang", getLanguage().toLowerCase()));
        params.add(new BasicNameValuePair("country", getLocationCountry().toLowerCase()));
        params.add(new BasicNameValuePair("limit", "10"));
        params.add(new BasicNameValuePair("live", "1"));
        params.add(new BasicNameValuePair("prematch", "1"));
        r.params = params;
        r.type = RequestType.GET;
        r.url = String.format("%s/cache/search-for-events.json", getPrematchDomain());
        startRequest(r, listener);

    }

    /**
     * Appends lang and the odds-format id used by the legacy live endpoints.
     */
    void addLiveParams(ArrayList<NameValuePair> params) {
        params.add(new BasicNameValuePair("lang", getLanguage()));
        params.add(new BasicNameValuePair("eo_format", getCoefficient().getId()));
    }

    /**
     * Without a template it falls back to all live events (sport 0); otherwise it fills <lang>,
     * <live_subdomain> and <domain> in the template.
     */
    public void getUpcoming(final ResponseListener listener) {
        Request r = new Request();
        if (upcoming_event_template == null) {
            getLiveEvents("0", listener);
        } else {
            r.url = upcoming_event_template.replace("<lang>", getLanguage()).replace("<live_subdomain>", getLiveServerSubDomain()).replace("<domain>", getServerDomain());
            r.type = RequestType.GET;
            startRequest(r, listener);
        }
    }

    /**
     * The template path also fills <id>. The fallback sends the id with a .json suffix as a query
     * parameter to the legacy live host; id 42 gives id=42.json.
     */
    public void getLiveEvent(String id, final ResponseListener listener) {
        Request r = new Request();
        if (this.live_event_template != null) {
            r.url = live_event_template.replace("<lang>", getLanguage()).replace("<live_subdomain>", getLiveServerSubDomain()).replace("<domain>", getServerDomain()).replace("<id>", id);
        } else {
            ArrayList<NameValuePair> params = new ArrayList<>();
            addLiveParams(params);
            params.add(new BasicNameValuePair("id", String.format("%s.json", id)));
            r.params = params;
            r.url = getLiveServerUrl() + "/async/public/event.json";
        }
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * ws host from evtsrv when known, otherwise a fixed default host.
     */
    String getWebSocketLiveServer() {
        if (wsDomain != null) {
            return wsDomain;
        }
        return "https://nodews2.tglab.io";
    }

    /**
     * Fixed franchise id per build type, used in cache paths, search and the Requests setup.
     */
    String getServerFranchise() {
        if (BuildConfig.type == AppType.LT) {
            return "5";
        } else if (BuildConfig.type == AppType.BY) {
            return "11";
        } else {
            return "1";
        }
    }

    /**
     * live host from evtsrv when known, otherwise a fixed default host.
     */
    String getNewLiveServerHost() {
        if (liveDomain != null) {
            return liveDomain;
        }
        return (BuildConfig.type == AppType.LT) ? "https://nodejs.tglab.io" : "https://nodejs.tglab.io";
    }

    /**
     * Base for live cache files: host + /cache/ + franchise + / + language; franchise 1 and
     * language en give a base ending in /cache/1/en.
     */
    String getNewLiveServer() {
        return getNewLiveServerHost() + "/cache/" + getServerFranchise() + "/" + getLanguage();
    }

    public void getLiveInit(final ResponseListener listener) {
        Request r = new Request();
        r.expects = 1;
        r.url = getNewLiveServer() + "/init.json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }


    public void getLiveEventNew(String eventId, final ResponseListener listener) {
        Request r = new Request();
        r.expects = 1;
        r.url = getNewLiveServer() + "/event/" + eventId + ".json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    public void getAllLiveEventsNew(final ResponseListener listener) {
        Request r = new Request();
        r.expects = 1;
        r.url = getNewLiveServer() + "/preload.json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * Sport 0 is passed as both sports and hsports through getLiveEvents.
     */
    public void getAllLiveEvents(final ResponseListener listener) {
        getLiveEvents("0", listener);
    }

    /**
     * width and height go into the query string of the GET.
     */
    public void getLiveEventsStreamInfo(String id, String width, String height, final ResponseListener listener) {
        Request r = new Request();
        r.url = String.format("%s/live_events/%s/tv.json", getServerUrl(), id);
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("width", width));
        params.add(new BasicNameValuePair("height", height));
        r.params = params;
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    public void getLiveCasino(final ResponseListener listener) {
        Request r = new Request();
        r.url = String.format("%s/v2/livedealer.json", getServerUrl());
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    public void getLiveCasinoGame(String id, final ResponseListener listener) {
        Request r = new Request();
        r.url = String.format("%s/livedealer/play/%s.json", getServerUrl(), id);
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    public void getLiveGames(final ResponseListener listener) {
        Request r = new Request();
        r.url = String.format("%s/mobile/betgamestv.json", getServerUrl());
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    public void getJackpot(final ResponseListener listener) {
        Request r = new Request();
        r.url = String.format("%s/mobile/betgamestv/jackpot-info.json", getServerUrl());
        r.type = RequestType.GET;
        startRequest(r, listener);

    }

    /**
     * With a template, <sports> and <hsports> both receive the same sport value. Without one, the
     * legacy async host is queried with lang, the odds format and the sport twice.
     */
    public void getLiveEvents(String sport, final ResponseListener listener) {
        Request r = new Request();
        if (this.live_events_template != null) {
            r.url = live_events_template.replace("<lang>", getLanguage()).replace("<live_subdomain>", getLiveServerSubDomain()).replace("<domain>", getServerDomain()).replace("<sports>", sport).replace("<hsports>", sport);
        } else {
            r.url = getLiveServerUrl() + "/async/public/events.json";
            ArrayList<NameValuePair> params = new ArrayList<>();
            addLiveParams(params);
            params.add(new BasicNameValuePair("sports", sport));
            params.add(new BasicNameValuePair("hsports", sport));
            r.params = params;
        }
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * Only lang is sent; the legacy live host is chosen by getLiveServerUrl.
     */
    public void getLiveSports(final ResponseListener listener) {
        Request r = new Request();
        r.url = getLiveServerUrl() + "/public/sports.json";
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("lang", getLanguage()));
        r.params = params;
        r.type = RequestType.GET;

        startRequest(r, listener);

    }

    public void sendImagesTest(String fileName, File file, final ResponseListener listener) {
        Request r = new Request();
        r.url = "http://10.0.2.2:8000/";

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("password", fileName));
        if (file != null) {
            nameValuePairs.add(new FileNameValuePair("image_id", file.getAbsolutePath()));
        }
        r.params = nameValuePairs;
        r.type = RequestType.POST;

        addProfileTokenAndStartRequest(r, listener);
    }

    /**
     * Each non-null URI becomes a FileNameValuePair, so RequestTask sends multipart/form-data and
     * writeFileParams re-encodes each image as JPEG; the password goes as a plain part. With no
     * images the request goes out as an ordinary form POST.
     */
    public void sendImages(String password, Uri imageId, Uri imageResidence, Uri imagePaymentProof, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/profile/images.json";

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("password", password));
        if (imageId != null) {
            nameValuePairs.add(new FileNameValuePair("image_id", imageId.toString()));
        }
        if (imageResidence != null) {
            nameValuePairs.add(new FileNameValuePair("image_residence", imageResidence.toString()));
        }
        if (imagePaymentProof != null) {
            nameValuePairs.add(new FileNameValuePair("image_payment_proof", imagePaymentProof.toString()));
        }
        r.params = nameValuePairs;
        r.type = RequestType.POST;

        addProfileTokenAndStartRequest(r, listener);
    }

    /**
     * code is placed in the path as given, without URL encoding.
     */
    public void activate(String code, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + String.format("/player_registration_steps/activate/%s.json", code);
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    public void getAbout(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/about_mobile.json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    public void getResponsibleGambling(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/responsible_gambling_mobile.json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * Uses the en host for the style page whatever language is set.
     */
    public void getStyle(final ResponseListener listener) {
        Request r = new Request();

        r.url = getServerUrl("en") + "/mobile_template_style_page.json";

        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * Turns each top-level key into a pair using the value's toString, so numbers give their
     * decimal text and nested objects or arrays their JSON text: {"a":1,"b":[2]} gives a=1 and
     * b=[2]. A key that fails is skipped and the rest are kept.
     */
    public ArrayList<NameValuePair> createParams(JSONObject json) {

        ArrayList<NameValuePair> params = new ArrayList<>();
        Iterator<?> keys = json.keys();

        while (keys.hasNext()) {
            try {
                String key = (String) keys.next();
                String value = json.get(key).toString();
                params.add(new BasicNameValuePair(key, value));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    /**
     * Generic helper for caller-built URLs; as a GET, params go into the query string.
     */
    public void get(String url, ArrayList<NameValuePair> params, final ResponseListener listener) {
        Request r = new Request();
        r.url = url;
        r.type = RequestType.GET;
        r.params = params;
        startRequest(r, listener);
    }

    public void post(String url, ArrayList<NameValuePair> params, final ResponseListener listener) {
        Request r = new Request();
        r.url = url;
        r.type = RequestType.POST;
        r.params = params;
        startRequest(r, listener);
    }

    /**
     * Same as post, but the authenticity token is added first through the profile helper.
     */
    public void postUsingToken(String url, ArrayList<NameValuePair> params, final ResponseListener listener) {
        Request r = new Request();
        r.url = url;
        r.type = RequestType.POST;
        r.params = params;
        addProfileTokenAndStartRequest(r, listener);
    }

    /**
     * current is sent as the new password and repeat as its confirmation.
     */
    public void changePassword(String old, String current, String repeat, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/profile/password.json";
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("old_password", old));
        params.add(new BasicNameValuePair("new_password", current));
        params.add(new BasicNameValuePair("new_password_confirmation", repeat));
        r.params = params;
        r.type = RequestType.POST;
        addProfileTokenAndStartRequest(r, listener);
    }

    /**
     * limit and amount are passed through unchanged, together with the password, in a
     * token-protected POST.
     */
    public void setLossLimit(String password, String amount, String limit, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/profile/set_loss_limit.json";
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("limit", limit));
        params.add(new BasicNameValuePair("limit_amount", amount));
        params.add(new BasicNameValuePair("password", password));
        r.params = params;
        r.type = RequestType.POST;
        addProfileTokenAndStartRequest(r, listener);
    }

    public void setDepositLimit(String password, String amount, String limit, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/profile/set-deposit-limit.json";
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("limit", limit));
        params.add(new BasicNameValuePair("limit_amount", amount));
        params.add(new BasicNameValuePair("password", password));
        r.params = params;
        r.type = RequestType.POST;
        addProfileTokenAndStartRequest(r, listener);
    }


    public void disablePlayerPermanent(String password, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/profile/disable_player_permanent.json";
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("password", password));
        r.params = params;
        r.type = RequestType.POST;
        addProfileTokenAndStartRequest(r, listener);
    }


    /**
     * days is sent as the period parameter.
     */
    public void disablePlayerUntil(String password, String days, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/profile/disable_player_until.json";
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("period", days));
        r.params = params;
        r.type = RequestType.POST;
        addProfileTokenAndStartRequest(r, listener);
    }

    public void sendPost(String url, ArrayList<NameValuePair> params, final ResponseListener listener) {
        Request r = new Request();
        r.url = url;
        r.params = params;
        r.type = RequestType.POST;
        startRequest(r, listener);
    }

    /**
     * The token comes through the betslip helper, whose fallback reads it from the betslip reply.
     */
    public void sendPostAddToken(String url, ArrayList<NameValuePair> params, final ResponseListener listener) {
        Request r = new Request();
        r.url = url;
        r.params = params;
        r.type = RequestType.POST;
        addBetslipTokenAndStartRequest(r, listener);
    }

    /**
     * Values starting with http (https included) pass through; anything else is treated as a path
     * on the current server URL, so /img/a.png becomes getServerUrl() + /img/a.png.
     */
    public String fullPath(String imagePath) {
        if (imagePath == null) {
            return null;
        }
        if (imagePath.startsWith("http") || imagePath.startsWith("https")) {
            return imagePath;
        }
        return getServerUrl() + imagePath;
    }

    /**
     * Null or empty input gives an empty string rather than null, unlike fullPath.
     */
    public String getImagePath(String avatar) {
        if (avatar == null || avatar.isEmpty()) {
            return "";
        }
        return fullPath(avatar);
    }

    public void getAvatar(String avatarUrl, final ResponseListener listener) {
        Request r = new Request();
        r.url = avatarUrl;
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    public void getFAQ(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/faq_mobile.json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    public void getContacts(final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/contacts.json";
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * version is appended to the query unencoded.
     */
    public void getChanges(String version, final ResponseListener listener) {
        Request r = new Request();
        r.url = getServerUrl() + "/api/app/v1/device/info/android?currentVersion=" + version;
        r.type = RequestType.GET;
        startRequest(r, listener);
    }

    /**
     * trc is added only for a non-null referrer; otherwise params stays unset and the URL has no
     * query.
     */
    public void getRegistration(String referrer, final ResponseListener listener) {
        Request r = new Request();
        r.url = String.format("%s/v2/register.json", getServerUrl());
        r.type = RequestType.GET;
        if (referrer != null) {
            r.params = new ArrayList<>();
            r.params.add(new BasicNameValuePair("trc", referrer));
        }
        startRequest(r, listener);
    }

    /**
     * Registers the push token with platform android as query parameters on a GET.
     */
    public void sendDevice(String token, final ResponseListener listener) {
        Request r = new Request();
        r.url = String.format("%s/api/app/v1/device/add", getServerUrl());
        r.type = RequestType.GET;
        r.params = new ArrayList<>();
        r.params.add(new BasicNameValuePair("token", token));
        r.params.add(new BasicNameValuePair("platform", "android"));
        startRequest(r, listener);
    }

    /**
     * Same query as sendDevice plus the language and a fixed message text.
     */
    public void testMessage(String token, final ResponseListener listener) {
        Request r = new Request();
        r.url = String.format("%s/api/app/v1/device/test", getServerUrl());
        r.type = RequestType.GET;
        r.params = new ArrayList<>();
        r.params.add(new BasicNameValuePair("token", token));
        r.params.add(new BasicNameValuePair("platform", "android"));
        r.params.add(new BasicNameValuePair("lang", getLanguage()));
        r.params.add(new BasicNameValuePair("message", "1opa opa2"));
        startRequest(r, listener);
    }

    public void cancelRegistration(final ResponseListener listener) {
        Request r = new Request();

        r.url = String.format("%s/player_registration_steps/cancel.json", getServerUrl());
        r.type = RequestType.GET;

        startRequest(r, listener);
    }

    /**
     * Wraps each field name as player_registration_step[name] (email becomes
     * player_registration_step[email]) and keeps FileNameValuePair entries as files, so image
     * fields switch the request to multipart. The step number and the caller's authenticity token
     * are appended last; the shared token is not used.
     */
    public void register(ArrayList<NameValuePair> fields, String player_registration_step_step, int index, final ResponseListener listener) {
        Request r = new Request();
        r.url = String.format("%s/register/step/%d.json", getServerUrl(), index);

        ArrayList<NameValuePair> params = new ArrayList<>();
        for (NameValuePair p : fields) {
            if (p instanceof FileNameValuePair)
                params.add(new FileNameValuePair(String.format("player_registration_step[%s]", p.getName()), p.getValue()));
            else
                params.add(new BasicNameValuePair(String.format("player_registration_step[%s]", p.getName()), p.getValue()));
        }
        params.add(new BasicNameValuePair("player_registration_step[step]", String.format("%d", index)));
        params.add(new BasicNameValuePair("authenticity_token", player_registration_step_step));
        r.params = params;
        r.type = RequestType.POST;
        startRequest(r, listener);
    }

    String getDomain() {
        return this.domain;
    }

    public void setDomain(String d) {
        this.domain = d;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Null or empty falls back to en. The value is passed to requests, and the menu is marked
     * stale so the next updateMenuState fetches it again.
     */
    public void setLanguage(String value) {
        if (value == null || value.length() == 0) {
            value = "en";
        }
        language = value;
        requests.setLanguage(value);
        menuState.needToUpate = true;
    }

    public SettingsState getSettingsState() {
        return settingsState;
    }

    private final User user;

    public User getUser() {
        return user;
    }

    /**
     * BY builds report by while no country is known; all other cases return the stored value,
     * which may be empty.
     */
    public String getLocationCountry() {
        if (BuildConfig.type == AppType.BY && locationCountry.length() == 0) {
            return "by";
        } else {
            return locationCountry;
        }
    }

    /**
     * Recomputes the anonymous stream mask for the new country right away.
     */
    public void setLocationCountry(String value) {
        locationCountry = value;
        updateStreamMask();
    }

    /**
     * Only LT builds with the country exactly "LT" (case-sensitive) get all streams; every other
     * combination gets none. Called when the country changes and from logout and clearLogin.
     */
    private void updateStreamMask() {
        if (BuildConfig.type == AppType.LT) {
            if (locationCountry.equals("LT")) {
                streamMask = Stream.ALL;
            } else {
                streamMask = Stream.NONE;
            }
        } else {
            streamMask = Stream.NONE;
        }
    }

    /**
     * A logged-in user's own mask wins over the anonymous one computed from the country.
     */
    public int getStreamMask() {
        if (user.isLoggedIn()) {
            return user.getStreamMask();
        } else {
            return streamMask;
        }
    }

    /**
     * Replaced by the next updateStreamMask call.
     */
    public void setStreamMask(int value) {
        streamMask = value;
    }

    /**
     * Called by RequestTask for every JSON object reply before its listener runs; a login_method
     * key while logged in triggers a balance refresh, which userStatusUpdating keeps to one at a
     * time.
     */
    void updateStateFromJson(JSONObject payload) {
        if (payload.has("login_method") && getUser().isLoggedIn()) {
            // force update status if we got payload info about status
            updateUserStatus();
        }
    }

    /**
     * Form-encodes pairs with Uri.Builder's query encoding and no leading '?': (a, "1") and (b, "x
     * y") give a=1&b=x%20y. getEncodedQuery can return null, and RequestTask checks for null
     * before writing.
     */
    public static String postParams(ArrayList<NameValuePair> kv) {

        Uri.Builder builder = new Uri.Builder();

        for (NameValuePair val : kv) {
            builder.appendQueryParameter(val.getName(), val.getValue());
        }

        String query = builder.build().getEncodedQuery();
        return query;
    }
}
