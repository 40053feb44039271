/*
 * Holds the outcome of one request: its timing, raw body, parsed JSON object or array, and an
 * error code with its message.
 */
package com.ralnorel.bet;

import org.json.JSONArray;
import org.json.JSONObject;

public class Response {
    static final int ERROR_NONE = 0;
    static final int ERROR_CONNECTION = 1;
    static final int ERROR_REDIRECTED = 2;
    static final int ERROR_WRONG_FORMAT = 3;
    static final int  ERROR_BAD_STATUS = 4;

    public long start_time; // start time of response while send a request
    /**
     * The time read by RequestCache.getNew, which compares it with System.currentTimeMillis to
     * decide freshness.
     */
    public long time;
    public String body;
    public JSONObject object;
    public JSONArray arrray;
    public int error;
    public String errorMessage;

    /**
     * hasError and okay are exact opposites, both based on ERROR_NONE.
     */
    boolean hasError() {
        return error != ERROR_NONE;
    }

    boolean okay() {
        return error == ERROR_NONE;
    }


}
