/*
 * Holds the current user's session state: login flag, profile strings, balance, and a bitmask of
 * enabled TV streams. update fills it from a profile JSON object, updateFromBalance infers login
 * from a balance reply, and clear resets it. Each of these first notifies every listener through
 * onUserChanged, and afterwards calls onUserLoginChange only if loggedIn flipped. update also
 * writes the global Constants.USE_ONE_STEP_BETSLIP.
 */
package com.ralnorel.bet;

import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class User {

    interface Listener {
        void onUserChanged(User u);
        void onUserLoginChange(User u);
    }

    /**
     * Listeners for user changes
     */
    private final WeakHashMap<Listener,Object> listeners = new WeakHashMap<>();

    /**
     * The new listener receives the current state at once. Because the map keys are weak, the
     * caller must keep its own reference, or the listener can drop out silently.
     */
    void addListener(Listener listener) {
        listeners.put(listener, null);
        if(listener != null) {
            listener.onUserChanged(this);
        }
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }


    public void updateListeners() {
        // Listeners must not add or remove listeners inside this callback, or the keySet iteration
        // fails with ConcurrentModificationException.
        for(Listener l : listeners.keySet()) {
            l.onUserChanged(this);
        }
    }

    public void updateLoginListeners() {
        for(Listener l : listeners.keySet())
            l.onUserLoginChange(this);
    }
    
    private boolean loggedIn = false;

    private String nick = "";

    private String user_name = "";

    private String balance = "";

    private String avatarUrl = "";

    private String user_id = "";

    private String user_email = "";

    private String player_id="";

    private String betting_account = "";

    private int streamMask = 0;

    public CashoutButtonsStates cashoutStates;

    User(CashoutButtonsStates cashoutStates) {
        this.cashoutStates = cashoutStates;
    }

    String getPlayerId(){return player_id;};
    void setPlayerId(String p_id){player_id=p_id;};

    public void setBalance(String balance) {
        this.balance = balance;
        updateListeners();
    }

    public void updateFromBalance(RalnoRelAPI ba, JSONObject o) {
        boolean oldLogin = this.loggedIn;

        // Login is inferred only from the presence of the key, e.g. {"balance":"12.50"} means
        // logged in and {} means logged out.
        if(o.has("balance")) {
            this.balance = o.optString("balance");
            this.loggedIn = true;
        } else {
            this.loggedIn = false;
        }

        updateListeners();

        // On a logout transition, a profile request is issued with a null argument before the
        // login listeners run.
        if(oldLogin != this.loggedIn) {
            if (!this.loggedIn) {
                ba.getProfile(null);
            }
            updateLoginListeners();
        }
    }

    public void update(JSONObject o) {
        boolean oldLogin = loggedIn;

        // A missing key gives false, so a reply without logged_in counts as a logout.
        this.loggedIn = o.optBoolean("logged_in");

        this.nick = o.optString("nick");

        this.user_name = o.optString("name");
        this.betting_account = o.optString("betting_account", "");
        this.balance = o.optString("balance");

        this.avatarUrl = o.optString("avatar");

        this.user_id = o.optString("id", "");
        this.user_email = o.optString("email", "");

        // If features is missing, the flag is forced to false; if betslipv2 is missing inside it,
        // the current value stays.
        JSONObject features = o.optJSONObject("features");
        if (features != null) {
            Constants.USE_ONE_STEP_BETSLIP = features.optBoolean("betslipv2", Constants.USE_ONE_STEP_BETSLIP);
        } else Constants.USE_ONE_STEP_BETSLIP = false;

        // stream bits: nubo = 1, img = 2, perform = 4, unas = 8
        JSONObject streams = o.optJSONObject("tv_streams");
        // Without tv_streams the previous mask is kept; with it, the mask is rebuilt from zero,
        // e.g. img and perform true give IMG|PERFORM.
        if (streams != null) {
            this.streamMask = 0;
            if (streams.optBoolean("nubo",false)) {
                streamMask |= Stream.NUBO;
            } else {
                streamMask &= ~Stream.NUBO;
            }
            if (streams.optBoolean("perform",false)) {
                streamMask |= Stream.PERFORM;
            } else {
                streamMask &= ~Stream.PERFORM;
            }
            if (streams.optBoolean("img",false)) {
                streamMask |= Stream.IMG;
            } else {
                streamMask &= ~Stream.IMG;
            }
            if (streams.optBoolean("unas",false)) {
                streamMask |= Stream.UNAS;
            } else {
                streamMask &= ~Stream.UNAS;
            }
            // the nubo bit is always cleared
            streamMask &= ~Stream.NUBO;
        }

        updateListeners();

        if (oldLogin != loggedIn) {
            updateLoginListeners();
        }
    }

    /**
     * user_id, user_email, betting_account and player_id keep their values here; only the fields
     * below are reset.
     */
    public void clear() {
        boolean oldLogin = loggedIn;
        this.loggedIn = false;
        this.nick = "";
        this.user_name = "";
        this.balance = "";
        this.avatarUrl = "";
        streamMask = 0;

        cashoutStates.clear();

        updateListeners();
        if (oldLogin != loggedIn) {
            updateLoginListeners();
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isBalanceEmpty() {
        // Treats the balance as empty when every run of digits is zero or there are no digits:
        // "0.00" and "" give true, "0.50" gives false. A digit run beyond int range throws
        // NumberFormatException.
        Matcher m = Pattern.compile("[0-9]+").matcher(balance);
        while(m.find()) {
            int i = Integer.parseInt(m.group());
            if(i != 0) return false;
        }
        return true;
    }

    public String getNick() {
        return nick;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getBalance() {
        return balance;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getStreamMask() {
        return streamMask;
    }

    public String getBettingAccount() {
        return betting_account;
    }
    
    public String getId() {
        return user_id;
    }

    public String getEmail() {
        return user_email;
    }
}
