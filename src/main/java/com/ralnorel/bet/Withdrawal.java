/*
 * Shows a withdrawal screen where the user picks a saved bank account, enters an amount and can
 * cancel pending withdrawal requests. onCreateView builds the static parts: avatar, breadcrumb
 * path, hints and the account picker. onActivityCreated then calls update, which fetches the
 * withdraw data and hands it to onCreateItems to fill in the request list, the min and max limits
 * and the account choices, and to wire the buttons. A withdrawal runs in two server steps, approve
 * then confirm, with a confirmation dialog between them. The cancel button and the end of each
 * step reload the screen, either from the reply or through update.
 */
package com.ralnorel.bet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Withdrawal extends AccountFragment {
    /**
     * Wraps one account JSON object so the account picker can show it through toString, and so the
     * withdrawal button can read its id back from the selected item.
     */
    static class AccountWrapper {
        final JSONObject object;

        AccountWrapper(JSONObject _object) {
            object = _object;
        }

        @Override
        public String toString() {
            // optString returns an empty string for a missing key, so an account without "bank" or
            // "account" still renders, with that part left blank.
            return "Bank: " + object.optString("bank") + " account: " + object.optString("account");
        }

        public String getId() {
            // optString gives an empty string when "id" is absent, so such an account yields "",
            // the same value the withdrawal button sends when nothing is selected.
            String id = object.optString("id");
            if (id == null)
                return "";
            return id;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.withdrawal, container, false);

        addCloseKeyboardFeature(v);
        addCloseKeyboardFeature(v.findViewById(R.id.content));

        // The avatar view is optional in the layout, and an image is only loaded when the view
        // exists and the API reports an avatar URL.
        View avatar = v.findViewById(R.id.blurredAvatar);
        if (avatar != null) {
            String url = getApi().getAvatarUrl();
            if (url != null)
                ((URLBlureImage) avatar).setImageFromUrl(url);
        }
        PathItem path = (PathItem) v.findViewById(R.id.path);
        path.addGoto(path.addTextItem(R.string.account), this);
        path.addTextIconTextItem(getActivity().getResources().getText(R.string.withdrawal).toString(), R.string.icon_withdrawal);

        addLinesToPath(path);

        // The min and max rows use one row layout with inner text and value views: the labels are
        // set here and the values are filled in later by onCreateItems.
        TextView tv = (TextView) v.findViewById(R.id.minAmount).findViewById(R.id.text);
        tv.setHint(R.string.min_withdrawal);

        tv = (TextView) v.findViewById(R.id.maxAmount).findViewById(R.id.text);
        tv.setHint(R.string.max_withdrawal);

        tv = (EditText) v.findViewById(R.id.amount);
        tv.setHint(R.string.amount);

        final ComboBox method = (ComboBox) v.findViewById(R.id.method);
        method.getText().setHint(R.string.select_bank);
        // The keyboard is hidden before the picker opens its dialog, so the soft keyboard doesn't
        // cover the list.
        method.setListener(new ComboBox.Listener() {
            @Override
            public void onShowDialog(ComboBox comboBox) {
                hideSoftKeyboard();
            }
        });

        return v;
    }

    /**
     * Rebuilds the dynamic part of the screen from one withdraw response; it is called by update
     * and by the cancel flow. It returns quietly when the view is already gone, since a reply can
     * arrive after the view is destroyed. Any JSON exception aborts the rest of the building, but
     * fonts and translations are still applied at the end.
     */
    void onCreateItems(JSONObject object) {
        final View v = getView();
        if (v == null)
            return;
        try {
            JSONArray requests = object.optJSONArray("requests");
            JSONObject translations = object.optJSONObject("translations");

            Button btn = (Button) v.findViewById(R.id.cancelButton);
            final ViewGroup cancelItems = (ViewGroup) v.findViewById(R.id.cancelItems);
            // Cleared first so that repeated calls, such as after a cancel, don't stack duplicate
            // rows.
            cancelItems.removeAllViews();
            if (requests != null && requests.length() > 0) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                TextView info = (TextView) inflater.inflate(R.layout.register_info, cancelItems, false);
                info.setBackgroundDrawable(null);
                // The header text comes from the server's translations when present, and otherwise
                // from the local payout string.
                if (translations != null && translations.has("withdraw_requests"))
                    info.setText(translations.optString("withdraw_requests"));
                else
                    info.setText(R.string.payout_book);
                cancelItems.addView(info);
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject request = requests.getJSONObject(i);
                    View item = inflater.inflate(R.layout.register_simple_radio, cancelItems, false);
                    RadioButton rb = (RadioButton) item.findViewById(R.id.radio);
                    TextView tv = (TextView)  item.findViewById(R.id.text);
                    // A request whose cancellation was already asked for shows the server's cancel
                    // text and hides its radio, so it can't be picked again.
                    if (request.optBoolean("cancel_requested", false)) {
                        tv.setText(request.optString("cancel_request"));
                        rb.setVisibility(View.GONE);
                    } else {
                        tv.setText(request.optString("bank"));
                        rb.setVisibility(View.VISIBLE);
                    }
                    // The request id is kept on the radio for the cancel button; optInt yields 0
                    // when "id" is missing.
                    rb.setTag(R.string.VALUE_TAG, request.optInt("id"));
                    rb.setChecked(false);
                    // Each radio sits in its own item layout with no RadioGroup, so checking one
                    // unchecks every other radio by hand to keep the choice single. The header row
                    // has no radio and is skipped by the null check.
                    rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if (b) {
                                for (int i = 0; i < cancelItems.getChildCount(); i++) {
                                    RadioButton r = (RadioButton)cancelItems.getChildAt(i).findViewById(R.id.radio);
                                    if (r != null && r != compoundButton) {
                                        r.setChecked(false);
                                    }
                                }
                            }

                        }
                    });
                    TextView value = (TextView) item.findViewById(R.id.value);
                    value.setText(request.optString("amount"));
                    cancelItems.addView(item);
                    item.setBackgroundDrawable(null);
                }
                // Sends a cancel for the checked radio's request and rebuilds the screen from the
                // reply; on error the screen is reloaded through update.
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        hideSoftKeyboard();
                        for (int i = 0; i < cancelItems.getChildCount(); i++) {
                            RadioButton r = (RadioButton) cancelItems.getChildAt(i).findViewById(R.id.radio);
                            if (r != null && r.isChecked()) {
                                int id = (Integer)r.getTag(R.string.VALUE_TAG);

                                showProgressBar();
                                getApi().cancelWithdraw(id, new RalnoRelAPI.ResponseListener() {
                                    @Override
                                    public void onResponse(Response response) {
                                        hideProgressBar();
                                        try {
                                            onCreateItems(response.object);
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(Response error) {
                                        update();
                                    }
                                });
                            }
                        }
                    }
                });

                btn.setVisibility(View.VISIBLE);
                cancelItems.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.GONE);
                cancelItems.setVisibility(View.GONE);
            }

            // getJSONObject throws when withdraw_info or either amount is missing, which jumps to
            // the catch and leaves the account list and withdrawal button unset for this pass.
            JSONObject withdrawInfo = object.getJSONObject("withdraw_info");
            JSONObject maxAmount = withdrawInfo.getJSONObject("max_amount");
            JSONObject minAmount = withdrawInfo.getJSONObject("min_amount");

            View view = v.findViewById(R.id.minAmount);

            View txt = view.findViewById(R.id.value);
            txt.setTag(R.string.TEXT_TAG, null);
            String str = minAmount.getString("value");
            TextView textView = (TextView) view.findViewById(R.id.value);
            textView.setText(str);

            view = v.findViewById(R.id.maxAmount);
            txt = view.findViewById(R.id.value);
            txt.setTag(R.string.TEXT_TAG, null);
            str = maxAmount.getString("value");
            textView = (TextView) view.findViewById(R.id.value);
            textView.setText(str);

            final ComboBox method = (ComboBox) v.findViewById(R.id.method);
            ArrayList<Object> arr = new ArrayList<>();

            // "accounts" is either an array of accounts or a string message: optJSONArray returns
            // null for the string, and that text is then shown as a message.
            JSONArray accounts = object.optJSONArray("accounts");
            if (accounts != null) {
                for (int i = 0; i < accounts.length(); i++)
                    arr.add(new AccountWrapper(accounts.getJSONObject(i)));
                method.setAdapter(new ToStringAdapter(getFontManager(), getActivity(), arr));
            } else {
                String errorMessage = object.optString("accounts");
                if (errorMessage != null && !errorMessage.isEmpty())
                    showMessage("", errorMessage);
            }


            Button button = (Button) v.findViewById(R.id.withdrawalButton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSoftKeyboard();
                    // Sends the selected account's id, or "" when none is chosen; approve reads
                    // the amount itself.
                    String cardId = method.getFirstSelected() != null ? ((AccountWrapper) method.getFirstSelected()).getId() : "";
                    approve(cardId);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        getFontManager().updateFonts(v);
        getLanguageManager().updateTransilations(v);

    }

    /**
     * Second withdrawal step, run after the user accepts the dialog shown by approve. The user
     * status is refreshed first. An "error" text is shown as is, and otherwise the "result" text
     * or the default success message is shown. Both paths, and the error callback, end in update,
     * so the screen is reloaded either way.
     */
    void confirm(String cardId, String amount) {
        showProgressBar();
        getApi().getConfirmWithdraw(cardId, amount, new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                getApi().updateUserStatus();
                hideProgressBar();
                if (response.object != null) {
                    String s = response.object.optString("error");
                    if (s != null && s.length() > 0) {
                        showMessage(s);
                    } else {
                        s = response.object.optString("result");
                        if (s == null || s.length() == 0)
                            s = getString(R.string.withdrawal_success_message);

                        showMessage("", s);
                    }
                }
                update();
            }

            @Override
            public void onError(Response error) {
                update();
            }
        });

    }

    /**
     * First withdrawal step: it sends the account id and the raw amount text with no local check,
     * so the server validates both. If the reply has no "error", a dialog asks the user to
     * confirm, and OK calls confirm with the same id and amount. Cancel passes a null handler and
     * does nothing more.
     */
    void approve(final String cardId) {
        final View v = getView();
        if (v == null)
            return;
        // The amount is read once here and captured for confirm, so edits made while the dialog is
        // open are not sent.
        final String amount = ((EditText) v.findViewById(R.id.amount)).getText().toString();

        showProgressBar();
        getApi().getApproveWithdraw(cardId, amount, new RalnoRelAPI.ResponseFragmentJsonListener(this) {
            @Override
            public void onResponse(JSONObject object) {
                hideProgressBar();
                String s = object.optString("error");
                if (s != null && s.length() > 0)
                    showMessage(s);
                else {
                    DialogFactory.showMessage(getContext(), getFontManager(), null, getTranslated(R.string.withdrawal_confirm_message),
                            getTranslated(R.string.ok), new DialogFactory.Click() {
                                @Override
                                public void onClick() {
                                    confirm(cardId, amount);
                                }
                            },
                            getTranslated(R.string.cancel), null);

                }
            }

            @Override
            public void onShowError(Response error) {
                update();
            }
        });
    }

    /**
     * Fetches the withdraw data and rebuilds the screen; the progress bar is hidden on both
     * success and error, and a reply with no JSON object is ignored.
     */
    void update() {
        showProgressBar();
        getApi().getWithdraw(new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                hideProgressBar();
                if (response.object != null)
                    onCreateItems(response.object);
            }

            @Override
            public void onError(Response error) {
                hideProgressBar();
            }
        });
    }

    /**
     * Loading starts here, after onCreateView has built the layout, so getView is normally
     * available when the reply reaches onCreateItems.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        update();
    }
}
