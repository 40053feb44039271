/*
 * Runs a multi-step registration screen whose fields, buttons and step data all come from server
 * JSON. After the activity is created, updateCurrentRegistration fetches the current registration,
 * and updateFromResult either finishes the flow through completed or redraws the header and fields
 * through Form. Each button built from a "submit" field is wired by addAction, whose response
 * listener feeds the server's answer back into updateFromResult, so every submit redraws the
 * screen. An optional "update" object makes setUpdateAction re-run an action after a delay, and
 * each redraw schedules it again. myAttach must run before any request because it sets api and
 * listener, and onCreateView must run before fields are built because it creates form.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Register extends PicturesProvider implements Form.FormContext, ProgressHolder {
    private RalnoRelAPI api;
    private static final String LOG_TAG = Register.class.getSimpleName();
    private Listener listener;
    /**
     * Current step as last reported by the server's "current_step"; it starts at 0 until the first
     * response arrives.
     */
    private int step = 0;
    /**
     * Not reassigned in this class, so both indicators are always drawn against five steps.
     */
    private int stepsCount = 5;

    /**
     * Created again in each onCreateView, so any state Form keeps belongs to the current view
     * only.
     */
    Form form;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call comes first, and the current form is then handed on for the same result.
        super.onActivityResult(requestCode, resultCode, data);
        GallazaStart.onActivityResult(requestCode, resultCode, data, form);
    }

    public interface Listener {
        void onRegisterComplete();
        void onRegisterBack();
        void onRegister(JSONObject data, int step, int stepCount);
    }

    @Override
    public void onLanguageChanged(Language oldLanguage, Language newLanguage) {
        // Without a view there is nothing to redraw, so the super call is skipped as well.
        View fragmentView = getView();
        if (fragmentView == null) {
            return;
        }
        super.onLanguageChanged(oldLanguage, newLanguage);

        // Reloads the registration from the server so the field texts come back in the new
        // language.
        updateCurrentRegistration(fragmentView);
    }

    @Override
    public void myAttach(Activity activity) {
        super.myAttach(activity);
        // The activity must be a Main; a plain ClassCastException is thrown here before the
        // Listener check below is reached.
        api = ((Main)activity).getApi();
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Register Listener");
        }
    }

    /**
     * Draws the step header. On tablets it fills the path with the header and page titles and uses
     * StepIndicator. On phones it shows only the header title, parsed as HTML, and uses
     * StepIndicatorRectangular. Both indicators take step out of stepsCount.
     */
    void updateHeader(View view, String headerTitle, String pageTitle)
    {
        if (Constants.TABLET) {
            View registerHeader = view.findViewById(R.id.registerHeader);
            PathItem path = (PathItem) view.findViewById(R.id.path);
            // Clears the path so that repeated redraws don't stack up old titles.
            path.removeAllViews();

            path.addTextItem(headerTitle);
            path.addTextItem(pageTitle);

            StepIndicator stepIndicator = (StepIndicator)registerHeader.findViewById(R.id.indicator);
            stepIndicator.setTypeface(getFontManager().getTypeface(FontManager.Semi_Bold));
            stepIndicator.setState(step, stepsCount);
            stepIndicator.invalidate();

            registerHeader.setBackgroundDrawable(createFillLineBottom(getResources().getColor(R.color.tablet_path_back)));
        }
        else {
            TextView registerHeaderText = (TextView) view.findViewById(R.id.registerHeaderText);
            registerHeaderText.setText(Html.fromHtml(headerTitle));
            registerHeaderText.setVisibility(View.VISIBLE);

            // The LT build type skips the bottom line under the header text.
            if(BuildConfig.type != AppType.LT) {
                registerHeaderText.setBackgroundDrawable(createLineBottom());
            }

            StepIndicatorRectangular stepIndicator = (StepIndicatorRectangular)view.findViewById(R.id.registerStepIndicator);
            stepIndicator.setTypeface(getFontManager().getTypeface(FontManager.Semi_Bold));
            stepIndicator.setState(step, stepsCount);
            stepIndicator.invalidate();
        }
    }

    /**
     * Sets every direct child to GONE, but only one level deep; grandchildren keep their own
     * visibility.
     */
    public  void hideChildren(ViewGroup viewGroup)
    {
        for(int n = 0 ; n < viewGroup.getChildCount() ; n++) {
            View child = viewGroup.getChildAt(n);
            child.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a new listener on each call. A successful reply is applied to whatever view the
     * fragment has at that moment, and the progress bar is hidden on success and on error alike.
     */
    @Override
    public RalnoRelAPI.ResponseJsonListener getResponseListener() {
        return new RalnoRelAPI.ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject object) {
                updateFromResult(object, getView());
                hideProgressBar();
            }

            @Override
            public void onError(Response response) {
                hideProgressBar();
            }
        };
    }


    /**
     * Wires a button to its field's "action", falling back to form.defaultAction when the field
     * has none. The parameters are collected from the parent of fields, so sibling groups such as
     * the header and footer fields are included.
     */
    public void addAction(Button button, JSONObject action, ViewGroup fields) {
        final Action submitAction = Action.createFrom(action.opt("action"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View rootView = getView();
                // Cancels any pending poll so it can't fire while this submit is in flight and
                // redraw over its result.
                if(rootView != null && updateAction != null) {
                    rootView.removeCallbacks(updateAction);
                }

                Action runAction = submitAction == null ? form.defaultAction : submitAction;
                ArrayList<NameValuePair> params = null;
                // The progress bar appears only for GET and POST; for other action types params
                // stays null when it reaches addParams and run.
                if(runAction.type == Action.ActionType_GET ||
                        runAction.type == Action.ActionType_POST)
                {
                    showProgressBar();
                }

                if(runAction.type == Action.ActionType_GET) {
                    // A GET with its own field list sends only those fields, while a GET without
                    // one and a POST send every field under the parent.
                    if(runAction.fields != null ) {
                        params =
                                form.collectParams((ViewGroup) fields.getParent(), runAction.fields);
                    }
                    else {
                        params =
                                form.collectParams((ViewGroup) fields.getParent());
                    }
                }
                else if(runAction.type == Action.ActionType_POST) {
                    params = form.collectParams((ViewGroup) fields.getParent());
                }

                runAction.addParams(params);

                form.run(runAction, getApi(), params, getResponseListener(), Register.this);
            }
        });
    }

    /**
     * Carries out an action given as raw JSON: "action" is the action name, "type" is "get" or
     * "post", and the optional "fields" array limits the GET parameters. The progress bar is shown
     * for any non-null action before the type is checked.
     */
    public void runAction(JSONObject action, ViewGroup fields) {
        if(action != null) {
            showProgressBar();
            String actionName = action.optString("action");
            String method = action.optString("type");
            JSONArray actionFields = action.optJSONArray("fields");
            if ("get".equals(method)) {
                if (actionFields != null) {
                    getApi().get(form.getAction(actionName),
                            form.collectParams((ViewGroup) fields.getParent(), actionFields), getResponseListener());
                }
                else {
                    // A GET without a "fields" array sends no parameters at all.
                    getApi().get(form.getAction(actionName), null, getResponseListener());
                }
            }
            else if ("post".equals(method)) {
                form.post(getApi(), actionName, form.collectParams((ViewGroup) fields.getParent()), getResponseListener());
            }
        }
    }

    /**
     * The pending poll runnable, kept so it can be removed from the view before a new one is
     * posted or a submit is made.
     */
    Runnable updateAction;

    /**
     * Replaces any pending poll with a new one built from the "update" JSON. The runnable is
     * posted once, and repeat polling happens only because the reply flows through
     * updateFromResult and updateFields back into this method. A null action just cancels polling.
     */
    public void setUpdateAction(final JSONObject action, final ViewGroup fields) {
        View rootView = getView();
        if(rootView != null && updateAction != null) {
            rootView.removeCallbacks(updateAction);
            updateAction = null;
        }
        if(action != null) {
            // The "interval" is in seconds and defaults to 3. For example, "interval": 5 gives a
            // delay of 5000 ms, and a missing key gives 3000 ms.
            int interval = action.optInt("interval", 3) * 1000;
            updateAction = new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "setUpdateAction run ");
                    runAction(action.optJSONObject("action"), fields);
                }
            };
            getView().postDelayed(updateAction, interval);
        }
    }

    /**
     * Builds one field view. A field with no "id" is named by its index, so the third unnamed
     * field becomes "2".
     */
    public void updateField(JSONObject field, ViewGroup fields, LayoutInflater inflater, ViewGroup buttonsContainer, int n) {

        if(field != null) {
            String name = field.optString("id", "");
            if (name.length() == 0) {
                name = "" + n;
            }

            // Submit fields don't create new views. The Form reuses one of three predefined
            // buttons (next, back, skip) found by id, and a submit field with any other id gets no
            // button.
            if ("submit".equals(field.optString("type"))) {
                Button button;
                try {
                    String buttonId = field.optString("id");
                    if ("button_next".equals(buttonId)) {
                        button = (Button) buttonsContainer.findViewById(R.id.next);
                        button = (Button) form.createField(inflater, buttonsContainer, name, field, null, null, button, null);
                        button.setVisibility(View.VISIBLE);
                        addAction(button, field, fields);
                    } else if ("button_previous".equals(buttonId)) {
                        button = (Button) buttonsContainer.findViewById(R.id.back);
                        button = (Button) form.createField(inflater, buttonsContainer, name, field, null, null, button, null);
                        button.setVisibility(View.VISIBLE);
                        addAction(button, field, fields);
                    } else if ("button_skip".equals(buttonId)) {
                        button = (Button) buttonsContainer.findViewById(R.id.skip);
                        button = (Button) form.createField(inflater, buttonsContainer, name, field, null, null, button, null);
                        button.setVisibility(View.VISIBLE);
                        addAction(button, field, fields);
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "failed " + name);
                    e.printStackTrace();
                }
            } else {
                try {
                    View fieldView = form.createField(inflater, fields, name, field, null, this, fields);
                    if (fieldView != null) {
                        // Removes any background the Form set on the created field view.
                        fieldView.setBackgroundDrawable(null);
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "failed " + name);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds every entry of fieldsArray in order. Existing children are hidden first only when
     * fields and buttonsContainer are the same group; otherwise the Form is left to reuse or
     * replace them.
     */
    public void updateFields(JSONArray fieldsArray, ViewGroup fields, LayoutInflater inflater, ViewGroup buttonsContainer )
    {
        if(buttonsContainer == fields) {
            hideChildren(fields);
        }

        for(int n = 0; n < fieldsArray.length(); ++n) {
            JSONObject field = fieldsArray.optJSONObject(n);
            updateField(field, fields, inflater, buttonsContainer, n);
        }
    }

    /**
     * Shows the group if at least one child is VISIBLE and hides it with GONE otherwise. An empty
     * group, or one whose children are all INVISIBLE, ends up GONE.
     */
    public  void visibleIfAnyChildVisible(ViewGroup group)
    {
        for(int n = 0 ; n < group.getChildCount() ; ++n) {
            if(group.getChildAt(n).getVisibility() == View.VISIBLE) {
                group.setVisibility(View.VISIBLE);
                return;
            }
        }
        group.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the whole form from a reply. It returns without changing anything if "registration"
     * or its "fields" array is missing. Buttons are hidden first so that only those named in the
     * current step reappear.
     */
    public void updateFields(JSONObject fields, View view, LayoutInflater inflater, JSONArray displayFields) {

        JSONObject registration = fields.optJSONObject("registration");
        if(registration == null) {
            return;
        }

        JSONArray fieldsArray = registration.optJSONArray("fields");
        if(fieldsArray == null) {
            return;
        }

        // Kept as a weak reference so the Form doesn't keep the fragment's view alive.
        form.main = new WeakReference<View>(view);

        form.setAction(registration.optString("action"));
        form.prefix = registration.optString("prefix");
        // Called with displayFields, which is null when called from updateFromResult.
        form.setVisible(displayFields);
        form.start(registration);
        ViewGroup buttonsContainer = (ViewGroup)view.findViewById(R.id.buttons);

        hideChildren(buttonsContainer);

        ViewGroup fullContainer = (ViewGroup)view.findViewById(R.id.full);

        ViewGroup scrollView = (ViewGroup)view.findViewById(R.id.scrollView);

        // A "full" object replaces the scrolling list with a single field drawn in the full
        // container. This branch neither schedules nor cancels the poll.
        if(registration.optJSONObject("full") != null)
        {
            fullContainer.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);

            JSONObject field = registration.optJSONObject("full");
            updateField(field, fullContainer, inflater, buttonsContainer, 0);
        }
        else {
            fullContainer.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

            ViewGroup fieldsLayout = (ViewGroup) view.findViewById(R.id.fields);
            updateFields(fieldsArray, fieldsLayout, inflater, buttonsContainer);
            // form.end is called once per container after all its fields are built, here and for
            // the header and footer groups below.
            form.end(fieldsLayout);

            setUpdateAction(registration.optJSONObject("update"), fieldsLayout);

            JSONArray fieldsHeader = registration.optJSONArray("header_fields");
            if(fieldsHeader != null) {
                ViewGroup headerFields = (ViewGroup)view.findViewById(R.id.header_fields);
                updateFields(fieldsHeader, headerFields, inflater, buttonsContainer);
                form.end(headerFields);

                visibleIfAnyChildVisible(headerFields);
            }

            JSONArray fieldsFooter = registration.optJSONArray("footer_fields");
            if(fieldsFooter != null) {
                ViewGroup footerFields = (ViewGroup) view.findViewById(R.id.footer_fields);
                updateFields(fieldsFooter, footerFields, inflater, buttonsContainer);
                form.end(footerFields);
                visibleIfAnyChildVisible(footerFields);
            }

            visibleIfAnyChildVisible(fieldsLayout);
            // Runs last, after every group that can add buttons has been built, so the buttons bar
            // only shows if some button was made visible.
            visibleIfAnyChildVisible(buttonsContainer);
        }
    }

    @Override
    public void hide(Main main) {
        super.hide(main);
        getView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        form = new Form(getContext(), getFontManager(), getApi());
        View view = inflater.inflate(R.layout.register, container, false);
        View viewV = view.findViewById(R.id.overlay);
        if(viewV != null) {
            addCloseKeyboardFeature(viewV);
        }

        viewV = view.findViewById(R.id.fieldsContainer);
        if(viewV != null) {
            addCloseKeyboardFeature(viewV);
        }

        if(Constants.TABLET) {
            StepIndicator stepIndicator = (StepIndicator)view.findViewById(R.id.indicator);
            stepIndicator.setTypeface(getFontManager().getTypeface(FontManager.Semi_Bold));
            stepIndicator.setState(1, 5);
            stepIndicator.invalidate();
        }
        else {
            StepIndicatorRectangular stepIndicator = (StepIndicatorRectangular)view.findViewById(R.id.registerStepIndicator);
            stepIndicator.setTypeface(getFontManager().getTypeface(FontManager.Semi_Bold));
            stepIndicator.setState(step, stepsCount);
            stepIndicator.invalidate();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateCurrentRegistration(getView());
    }

    /**
     * Applies a result only when the fragment has a view and is visible, and returns false
     * otherwise.
     */
    private boolean updateRegister(JSONObject result) {
        View fragmentView = getView();
        if(fragmentView != null && getFragmentVisible()) {
            return updateRegister(result, fragmentView);
        }
        return false;
    }

    /**
     * Returns true when no exception was thrown, whether or not the result was complete.
     */
    private boolean updateRegister(JSONObject result, View fragmentView) {
        try {
            if (isComplete(result)) {
                completed(result);
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public LanguageManager getLanguageManager() {
        return super.getLanguageManager();
    }

    @Override
    public BaseFragment getFragment() {
        return this;
    }

    @Override
    public PicturesProvider getPictureProvider() {
        return this;
    }

    @Override
    public ProgressHolder getProgressHolder() {
        return this;
    }

    @Override
    public void onFieldCreated(Form form, JSONObject element, View subMain, ViewGroup container) {

    }

    /**
     * Needs the "complete" key to be present and to read as true; a missing key, false, or a value
     * that can't be read as a boolean all count as not complete.
     */
    boolean isComplete(final JSONObject register) {
        return register.has("complete") && register.optBoolean("complete", false);
    }

    /**
     * Shows nothing when "message" is absent, JSON null or empty. The title defaults to an empty
     * string.
     */
    void showMessage(final JSONObject register) {
        if (register.isNull("message")) {
            return;
        }
        String message = register.optString("message", "");
        if (message.length() > 0) {
            showMessage(register.optString("title", ""), message);
        }
    }

    // result has complete = true, form is complete
    void completed(final JSONObject result) {
        // Tracking runs and the message is shown before the listener is told, so both happen
        // before the host can move away from this screen.
        getTracking().onRegisterComplete();
        showMessage(result);
        listener.onRegisterComplete();
    }

    /**
     * Applies a server reply. A complete reply ends the flow at once. Otherwise the top-level
     * message is shown, then the registration's own message, and the screen is redrawn for the
     * reported step. Any exception during the redraw is printed, which can leave the view partly
     * updated.
     */
    void updateFromResult(final JSONObject result, final View fragmentView) {
        // A reply that arrives after the fragment has detached is dropped.
        if (getActivity() == null) {
            return;
        }

        if (isComplete(result)) {
            completed(result);
            return;
        }
        showMessage(result);

        if (fragmentView != null) {
            try {
                JSONObject registration = result.optJSONObject("registration");

                if (registration != null) {
                    int oldStep = step;

                    showMessage(registration);

                    // "current_step" is 1-based, so for example a value of 2 reads the title from
                    // steps[1].
                    step = registration.optInt("current_step");
                    JSONObject stepObject = registration.optJSONArray("steps").optJSONObject(step - 1);
                    updateHeader(fragmentView, registration.optString("title"),
                            stepObject.optString("title"));

                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);

                    updateFields(result, fragmentView, inflater, null);

                    getFontManager().updateFonts(fragmentView);

                    // Scrolls back to the top only when the step actually changed, so a rejected
                    // submit on the same step keeps its scroll position.
                    if (oldStep != step) {
                        ViewGroup scrollView = (ViewGroup)fragmentView.findViewById(R.id.scrollView);
                        if (scrollView != null) {
                            scrollView.scrollTo(0, 0);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the registration state, passing the stored referrer id, which is null if none was
     * ever saved. A reply with no JSON object just hides the progress bar.
     */
    void updateCurrentRegistration(final View fragmentView) {
        showProgressBar();
        String referrer = ((Main)getActivity()).getSharedPreferences().getString("REFERRER_ID_PREFERENCE", null);
        api.getRegistration(referrer, new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                JSONObject object = response.object;
                if (object != null) {
                    updateFromResult(object, fragmentView);
                }
                hideProgressBar();
            }

            @Override
            public void onError(Response response) {
                hideProgressBar();
            }
        });
    }
}
