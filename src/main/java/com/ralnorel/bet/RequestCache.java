/*
 * Caches responses per request in a map guarded by its own lock. get returns any stored response,
 * while getNew returns it only if its time is within one minute of now.
 */
package com.ralnorel.bet;

import java.util.HashMap;

public class RequestCache {

    final HashMap<Request, Response> cache;
    final long upateInterval = 1*60*1000;

    public RequestCache() {
        cache = new HashMap<Request, Response>();
    }

    void put(Request request, Response response) {
        synchronized (cache) {
            cache.put(request, response);
        }
    }

    void Clear() {
        synchronized (cache) {
            cache.clear();
        }
    }

    Response get(Request request) {
        synchronized (cache) {
            return cache.get(request);
        }
    }

    Response getNew(Request request) {
        long time = System.currentTimeMillis();
        synchronized (cache) {
            Response response = cache.get(request);
            // Uses the absolute difference, so a response stamped up to a minute in the future
            // also counts as fresh. For example, a response stored 30000 ms ago is returned, and
            // one stored 90000 ms ago gives null.
            if(response != null && Math.abs(response.time - time) < upateInterval) {
                return response;
            }
            return null;
        }
    }
}
