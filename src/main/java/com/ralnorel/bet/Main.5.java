package com.ralnorel.bet;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main
        extends FragmentActivity
        implements IResultObserver<Boolean, Boolean>, OptionsMenu.Listener, NavigationMenu.Listener, AccountLoginFragment.Listener,
        RestorePassword.Listener, HomeMainFragmnet.Listener, LeftMenuFragment.Listener, Register.Listener, AccountMain.Listener,
        LiveBettingMenu.Listener, SportsbookFragment.Listener, LiveBettingMenuSimple.Listener, SportsbookTournament.Listener,
        LiveBetting.Listener, Deposit.Listener, DepositInside.Listener, Search.Listener, LanguageManager.Listener,
        WebDeposit.Listener, CasinoMenu.Listener, CasinoGames.Listener, CasinoGamesInside.Listener, CasinoLiveMenu.Listener,
        CasinoLiveGames.Listener, GameSlide.Listener, User.Listener, LiveGames.Listener, SportsBookEvent.Listener,
        LiveBettingTabletInPreMatch.Listener, CasinoGamesInsideLt.Listener, WebViewDialog.Listener, LocationListener {
    class DownloadTaskMain extends DownloadTask {
        DownloadTaskMain(String file) {
            super(file);
            showDownloadIndicator();
        }

        DownloadTaskMain() {
            this(BuildConfig.type == AppType.LT ? "Betsafe_lt.apk" : "RalnoRel.apk");
        }

        @Override
        protected void onPostExecute(final File file) {
            try {
                hideDownloadIndicator();

                Uri uri = (Build.VERSION.SDK_INT >= 24) ?
                        FileProvider.getUriForFile(Main.this, "com.ralnorel.betapp.lt.provider", file)
                        : Uri.fromFile(file);

                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    Dialog showDepositMessage(Context ctx, FontManager fontManager, JSONObject obj, final DialogInterface.OnDismissListener listener) {
        final String title = obj.optString("title");
        final String icon = api.getImagePath(obj.optString("icon"));
        final String icon_title = obj.optString("message");
        final String amount_placeholder = obj.optString("amount_placeholder");
        final String desc = obj.optString("description");
        String deposit = obj.optString("deposit");
        String cancel = obj.optString("cancel");
        final String funds = obj.optString("funds");
        final String currency = obj.optString("currency");
        final String amount_selection = obj.optString("amount_selection");

        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.deposit_dialog);

        View backView = dialog.findViewById(R.id.back);

        URLImage icon_image = (URLImage) backView.findViewById(R.id.icon);
        if (icon != null && icon.length() > 0) {
            icon_image.sizeTo = false;
            icon_image.setImageFromUrl(icon);
            icon_image.setVisibility(View.VISIBLE);
        } else {
            icon_image.setVisibility(View.GONE);
        }

        TextView funds_text = (TextView) backView.findViewById(R.id.balance);
        if (funds != null && funds.length() > 0) {
            funds_text.setText(funds);
            funds_text.setVisibility(View.VISIBLE);
        } else {
            funds_text.setVisibility(View.GONE);
        }

        TextView currency_text = (TextView) backView.findViewById(R.id.currency);
        if (currency != null && currency.length() > 0) {
            currency_text.setText(currency);
            currency_text.setVisibility(View.VISIBLE);
        } else {
            currency_text.setVisibility(View.GONE);
        }

        TextView icon_title_text = (TextView) backView.findViewById(R.id.icon_title);
        if (icon_title != null && icon_title.length() > 0) {
            icon_title_text.setText(icon_title);
            icon_title_text.setVisibility(View.VISIBLE);
        } else {
            icon_title_text.setVisibility(View.GONE);
        }

        final EditText amount = (EditText) backView.findViewById(R.id.amount);
        amount.setHint(amount_placeholder);

        TextView fast_selections_title = (TextView) backView.findViewById(R.id.fast_selections_title);
        fast_selections_title.setText(amount_selection);

        if (amount_selection != null && amount_selection.length() > 0) {
            fast_selections_title.setText(amount_selection);
            fast_selections_title.setVisibility(View.VISIBLE);
        } else {
            fast_selections_title.setVisibility(View.GONE);
        }

        final LinearLayout fast_selections = (LinearLayout) backView.findViewById(R.id.fast_selections);

        final JSONArray selections = obj.optJSONArray("selections");
        if (selections != null) {
            for (int i = 0; i < selections.length(); i++) {
                final String value = selections.optString(i);

                if (fast_selections != null) {
                    final CheckBox checkBox = (CheckBox) getLayoutInflater().inflate(R.layout.fast_selection, fast_selections, false);
                    fast_selections.addView(checkBox);
                    checkBox.setText(value);

                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if (b) {
                                amount.setText(value.replaceAll("\\D+", ""));
                                for (int i = 0; i < fast_selections.getChildCount(); i++) {
                                    View child = fast_selections.getChildAt(i);
                                    if (child instanceof CheckBox && child != compoundButton) {
                                        ((CheckBox) child).setChecked(false);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }

        TextView title_text = (TextView) backView.findViewById(R.id.title);
        if (title != null) {
            title_text.setText(Html.fromHtml(title.replace("\n", "<br>")));
            title_text.setVisibility(View.VISIBLE);
        } else {
            backView.findViewById(R.id.title_container).setVisibility(View.GONE);
        }

        View close = backView.findViewById(R.id.close);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) listener.onDismiss(null);
                }
            });
        }

        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        TextView desc_text = (TextView) dialog.findViewById(R.id.message);
        if (desc != null) {
            desc_text.setText(Html.fromHtml(desc.replace("\n", "<br>")));
        } else {
            desc_text.setVisibility(View.GONE);
        }

        Button positive = (Button) dialog.findViewById(R.id.positive);
        if (deposit != null) {
            positive.setText(deposit);
            positive.setVisibility(View.VISIBLE);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("type", "deposit");
                        jsonObject.put("deposit", amount.getText());

                        setLink(jsonObject);
                        openLink(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    dialog.dismiss();
                }
            });
        } else {
            positive.setVisibility(View.GONE);
        }

        Button negative = (Button) dialog.findViewById(R.id.negative);
        if (cancel != null) {
            if (cancel.length() >= 2) {
                cancel = cancel.substring(0, 1).toUpperCase() + cancel.substring(1).toLowerCase();
            }
            negative.setText(cancel);
            negative.setVisibility(View.VISIBLE);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) listener.onDismiss(null);
                }
            });
        } else {
            negative.setVisibility(View.GONE);
        }

        fontManager.updateFonts(backView);
        dialog.show();
        if (Constants.TABLET) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }
    @Override
    public void onHandleNotifications(final JSONArray notifications, int indx) {
        try {
            if (indx < notifications.length()) {
                final JSONObject notification = notifications.getJSONObject(indx);

                if (notification.has("deposit")) {
                    getApi().getUser();

                    showDepositMessage(this, getFontManager(), notification, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (getApi().isLoggedIn()) {
                                onHandleNotifications(notifications, indx + 1);
                            } else {
                                onAccountButton();
                            }
                        }
                    });
                } else {
                    final DialogDismissible dialog = new DialogDismissible(this);

                    dialog.setDismissible(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);

                    boolean has_title = notification.has("title");
                    if (has_title) {
                        dialog.setTitle(Html.fromHtml(notification.getString("title")));
                    }

                    View view = getLayoutInflater().inflate(R.layout.notification_dialog, null);
                    dialog.setView(view);

                    if (notification.has("message")) {
                        TextView textView = (TextView) view.findViewById(R.id.message);
                        textView.setText(Html.fromHtml(notification.getString("message")));
                        textView.setVisibility(View.VISIBLE);
                    }

                    JSONArray buttons = notification.getJSONArray("buttons");

                    for (int i = 0; i < buttons.length(); i++) {
                        final JSONObject button = buttons.getJSONObject(i);

                        int resId = R.id.button1;
                        switch (i) {
                            case 1:
                                resId = R.id.button2;
                                break;
                            case 2:
                                resId = R.id.button3;
                                break;
                        }

                        Button mButton = (Button) view.findViewById(resId);

                        mButton.setText(button.optString("text"));
                        mButton.setVisibility(View.VISIBLE);

                        mButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String type = button.optString("type");

                                if (type.contains("web")) {
                                    String packageName = button.optString("link");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageName));

                                    startActivity(intent);
                                } else if (type.contains("cancel")) {
                                    dialog.setDismissible(true);
                                    dialog.dismiss();
                                } else if (type.contains("update")) {
                                    String url = button.optString("path");
                                    String name = button.optString("name");

                                    try {
                                        String fileName = name + getAppNamePostfix();
                                        File cacheDir = getApplicationContext().getExternalCacheDir();
                                        String file = cacheDir + "/" + fileName;

                                        String basePath = cacheDir.getCanonicalPath() + File.separator;
                                        if (!new File(file).getCanonicalPath().startsWith(basePath)) {
                                            throw new IllegalArgumentException("Invalid file name: " + fileName);
                                        }

                                        new DownloadTaskMain(file).execute(new String[]{
                                                url + fileName});
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    dialog.setDismissible(true);
                                    dialog.dismiss();
                                } else if (type.contains("api")) {
                                    if ("post".equals(button.optString("method"))) {
                                        getApi().postUsingToken(button.optString("url"), new ArrayList<>(), new RalnoRelAPI.ResponseListener() {
                                            @Override
                                            public void onResponse(Response response) {
                                                try {
                                                    getApi().updateFromUser(response.object.getJSONObject("user"));
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                                dialog.setDismissible(true);
                                                dialog.dismiss();
                                            }

                                            @Override
                                            public void onError(Response response) {
                                                dialog.setDismissible(true);
                                                dialog.dismiss();
                                            }
                                        });
                                    } else {
                                        getApi().get(button.optString("url"), new ArrayList<>(), new RalnoRelAPI.ResponseListener() {
                                            @Override
                                            public void onResponse(Response response) {
                                                try {
                                                    getApi().updateFromUser(response.object.getJSONObject("user"));
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                                dialog.setDismissible(true);
                                                dialog.dismiss();
                                            }

                                            @Override
                                            public void onError(Response response) {
                                                dialog.setDismissible(true);
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (getApi().isLoggedIn()) {
                                onHandleNotifications(notifications, indx + 1);
                            } else {
                                onAccountButton();
                            }
                        }
                    });

                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    BaseFragment getAccountFragment() {
        return (BaseFragment)
                getSupportFragmentManager().findFragmentById(R.id.first);
    }

    interface FinishListener {
        void onFinish();
    }

    private final StackManager stackManager = new StackManager(animationUtils);
    private final DialogsStackManager dialogStackManager = new DialogsStackManager(animationUtils);
    private final LeftStackManager leftStackManager = new LeftStackManager(animationUtils);

    private final RalnoRelAPI api;
    private final MainStack mainStack;
    private Tracking tracking;

    @Override
    public void onCreateAccount() {
        if (Constants.TABLET) {
            hideLoginDialog();
        }

        onRegister(null, 1, 5);
    }

    @Override
    public void onForgotPassword() {
        if (Constants.TABLET) {
            dialogStackManager.add(DialogsStackManager.Dialog.ACCOUNT, new RestorePassword(), "RestorePassword");
        } else {
            showContent();
            addToAccount("Account.RestorePassword", new RestorePassword());
        }
    }

    @Override
    public void onCloseLoginDialog() {
        hideLoginDialog();
    }

    public void showLoginDialog() {
        closeTabletRegistration();

        dialogStackManager.add(DialogsStackManager.Dialog.ACCOUNT, new AccountLoginFragment(), "LoginDialog");
    }

    public void hideLoginDialog() {
        dialogStackManager.hide();
    }

    @Override
    public void onSportsbookButton() {
        if (!handledRedirect(new FinishListener() {
            @Override
            public void onFinish() {
                onSportsbookButton();
            }
        })) {
            return;
        }

        onSportsbookButton(new Bundle());
    }

    public void onSportsbookButton(int id) {
        Bundle args = new Bundle();
        args.putInt("SPORT_PARAM", id);
        onSportsbookButton(args);
    }

    public void onSportsbookButton(int id, int id_country) {
        Bundle args = new Bundle();
        args.putInt("SPORT_PARAM", id);
        args.putInt("PARAM_ID_COUNTRY", id_country);
        onSportsbookButton(args);
    }

    @Override
    public void onStarsClubButton() {
        if (!handledRedirect(new FinishListener() {
            @Override
            public void onFinish() {
                onStarsClubButton();
            }
        })) {
            return;
        }
        onPromotionsButton("/promo-pages/stars-club", 1);
    }

    public void onSportsbookButton(Bundle args) {
        tracking.onSportbook();
        if (Constants.TABLET) {
            showLeftMenuTablet();

            mainStack.clear();
            mainStack.push(new MainStack.NodeLeftAndMainStack(leftStackManager, stackManager));

            SportsbookFragment fragment = new SportsbookFragment();
            fragment.setArguments(args);
            leftStackManager.addAndClear(1, fragment, "Sportsbook");

            Fragment baseFragment = new LiveBettingTabletInPreMatch();

            Bundle args2 = new Bundle();
            stackManager.addShowType(args2, 2);
            baseFragment.setArguments(args2);

            stackManager.addAndClear(6, baseFragment, "LiveBetting");
        } else {
            showContent();
            SportsbookFragment fragment = new SportsbookFragment();
            fragment.setArguments(args);
            stackManager.addAndClear(6, fragment, "Sportsbook");

            updateOptionsMenuFromStack();
        }
    }

    @Override
    public void onOpenLeftMenuButton() {
        onShowLeftButton();
    }

    @Override
    public void onLiveBettingButton() {
        if (!handledRedirect(new FinishListener() {
            @Override
            public void onFinish() {
                onLiveBettingButton();
            }
        })) {
            return;
        }
        onLiveBettingButton(0);
    }

    public void onLiveBettingButton(int id) {
        tracking.onLive();
        Bundle args = new Bundle();
        args.putInt("SPORT_PARAM", id);

        if (Constants.TABLET) {
            showLeftMenuTablet();

            mainStack.clear();
            mainStack.push(new MainStack.NodeLeftAndMainStack(leftStackManager, stackManager));

            LiveBettingMenu fragment = new LiveBettingMenu();
            fragment.setArguments(args);
            leftStackManager.addAndClear(2, fragment, "LiveBettingMenu");

            Bundle args2 = new Bundle();
            addLiveBettingMenuSimple(args2);
        } else {
            showContent();
            LiveBetting fragment = new LiveBetting();
            fragment.setArguments(args);
            stackManager.addAndClear(13, fragment, "LiveBettingMenuSimple");

            updateOptionsMenuFromStack();
        }
    }

    boolean isOpened = false;

    public void setListenerToRootView() {
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        if (heightDiff > 100) {
                            isOpened = true;

                        } else if (isOpened == true) {
                            isOpened = false;
                        }
                    }
                });
    }

    @Override
    public void onLiveGamesButton() {
        if (!handledRedirect(new FinishListener() {
            @Override
            public void onFinish() {
                onLiveGamesButton();
            }
        })) {
            return;
        }
        try {
            tracking.onLiveGames();
            if (Constants.TABLET) {
                mainStack.clear();
                mainStack.push(new MainStack.Node() {
                    @Override
                    public void undo() {
                        showLeftMenuTablet();
                        stackManager.back();
                    }
                });
                hideLeftMenuTablet();
                Fragment fragment = new LiveGames();

                Bundle args = new Bundle();
                stackManager.addShowType(args, 2);
                fragment.setArguments(args);

                stackManager.addAndClear(11, fragment, "LiveGames");
            } else {
                showContent();
                stackManager.addAndClear(11, new LiveGames(), "LiveGames");

                updateOptionsMenuFromStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onOFCPokerButton() {
        if (!handledRedirect(new FinishListener() {
            @Override
            public void onFinish() {
                onOFCPokerButton();
            }
        })) {
            return;
        }
        try {
            tracking.onOFCPoker();
            String packageName = "com.ralnorel.ofc";
            if (BuildConfig.type == AppType.LT) {
                packageName = "com.ralnorel.pokerlt";
            }

            PackageManager packageManager = getApplicationContext().getPackageManager();
            if (isPackageInstalled(packageName, packageManager)) {
                startActivity(packageManager.getLaunchIntentForPackage(packageName));
            } else {
                String url = "https://www.poker-site.example/poker";
                if (BuildConfig.type == AppType.LT) {
                    url = api.getPokerPromotionUrl();
                }
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
            updateOptionsMenuFromStack();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCasinoButton() {
        onLeftCasinoButton();
    }

    @Override
    public void onSupportButton() {
        onLeftSupportButton();
    }

    @Override
    public void onPromotionsButton() {
        if (!handledRedirect(new FinishListener() {
            @Override
            public void onFinish() {
                onPromotionsButton();
            }
        })) {
            return;
        }
        if (stackManager.getCurrent() == 7) {
            api.cancelRegistration(null);
        }

        Bundle args = new Bundle();
        args.putString("URL_PARAM", "/posts/promotions_category");

        BaseFragment promotionsFragment = new Promotions();

        if (Constants.TABLET) {
            leftStackManager.clearAllStacks();
            leftStackManager.back();
            mainStack.clear();
            mainStack.push(new MainStack.NodeMainStack(stackManager));

            stackManager.addShowType(args, 0);
            promotionsFragment.setArguments(args);

            stackManager.addAndClear(16, promotionsFragment, "PROMOTIONS");
        } else {
            OptionsMenu menu = getOptionsMenu();
            if (menu != null) menu.disableAll();
            showContent();
            promotionsFragment.setArguments(args);
            stackManager.addAndClear(16, promotionsFragment, "PROMOTIONS");

            updateOptionsMenuFromStack();
        }
    }

    public void onPromotionsButton(String id, int id2) {
        onPromotionsButton(id, id2, false);
    }
}
