/*
 * Base for screens hosted by the Main activity, giving them access to its managers, translated
 * strings, message dialogs built from JSON responses, divider drawables, a progress bar and
 * soft-keyboard hiding. Lifecycle hooks tie it together: translations and fonts are applied when
 * the activity is created, the fragment listens for language changes between onStart and onStop,
 * and onDestroyView strips touch and click listeners and drops the dialog layout listener. A
 * global-layout listener can also move a dialog up when the visible window height shrinks.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseFragment extends Fragment implements LanguageManager.Listener, ProgressHolder {
    private final static String LOG_TAG = BaseFragment.class.getSimpleName();

    /**
     * Stroke size handed to every divider drawable made below.
     */
    static final float lineSize = 0;
    private boolean lowMemory = false;
    private boolean fragmentVisible = false;
    private ViewTreeObserver.OnGlobalLayoutListener dialogHeightListener;
    private ViewTreeObserver dialogHeightObserver;

    /**
     * Resolves the resource string first and uses that text as the lookup key into the
     * translations, falling back to def.
     */
    public String getTransilation(int resId, String def) {
        return getTransilation(getString(resId), def);
    }

    public String getTransilation(int resId) {
        return getTransilation(getString(resId));
    }

    public String getTransilation(String s, String def) {
        return getTransilations().get(s, def);
    }

    public String getTransilation(String s) {
        return getTransilations().get(s);
    }

    /**
     * Chooses a background by build type and tablet flag; for the LT build on a phone no
     * background is set at all.
     */
    public void addLinesToPath(PathItem v){
        if (BuildConfig.type == AppType.LT) {
            if (Constants.TABLET) {
                v.setBackgroundDrawable(createFillLineBottom(getResources().getColor(R.color.tablet_path_back)));
            }
        } else {
            if (Constants.TABLET) {
                v.setBackgroundDrawable(createFillLineBottom(getResources().getColor(R.color.light_grey_back_1)));
            } else {
                v.setBackgroundDrawable(createLineTopBottom());
            }
        }
    }

    /**
     * androidx's onAttach(Context) calls the deprecated onAttach(Activity) when the host is an
     * activity, so myAttach can run twice per attach and overrides must tolerate repeated calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        myAttach(activity);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        myAttach(getActivity());
    }

    /**
     * Hook for subclasses; empty here.
     */
    public void myAttach(Activity activity) {

    }



    public void updateFromArguments(Bundle bundle) {
    }

    /**
     * Reflects only show and hide calls from Main, not the fragment lifecycle.
     */
    public boolean getFragmentVisible() {
        return fragmentVisible;
    }

    public void show(Main main) {
        fragmentVisible = true;
    }

    public void hide(Main main) {
        fragmentVisible = false;
    }

    /**
     * Any earlier listener is removed first so only one is registered. The listener compares the
     * visible frame height with the last one it saw and repositions the dialog only when that
     * height changes, for example when the soft keyboard opens or closes.
     */
    void addDialogHeightListener(View dialog) {
        removeDialogHeightListener();
        dialogHeightObserver = dialog.getViewTreeObserver();
        dialogHeightListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private int last = 0;

            @Override
            public void onGlobalLayout() {
                Activity activity = getActivity();
                if (activity != null) {
                    Rect dim = new Rect();
                    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(dim);
                    if (last != dim.height()) {
                        last = dim.height();
                        setDialogFromHeight(dim.height());
                    }
                }
            }
        };
        dialogHeightObserver.addOnGlobalLayoutListener(dialogHeightListener);



    }

    /**
     * Removes the listener from the stored observer while it is still alive, and also from the
     * decor view's current observer, because an observer obtained before attachment is merged into
     * the window's observer and stops being alive.
     */
    private void removeDialogHeightListener() {
        if (dialogHeightListener == null)
            return;
        if (dialogHeightObserver != null && dialogHeightObserver.isAlive())
            dialogHeightObserver.removeGlobalOnLayoutListener(dialogHeightListener);
        Activity activity = getActivity();
        View decor = activity != null ? activity.getWindow().peekDecorView() : null;
        if (decor != null && decor.getViewTreeObserver().isAlive())
            decor.getViewTreeObserver().removeGlobalOnLayoutListener(dialogHeightListener);
        dialogHeightListener = null;
        dialogHeightObserver = null;
    }

    /**
     * Needs views with ids allContent and dialog in the fragment view, and the dialog's layout
     * params must be margin params. The dialog_top_margin dimension is the top margin used when
     * the dialog already fits.
     */
    void setDialogFromHeight(int bottom) {
        Activity activity = getActivity();
        View v = getView();
        if (v != null && activity != null) {
            int defHeight = activity.getResources().getDimensionPixelSize(R.dimen.dialog_top_margin);
            View allContent = v.findViewById(R.id.allContent);
            int offset[] = new int[2];
            allContent.getLocationInWindow(offset);
            View alert = v.findViewById(R.id.dialog);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)alert.getLayoutParams();

            // shrink the top margin so the dialog fits above the visible bottom
            int dialogBottom = alert.getHeight() + defHeight + offset[1];
            // Example: default margin 100, dialog height 500 and window offset 50 put the dialog
            // bottom at 650; a visible bottom of 600 leaves margin 50, while 400 gives -150, which
            // is clamped to 0.
            if (dialogBottom > bottom) {
                defHeight -= dialogBottom - bottom;

                if (defHeight < 0) {
                    defHeight = 0;
                }
            }
            lp.topMargin = defHeight;
            alert.setLayoutParams(lp);
        }

    }

    /**
     * optString yields an empty string for a missing key, so presence is tested by length. An
     * error takes precedence over a message and returns true even when no activity is left to show
     * it; a plain message is shown but returns false.
     */
    boolean showErrorOrMessage(JSONObject ob) {
        String message = ob.optString("message");
        String error = ob.optString("error");
        if (error != null && error.length() > 0) {
            FragmentActivity activity = getActivity();
            if (activity == null)
                return true;
            DialogFactory.showMessage(activity, getFontManager(), message, error, getLanguageManager().getTranslations().get(getString(R.string.ok)));
            return true;
        } else if (message != null && message.length() > 0) {
            FragmentActivity activity = getActivity();
            if (activity == null)
                return false;
            DialogFactory.showMessage(activity, getFontManager(), null, message, getLanguageManager().getTranslations().get(getString(R.string.ok)));
            return false;
        } else {
            return false;
        }
    }

    /**
     * Joins every non-null entry of each field's errors array into one newline-separated text and
     * shows it under title; keys whose value is not an object with an errors array are skipped.
     * Example: two fields with one error each give two lines and a true result; no errors shows
     * nothing and returns false.
     */
    public boolean showErrorsOffFields(String title, JSONObject ob) {
        Iterator<String> iterator = ob.keys();
        StringBuilder linesBuilder = new StringBuilder();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject fieldErroObj = ob.optJSONObject(key);
            if(fieldErroObj == null)
                continue;
            JSONArray errors = fieldErroObj.optJSONArray("errors");
            if(errors == null)
                continue;

            for(int i = 0; i < errors.length(); ++i) {
                if(!errors.isNull(i))
                    linesBuilder.append(errors.optString(i, "")).append("\n");
            }
        }

        String lines = linesBuilder.toString();
        if(lines.length() > 0) {
            showMessage(title, lines);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns only the first non-null error found in fields' key iteration order, or null when
     * obj, fields or any error is missing.
     */
    public String getError(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        JSONObject fields = obj.optJSONObject("fields");
        if (fields == null) {
            return null;
        }
        Iterator<String> iterator = fields.keys();
        StringBuilder linesBuilder = new StringBuilder();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject json = fields.optJSONObject(key);
            if (json == null) {
                continue;
            }
            JSONArray errors = json.optJSONArray("errors");
            if (errors == null) {
                continue;
            }
            for (int i = 0; i < errors.length(); ++i) {
                if (!errors.isNull(i)) {
                    return errors.optString(i, "");
                }
            }
        }

        return null;
    }



    public void showHtmlMessage(String html){
        if(html == null || html.length() == 0)
            return;
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        DialogFactory.showMessage(activity, getFontManager(), null, html, getLanguageManager().getTranslations().get(getString(R.string.ok)));
    }


    public WeakEventsManager getWeakEventsManager(){
        return getMain().getWeakEventsManager();
    }

    /**
     * Empty or null messages and a detached fragment are ignored; showMessage(title, message)
     * below skips only the detached case.
     */
    public void showMessage(String message) {
        if(message == null || message.length() == 0)
            return;
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        DialogFactory.showMessage(activity, getFontManager(), null, message, getLanguageManager().getTranslations().get(getString(R.string.ok)));
    }

    String getTranslated(int resId) {
        return getLanguageManager().getTranslations().get(getString(resId));
    }

    public void showMessage(String title, String message) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        DialogFactory.showMessage(activity, getFontManager(), title, message, getLanguageManager().getTranslations().get(getString(R.string.ok)));
    }

    /**
     * StateListDrawable uses the first state that matches, so the wildcard fill entry must stay
     * last as the fallback for pressed and focused.
     */
    Drawable getRoundCornersButton(int fillColor, int selectColor) {
        StateListDrawable background = new StateListDrawable();

        int cornerSize = getResources().getDimensionPixelSize(R.dimen.button_corners);

        background.addState(new int[] {android.R.attr.state_pressed}, new RoundCornersButtonDrawable(cornerSize, selectColor));
        background.addState(new int[] {android.R.attr.state_focused}, new RoundCornersButtonDrawable(cornerSize, selectColor));
        background.addState(StateSet.WILD_CARD, new RoundCornersButtonDrawable(cornerSize, fillColor));
        return background;
    }

    public Drawable createLineBottom() {
        return new LineBottom(getResources().getColor(R.color.divider), lineSize);
    }

    public Drawable createLineTopBottom() {
        return new LineTopBottom(getResources().getColor(R.color.divider), lineSize);
    }

    public Drawable createFillLineBottom(int color) {
        return new WhiteLineBottom(getResources().getColor(R.color.divider), lineSize, color);
    }

    public Drawable createFillLineBottom(int lineColor, int fillColor) {
        return new WhiteLineBottom(getResources().getColor(lineColor), lineSize, getResources().getColor(fillColor));
    }

    public Drawable createFillLineTopBottom(int lineColor, int fillColor) {
        return new LineTopBottomBack(getResources().getColor(lineColor), lineSize, getResources().getColor(fillColor));
    }

    public Drawable createLineTopBottom(int topColor, int bottomColor) {
        return new LineTopBottomNew(topColor, bottomColor, lineSize);
    }



    /**
     * Set once by onLowMemory and never cleared here.
     */
    public boolean isLowMemory() {
        return lowMemory;
    }

    @Override
    public void onLowMemory() {
        lowMemory = true;
        super.onLowMemory();
    }

    /**
     * Does nothing when the view is gone or has no view with id progressBar.
     */
    @Override
    public void showProgressBar() {
        View v = getView();
        if (v != null) {
            View b = v.findViewById(R.id.progressBar);
            if (b != null) {
                b.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void hideProgressBar() {
        View v = getView();
        if (v != null) {
            View b = v.findViewById(R.id.progressBar);
            if (b != null) {
                b.setVisibility(View.GONE);
            }
        }

    }



    @Override
    public void onDestroyView() {
        // Clears listeners before super so that nothing in the view tree keeps pointing at this
        // fragment through them.
        View v = getView();
        if(v != null)
            removeClickListeners((ViewGroup)v);
        removeDialogHeightListener();
        super.onDestroyView();
    }

    /**
     * Makes the view focusable in touch mode so that a touch can take focus from a text field; the
     * listener returns false so the touch is still handled normally.
     */
    public void addCloseKeyboardFeature(View v) {
        if(v == null)
            return;
        v.setFocusableInTouchMode(true);
        v.setFocusable(true);
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideSoftKeyboard();
                return false;
            }
        });
    }

    /**
     * Same touch handling as addCloseKeyboardFeature, without the null check or the focusable
     * changes.
     */
    public void addCloseKeyboardFeatureOnTouch(View v) {


        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideSoftKeyboard();
                return false;
            }
        });

    }

    /**
     * Uses the window token of the currently focused view; nothing happens when no view has focus.
     */
    public void hideSoftKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * These accessors assume the host activity is Main; when the fragment is detached getActivity
     * is null and calling through it throws NullPointerException.
     */
    public RalnoRelAPI getApi() {
        return ((Main) getActivity()).getApi();
    }

    FontManager getFontManager() {
        return ((Main) getActivity()).getFontManager();
    }

    Icons getIcons() {
        return ((Main) getActivity()).getIcons();
    }

    OddsManager getOddsManager() {
        return ((Main) getActivity()).getOddsManager();
    }

    LanguageManager getLanguageManager() {
        return ((Main) getActivity()).getLanguageManager();
    }

    EventsManager getEventsManager() {
        return ((Main) getActivity()).getEventsManager();
    }

    EventsManager getSlidesEventsManager() {
        return ((Main) getActivity()).getSlidesEventsManager();
    }

    BetslipManager getBetslipManager() {
        return ((Main) getActivity()).getBetslipManager();
    }

    Tracking getTracking() {
        return ((Main) getActivity()).getTracking();
    }

    Casino getCasino() {
        return ((Main) getActivity()).getCasino();
    }

    CasinoLive getCasinoLive() {
        return ((Main) getActivity()).getCasinoLive();
    }

    Translations getTransilations() {
        return getLanguageManager().getTranslations();
    }

    /**
     * Shows the progress bar when it is constructed, so it should be built just before the request
     * is sent; either outcome hides the bar before forwarding to the wrapped listener, which may
     * be null.
     */
    class SpinnerResponseListener implements RalnoRelAPI.ResponseListener {

        private final RalnoRelAPI.ResponseListener listener;

        SpinnerResponseListener(RalnoRelAPI.ResponseListener listener) {
            showProgressBar();
            this.listener = listener;
        }

        @Override
        public void onResponse(Response response) {
            hideProgressBar();
            if (listener != null) {
                listener.onResponse(response);
            }
        }

        @Override
        public void onError(Response response) {
            hideProgressBar();
            if (listener != null) {
                listener.onError(response);
            }
        }

    }

    AnimationUtils getAnimationUtils() {
        return ((Main) getActivity()).getAnimationUtils();
    }

    public Main getMain() {
        return (Main) getActivity();
    }

    public void showNetworkError() {
        Main m = (Main)getActivity();
        if (m != null) {
            m.showNetworkError();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hides the keyboard left over from the previous screen, then translates and restyles the
        // freshly created view.
        hideSoftKeyboard();

        View view = getView();
        if (view != null) {
            getLanguageManager().updateTransilations(view);
            getFontManager().updateFonts(view);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getLanguageManager().addListener(this);
    }

    @Override
    public void onStop() {
        getLanguageManager().removeListener(this);
        super.onStop();
    }

    /**
     * Variant for subclasses that skip keyboard hiding; it calls Fragment's onActivityCreated
     * directly, bypassing this class's override.
     */
    public void onActivityCreatedSimple(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view != null) {
            getLanguageManager().updateTransilations(view);
            getFontManager().updateFonts(view);
        }
    }

    /**
     * Static class holding the fragment through a weak reference, so a view keeping this listener
     * does not keep the fragment alive; it hides the keyboard when a view gains focus.
     */
    private static class MyOnFocusChangeListener implements View.OnFocusChangeListener {

        private final WeakReference<BaseFragment> baseFragmentWeak;

        public MyOnFocusChangeListener(BaseFragment fragment) {
            baseFragmentWeak = new WeakReference<BaseFragment>(fragment);
        }

        @Override
        public void onFocusChange(View view, boolean b) {
            if (b) {
                BaseFragment fragment = baseFragmentWeak.get();
                if (fragment != null) {
                    fragment.hideSoftKeyboard();
                }
            }
        }

    }


    /**
     * AdapterView rejects setOnClickListener with an exception, so adapter views keep their
     * listeners while their children are still cleared recursively.
     */
    private void removeClickListeners(final ViewGroup group) {
        int count = group.getChildCount();
        for (int i = 0; i < count; ++i) {
            View v = group.getChildAt(i);
            if (v instanceof ViewGroup) {
                if (!(v instanceof AdapterView)) {
                    v.setOnClickListener(null);
                    v.setOnTouchListener(null);
                }
                removeClickListeners((ViewGroup) v);
            } else if (v != null) {
                v.setOnClickListener(null);
                v.setOnTouchListener(null);
            }
        }
    }

    /**
     * Called only while registered between onStart and onStop, so stopped fragments are
     * re-translated when they next create their view.
     */
    @Override
    public void onLanguageChanged(Language oldLang, Language newLang) {
        View view = getView();
        if (view == null) {
            return;
        }
        getLanguageManager().updateTransilations(view);
    }
}
