/*
 * Builds Android form views from server-supplied JSON field descriptions, keeps per-key state for
 * them, and turns the visible views back into name-value request parameters. createField
 * dispatches on the JSON "type" to a create*Field method, which reuses the view already tagged
 * with the key or inflates a new one, registers the key through setFieldView and, for most types,
 * adds a companion error TextView tagged key+"error". Values set before a key has a view wait in
 * fieldsValues and move into that key's Field when setFieldView first runs for it. Validators, the
 * server's "visible" list and the chosen select entries decide error texts and which views show. A
 * rebuild is expected to call start() first, then createField for each field, then end(), while
 * post() and run() gather parameters over fieldKeys, wrapping each name as "prefix[key]" when a
 * prefix is set.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralnorel.bet.tasks.PermissionUtil;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.WeakHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;

public class Form {

    /**
     * String values of the JSON "type" attribute that createField dispatches on; Field.setValue
     * and Field.updateVisibility compare against the same constants, and createDateField writes
     * DATE back into a field's JSON.
     */
    protected static class Type {
        static String TEXT = "text";
        static String ICON_TITLE = "icon_title";
        static String VERIFY = "verify";
        static String WEBVIEW = "webview";
        static String RADIO = "radio";
        static String TEXT_VALUE = "text_value";
        static String TEXT_VALUE_STATIC = "text_value_static";
        static String PASSWORD = "password";
        static String FILE = "file";
        static String GROUP = "group";
        static String LINEAR_GROUP = "linear_group";
        static String FRAMED_GROUP = "framed_group";
        static String EXPAND_GROUP = "expand_group";
        static String DATE = "date";
        static String SELECT = "select";
        static String SELECT_IMAGE = "select_image";
        static String SUBMIT = "submit";
        static String LINK = "link";
        static String CHECKBOX = "checkbox";
        static String REGISTRATION_STEP4_HEADER = "registration_step4_header";
        static String INFO = "info";
        static String NOTE = "note";
        static String SPINNER = "spinner";
    }

    /**
     * Orders field keys by a rank map, placing keys that have no rank at 65535 so they sort after
     * ranked ones. Example: with ranks {"a":1,"b":5}, compare("a","b") returns 1-5 = -4, so "a"
     * comes first; compare("x","a") returns 65535-1 = 65534, so the unranked "x" goes last.
     */
    public static class FieldsComparator implements Comparator<String> {

        /**
         * The caller's map is kept by reference, so later changes to it change the ordering.
         */
        final Map<String, Integer> fieldsOrder;

        public FieldsComparator(Map<String, Integer> fieldsOrderReal) {
            fieldsOrder = fieldsOrderReal;
        }

        @Override
        public int compare(String lhs, String rhs) {
            Integer l = fieldsOrder.get(lhs);
            Integer r = fieldsOrder.get(rhs);
            if (l == null) {
                l = 65535;
            }

            if (r == null) {
                r = 65535;
            }

            int res = l.intValue() - r.intValue();
            return res;
        }
    }

    /**
     * Receives the whole fields map, once when registered through addValueChangeListener and again
     * after every changeCurrentValue call.
     */
    interface ValueChangeListener {
        void onChanged(Map<String, Field> field);
    }

    /**
     * Wraps a key in the form prefix for request parameter names. Example: prefix "user" and key
     * "email" give "user[email]"; a null or empty prefix leaves "email" as it is.
     */
    String addPrefix(String fieldKey) {
        if (this.prefix != null && this.prefix.length() > 0) {
            fieldKey = String.format("%s[%s]", this.prefix, fieldKey);
        }
        return fieldKey;
    }

    /**
     * Per-field visibility states. start() resets all to ITEM_NONE, setFieldView sets ITEM_STATIC
     * or ITEM_HIDDEN from the JSON "visible" flag, and updateVisibility raises keys named by the
     * visible list or a select's additional_fields to ITEM_VISIBLE; the final pass hides views in
     * ITEM_NONE or ITEM_HIDDEN.
     */
    static final int ITEM_HIDDEN = 3;
    static final int ITEM_NONE = 0;
    static final int ITEM_STATIC = 1;
    static final int ITEM_VISIBLE = 2;

    /**
     * Suffix for error-view tags: the error view of key "email" is tagged "emailerror", which is
     * how updateVisibility, hideErrors and createField find it.
     */
    final static String errorPostFix = "error";
    private final String LOG_TAG = Form.class.getSimpleName();
    Context context;
    final RalnoRelAPI api;

    FontManager fontManager;
    /**
     * Used as a weak set of listeners with null values, so a listener nobody else references drops
     * out; clearValues empties it.
     */
    private final WeakHashMap<ValueChangeListener, Object> valueListeners = new WeakHashMap<>();
    /**
     * Root view the ActionValidator searches for the extra fields its action names; held weakly,
     * so the validator skips those fields once the view is gone.
     */
    public WeakReference<View> main;
    /**
     * Keys the server marked visible; while null, updateVisibility keeps ITEM_STATIC fields and
     * only clears earlier ITEM_VISIBLE marks.
     */
    JSONArray visible;

    /**
     * Form-level fallback validator, replaced on each start() from the "validation" object;
     * validate() uses it only for keys whose Field has no validator of its own.
     */
    Validator validator;
    /**
     * Every key for which createField produced a view; addFieldsParams iterates it, and keys are
     * only ever added, so keys from earlier builds stay in it.
     */
    private final HashSet<String> fieldKeys = new HashSet<>();

    /**
     * Host context captured by the first createField overload; onResult*, setMargins and the
     * select actions depend on it, so it is null until a field has been created.
     */
    FormContext formContext;

    /**
     * One Field per key registered through setFieldView; it outlives the views, which it holds
     * only weakly.
     */
    private Map<String, Field> fields = new HashMap<>();
    /**
     * Error TextView for each key, filled by createField for every type except checkbox, so
     * setError does nothing for checkboxes.
     */
    private final Map<String, TextView> errorsViews = new HashMap<>();

    /**
     * Target of post(api, ViewGroup, listener); must be set with setAction before that call.
     */
    public Action defaultAction;
    public String prefix;

    Form(Context _context, FontManager _fontManager, RalnoRelAPI _api) {
        fontManager = _fontManager;
        context = _context;
        api = _api;
    }

    /**
     * Values waiting for a key that has no Field yet; setFieldView removes an entry when it
     * creates the Field for that key.
     */
    private Map<String, Object> fieldsValues = new HashMap<>();

    /**
     * Keeps the caller's map itself rather than a copy, so setFieldView's removals show up in the
     * caller's map.
     */
    void setFieldsValues(Map<String, Object> _fieldsValues) {
        fieldsValues = _fieldsValues;
    }

    /**
     * Shows a non-empty message under the field or hides the error view on null or empty text.
     * Keys with no error view, such as checkboxes or fields not yet created, are ignored.
     */
    void setError(String key, String error) {
        TextView view = errorsViews.get(key);
        if (view != null) {
            if (error != null && error.length() > 0) {
                view.setText(error);
                view.setVisibility(View.VISIBLE);
            }
            else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: setValue("email", "a@b") before the email view exists stores the value in
     * fieldsValues, and setFieldView later hands it to the new Field. Once the Field exists the
     * value is pushed into the view, and any pending entry is removed so it cannot win over the
     * newer value.
     */
    void setValue(String fieldKey, Object value) {
        Field field = fields.get(fieldKey);
        if (field != null) {
            field.setValue(fieldKey, value, this);
            fieldsValues.remove(fieldKey);
        }
        else {
            fieldsValues.put(fieldKey, value);
        }
    }

    /**
     * Applies the "set_values" object of a server reply or a select entry, one setValue call per
     * key; a response without that object changes nothing.
     */
    void setValuesFromResponse(JSONObject response) {
        JSONObject setValues = response.optJSONObject("set_values");
        if (setValues != null) {
            Iterator<String> iterator = setValues.keys();
            while (iterator.hasNext()) {
                String fieldKey = iterator.next();
                Object value = setValues.opt(fieldKey);
                setValue(fieldKey, value);
            }
        }
    }

    /**
     * A registered Field's value takes precedence; otherwise the pending value, or null when the
     * key is unknown.
     */
    Object getValue(String fieldKey) {
        Field field = fields.get(fieldKey);
        if (field != null) {
            return field.value;
        }

        return fieldsValues.get(fieldKey);
    }

    /**
     * The value is cast, so callers must only use this for keys holding a String or null; radio
     * indexes (Integer) and dates (MyDate) would throw ClassCastException.
     */
    String getValueAsString(String fieldKey) {
        return (String)getValue(fieldKey);
    }

    // Validators

    class ValidateOnFocusLost implements View.OnFocusChangeListener {

        String key;

        /**
         * Focus listener that runs the key's validator when focus leaves the view.
         */
        ValidateOnFocusLost (String newKey) {
            key = newKey;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                validate(key);
            }
        }
    }

    /**
     * Base validator with empty methods; subclasses read their settings in init from the field's
     * "validation" object and report results through setError.
     */
    class Validator {
        public void init(JSONObject object) { }
        public void validate(String key) {}
    }

    /**
     * "length" and "equals" get local checks; any other type, including an empty or missing one,
     * gets an ActionValidator that asks the server.
     */
    private Validator createValidator(String type) {
        if ("length".equals(type)) {
            return new LengthValidator();
        }
        else if ("equals".equals(type)) {
            return new EqualValidator();
        }

        return new ActionValidator();
    }

    /**
     * A field without a "validation" object gets no validator, so validate() falls back to the
     * form-level one.
     */
    Validator fieldCreateValidator(JSONObject validation) {
        if (validation == null) {
            return null;
        }

        String type = validation.optString("type");
        Validator v = createValidator(type);
        if (v != null) {
            v.init(validation);
        }
        return v;
    }

    /**
     * Validates by sending the field's value, plus any fields the action lists, to the action's
     * URL and showing what the server replies.
     */
    class ActionValidator extends Validator {
        public Action action;

        /**
         * A reply parsed as JSON counts as success: the error is cleared and its set_values are
         * applied. A plain non-empty body becomes the error text and an empty one clears the
         * error. onError does nothing, so the previous error text stays.
         */
        RalnoRelAPI.ResponseListener CreateValidatorResponseListener(final String key) {
            return new RalnoRelAPI.ResponseListener() {
                @Override
                public void onResponse(Response response) {
                    String error = response.body;
                    if (response.object != null) {
                        error = null;
                        setError(key, error);
                        setValuesFromResponse(response.object);
                    }
                    else {
                        if (error != null && error.length() > 0) {
                            setError(key, error);
                        }
                        else {
                            setError(key, null);
                        }
                    }
                }

                @Override
                public void onError(Response response) {

                }
            };
        }

        @Override
        public void validate(String key) {
            // Copies the action's own params into a new list, so adding the field value does not
            // grow the action's stored list on every validation.
            String action = this.action.getAction(null, Form.this);
            ArrayList<NameValuePair> params;
            if (this.action.params != null) {
                params = new ArrayList<>(this.action.params);
            }
            else {
                params = new ArrayList<>();
            }

            // The value goes under the prefixed key, e.g. "user[email]", read with
            // getValueAsString, so the key must hold a String or null.
            params.add(new BasicNameValuePair(addPrefix(key), getValueAsString(key)));

            // Extra fields named in the action's "fields" array are read from the main root view;
            // when main is unset or its view is gone they are left out.
            if (this.action.fields != null && this.action.fields.length() > 0) {
                View view = main.get();
                if (view != null) {
                    params.addAll(collectParams((ViewGroup) view, this.action.fields));
                }
            }

            // Unlike Form.post, the validator calls api.post directly instead of postUsingToken;
            // any type other than POST is sent as a GET.
            if (this.action.type == Action.ActionType_POST) {
                api.post(action, params, CreateValidatorResponseListener(key));
            }
            else {
                api.get(action, params, CreateValidatorResponseListener(key));
            }
        }

        @Override
        public void init(JSONObject object) {
            // Reads the "action" entry with opt, so it may be a JSON object or any other value
            // Action.init accepts.
            this.action = new Action();
            this.action.init(object.opt("action"));
        }
    }

    /**
     * Passes when the value is non-null and at least length characters long; a negative length
     * accepts any non-null value. Example: with length 8, "secret" (6 chars) shows the error,
     * "secret12" clears it, and a null value always fails.
     */
    class LengthValidator extends Validator {
        int length;
        String error;

        @Override
        public void validate(String key) {
            String value = getValueAsString(key);
            if (value != null && (length < 0 || value.length() >= length)) {
                setError(key, null);
            }
            else {
                setError(key, error);
            }
        }

        @Override
        public void init(JSONObject object) {
            // Defaults to -1 when "length" is missing, which turns the check into a non-null test.
            this.length = object.optInt("length", -1);
            // optString yields "" when "error" is missing, and setError hides the view for "", so
            // a failure then shows nothing.
            this.error = object.optString("error");
        }
    }

    /**
     * Passes when the value is null or equals the value of the key named in "field", as a
     * confirmation field next to the field it repeats would need. Example: "abc" against "abd"
     * shows the error, while an untouched (null) field passes.
     */
    class EqualValidator extends Validator {
        String equalTo;
        String error;

        @Override
        public void validate(String key) {
            String value = getValueAsString(key);
            String equalToValue = getValueAsString(equalTo);

            if (value == null || value.equals(equalToValue)) {
                setError(key, null);
            }
            else {
                setError(key, error);
            }
        }

        @Override
        public void init(JSONObject object) {
            this.error = object.optString("error");
            // A missing "field" gives "", so the comparison is made against whatever value the key
            // "" holds.
            this.equalTo = object.optString("field");
        }
    }

    /**
     * Reuses or inflates the verify layout, then fills icon, title, message and button text.
     * Html.fromHtml(...).toString() drops the markup and keeps only the plain text.
     */
    protected View createVerifyField(LayoutInflater inflator, final ViewGroup fieldsContainer, String key, final JSONObject field, JSONObject values, View view, final FormContext context) throws Exception {
        if (view == null) {
            view = inflator.inflate(R.layout.verify_field, fieldsContainer, false);
            fieldsContainer.addView(view);
        }

        setFieldView(key, view, field);

        setIcon(view, field);

        ((TextView) view.findViewById(R.id.title)).setText(Html.fromHtml(field.optString("title")).toString()); // icon, title, message, button
        ((TextView) view.findViewById(R.id.message)).setText(Html.fromHtml(field.optString("message")).toString());
        ((Button) view.findViewById(R.id.button)).setText(Html.fromHtml(field.optString("button")).toString());

        final Action action = new Action();
        action.init(field.optJSONObject("action"));
        ((Button) view.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button runs the field's "action" with parameters from every registered key
                // whose view can be found inside this container; keys whose views lie outside it
                // are skipped because findViewWithTag returns null there.
                run(action, context.getApi(), collectParams(fieldsContainer), context.getResponseListener(), context);
            }
        });
        fontManager.updateFonts(view);
        return view;

    }

    protected View createWebViewField(LayoutInflater inflator, final ViewGroup fieldsContainer, String key, final JSONObject field, JSONObject values, View view, final FormContext context) throws Exception {
        if (view == null) {
            view = inflator.inflate(R.layout.webview_field, fieldsContainer, false);
            fieldsContainer.addView(view);
        }

        // The same WebView is reconfigured on every build, since createField passes a reused view
        // in.
        final WebView web = (WebView) view.findViewById(R.id.webView);

        int sdk = Build.VERSION.SDK_INT;

        WebSettings settings = web.getSettings();
        settings.setAppCacheEnabled(true);

        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowContentAccess(true);

        // Appends the API's agent string after the WebView default, separated by one space.
        String userAgent = settings.getUserAgentString();
        userAgent = String.format("%s %s", userAgent, RalnoRelAPI.getUserAgent(getContext()));
        settings.setUserAgentString(userAgent);

        // Optional map from URL fragments to action objects, checked on every navigation.
        final JSONObject intercept = field.optJSONObject("intercept");

        // Navigations are checked against "intercept"; SSL errors end the load.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every SSL error cancels the load, so a page with a certificate problem never
                // renders here.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A key matches when it contains the URL or the URL contains it. Example: key
                // "/done" matches a URL ending in "/done?ok=1". The first matching key in
                // iteration order whose value is an object runs that action with this container's
                // field params and returns true so the WebView does not load the URL; no match
                // returns false and the page loads normally.
                if (intercept != null) {
                    Iterator<String> iterator = intercept.keys();
                    while (iterator.hasNext()) {
                        String pattern = iterator.next();
                        boolean found = pattern.contains(url);
                        if (!found) {
                            found = url.contains(pattern);
                        }
                        if (found) {
                            JSONObject intercepted = intercept.optJSONObject(pattern);
                            if (intercepted != null) {
                                Action action = new Action();
                                action.init(intercepted);

                                run(action, context.getApi(), collectParams(fieldsContainer), context.getResponseListener(), context);
                                return true;
                            }
                        }
                    }
                }

                return false;
            }
        });

        // Loaded into the WebView on every build and again after a permission refusal.
        final Action action = new Action();
        action.init(field.optJSONObject("action"));
        web.setWebChromeClient(new WebChromeClient() {

            // Maps the page's resource requests to Android permissions: audio capture to
            // RECORD_AUDIO, video capture to CAMERA, anything else ignored. Missing permissions
            // are requested through PermissionUtil; when all are already held the request is
            // granted; when none map, the request is neither granted nor denied.
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Stored in the temp field, so each new permission request replaces the previous
                // listener.
                temp = new PermissionUtil.Listener() {
                    @Override
                    public void onPermissionGranted(String[] permissions) {

                    }

                    @Override
                    public void onPermissionDeneid(String[] permissions) {
                        // On refusal, logs per permission whether the rationale could still be
                        // shown, then reloads the action page when the denied list is non-empty;
                        // callbacks touching the activity and WebView run on the UI thread.
                        context.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                for (String permission : permissions) {
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(context.getActivity(), permission)){
                                        Log.d("PermissionUtil", "shouldShowRequestPermissionRationale " + permission);

                                    }else{
                                        Log.d("PermissionUtil", "blocked with do not ask again " + permission);
                                    }
                                }

                                if (permissions.length > 0) {
                                    runActionInWebView(web, action);
                                }
                            }
                        });
                    }

                    @Override
                    public void onAllPermissionGranted(String[] permissions) {
                        context.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Grants every resource the page asked for, including ones that
                                // did not map to a permission.
                                request.grant(request.getResources());
                            }
                        });
                    }
                };

                // Example: a request for both audio and video capture yields [RECORD_AUDIO,
                // CAMERA].
                ArrayList<String> permissions = new ArrayList<>();
                String resources[] = request.getResources();
                for (String res : resources) {
                    if (res.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        permissions.add(RECORD_AUDIO);
                    } else if (res.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        permissions.add(CAMERA);
                    }
                }
                boolean requestPermission = false;
                for (String permission : permissions) {
                    int result = ContextCompat.checkSelfPermission(context.getActivity(), permission);
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Log.d("PermissionUtil", "onPermissionRequest  missing " + permission + " result ");
                        requestPermission = true;
                    }
                }
                if (requestPermission) {
                    String array[] = new String[permissions.size()];
                    PermissionUtil.requestPermissions(context.getActivity(), permissions.toArray(array), temp);
                }
                else if (!permissions.isEmpty()) {
                    // Reached only when every mapped permission is already granted.
                    request.grant(request.getResources());
                }
            }
        });

        // The initial load runs on every createField call, so rebuilding the form reloads the
        // page.
        runActionInWebView(web, action);

        return view;

    }

    /**
     * Most recent WebView permission listener handed to PermissionUtil.
     */
    private PermissionUtil.Listener temp;

    /**
     * Loads a GET action's URL, or posts a POST action's encoded params as bytes in the platform
     * default charset (or with no body when it has none); other action types leave the WebView
     * unchanged.
     */
    public void runActionInWebView(WebView web, Action action) {
        String actionUrl = action.getAction(null, this);

        // GET loads the url, POST posts the parameters
        if (action.type == Action.ActionType_GET) {
            web.loadUrl(actionUrl);
        }
        else if (action.type == Action.ActionType_POST) {
            if (action.params != null) {
                String encoded = action.getEncoded(action.params);
                byte[] bytes = encoded.getBytes();
                web.postUrl(actionUrl, bytes);
            }
            else {
                web.postUrl(actionUrl, null);
            }
        }
    }


    /**
     * Result actions stored by run() for the two callback action types; cancel is built from
     * "errorUrl", the same key as failure.
     */
    private Action success, failure, cancel;

    /**
     * Runs the stored success action with only its own params; needs formContext, so a field must
     * have been created before the result arrives.
     */
    public void onResultSuccess(ArrayList<NameValuePair> params) {
        if (success != null) {
            run(success, api, formContext.getResponseListener(), formContext);
        }
    }

    /**
     * Runs the stored cancel action, which run() built from the same "errorUrl" entry as the
     * failure action.
     */
    public void onResultCancel() {
        if (cancel != null) {
            run(cancel,  api, formContext.getResponseListener(), formContext);
        }
    }

    public void onResultFail() {
        if (failure != null) {
            run(failure,  api, formContext.getResponseListener(), formContext);
        }

    }

    /**
     * Overload that sends only the action's own params, without any field values.
     */
    void run(Action action, RalnoRelAPI api, RalnoRelAPI.ResponseJsonListener responseListener, final FormContext context) {
        ArrayList<NameValuePair> params = new ArrayList<>();
        action.addParams(params);

        run(action, api, params, responseListener, context);
    }

    /**
     * Dispatches on action.type. Types 1 and 2 send a GET and type 0 posts through post() with the
     * token. Type 3 only stores the result callbacks, and type 4 stores them and then either shows
     * the server's "error" text or starts GallazaStart with this form. Any other type does nothing.
     * A null params list becomes an empty one.
     */
    void run(Action action, RalnoRelAPI api, ArrayList<NameValuePair> params, final RalnoRelAPI.ResponseJsonListener responseListener, final FormContext context) {
        // Normalised so the API calls below always get a list.
        if (params == null) {
            params = new ArrayList<>();
        }

        // Resolved before the type dispatch even for types that make no request.
        String actionUrl = action.getAction(null, this);

        if (action.type == Action.ActionType_GET) {
            api.get(actionUrl, params, responseListener);
        }
        else if (action.type == Action.ActionType_POST) {
            post(api, actionUrl, params, responseListener);
        }
        else if (action.type == Action.ActionType_JUMIO) {
            // Only stores the result actions; no request or screen starts here, the onResult*
            // methods use them later.
            if (action.paramsObject != null) {
                success = Action.create(action.paramsObject, "successUrl");
                failure = Action.create(action.paramsObject, "errorUrl");
                cancel = Action.create(action.paramsObject, "errorUrl");
            }
        }
        else if (action.type == Action.ActionType_GALLAZA) {
            if (action.paramsObject != null) {
                success = Action.create(action.paramsObject, "successUrl");
                failure = Action.create(action.paramsObject, "errorUrl");
                cancel = Action.create(action.paramsObject, "errorUrl");

                // A non-empty "error" in the params shows it as an HTML dialog with a do-nothing
                // OK button and does not start the flow; otherwise GallazaStart gets the params
                // and this form, which lets it call onResultSuccess, onResultFail or
                // onResultCancel.
                String errorMessage = action.paramsObject.optString("error");
                if (errorMessage.length() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    AlertDialog dialog = builder.create();

                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.setMessage(Html.fromHtml(errorMessage));
                    dialog.show();
                }
                else {
                    GallazaStart.start(context.getFragment().getContext(), action.paramsObject, this);
                }
            }
        }
        else if (action.type == Action.ActionType_WEBVIEW) {
            // Handled exactly like GET: a plain request with the response going to the given
            // listener.
            api.get(actionUrl, params, responseListener);
        }
    }

    /**
     * Pass null to drop the list; updateVisibility then keeps fields as setFieldView left them.
     */
    public void setVisible (JSONArray visible) {
        this.visible = visible;
    }

    /**
     * Listeners are dropped before the values are cleared, so none of them hear about the reset.
     * Each Field receives null: a text view is emptied, while fields whose views are gone only
     * store the null.
     */
    public void clearValues () {
        valueListeners.clear();
        for (String key : fields.keySet()) {
            Field field = fields.get(key);
            if (field != null) {
                field.setValue(key, null, this);
            }
        }
    }

    /**
     * Marks every known field ITEM_NONE, so fields that setFieldView does not re-register during
     * the rebuild stay hidden; then replaces the form-level validator with one from "validation",
     * or null.
     */
    public void start (JSONObject object) {
        for (Field field : fields.values()) {
            field.visibility = ITEM_NONE;
        }

        validator = null;
        if (object != null) {
            JSONObject validation = object.optJSONObject("validation");
            validator = fieldCreateValidator(validation);
        }
    }

    /**
     * Call after all fields of a build have been created.
     */
    public void end (ViewGroup group) {
        updateVisibility(group);
    }

    /**
     * Runs in three passes: reset marks, let select fields reveal their additional_fields, then
     * apply the result to views. Example: visible ["a"] with fields a and b both ITEM_STATIC ends
     * with a ITEM_VISIBLE and b ITEM_HIDDEN, so b's view and error view are set to GONE.
     */
    public void updateVisibility (ViewGroup group) {
        if (visible != null) {
            for (String key : fields.keySet()) {
                Field f = fields.get(key);
                if (f != null) {
                    f.visibility = ITEM_HIDDEN;
                }
            }

            for (int index = 0; index < visible.length(); index++) {
                String key = visible.optString(index);
                Field f = fields.get(key);
                if (f != null) {
                    f.visibility = ITEM_VISIBLE;
                }
            }
        }
        else {
            // Without a visible list, ITEM_VISIBLE marks left over from an earlier selection are
            // cleared, while ITEM_STATIC fields keep showing.
            for (String key : fields.keySet()) {
                Field f = fields.get(key);
                if (f.visibility == ITEM_VISIBLE) {
                    f.visibility = ITEM_HIDDEN;
                }
            }
        }

        // Hidden selects do not reveal their additional fields; a select made visible by another
        // select in this same pass only propagates if it comes later in the map's iteration order.
        for (String key : fields.keySet()) {
            if (fields.get(key).visibility != ITEM_HIDDEN) {
                fields.get(key).updateVisibility(fields);
            }
        }

        for (String key : fields.keySet()) {
            int visibility = fields.get(key).visibility;
            // Only views inside the given group are touched; fields tagged elsewhere keep their
            // visibility.
            View view = group.findViewWithTag(key);
            if (view != null) {
                if (visibility == ITEM_HIDDEN || visibility == ITEM_NONE) {
                    View errorView = group.findViewWithTag(key + errorPostFix);
                    if (errorView != null) {
                        errorView.setVisibility(View.GONE);
                    }

                    view.setVisibility(View.GONE);
                }
                else {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Remembers the context for later actions and reuses any view already tagged with this key in
     * the group.
     */
    public View createField(LayoutInflater inflator, ViewGroup viewGroup, String key, JSONObject field, JSONObject values, FormContext context, final View itemListView) throws Exception {
        formContext = context;
        View view = viewGroup.findViewWithTag(key);
        return createField(inflator, viewGroup, key, field, values, context, view, itemListView);
    }

    public View createField(LayoutInflater inflator, ViewGroup viewGroup, String key, JSONObject field, JSONObject values, FormContext context, View view, final View itemListView) throws Exception {
        // "type" is required; getString throws JSONException when it is missing.
        String type = field.getString("type");

        // A reused view built for another type is removed so the matching create method inflates a
        // fresh one; a tagged view without TYPE_TAG is kept.
        if (view != null) {
            if (view.getTag(R.string.TYPE_TAG) != null && !type.equals(view.getTag(R.string.TYPE_TAG))) {
                viewGroup.removeView(view);
                view = null;
            }
        }

        boolean reused = view != null;
        // The process flag makes the first matching type win. An unknown type leaves view as
        // found: null means nothing is registered, while a reused view still gets the steps below.
        boolean process = true;

        if (process && Type.TEXT.equals(type)) {
            process = false;
            view = createTextField(inflator, viewGroup, key, field, values, view);
        }

        // icon_title
        if (process && Type.ICON_TITLE.equals(type)) {
            process = false;
            view = creatIocnTitleField(inflator, viewGroup, key, field, values, view);
        }

        // verify
        if (process && Type.VERIFY.equals(type)) {
            process = false;
            view = createVerifyField(inflator, viewGroup, key, field, values, view, context);
        }

        // webview
        if (process && Type.WEBVIEW.equals(type)) {
            process = false;
            view = createWebViewField(inflator, viewGroup, key, field, values, view, context);
        }

        // radio
        if (process && Type.RADIO.equals(type)) {
            process = false;
            view = createRadioField(inflator, viewGroup, key, field, values, view);
        }

        // password
        if (process && Type.PASSWORD.equals(type)) {
            process = false;
            view = createPasswordField(inflator, viewGroup, key, field, values, view);
        }

        // text_value
        if (process && Type.TEXT_VALUE.equals(type)) {
            process = false;
            view = createDisabledTextValueField(inflator, viewGroup, key, field, values, view);
        }

        // text_value_static
        if (process && Type.TEXT_VALUE_STATIC.equals(type)) {
            process = false;
            view = createDisabledTextValueStaticField(inflator, viewGroup, key, field, values, view);
        }

        // file
        if (process && Type.FILE.equals(type)) {
            process = false;
            // A file field needs a picture provider; without one no view is made and the key is
            // not registered.
            if (context != null && context.getPictureProvider() != null) {
                view = createFileField(inflator, viewGroup, key, field, values, view, context.getPictureProvider());
            }
        }

        // group
        if (process && Type.GROUP.equals(type)) {
            process = false;
            // A group keyed "dob" or "date_of_birth" is drawn as a date picker, and
            // createDateField rewrites its JSON type to "date".
            if (key.equals("dob") || key.equals("date_of_birth")) {
                view = createDateField(inflator, viewGroup, key, field, values, view);
            }
            else {
                view = createGroupField(inflator, viewGroup, key, field, values, view, context, itemListView);
            }
        }

        // expand_group
        if (process && Type.EXPAND_GROUP.equals(type)) {
            process = false;
            view = createExpandGroupField(inflator, viewGroup, key, field, values, view, context, itemListView);
        }

        // linear_group
        if (process && Type.LINEAR_GROUP.equals(type)) {
            process = false;
            view = createGroupField(inflator, viewGroup, key, field, values, view, context, itemListView);
        }

        // framed_group
        if (process && Type.FRAMED_GROUP.equals(type)) {
            process = false;
            view = createFramedGroupField(inflator, viewGroup, key, field, values, view, context, itemListView);
        }

        // date
        if (process && Type.DATE.equals(type)) {
            process = false;
            view = createDateField(inflator, viewGroup, key, field, values, view);
        }

        // select
        if (process && Type.SELECT.equals(type)) {
            process = false;
            view = createSelectTextField(inflator, viewGroup, key, field, values, view, context);
        }

        // select_image
        if (process && Type.SELECT_IMAGE.equals(type)) {
            process = false;
            view = createSelectImageField(inflator, viewGroup, key, field, values, view, context);
        }

        // submit
        if (process && Type.SUBMIT.equals(type)) {
            process = false;
            view = createSubmitField(inflator, viewGroup, key, field, values, view);
        }

        // link
        if (process && Type.LINK.equals(type)) {
            process = false;
            view = createLinkField(inflator, viewGroup, key, field, values, view, context);
        }

        // checkbox
        if (process && Type.CHECKBOX.equals(type)) {
            process = false;
            view = createCheckboxField(inflator, viewGroup, key, field, values, view, context);
        }

        // registration_step4_header
        if (process && Type.REGISTRATION_STEP4_HEADER.equals(type)) {
            process = false;
            view = createregistration_step4_headerField(inflator, viewGroup, key, field, values, view);
        }

        if (process && Type.INFO.equals(type)) {
            process = false;
            view = createInforField(inflator, viewGroup, key, field, values, view);
        }

        if (process && Type.NOTE.equals(type)) {
            process = false;
            view = createNoteField(inflator, viewGroup, key, field, values, view);
        }

        if (process && Type.SPINNER.equals(type)) {
            process = false;
            view = createSpinnerField(inflator, viewGroup, key, field, values, view);
        }

        // Common steps for any type that produced a view: notify the host, tag it, and give it an
        // error view.
        if (view != null) {
            if (context != null) {
                context.onFieldCreated(this, field, view, viewGroup);
            }

            // Only newly inflated views get this tag; reused ones keep what they had.
            if (!reused) {
                view.setTag(R.string.FIELD_CREATED_IN_FORM_TAG, "");
            }

            // Recorded so the next build can spot a type change and collectParams can pick the
            // matching branch.
            view.setTag(R.string.TYPE_TAG, type);

            // error
            if (!Type.CHECKBOX.equals(type)) {
                // Checkboxes get no error view; createCheckboxField shows their errors by
                // colouring the text. Others reuse or create the view tagged key+"error" and
                // register it for setError.
                String errorKey = key + Form.errorPostFix;
                View errorView = viewGroup.findViewWithTag(errorKey);
                TextView errorViewView = (TextView) createErrorField(inflator, viewGroup, errorKey, field, values, errorView);
                errorsViews.put(key, errorViewView);
            }
        }

        // Registers the key for addFieldsParams; views from failed or unknown types are left out.
        if (view != null) {
            fieldKeys.add(key);
        }

        return view;
    }

    /**
     * Builds a collapsible section. With a "root" object only that single field is drawn into the
     * root area and the container padding is removed; otherwise header_fields, footer_fields and
     * fields are drawn into their areas, and "fields" may be an array of objects with "id" or an
     * object keyed by id.
     */
    protected View createExpandGroupField(LayoutInflater inflator, ViewGroup fieldsContainer, String key, JSONObject groupField, JSONObject values, View view, final FormContext context, final View itemListView) throws Exception {
        ExpandButton button = (ExpandButton) view;
        if (button == null) {
            button = (ExpandButton) inflator.inflate(R.layout.profile_form, fieldsContainer, false);
            fieldsContainer.addView(button);
        }

        // LT builds use a plain colour for the header; other builds use a drawable from the host
        // fragment, so the context must supply a fragment.
        if (BuildConfig.type == AppType.LT) {
            button.getButton().setBackgroundResource(R.color.expand_top);
        }
        else {
            button.getButton().setBackgroundDrawable(context.getFragment().createLineTopBottom());
        }

        button.getArrow().setRange(0, 180);
        button.setButtonText(groupField.optString("title"));

        setFieldView(key, button, groupField);

        ViewGroup header = (ViewGroup) button.findViewById(R.id.header_fields);
        ViewGroup vgroup = (ViewGroup) button.findViewById(R.id.fields);
        ViewGroup footer = (ViewGroup) button.findViewById(R.id.footer_fields);

        JSONObject rootObject = groupField.optJSONObject("root");
        ViewGroup root = (ViewGroup) button.findViewById(R.id.root);
        // Hidden first and shown only when a root field is actually created, so a reused view
        // loses a root the new JSON no longer has.
        if (root != null) {
            root.setVisibility(View.GONE);
        }

        if (rootObject != null && root != null) {
            String rkey = rootObject.optString("id");
            createField(inflator, root, rkey, rootObject, groupField, context, itemListView);
            root.setVisibility(View.VISIBLE);

            button.getContainer().setPadding(0, 0, 0, 0);
        }
        else {

            JSONArray headerArray = groupField.optJSONArray("header_fields");
            if (headerArray != null) {
                for (int index = 0; index < headerArray.length(); index++) {
                    JSONObject headerField = headerArray.optJSONObject(index);
                    String fieldKey = headerField.optString("id");

                    createField(inflator, header, fieldKey, headerField, groupField, context, itemListView);
                }
            }

            JSONArray footerArray = groupField.optJSONArray("footer_fields");
            if (footerArray != null) {
                for (int index = 0; index < footerArray.length(); index++) {
                    JSONObject footerField = footerArray.optJSONObject(index);
                    String fieldKey = footerField.optString("id");

                    createField(inflator, footer, fieldKey, footerField, groupField, context, itemListView);
                }
            }

            {
                // Only one of these two blocks can act, since "fields" is either an array or an
                // object.
                JSONArray fieldsArray = groupField.optJSONArray("fields");
                if (fieldsArray != null) {
                    for (int index = 0; index < fieldsArray.length(); index++) {
                        JSONObject fieldObj = fieldsArray.optJSONObject(index);
                        String fieldKey = fieldObj.optString("id");

                        createField(inflator, vgroup, fieldKey, fieldObj, groupField, context, itemListView);
                    }
                }
            }

            {
                JSONObject fieldsObject = groupField.optJSONObject("fields");
                if (fieldsObject != null) {
                    Iterator<String> iterator = fieldsObject.keys();
                    while (iterator.hasNext()) {
                        String fieldKey = iterator.next();
                        JSONObject fieldJson = fieldsObject.optJSONObject(fieldKey);

                        createField(inflator, vgroup, fieldKey, fieldJson, groupField, context, itemListView);
                    }
                }
            }
        }

        return button;
    }

    /**
     * Framed and plain groups differ only in the inflated layout; both fill it through
     * createGroupInsideField.
     */
    protected View createFramedGroupField(LayoutInflater inflator, ViewGroup fieldsContainer, String key, JSONObject groupField, JSONObject values, View view, FormContext context, final View itemListView) throws Exception {
        LinearLayout group = (LinearLayout) view;
        if (group == null) {
            group = (LinearLayout) inflator.inflate(R.layout.framed_group, fieldsContainer, false);
            fieldsContainer.addView(group);
        }

        return createGroupInsideField(group, inflator, fieldsContainer, key, groupField, values, view, context, itemListView);
    }

    protected View createGroupField(LayoutInflater inflator, ViewGroup fieldsContainer, String key, JSONObject groupField, JSONObject values, View view, FormContext context, final View itemListView) throws Exception {
        LinearLayout group = (LinearLayout) view;
        if (group == null) {
            group = (LinearLayout) inflator.inflate(R.layout.group, fieldsContainer, false);
            fieldsContainer.addView(group);
        }

        return createGroupInsideField(group, inflator, fieldsContainer, key, groupField, values, view, context, itemListView);
    }

    /**
     * Maps "small", "medium" and "big" to dimension resources; any other text, e.g. "none", gives
     * 0.
     */
    int getMargin(Resources resources, String margins) {
        if ("small".equals(margins)) {
            return (int) resources.getDimension(R.dimen.half_side_margin);
        }
        if ("big".equals(margins)) {
            return (int) resources.getDimension(R.dimen.big_margin);
        }
        if ("medium".equals(margins)) {
            return (int) resources.getDimension(R.dimen.side_margin);
        }
        return 0;
    }

    /**
     * "margins" sets all four sides, then each per-side key overrides its side. Example: margins
     * "small" plus left_margin "none" give left 0 and half_side_margin elsewhere. Nothing changes
     * without formContext or layout params, and non-margin layout params would fail the cast.
     */
    void setMargins(View view, JSONObject groupField) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (params != null) {
            if (this.formContext != null) {
                Resources resources = this.formContext.getActivity().getResources();

                String margins = groupField.optString("margins");
                int margin;
                if (margins.length() > 0) {
                    margin = getMargin(resources, margins);
                    params.leftMargin = margin;
                    params.rightMargin = margin;
                    params.topMargin = margin;
                    params.bottomMargin = margin;
                }

                if (groupField.has("left_margin")) {
                    margin = getMargin(resources, groupField.optString("left_margin"));
                    params.leftMargin = margin;
                }

                if (groupField.has("right_margin")) {
                    margin = getMargin(resources, groupField.optString("right_margin"));
                    params.rightMargin = margin;
                }

                if (groupField.has("top_margin")) {
                    margin = getMargin(resources, groupField.optString("top_margin"));
                    params.topMargin = margin;
                }

                if (groupField.has("bottom_margin")) {
                    margin = getMargin(resources, groupField.optString("bottom_margin"));
                    params.bottomMargin = margin;
                }
            }
        }
    }


    /**
     * Orientation changes only for "vertical" or "horizontal"; any other value keeps the layout's
     * current one. Each child is created inside the group with the group JSON as its values
     * argument.
     */
    protected View createGroupInsideField(LinearLayout group, LayoutInflater inflator, ViewGroup fieldsContainer, String key, JSONObject groupField, JSONObject values, View view, FormContext context, final View itemListView) throws Exception {
        String orientation = groupField.optString("orientation");
        if ("vertical".equals(orientation)) {
            group.setOrientation(LinearLayout.VERTICAL);
        }
        else if ("horizontal".equals(orientation)) {
            group.setOrientation(LinearLayout.HORIZONTAL);
        }

        setMargins(group, groupField);

        {
            setFieldView(key, group, groupField);
        }

        {
            JSONArray fieldsArray = groupField.optJSONArray("fields");
            if (fieldsArray != null) {
                for (int index = 0; index < fieldsArray.length(); index++) {
                    JSONObject field = fieldsArray.optJSONObject(index);
                    String fieldKey = field.optString("id");

                    createField(inflator, group, fieldKey, field, groupField, context, itemListView);
                }
            }
        }

        {
            JSONObject fieldsObject = groupField.optJSONObject("fields");
            if (fieldsObject != null) {
                Iterator<String> iterator = fieldsObject.keys();
                while (iterator.hasNext()) {
                    String fieldKey = iterator.next();
                    JSONObject field = fieldsObject.optJSONObject(fieldKey);

                    createField(inflator, group, fieldKey, field, groupField, context, itemListView);
                }
            }
        }

        return group;
    }

    /**
     * Sets the title text and icon of an icon_title row after registering the key.
     */
    protected View creatIocnTitleField(LayoutInflater inflator, ViewGroup fieldsContainer, String key, JSONObject field, JSONObject values, View view) throws Exception {
        if (view == null) {
            view = inflator.inflate(R.layout.icon_title, fieldsContainer, false);
            fieldsContainer.addView(view);
        }

        setFieldView(key, view, field);

        ((TextView) view.findViewById(R.id.text)).setText(field.optString("title"));
        setIcon(view, field);
        return view;
    }

    /**
     * Hides both icon views first, so a reused view shows no stale icon. An "icon" object with
     * "url" shows an image; one without "url" shows its "char" in a font downloaded from "font",
     * made visible only once the typeface arrives; a plain "icon" string is an image URL. URLs go
     * through getAction, so relative paths get the server prefix.
     */
    void setIcon (final View view, JSONObject field) {
        // icon
        TextView icon_text = (TextView) view.findViewById(R.id.icon_text);
        if (icon_text != null) {
            icon_text.setVisibility(View.GONE);
        }

        URLImage image = (URLImage) view.findViewById(R.id.icon);
        if (image != null) {
            image.setVisibility(View.GONE);
        }

        if (field.optJSONObject("icon") != null) {
            JSONObject icon = field.optJSONObject("icon");
            String iconUrl = icon.optString("url", null);
            if (iconUrl != null && image != null) {
                image.setVisibility(View.VISIBLE);

                String imageUrl = getAction(icon.optString("url"));
                image.setImageFromUrl(imageUrl);
            }
            else {
                if (icon_text != null) {
                    final String icon_chars = icon.optString("char", "");
                    icon_text.setText(icon_chars);
                    String url = icon.optString("font", "");
                    url = getAction(url);

                    fontManager.updateFonts(icon_text);

                    final Icons.Listener listener = new Icons.Listener() {
                        @Override
                        public void fontDownloaded(Typeface typeface) {
                            if (typeface != null) {
                                icon_text.setText(icon_chars);
                                icon_text.setTypeface(typeface);
                                icon_text.setVisibility(View.VISIBLE);
                            }
                        }
                    };

                    // The view holds the listener through this tag for as long as the view lives.
                    icon_text.setTag(R.string.LISTENER_TAG, listener);
                    Icons.getTypeface(url, listener, view.getContext());
                }
            }
        }
        else if (field.optString("icon", null) != null && image != null) {
            image.setVisibility(View.VISIBLE);
            String imageUrl = getAction(field.optString("icon"));
            image.setImageFromUrl(imageUrl);
        }

    }

    protected View createSelectTextField(LayoutInflater inflator, ViewGroup fieldsContainer, String key, JSONObject field, JSONObject values, View view, FormContext formContext) throws Exception {
        return createSelectField(inflator, fieldsContainer, key, field, values, view, formContext, R.layout.combo_box);
    }

    protected View createSelectImageField(LayoutInflater inflator, ViewGroup fieldsContainer, String key, JSONObject field, JSONObject values, View view, FormContext formContext) throws Exception {
        return createSelectField(inflator, fieldsContainer, key, field, values, view, formContext, R.layout.combo_box_image);
    }

    /**
     * Builds a combo box whose list shape is chosen from the first element of the required
     * "values" array. Objects with id, image and title, or id and image, give image rows; objects
     * with id and title give title/id items; plain strings use the same text as title and value.
     * Image rows leave items empty, so only an Integer stored value can preselect them.
     */
    protected View createSelectField(LayoutInflater inflator, final ViewGroup fieldsContainer, String key, final JSONObject field, JSONObject values, View view, final FormContext formContext, int layoutId) throws Exception {
        ComboBox comboBox = (ComboBox) view;
        if (comboBox == null) {
            comboBox = (ComboBox) inflator.inflate(layoutId, fieldsContainer, false);
            fieldsContainer.addView(comboBox);
        }

        final ComboBox cb = comboBox;
        {
            setFieldView(key, cb, field);
            cb.setListener(new ComboBox.Listener() {
                @Override
                public void onShowDialog(ComboBox comboBox) {
                }
            });

            // Clears observers left from an earlier build of a reused combo box.
            cb.getSelectedObservable().deleteObservers();
            cb.getText().setHint(field.optString("title"));
            cb.setTag(key);

            boolean setAdapter = true;
            ArrayList<Object> items = new ArrayList<>();
            JSONArray array = field.getJSONArray("values");
            int length = array.length();
            // An empty "values" array keeps setAdapter true, so an empty text adapter is
            // installed.
            if (length > 0) {
                setAdapter = false;

                String el0 = array.optString(0, null);
                JSONObject el0_obj = array.optJSONObject(0);

                if (el0_obj != null && el0_obj.has("id") && el0_obj.has("image") && el0_obj.has("title")) {
                    ArrayList<ImageTextInterface> interfaces = new ArrayList<>();
                    for (int index = 0; index < length; index++) {
                        JSONObject object = array.optJSONObject(index);
                        if (object != null) {
                            interfaces.add(new UrlItem(object.optString("id"), object.optString("title"), formContext.getApi().getImagePath(object.optString("image"))));
                        }
                    }
                    cb.setAdapter(new UrlImageTextAdapter(fontManager, getContext(), interfaces));
                    setAdapter = false;
                }
                else if (el0_obj != null && el0_obj.has("id") && el0_obj.has("image")) {
                    ArrayList<ImageTextInterface> interfaces = new ArrayList<>();
                    for (int index = 0; index < length; index++) {
                        JSONObject object = array.optJSONObject(index);
                        if (object != null) {
                            interfaces.add(new UrlItem(object.optString("id"), formContext.getApi().getImagePath(object.optString("image"))));
                        }
                    }

                    cb.setAdapter(new UrlImageTextAdapter(fontManager, getContext(), interfaces));
                    setAdapter = false;
                }
                else if (el0_obj != null && el0_obj.has("id") && el0_obj.has("title")) {
                    // Example: {"id":"7","title":"Euro"} shows "Euro" and submits "7".
                    for (int index = 0; index < length; index++) {
                        JSONObject object = array.optJSONObject(index);
                        if (object != null) {
                            items.add(new ItemId(object.optString("title"), object.optString("id")));
                        }
                    }
                    setAdapter = true;
                }
                else if (el0 != null) {
                    // Example: ["EUR","USD"] gives items whose title and value are both the
                    // string.
                    for (int index = 0; index < length; index++) {
                        String el = array.optString(index);
                        if (el != null) {
                            items.add(new ItemId(el, el));
                        }
                    }
                    setAdapter = true;
                }
                else if (key.equals("currency_id")) {
                    // Key-specific shapes: currency shows "iso_code", country shows "name", and
                    // the listed keys show "title", each submitting "id".
                    for (int index = 0; index < length; index++) {
                        JSONObject object = array.getJSONObject(index);
                        items.add(new ItemId(object.optString("iso_code"), object.optString("id")));
                    }
                    setAdapter = true;
                }
                else if (key.equals("country_name_id")) {
                    for (int index = 0; index < length; index++) {
                        JSONObject object = array.getJSONObject(index);
                        items.add(new ItemId(object.optString("name"), object.optString("id")));
                    }
                    setAdapter = true;
                }
                else if (key.equals("intend_to_gamble") || key.equals("sum") || key.equals("period")) {
                    for (int index = 0; index < length; index++) {
                        JSONObject object = array.getJSONObject(index);
                        items.add(new ItemId(object.optString("title"), object.optString("id")));
                    }
                    setAdapter = true;
                }
                else {
                    // Remaining arrays use "name" when the first object has id and name, else each
                    // element's string form as both title and value.
                    if (length > 0) {
                        if (el0_obj != null && el0_obj.has("id") && el0_obj.has("name")) {
                            for (int index = 0; index < length; index++) {
                                JSONObject object = array.optJSONObject(index);
                                if (object != null) {
                                    items.add(new ItemId(object.optString("name"), object.optString("id")));
                                }
                            }
                            setAdapter = true;
                        }
                        else {
                            for (int index = 0; index < length; index++) {
                                items.add(new Item(array.get(index).toString()));
                            }
                            setAdapter = true;
                        }
                    }
                }
            }

            if (setAdapter) {
                cb.setAdapter(new ToStringAdapter(fontManager, getContext(), items));
            }


            // Installed after the adapter, once more clearing observers, so exactly one selection
            // observer stays attached.
            cb.getSelectedObservable().deleteObservers();
            // On selection, records the chosen index first (Field.setValue reads it), stores the
            // Item value, or the index when nothing is selected, and if the value changed runs the
            // field's "action" with its params plus this container's fields while showing
            // progress. Visibility is refreshed either way, so additional_fields follow the
            // choice.
            cb.getSelectedObservable().addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    Object item = cb.getFirstSelected();

                    Form.Field f = fields.get(key);
                    f.index = cb.getFirstSelectedIndex();

                    boolean result = false;
                    if (item != null) {
                        final Item it = (Item) item;
                        result = changeCurrentValue(key, it.getValue());
                    }
                    else {
                        int index = cb.getFirstSelectedIndex();
                        result = changeCurrentValue(key, Integer.valueOf(index));
                    }

                    if (result) {
                        if (field.has("action")) {
                            Action action = new Action();
                            Object actionJson = field.opt("action");
                            action.init(actionJson);

                            ArrayList<NameValuePair> valuePairs = new ArrayList<>();
                            valuePairs = action.addParams(valuePairs);
                            valuePairs = addFieldsParams(valuePairs, fieldsContainer);

                            formContext.getProgressHolder().showProgressBar();
                            run(action, formContext.getApi(), valuePairs, formContext.getResponseListener(), formContext);
                        }
                    }

                    // update visibility
                    updateVisibility(fieldsContainer);
                }
            });

            // Preselection order: stored Integer as an index, stored String matched against item
            // values, then "default_value" by value, then "default" by value and finally as an
            // index.
            Object selected = getValue(key);
            if (selected != null) {
                if (selected instanceof Integer) {
                    cb.forceSellection((Integer) selected);
                }
                else if (selected instanceof String) {
                    String item = (String) selected;
                    for (int index = 0; index < items.size(); index++) {
                        Object it = items.get(index);
                        Item c = (Item) it;
                        String v = c.getValue();
                        if (item.equals(v)) {
                            cb.forceSellection(index);
                            break;
                        }
                    }
                }
            }
            else {
                if (field.has("default_value")) {

                    Object defaultObject = field.opt("default_value");
                    String item = defaultObject.toString();
                    for (int index = 0; index < items.size(); index++) {
                        Object it = items.get(index);
                        Item c = (Item) it;
                        String v = c.getValue();
                        if (item.equals(v)) {
                            cb.forceSellection(index);
                            break;
                        }
                    }

                }
                else if (field.has("default")) {
                    String defaultValue = field.optString("default");
                    boolean done = false;
                    for (int index = 0; index < items.size(); index++) {
                        Object it = items.get(index);
                        Item c = (Item) it;
                        String v = c.getValue();
                        if (defaultValue.equals(v)) {
                            cb.forceSellection(index);
                            done = true;
                            break;
                        }
                    }

                    // Example: "default":"2" with item values a, b, c matches none, so optInt
                    // gives 2 and the third item is selected.
                    int defaultIntValue = field.optInt("default", -1);
                    if (!done && defaultIntValue >= 0) {
                        cb.forceSellection(defaultIntValue);
                    }
                }
            }
        }
        return cb;
    }

    /**
     * Overload that looks up an existing view by its tag before delegating.
     */
    protected View createSubmitField(LayoutInflater inflator, final ViewGroup fieldsContainer, String key, JSONObject field, JSONObject values) throws Exception {
        String type = field.getString("type");
        return createSubmitField(inflator, fieldsContainer, key, field, values, fieldsContainer.findViewWithTag(key));
    }

    /**
     * Submit buttons skip setFieldView, so they have no Field: updateVisibility never hides them
     * and collectParams sends nothing for them, since a Button is none of the handled view types.
     */
    protected View createSubmitField(LayoutInflater inflator, final ViewGroup fieldsContainer, String key, JSONObject field, JSONObject values, View view) throws Exception {
        Button button = (Button) view;
        if (button == null) {
            button = (Button) inflator.inflate(R.layout.profile_submit, fieldsContainer, false);
            fieldsContainer.addView(button);
        }

        setMargins(button, field);

        button.setText(field.optString("title"));
        button.setTag(key);

        return button;
    }

    /**
     * A non-empty "status" means the server already has the file: the row shows the OK icon plus
     * status and optional date (e.g. "Uploaded" and date d give "Uploaded d") and cannot be
     * clicked. Otherwise a URI_TAG from an earlier pick shows the cancel icon, and clicks go to
     * the picture provider's handler.
     */
    protected View createFileField(LayoutInflater inflator, final ViewGroup fieldsContainer, String key, JSONObject field, JSONObject values, View view, PicturesProvider pictureProvider) throws Exception {
        if (view == null) {
            view = inflator.inflate(R.layout.register_file, fieldsContainer, false);
            fieldsContainer.addView(view);
        }

        setFieldView(key, view, field);

        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setHint(field.optString("title"));

        boolean has_file = false;
        String text = field.optString("status", "");
        if (text.length() > 0) {
            has_file = true;
            String date = field.optString("date", "");
            if (date.length() > 0) {
                text = text + " " + date;
            }
            textView.setText(text);
        }

        // image
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        if (has_file) {
            imageView.setImageResource(R.drawable.acc_reg_panel_ok);
            view.setClickable(false);
            view.setOnClickListener(null);
        }
        else {
            view.setClickable(true);
            if (view.getTag(R.string.URI_TAG) != null) {
                imageView.setImageResource(R.drawable.acc_reg_cancel_upload);
            }
            else {
                imageView.setImageResource(R.drawable.acc_reg_take_upload);
            }
            view.setOnClickListener(new PicturesProvider.FileItemClick(pictureProvider, view, imageView, textView));
        }

        view.setTag(key);
        return view;
    }

    /**
     * Creates the Field once per key, moving in any pending value, then on every call rebinds the
     * view weakly, replaces the JSON and validator, and resets visibility from "visible" (default
     * true), overriding the ITEM_NONE set by start().
     */
    void setFieldView(final String key, final View textView, JSONObject field) {
        Field f = fields.get(key);
        if (f == null) {
            f = new Field();
            Object value = fieldsValues.remove(key);
            f.value = value;
            fields.put(key, f);
        }

        textView.setTag(key);
        f.setItem(textView);
        f.object = field;

        boolean visible = field.optBoolean("visible", true);
        if (visible) {
            f.visibility = ITEM_STATIC;
        }
        else {
            f.visibility = ITEM_HIDDEN;
        }

        JSONObject validation = field.optJSONObject("validation");
        f.validator = fieldCreateValidator(validation);
    }

    /**
     * A disabled field that carries "value" is drawn as a read-only text_value row. Leaving the
     * field stores the text before validating, so the validator reads the current text.
     */
    protected View createTextField(LayoutInflater inflator, final ViewGroup fieldsContainer, final String key, final JSONObject field, JSONObject values, View view) throws Exception {
        boolean disabled = field.optBoolean("disabled");
        if (disabled && field.has("value")) {
            return createDisabledTextValueField(inflator, fieldsContainer, key, field, values, view);
        }

        EditText text = (EditText) view;
        if (text == null) {
            text = (EditText) inflator.inflate(R.layout.register_text, fieldsContainer, false);
            fieldsContainer.addView(text);
        }

        {
            setFieldView(key, text, field);

            String title = field.optString("title");
            text.setTag(R.string.HINT_TAG, title);
            text.setHint(title);
            final EditText editText = text;
            text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String value = editText.getText().toString();
                        setValue(key, value);
                        validate(key);
                    }
                }
            });

            // The stored value wins over "default"; optString with "" as fallback never returns
            // null, so missing defaults clear the text.
            String value = getValueAsString(key);
            if (value != null) {
                text.setText(value);
            }
            else {
                String defaultValue = field.optString("default", "");
                if (defaultValue != null) {
                    text.setText(defaultValue);
                }
            }
        }

        return text;
    }


    /**
     * Shows the JSON title and value; when "mutable" (default true) a stored String value replaces
     * the JSON value. Disabled rows record the disabled background colour in COLOR_TAG.
     */
    protected View createDisabledTextValueField(LayoutInflater inflator, final ViewGroup fieldsContainer, String key, final JSONObject field, JSONObject values, View view) throws Exception {
        if (view == null) {
            view = inflator.inflate(R.layout.not_editable_text_item, fieldsContainer, false);
            fieldsContainer.addView(view);
        }
        setFieldView(key, view, field);

        ((TextView) view.findViewById(R.id.text)).setText(field.optString("title"));
        ((TextView) view.findViewById(R.id.value)).setText(field.optString("value"));

        boolean mutable = field.optBoolean("mutable", true);
        if (mutable) {
            String value = getValueAsString(key);
            if (value != null) {
                ((TextView) view.findViewById(R.id.value)).setText(value);
            }
        }

        boolean disabled = field.optBoolean("disabled");
        if (disabled) {
            view.setTag(R.string.COLOR_TAG, getContext().getResources().getColor(R.color.form_field_disabled_back));
        }

        return view;
    }

    /**
     * Always shows the JSON value and ignores any stored value.
     */
    protected View createDisabledTextValueStaticField(LayoutInflater inflator, final ViewGroup fieldsContainer, String key, JSONObject field, JSONObject values, View view) throws Exception {
        if (view == null) {
            view = inflator.inflate(R.layout.not_editable_text_item, fieldsContainer, false);
            fieldsContainer.addView(view);
        }
        setFieldView(key, view, field);

        ((TextView) view.findViewById(R.id.text)).setText(field.optString("title"));
        ((TextView) view.findViewById(R.id.value)).setText(field.optString("value"));

        boolean disabled = field.optBoolean("disabled");
        if (disabled) {
            view.setTag(R.string.COLOR_TAG, getContext().getResources().getColor(R.color.form_field_disabled_back));
        }

        return view;
    }

    /**
     * Like the text field, but "title" is required (getString), there is no default, and the text
     * is emptied when nothing is stored.
     */
    protected View createPasswordField(LayoutInflater inflator, final ViewGroup fieldsContainer, final String key, final JSONObject field, JSONObject values, View view) throws Exception {
        EditText text = (EditText) view;
        if (text == null) {
            text = (EditText) inflator.inflate(R.layout.register_password, fieldsContainer, false);
            fieldsContainer.addView(text);
        }

        {
            setFieldView(key, text, field);
            text.setHint(field.getString("title"));
            final EditText editText = text;
            text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String value = editText.getText().toString();
                        setValue(key, value);
                        validate(key);
                    }
                }
            });

            getFontManager().setFont(text, FontManager.Semi_Bold);

            String value = getValueAsString(key);
            if (value != null) {
                text.setText(value);
            }
            else {
                text.setText("");
            }
        }

        return text;
    }

    /**
     * Fills the two buttons only when "values" has exactly two entries, putting each entry's "id"
     * in VALUE_TAG for submission. The stored value is the checked button's view id, which
     * collectParams writes and group.check restores.
     */
    protected View createRadioField(LayoutInflater inflator, final ViewGroup fieldsContainer, final String key, final JSONObject field, JSONObject values, View view) throws Exception {
        if (view == null) {
            view = inflator.inflate(R.layout.register_radio, fieldsContainer, false);
            fieldsContainer.addView(view);
        }

        {
            JSONArray fields = field.optJSONArray("values");
            if (fields != null && fields.length() == 2) {
                JSONObject first = fields.optJSONObject(0);
                RadioButton button = (RadioButton) view.findViewById(R.id.first);
                button.setText(first.optString("title"));
                button.setTag(R.string.VALUE_TAG, first.optString("id"));

                JSONObject second = fields.optJSONObject(1);
                RadioButton button1 = (RadioButton) view.findViewById(R.id.second);
                button1.setText(second.optString("title"));
                button1.setTag(R.string.VALUE_TAG, second.optString("id"));
            }
        }

        RadioGroup group = (RadioGroup) view.findViewById(R.id.radio);
        // The group is tagged first, then setFieldView retags the outer view with the same key;
        // findViewWithTag checks the outer view first, so collectParams gets the outer view and
        // its radio branch via TYPE_TAG.
        group.setTag(key);

        setFieldView(key, view, field);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        {
            Object selected = getValue(key);
            if (selected != null) {
                // The stored value must be an Integer view id; a String here would fail the cast.
                int index = (Integer) selected;
                if (index != -1) {
                    group.check(index);
                }
            }
        }

        return view;
    }

    /**
     * Parses "yyyy-MM-dd" and pushes it into the picker; Calendar months are 0-based, so
     * "1990-05-17" becomes MyDate(1990, 4, 17). SimpleDateFormat is lenient by default, so
     * "1990-13-01" rolls over to January 1991. Unparseable text prints the stack trace, leaves the
     * picker as is and returns null.
     */
    protected Object setDateValue(DateItem dateItem, String key, String value) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            java.util.Date date = sdf.parse(value);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            DateItem.MyDate myDate = new DateItem.MyDate(year, month, day);
            dateItem.updateDate(myDate);
            return myDate;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    protected View createDateField(LayoutInflater inflator, final ViewGroup fieldsContainer, final String key, final JSONObject field, JSONObject values, View view) throws Exception {
        DateItem dateItem = (DateItem) view;
        if (dateItem == null) {
            dateItem = (DateItem) inflator.inflate(R.layout.register_date_item, fieldsContainer, false);
            fieldsContainer.addView(dateItem);
        }

        // Rewrites the caller's JSON type to "date", so Field.setValue treats a dob group as a
        // date.
        field.put("type", "date");
        {
            setFieldView(key, dateItem, field);

            dateItem.setTag(key);
            dateItem.getText().setHint(field.getString("title"));

            // The "fields" array is required; when it has three entries they name the year, month
            // and day parameters in that order.
            JSONArray fields = field.optJSONArray("fields");
            if (fields.length() == 3) {
                dateItem.yearFieldName = fields.getJSONObject(0).getString("id");
                dateItem.monthFieldName = fields.getJSONObject(1).getString("id");
                dateItem.dayFieldName = fields.getJSONObject(2).getString("id");
            }

            // Returning here skips the listener below, so picks on such a picker never reach the
            // Field through onSelected.
            JSONObject yearObject = getObject(fields, dateItem.yearFieldName);
            if (yearObject == null) {
                return dateItem;
            }

            JSONArray yearsArray = yearObject.optJSONArray("values");
            if (yearsArray == null) {
                return dateItem;
            }

            // Years are stored as offsets from 1900. Example: values [1950, 2005] give the range
            // 50..105. A non-numeric entry becomes Integer.MAX_VALUE - 1900 and becomes the
            // maximum.
            int minYearsValue = Integer.MAX_VALUE;
            for (int i = 0; i < yearsArray.length(); i++) {
                int value = yearsArray.optInt(i, Integer.MAX_VALUE);
                value = value - 1900;
                if (minYearsValue > value) {
                    minYearsValue = value;
                }
            }

            int maxYearsValue = Integer.MIN_VALUE;
            for (int i = 0; i < yearsArray.length(); i++) {
                int value = yearsArray.optInt(i, Integer.MAX_VALUE);
                value = value - 1900;
                if (maxYearsValue < value) {
                    maxYearsValue = value;
                }
            }

            dateItem.setYearsRange(minYearsValue, maxYearsValue);

            // "default_value" wins over "default"; both missing gives null.
            String defaultValue = field.optString("default_value", field.optString("default", null));
            // Initial date priority: the JSON "value", then the stored value, then the default.
            String value = field.optString("value");
            if (value != null && value.length() > 0) {
                Object myDate = setDateValue(dateItem, key, value);
                setValue(key, myDate);
            }
            else if (this.fields.get(key).value != null) {
                // A stored String is turned into a MyDate and written back; any other stored
                // object must already be a MyDate.
                Object stored = this.fields.get(key).value;
                if (stored instanceof String) {
                    this.fields.get(key).value = setDateValue(dateItem, key, (String) stored);
                }
                else {
                    DateItem.MyDate date = (DateItem.MyDate) stored;
                    dateItem.updateDate(date);
                }
            }
            else if (defaultValue != null && defaultValue.length() > 0) {
                Object myDate = setDateValue(dateItem, key, defaultValue);
                setValue(key, myDate);
            }

            dateItem.setListener(new DateItem.Listener() {
                @Override
                public void onSelected(DateItem.MyDate date) {
                    changeCurrentValue(key, date);
                }

                @Override
                public void onShowDialog(DateItem item) {
                }
            });

        }
        return dateItem;
    }

    /**
     * Only registers the view; collectParams reads the selected item when submitting.
     */
    protected View createSpinnerField(LayoutInflater inflator, final ViewGroup fieldsContainer, final String key, final JSONObject field, JSONObject values, View view) throws Exception {
        if (view == null) {
            view = inflator.inflate(R.layout.spinner_field, fieldsContainer, false);
            fieldsContainer.addView(view);
        }
        setFieldView(key, view, field);
        return view;
    }

    /**
     * Shows "text" as HTML, centred when "allign" is "center" and left-aligned otherwise; without
     * "text" the view is set to GONE.
     */
    protected View createNoteField(LayoutInflater inflator, final ViewGroup fieldsContainer, final String key, final JSONObject field, JSONObject values, View view) throws Exception {
        if (view == null) {
            view = inflator.inflate(R.layout.register_note, fieldsContainer, false);
            fieldsContainer.addView(view);
        }
        setFieldView(key, view, field);
        setMargins(view, field);

        String text = field.optString("text", null);
        if (text != null) {
            TextView textView = (TextView) view.findViewById(R.id.note);
            textView.setText(Html.fromHtml(text));

            String allign = field.optString("allign");
            if ("center".equals(allign)) {
                textView.setGravity(Gravity.CENTER);
            }
            else {
                textView.setGravity(Gravity.LEFT);
            }
            view.setVisibility(View.VISIBLE);
        }
        else {
            view.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * "text" may be a string or an array of lines joined with newlines; newlines then become <br>
     * for the HTML display. Example: ["A","B"] shows as "A<br>B".
     */
    protected View createInforField(LayoutInflater inflator, final ViewGroup fieldsContainer, final String key, final JSONObject field, JSONObject values, View view) throws Exception {
        if (view == null) {
            view = inflator.inflate(R.layout.info_field, fieldsContainer, false);
            fieldsContainer.addView(view);
        }
        setFieldView(key, view, field);

        TextView infoView = (TextView) view.findViewById(R.id.text);
        String text = field.optString("text", null);
        StringBuilder textBuilder = new StringBuilder(text);

        JSONArray textArray = field.optJSONArray("text");
        if (textArray != null) {
            textBuilder = new StringBuilder();
            for (int i = 0; i < textArray.length(); i++) {
                if (i > 0) {
                    textBuilder.append("\n");
                }

                String s = textArray.optString(i);
                textBuilder.append(s);
            }
        }

        String allign = field.optString("allign");
        if ("center".equals(allign)) {
            infoView.setGravity(Gravity.CENTER);
        }
        else {
            infoView.setGravity(Gravity.LEFT);
        }

        String info = textBuilder.toString();
        info = info.replace("\n", "<br>");
        infoView.setText(Html.fromHtml(info));
        return view;
    }

    /**
     * "text" and "title" are required; getString throws when either is missing.
     */
    protected View createregistration_step4_headerField(LayoutInflater inflator, final ViewGroup fieldsContainer, final String key, final JSONObject field, JSONObject values, View view) throws Exception {
        if (view == null) {
            view = inflator.inflate(R.layout.register_raw, fieldsContainer, false);
            fieldsContainer.addView(view);
        }
        setFieldView(key, view, field);

        String text = field.getString("text");
        ((TextView) view.findViewById(R.id.info)).setText(Html.fromHtml(text));

        String title = field.getString("title");
        ((TextView) view.findViewById(R.id.title)).setText(Html.fromHtml(title));
        return view;
    }

    /**
     * The check state is stored as "1" or "0". The label becomes an underlined-when-"link" button
     * opening the "link"/"text_url" page or the "text" in a dialog, or plain HTML text with
     * clickable links when neither exists. Any error in "errors" colours the label instead of an
     * error view.
     */
    protected View createCheckboxField(LayoutInflater inflator, final ViewGroup fieldsContainer, final String key, final JSONObject field, JSONObject values, View view, final FormContext context) throws Exception {
        if (view == null) {
            view = inflator.inflate(R.layout.register_checkbox, fieldsContainer, false);
            fieldsContainer.addView(view);
        }

        setFieldView(key, view, field);

        Button button = (Button) view.findViewById(R.id.button);
        TextView textView = (TextView) view.findViewById(R.id.text);

        String style = field.optString("style", "link");
        {
            // Only the first error matters here; it switches both label views to the error colour.
            String error = getErrorString(field, true);
            if (error != null && error.length() > 0) {
                textView.setTextColor(getContext().getResources().getColor(R.color.error_back));

                button.setTextColor(getContext().getResources().getColor(R.color.error_back));
            }
            else {
                if ("link".equals(style)) {
                    textView.setTextColor(getContext().getResources().getColor(R.color.link_color_text));

                    button.setTextColor(getContext().getResources().getColor(R.color.link_color_text));
                }
                else {
                    textView.setTextColor(getContext().getResources().getColor(R.color.form_text));

                    button.setTextColor(getContext().getResources().getColor(R.color.form_text));
                }
            }
        }


        boolean isLink = "link".equals(style);
        final String title = field.optString("title");
        final String dialogText = field.optString("text");

        final CheckBox checkbox = (CheckBox) view.findViewById(R.id.check);
        {
            String check = getValueAsString(key);
            if (check == null) {
                String defaultValue = field.optString("default", null);
                if (defaultValue != null) {
                    check = defaultValue;
                }
            }
            // Checked only for "1"; a missing value and missing default leave it unchecked.
            checkbox.setChecked(check != null && "1".equals(check));
        }
        {
            checkbox.setEnabled(field.optBoolean("enabled", true));
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Uses setValue, not changeCurrentValue, so value-change listeners are not
                    // told about checkbox changes.
                    setValue(key, isChecked ? "1" : "0");
                }
            });

            String textUrl = field.optString("link", "");
            if (textUrl.length() == 0) {
                textUrl = field.optString("text_url", "");
            }

            int mainFlags = button.getPaintFlags();
            if (isLink) {
                mainFlags |= Paint.UNDERLINE_TEXT_FLAG;
            }
            if (textUrl.length() > 0) {
                button.setPaintFlags(mainFlags);
                button.setText(Html.fromHtml(title));
                button.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);

                final String text_url = textUrl;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.getProgressHolder().showProgressBar();
                        context.getApi().get(text_url, null, new RalnoRelAPI.ResponseListener() {
                            @Override
                            public void onResponse(Response response) {
                                context.getProgressHolder().hideProgressBar();
                                if (response != null && response.body != null) {
                                    // The host activity must be Main for this cast to succeed.
                                    Main main = (Main) context.getActivity();
                                    DialogFactory.showWebViewMessage(main, getFontManager(), "", response.body, main.getTranslated(R.string.ok), new DialogFactory.Click() {
                                        @Override
                                        public void onClick() {
                                        }
                                    }, null, null);
                                }
                            }

                            @Override
                            public void onError(Response response) {
                                context.getProgressHolder().hideProgressBar();
                            }
                        });
                    }
                });
            }
            else if (dialogText.length() > 0) {
                button.setPaintFlags(mainFlags);
                button.setText(Html.fromHtml(title));
                button.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Main main = (Main) context.getActivity();
                        DialogFactory.showWebViewMessage(main, getFontManager(), "", dialogText, main.getTranslated(R.string.ok), new DialogFactory.Click() {
                            @Override
                            public void onClick() {
                            }
                        }, null, null);
                    }
                });
            }
            else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(Html.fromHtml(title));
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                button.setVisibility(View.GONE);
            }

        }

        view.setTag(key);
        view.setTag(R.string.TYPE_TAG, "checkbox");

        return view;
    }

    /**
     * Reuses the checkbox layout with the box hidden. "text" opens an HTML alert, a ".pdf" link
     * opens an external viewer, any other link is fetched and shown in a WebView dialog, and
     * without either the title is shown as HTML with clickable links.
     */
    protected View createLinkField(LayoutInflater inflator, final ViewGroup fieldsContainer, final String key, final JSONObject field, JSONObject values, View view, final FormContext formContext) throws Exception {
        if (view == null) {
            view = inflator.inflate(R.layout.register_checkbox, fieldsContainer, false);
            fieldsContainer.addView(view);
        }

        {
            setFieldView(key, view, field);

            view.findViewById(R.id.check).setVisibility(View.GONE);

            Button button = (Button) view.findViewById(R.id.button);
            TextView textView = (TextView) view.findViewById(R.id.text);

            final String title = field.optString("title");
            final String text = field.optString("text");
            final String text_url = field.optString("link", "");

            if (text.length() > 0) {
                button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                button.setText(Html.fromHtml(title));
                button.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        AlertDialog dialog = builder.create();
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        });
                        dialog.setMessage(Html.fromHtml(text));

                        dialog.show();
                    }
                });
            }
            else if (text_url.length() > 0) {
                button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                button.setText(Html.fromHtml(title));
                button.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                // The check ignores case, so ".PDF" links also go to the viewer.
                if (text_url.toLowerCase().endsWith(".pdf")) {
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // Wraps the link in a document-viewer URL and hands it to any
                                // activity that can view it; failures such as no matching activity
                                // are only printed.
                                intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" + text_url), "text/html");
                                getContext().startActivity(intent);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
                else {
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            formContext.getProgressHolder().showProgressBar();
                            formContext.getApi().get(text_url, null, new RalnoRelAPI.ResponseListener() {
                                @Override
                                public void onResponse(Response response) {
                                    formContext.getProgressHolder().hideProgressBar();

                                    if (response != null && response.body != null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                                        WebView webView = new WebView(getContext());
                                        webView.getSettings().setAllowContentAccess(true);
                                        webView.getSettings().setJavaScriptEnabled(true);

                                        webView.loadDataWithBaseURL(null, response.body, "text/html", "UTF-8", null);
                                        // Links clicked inside the dialog load in the same WebView
                                        // instead of an outside browser.
                                        webView.setWebViewClient(new WebViewClient() {
                                            @Override
                                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                view.loadUrl(url);
                                                return true;
                                            }
                                        });

                                        builder.setView(webView);

                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                                        builder.show();
                                    }
                                }

                                @Override
                                public void onError(Response response) {
                                    formContext.getProgressHolder().hideProgressBar();
                                }
                            });
                        }
                    });
                }

            }
            else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(Html.fromHtml(title));
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                button.setVisibility(View.GONE);
            }

        }

        return view;
    }

    /**
     * Services the host supplies to the form; onFieldCreated is called after each field view is
     * created or reused.
     */
    interface FormContext {
        void onFieldCreated(Form form, JSONObject object, View view, ViewGroup group);

        RalnoRelAPI.ResponseJsonListener getResponseListener();

        PicturesProvider getPictureProvider();

        RalnoRelAPI getApi();
        Activity getActivity();
        BaseFragment getFragment();
        ProgressHolder getProgressHolder();
    }

    /**
     * Combo item whose title is both the displayed text and the submitted value.
     */
    static class Item {
        public final String title;

        Item(String key) {
            this.title = key;
        }

        public String getValue() {
            return this.title;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Shows the title but submits the separate id.
     */
    static class ItemId extends Item {
        private final String id;

        ItemId(String key, String newId) {
            super(key);
            this.id = newId;
        }

        @Override
        public String getValue() {
            return id;
        }
    }

    /**
     * Image combo row; it declares its own title field, so toString returns that title (null for
     * the two-argument constructor), while getValue returns the id.
     */
    static class UrlItem extends Item implements ImageTextInterface {
        final String value;
        final String title;
        final String url;

        UrlItem(String newValue, String newUrl) {
            super(newValue);
            value = newValue;
            title = null;
            url = newUrl;
        }

        UrlItem(String newValue, String newTitle, String newUrl) {
            super(newValue);
            value = newValue;
            title = newTitle;
            url = newUrl;
        }

        @Override
        public String getImage() {
            return url;
        }

        @Override
        public String getText() {
            return title;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Per-key state: the current value, a weak link to its view, the JSON description, visibility
     * mark, selected index and optional validator.
     */
    class Field {

        /**
         * May be a String, an Integer (radio view id or select index), a MyDate, or null.
         */
        private Object value;
        private WeakReference<View> item;
        public JSONObject object;
        public int visibility;
        /**
         * Position in "values" of the selected select entry, -1 when none; set by the combo
         * observer before the value changes.
         */
        int index = -1;
        Validator validator;

        void setItem(View item) {
            this.item = new WeakReference<>(item);
        }

        /**
         * With the view gone the value is only stored, with no view update and no select side
         * effects.
         */
        void setValue(String key, Object value, Form form) {
            View view = this.item.get();
            if (view != null) {
                setValue(key, value, view, form);
            } else {
                this.value = value;
            }
        }

        /**
         * Stores the value before the "mutable" check, so immutable fields keep the new value but
         * their view is not touched. Only text, date, text_value and select types update the view;
         * others, such as password, only store.
         */
        void setValue(String key, Object value, View view, Form form) {
            Object oldValue = this.value;
            this.value = value;

            String type = object.optString("type");

            boolean mutable = object.optBoolean("mutable", true);
            if (!mutable) {
                return;
            }

            if ("text".equals(type)) {
                TextView text = (TextView) view; // TextView or EditText
                // Both JSON null and Java null clear the text, since JSONObject.NULL.equals(null)
                // is true.
                text.setText(JSONObject.NULL.equals(value) ? null : value.toString());
            } else if (Type.DATE.equals(type)) {
                if (view instanceof DateItem) {
                    DateItem dateItem = (DateItem) view;
                    if (value instanceof String) {
                        value = setDateValue(dateItem, key, (String) value);
                        this.value = value;
                    }
                    else {
                        dateItem.updateDate((DateItem.MyDate) value);
                    }
                }
            } else if (Type.TEXT_VALUE.equals(type)) {
                TextView valueText = (TextView) view.findViewById(R.id.value);
                valueText.setText((String) value);
            } else if (Type.SELECT.equals(type) || Type.SELECT_IMAGE.equals(type)) {
                // For selects, shows the chosen entry's "message" only when the value changed,
                // then applies that entry's set_values every time. Example: entry
                // {"id":"x","message":"Note","set_values":{"a":"1"}} shows "Note" once and sets
                // key "a" to "1".
                if (this.index != -1) {
                    JSONArray values = object.optJSONArray("values");
                    if (values != null && this.index < values.length()) {
                        JSONObject rv = values.optJSONObject(this.index);
                        if (rv != null) {


                            String message = rv.optString("message");
                            if (message != null && message.length() > 0) {
                                if (!Utils.equals(oldValue, this.value)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    AlertDialog dialog = builder.create();
                                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {

                                        }
                                    });
                                    dialog.setMessage(Html.fromHtml(message));
                                    dialog.show();
                                }
                            }

                            form.setValuesFromResponse(rv);
                        }
                    }
                }
            }
        }

        /**
         * A select that is showing reveals the keys listed in its chosen entry's
         * "additional_fields" by marking them ITEM_VISIBLE; other types do nothing.
         */
        void updateVisibility(Map<String, Field> fields) {
            String type = this.object.optString("type");
            if (Type.SELECT.equals(type) || Type.SELECT_IMAGE.equals(type)) {
                if (this.visibility == ITEM_STATIC || this.visibility == ITEM_VISIBLE) {
                    if (index != -1) {
                        JSONArray values = this.object.optJSONArray("values");
                        if (values != null && this.index < values.length()) {
                            JSONObject rv = values.optJSONObject(this.index);
                            if (rv != null) {
                                JSONArray additional_fields = rv.optJSONArray("additional_fields");
                                if (additional_fields != null) {
                                    for (int index = 0; index < additional_fields.length(); index++) {
                                        String field = additional_fields.optString(index);
                                        Field f = fields.get(field);
                                        if (f != null) {
                                            f.visibility = ITEM_VISIBLE;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the default action from any JSON value Action.init accepts.
     */
    public void setAction(Object actionObj) {
        defaultAction = new Action();
        defaultAction.init(actionObj);
    }

    public void setAction(String actionStr) {
        defaultAction = new Action();
        defaultAction.init(actionStr);
    }

    /**
     * Returns full URLs untouched and prefixes anything else with the server URL. Example:
     * "/api/check" becomes the server URL followed by "/api/check".
     */
    String getAction(String action) {
        if (URLUtil.isValidUrl(action)) {
            return action;
        }
        else {
            return api.getServerUrl() + action;
        }
    }

    /**
     * Sends the default action's params followed by every registered field found under the view,
     * through postUsingToken; setAction must have run first.
     */
    void post(RalnoRelAPI api, ViewGroup view, RalnoRelAPI.ResponseListener responseListener) {
        ArrayList<NameValuePair> values = new ArrayList<>();

        values = defaultAction.addParams(values);
        values = addFieldsParams(values, view);

        post(api, defaultAction.action, values, responseListener);
    }

    /**
     * Adds each "params" entry as a string pair; nested values are sent as their JSON text.
     */
    static void addJsonParams (JSONObject object, ArrayList<NameValuePair> values) {
        JSONObject jsonPrams = object.optJSONObject("params");
        if (jsonPrams != null) {
            Iterator<String> iterator = jsonPrams.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                values.add(new BasicNameValuePair(key, jsonPrams.optString(key)));
            }
        }
    }


    /**
     * Returns the first element whose "id" equals the given id, or null when none does.
     */
    static JSONObject getObject (JSONArray array, String id) {
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            String oid = object.optString("id");
            if (id.equals(oid)) {
                return object;
            }
        }

        return null;
    }

    /**
     * Resolves relative action paths against the server before posting with the token.
     */
    void post(RalnoRelAPI api, String action, ArrayList<NameValuePair> values, RalnoRelAPI.ResponseListener responseListener) {
        api.postUsingToken(getAction(action), values, responseListener);
    }

    Context getContext() {
        return context;
    }

    FontManager getFontManager() {
        return fontManager;
    }

    /**
     * Notifies the new listener at once with the current fields, so it starts from the current
     * state.
     */
    void addValueChangeListener(ValueChangeListener listener) {
        this.valueListeners.put(listener, null);

        if (listener != null) {
            listener.onChanged(fields);
        }
    }

    /**
     * Unknown keys return false and, unlike setValue, store nothing. Listeners are notified even
     * when nothing changed; the result tells whether Utils.equals found old and new values
     * unequal, e.g. "a" replaced by "a" returns false.
     */
    boolean changeCurrentValue(String key, Object value) {
        Field f = fields.get(key);
        if (f != null) {
            Object oldValue = f.value;
            f.setValue(key, value, this);

            for (ValueChangeListener listener : this.valueListeners.keySet()) {
                if (listener != null) {
                    listener.onChanged(fields);
                }
            }

            boolean isDifferent = !Utils.equals(oldValue, value);
            return isDifferent;
        }

        return false;
    }

    /**
     * Hides error views only for keys whose field view is inside the given container.
     */
    void hideErrors(ViewGroup fieldsContainer) {
        for (String key : fields.keySet()) {
            View field = fieldsContainer.findViewWithTag(key);
            if (field != null) {
                View errorView = fieldsContainer.findViewWithTag(key + errorPostFix);
                if (errorView != null) {
                    errorView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Prefers the field's own validator, then the form-level one set by start(), and otherwise
     * does nothing.
     */
    void validate(final String key) {
        Field f = fields.get(key);

        Validator v = null;
        if (f != null && f.validator != null) {
            v = f.validator;
        }
        else {
            v = validator;
        }

        if (v != null) {
            v.validate(key);
        }
    }

    /**
     * Joins the "errors" array with newlines, or keeps only its first entry when firstOnly is
     * true; a string "errors" replaces that. Example: ["Too short","Required"] gives "Too short"
     * with firstOnly, else "Too short\nRequired"; a missing entry gives "".
     */
    String getErrorString(JSONObject field, boolean firstOnly) {
        StringBuilder errorsBuilder = new StringBuilder();

        JSONArray errorsArray = field.optJSONArray("errors");
        if (errorsArray != null) {
            for (int index = 0; index < errorsArray.length(); index++) {
                if (index > 0) {
                    errorsBuilder.append("\n");
                }

                String s = errorsArray.optString(index);
                errorsBuilder.append(s);

                if (firstOnly) {
                    break;
                }
            }
        }

        Object o = field.opt("errors");
        if (o instanceof String) {
            String value = field.optString("errors", "");
            errorsBuilder = new StringBuilder(value);
        }

        return errorsBuilder.toString();
    }

    /**
     * A new error view loses its background and is added after the field. TEXT_TAG keeps the shown
     * text and COLOR_TAG the error colour, and the view is tagged key+"error" so the next build
     * reuses it.
     */
    protected View createErrorField(LayoutInflater inflator, final ViewGroup fieldsContainer, final String key, final JSONObject field, JSONObject values, View view) throws Exception {
        TextView textView = (TextView) view;
        if (textView == null) {
            textView = (TextView) inflator.inflate(R.layout.register_error, fieldsContainer, false);
            textView.setBackgroundDrawable(null);
            fieldsContainer.addView(textView);
        }

        String errors = getErrorString(field, true);
        if (errors.length() > 0) {
            textView.setText(errors);
            textView.setTag(R.string.TEXT_TAG, errors);
            textView.setVisibility(View.VISIBLE);
        }
        else {
            textView.setVisibility(View.GONE);
        }

        textView.setTag(R.string.COLOR_TAG, Integer.valueOf(getContext().getResources().getColor(R.color.error_back)));
        textView.setTag(key);

        return textView;
    }

    /**
     * Hidden and missing views are skipped, so fields hidden by updateVisibility are not
     * submitted. Types stored in TYPE_TAG are checked before the view class. Most branches also
     * push the read value into the Field through changeCurrentValue, which notifies value
     * listeners.
     */
    protected void collectParams(View view, String key, ArrayList<NameValuePair> values) {
        if (view == null) {
            return;
        }

        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        String paramKey = addPrefix(key);
        String type = (String) view.getTag(R.string.TYPE_TAG);

        if (type != null && Type.RADIO.equals(type)) {
            RadioGroup group = (RadioGroup) view.findViewById(R.id.radio);
            // Submits the checked button's VALUE_TAG id, or its text when it has none; nothing is
            // sent when no button is checked.
            if (group.getCheckedRadioButtonId() != -1) {
                int checkedId = group.getCheckedRadioButtonId();
                changeCurrentValue(key, checkedId);
                RadioButton checked = (RadioButton) group.getChildAt(group.indexOfChild(group.findViewById(checkedId)));
                if (checked != null) {
                    String value = (String) checked.getTag(R.string.VALUE_TAG);
                    if (value != null) {
                        values.add(new BasicNameValuePair(paramKey, value));
                    }
                    else {
                        values.add(new BasicNameValuePair(paramKey, (String) checked.getText()));
                    }
                }
            }
        }
        else if (type != null && "file".equals(type)) {
            // Only a picked file, held as a URI in URI_TAG, produces a parameter.
            Uri uri = (Uri) view.getTag(R.string.URI_TAG);
            if (uri != null) {
                values.add(new FileNameValuePair(paramKey, uri.toString()));
            }
        }
        else if (type != null && Type.CHECKBOX.equals(type)) {
            // Checkboxes always send a value: "1" when checked, "0" otherwise.
            if (((CheckBox) view.findViewById(R.id.check)).isChecked()) {
                values.add(new BasicNameValuePair(paramKey, "1"));
            }
            else {
                values.add(new BasicNameValuePair(paramKey, "0"));
            }
        }
        else if (view instanceof EditText) {
            String value = ((EditText) view).getText().toString();
            changeCurrentValue(key, value);
            values.add(new BasicNameValuePair(paramKey, value));
        }
        else if (view instanceof RadioGroup) {
            RadioGroup group = (RadioGroup) view;
            if (group.getCheckedRadioButtonId() != -1) {
                int checkedId = group.getCheckedRadioButtonId();
                changeCurrentValue(key, checkedId);
                RadioButton checked = (RadioButton) group.getChildAt(group.indexOfChild(group.findViewById(checkedId)));
                if (checked != null) {
                    String value = (String) checked.getTag(R.string.VALUE_TAG);
                    if (value != null) {
                        values.add(new BasicNameValuePair(paramKey, value));
                    }
                    else {
                        values.add(new BasicNameValuePair(paramKey, (String) checked.getText()));
                    }
                }
            }
        }
        else if (view instanceof Spinner) {
            // Items submit their value; any other selection is sent in its string form.
            Object selectedItem = ((Spinner) view).getSelectedItem();
            if (selectedItem instanceof Item) {
                values.add(new BasicNameValuePair(paramKey, ((Item) selectedItem).getValue()));
            }
            else {
                values.add(new BasicNameValuePair(paramKey, selectedItem.toString()));
            }
        }
        else if (view instanceof ComboBox) {
            Object selected = ((ComboBox) view).getFirstSelected();
            if (selected != null) {
                if (selected instanceof Item) {
                    Item item = (Item) selected;
                    changeCurrentValue(key, item.getValue());
                    values.add(new BasicNameValuePair(paramKey, item.getValue()));
                }
                else {
                    changeCurrentValue(key, selected.toString());
                    values.add(new BasicNameValuePair(paramKey, selected.toString()));
                }
            }
        }
        else if (view instanceof DateItem) {
            // A date becomes three parameters named by the picker's year, month and day field
            // names, each prefixed; without a selection all three are sent empty.
            DateItem dateItem = (DateItem) view;
            DateItem.MyDate selected = dateItem.getSelected();
            changeCurrentValue(key, selected);

            String yearKey = addPrefix(dateItem.yearFieldName);
            String monthKey = addPrefix(dateItem.monthFieldName);
            String dayKey = addPrefix(dateItem.dayFieldName);
            if (selected != null) {
                values.add(new BasicNameValuePair(yearKey, "" + selected.year));
                values.add(new BasicNameValuePair(monthKey, "" + selected.getMonth()));
                values.add(new BasicNameValuePair(dayKey, "" + selected.day));
            }
            else {
                values.add(new BasicNameValuePair(yearKey, ""));
                values.add(new BasicNameValuePair(monthKey, ""));
                values.add(new BasicNameValuePair(dayKey, ""));
            }
        }
    }

    /**
     * Walks a snapshot of fieldKeys. HashSet order is unspecified, so parameter order does not
     * follow the on-screen order.
     */
    protected ArrayList<NameValuePair> addFieldsParams(ArrayList<NameValuePair> values, View view) {
        for (String key : fieldKeys.toArray(new String[0])) {
            collectParams(view.findViewWithTag(key), key, values);
        }
        return values;
    }

    protected ArrayList<NameValuePair> collectParams(View view) {
        return addFieldsParams(new ArrayList<>(), view);
    }

    /**
     * Collects only the listed keys, in list order; missing entries are skipped.
     */
    protected ArrayList<NameValuePair> collectParams(View view, JSONArray keys) {
        ArrayList<NameValuePair> values = new ArrayList<>();
        for (int index = 0; index < keys.length(); index++) {
            String key = keys.optString(index, null);
            if (key != null) {
                collectParams(view.findViewWithTag(key), key, values);
            }
        }
        return values;
    }

    public void updateFromValues() {
    }
}
