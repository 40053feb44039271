/*
 * Breadcrumb listener that passes a tapped path index to the Main activity's account navigation,
 * and ignores the tap when no activity is attached.
 */
package com.ralnorel.bet;

public class AccountFragment extends BaseFragment implements PathItem.Listener{

    @Override
    public void gotoPathIndex(int index) {
        Main activity = (Main) getActivity();
        if (activity != null) {
            activity.gotoDepthAccount(index);
        }
    }
}
