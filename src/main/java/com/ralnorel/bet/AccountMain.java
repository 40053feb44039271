/*
 * Account menu for a logged-in user: it builds either a tablet or a phone layout, forwards the
 * menu buttons to the host's Listener, refreshes the profile and logs out. A refresh calls
 * getProfile when the activity is created and on every show(). Those callbacks only hide the
 * progress bar; the shown balance changes through onUserChanged, because the fragment registers as
 * a User listener. Progress is shown by Main on tablets and by the layout's own progressBar on
 * phones.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.login.LoginManager;

public class AccountMain extends BaseFragment implements User.Listener {
    /**
     * Set by myAttach from the host activity, and called without null checks by the button and
     * logout callbacks.
     */
    private Listener listener;

    public interface Listener
    {
        void onAccountBonus();
        void onAccountDeposit();
        void onAccountTransactions();
        void onAccountWithdrawal();
        void onAccountCloseMenu();
        void onAccountBettingHistory();
        void onAccountProfile();
        void onLogoutSucces();
    }

    /**
     * Casts the host activity to Listener, so a host without it fails here with a
     * ClassCastException.
     */
    @Override
    public void myAttach(Activity activity) {
        super.myAttach(activity);
        try {
            listener = (Listener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AccountLoginListener");
        }
    }

    /**
     * The listener is added before the first updateBalance call, so a user change caused by that
     * refresh can reach onUserChanged.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        getApi().getUser().addListener(this);
        updateBalance();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void show(Main main) {
        updateBalance();
        super.show(main);
    }

    /**
     * Needs a built view; without one it returns without sending a profile request.
     */
    void updateBalance(){
        View root = getView();
        if (root == null) {
            return;
        }

        showProgressBar();

        getApi().getProfile(new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                hideProgressBar();
            }

            @Override
            public void onError(Response response) {
                hideProgressBar();

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The tablet layout wires only log out here and shows no name, balance or avatar. The
        // phone layout fills those in from the account bundle and the user.
        if (Constants.TABLET) {
            view = inflater.inflate(R.layout.accout_menu, container, false);

            ((CustomImageTextButton)view.findViewById(R.id.logOutButton)).setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View view) {
                    logout();
                }
            });
        }
        else {
            view = inflater.inflate(R.layout.account_main, container, false);

            Bundle accountBundle = getApi().getAccountBundle();

            TextView text = ((TextView)view.findViewById(R.id.accountNameText));
                    text.setTag(R.string.TEXT_TRANSLATE, false);
            // For the BY app type the balance_account view is made visible, and the betting
            // account replaces the user name.
            if (BuildConfig.type == AppType.BY){
                (view.findViewById(R.id.balance_account)).setVisibility(View.VISIBLE);
                String s = getApi().getUser().getBettingAccount();
                text.setText(s);
            }
            else{
                text.setText(accountBundle.getString("user_name"));
            }
            text = ((TextView)view.findViewById(R.id.depositText));
            text.setTag(R.string.TEXT_TRANSLATE, false);
            text.setText(accountBundle.getString("balance"));




            ((URLImage)view.findViewById(R.id.accountImage)).setEffect(new URLImage.Effect() {
                @Override
                public Bitmap apply(Bitmap bitmap) {
                    return Utils.roundAvatar(bitmap);
                }
            });

            ((URLImage)view.findViewById(R.id.accountImage)).setErrorImage(getResources().getDrawable(R.drawable.acc_login_avatar));
            ((URLImage)view.findViewById(R.id.accountImage)).setImageFromUrl(getApi().getAvatarUrl());

            view.findViewById(R.id.logOutButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            });
        }

        ((CustomImageTextButton)view.findViewById(R.id.depositButton)).setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View view) {
                    listener.onAccountDeposit();
                }
            });

        ((CustomImageTextButton)view.findViewById(R.id.bonusButton)).setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View view) {
                    listener.onAccountBonus();
                }
            });

        ((CustomImageTextButton)view.findViewById(R.id.transactionsButton)).setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View view) {
                    listener.onAccountTransactions();
                }
            });

        ((CustomImageTextButton)view.findViewById(R.id.withdrawalButton)).setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View view) {
                    listener.onAccountWithdrawal();
                }
            });

        ((CustomImageTextButton)view.findViewById(R.id.bettingHistoryButton)).setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View view) {
                    listener.onAccountBettingHistory();
                }
            });

        ((CustomImageTextButton)view.findViewById(R.id.profileButton)).setListener(new CustomButton.Listener() {
                @Override
                public void onClick(View view) {
                    listener.onAccountProfile();
                }
            });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches the six menu button listeners so they drop their reference to this fragment.
        View view = getView();
        if (view != null) {
            ((CustomImageTextButton) view.findViewById(R.id.depositButton)).setListener(null);
            ((CustomImageTextButton) view.findViewById(R.id.bonusButton)).setListener(null);
            ((CustomImageTextButton) view.findViewById(R.id.transactionsButton)).setListener(null);
            ((CustomImageTextButton) view.findViewById(R.id.withdrawalButton)).setListener(null);
            ((CustomImageTextButton) view.findViewById(R.id.bettingHistoryButton)).setListener(null);
            ((CustomImageTextButton) view.findViewById(R.id.profileButton)).setListener(null);
        }

        super.onDestroyView();
    }

    /**
     * On tablets the progress bar belongs to Main; on phones it is the view's progressBar, and
     * nothing happens without a view.
     */
    @Override
    public void showProgressBar() {
        if (Constants.TABLET) {
            Main main = (Main)getActivity();
            if (main != null) {
                main.showProgressBar();
            }
        }
        else {
            View root = getView();
            if (root == null) {
                return;
            }
            View v = root.findViewById(R.id.progressBar);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void hideProgressBar() {
        if (Constants.TABLET) {
            Main main = (Main)getActivity();
            if (main != null) {
                main.hideProgressBar();
            }
        }
        else {
            View root = getView();
            if (root == null) {
                return;
            }
            View v = root.findViewById(R.id.progressBar);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
	}

    /**
     * The Facebook session is dropped locally before the server logout, whatever its outcome.
     * Success notifies the host; an error shows a network error and leaves the user on this
     * screen.
     */
    public void logout(){
        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut();
        }
        showProgressBar();
        getApi().logout(new RalnoRelAPI.LogoutResponseListener() {
            @Override
            public void onLogoutResponse(Response response) {
                hideProgressBar();
                listener.onLogoutSucces();
            }

            @Override
            public void onLogoutError(Response response) {
                hideProgressBar();
                showNetworkError();
            }
        });
    }

    /**
     * Only the balance text is updated, and any exception during the update is printed and
     * ignored.
     */
    @Override
    public void onUserChanged(User user) {
        View root = getView();
        if (root == null) {
            return;
        }

        try {
            TextView text =  (TextView)root.findViewById(R.id.depositText);
            if (text != null) {
                text.setText(user.getBalance());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Login changes need no handling in this menu.
     */
    @Override
    public void onUserLoginChange(final com.ralnorel.bet.User user) {

    }
}
