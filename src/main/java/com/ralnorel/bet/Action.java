/*
 * Wraps a server-described action, given either as a JSON object or as a plain string, into a
 * target string, a request type code and extra name/value parameters. The create methods build an
 * Action and hand the input to init, which fills every field. Callers then merge the parameters
 * into their own request list with addParams and resolve the target through a Form with getAction,
 * which falls back to a default when no target was given.
 */
package com.ralnorel.bet;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Action {

    static final int ActionType_POST = 0;
    static final int ActionType_GET = 1;
    static final int ActionType_WEBVIEW = 2;
    static final int ActionType_JUMIO = 3;
    static final int ActionType_GALLAZA = 4;
    JSONArray fields;
    String action;
    public ArrayList<NameValuePair> params;
    int type;
    JSONObject paramsObject;

    /**
     * Never returns null: a missing key makes opt return null, and init then leaves action null.
     */
    public static Action create(JSONObject jsonObject, String name) {
        Action action = new Action();
        action.init(jsonObject.opt(name));
        return action;
    }

    public static Action create(JSONObject jsonObject) {
        return create(jsonObject, "action");
    }

    /**
     * Unlike create, this yields null for null input instead of an empty Action.
     */
    public static Action createFrom(Object object) {
        if (object != null) {
            Action action = new Action();
            action.init(object);
            return action;
        }
        return null;
    }

    /**
     * Resets type, fields, action and params first so a reused Action does not keep values from a previous
     * call. Any input that is neither a JSONObject nor a String throws ClassCastException; null
     * leaves action null.
     */
    public void init(Object object) {
        this.type = ActionType_POST;
        this.fields = null;
        this.action = null;
        this.params = null;
        this.paramsObject = null;
        if (object instanceof JSONObject) {
            JSONObject jsonObject = ((JSONObject) object);
            this.fields = jsonObject.optJSONArray("fields");
            // optString yields an empty string when the key is absent, and getAction treats that
            // like null.
            this.action = jsonObject.optString("action");
            JSONObject params = jsonObject.optJSONObject("params");
            if (params != null) {
                this.params = getParams(params);
            }
            this.paramsObject = params;
            // A missing or unrecognised type keeps the ActionType_POST default set above.
            String type = jsonObject.optString("type");
            if ("get".equals(type)) {
                this.type = ActionType_GET;
            } else if ("webview".equals(type)) {
                this.type = ActionType_WEBVIEW;
            } else if ("jumio".equals(type)) {
                this.type = ActionType_JUMIO;
            } else if ("gallaza".equals(type)) {
                this.type = ActionType_GALLAZA;
            }
        } else {
            this.action = (String) object;
        }
    }

    String getEncoded(ArrayList<NameValuePair> data) {
        return RalnoRelAPI.postParams(data);
    }

    /**
     * Appends this action's params to the caller's list, changing that list. A new list is made
     * only when the caller passed null, and null comes back when both are null.
     */
    ArrayList<NameValuePair> addParams(ArrayList<NameValuePair> params) {
        if (this.params != null) {
            if (params == null) {
                params = new ArrayList<NameValuePair>();
            }
            params.addAll(this.params);
        }
        return params;
    }

    ArrayList<NameValuePair> getParams(JSONObject json) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        Iterator<String> i = json.keys();
        while (i.hasNext()) {
            String key = i.next();
            // Each value is turned into text, so the number 5 becomes "5" and a nested object
            // becomes its JSON text.
            String value = json.opt(key).toString();
            params.add(new BasicNameValuePair(key, value));
        }
        return params;
    }

    String getAction(String def, Form form) {
        // An empty or absent target falls back to def, so action "" with def "login" resolves
        // "login" through the form.
        if (this.action != null && this.action.length() > 0) {
            return form.getAction(this.action);
        }
        return form.getAction(def);
    }
}
