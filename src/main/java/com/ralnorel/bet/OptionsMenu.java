/*
 * Works as a tab bar with five buttons (home, search, betslip, deposit, account) and sends each
 * tap to the hosting activity, which must implement Listener. Every tap goes through TabClick,
 * which is ignored unless the fragment is between onResume and onPause. On a tap, buttonClicked
 * releases every other button and presses the tapped one, so at most one button is pressed at a
 * time. The fragment also shows a count badge on the betslip button and switches the account label
 * when the user changes. The last count is stored so it can be shown again after a language
 * change.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class OptionsMenu extends BaseFragment implements User.Listener
{
    /**
     * Set in myAttach. The button callbacks call it without a null check, so myAttach must run
     * before any tap is delivered.
     */
    private Listener listener;
    /**
     * Set to true in onResume and false in onPause. TabClick reads it, so taps that arrive while
     * paused change neither the highlight nor the activity.
     */
    boolean running = false;
    /**
     * The last count that setBetslipCount applied. onLanguageChanged reads it to redraw the badge.
     */
    int betslipCount = 0;

    public interface Listener
    {
        void onHomeButton();

        void onSearchButton();

        void onBetslipButton();

        void onDepositButton();

        void onAccountButton();
    }

    @Override
    public void myAttach(Activity activity)
    {
        super.myAttach(activity);

        try
        {
            // The cast fails when the activity does not implement Listener. The exception is
            // thrown again with a message that names the activity.
            listener = (Listener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OptionsMenuListener");
        }
    }

    @Override
    public void onPause()
    {
        running = false;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        running = true;
        super.onResume();
    }

    @Override
    public void onLanguageChanged(Language oldLanguage, Language newLanguage)
    {
        super.onLanguageChanged(oldLanguage, newLanguage);
        // Applies the stored count to the badge again after the base class has handled the
        // language switch.
        setBetslipCount(betslipCount);
    }

    /**
     * Does nothing before the view exists. Otherwise the label text is changed between the
     * language manager's resetTransilations and updateTransilations calls on the same TextView.
     */
    void updateAccountButton(boolean isLoggedIn)
    {
        View rootView = getView();

        if(rootView == null) return;

        CustomButton button = (CustomButton) rootView.findViewById(R.id.optionsAccountButton);
        TextView text = (TextView) button.findViewById(R.id.text);

        getLanguageManager().resetTransilations(text);

        if(isLoggedIn) text.setText(R.string.my_account);
        else text.setText(R.string.register_now);

        getLanguageManager().updateTransilations(text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.options_menu, container, false);

        // The background is a WhiteLineTop drawable built from the top line colour, the divider
        // height in pixels and the back colour.
        v.setBackgroundDrawable(new WhiteLineTop(getResources().getColor(R.color.options_top_line), getResources().getDimensionPixelSize(R.dimen.dividerHeight), getResources().getColor(R.color.options_back)));

        CustomButton root = (CustomButton) v.findViewById(R.id.optionsHomeButton);
        // The home button starts in the pressed state, before any tap or activate call.
        root.onDown();

        ((CustomButton) v.findViewById(R.id.optionsHomeButton)).setListener(new TabClick()
        {
            @Override
            public void RunCallBack()
            {
                listener.onHomeButton();
            }
        });

        ((CustomButton) v.findViewById(R.id.optionsBetslipButton)).setListener(new TabClick()
        {
            @Override
            public void RunCallBack()
            {
                listener.onBetslipButton();
            }
        });


        ((CustomButton) v.findViewById(R.id.optionsSearchButton)).setListener(new TabClick()
        {
            @Override
            public void RunCallBack()
            {
                listener.onSearchButton();
            }
        });

        ((CustomButton) v.findViewById(R.id.optionsDepositButtton)).setListener(new TabClick()
        {
            @Override
            public void RunCallBack()
            {
                listener.onDepositButton();
            }
        });

        ((CustomButton) v.findViewById(R.id.optionsAccountButton)).setListener(new TabClick()
        {
            @Override
            public void RunCallBack()
            {
                listener.onAccountButton();

            }
        });

        return v;
    }

    /**
     * Shared click handling for the five buttons. It updates the pressed state first and then runs
     * the button-specific callback.
     */
    abstract class TabClick implements CustomButton.Listener
    {

        @Override
        public void onClick(View v)
        {
            if(running)
            {
                buttonClicked((CustomButton) v);
                RunCallBack();
            }
        }

        public abstract void RunCallBack();

    }

    /**
     * Calls onUp on each of the five buttons except v, then onDown on v. With v null all five are
     * released, which is how disableAll works. Returns early when the view does not exist yet.
     */
    private void buttonClicked(CustomButton v)
    {
        View rootView = getView();

        if(rootView == null) return;

        CustomButton button = (CustomButton) rootView.findViewById(R.id.optionsHomeButton);
        activate(v, button);

        button = (CustomButton) rootView.findViewById(R.id.optionsBetslipButton);
        activate(v, button);

        button = (CustomButton) rootView.findViewById(R.id.optionsSearchButton);
        activate(v, button);

        button = (CustomButton) rootView.findViewById(R.id.optionsDepositButtton);
        activate(v, button);

        button = (CustomButton) rootView.findViewById(R.id.optionsAccountButton);
        activate(v, button);

        if(v != null) v.onDown();
    }

    private void activate(CustomButton src, CustomButton button)
    {
        // A reference comparison. The tapped button is skipped here and pressed afterwards by
        // buttonClicked.
        if(src == button) return;

        button.onUp();
    }

    public void disableAll()
    {
        buttonClicked(null);
    }

    /**
     * Only moves the highlight to the account button. Unlike a tap, it does not call the listener
     * and ignores the running flag. The other activate methods below work the same way.
     */
    public void activateAccountButton()
    {
        View rootView = getView();

        if(rootView == null) return;

        CustomButton v = (CustomButton) rootView.findViewById(R.id.optionsAccountButton);
        buttonClicked(v);
    }

    public void activateHomeButton()
    {
        View rootView = getView();

        if(rootView == null) return;

        CustomButton v = (CustomButton) rootView.findViewById(R.id.optionsHomeButton);
        buttonClicked(v);
    }

    public void activateBetslipButton()
    {
        View rootView = getView();

        if(rootView == null) return;

        CustomButton v = (CustomButton) rootView.findViewById(R.id.optionsBetslipButton);
        buttonClicked(v);
    }

    public void activateDepositButton()
    {
        View rootView = getView();

        if(rootView == null) return;

        CustomButton v = (CustomButton) rootView.findViewById(R.id.optionsDepositButtton);
        buttonClicked(v);
    }

    public void activateSearchButton()
    {
        View rootView = getView();

        if(rootView == null) return;

        CustomButton v = (CustomButton) rootView.findViewById(R.id.optionsSearchButton);
        buttonClicked(v);
    }

    public void setActiveButton(String tag)
    {
    }

    /**
     * The count is stored only when the view exists, so a count set before onCreateView is not
     * kept. Example: 3 shows "3" and makes the badge visible. 0 or a negative number sets the text
     * but hides the badge with GONE.
     */
    public void setBetslipCount(int count)
    {
        View rootView = getView();

        if(rootView != null)
        {
            betslipCount = count;
            View button = rootView.findViewById(R.id.optionsBetslipButton);
            TextView countText = (TextView) button.findViewById(R.id.option_count);

            countText.setText(Integer.toString(count));

            if(count > 0)
            {
                countText.setVisibility(View.VISIBLE);
            }
            else
            {
                countText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onUserChanged(User user)
    {
        // Sets the account label from the user's current login state.
        updateAccountButton(user.isLoggedIn());
    }

    @Override
    public void onUserLoginChange(User user)
    {

    }
}
