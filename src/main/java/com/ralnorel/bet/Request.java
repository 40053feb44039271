/*
 * Describes one HTTP request: its URL, body data, form parameters, headers, method and expected
 * reply kind. Equality and hashing use only url, params and type, so requests that differ only in
 * data, header or expects count as equal, for example as RequestCache keys.
 */
package com.ralnorel.bet;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class Request {

    @Override
    public int hashCode() {
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (params != null ? params.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Request)) return false;

        Request request = (Request) o;

        if (params != null ? !params.equals(request.params) : request.params != null)
            return false;
        // The enum is compared by identity, which is why type needs no null-safe equals.
        if (type != request.type) return false;
        if (url != null ? !url.equals(request.url) : request.url != null) return false;

        return true;
    }

    static final int TEXT = 0;
    static final int JSON = 1;

    public int expects;
    public String url;
    public String data;
    RequestType type;
    public ArrayList<NameValuePair> params;
    public ArrayList<Header> header;

    /**
     * New requests default to POST with a text reply expected.
     */
    public Request() {
        expects = TEXT;
        type = RequestType.POST;
    }

    /**
     * Creates the list on first use. Keys are appended, not replaced, so adding the same key twice
     * sends it twice.
     */
    public void addParam(String key, String value) {
        if(params == null) {
            params = new ArrayList<NameValuePair>();
        }
        params.add(new BasicNameValuePair(key, value));
    }
}
