/*
 * Feeds User.update three JSON payloads in turn and checks the listener callbacks and the derived
 * state after each one. The shared static one-step flag is checked along the way.
 */
package com.ralnorel.bet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    /** User.update: login listeners only on a flip, the stream mask only from tv_streams (nubo never), the one-step betslip from features. */
    @Test
    public void updateFromTheServersUser() throws Exception {
        User user = new User(new CashoutButtonsStates(null));
        List<String> calls = new ArrayList<>();
        User.Listener listener = new User.Listener() {
            public void onUserChanged(User u) {
                calls.add("changed");
            }

            public void onUserLoginChange(User u) {
                calls.add("login " + u.isLoggedIn());
            }
        };
        user.addListener(listener);
        // Clearing after registration means only callbacks caused by update are counted.
        calls.clear();

        user.update(new JSONObject("{logged_in:true,nick:'demo',name:'Demo Player',balance:'12.50 €',id:'1',"
                + "tv_streams:{nubo:true,img:true,perform:false,unas:true},features:{betslipv2:true}}"));
        assertEquals("[changed, login true]", calls.toString());
        // perform is false and nubo is never counted, so the expected mask of 10 (2 | 8) comes
        // from the two other true stream flags.
        assertEquals(2 | 8, user.getStreamMask());
        assertTrue(Constants.USE_ONE_STEP_BETSLIP);
        assertFalse(user.isBalanceEmpty());

        calls.clear();
        // With no tv_streams key, the mask stays 10, and the empty features object leaves the
        // one-step flag set. A 0.00 balance counts as empty, and the missing name reads as an
        // empty string.
        user.update(new JSONObject("{logged_in:true,nick:'demo',balance:'0.00 €',features:{}}"));
        assertEquals("[changed]", calls.toString());
        assertEquals(2 | 8, user.getStreamMask());
        assertTrue(Constants.USE_ONE_STEP_BETSLIP);
        assertTrue(user.isBalanceEmpty());
        assertEquals("", user.getUser_name());

        calls.clear();
        // The login state flips, so the login callback fires with false. A perform-only tv_streams
        // replaces the mask with 4, and the one-step flag is cleared.
        user.update(new JSONObject("{logged_in:false,tv_streams:{perform:true}}"));
        assertEquals("[changed, login false]", calls.toString());
        assertEquals(4, user.getStreamMask());
        assertFalse(Constants.USE_ONE_STEP_BETSLIP);
        assertEquals("", user.getNick());
    }
}
