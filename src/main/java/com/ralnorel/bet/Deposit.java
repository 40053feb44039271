/*
 * Runs the deposit screen of the account area. After the activity is created, getDeposit fetches
 * the form and onCreateItems fills the method box, grouping methods under category headers. Each
 * pick in that box goes to MyObserver, which shows the method's image, details, info page and bank
 * list and sets the approve button's visibility. The approve button calls approve, which sends
 * amount, bonus code, method and bank id to the server. The reply then shows an info message, goes
 * to the listener, or starts a further request whose reply getResponseHandler handles.
 * submitDefaultVisibility and do_not_check_withdraw_requests carry state between these steps.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must implement Listener, because every callback below goes through the
 * listener field set in myAttach.
 */
public class Deposit extends AccountFragment {

    /**
     * Callbacks to the host activity: opening a payment page, showing method info when the layout
     * has no info view, handing over an approved response, and closing the tablet dialog.
     */
    public static interface Listener {

        /**
         * Called from approve and getResponseHandler with the full request path, the "params"
         * object and a request type that defaults to "post".
         */
        void onDepositWebView(String url, JSONObject params, String requestType);

        /**
         * Called by MyObserver only when the layout has no info web view; html is the filled style
         * template.
         */
        void onDepositInfo(String server, String html);

        /**
         * Called when the reply's step is "approve", its request_url resolves to a non-empty path,
         * and the reply also carries "fields".
         */
        void onDepositInside(JSONObject response);
        /**
         * Wired only in the tablet layout, to both close buttons.
         */
        void onCloseDepositDialog();

    }

    public static final String DEPOSIT = "deposit";
    /**
     * Set in myAttach; null until then, so no handler that uses it may run before attach.
     */
    public Listener listener;
    /**
     * Starting visibility of the approve button. onCreateItems sets it from the server's
     * "submit.visible", and MyObserver starts from it each time a method is picked.
     */
    public boolean submitDefaultVisibility = true;

    /**
     * Casts the activity to Listener and rethrows a failed cast as a ClassCastException that names
     * the activity.
     */
    @Override
    public void myAttach(Activity activity){
        super.myAttach(activity);
        try {
            listener = (Listener) activity;
            listener = (Listener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AccountLoginListener");
        }
    }

    /**
     * False at first. It turns true only when the user answers "no" in the deposit confirm dialog.
     * It is then sent with every later approve request, and the dialog is not shown again while
     * this fragment instance lives.
     */
    private boolean do_not_check_withdraw_requests;

    /**
     * Renders two kinds of rows in one list: ImageTextInterface entries as payment methods, and
     * every other entry as a category header. getCategoryView casts those other entries to
     * CategoryItem, so the list may hold only these two types.
     */
    public static class DepositMethodsAdapter extends ArrayAdapter<Object> {

        private final ArrayList<Object> values;
        private final FontManager fontManager;

        public DepositMethodsAdapter(FontManager fontManager, Context context, ArrayList<Object> values) {
            super(context, R.layout.image_text_list_item, values);
            this.values = values;
            this.fontManager = fontManager;
        }

        /**
         * Declaring two view types makes the list recycle a row only into a row of the same kind,
         * so a header view is never handed to the method branch. The values 0 and 1 from
         * getItemViewType must stay below this count.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Type 0 is a method row and type 1 is a header row; getView branches on this value.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            if(item instanceof ImageTextInterface){
                return 0;
            } else
                return 1;
        }

        /**
         * Inflates the header layout only when no recycled view is given, and applies fonts only
         * on that first inflation. The title view is null-checked because the layout may lack it.
         */
        public View getCategoryView(int position, View convertView, ViewGroup parent){

            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.deposit_category_item, parent, false);
                fontManager.updateFonts(convertView);
            }

            final CategoryItem item = (CategoryItem) getItem(position);

            TextView titleText = (TextView) convertView.findViewById(R.id.text);
            if (titleText != null) {
                titleText.setText(item.title);
            }

            return convertView;

        }

        /**
         * Header rows go to getCategoryView. A method row fills only its image from getImage;
         * getText is not used here.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            if(getItemViewType(position)== 1)
                return getCategoryView(position, convertView, parent);

            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.image_text_list_item, parent, false);
                fontManager.updateFonts(convertView);
            }

            final ImageTextInterface item = (ImageTextInterface) getItem(position);

            URLImage image = (URLImage) convertView.findViewById(R.id.image);
            image.sizeTo = false;
            image.setImageFromUrl(item.getImage());

            return convertView;
        }
    }

    /**
     * One payment method from the server's "values" array. The raw JSON is kept in item so
     * MyObserver can read "additional_fields" later. bankIds stays null when the entry has no
     * "bank_id" array.
     */
    static class Item implements ImageTextInterface {
        final String url;
        final String method;
        public final String details;
        public final String info;
        public final JSONObject item;

        /**
         * BankItem entries, or null when the method has no bank choice; MyObserver uses null to
         * hide the bank box.
         */
        ArrayList<Object> bankIds;
        /**
         * Written only by the bank observer that MyObserver attaches when this method is picked.
         */
        BankItem selectedBankId;

        /**
         * Returns null until a bank is picked, and approve then sends a null bank id.
         */
        String getSellectedBankId(){
            return selectedBankId == null?null:selectedBankId.id;
        }

        void setBankIds(ArrayList<Object> bankIds) {
            this.bankIds = bankIds;
        }

        /**
         * The first argument is the method name (stored in method) and the second is the image
         * path (stored in url).
         */
        Item(String name, String image, String details, String info, JSONObject item){
            this.url = image;
            this.method = name;
            this.details = details;
            this.info = info;
            this.item = item;
        }

        @Override
        public String getImage() {
            return url;
        }

        @Override
        public String getText() {
            return method;
        }

        /**
         * The method name sent to the server by approve.
         */
        public String getValue() {
            return method;
        }

        @Override
        public String toString() {
            return method;
        }

    }

    /**
     * A bank choice for one method. id is what the server receives, and toString returns name for
     * display.
     */
    static class BankItem {
        final String id;
        final String name;
        BankItem (String id, String name){
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Builds only the static form here. Method data arrives later through onActivityCreated and
     * onCreateItems.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.deposit, container, false);

        // The tablet layout is shown as a dialog with two close buttons. Other layouts instead let
        // their overlay views dismiss the keyboard when touched.
        if(Constants.TABLET) {
            v.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCloseDepositDialog();
                }
            });
            v.findViewById(R.id.closeButtonBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCloseDepositDialog();
                }
            });
            addDialogHeightListener(v);
        } else {
            View overlay = v.findViewById(R.id.overlay);
            if (overlay != null)
                addCloseKeyboardFeature(overlay);

            View overlayScroll = v.findViewById(R.id.overlay_scroll);
            if(overlayScroll != null)
                addCloseKeyboardFeature(overlayScroll);
        }
        addCloseKeyboardFeature(v);

        // The blurred avatar is loaded only when the layout has it and the API knows an avatar
        // URL.
        View blurredAvatar = v.findViewById(R.id.blurredAvatar);
        if(blurredAvatar != null) {
            String avatarUrl = getApi().getAvatarUrl();
            if(avatarUrl != null)
                ((URLBlureImage) blurredAvatar).setImageFromUrl(avatarUrl);
        }

        // Breadcrumb: an "account" item that navigates back to this fragment's parent, then the
        // current deposit item with its icon.
        PathItem path = (PathItem)v.findViewById(R.id.path);
        if(path != null){
            View back = path.addTextItem(R.string.account);
            path.addGoto(back, this);
            path.addTextIconTextItem(getActivity().getResources().getText(R.string.deposit).toString(), R.string.icon_deposit);
            addLinesToPath(path);
        }

        TextView amount = (TextView)v.findViewById(R.id.amount);
        amount.setHint(R.string.amount);
        TextView bonusCode = (TextView)v.findViewById(R.id.bonus_code);
        bonusCode.setHint(R.string.bonus_code);
        // Stays hidden until a method that has banks is picked in MyObserver.
        ComboBox bankIds = (ComboBox)v.findViewById(R.id.bank_id);
        bankIds.setVisibility(View.GONE);
        bankIds.getText().setHint(R.string.select_bank);
        final ComboBox method = (ComboBox)v.findViewById(R.id.method);
        method.getText().setHint(R.string.select_bank);

        // Hides the keyboard whenever the method list opens, so it doesn't cover the choices.
        method.setListener(new ComboBox.Listener() {
            @Override
            public void onShowDialog(ComboBox comboBox) {
                hideSoftKeyboard();
            }
        });

        // Hidden until a picked method has non-empty details.
        final TextView footer = (TextView)v.findViewById(R.id.footer);
        footer.setVisibility(View.GONE);

        // Some layouts have no info view; MyObserver then sends the info HTML to the listener
        // instead.
        WebViewWrapHeight info = (WebViewWrapHeight)v.findViewById(R.id.info);
        if(info != null)
            info.setVisibility(View.GONE);
        final Button approveButton = (Button)v.findViewById(R.id.depositButton);
        // The observer is registered before onCreateItems sets the adapter, so the first pick is
        // already observed. It holds the views only through weak references.
        method.getSelectedObservable().addObserver(new MyObserver(this, method, bankIds, footer, info, approveButton, getApi().getMainServerUrl()));

        amount.setBackgroundDrawable(null);
        method.setBackgroundDrawable(null);
        bankIds.setBackgroundDrawable(null);
        bonusCode.setBackgroundDrawable(null);

        return v;
    }

    /**
     * Opens a message titled with the translated "more info" string and the server's note as body.
     */
    void showMoreInfoDialog(final String note) {
        showMessage(getTranslated(R.string.more_info), note);
    }

    /**
     * Does nothing until the view exists. It fills the bonus code and amount only for the keys
     * "bonus" and "deposit" that are present, the same keys onCreateItems reads.
     */
    @Override
    public void updateFromArguments(Bundle args){
        View v = getView();
        if(v == null) return;
        EditText bonusCode = (EditText)v.findViewById(R.id.bonus_code);
        if(args != null && args.containsKey("bonus"))
            bonusCode.setText(args.getString("bonus"));
        EditText amount = (EditText)v.findViewById(R.id.amount);
        if(args != null && args.containsKey("deposit"))
            amount.setText(args.getString("deposit"));
    }

    /**
     * Builds the form from the getDeposit reply. Any JSON error, such as a missing "fields" or
     * "method" object, is caught and printed, and the form is left as far as it got.
     */
    void onCreateItems(JSONObject response) {
        View v = getView();
        if(v == null) return;
        try {
            JSONObject fields = response.getJSONObject("fields");

            // Field errors from the server are shown before the form is built.
            showErrorsOffFields(getTranslated(R.string.deposit), fields);

            final EditText amount = (EditText)v.findViewById(R.id.amount);
            Bundle args = getArguments();
            if(args != null && args.containsKey("deposit"))
                amount.setText(args.getString("deposit"));
            EditText bonusCode = (EditText)v.findViewById(R.id.bonus_code);
            if(args != null && args.containsKey("bonus"))
                bonusCode.setText(args.getString("bonus"));

            JSONObject method = fields.getJSONObject("method");

            final ComboBox methodsBox = (ComboBox) v.findViewById(R.id.method);

            // The more-info button shows only when the method field has a "note"; otherwise it is
            // hidden.
            Button moreInfo = (Button)v.findViewById(R.id.moreInfoButton);
            final String note = method.optString("note", null);
            if(note != null) {
                moreInfo.setVisibility(View.VISIBLE);
                moreInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideSoftKeyboard();
                        showMoreInfoDialog(note);
                    }
                });
            } else {
                moreInfo.setVisibility(View.GONE);
            }
            // A flat list for the adapter: a CategoryItem header is added whenever an entry's
            // category differs, ignoring case, from the previous header's. For example, categories
            // "Card", "card", "Bank" give a header before the first and third entries only.
            // Entries without "method" are skipped, and entries with an empty category get no
            // header.
            ArrayList<Object> adapter = new ArrayList<Object>();
            JSONArray values = method.getJSONArray("values");
            String category;

            JSONObject categoryTranslation = method.optJSONObject("category_translations");
            String presentCategory = "";
            for (int i = 0; i < values.length(); i++) {
                JSONObject item = values.getJSONObject(i);
                if(item.has("method")) {
                    // create category
                    category = item.optString("category");
                    if(category.length() > 0) {
                        // The header shows the translation, upper-cased; a missing translations
                        // object or key gives an empty title.
                        String translatedCategory = categoryTranslation == null ? "" : categoryTranslation.optString(category);
                        if (!presentCategory.equalsIgnoreCase(category)) {
                            CategoryItem categoryItem = new CategoryItem();
                            categoryItem.title = translatedCategory.toUpperCase();
                            adapter.add(categoryItem);
                            presentCategory = category;
                        }
                    }
                    Item i1 = new Item(item.optString("method"),
                            getApi().getImagePath(item.optString("image")),
                            item.optString("details"), item.optString("info"), item);
                    adapter.add(i1);
                    // getString throws if a bank lacks "id" or "name", which ends the whole parse
                    // in the catch below.
                    if(item.has("bank_id")) {
                        JSONArray banks = item.getJSONArray("bank_id");
                        ArrayList<Object> list = new ArrayList<Object>();
                        for(int b = 0; b < banks.length(); b++){
                            JSONObject bank = banks.getJSONObject(b);
                            list.add(new BankItem(bank.getString("id"), bank.getString("name")));
                        }
                        i1.setBankIds(list);
                    }
                }
            }
            DepositMethodsAdapter arrayAdapter =
                    new DepositMethodsAdapter(getFontManager(), getActivity(), adapter);

            methodsBox.setAdapter(arrayAdapter);

            final Button approveButton = (Button)v.findViewById(R.id.depositButton);

            // If the selection is not an Item, for example nothing picked yet, approve still runs
            // with a null method and bank id, and the server decides.
            approveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftKeyboard();
                    Object selection = methodsBox.getFirstSelected();
                    if(selection instanceof Item){
                        Item item = (Item)selection;
                        approve(item.getValue(), item.getSellectedBankId());
                    } else {
                        approve(null, null);
                    }
                }
            });

            // Without a "submit" object neither the button nor submitDefaultVisibility changes;
            // "visible" defaults to true when the object is present.
            final JSONObject submit = fields.optJSONObject("submit");
            if(submit != null) {
                boolean visible = submit.optBoolean("visible", true);
                if (visible){
                    submitDefaultVisibility = true;
                    approveButton.setVisibility(View.VISIBLE);
                } else {
                    submitDefaultVisibility = false;
                    approveButton.setVisibility(View.GONE);
                }
            }

            // Adds a consent checkbox row that must be ticked before deposit. A view already
            // tagged with this key is looked up; otherwise a new row is inflated.
            if(fields.has("customer_funds_protection")){
                final ViewGroup layoutContainer = (ViewGroup)v.findViewById(R.id.bottomFieldsContainer);
                final JSONObject protection = fields.optJSONObject("customer_funds_protection");
                final View item = layoutContainer.findViewWithTag("customer_funds_protection");
                final View itemBack;
                if(item == null){
                    itemBack = ((LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.register_checkbox, layoutContainer, false);
                } else {
                    itemBack = item;
                }

                Button buttonMore = ((Button)itemBack.findViewById(R.id.button));
                final TextView textMore = (TextView)itemBack.findViewById(R.id.text);
                final String title = protection.optString("title");
                // With no "text", the title is shown as HTML with clickable links and the more
                // button is hidden. Otherwise the text and button stay as the layout sets them.
                if(protection.optString("text").isEmpty()) {
                    textMore.setVisibility(View.VISIBLE);
                    textMore.setText(Html.fromHtml(title));
                    textMore.setMovementMethod(LinkMovementMethod.getInstance());
                    buttonMore.setVisibility(View.GONE);

                }
                // Ticking the box clears the error background set by a refused approve click.
                final CheckBox check = (CheckBox)itemBack.findViewById(R.id.check);
                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            itemBack.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                });
                // Replaces the approve listener set above, so the consent check is added in front
                // of the same approve logic. An unticked box marks the row with the error
                // background and sends nothing.
                approveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(check.isChecked()) {
                            hideSoftKeyboard();
                            Object selected = methodsBox.getFirstSelected();
                            if(selected instanceof Item) {
                                Item item1 = (Item) selected;
                                approve(item1.getValue(), item1.getSellectedBankId());
                            } else {
                                approve(null, null);
                            }
                        } else {
                            itemBack.setBackgroundColor(getResources().getColor(R.color.error_back));
                        }
                    }
                });
                itemBack.setTag("customer_funds_protection");
                layoutContainer.addView(itemBack);
                layoutContainer.setVisibility(View.VISIBLE);
                getFontManager().updateFonts(itemBack);
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    static class CategoryItem {
        public String title;
    }

    /**
     * Sends the amount and bonus code as typed, possibly empty. ResponseFragmentCheckListener
     * wraps the reply handler, and the progress bar shown here is hidden in both reply paths.
     */
    void approve(String method, String bankId) {

        View v = getView();
        if(v == null) return;

        EditText amount = (EditText)v.findViewById(R.id.amount);
        final String amountString = amount.getText().toString();

        EditText bonusCode = (EditText)v.findViewById(R.id.bonus_code);
        final String bonusCodeString = bonusCode.getText().toString();

        showProgressBar();
        getApi().getApproveDeposit(bonusCodeString, method, bankId, amountString, do_not_check_withdraw_requests, new RalnoRelAPI.ResponseFragmentCheckListener(this, new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                hideProgressBar();
                if (response.object != null) {
                    final JSONObject object = response.object;

                    JSONObject fields = object.optJSONObject("fields");
                    boolean errorsShown = false;
                    if(fields != null)
                        errorsShown = showErrorsOffFields(getTranslated(R.string.deposit), fields);

                    // The server may ask the user to confirm a deposit because of withdrawal
                    // requests. "Yes" opens the withdrawal screen. "No" sets the flag and
                    // resubmits the same method and bank, unless field errors were shown. The rest
                    // of this reply is still processed while the dialog is open.
                    JSONObject dialogObject = object.optJSONObject("deposit_confirm_dialog");
                    if(dialogObject != null && !do_not_check_withdraw_requests){
                        final boolean errors = errorsShown;
                        final Main activity = (Main)getActivity();
                        // Without an activity the handler returns here, so the step handling and
                        // showErrorOrMessage below are skipped.
                        if(activity == null) return;
                        DialogFactory.showMessage(activity, activity.getFontManager(), dialogObject.optString("title"), dialogObject.optString("text"),
                                dialogObject.optString("yes"), new DialogFactory.Click() {
                                    @Override
                                    public void onClick() {
                                        activity.onAccountWithdrawal();
                                    }
                                },
                                dialogObject.optString("no"), new DialogFactory.Click() {
                                    @Override
                                    public void onClick() {
                                        do_not_check_withdraw_requests = true;
                                        if(!errors)
                                            approve(method, bankId);
                                    }
                                });
                    }

                    String step = object.optString("step");
                    final JSONObject params = object.optJSONObject("params");
                    String request_url = object.optString("request_url");
                    String request_type = object.optString("request_type", "post");
                    String path = getApi().fullPath(request_url);
                    boolean internal = object.optBoolean("internal", false);

                    // Case choice: approved with no usable URL shows the "info" HTML. Approved
                    // with a URL and "fields" goes to onDepositInside. Any other reply with a URL
                    // runs an internal request or opens the web view. A reply that is not approved
                    // and has no URL only shows its errors and messages.
                    boolean approved = step != null && step.equals("approve");
                    // True when fullPath gives null or empty, or when request_url is JSON null,
                    // which optString would otherwise turn into text.
                    boolean showMessage = path == null || path.length() == 0 || object.isNull("request_url");
                    if(showMessage && approved) {
                        String html = object.optString("info");
                        if(html != null && html.length() > 0)
                            showHtmlMessage(html);
                    } else if(approved && fields != null) {
                        try {
                            listener.onDepositInside(object);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    } else if(!showMessage) {
                        // Internal requests stay in the app and their replies go to
                        // getResponseHandler. Other requests are tracked as a deposit and opened
                        // by the listener.
                        if (internal) {
                            showProgressBar();
                            // Any request_type other than exactly "post" is sent as a GET.
                            if("post".equals(request_type))
                                getApi().post(path, getApi().createParams(params), getResponseHandler());
                            else
                                getApi().get(path, getApi().createParams(params), getResponseHandler());
                        } else {
                            getTracking().onDeposit();
                            listener.onDepositWebView(path, params, request_type);
                        }
                    }
                    // Runs after every branch, so messages in the reply are shown even after a
                    // redirect.
                    showErrorOrMessage(response.object);
                }
            }

            @Override
            public void onError(Response response) {
                hideProgressBar();
            }
        }));
    }

    /**
     * Handles replies to internal deposit requests. Messages are shown first, and only a reply
     * containing a "request_url" key is tracked and opened in the web view with its params and
     * request type.
     */
    public RalnoRelAPI.ResponseListener getResponseHandler(){
        return new RalnoRelAPI.ResponseFragmentCheckListener(this, new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                hideProgressBar();
                final JSONObject object = response.object;
                if (object != null) {
                    try {
                        showErrorOrMessage(response.object);
                        if(object.has("request_url")) {
                            String url = getApi().fullPath(object.optString("request_url"));
                            JSONObject params = object.optJSONObject("params");
                            String request_type = object.optString("request_type", "post");
                            getTracking().onDeposit();
                            listener.onDepositWebView(url, params, request_type);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Response response) {
                hideProgressBar();
            }
        });
    }

    /**
     * Loads the form once the activity exists. onCreateItems returns early if the view is gone by
     * the time the reply arrives.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showProgressBar();
        getApi().getDeposit(new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                if (response.object != null) {
                    onCreateItems(response.object);
                }
                hideProgressBar();
            }

            @Override
            public void onError(Response response) {
                hideProgressBar();
            }
        });
    }

    /**
     * Removes observers and adapters before the view is torn down. The bank observers hold Items,
     * and the method observer holds this fragment through weak references.
     */
    @Override
    public void onDestroyView() {

        View v = getView();
        if(v != null) {
            ComboBox bankBox = (ComboBox) v.findViewById(R.id.bank_id);
            ComboBox methodBox = (ComboBox) v.findViewById(R.id.method);

            bankBox.getSelectedObservable().deleteObservers();
            bankBox.setAdapter(null);
            methodBox.setAdapter(null);


            methodBox.getSelectedObservable().deleteObservers();
        }

        super.onDestroyView();
    }

    /**
     * Reacts to a method pick. All references are weak, so the method box's observable does not
     * keep the fragment or its views alive; only the server base URL is held directly.
     */
    private static class MyObserver implements Observer {

        private final WeakReference<ComboBox> methodWeak, bankIdWeak;
        private final WeakReference<Deposit> depositWeak;
        private final WeakReference<TextView> footerWeak;
        private final WeakReference<WebViewWrapHeight> infoWeak;
        private final WeakReference<View> submitWeak;
        private final String server;

        public MyObserver(Deposit deposit, ComboBox method, ComboBox bankIds, TextView footer, WebViewWrapHeight info, View submit, String server){
            methodWeak = new WeakReference<ComboBox>(method);
            bankIdWeak = new WeakReference<ComboBox>(bankIds);
            depositWeak = new WeakReference<Deposit>(deposit);
            footerWeak = new WeakReference<TextView>(footer);
            infoWeak = new WeakReference<WebViewWrapHeight>(info);
            submitWeak = new WeakReference<View>(submit);
            this.server = server;
        }

        @Override
        public void update(Observable observable, Object data) {

            ComboBox method = methodWeak.get();
            final ComboBox bankIds = bankIdWeak.get();
            final Deposit deposit = depositWeak.get();
            final TextView footer = footerWeak.get();
            WebViewWrapHeight info = infoWeak.get();
            final View approveButton = submitWeak.get();

            // The fragment and both boxes are required; if any has been collected the pick is
            // ignored.
            if(deposit == null || method == null || bankIds == null) return;

            deposit.hideSoftKeyboard();

            Object item = method.getFirstSelected();
            // Header rows and empty selections change nothing.
            if(!(item instanceof Item)) return;
            final Item i = (Item)item;
            // The closed method box shows the method's image in place of its text.
            View imageText = method.findViewById(R.id.text);
            imageText.setVisibility(View.GONE);
            URLImage image = (URLImage)method.findViewById(R.id.image);
            image.sizeTo = false;
            image.setVisibility(View.VISIBLE);
            image.setImageFromUrl(i.getImage());
            // The server default applies unless the method lists "submit", in any case, in
            // additional_fields. For example, a default of false with ["amount","SUBMIT"] shows
            // the button; a default of true always shows it.
            boolean visible = deposit.submitDefaultVisibility;
            JSONArray additional_fields = i.item.optJSONArray("additional_fields");
            if(additional_fields != null){
                for (int a = 0; a < additional_fields.length(); a++) {
                    String field = additional_fields.optString(a, "");
                    if("submit".equalsIgnoreCase(field)) {
                        visible = true;
                    }
                }
            }
            if(visible)
                approveButton.setVisibility(View.VISIBLE);
            else {
                approveButton.setVisibility(View.GONE);
            }

            if(i.details != null && i.details.length() > 0) {
                footer.setText(Html.fromHtml(i.details));
                footer.setVisibility(View.VISIBLE);
            } else {
                footer.setVisibility(View.GONE);
            }

            if(i.info != null && i.info.length() > 0){
                // Drops the alpha byte and writes the colour in hex: 0xFF1A2B3C & 0x00ffffff gives
                // 0x1A2B3C, so the value is "#1a2b3c".
                String backTrans = "#" + Integer.toHexString(deposit.getResources().getColor(R.color.account_back) & 0x00ffffff);
                // The deposit_style template receives the method's info as :body and the account
                // background colour as :backColor.
                final String html = deposit.getContext().getString(R.string.deposit_style).
                        replace(":body", i.info).replace(":backColor", backTrans);
                if(info != null) {
                    // The main server URL is the base, so relative links and images in the info
                    // HTML resolve against it.
                    info.loadDataWithBaseURL(server, html, "text/html", "UTF-8", null);
                    info.setVisibility(View.VISIBLE);
                    info.refreshDrawableState();
                } else {
                    deposit.listener.onDepositInfo(server, html);
                }
            } else {
                if(info != null)
                    info.setVisibility(View.GONE);
            }

            // Each method with banks gets a fresh adapter and a fresh observer, and the old
            // observer is removed first so a pick is stored only in the current Item.
            if(i.bankIds != null) {
                bankIds.setVisibility(View.VISIBLE);
                bankIds.getSelectedObservable().deleteObservers();
                bankIds.setAdapter(new ToStringAdapter(deposit.getFontManager(), deposit.getActivity(), i.bankIds));
                // Each method selection that has banks replaces the earlier bank observer. Each
                // observer writes only into the Item it was created with.
                bankIds.getSelectedObservable().addObserver(new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        BankItem item = (BankItem)bankIds.getFirstSelected();
                        if(item != null){
                            i.selectedBankId = item;
                        }
                    }
                });
            } else {
                // For a method without banks the box is hidden and its text cleared. An earlier
                // Item keeps its own selectedBankId.
                bankIds.setVisibility(View.GONE);
                bankIds.setAdapter(null);
                bankIds.getText().setText("");
            }
        }
    }
}
