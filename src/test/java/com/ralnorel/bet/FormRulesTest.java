/*
 * Exercises Form through the same steps Register uses: build feeds a registration JSON to start,
 * to createField for each entry and then to end. The tests then read what the views show, what
 * collectParams returns and which error labels are visible. The helpers find views by tag: a
 * field's view carries its id, and its error label carries the id plus "error". Validators run
 * when typeAndLeave calls a field's focus listener, and a local HttpServer answers the remote one.
 * A last test feeds an empty permission result through PermissionUtil's listener.
 */
package com.ralnorel.bet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnorel.bet.tasks.PermissionUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Form's field types (what each shows and submits) and its validators (length, equals, remote, form-level). */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {

    /** Builds the fields as Register does: start, one createField per field, end. */
    static Form build(Main main, ViewGroup container, JSONObject registration) throws Exception {
        Form form = new Form(main, main.getFontManager(), main.getApi());
        // Only getApi and getActivity return objects; the response listener, picture provider,
        // fragment and progress holder are all null.
        Form.FormContext context = new Form.FormContext() {
            public void onFieldCreated(Form f, JSONObject object, View view, ViewGroup group) {
            }

            public RalnoRelAPI.ResponseJsonListener getResponseListener() {
                return null;
            }

            public PicturesProvider getPictureProvider() {
                return null;
            }

            public RalnoRelAPI getApi() {
                return main.getApi();
            }

            public Activity getActivity() {
                return main;
            }

            public BaseFragment getFragment() {
                return null;
            }

            public ProgressHolder getProgressHolder() {
                return null;
            }
        };
        // optString yields an empty string when the JSON has no prefix, as in the validator test.
        form.prefix = registration.optString("prefix");
        // start gets the whole registration before any field is created, and end runs after the
        // last one.
        form.start(registration);
        JSONArray fields = registration.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            // The container is both the inflation parent and the group passed last; the id read
            // here is the tag the tests later use to find the view.
            form.createField(LayoutInflater.from(main), container, field.getString("id"), field, null, context, container);
        }
        form.end(container);
        return form;
    }

    /**
     * A TreeMap sorts by name so the whole map can be compared as one string; a repeated name
     * would keep only its last value.
     */
    static Map<String, String> params(List<NameValuePair> pairs) {
        Map<String, String> map = new TreeMap<>();
        for (NameValuePair p : pairs) {
            map.put(p.getName(), p.getValue());
        }
        return map;
    }

    /**
     * Returns the visible error text trimmed, or an empty string when the label is hidden, so an
     * empty result means no error is shown.
     */
    static String error(ViewGroup container, String key) {
        TextView view = container.findViewWithTag(key + "error");
        return view.getVisibility() == View.VISIBLE ? view.getText().toString().trim() : "";
    }

    /** Types the text and leaves the field, as the user does. */
    static void typeAndLeave(ViewGroup container, String key, String text) {
        EditText edit = container.findViewWithTag(key);
        edit.setText(text);
        // Calling the focus listener with false runs what losing focus runs, and that is where the
        // validators fire.
        edit.getOnFocusChangeListener().onFocusChange(edit, false);
    }

    /** Each type shows its default and submits under prefix[id]: a date as three keys, a select its id, a checkbox 1/0; hidden fields are not sent. */
    @Test
    public void fieldTypesShowAndSubmitTheirValues() throws Exception {
        Main main = AppRun.start(false);
        LinearLayout container = new LinearLayout(main);
        // org.json accepts this lenient syntax with unquoted keys and single quotes; stake is
        // marked invisible but belongs to the uk option through additional_fields, while secret
        // has no such link.
        JSONObject registration = new JSONObject("{prefix:'p',fields:["
                + "{id:'name',type:'text',title:'Name',default:'Rita'},"
                + "{id:'email',type:'text',title:'E-mail',errors:['Enter a valid e-mail address']},"
                + "{id:'pw',type:'password',title:'Password'},"
                + "{id:'dob',type:'date',title:'Born',default:'2001-03-15',fields:[{id:'birth_year',values:[1920,2005]},{id:'birth_month'},{id:'birth_day'}]},"
                + "{id:'format',type:'select',title:'Odds',default_value:'uk',values:[{id:'eu',title:'Decimal'},{id:'uk',title:'Fractional',additional_fields:['stake']}]},"
                + "{id:'stake',type:'text',title:'Stake',visible:false,default:'5'},"
                + "{id:'secret',type:'text',title:'Hidden',visible:false,default:'x'},"
                + "{id:'terms',type:'checkbox',title:'I accept',default:'1'},"
                + "{id:'gender',type:'radio',title:'Gender',values:[{id:'m',title:'Male'},{id:'f',title:'Female'}]}]}");
        Form form = build(main, container, registration);
        assertEquals("Rita", ((EditText) container.findViewWithTag("name")).getText().toString());
        // The message from the field's errors list shows as soon as the field is built, before any
        // input.
        assertEquals("Enter a valid e-mail address", error(container, "email"));
        // The date default 2001-03-15 is displayed with slashes.
        assertEquals("2001/03/15", ((TextView) container.findViewWithTag("dob").findViewById(R.id.text)).getText().toString());
        assertEquals("Fractional", ((ComboBox) container.findViewWithTag("format")).getFirstSelected().toString());
        // stake shows because the selected uk option lists it in additional_fields, while secret
        // stays GONE.
        assertEquals(View.VISIBLE, container.findViewWithTag("stake").getVisibility());
        assertEquals(View.GONE, container.findViewWithTag("secret").getVisibility());
        ((EditText) container.findViewWithTag("pw")).setText("secret1");
        ((RadioButton) container.findViewWithTag("gender").findViewById(R.id.second)).setChecked(true);

        // The date goes out as birth_year, birth_month and birth_day, with month 3 unpadded; the
        // empty email is still sent, secret is not, and the second radio gives f.
        Map<String, String> sent = params(form.collectParams(container));
        assertEquals("{p[birth_day]=15, p[birth_month]=3, p[birth_year]=2001, p[email]=, p[format]=uk, p[gender]=f, p[name]=Rita, "
                + "p[pw]=secret1, p[stake]=5, p[terms]=1}", sent.toString());

        ((ComboBox) container.findViewWithTag("format")).forceSellection(0);
        // Clicking the ticked box unticks it, so terms is then sent as 0.
        container.findViewWithTag("terms").findViewById(R.id.check).performClick();
        sent = params(form.collectParams(container));
        assertEquals("eu", sent.get("p[format]"));
        assertEquals("0", sent.get("p[terms]"));
        // Selecting eu at index 0 takes stake out of the collected params.
        assertFalse(sent.toString(), sent.containsKey("p[stake]"));
    }

    /** Leaving a field runs its validator: length, equals, the form-level one, and the remote check whose reply is the error or values to set. */
    @Test
    public void validatorsShowTheirErrors() throws Exception {
        Main main = AppRun.start(false);
        List<String> queries = new ArrayList<>();
        // Port 0 lets the system pick a free port, which getAddress reports when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            queries.add(query);
            // the check's own rule: names of at least 3 letters are free, and the city comes with them
            String name = query.substring(query.lastIndexOf('=') + 1);
            // The name is what follows the last '=', so "ab" gets the plain-text reply "ab is
            // taken", while "rita" gets JSON that sets city.
            byte[] reply = (name.length() < 3 ? name + " is taken" : "{\"set_values\":{\"city\":\"Vilnius\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String check = "http://127.0.0.1:" + server.getAddress().getPort() + "/check_nick.json";
            LinearLayout container = new LinearLayout(main);
            // The form-level length rule of 2 covers city, which has no validation of its own.
            Form form = build(main, container, new JSONObject("{validation:{type:'length',length:2,error:'Too short'},fields:["
                    + "{id:'pw',type:'password',title:'Password',validation:{type:'length',length:6,error:'At least 6 characters'}},"
                    + "{id:'pw2',type:'password',title:'Repeat',validation:{type:'equals',field:'pw',error:'The passwords differ'}},"
                    + "{id:'nick',type:'text',title:'Nick',validation:{type:'remote',action:{action:'" + check + "',type:'get',params:{form:'reg'}}}},"
                    + "{id:'city',type:'text',title:'City'}]}"));
            // abc has 3 characters, under the 6 required.
            typeAndLeave(container, "pw", "abc");
            assertEquals("At least 6 characters", error(container, "pw"));
            typeAndLeave(container, "pw", "abcdef");
            assertEquals("", error(container, "pw"));
            // equals compares against pw's current value abcdef, so abcdeg fails.
            typeAndLeave(container, "pw2", "abcdeg");
            assertEquals("The passwords differ", error(container, "pw2"));
            typeAndLeave(container, "pw2", "abcdef");
            assertEquals("", error(container, "pw2"));
            typeAndLeave(container, "city", "K");
            assertEquals("Too short", error(container, "city"));

            typeAndLeave(container, "nick", "ab");
            // The remote check answers asynchronously, so the test polls until the error label
            // fills.
            AppRun.waitUntil("the remote check's error", () -> error(container, "nick").length() > 0);
            assertEquals("ab is taken", error(container, "nick"));
            typeAndLeave(container, "nick", "rita");
            AppRun.waitUntil("the remote check's values", () -> error(container, "nick").isEmpty());
            // set_values in the reply writes Vilnius into the city field.
            assertEquals("Vilnius", ((EditText) container.findViewWithTag("city")).getText().toString());
            // Each leave sends one GET carrying the action's params first and then the field as
            // nick=value.
            assertEquals("[form=reg&nick=ab, form=reg&nick=rita]", queries.toString());
            assertTrue(form.collectParams(container).toString().contains("nick=rita"));
        } finally {
            // Stopping with a delay of 0 inside finally frees the port even when an assertion
            // fails.
            server.stop(0);
        }
    }

    /** A camera request for a page that the system cancels, with empty results, grants nothing. */
    @Test
    public void cancelledPermissionRequestGrantsNothing() throws Exception {
        Main main = AppRun.start(false);
        List<String> heard = new ArrayList<>();
        PermissionUtil.Listener listener = new PermissionUtil.Listener() {
            public void onAllPermissionGranted(String[] permissions) {
                heard.add("all granted");
            }

            public void onPermissionGranted(String[] permissions) {
                heard.add(permissions.length + " granted");
            }

            public void onPermissionDeneid(String[] permissions) {
                heard.add(permissions.length + " denied");
            }
        };
        // The request goes through Main, which receives the result below.
        PermissionUtil.requestPermissions(main, new String[]{Manifest.permission.CAMERA}, listener);
        // Code 1 with empty permission and result arrays is what a cancelled request delivers, so
        // the listener hears zero granted and zero denied and never all granted.
        main.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(Arrays.asList("0 granted", "0 denied"), heard);
    }
}
