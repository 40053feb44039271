/*
 * Fragment for the password-reset screen: the user types an email into nameText, and either the
 * reset button or the keyboard's Done action calls restore(), which sends it to the API and shows
 * the server's title and message. Layouts that include the optional username-lookup or
 * create-account buttons get handlers for them as well, and the tablet layout also gets close
 * buttons. The host activity must implement Listener; myAttach casts it, and the close and
 * create-account handlers use that reference, so they depend on myAttach having run.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestorePassword extends BaseFragment {
    /**
     * Host activity cast in myAttach; it stays null until then.
     */
    private Listener listener;

    /**
     * Callbacks the host activity must provide: closing the login dialog from the tablet close
     * buttons, and switching to account creation.
     */
    public interface Listener {
        void onCloseLoginDialog();
        void onCreateAccountFromRestorePassword();
    }

    @Override
    public void myAttach(Activity activity) {
        super.myAttach(activity);
        try {
            // A host that does not implement Listener fails here at attach time with a
            // ClassCastException naming the activity, rather than on the first button press.
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AccountLoginListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.restore_password_menu, container, false);
        // The close buttons are wired only when Constants.TABLET is set, and both close the dialog
        // the same way.
        if (Constants.TABLET) {
            view.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCloseLoginDialog();
                }
            });
            view.findViewById(R.id.closeButtonBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCloseLoginDialog();
                }
            });
            addDialogHeightListener(view);
        }
        addCloseKeyboardFeature(view.findViewById(R.id.allContent));
        EditText text = view.findViewById(R.id.nameText);
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action starts the reset; returning false for any other action
                // leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    restore();
                    return true;
                }
                return false;
            }
        });
        view.findViewById(R.id.resetPasswordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restore();
            }
        });
        // The username-lookup button is optional, so the handler is attached only when
        // findViewById finds it in the inflated layout.
        if (view.findViewById(R.id.getUserName) != null) {
            view.findViewById(R.id.getUserName).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the fragment's current view at click time rather than the one captured
                    // at inflate time, and does nothing if it is gone.
                    final View view = getView();
                    if(view == null) return;
                    hideSoftKeyboard();
                    showProgressBar();
                    String email = ((EditText) view.findViewById(R.id.nameText)).getText().toString();
                    getApi().getLoginName(email, new RalnoRelAPI.ResponseListener() {
                        @Override
                        public void onResponse(Response response) {
                            hideProgressBar();
                            try
                            {
                                JSONObject json = response.object;
                                String title = json.getString("title");
                                String message = json.getString("message");
                                // If message is JSON null, the text shown comes from getError
                                // applied to the form object; optJSONObject returns null when form
                                // is missing or is not an object.
                                if (json.isNull("message")) {
                                    message = null;
                                }
                                String errorText = message;
                                if (errorText == null) {
                                    JSONObject errors =  json.optJSONObject("form");
                                    errorText = getError(errors);
                                }
                                showMessage(title, errorText);
                            }
                            catch (Exception e)
                            {
                                // A JSON failure, such as a missing title, is only printed; the
                                // progress bar is already hidden and no message appears.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Response response) {
                            // On failure only the progress bar is hidden; the user sees no
                            // message.
                            hideProgressBar();
                        }
                    });
                }
            });
        }

        // The create-account button is optional too; it shows the progress bar and hands control
        // to the host.
        if (view.findViewById(R.id.createAccountButton) != null) {
            view.findViewById(R.id.createAccountButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftKeyboard();
                    showProgressBar();
                    listener.onCreateAccountFromRestorePassword();
                }
            });
        }
        return view;
    }

    /**
     * Sends the email field text to resetPassword; the progress bar shown before the call is
     * hidden on both the response path and the error path. Nothing happens if the fragment has no
     * view.
     */
    public void restore() {
        final View view = getView();
        if(view == null) return;
        hideSoftKeyboard();
        String email = ((EditText) view.findViewById(R.id.nameText)).getText().toString();
        showProgressBar();
        getApi().resetPassword(email, new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                hideProgressBar();
                try
                {
                    JSONObject json = response.object;
                    // Only the first email error is shown, e.g. errors {"email":["a","b"]} shows
                    // "a" under the title, or under an empty title when none is given.
                    if(json.has("errors")){
                        JSONObject errors = json.getJSONObject("errors");
                        if(errors.has("email")){
                            JSONArray errorsEmail = errors.getJSONArray("email");
                            if(errorsEmail.length() >0){
                                showMessage(json.optString("title"), errorsEmail.getString(0));
                            }
                        }
                    }
                    // optString gives "" for a missing status, so that case never matches success.
                    // A response carrying both an email error and success status shows both
                    // messages in turn.
                    if(json.optString("status").equals("success"))
                    {
                        showMessage(json.optString("title"), json.optString("message"));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response response) {
                hideProgressBar();
            }
        });
    }
}
