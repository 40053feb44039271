/*
 * Checks how the app's API layer encodes requests and maps HTTP statuses to error codes by sending
 * real calls to a local HttpServer. serve starts a fresh server for each scenario. That server
 * answers every request with a fixed status and body and queues a Seen record of what arrived.
 * send builds a Request and passes it to call, which blocks until one of the two listener methods
 * fires. The encoding test polls one record after each send, so sends and records stay paired in
 * order.
 */
package com.ralnorel.bet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RalnoRelAPI's transport: body encodings, status to error codes. */
@RunWith(RobolectricTestRunner.class)
public class RalnoRelApiTest {

    /** One exchange seen by the test's own HTTP server: what the app sent. */
    static final class Seen {
        String method;
        String query;
        String contentType;
        String userAgent;
        /**
         * Raw bytes exactly as read from the request, including any binary file data in a
         * multipart body.
         */
        byte[] body;

        /**
         * ISO-8859-1 maps each byte to one char, so binary PNG bytes survive as text for the regex
         * match in the multipart check.
         */
        String text() {
            return new String(body, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Replaced by each serve call, and stopped after each test by stop().
     */
    private HttpServer server;
    /**
     * A concurrent queue, because the server's handler thread adds records while the test thread
     * polls them.
     */
    private final ConcurrentLinkedQueue<Seen> seen = new ConcurrentLinkedQueue<>();

    /** Answers every request with this status and body, recording what came in. */
    private String serve(int status, String body) throws Exception {
        // Stops the previous scenario's server so only the new status and body answer from now on.
        if (server != null) {
            server.stop(0);
        }
        // Dropping older records makes the next poll return a request sent to this server.
        seen.clear();
        // Port 0 lets the system pick a free port, which the returned URL reads back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Seen s = new Seen();
            s.method = exchange.getRequestMethod();
            s.query = exchange.getRequestURI().getRawQuery();
            s.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            s.userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            // The body is read in full so that multipart and JSON payloads can be compared byte
            // for byte.
            s.body = exchange.getRequestBody().readAllBytes();
            seen.add(s);
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 means no response body, while 0 would mean chunked encoding, so an
            // empty body string sends a bodiless reply.
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        // The context on "/" matches any path, so the path in this URL is only what the app will
        // request.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/x.json";
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs one call of the app's API and waits for its listener; errorMessage "onError" tells that onError ran. */
    static Response call(Consumer<RalnoRelAPI.ResponseListener> request) {
        // Filled from the callback thread, and waitUntil polls it until either listener method has
        // stored a Response.
        AtomicReference<Response> got = new AtomicReference<>();
        request.accept(new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                got.set(response);
            }

            @Override
            public void onError(Response error) {
                // Overwriting the message marks the result as coming from onError, e.g. the 201
                // reply carries error 1 and "onError".
                error.errorMessage = "onError";
                got.set(error);
            }
        });
        AppRun.waitUntil("the reply", () -> got.get() != null);
        return got.get();
    }

    /** The same for a login call. */
    static Response login(Consumer<RalnoRelAPI.LoginResponseListener> request) {
        // Adapts the login listener so call can wait on it, and onLoginError goes through onError
        // and so also gets the marker.
        return call(listener -> request.accept(new RalnoRelAPI.LoginResponseListener() {
            @Override
            public void onLoginResponse(Response response) {
                listener.onResponse(response);
            }

            @Override
            public void onLoginError(Response error) {
                listener.onError(error);
            }
        }));
    }

    static Response send(Main main, String url, RequestType type, String data, NameValuePair... params) {
        Request q = new Request();
        q.url = url;
        q.type = type;
        q.data = data;
        // No params gives an empty list, as in the status test's sends.
        q.params = new ArrayList<>(Arrays.asList(params));
        return call(listener -> main.getApi().startRequest(q, listener));
    }

    /** GET params go form-encoded in the query; POST params in a form body, JSON data as JSON, with a file as multipart. */
    @Test
    public void requestBodiesAreEncodedByKind() throws Exception {
        Main main = AppRun.start(false);
        String url = serve(200, "{}");
        send(main, url, RequestType.GET, null, new BasicNameValuePair("a", "x y"), new BasicNameValuePair("b", "ä&="));
        Seen get = seen.poll();
        assertEquals("GET", get.method);
        // The query uses + for a space, while the POST form body below uses %20. The "ä" becomes
        // its UTF-8 bytes C3 A4, and & and = are escaped so they cannot split the pair.
        assertEquals("a=x+y&b=%C3%A4%26%3D", get.query);
        // The message argument shows the actual header if the prefix check fails.
        assertTrue(get.userAgent, get.userAgent.startsWith("RalnoRelApp android "));

        send(main, url, RequestType.POST, null, new BasicNameValuePair("a", "x y"), new BasicNameValuePair("b", "1"));
        Seen form = seen.poll();
        assertEquals("application/x-www-form-urlencoded", form.contentType);
        assertEquals("a=x%20y&b=1", form.text());

        // With data set, the body is that JSON verbatim and the params are left out.
        send(main, url, RequestType.POST, "{\"stake\":2}", new BasicNameValuePair("ignored", "1"));
        Seen json = seen.poll();
        assertEquals("application/json", json.contentType);
        assertEquals("{\"stake\":2}", json.text());

        // A real PNG in the cache directory gives the file parameter a readable file URI.
        File picture = new File(main.getCacheDir(), "id.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // FileNameValuePair turns this POST into multipart, with the plain param as its own part.
        send(main, url, RequestType.POST, null, new BasicNameValuePair("note", "hi"),
                new FileNameValuePair("photo", Uri.fromFile(picture).toString()));
        Seen multipart = seen.poll();
        // The boundary is a fixed string, so the whole framing can be spelled out.
        String boundary = "-------------4568923759183265";
        assertEquals("multipart/form-data; boundary=" + boundary, multipart.contentType);
        String body = multipart.text();
        // The plain param comes first, as a form-data part without a filename.
        assertTrue(body, body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n--" + boundary + "\r\n"));
        // The file part is labelled image/jpeg with a filename of the param name, digits, then the
        // param name again. The body ends with the boundary followed by "--".
        assertTrue(body, body.matches("(?s).*Content-Disposition: form-data; name=\"photo\"; filename=\"photo\\d+photo\\.jpeg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n.+\r\n--" + boundary + "--\r\n"));
    }

    /** Only 200 is success; any other status is error 1 without an earlier reply's body; no answer is error 3; a login needing registration is 2. */
    @Test
    public void statusesMapToErrorCodes() throws Exception {
        Main main = AppRun.start(false);
        // Only a 200 reply reaches onResponse, with error 0 and the JSON parsed into object.
        String url = serve(200, "{\"balance\":\"5.00\"}");
        Response ok = send(main, url, RequestType.GET, null);
        assertEquals(0, ok.error);
        assertNull(ok.errorMessage);
        assertEquals("5.00", ok.object.getString("balance"));

        // 201 is still a success status in HTTP, yet here it comes back through onError with error
        // 1.
        url = serve(201, "{\"created\":true}");
        Response created = send(main, url, RequestType.GET, null);
        assertEquals("onError", created.errorMessage);
        assertEquals(1, created.error);

        // A successful reply just before the 500 checks that the failure does not carry over the
        // earlier body.
        send(main, serve(200, "{\"balance\":\"5.00\"}"), RequestType.GET, null);
        url = serve(500, "server trouble");
        Response failed = send(main, url, RequestType.GET, null);
        assertEquals(1, failed.error);
        assertNull(failed.object);
        assertFalse(String.valueOf(failed.body), String.valueOf(failed.body).contains("balance"));

        // With the server stopped nothing answers at all, which maps to 3 rather than 1.
        server.stop(0);
        Response none = send(main, url, RequestType.GET, null);
        assertEquals("onError", none.errorMessage);
        assertEquals(3, none.error);

        // This call uses the app's own configured endpoint, not the serve URL. The reply carries a
        // registration object and arrives as error 2 with that object kept.
        Response social = login(listener -> main.getApi().loginFacebook("fb-token-2", "999000111", listener));
        assertEquals(2, social.error);
        assertTrue(social.object.has("registration"));
    }
}
