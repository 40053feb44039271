/*
 * Fragment that drives the app's top navigation bar, with separate behaviour for tablet and phone
 * layouts chosen by Constants.TABLET. myAttach takes the host activity as its Listener and
 * subscribes to translation changes, and onCreateView wires each bar button to a Listener callback
 * and subscribes to user updates. User and language events then refresh the balance, avatar,
 * account controls and legal notice in the existing view. The host calls methods such as
 * showButtons, useBackButton, showLogo and showSearch to switch which controls are visible. Most
 * methods return early when the fragment has no view yet.
 */
package com.ralnorel.bet;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class NavigationMenu extends BaseFragment implements User.Listener, WeakEventsManager.WeakEventsListener
{
    static final String LOG_TAG = NavigationMenu.class.getSimpleName();
    /**
     * Callbacks the host activity must implement; each bar button's click is forwarded to exactly
     * one of these.
     */
    public interface Listener
    {
        void onShowLeftButton        ();
        void onNavigationBetslip     ();
        void onNavigationHome        ();
        void onNavigationDepositButton     ();
        void onNavigationAccountButton     ();
        void onNavigationAccountMenuButton ();
        void onNavigationSearchButton      ();
        void onNavigationBackButton        ();
        void onNavigationCreateAccount ();
    }

    /**
     * Set in myAttach from the host activity; the click handlers read it when the click happens,
     * not when they are created.
     */
    private Listener listener;
    /**
     * On phones, chooses whether the back button or the left-menu button occupies the nav slot;
     * hideButtons and showButtons read it to know which one to toggle.
     */
    private boolean backButton = false;
    /**
     * Current logo alpha from 0 to 255, kept between animations so a new fade starts from wherever
     * the previous one stopped.
     */
    private int logoAlpha = 0xFF;
    ValueAnimator logoAnimator = ValueAnimator.ofInt(0, 0xFF);

    @Override
    public void OnEvent(Object obj)
    {
        // Only events whose source is the activity's language manager are handled; they refresh
        // the legal notice text.
        Main main = (Main)getActivity();
        if(main==null)
            return;

        if( obj==main.getLanguageManager())
        {
            View v = getView();
            if(v==null)
                return;

            updateLegalNotification(v);
        }
    }

    @Override
    public void onLanguageChanged(Language oldValue, Language newValue)
    {
        // With no view the method returns before calling super, so the base class's language
        // handling is skipped too.
        View v = getView();
        if(v==null)
            return;

        super.onLanguageChanged(oldValue, newValue);

        updateLegalNotification(v);
    }

    @Override
    public void myAttach(Activity activity)
    {
        super.myAttach(activity);

        Main temp = (Main)activity;

        // Subscribes to translation changes, which arrive later in OnEvent.
        if(temp!=null)
            temp.getLanguageManager().translationsChanged.Add(this);

        // A host that does not implement Listener fails here with a clearer message instead of
        // failing later on the first click.
        try
        {
            listener = (Listener)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement NavigationMenuListener");
        }
    }


    /**
     * Phone only: hides the deposit, account and current nav buttons; showButtons restores them.
     */
    void hideButtons()
    {
        if(Constants.TABLET)
            return;

        View v = getView();
        if(v==null)
            return;

        v.findViewById(R.id.depositText).setVisibility(View.GONE);
        v.findViewById(R.id.accountButton).setVisibility(View.GONE);
        if( backButton )
            v.findViewById(R.id.backButton).setVisibility(View.GONE);
        else
            v.findViewById(R.id.showLeftMenuButton).setVisibility(View.GONE);
    }

    void updateAccount()
    {
        View v = getView();
        if(v==null)
            return;

        // On tablets the logged-in and logged-out account blocks are swapped.
        if( Constants.TABLET )
        {
            if(getApi().isLoggedIn() )
            {
                v.findViewById(R.id.accountLoggin).setVisibility(View.GONE);
                v.findViewById(R.id.accountLoggedIn).setVisibility(View.VISIBLE);
            }
            else
            {
                v.findViewById(R.id.accountLoggin).setVisibility(View.VISIBLE);
                v.findViewById(R.id.accountLoggedIn).setVisibility(View.GONE);
            }
        }
        else {
            // When hideButtons has hidden both controls, the method returns so a user update does
            // not bring them back while the bar is meant to be hidden.
            if( v.findViewById(R.id.depositText).getVisibility() == View.GONE && v.findViewById(R.id.accountButton).getVisibility() == View.GONE )
                return;
            if( getApi().isLoggedIn() )
            {
                v.findViewById(R.id.depositText).setVisibility(View.VISIBLE);
                v.findViewById(R.id.accountButton).setVisibility(View.GONE);
            }
            else
            {
                v.findViewById(R.id.depositText).setVisibility(View.GONE);
                v.findViewById(R.id.accountButton).setVisibility(View.VISIBLE);
            }
        }
    }

    void showButtons()
    {
        if(Constants.TABLET)
            return;

        View v = getView();
        if(v==null)
            return;

        if( getApi().isLoggedIn() )
        {
            v.findViewById(R.id.depositText).setVisibility(View.VISIBLE);
            v.findViewById(R.id.accountButton).setVisibility(View.GONE);
        }
        else
        {
            v.findViewById(R.id.depositText).setVisibility(View.GONE);
            v.findViewById(R.id.accountButton).setVisibility(View.VISIBLE);
        }

        if( backButton )
            v.findViewById(R.id.backButton).setVisibility(View.VISIBLE);
        else
            v.findViewById(R.id.showLeftMenuButton).setVisibility(View.VISIBLE);
    }

    /**
     * Fades the phone logo over 300 ms, cancelling any running fade first. For example, if a
     * fade-out has reached alpha 128, showLogo(true) animates from 128 back to 255 rather than
     * jumping to 0 first.
     */
    public void showLogo(boolean show)
    {
        if(!Constants.TABLET)
        {
            final View logo = getView().findViewById(R.id.logoImage);
            logoAnimator.cancel();
            if (show)
            {
                logoAnimator = ValueAnimator.ofInt(logoAlpha, 0xFF);
                logoAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation)
                    {
                        logoAlpha = (int) animation.getAnimatedValue();
                        // Alpha is stored as 0–255 and divided by 255f to give the 0–1 value that
                        // View.setAlpha expects.
                        logo.setAlpha(logoAlpha / 255f);
                        logo.invalidate();
                    }
                });
            }
            else
            {
                logoAnimator = ValueAnimator.ofInt(logoAlpha, 0);
                logoAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation)
                    {
                        logoAlpha = (int) animation.getAnimatedValue();
                        logo.setAlpha(logoAlpha / 255f);
                        logo.invalidate();
                    }
                });
            }
            logoAnimator.setDuration(300);
            logoAnimator.start();
        }
    }

    /**
     * On tablets this only records true and leaves the views alone; on phones it stores enable,
     * refreshes the login-dependent buttons and shows either the back button or the left-menu
     * button.
     */
    public void useBackButton( boolean enable )
    {
        if(Constants.TABLET)
            backButton = true;
        else
        {
            View v = getView();
            if(v==null)
                return;

            backButton = enable;

            if( getApi().isLoggedIn() )
            {
                v.findViewById(R.id.depositText).setVisibility(View.VISIBLE);
                v.findViewById(R.id.accountButton).setVisibility(View.GONE);
            }
            else
            {
                v.findViewById(R.id.depositText).setVisibility(View.GONE);
                v.findViewById(R.id.accountButton).setVisibility(View.VISIBLE);
            }

            if(enable)
            {
                v.findViewById(R.id.showLeftMenuButton).setVisibility(View.GONE);
                v.findViewById(R.id.backButton).setVisibility(View.VISIBLE);
            }
            else
            {
                v.findViewById(R.id.backButton).setVisibility(View.GONE);
                v.findViewById(R.id.showLeftMenuButton).setVisibility(View.VISIBLE);
            }
        }
    }

    void showBack()
    {
        if(!Constants.TABLET)
        {
            View v = getView();
            if(v==null)
                return;

            getNavigationMenuBack(v).setBackgroundResource(R.drawable.nav_bg);
        }
    }

    void showBack(int color)
    {
        if(!Constants.TABLET)
        {
            View v = getView();
            if(v==null)
                return;
            getNavigationMenuBack(v).setBackgroundColor(color);
        }
    }

    /**
     * Returns the view that carries the bar background: navigationMenuBack if the layout has it,
     * otherwise the root view. Returns null on tablets, so the showBack and hideBack callers check
     * for phone first.
     */
    View getNavigationMenuBack(View v)
    {
        if(Constants.TABLET)
            return null;
        else
            return v.findViewById(R.id.navigationMenuBack)!=null? v.findViewById(R.id.navigationMenuBack): v;
    }

    void hideBack()
    {
        if(!Constants.TABLET)
        {
            View v = getView();
            if(v==null)
                return;

            // Passing null clears the background set by either showBack overload.
            getNavigationMenuBack(v).setBackgroundDrawable(null);
        }
    }

    public void setBetslipCount(int count)
    {
        // Only tablet has betslip button.
        View v = getView();
        if(v==null)
            return;
        if(!Constants.TABLET)
            return;

        // The count is written both as text and as a TEXT_TAG tag; a count of zero or less hides
        // the badge.
        TextView textview = (TextView) v.findViewById(R.id.betslipButton).findViewById(R.id.count);

        textview.setText(Integer.toString(count));
        textview.setTag(R.string.TEXT_TAG, Integer.toString(count));

        if(count > 0)
            textview.setVisibility(View.VISIBLE);
        else
            textview.setVisibility(View.GONE);
    }

    /**
     * LT builds use a white logo, picking logo_white_image below API 21 and logo_white from API 21
     * on; if that lookup gives null, or for other builds, navbarlogo is returned.
     */
    Drawable getLogo()
    {
        if(BuildConfig.type==AppType.LT)
        {
            if(android.os.Build.VERSION.SDK_INT < 21 )
            {
                Drawable drawable = getContext().getResources().getDrawable(R.drawable.logo_white_image);
                if(drawable!=null)
                    return drawable;
            }
            else
            {
                Drawable drawable = getContext().getResources().getDrawable(R.drawable.logo_white);
                if(drawable!=null)
                    return drawable;
            }
        }

        return getContext().getResources().getDrawable(R.drawable.navbarlogo);
    }
    /**
     * Colours a CustomImageTextButton's icon text: white when released, orange while pressed. The
     * cast assumes it is only attached to such buttons.
     */
    static class StateChangeListener implements CustomButton.StateChangeListener
    {
        @Override
        public void onUp( View button )
        {
            CustomImageTextButton b = (CustomImageTextButton)button;
            int color = b.getContext().getResources().getColor(R.color.white);
            b.getIconAsText().setTextColor(color);
        }

        @Override
        public void onDown( View button )
        {
            CustomImageTextButton b = (CustomImageTextButton)button;
            int color = b.getContext().getResources().getColor(R.color.orange);
            b.getIconAsText().setTextColor(color);
        }
    }


    @Override
    public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.navigation_menu, container, false);
        StateChangeListener stateChangeListener = new StateChangeListener();

        // The legal notice is filled while the view is being built, because getView() is not yet
        // set at this point.
        updateLegalNotification(v);

        if( Constants.TABLET )
        {

            v.findViewById(R.id.createAccountButton).setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    listener.onNavigationCreateAccount();
                }
            });

            // The soft keyboard is hidden before the betslip opens, so it does not stay up from an
            // active search.
            v.findViewById(R.id.betslipButton).setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    hideSoftKeyboard();
                    listener.onNavigationBetslip();
                }
            });
        }
        else
        {
            ((CustomImageTextButton)v.findViewById(R.id.showLeftMenuButton)).setStateChangeListener(stateChangeListener);
            ((CustomImageTextButton)v.findViewById(R.id.showLeftMenuButton)).setListener( new CustomButton.Listener()
            {
                @Override
                public void onClick( View v )
                {
                    listener.onShowLeftButton();
                }
            });
        }

        ((CustomImageTextButton)v.findViewById(R.id.accountButton)).setStateChangeListener(stateChangeListener);

        ((CustomImageTextButton)v.findViewById(R.id.backButton)).setListener(new CustomButton.Listener()
        {
            @Override
            public void onClick( View v )
            {
                listener.onNavigationBackButton();
            }
        } );

        ((CustomImageTextButton)v.findViewById(R.id.accountButton)).setListener(new CustomButton.Listener()
        {
            @Override
            public void onClick( View v )
            {
                listener.onNavigationAccountButton();
            }
        });

        // logoContainer may itself be the ImageView or may wrap one with id logoImage; both
        // layouts are handled. A click anywhere on the container goes home.
        View logo = v.findViewById(R.id.logoContainer);
        if( logo != null )
        {
            if( logo instanceof ImageView )
                ((ImageView) logo).setImageDrawable(getLogo());
            else
                ((ImageView) v.findViewById(R.id.logoImage)).setImageDrawable(getLogo());
        }

        if( logo!= null)
        {
            logo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onNavigationHome();
                }
            });
        }



        // Search, logged-in account and deposit views exist only in some layouts, so each is
        // null-checked before being wired.
        View search = v.findViewById(R.id.searchItem);
        if( search!= null)
        {
            search.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onNavigationSearchButton();
                }
            });
        }

        View accountLoggedIn = v.findViewById(R.id.accountLoggedIn);
        if( accountLoggedIn!= null)
        {
            accountLoggedIn.setClickable(true);
            accountLoggedIn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onNavigationAccountMenuButton();
                }
            });
        }

        View deposit = v.findViewById(R.id.depositButton);
        if(deposit!= null)
        {
            deposit.setOnClickListener(new View.OnClickListener()
            {
                    @Override
                    public void onClick(View v)
                    {
                        listener.onNavigationDepositButton();
                    }
            });
        }

        // Registers for user updates, delivered to onUserChanged.
        getApi().getUser().addListener( this );
        return v;
    }

    /**
     * For LT builds, shows three translated notices joined by tabs and parsed as HTML; for other
     * builds, hides the container. Layouts without the container are left unchanged.
     */
    void updateLegalNotification(View v)
    {
        View topNotifyContainer = v.findViewById(R.id.top_notification_container);
        if(topNotifyContainer != null)
        {
            TextView topNotification = (TextView) topNotifyContainer.findViewById(R.id.top_notification);

            if( BuildConfig.type==AppType.LT )
            {
                String finalText =  String.format("%s\t%s\t%s", getTransilation(R.string.legal_notice1)
                        , getTransilation(R.string.legal_notice2)
                        , getTransilation(R.string.legal_notice3));



                topNotification.setText (Html.fromHtml(finalText));
                topNotifyContainer.setVisibility(View.VISIBLE);
            }
            else
                topNotifyContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when the fragment has no view.
     */
    EditText getSearchEditText()
    {
        View v = getView();
        if(v==null)
            return null;

        return (EditText) v.findViewById(R.id.searchEditText);
    }

	@Override
    public void onUserChanged( final User user )
	{
        View v = getView();
        if(v==null)
            return;

        // Refreshes the account controls before the balance text is filled in.
        updateAccount();

        View depositText = v.findViewById(R.id.depositText);
		TextView balance = (( TextView ) depositText.findViewById( R.id.up ));
		TextView chargedBalance = (( TextView ) depositText.findViewById( R.id.down ));

		// Every view here that shows user data, such as the balances and the account name, gets
		// its TEXT_TRANSLATE tag set to false.
		balance.setTag(R.string.TEXT_TRANSLATE, false);
		chargedBalance.setTag(R.string.TEXT_TRANSLATE, false);
        String userBalance = user.getBalance();
        // Parentheses are removed and the balance is split on spaces. For example, "12.50 EUR
        // (3.00 EUR)" becomes four tokens, so the top line shows "12.50 EUR" and the bottom line
        // shows "3.00 EUR". With fewer than four tokens, the raw string is shown and the second
        // line is hidden.
        String balanceTokens[] = userBalance.replace("(","").replace(")","").split( " " );
        if( balanceTokens.length>=4)
        {
            balance.setText( balanceTokens[0]+" "+balanceTokens[1] );
            chargedBalance.setText(balanceTokens[2] + " " + balanceTokens[3]);
            chargedBalance.setVisibility(View.VISIBLE);
        }
        else
        {
            balance.setText(user.getBalance());
            chargedBalance.setVisibility(View.GONE);
        }


        if(Constants.TABLET)
        {
            if(user.isLoggedIn())
            {
                TextView accountName = (( TextView ) v.findViewById( R.id.accountNameText ));
                accountName.setTag(R.string.TEXT_TRANSLATE, false);
                accountName.setText(user.getUser_name());
            }
        }

        // Do we have an account? If we do we should show the deposit button.
        View depositButton = v.findViewById(R.id.depositButton);
        if( user.isLoggedIn() )
        {
            // Show deposit button.
            if(depositButton!=null)
                depositButton.setVisibility( View.VISIBLE );

            URLImage accountImage = (( URLImage) v.findViewById( R.id.accountImage ));
            if(accountImage!=null)
            {
                accountImage.setVisibility( View.VISIBLE );

                String url = getApi().getAvatarUrl();
                // An empty avatar URL shows the default avatar with no effect. Otherwise the
                // rounding effect is set before loading starts so the loaded bitmap comes back
                // rounded.
                if( url.isEmpty() )
                {
                    accountImage.setEffect(null);
                    accountImage.setImageResource(R.drawable.acc_login_avatar);
                }
                else
                {
                    accountImage.setEffect(new URLImage.Effect()
                    {
                        @Override
                        public Bitmap apply(Bitmap image)
                        {
                            return Utils.roundAvatar( image );
                        }
                    });
                    accountImage.setImageFromUrl(url);
                }
            }

        }
        else
        {
            if(depositButton!=null)
                depositButton.setVisibility( View.GONE );
        }
	}

    /**
     * On tablets, restores the search label and makes the search item clickable again so a tap can
     * reopen it. The keyboard is hidden on every device.
     */
    void hideSearch()
    {
        View v = getView();
        if(v==null)
            return;

        if(Constants.TABLET)
        {
            View searchItem = v.findViewById(R.id.searchItem);
            searchItem.setClickable(true);

            EditText searchText = (EditText) v.findViewById(R.id.searchEditText);
            View searchLabel = v.findViewById(R.id.searchText);

            View searchIcon = v.findViewById(R.id.searchIconContainer);
            searchIcon.setBackgroundDrawable(null);

            searchText.setVisibility( View.GONE );
            searchLabel.setVisibility( View.VISIBLE );
        }

        hideSoftKeyboard();
    }

    void showSearch()
    {
        View v = getView();
        if(v==null)
            return;

        if(Constants.TABLET)
        {
            v.clearFocus();
            View searchItem = v.findViewById(R.id.searchItem);
            // While the field is open, the search item stops taking clicks, so taps go to the edit
            // text instead.
            searchItem.setClickable(false);

            View searchText = v.findViewById(R.id.searchText);
            searchText.setVisibility( View.GONE );

            if(BuildConfig.type != AppType.LT)
            {
                View searchIcon = v.findViewById(R.id.searchIconContainer);
                searchIcon.setBackgroundResource(R.drawable.search_orange_icon);
            }

            final EditText searchEditText = (EditText) v.findViewById(R.id.searchEditText);
            searchEditText.setVisibility( View.VISIBLE );
            searchEditText.performClick();
            searchEditText.requestFocus();
            // The 300 ms delay gives the newly shown field time to take focus before the soft
            // keyboard is requested.
            searchEditText.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    InputMethodManager imm = (( InputMethodManager ) searchEditText.getContext().getSystemService( Context.INPUT_METHOD_SERVICE ));
                    imm.showSoftInput( searchEditText, InputMethodManager.SHOW_IMPLICIT );
                }
            }, 300 );
        }
   }

	/**
	 * Does nothing; the bar reads login state in onUserChanged instead.
	 */
	@Override
	public void onUserLoginChange(User user)
    {

	}
}
