/*
 * Holds three flags for the residence, id and payment document slots of a profile menu and
 * notifies weakly held listeners when they change. updateFromDocuments fills the flags from a
 * form's field definitions, update from a profile's documents block. Both clear needToUpdate only
 * after a full parse and notify every listener only when at least one flag changed.
 */
package com.ralnorel.bet;

import java.util.WeakHashMap;

import org.json.JSONObject;

class ProfileMenuState {
    interface Listener {
        void onProfileMenuStateChanged(ProfileMenuState profileMenuState);
    }

    /**
     * Weak keys let listeners be collected without removal; the map serves as a set and every
     * value is null.
     */
    private final WeakHashMap<Listener, Object> listeners = new WeakHashMap<>();

    void addListener(Listener listener) {
        listeners.put(listener, null);
    }

    /**
     * Stays true until one of the update methods parses all three entries.
     */
    boolean needToUpdate = true;
    boolean residence = false, payment = false, id = false;

    /**
     * Each flag becomes true when its field has a non-empty disabled value. A missing form, fields
     * or field object throws and is logged; flags set before the failure keep their new values and
     * changed reflects only those.
     */
    boolean updateFromDocuments(JSONObject documents) {
        boolean changed = false;
        try {
            JSONObject fields = documents.optJSONObject("form").optJSONObject("fields");
            boolean residenceDisabled = isDisabled(fields.getJSONObject("image_residence"));
            // changed accumulates, e.g. residence flips from false to true while id and payment
            // stay the same, so the method returns true.
            changed = residenceDisabled != residence;
            residence = residenceDisabled;

            boolean idDisabled = isDisabled(fields.getJSONObject("image_id"));
            changed = changed || idDisabled != id;
            id = idDisabled;

            boolean paymentDisabled = isDisabled(fields.getJSONObject("image_payment_proof"));
            changed = changed || paymentDisabled != payment;
            payment = paymentDisabled;

            needToUpdate = false;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (changed) {
            for (Listener l : listeners.keySet()) {
                l.onProfileMenuStateChanged(this);
            }
        }
        return changed;
    }

    boolean isDisabled(JSONObject fieldJson) {
        // A present but empty value, as in "disabled": "", counts as not disabled.
        return fieldJson.has("disabled") && !fieldJson.optString("disabled","").isEmpty();
    }

    /**
     * A flag becomes true when its documents entry has a status key; without a documents key
     * nothing changes and needToUpdate stays true.
     */
    boolean update(JSONObject profile) {
        boolean changed = false;
        try {
            if (profile.has("documents")) {
                JSONObject documents = profile.getJSONObject("documents");
                boolean residenceEnabled = documents.getJSONObject("residence").has("status");
                changed = residenceEnabled != residence;
                residence = residenceEnabled;

                boolean idEnabled = documents.getJSONObject("id").has("status");
                changed = changed || idEnabled != id;
                id = idEnabled;

                boolean paymentEnabled = documents.getJSONObject("payment").has("status");
                changed = changed || paymentEnabled != payment;
                payment = paymentEnabled;

                needToUpdate = false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (changed) {
            for (Listener l : listeners.keySet()) {
                l.onProfileMenuStateChanged(this);
            }
        }
        return changed;
    }
}
