/*
 * Shows a withdrawal screen whose form is described by the server and rendered through a shared
 * Form object. update fetches the description, and onCreateItems renders the note, any message or
 * error, the fields and the list of pending requests. The submit field posts the simple fields,
 * and the reply goes to updateGlobal. updateGlobal clears values, opens a confirmation dialog
 * whose OK posts again through showPostDialog, or shows an HTML result. It then rebuilds the form
 * or refreshes it from stored values. The fragment implements the form's context interface, so
 * Form can reach it for progress display and for a listener that rebuilds the screen.
 */
package com.ralnorel.bet;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WithdrawalNew extends AccountFragment implements Form.FormContext {
    /**
     * Created once per view in onCreateView and reused by every rebuild; the action and field
     * values it holds survive between server replies.
     */
    Form form;

    static final String DEBUG_DATA = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The breadcrumb, avatar and keyboard setup match the older withdrawal screen; only the
        // form body is server-driven.
        final View v = inflater.inflate(R.layout.withdrawal_new, container, false);

        addCloseKeyboardFeature(v);
        addCloseKeyboardFeature(v.findViewById(R.id.content));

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

        // The form must exist before the first reply arrives, which holds because update only
        // starts in onActivityCreated.
        form = new Form(getContext(), getFontManager(), getApi());

        return v;
    }

    /**
     * Guard entry used by update and the listeners: it skips rendering when the view is gone, then
     * delegates to the two-argument builder.
     */
    void onCreateItems(JSONObject object) {
        final View v = getView();
        if (v == null)
            return;
        onCreateItems(object, v);
    }
    /**
     * Handles the reply to a form post, and only the first matching case runs. "status":"success"
     * clears the values; otherwise a "confirmation" object hides errors and opens a dialog;
     * otherwise a non-empty "result" clears the values and errors and shows it as HTML. For
     * example, a reply with status success and a confirmation object only clears the values and
     * opens no dialog. A reply with "fields" then rebuilds the form, and any other reply refreshes
     * the existing fields from the form's values.
     */
    void updateGlobal(JSONObject object) {
        View v = getView();
        if (v == null)
            return;
        ViewGroup fields = (ViewGroup)v.findViewById(R.id.fields);
        String result = object.optString("result", "");
        JSONObject confirmation = object.optJSONObject("confirmation");
        if (object.has("status") && object.optString("status").equals("success")) {
            form.clearValues();
        } else if (confirmation != null) {
            if (fields != null)
                form.hideErrors(fields);
            showPostDialog(confirmation, object.optString("action"));
        } else if (result.length() > 0) {
            form.clearValues();
            if (fields != null)
                form.hideErrors(fields);
            showHtmlMessage(result);
        }
        if (object.has("fields")) {
            onCreateItems(object);
        } else {
            form.updateFromValues();
        }
    }


    /**
     * isNull is true both when "message" is absent and when it is JSON null, so both cases return
     * early; an empty message is skipped too, and the title defaults to empty.
     */
    void showMessage(JSONObject object) {
        if (object.isNull("message"))
            return;

        String message = object.optString("message", "");
        if (message.length() > 0) {
            String title = object.optString("title", "");
            showMessage(title, message);
        }
    }

    /**
     * Same pattern for "error"; it reads the same "title" key, so a reply with both a message and
     * an error shows both under one title.
     */
    void showError(JSONObject object) {
        if (object.isNull("error"))
            return;

        String message = object.optString("error", "");
        if (message.length() > 0) {
            String title = object.optString("title", "");
            showMessage(title, message);
        }
    }

    /**
     * Exceptions anywhere in the build are caught and logged, and the fonts and translation pass
     * still run over the whole view afterwards.
     */
    void onCreateItems(JSONObject object, final View v) {
        try {
            final ViewGroup fields = (ViewGroup) v.findViewById(R.id.fields);
            // The fields container and the note get the same TEXT_TRANSLATE false tag, because
            // their text comes from the server.
            fields.setTag(R.string.TEXT_TRANSLATE, false);

            final LayoutInflater inflater = getActivity().getLayoutInflater();

            TextView note = (TextView) v.findViewById(R.id.note);
            if (note != null) {
                String textNote = object.optString("note", "");
                if (textNote.length() > 0) {
                    // The note is parsed as HTML and given LinkMovementMethod so links in it can
                    // be tapped; an empty note hides the view.
                    note.setText(Html.fromHtml(textNote));
                    note.setTag(R.string.TEXT_TRANSLATE, false);
                    note.setMovementMethod(LinkMovementMethod.getInstance());
                    note.setVisibility(View.VISIBLE);
                } else
                    note.setVisibility(View.GONE);
            }

            showMessage(object);
            showError(object);

            // Fields are only rebuilt when the reply has a "fields" array; without it the form on
            // screen is kept as is.
            JSONArray fieldsArr = object.optJSONArray("fields");
            if (fieldsArr != null) {
                ViewGroup simpeFields = (ViewGroup) fields.findViewById(R.id.simpeFields);
                ViewGroup footerFields = (ViewGroup) fields.findViewById(R.id.footer_fields);
                // Every existing child of both containers is hidden first, so a child not made
                // visible again during this pass stays hidden.
                for(int i = 0; i < simpeFields.getChildCount(); i++) {
                    simpeFields.getChildAt(i).setVisibility(View.GONE);
                }

                for(int i = 0; i < footerFields.getChildCount(); i++) {
                    footerFields.getChildAt(i).setVisibility(View.GONE);
                }

                // The action is set and start is called before any field is created, and end comes
                // after the last one, so each rebuild is bracketed by start and end.
                form.setAction(object.opt("action"));
                form.start(object);
                for (int i = 0; i < fieldsArr.length(); i++) {
                    JSONObject jsonObject = fieldsArr.optJSONObject(i);
                    if (jsonObject != null) {
                        // A field without an id takes its position as its id, so an unnamed fourth
                        // field becomes "3".
                        String id = jsonObject.optString("id", "");
                        if (id.length() == 0)
                            id = "" + i;

                        String type = jsonObject.optString("type");
                        // A "submit" field becomes a button in the footer whose click posts
                        // through the form with the simple-fields container, and sends the reply
                        // to updateGlobal. The progress bar is hidden only after updateGlobal has
                        // run.
                        if ("submit".equals(type)) {
                            View fieldView = form.createField(inflater, footerFields, id, jsonObject, null, null, v);
                            Button btn = (Button) fieldView;
                            btn.setVisibility(View.VISIBLE);
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showProgressBar();
                                    form.post(getApi(), simpeFields, new RalnoRelAPI.ResponseJsonListener() {
                                        @Override
                                        public void onResponse(JSONObject object) {
                                            updateGlobal(object);
                                            hideProgressBar();
                                        }

                                        @Override
                                        public void onError(Response error) {
                                            hideProgressBar();
                                        }
                                    });
                                }
                            });
                        } else {
                            // Every other field goes into the simple-fields container and gets
                            // this fragment as its form context; a null view is tolerated.
                            View fieldView = form.createField(inflater, simpeFields, id, jsonObject, null, this, v);
                            if (fieldView != null)
                                fieldView.setBackgroundDrawable(null);
                        }
                    }
                }
                form.end(simpeFields);
            }

            JSONArray requests = object.optJSONArray("requests");
            JSONObject translations = object.optJSONObject("translations");

            final Button btn = (Button) v.findViewById(R.id.cancelButton);
            final ViewGroup cancelItems = (ViewGroup) v.findViewById(R.id.cancelItems);
            cancelItems.removeAllViews();
            if (requests != null && requests.length() > 0) {
                TextView info = (TextView) inflater.inflate(R.layout.register_info, cancelItems, false);
                if (translations != null && translations.has("withdraw_requests"))
                    info.setText(translations.optString("withdraw_requests"));
                else
                    info.setText(R.string.payout_book);
                info.setBackgroundDrawable(null);
                cancelItems.addView(info);
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject request = requests.getJSONObject(i);
                    View item = inflater.inflate(R.layout.register_simple_radio, cancelItems, false);
                    RadioButton rb = (RadioButton) item.findViewById(R.id.radio);
                    TextView tv = (TextView)  item.findViewById(R.id.text);
                    if (request.optBoolean("cancel_requested", false)) {
                        tv.setText(request.optString("cancel_request"));
                        rb.setVisibility(View.GONE);
                    } else {
                        tv.setText(request.optString("bank"));
                        rb.setVisibility(View.VISIBLE);
                    }
                    rb.setTag(R.string.VALUE_TAG, request.optInt("id"));
                    rb.setChecked(false);
                    // The radios live in separate item layouts, so checking one clears the rest by
                    // hand; the header row has no radio and is skipped.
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
                // Cancels the checked request by the id stored on its radio and rebuilds the
                // screen from the reply; an error reloads through update.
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


        } catch (Exception e) {
            e.printStackTrace();
        }
        getFontManager().updateFonts(v);
        getLanguageManager().updateTransilations(v);
    }

    /**
     * The dialog's post target is the confirmation's own "action", or the outer reply's action
     * when it has none. The button labels fall back to local strings. On OK, the confirmation
     * object's parameters are collected by Form.addJsonParams and posted with the user token, and
     * the reply goes back through updateGlobal, which may open a further dialog. Cancel only
     * closes the dialog.
     */
    void showPostDialog(final JSONObject object, String defaultAction) {
        final String action = object.optString("action", defaultAction);
        String ok = object.optString("ok", getString(R.string.ok));
        String cancel = object.optString("cancel", getString(R.string.cancel));
        DialogFactory.showMessage(getActivity(), getFontManager(), object.optString("title", ""), object.optString("message", ""),
                ok, new DialogFactory.Click() {
                    @Override
                    public void onClick() {
                        ArrayList<NameValuePair> postValues = new ArrayList<NameValuePair>();
                        Form.addJsonParams(object, postValues);
                        showProgressBar();
                        getApi().postUsingToken(action, postValues, new RalnoRelAPI.ResponseJsonListener() {
                            @Override
                            public void onResponse(JSONObject object) {
                                updateGlobal(object);
                                hideProgressBar();
                            }

                            @Override
                            public void onError(Response error) {
                                hideProgressBar();
                            }
                        });
                    }
                }, cancel,
                new DialogFactory.Click() {
                    @Override
                    public void onClick() {
                    }
                });
    }

    /**
     * Loads the form description and renders it; on error only the progress bar is hidden, so the
     * current screen stays.
     */
    void update() {
        showProgressBar();
        getApi().getWithdrawNew(new RalnoRelAPI.ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject object) {
                hideProgressBar();
                onCreateItems(object);
            }

            @Override
            public void onError(Response error) {
                hideProgressBar();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        update();
    }

    /**
     * Lets Form send its own requests with a listener that rebuilds this screen from the reply,
     * the same way update does.
     */
    @Override
    public RalnoRelAPI.ResponseJsonListener getResponseListener() {
        return new RalnoRelAPI.ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject object) {
                hideProgressBar();
                onCreateItems(object);
            }

            @Override
            public void onError(Response error) {
                hideProgressBar();
            }
        };
    }

    /**
     * The fragment itself serves as the base fragment and the progress holder for the form.
     */
    @Override
    public BaseFragment getFragment() {
        return this;
    }

    /**
     * No picture provider is given to the form.
     */
    @Override
    public PicturesProvider getPictureProvider() {
        return null;
    }

    @Override
    public ProgressHolder getProgressHolder() {
        return this;
    }

    @Override
    public void onFieldCreated(Form form, JSONObject field, View fieldView, ViewGroup holder) {

    }

}
