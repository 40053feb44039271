/*
 * A search panel fragment that lists matching events and hands every chosen item to the host
 * activity's Listener. In the phone layout, the search field's watcher feeds getItems, which skips
 * repeats of the last query and drops replies to older ones. onCreateItems then rebuilds the
 * result list with the query highlighted. The field last is shared by these steps and is reset
 * when the panel is shown or the field is cleared. On tablets the panel floats over an overlay,
 * closes on touches outside the result list and fits its container to the visible window as the
 * keyboard comes and goes.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Pattern;

public class Search extends BaseFragment {
    /**
     * Set in myAttach from the attaching activity; the click and touch handlers call it without
     * null checks.
     */
    protected Listener listener;
    private static final String LOG_TAG = Search.class.getSimpleName();
    protected boolean focus = false;
    /**
     * Lowercase query last sent; getItems compares against it to skip repeats and to drop stale
     * replies.
     */
    protected String last;

    /**
     * Wraps each case-insensitive match of find in a coloured bold tag for Html.fromHtml;
     * Pattern.quote keeps regex characters in the query literal, and $1 keeps the text's own
     * casing, e.g. "Real Madrid" with "real" marks "Real".
     */
    String addColorTags(String text, String find){
        String replace = "<font color=\"" + getString(R.string.serach_active_color) +"\" ><b>$1</b></font>";
        String value = text.replaceAll("(?i)(" + Pattern.quote(find) + ")", replace);
        return value;
    }

    public interface Listener{
        void onSearchOpen(Search search);
        void onSearchHide();
        void onSearchClose();
        void onSearchOpenEvent(EventBundle eventObject);
        void onSearchOpenLiveEvent(EventBundle eventObject);
        void onSearchOpenCasino(String id);
        void onSearchOpenCasino(String title, String url);
    }

    @Override
    public void myAttach(Activity context) {
        super.myAttach(context);
        try {
            // The cast makes attach fail at once if the activity does not implement Listener.
            listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement AccountLoginListener");
        }
    }

    /**
     * Takes the visible window height in pixels, as reported by the tablet layout listener.
     */
    void setFromHeight(int height){
        View v = getView();
        if (v == null){
            return;
        }

        View container = v.findViewById(R.id.containerMain);
        container.getHeight();

        int[] p = new int[2];
        container.getLocationInWindow(p);

        int top = p[1];

        ViewGroup.MarginLayoutParams pm = (ViewGroup.MarginLayoutParams)container.getLayoutParams();

        // The container reaches from its top in the window down to the bottom of the visible area,
        // e.g. visible 1000 with top 200 gives 800.
        int h = (height - top);

        try {
            // A visible frame over 70% of the decor view counts as no keyboard and restores
            // MATCH_PARENT: 1000 of 1200 (0.83) fills, while 600 of 1200 (0.5) uses 600 minus the
            // top.
            if (height / (float) getActivity().getWindow().getDecorView().getHeight() > 0.7F) {
                h = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            // Layout params are set only on a change, so an unchanged height causes no new layout
            // pass.
            if (h != pm.height) {
                pm.height = h;
                container.setLayoutParams(pm);
            }
        }catch (Exception e){ e.printStackTrace(); }
    }
    @Override
    public void show(Main main) {
        super.show(main);
        // Cleared so that the first query typed after reopening is not skipped as a repeat.
        last = "";
        focus = true;
        View v = getView();
        if (v != null) focusSearch(v);
    }

    @Override
    public void onResume() {
        super.onResume();
        View v = getView();
        if (v != null) focusSearch(v);
    }

    @Override
    public void hide(Main main) {
        super.hide(main);
        focus = false;
        if (listener != null) listener.onSearchHide();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Constants.TABLET) {
            View v = inflater.inflate(R.layout.search, container, false);
            addCloseKeyboardFeature(v);

            View overlay = v.findViewById(R.id.overlay);
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSearchClose();
                }
            });

            overlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the touch keep going after the panel is asked to close.
                    listener.onSearchClose();
                    return false;
                }
            });

            final View containerMain = v.findViewById(R.id.containerMain);
            final View containerItems = v.findViewById(R.id.container);

            containerMain.setFocusableInTouchMode(true);
            containerMain.setFocusable(true);
            containerMain.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Rect outRect = new Rect();
                    containerItems.getHitRect(outRect);

                    // Touches inside the result list are left alone; any other touch on the main
                    // container closes the panel.
                    if (outRect.contains((int)event.getX(), (int)event.getY())) {
                        return false;
                    }
                    listener.onSearchClose();
                    return false;
                }
            });

            // resize the container when the visible window area (e.g. keyboard) changes
            v.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        // The listener fires on every layout pass; this stored height limits
                        // resizing to real changes in the visible frame.
                        private int last = 0;
                        @Override
                        public void onGlobalLayout() {
                            Activity a = getActivity();
                            // Layout callbacks can still arrive after the fragment has left its
                            // activity.
                            if (a == null) return;

                            Rect r = new Rect();
                            a.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                            if (last != r.height()){
                                last = r.height();
                                setFromHeight(r.height());
                            }
                        }
                    });

            return v;
        }

        View v = inflater.inflate(R.layout.search, container, false);
        addCloseKeyboardFeature(v.findViewById(R.id.container));

        View closeButton = v.findViewById(R.id.closeButtonContainer);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSearchClose();
            }
        });

        EditText searcText = v.findViewById(R.id.leftSearchButton);
        addTextChangedListener(searcText);

        focus = true;

        final View containerMain = v.findViewById(R.id.containerMain);
        if (containerMain != null) {
            addCloseKeyboardFeature(containerMain);
        }

        final View containerItems = v.findViewById(R.id.container);
        // Hidden until results arrive; the result builders show it only when there is at least one
        // item.
        containerItems.setVisibility(View.GONE);

        containerMain.setFocusableInTouchMode(true);
        containerMain.setFocusable(true);
        containerMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Rect outRect = new Rect();
                containerItems.getHitRect(outRect);

                if (outRect.contains((int)event.getX(), (int)event.getY())) {
                    return false;
                }
                listener.onSearchClose();
                return false;
            }
        });

        addCloseKeyboardFeature(v);
        return v;
    }

    /**
     * Phones only: focuses the search field and shows the soft keyboard once it has focus; on
     * tablets nothing happens.
     */
    void focusSearch(View v){
        if (!Constants.TABLET) {

            final EditText searchText = v.findViewById(R.id.leftSearchButton);
            // Installed before requestFocus so that the focus change it causes opens the keyboard.
            searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
            searchText.requestFocus();
            focus = false;
        }
    }

    public void addTextChangedListener(EditText searcText) {

        searcText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String text = searcText.getText().toString();
                // Queries go out lowercased, so "Ajax" and "ajax" count as the same query; empty
                // text clears the list and last instead, so retyping the earlier query runs again.
                if (text.length() > 0) {
                    getItems(text.toLowerCase());
                } else {
                    last = "";
                    View v = getView();
                    if (v != null) {
                        ViewGroup container = v.findViewById(R.id.container);
                        container.removeAllViews();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

    }

    void getItems(final String search) {
        if (search.equals(last)) {
            return;
        }
        last = search;

        // last is already updated when there is no view, so the same query is skipped later too.
        if (getView() == null) return;
        getApi().getSearch(search, new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                // Only the answer to the latest query is shown.
                if (!search.equals(last)) return;

                // The reply may be a bare array or an object holding the list; the array is
                // checked first.
                if (null != response.arrray) {
                    onCreateItems(response.arrray, search);
                } else if (null != response.object) {
                    onCreateItemsFromObject(response.object, search);
                }
            }

            @Override
            public void onError(Response response) {
            }
        });
    }

    void onCreateItemsFromObject(JSONObject object, String search) {
        if (getView() == null) return;
        try {
            //create search result items
            JSONArray objects = object.getJSONArray("results");
            onCreateItems(objects, search);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called before every result opens: phones drop focus from the search field, and both layouts
     * hide the keyboard.
     */
    protected void ClearFocus(){
        View v = getView();
        if (v != null) {
            if (!Constants.TABLET) {
                View searchText = v.findViewById(R.id.leftSearchButton);
                searchText.clearFocus();
            }

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    void onCreateItems(JSONArray objects, String search) {
        View v = getView();
        if (v == null) return;

        try {
            ViewGroup container = v.findViewById(R.id.container);
            // Cleared on each reply so that rows from earlier queries never remain.
            container.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final String search_lower = search.toLowerCase();

            if (objects.length() > 0) {
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }

            for (int i = 0; i < objects.length(); ++i) {

                JSONObject eventObject = objects.getJSONObject(i);

                String text = addColorTags(eventObject.getString("name"), search_lower);
                final boolean live = eventObject.getBoolean("live");

                if (live) {
                    // Appended after highlighting, so "(LIVE)" itself is never marked.
                    text += " (LIVE)";
                }

                View item = inflater.inflate(R.layout.search_item, container, false);
                URLImage iv = item.findViewById(R.id.image);
                iv.setImageResource(Utils.getIconId(eventObject.getInt("sport_id"), getActivity()));

                TextView tv = item.findViewById(R.id.text);
                tv.setText(Html.fromHtml(text));

                item.setClickable(true);
                final EventBundle eventObj = new EventBundle();
                // optString gives a default when a key is absent, but getString and getBoolean
                // throw, which ends the loop in the catch below.
                eventObj.eventId = eventObject.optString("id");
                eventObj.tournamentTitle = eventObject.getString("name");
                eventObj.eventTitle = "";
                eventObj.date = eventObject.getString("date");
                eventObj.high = false;
                eventObj.sportId = eventObject.optInt("sport_id");
                eventObj.sportName = eventObject.optString("sport_title");
                // Falls back to sport_name when sport_title is absent or empty.
                if (eventObj.sportName.isEmpty())
                    eventObj.sportName = eventObject.optString("sport_name");
                eventObj.country = eventObject.optString("country_name");
                // optString turns a JSON null into the text "null", so a null country becomes an
                // empty string.
                if (eventObject.isNull("country_name")) {
                    eventObj.country = "";
                }

                // Live results open through onSearchOpenLiveEvent and others through
                // onSearchOpenEvent, each after hiding the keyboard.
                if (live) {
                    eventObj.live = true;
                    item.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ClearFocus();
                            listener.onSearchOpenLiveEvent(eventObj);
                        }
                    });
                } else {

                    item.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ClearFocus();
                            listener.onSearchOpenEvent(eventObj);
                        }
                    });
                }

                container.addView(item);

            }
            // Fonts are applied to all new rows at once; if the loop fails, rows already added
            // stay visible without this step.
            getFontManager().updateFonts(container);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hands this instance to the host once the activity has been created.
        listener.onSearchOpen(this);
    }
}
