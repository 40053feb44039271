/*
 * Shows a deposit confirmation form built from a JSON string passed in the fragment arguments
 * under "json". The form shows the amount, the payment-method image and one text input per
 * object-valued entry of "fields". The deposit button copies the input texts into the "params"
 * object. When "internal" is true it posts them to "request_url" and acts on the server's reply;
 * otherwise it hands the URL and params straight to the host's web view through Listener. Tablet
 * and phone layouts differ in their header controls and in where the amount text lives.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DepositInside extends AccountFragment {

    private Listener listener;

    /**
     * Runs at attach time; the host must implement Listener, or a ClassCastException is thrown
     * here and every listener call later depends on this field.
     */
    @Override
    public void myAttach(Activity context) {
        super.myAttach(context);
        try {
            listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AccountLoginListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.deposit_inside, container, false);

        addCloseKeyboardFeature(v);

        // Tablet layout is a dialog with two close buttons and a height listener; phone layout
        // instead gets a blurred avatar and a breadcrumb path.
        if (Constants.TABLET) {
            v.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onCloseDepositInsideDialog();
                }
            });
            v.findViewById(R.id.closeButtonBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onCloseDepositInsideDialog();
                }
            });
            addDialogHeightListener(v);
        } else {
            View cachedAvatar = v.findViewById(R.id.blurredAvatar);
            // The avatar view may be absent from the layout, and the API may have no avatar URL;
            // either case leaves the image unset.
            if (cachedAvatar != null) {
                String avatarUrl = getApi().getAvatarUrl();
                if (avatarUrl != null) {
                    ((URLBlureImage) cachedAvatar).setImageFromUrl(avatarUrl);
                }
            }

            PathItem pathItem = (PathItem) v.findViewById(R.id.path);
            // The "account" breadcrumb entry gets a goto link; the deposit entry after it has text
            // and an icon but no link.
            View deposit = pathItem.addTextItem(R.string.account);
            pathItem.addGoto(deposit, this);
            pathItem.addTextIconTextItem(getActivity().getResources().getText(R.string.deposit).toString(), R.string.icon_deposit);
            addLinesToPath(pathItem);
        }

        final Bundle bundle = getArguments();
        // Precondition: the arguments must carry the JSON under "json"; this line sits outside the
        // try below.
        JSONTokener data = new JSONTokener(bundle.getString("json"));
        try {
            JSONObject json = new JSONObject(data);

            View amount = v.findViewById(R.id.amount);
            // The amount and method views are tagged with the read-only field background colour
            // under COLOR_TAG.
            amount.setTag(R.string.COLOR_TAG, getContext().getResources().getColor(R.color.form_field_readonly_back));

            // On tablet the amount view is itself the TextView; on phone it is a wrapper whose
            // child R.id.text holds the value.
            if (Constants.TABLET) {
                ((TextView) amount).setText(
                    json.optJSONObject("amount").getString("value")
                );
            } else {
                ((TextView) amount.findViewById(R.id.text)).setText(
                    json.optJSONObject("amount").getString("value")
                );
            }

            View method = v.findViewById(R.id.payment_method);
            method.setTag(R.string.COLOR_TAG, getContext().getResources().getColor(R.color.form_field_readonly_back));
            URLImage methodImage = (URLImage) method.findViewById(R.id.image);

            methodImage.setImageFromUrl(getApi().getImagePath(
                json.optJSONObject("payment_method").getString("value")
            ));

            JSONObject fields = json.optJSONObject("fields");
            final String url = json.optString("request_url");

            ViewGroup fieldsContainer = v.findViewById(R.id.fields);

            // Key order table handed to Form.FieldsComparator for sorting the field keys, with
            // "net_account" mapped to 0 and "secure_id" to 1.
            final Map<String, Integer> orderPrefix = new HashMap<String, Integer>() {{
                put("net_account", 0);
                put("secure_id", 1);
            }};

            List<String> sortedKeys = new ArrayList<>();

            // Only keys whose value is a JSON object become inputs; a missing "fields" gives an
            // empty form.
            if (fields != null) {
                Iterator<String> it = fields.keys();
                while (it.hasNext()) {
                    String key = it.next();

                    if (fields.optJSONObject(key) == null) {
                        continue;
                    }

                    sortedKeys.add(key);
                }
            }

            Collections.sort(sortedKeys, new Form.FieldsComparator(orderPrefix));

            final ArrayList<EditText> inputs = new ArrayList<>();

            if (fields != null) {
                for (String key: sortedKeys) {
                    JSONObject field = fields.optJSONObject(key);
                    if (field == null) {
                        continue;
                    }

                    EditText input = (EditText) inflater.inflate(R.layout.register_text, fieldsContainer, false);
                    input.setHint(field.getString("title"));
                    // The field key is kept as the tag so the click handler can write each input's
                    // text back under the same key.
                    input.setTag(key);
                    if (Constants.TABLET) {
                        input.setBackgroundDrawable(null);
                    }

                    fieldsContainer.addView(input);
                    inputs.add(input);
                }
            }

            // The same params object is reused on every click, so each press overwrites the field
            // keys with the current texts rather than adding to them.
            final JSONObject params = json.has("params") ? json.optJSONObject("params") : new JSONObject();
            // Defaults to false, so a reply without "internal" opens the web view directly.
            final boolean internal = json.optBoolean("internal", false);

            Button deposit = (Button) v.findViewById(R.id.depositButton);
            deposit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A failure while copying one input is only logged, and the request still
                        // goes out with whatever keys were written.
                        for (EditText it: inputs) {
                            params.put((String) it.getTag(), it.getText().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (internal) {
                        showProgressBar();
                        // Handles the POST reply: the progress bar is hidden on success and on
                        // error alike.
                        RalnoRelAPI.ResponseListener responseListener = new RalnoRelAPI.ResponseListener() {
                            @Override
                            public void onResponse(final Response response) {
                                hideProgressBar();
                                JSONObject object = response.object;

                                if (object != null) {
                                    try {
                                        showErrorOrMessage(response.object);

                                        // A "success" status opens a new deposit; any other reply
                                        // redirects to the web view only when it carries its own
                                        // "request_url", which it uses along with its own params
                                        // in place of the original URL and params.
                                        if ("success".equals(object.optString("status"))) {
                                            listener.onOpenNewDeposit();
                                        } else {
                                            if (object.has("request_url")) {
                                                String url = object.optString("request_url");
                                                JSONObject params = object.optJSONObject("params");

                                                getTracking().onDeposit();
                                                listener.onDepositInsideWebView(url, params);
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onError(Response response) {
                                hideProgressBar();
                            }
                        };


                        // The listener is wrapped in a ResponseFragmentCheckListener tied to this
                        // fragment before the params are posted.
                        getApi().post(url, getApi().createParams(params), new RalnoRelAPI.ResponseFragmentCheckListener(DepositInside.this, responseListener));
                    } else {
                        getTracking().onDeposit();
                        listener.onDepositInsideWebView(url, params);
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    /**
     * Implemented by the hosting activity: opening a new deposit, continuing in a web view, and
     * closing the tablet dialog.
     */
    public interface Listener {
        public void onOpenNewDeposit();
        public void onDepositInsideWebView(String url, JSONObject params);
        public void onCloseDepositInsideDialog();
    }
}
