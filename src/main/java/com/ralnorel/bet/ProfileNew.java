/*
 * Builds the account settings screen from forms described by the server. The view is created with
 * a breadcrumb path, then the profile forms are fetched and updateFromNew turns each JSON form
 * into an expandable section. Section views are reused by matching their tag, and one Form builder
 * per form id is kept in formMap. updateFields splits fields into header, body and footer groups,
 * and wires submit buttons to post the form and redraw the screen from the reply. The state map
 * remembers which sections are open across redraws, and first/firstId track the one section
 * allowed to auto-scroll.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileNew extends PicturesProvider implements PathItem.Listener, Form.FormContext {

    /**
     * Pairs a display title with a numeric id; toString returns only the title, so wherever the
     * object is rendered as text the title is shown and not the id.
     */
    static class PeriodType {
        PeriodType(String _title, int _id) {
            title = _title;
            id = _id;
        }

        @Override
        public String toString() {
            return title;
        }

        public final String title;
        public final int id;
    }

    /**
     * Open (true) or closed (false) state of each form section, keyed by form id. Entries outlive
     * redraws, so a section the user has toggled keeps its state over the server's "open" flag.
     * The map is cleared only when the view is recreated.
     */
    final Map<String, Boolean> state = new HashMap<String, Boolean>();
    /**
     * One Form builder per form id, created the first time an id is seen and reused on every later
     * response; nothing in this class removes entries.
     */
    final Map<String, Form> formMap = new HashMap<String, Form>();

    /**
     * Called when a breadcrumb entry is tapped; delegates to the hosting Main activity and does
     * nothing while the fragment is detached and getActivity returns null.
     */
    @Override
    public void gotoPathIndex(int index) {
        Main main = (Main) getActivity();
        if (main != null) {
            main.gotoDepthAccount(index);
        }
    }

    /**
     * Listener of the only section allowed to scroll itself into view on expansion; null means
     * every section may scroll. It is set to the first section the server marks open, and reset to
     * null as soon as the user interacts with any section.
     */
    ExpandButtonBase.Listener first = null;
    /**
     * Form id of the section held in first, used to move first onto the new listener object
     * created for that section on each redraw.
     */
    private String firstId = null;

    /**
     * After the base handling, refetches the forms so titles and texts come back in the new
     * language; skipped while there is no view, since updateFromNew renders into it.
     */
    @Override
    public void onLanguageChanged(Language prev, Language current) {
        super.onLanguageChanged(prev, current);
        if (getView() == null)
            return;

        update();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.profile_main, container, false);

        // A rebuilt view starts over from the server's "open" flags and has no scroll target;
        // formMap is deliberately kept.
        state.clear();
        first = null;

        // set bkg images
        View blurredAvatar = ret.findViewById(R.id.blurredAvatar);
        if (blurredAvatar != null) {
            // The blurred background is only loaded when the API returns an avatar URL; otherwise
            // the view keeps its layout default.
            final String url = getApi().getAvatarUrl();
            if (url != null) {
                ((URLBlureImage) blurredAvatar).setImageFromUrl(url);
            }
        }
        View allContent = ret.findViewById(R.id.allContent);
        addCloseKeyboardFeature(allContent);
        PathItem item = (PathItem) ret.findViewById(R.id.path);

        // The breadcrumb has two entries: an account text item whose taps come back through
        // gotoPathIndex, and a settings entry with an icon that gets no goto listener.
        item.addGoto(item.addTextItem(R.string.account), this);
        item.addTextIconTextItem(getActivity().getResources().getText(R.string.settings).toString(), R.string.icon_profile);

        addLinesToPath(item);
        return ret;
    }

    /**
     * Replaces the button's listener with one where only onExpanded acts: once fully expanded, it
     * scrolls so the top of the requiredDocumnets view is shown in scrollView.
     */
    void addScrollTo(final ExpandButton expandButton, final ScrollView scrollView, int area) {
        expandButton.setListener(new ExpandButtonBase.Listener() {
            @Override
            public void onIteraction(View view) {
            }

            @Override
            public void onShow(View view) {
            }

            @Override
            public void onHide(View view) {
            }

            @Override
            public void onExpanded(View view) {
                final View root = getView();
                // Expansion can finish after the fragment's view is gone, so the lookup is skipped
                // then.
                if (root == null)
                    return;

                int top = root.findViewById(R.id.requiredDocumnets).getTop();
                Utils.makeVisible(expandButton, scrollView, top);
            }
        });
    }

    /**
     * True only when value has an "errors" object in which at least one key maps to a non-empty
     * array. A null value, no "errors", entries that are not arrays, or only empty arrays all give
     * false. Example: {"errors":{"email":[],"name":["Required"]}} returns true because of name.
     */
    boolean hasError(JSONObject value) {
        if (value == null)
            return false;

        JSONObject errors = value.optJSONObject("errors");
        if (errors == null)
            return false;

        Iterator<String> iter = errors.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            JSONArray values = errors.optJSONArray(key);
            if (values != null) {
                if (values.length() > 0)
                    return true;
            }
        }

        return false;
    }

    /**
     * Styles an edit text as the last input: semi-bold font and a Done action on the soft
     * keyboard.
     */
    void initLastField(final EditText victim) {
        getFontManager().setFont(victim, FontManager.Semi_Bold);
        victim.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * A "success" status shows the status and message as received. Otherwise the object under
     * opCode is read, and every string in every array of its "errors" object is joined one per
     * line. Example: {"login":{"errors":{"a":["x"],"b":["y"]}}} with opCode "login" shows
     * "x\ny\n", in key iteration order. A missing key or wrong type throws, the exception is only
     * printed, and nothing is shown.
     */
    private void showDialog(JSONObject response, String opCode) {
        if (response.has("status") && response.optString("status").equals("success")) {
            String msg = response.optString("message");
            showMessage(response.optString("status"), response.optString("message"));

        } else {
            try {
                JSONObject dialogObj = response.getJSONObject(opCode);
                if (dialogObj.has("errors")) {
                    final JSONObject errorsArray = dialogObj.getJSONObject("errors");
                    Iterator<String> it = errorsArray.keys();
                    final StringBuilder msg = new StringBuilder();
                    while (it.hasNext()) {
                        final JSONArray value = errorsArray.getJSONArray(it.next());
                        for (int i = 0; i < value.length(); i++) {
                            msg.append(value.getString(i));
                            msg.append("\n");
                        }
                    }
                    // An errors object whose arrays are all empty produces no message.
                    if (msg.length() > 0)
                        showMessage(getTransilation(R.string.error), msg.toString());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first fetch shows the progress bar and hides it on either outcome; on error nothing
        // is rendered and the sections from the layout stay as inflated.
        showProgressBar();

        getApi().getProfileForms(new RalnoRelAPI.ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject response) {
                hideProgressBar();
                updateFromNew(response);
            }

            @Override
            public void onError(Response error) {
                hideProgressBar();
            }
        });
    }

    /**
     * Same fetch as the initial load but silent: no progress bar, and errors are ignored.
     */
    void update() {
        getApi().getProfileForms(new RalnoRelAPI.ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject response) {
                updateFromNew(response);
            }

            @Override
            public void onError(Response error) {
            }
        });
    }

    /**
     * These getters let Form use this fragment as its fragment, picture provider and progress
     * holder.
     */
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
    public RalnoRelAPI.ResponseJsonListener getResponseListener() {
        return null;
    }

    /**
     * Hides every child instead of removing it, so the group is emptied on screen while the views
     * stay in the hierarchy.
     */
    public void hideChildren(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); ++i) {
            parent.getChildAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the group if at least one child is VISIBLE, and hides it otherwise, so an empty
     * header, footer or button row takes no space; a group with no children is hidden.
     */
    public void visibleIfAnyChildVisible(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); ++i) {
            View v = parent.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE) {
                parent.setVisibility(View.VISIBLE);
                return;
            }
        }

        parent.setVisibility(View.GONE);
    }

    /**
     * Renders any reply onto the existing view: the initial fetch, refreshes and submit replies
     * all come through here. It returns quietly if the view is gone. Any exception while rendering
     * is printed and skips the remaining forms.
     */
    void updateFromNew(JSONObject forms) {
        View root = getView();
        if (root == null)
            return;

        try {
            ScrollView scroll = (ScrollView) root.findViewById(R.id.scroll);

            // "success" and "error" statuses both show the message with an empty title; any other
            // status, or none, shows nothing.
            if (forms.has("status") && (forms.optString("status").equals("success") || forms.optString("status").equals("error"))) {
                showMessage("", forms.optString("message"));
            }

            // A reply without a "forms" array, such as a bare status reply, leaves every section
            // unchanged.
            JSONArray formsArray = forms.optJSONArray("forms");
            if (formsArray != null) {
                ViewGroup container = (ViewGroup) root.findViewById(R.id.forms);
                // All sections are hidden first, and only ids present in this reply are shown
                // again. Forms the server drops disappear, while their views stay available for
                // reuse.
                for (int i = 0; i < container.getChildCount(); i++) {
                    container.getChildAt(i).setVisibility(View.GONE);
                }
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (int i = 0; i < formsArray.length(); i++) {
                    JSONObject f = formsArray.optJSONObject(i);
                    final String id = f.optString("id");
                    // Sections are matched to form ids by view tag; an unknown id inflates a new
                    // profile_form section and appends it to the container.
                    ViewGroup v = (ViewGroup) Utils.findViewWithTagInChildren(container, id);
                    if (v == null) {
                        v = (ViewGroup) inflater.inflate(R.layout.profile_form, container, false);
                        container.addView(v);
                    }
                    v.setVisibility(View.VISIBLE);
                    v.setTag(id);
                    final JSONObject root_field = f.optJSONObject("root");
                    v.setTag(R.string.TEXT_TRANSLATE, false);

                    Form formCreator = formMap.get(id);
                    if (formCreator == null) {
                        formCreator = new Form(getContext(), getFontManager(), getApi());
                        formMap.put(id, formCreator);
                    }
                    formCreator.setAction(f.optString("action"));
                    formCreator.prefix = f.optString("prefix");
                    // The section view itself is used as the ExpandButton, so the profile_form
                    // layout must have an ExpandButton as its root.
                    final ExpandButton button = (ExpandButton) v;

                    final Arrow arrow = button.getArrow();
                    arrow.setRange(0, 180);

                    button.setButtonText(f.optString("title"));
                    button.getContainer().setBackgroundDrawable(createLineBottom());

                    TextView note = (TextView) v.findViewById(R.id.note);
                    if (note != null) {
                        final String n = f.optString("note", "");
                        // Note and footer HTML are only shown for forms without a "root" field.
                        // LinkMovementMethod makes the links in that HTML tappable.
                        if (n.length() > 0 && root_field == null) {
                            note.setText(Html.fromHtml(n));
                            if (Build.VERSION.SDK_INT >= 16)
                                ;
                            note.setMovementMethod(LinkMovementMethod.getInstance());
                            note.setVisibility(View.VISIBLE);
                        } else
                            note.setVisibility(View.GONE);
                    }
                    TextView footer = (TextView) v.findViewById(R.id.footer);
                    if (footer != null) {
                        final String fo = f.optString("footer", "");
                        if (fo.length() > 0 && root_field == null) {
                            footer.setText(Html.fromHtml(fo));
                            footer.setMovementMethod(LinkMovementMethod.getInstance());
                            footer.setVisibility(View.VISIBLE);
                        } else
                            footer.setVisibility(View.GONE);
                    }

                    if (button != null) {
                        final ExpandButtonBase.Listener listener = new ExpandButtonBase.Listener() {
                            @Override
                            public void onIteraction(View view) {
                                // Any user interaction clears the auto-scroll target, so from then
                                // on every section scrolls into view when expanded.
                                first = null;
                            }

                            @Override
                            public void onShow(View view) {
                                state.put(id, true);
                            }

                            @Override
                            public void onHide(View view) {
                                state.put(id, false);
                            }

                            @Override
                            public void onExpanded(View view) {
                                // Until the user interacts, only the designated first section
                                // scrolls, which keeps several sections opened by the server from
                                // each pulling the scroll position. It scrolls to the top of the
                                // forms container.
                                if (first == this || first == null) {
                                    Utils.makeVisible(button, scroll, container.getTop());
                                }
                            }
                        };

                        // Listeners are recreated on every redraw, so when first already holds the
                        // old listener of firstId it is moved to the new one; otherwise first
                        // would point at a listener no button uses.
                        if (first != null && id.equals(firstId)) {
                            first = listener;
                        }
                        button.setListener(listener);
                        // The server's "open" flag applies only the first time an id is seen since
                        // the view was created. Example: a form sent with open true expands and
                        // becomes first if none is set. If the user then collapses it, state holds
                        // false and later replies with open true are ignored.
                        if (!state.containsKey(id)) {
                            if (f.has("open")) {
                                boolean o = f.optBoolean("open", false);
                                if (o && first == null) {
                                    first = listener;
                                    firstId = id;
                                }
                                state.put(id, o);
                            }
                        }
                        // Sections with no recorded state, because there was no "open" key and no
                        // toggle, stay collapsed.
                        Boolean visState = state.get(id);
                        if (visState != null) {
                            if (visState) {
                                button.show();
                                button.getArrow().setUnfoldedState();
                            } else {
                                button.hide();
                                button.getArrow().setFoldedState();
                            }
                        } else button.hide();
                    }

                    // The builder is started with the form before any of its fields is created,
                    // and end is called on each field group afterwards.
                    formCreator.start(f);
                    ViewGroup buttons = (ViewGroup) v.findViewById(R.id.buttons);
                    ViewGroup header = (ViewGroup) v.findViewById(R.id.header_fields);
                    ViewGroup fields = (ViewGroup) v.findViewById(R.id.fields);
                    ViewGroup footer_fields = (ViewGroup) v.findViewById(R.id.footer_fields);
                    ViewGroup root_layout = (ViewGroup) v.findViewById(R.id.root);
                    // The root container is hidden by default. A form with a "root" field is drawn
                    // as that single field, and its header, body, footer and button groups are
                    // left as they were.
                    if (root_layout != null) {
                        root_layout.setVisibility(View.GONE);
                    }
                    if (root_field != null && root_layout != null) {
                        formCreator.createField(inflater, root_layout, root_field.optString("id"), root_field, f, this, root_layout);
                        root_layout.setVisibility(View.VISIBLE);
                        button.getContainer().setPadding(0, 0, 0, 0);
                    } else {
                        // Groups are processed header, footer, then body, each hidden and
                        // refilled. The buttons row is hidden once up front, so submit buttons
                        // from all three groups collect there.
                        JSONArray header_flds = f.optJSONArray("header_fields");
                        hideChildren(buttons);
                        hideChildren(header);
                        if (header_flds != null) {
                            updateFields(formCreator, header_flds, header, inflater, buttons, header, fields);
                        }
                        JSONArray footer_flds = f.optJSONArray("footer_fields");
                        hideChildren(footer_fields);
                        if (footer_flds != null) {
                            updateFields(formCreator, footer_flds, footer_fields, inflater, buttons, header, fields);
                        }
                        JSONArray flds = f.optJSONArray("fields");
                        hideChildren(fields);
                        if (flds != null) {
                            updateFields(formCreator, flds, fields, inflater, buttons, header, fields);
                        }
                        formCreator.end(header);
                        formCreator.end(footer_fields);
                        formCreator.end(fields);

                        // Groups are shown or hidden only after end, by whether any child ended up
                        // visible.
                        visibleIfAnyChildVisible(footer_fields);
                        visibleIfAnyChildVisible(header);
                        visibleIfAnyChildVisible(fields);
                        visibleIfAnyChildVisible(buttons);
                    }
                    // Fonts are reapplied to the whole screen after each form, because new field
                    // views may have been inflated.
                    getFontManager().updateFonts(root);

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Callback from Form for each field it creates. Only submit fields are handled: "style"
     * negative or positive picks the background, and any other value keeps the default. The click
     * posts the values collected under parent.
     */
    @Override
    public void onFieldCreated(final Form formCreator, final JSONObject field, View v, final ViewGroup parent) {
        if (v != null && "submit".equals(field.optString("type"))) {
            if ("negative".equals(field.optString("style", ""))) {
                v.setBackgroundResource(R.drawable.negative_button);
            } else if ("positive".equals(field.optString("style", ""))) {
                v.setBackgroundResource(R.drawable.positive_buton);
            }
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgressBar();

                    formCreator.post(getApi(), parent, new RalnoRelAPI.ResponseJsonListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // After a submit reply: "success" clears the entered values. logged_in
                            // false, where a missing key counts as true, triggers a profile
                            // refetch with its own progress display. The reply is then rendered,
                            // so "forms" refresh the sections and a status shows its message.
                            if (response.has("status") && response.optString("status").equals("success")) {
                                formCreator.clearValues();
                            }
                            if (!response.optBoolean("logged_in", true)) {
                                showProgressBar();
                                getApi().getProfile(new RalnoRelAPI.ResponseJsonListener() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        hideProgressBar();
                                    }

                                    @Override
                                    public void onError(Response error) {
                                        hideProgressBar();
                                    }
                                });
                            }

                            updateFromNew(response);
                            hideProgressBar();
                        }

                        @Override
                        public void onError(Response error) {
                            hideProgressBar();
                        }
                    });
                }
            });

        }
    }

    /**
     * Creates each field of one group through the shared Form builder and routes it by kind. A
     * "contract" link always goes into the header group, submit fields into the shared buttons
     * row, and everything else into parent. Entries that are not objects are skipped, and links
     * and plain fields get their background cleared.
     */
    public void updateFields(final Form formCreator, JSONArray fieldsArray, final ViewGroup parent, LayoutInflater inflater, ViewGroup buttons, final ViewGroup header, final ViewGroup fields) throws Exception {
        for (int i = 0; i < fieldsArray.length(); i++) {
            JSONObject field = fieldsArray.optJSONObject(i);
            if (field != null) {
                String id = field.optString("id");
                if ("contract".equals(id) && "link".equals(field.optString("type"))) {
                    View v = formCreator.createField(inflater, header, id, field, null, this, parent);
                    if (v != null)
                        v.setBackgroundDrawable(null);
                } else if ("submit".equals(field.optString("type"))) {
                    // The view created for a submit field is used as a Button for styling and the
                    // click handler.
                    final Button button = (Button) formCreator.createField(inflater, buttons, id, field, null, this, parent);
                    if ("negative".equals(field.optString("style", ""))) {
                        button.setBackgroundResource(R.drawable.negative_button);
                    } else if ("positive".equals(field.optString("style", ""))) {
                        button.setBackgroundResource(R.drawable.positive_buton);
                    }
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showProgressBar();
                            // The post collects values from the body fields group, whichever group
                            // declared the button; the reply is handled as in onFieldCreated.
                            formCreator.post(getApi(), fields, new RalnoRelAPI.ResponseJsonListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (response.has("status") && response.optString("status").equals("success")) {
                                        formCreator.clearValues();
                                    }
                                    if (!response.optBoolean("logged_in", true)) {
                                        showProgressBar();
                                        getApi().getProfile(new RalnoRelAPI.ResponseJsonListener() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                hideProgressBar();
                                            }

                                            @Override
                                            public void onError(Response error) {
                                                hideProgressBar();
                                            }
                                        });
                                    }

                                    updateFromNew(response);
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
                    View v = formCreator.createField(inflater, parent, id, field, null, this, parent);
                    if (v != null)
                        v.setBackgroundDrawable(null);
                }
            }
        }
    }
}
