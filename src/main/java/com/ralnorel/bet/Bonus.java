/*
 * Drives the bonus screen: the user types a bonus code and sends it, and the screen shows the
 * current active bonus and the rollover and frozen limit rows. onCreateView builds the breadcrumb
 * path and the form fields, and it starts with the active-bonus block hidden. onActivityCreated
 * and onLanguageChanged call update, which fetches the bonus state; the button calls applyBonus
 * with the typed code. Both responses go through updateLimits and then showActive, which picks the
 * nested "alternative_bonus" layout, the flat layout keyed by "code", or hides the block. Each
 * callback re-reads getView() and stops if the view is gone.
 */
package com.ralnorel.bet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

public class Bonus extends AccountFragment {

    @Override
    public void onLanguageChanged(Language before, Language after) {
        // The row titles and values come from the server response, not from local strings, so the
        // bonus state is fetched again after the base class handles the switch.
        super.onLanguageChanged(before, after);
        update();
    }

    @Override
    public void updateFromArguments(Bundle arguments) {
        // The view is checked before the arguments. If there is no view, no arguments or no
        // "bonus" key, the method returns and the field keeps its current text.
        final View view = getView();
        if (view == null) return;
        final EditText bonus_code = (EditText) view.findViewById(R.id.bonus_code);
        if (arguments == null) return;
        if (!arguments.containsKey("bonus")) return;

        bonus_code.setText(arguments.getString("bonus"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.bonus, container, false);

        // make this fragment close keyboard when tapping outside an active editText
        addCloseKeyboardFeature(view);
        // The scroll container is optional in the layout. When it is present it gets the same tap
        // handling as the root.
        final View scrollView = view.findViewById(R.id.bonus_scroll);
        if (scrollView != null) {
            addCloseKeyboardFeature(scrollView);
        }

        // The avatar loads only when the layout has this view and the API returns a URL. The cast
        // requires the view to be a URLBlureImage.
        final View image = view.findViewById(R.id.blurredAvatar);
        if (image != null) {
            final String url = getApi().getAvatarUrl();
            if (url != null) {
                ((URLBlureImage) image).setImageFromUrl(url);
            }
        }
        // The breadcrumb gets the account text item, which is passed to addGoto with this
        // fragment, then the bonus title with its icon, then the separator lines.
        PathItem path = (PathItem) view.findViewById(R.id.path);
        View account = path.addTextItem(R.string.account);
        path.addGoto(account,this);
        CharSequence text = getActivity().getResources().getText(R.string.bonus);
        path.addTextIconTextItem(text.toString(), R.string.icon_bonus);
        addLinesToPath(path);

        final EditText bonus_code = (EditText) view.findViewById(R.id.bonus_code);
        bonus_code.setHint(R.string.bonus_code);
        bonus_code.setBackgroundDrawable(null);
        // Unlike updateFromArguments, this does not check for the "bonus" key before reading it.
        Bundle arguments = getArguments();
        if (arguments != null) {
            bonus_code.setText(arguments.getString("bonus"));
        }
        // The frozen and rollover rows share the same setup. Each gets its hint, loses its
        // background drawable and stores the read-only background colour under COLOR_TAG.
        // limitView is reused for the second row.
        View limitView = view.findViewById(R.id.frozen);
        ((TextView)limitView.findViewById(R.id.text)).setHint(R.string.frozen_amount);
        limitView.setBackgroundDrawable(null);
        limitView.setTag(R.string.COLOR_TAG, getContext().getResources().getColor(R.color.form_field_readonly_back));

        limitView = view.findViewById(R.id.rollover);
        ((TextView)limitView.findViewById(R.id.text)).setHint(R.string.rollower_amount);
        limitView.setBackgroundDrawable(null);
        limitView.setTag(R.string.COLOR_TAG, getContext().getResources().getColor(R.color.form_field_readonly_back));

        final Button apply = view.findViewById(R.id.getBonusButton);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                // The code is sent exactly as typed, with no trimming or empty check.
                applyBonus(bonus_code.getText().toString());
            }
        });
        // The active-bonus block stays hidden until a response arrives and showActive decides what
        // to show.
        hideActive(view);
        return view;
    }

    /**
     * "alternative_bonus" wins over "code". On that path the old rollover and frozen rows are
     * hidden, even if updateLimits has just shown them. For example, a response with both
     * "rollover" and "alternative_bonus" ends with the rollover row hidden.
     */
    void showActive(JSONObject responseObject) {
        final View view = getView();
        if (view == null) return;
        if  (responseObject.has("alternative_bonus")) {
            hideOldLimits(view);
            showActiveNew(view, responseObject.optJSONObject("alternative_bonus"), responseObject);
        }
        else if (responseObject.has("code")) {
            showActive(view, responseObject);
        }
        else {
            hideActive(view);
        }
    }

    /**
     * Clears HINT_TAG on the text child and TEXT_TAG on the value child, then writes the title as
     * the hint and the value as the text.
     */
    void setTitleAndValue(View parent, String title, String value) {
        parent.findViewById(R.id.text).setTag(R.string.HINT_TAG, null);
        ((TextView) (parent.findViewById(R.id.text))).setHint(title);
        parent.findViewById(R.id.value).setTag(R.string.TEXT_TAG, null);
        ((TextView) (parent.findViewById(R.id.value))).setText(value);
    }

    /**
     * Uses "value" when it is present and falls back to "amount". For example,
     * {"title":"Rollover","amount":"50"} gives the hint "Rollover" and the value "50". A missing
     * title becomes the empty string from optString.
     */
    void setTitleAndValue(View parent, JSONObject json) {
        if (json.has("value")) {
            setTitleAndValue(parent, json.optString("title"), json.optString("value"));
        }
        else {
            setTitleAndValue(parent, json.optString("title"), json.optString("amount"));
        }
        parent.setBackgroundDrawable(null);
    }

    /**
     * Hides only the direct children. The show methods then make visible just the rows whose keys
     * exist in the response.
     */
    void hideChildren(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * Most rows come from the nested bonus object, but the product row falls back to the top-level
     * response. Any exception while filling the rows hides the whole block.
     */
    void showActiveNew(View view, JSONObject bonus, JSONObject responseObject) {
        final View srcLayout = view.findViewById(R.id.active_bonus);
        hideChildren((ViewGroup) srcLayout);

        try {
            View item = srcLayout.findViewById(R.id.active_code);
            if (bonus.has("code")) {
                setTitleAndValue(item, bonus.optJSONObject("code"));
                item.setVisibility(View.VISIBLE);
            }
            item = srcLayout.findViewById(R.id.active_product);
            if (bonus.has("product")) {
                setTitleAndValue(item, bonus.optJSONObject("product"));
                item.setVisibility(View.VISIBLE);
            }
            else if (responseObject.has("product")) {
                setTitleAndValue(item, responseObject.optJSONObject("product"));
                item.setVisibility(View.VISIBLE);
            }
            item = srcLayout.findViewById(R.id.active_time);
            if (bonus.has("bonus_usage_time")) {
                setTitleAndValue(item, bonus.optJSONObject("bonus_usage_time"));
                item.setVisibility(View.VISIBLE);
            }
            item = srcLayout.findViewById(R.id.active_bonus_amount);
            if (bonus.has("bonus_amount")) {
                setTitleAndValue(item, bonus.optJSONObject("bonus_amount"));
                item.setVisibility(View.VISIBLE);
            }
            if (bonus.has("progress")) {
                JSONObject progress = bonus.optJSONObject("progress");
                View progressView = srcLayout.findViewById(R.id.active_progress);
                ((TextView)(progressView.findViewById(R.id.text))).setText(progress.optString("title"));
                ((TextView)(progressView.findViewById(R.id.value))).setText(progress.optString("total_amount"));
                BonusProgressBar progressBar = ((BonusProgressBar)progressView.findViewById(R.id.progress));
                progressBar.setTexts(progress.optString("left_amount"),progress.optString("used_amount"),progress.optString("total_amount"));
                progressBar.setTypeface(getFontManager().getTypeface(FontManager.Semi_Bold));
                // used_percentage goes straight to setProgress, and the bar treats it as a
                // fraction of its width, so 0.5 fills half. The style is assigned after this call;
                // setProgress only requests a redraw, so the new style is still used when the bar
                // draws.
                progressBar.setProgress((float)progress.optDouble("used_percentage"));
                if ("rollover".equals(bonus.optString("type"))) {
                    progressBar.style = BonusProgressBar.ProgressStyleYellow;
                }
                else {
                    progressBar.style = BonusProgressBar.ProgressStyleGrey;
                }
                progressView.setBackgroundDrawable(null);
                progressView.setVisibility(View.VISIBLE);
            }
            // The frozen bar appears only for type "release" when frozen_amount is present. Its
            // three labels all get the value, and progress 0 makes it draw as a single full-width
            // background bar.
            if ("release".equals(bonus.optString("type")) && bonus.has("frozen_amount")) {
                JSONObject frozenAmount = bonus.optJSONObject("frozen_amount");
                View progressView = srcLayout.findViewById(R.id.freeze_progress);
                ((TextView)(progressView.findViewById(R.id.text))).setText(frozenAmount.optString("title"));
                ((TextView)(progressView.findViewById(R.id.value))).setText(frozenAmount.optString("value"));
                BonusProgressBar progressBar = ((BonusProgressBar)progressView.findViewById(R.id.progress));
                progressBar.setTexts(frozenAmount.optString("value"),frozenAmount.optString("value"),frozenAmount.optString("value"));
                progressBar.setTypeface(getFontManager().getTypeface(FontManager.Semi_Bold));
                progressBar.style = BonusProgressBar.ProgressStyleFrozen;
                progressBar.setProgress(0.0f);
                progressView.setBackgroundDrawable(null);
                progressView.setVisibility(View.VISIBLE);
            }

            srcLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            srcLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The flat layout reads all four rows from top-level keys, including "usage_time_till", and
     * hides each row whose key is missing. The progress rows stay hidden from hideChildren.
     */
    void showActive(View view, JSONObject responseObject) {
        final View srcLayout = view.findViewById(R.id.active_bonus);
        hideChildren((ViewGroup) srcLayout);

        try {
            View item = srcLayout.findViewById(R.id.active_code);
            if (responseObject.has("code")) {
                setTitleAndValue(item, responseObject.optJSONObject("code"));
                item.setVisibility(View.VISIBLE);
            }
            else {
                item.setVisibility(View.GONE);
            }
            item = srcLayout.findViewById(R.id.active_product);
            if (responseObject.has("product")) {
                setTitleAndValue(item, responseObject.optJSONObject("product"));
                item.setVisibility(View.VISIBLE);
            }
            else {
                item.setVisibility(View.GONE);
            }
            item = srcLayout.findViewById(R.id.active_time);
            if (responseObject.has("usage_time")) {
                setTitleAndValue(item, responseObject.optJSONObject("usage_time"));
                item.setVisibility(View.VISIBLE);
            }
            else {
                item.setVisibility(View.GONE);
            }
            item = srcLayout.findViewById(R.id.active_time_till);
            if (responseObject.has("usage_time_till")) {
                setTitleAndValue(item, responseObject.optJSONObject("usage_time_till"));
                item.setVisibility(View.VISIBLE);
            }
            else {
                item.setVisibility(View.GONE);
            }

            srcLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            srcLayout.setVisibility(View.GONE);
        }
    }

    void hideActive(View view) {
        view.findViewById(R.id.active_bonus).setVisibility(View.GONE);
    }

    /**
     * Used only on the "alternative_bonus" path, where the nested layout replaces these two rows.
     */
    void hideOldLimits(View view) {
        view.findViewById(R.id.rollover).setVisibility(View.GONE);
        view.findViewById(R.id.frozen).setVisibility(View.GONE);
    }

    /**
     * limitView first holds the rollover row, then the frozen row. Each row is visible only if
     * its key is present.
     */
    void updateLimits(JSONObject responseObject, View view) {
        View limitView = view.findViewById(R.id.rollover);
        if (responseObject.has("rollover")) {
            limitView.setVisibility(View.VISIBLE);
            setTitleAndValue(limitView, responseObject.optJSONObject("rollover"));
        }
        else {
            limitView.setVisibility(View.GONE);
        }
        limitView = view.findViewById(R.id.frozen);
        if (responseObject.has("frozen")) {
            limitView.setVisibility(View.VISIBLE);
            setTitleAndValue(limitView, responseObject.optJSONObject("frozen"));
        }
        else {
            limitView.setVisibility(View.GONE);
        }
    }

    /**
     * The progress bar is hidden first in both callbacks, before any early return, so it never
     * stays on screen after a reply.
     */
    void applyBonus(String code) {
        showProgressBar();
        ((Main) getActivity()).getApi().getBonus(code, new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                hideProgressBar();
                FragmentActivity activity = getActivity();
                View view = getView();
                if (response.object == null) return;
                if (activity == null) return;
                if (view == null) return;
                JSONObject responseObject = response.object;
                try {
                    // title, bonus_applied, success and message are read with getters that throw
                    // when a key is missing. The exception is caught below and then neither the
                    // message nor the active block is shown.
                    String title = responseObject.getString("title");
                    JSONObject message_with_amount = responseObject.getJSONObject("bonus_applied");
                    boolean success = message_with_amount.getBoolean("success");
                    String message = message_with_amount.getString("message");
                    // updateLimits runs before "amount" is read. A failed response that lacks an
                    // amount still updates the limit rows.
                    updateLimits(responseObject, view);

                    if (success) {
                        String amount = message_with_amount.getString("amount");
                        // For example, message "Bonus applied" with amount "10" becomes "Bonus
                        // applied 10". Failed attempts show the message alone.
                        message = String.format("%s %s", message, amount);
                    }
                    showMessage(title, message);
                    showActive(responseObject);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response response) {
                hideProgressBar();
            }
        });
    }

    /**
     * Same fetch as applyBonus but with no code and no message dialog. Only the limit rows and the
     * active block are refreshed.
     */
    void update() {
        showProgressBar();
        ((Main) getActivity()).getApi().getBonus(new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                hideProgressBar();
                if (response.object == null) return;
                View view = getView();
                if (view == null) return;
                try {
                    updateLimits(response.object, view);
                    showActive(response.object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response response) {
                hideProgressBar();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The initial fetch of the bonus state happens here.
        update();
    }
}
