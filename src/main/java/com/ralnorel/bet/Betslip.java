/*
 * Displays the bets held by the shared BetslipManager and lets the user edit stakes, switch
 * between single, multibet and system bets, pick free bets, confirm the slip, and browse betting
 * history and free-bet lists in separate tabs. onCreateView registers this fragment with the
 * manager and the user, builds the tabs and lists, and fills the first rows. show and
 * onActivityCreated call update, which initialises the manager and then asks it to refresh. The
 * manager answers through the listener callbacks: onBetslipBetsChanged rebuilds the type tabs and
 * footer in onCreateItems and the rows in createBets. Stake fields send each edit back through
 * text watchers that call setStake, and onDestroyView removes the listeners again.
 */
package com.ralnorel.bet;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets two kinds of callbacks: BetslipManager changes (init, bets, winnings) and user login
 * changes. Each handler that touches views returns early when getView() is null, because the
 * callbacks can arrive before onCreateView or after onDestroyView.
 */
public class Betslip extends BaseFragment implements BetslipManager.Listener, User.Listener {

    private static final String LOG_TAG = Betslip.class.getSimpleName();
    private PeriodicTimer timer;
    /**
     * Set by show and hide. onBetslipBetsChanged only shows the manager's message and hides the
     * progress bar while this is true.
     */
    private boolean visible;
    /**
     * The footer has one shared stake field, and it is reused for the multibet stake and for every
     * system choice. The last watcher of each kind is kept here so it can be removed before a new
     * one is added. Otherwise earlier watchers would keep sending the field's text as the stake of
     * bets that are no longer shown.
     */
    TextWatcher lastSystemTextWatcher = null;
    TextWatcher lastMultyTextWatcher = null;
    /**
     * History data source created in onCreateView. onUserLoginChange clears it when the user logs
     * out.
     */
    BettingHistoryData data;
    /**
     * Kept because createFreeBetsList registers the adapter as a manager listener, and
     * onDestroyView must remove that registration again.
     */
    private FreeBetsAdapter freeBetsAdapter;

    /**
     * Click handler for the single, multibet and system tabs. index is the tab position passed to
     * SimpleTabs (0, 1 or 2 where onCreateItems creates these handlers), and type is the kind the
     * manager switches to.
     */
    class TypeChangeClick implements View.OnClickListener {
        final BetslipType type;
        final int index;

        final SimpleTabs tabs;

        TypeChangeClick(SimpleTabs tabs, BetslipType type, int index) {
            this.type = type;
            this.index = index;
            this.tabs = tabs;
        }

        @Override
        public void onClick(View v) {
            hideSoftKeyboard();
            // Asks the manager to change type only when the kind actually differs and the tab
            // control reports that it accepted the new active index. Clicking the tab that is
            // already selected does nothing.
            if (!getBetslipManager().kind.equals(type) && tabs.setActive(index)) {
                getBetslipManager().changeType(type);
            }
        }
    }

    @Override
    public void show(Main main) {
        // The flag is set before update runs, so the bets-changed callback that follows already
        // sees the betslip as visible.
        visible = true;
        // Without an activity the managers cannot be reached. In that case the refresh is left to
        // onActivityCreated, which also calls update.
        if (isAttached()) {
            update();
        }
        super.show(main);
    }

    @Override
    public void hide(Main main) {
        visible = false;
        super.hide(main);
        // The soft keyboard is closed on hide only in tablet builds.
        if (Constants.TABLET) {
            hideSoftKeyboard();
        }
    }

    @Override
    public void onBetslipWinningsChanged(BetslipManager betslip) {
        View view = getView();
        if (view == null) {
            return;
        }
        onBetslipWinningsChanged(betslip, view);
    }

    @Override
    public void onBetslipBetsChanged(BetslipManager betslip) {
        View view = getView();
        if (view == null) {
            return;
        }
        // Order matters. Tabs and footer are rebuilt first, then the rows for the current kind,
        // and last the enabled state of the remove-all control.
        onCreateItems(betslip);
        createBets(getActivity().getLayoutInflater(), view);
        changeVisibility(betslip, view.findViewById(R.id.removeAll));

        // While the manager is still updating, the progress bar stays up. After that, an empty
        // message key means there is nothing to show. When the fragment is not visible, neither
        // the message nor the hiding of the progress bar happens here.
        if (betslip.updating()) {
            showProgressBar();
        } else {
            if (visible) {
                String key = betslip.useMessageKey();
                if (key.length() > 0) {
                    showMessage(getTranslated(R.string.betslip),
                            TemplateFiller.remove(getTransilation(key)));
                }
                hideProgressBar();
            }
        }
    }

    /**
     * Called on logout. It returns to the betslip tab and hides the history tab and its separator,
     * so the history list cannot be reached without a user.
     */
    void hideHistory() {
        View view = getView();
        if (view == null) {
            return;
        }
        SimpleTabs topTabs = (SimpleTabs) view.findViewById(R.id.topTabs);
        // performClick runs the betslip tab's click handler, which shows the betslip content and
        // hides the history and free-bet content. It only runs when setActive(0) returns true.
        if (topTabs.setActive(0)) {
            topTabs.findViewById(R.id.betslipTab).performClick();
        }

        topTabs.findViewById(R.id.betslip_sep).setVisibility(View.INVISIBLE);
        topTabs.findViewById(R.id.historyTab).setVisibility(View.INVISIBLE);
    }

    /**
     * The history tab is shown only for a logged-in user. For a guest the betslip tab is clicked
     * first, so the history content is replaced before its tab is hidden.
     */
    @Override
    public void onBetslipInit(BetslipManager betslip, JSONObject obj) {
        View view = getView();
        if (view == null) {
            return;
        }
        SimpleTabs topTabs = (SimpleTabs) view.findViewById(R.id.topTabs);
        if (getApi().isLoggedIn()) {
            topTabs.findViewById(R.id.betslip_sep).setVisibility(View.VISIBLE);
            topTabs.findViewById(R.id.historyTab).setVisibility(View.VISIBLE);
        } else {
            topTabs.findViewById(R.id.betslipTab).performClick();
            topTabs.findViewById(R.id.betslip_sep).setVisibility(View.INVISIBLE);
            topTabs.findViewById(R.id.historyTab).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the footer totals from the manager's string fields. SINGLE and SYSTEM show the total
     * stake and MULTIBET shows the total odds. Any other kind leaves the earlier text in place.
     * The potential-winnings line is always refreshed.
     */
    public void onBetslipWinningsChanged(BetslipManager betslip, View content) {
        ViewGroup footer = (ViewGroup) content.findViewById(R.id.footer);

        View totalStake = footer.findViewById(R.id.totalStake);
        Translations translations = getLanguageManager().getTranslations();
        if (betslip.kind == BetslipType.SINGLE) {
            ((TextView) totalStake.findViewById(R.id.name)).setText(translations.get("total_stake"));
            ((TextView) totalStake.findViewById(R.id.value)).setText(betslip.totalStake);
        } else if (betslip.kind == BetslipType.MULTIBET) {
            ((TextView) totalStake.findViewById(R.id.name)).setText(translations.get("total_odds"));
            ((TextView) totalStake.findViewById(R.id.value)).setText(betslip.total_odds);
        } else if (betslip.kind == BetslipType.SYSTEM) {
            ((TextView) totalStake.findViewById(R.id.name)).setText(translations.get("total_stake"));
            ((TextView) totalStake.findViewById(R.id.value)).setText(betslip.totalStake);
        }

        View potentialWinings = footer.findViewById(R.id.potentialWinings);
        ((TextView) potentialWinings.findViewById(R.id.value)).setText(betslip.potentialWinnings);
        ((TextView) potentialWinings.findViewById(R.id.name)).setText(translations.get("potential_winnings"));
    }

    /**
     * Hides the max-stake button when the bet has no max_bet. Otherwise the label is the
     * translated max-stake text, a space, and the currency-wrapped amount, for example "Max "
     * followed by wrapCurrency("50") when max_bet is "50".
     */
    void setMaxBet(Button betMax, BetslipManager.Bet bet) {
        String maxStake = getTransilation(R.string.max_stake);
        if (bet.max_bet.isEmpty()) {
            betMax.setVisibility(View.GONE);
        } else {
            betMax.setText(String.format("%s %s", maxStake, getBetslipManager().wrapCurrency(bet.max_bet)));
            betMax.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds one inflated betslip_item row to a bet. value is a timestamp that createBets shares
     * across all rows of one pass and hands to OddsManager. last selects the keyboard action of
     * the stake field. The method can throw, for example when oddValue does not parse as a double,
     * and createBets catches that.
     */
    public void fillBetView(final View item, final BetslipManager.Bet bet, long value, boolean last) throws Exception {
        TextView title = (TextView) item.findViewById(R.id.title);
        // An outright bet with a non-empty tournament title shows that title. All other bets show
        // the event title.
        if (bet.odd.IsNewOutright() && Utils.isNotEmpty(bet.odd.tournament_title)) {
            title.setText(bet.odd.tournament_title);
        } else {
            title.setText(bet.odd.event_title);
        }

        final TextView info = (TextView) item.findViewById(R.id.info);
        View oddContainer = item.findViewById(R.id.odd_button);
        oddContainer.getBackground().setLevel(1);
        TextView odd = (TextView) oddContainer.findViewById(R.id.odd);
        getApi().getSettingsState().addCoefView(odd, bet.oddValue);
        // Registers the odd with OddsManager under its id, together with its numeric value and the
        // pass timestamp. The returned Odd's up() and down() choose the change arrow below. A
        // non-numeric oddValue makes parseDouble throw here, which ends the whole row loop in
        // createBets.
        OddsManager.Odd odds = getOddsManager().add(bet.getOddId(), Double.parseDouble(bet.oddValue), value);
        // A row gets the error background when the bet has a non-empty code or is flagged
        // bad_event_odd. All other rows get the normal background.
        if (bet.code.length() > 0 || bet.bad_event_odd) {
            item.setBackgroundResource(R.color.error_back);
        } else {
            item.setBackgroundResource(R.color.betslip_item_back);
        }

        ImageView change = (ImageView) oddContainer.findViewById(R.id.change);
        // The arrow view may be absent from the layout. When present it is hidden first, then
        // shown with the up or down image only when the odd moved.
        if (change != null) {
            change.setVisibility(View.GONE);
            if (odds.up()) {
                change.setImageResource(R.drawable.up);
                change.setVisibility(View.VISIBLE);
            } else if (odds.down()) {
                change.setImageResource(R.drawable.down);
                change.setVisibility(View.VISIBLE);
            }
        }

        String additional = bet.odd.additional;
        // The info line has three forms: an outright shows the variation name with the event name
        // in brackets, an odd with additional text appends that text coloured with odd_additional,
        // and any other odd shows the event name alone.
        if (bet.odd.IsNewOutright()) {
            info.setText(Utils.getFixedHtml(bet.odd.variation_name + "(" + bet.eventName + ")"));
        } else if (additional.length() > 0) {
            final int color = getResources().getColor(R.color.odd_additional);
            String str = bet.eventName
                    + " "
                    + Utils.wrapInColor(additional, color);
            info.setText(Utils.getFixedHtml(str));
        } else {
            info.setText(Utils.getFixedHtml(bet.eventName));
        }

        final View betMax = item.findViewById(R.id.betMax);
        // The per-row stake controls appear only for SINGLE bets on an editable slip. Multibet and
        // system stakes are edited in the footer built by onCreateItems.
        if (getBetslipManager().kind != BetslipType.SINGLE || getBetslipManager().readonly) {
            betMax.setVisibility(View.GONE);
        } else {
            betMax.setVisibility(View.VISIBLE);
        }
        final Button betMaxButton = (Button) betMax.findViewById(R.id.betMaxButton);
        setMaxBet(betMaxButton, bet);

        final EditText betSize = (EditText) betMax.findViewById(R.id.betSize);
        betSize.setHint("0");
        // The text is set before any watcher is attached, so filling in the stored stake does not
        // send it back to the manager.
        betSize.setText(bet.getStake());

        // From here on every edit of this row's field is sent to the manager with setStake. Rows
        // are inflated anew on each createBets pass, so watchers do not pile up on one field.
        final TextWatcher watch = new MyStakeTextWatcher(this, bet, betSize);
        betSize.addTextChangedListener(watch);

        // The last row gets Done and every other row gets Next, so the keyboard moves through the
        // stake fields in order and closes at the end.
        if (last) {
            betSize.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            betSize.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        betSize.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Hiding the keyboard and clearing focus are posted, so they run after the
                    // editor action has been handled. Returning true consumes the Done action.
                    betSize.post(new Runnable() {
                        @Override
                        public void run() {
                            hideSoftKeyboard();
                            betSize.clearFocus();
                        }
                    });
                    return true;
                }
                return false;
            }
        });

        betSize.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus empties the field, and the watcher sends "" as the stake. On
                // losing focus, a leftover "0" or "0.0" is also turned into an empty field.
                if (hasFocus) {
                    betSize.setText("");
                } else {
                    disableNext();
                    String s = betSize.getText().toString();
                    if ("0".equals(s) || "0.0".equals(s)) {
                        betSize.setText("");
                    }
                }
            }
        });

        // The max button only gets a click handler when a maximum exists. The setText also fires
        // the row watcher with the same text before setStake is called directly.
        if (bet.max_bet.length() > 0) {
            betMaxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    betSize.setText(bet.max_bet);
                    disableNext();
                    getBetslipManager().setStake(bet, bet.max_bet);
                }
            });
        }

        View close = item.findViewById(R.id.itemCloseButton);
        // A read-only slip hides the remove button. Its click handler is still attached below.
        if (getBetslipManager().readonly) {
            close.setVisibility(View.GONE);
        }
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal goes through the manager by the odd's id. The progress bar is hidden in
                // the finish callback, and the rows are rebuilt when the manager reports changed
                // bets.
                showProgressBar();
                if (bet.odd != null) {
                    getBetslipManager().removeId(bet.odd.id, new BetslipManager.FinishListener() {
                        public void onFinish(BetslipManager betslip) {
                            hideProgressBar();
                        }
                    });
                }
            }
        });

        View freeBet = item.findViewById(R.id.freeBetContainer);
        // Free-bet selection is offered only for SINGLE bets that have free bets. Otherwise the
        // container is hidden.
        if (bet.hasFreeBets() && getBetslipManager().kind == BetslipType.SINGLE) {
            TextView freeBetTitle = (TextView) freeBet.findViewById(R.id.freeBetTitle);
            freeBetTitle.setText(getTransilation("betslip_freebet", "Free bet"));

            final ComboBox freeBetCombo = (ComboBox) item.findViewById(R.id.freeBetComboBox);
            freeBetCombo.getText().setHint("");

            // Each time the dialog opens, the list is rebuilt from getFreeBets, so it reflects the
            // manager's current free bets. Index 0 is always the empty entry, which means no free
            // bet.
            freeBetCombo.setListener(new ComboBox.Listener() {
                public void onShowDialog(ComboBox combo) {
                    ArrayList<Object> data = new ArrayList<Object>();
                    data.add("");

                    JSONArray list = getBetslipManager().getFreeBets(bet);
                    for (int i = 0, size = list.length(); i < size; ++i) {
                        JSONObject item = list.optJSONObject(i);
                        FreeBetWraper wrap = new FreeBetWraper(item);
                        data.add(wrap);
                    }

                    freeBetCombo.setAdapter(new ToStringAdapter(getFontManager(), getContext(), data));
                    hideSoftKeyboard();
                }
            });
            // Builds the same list for the first display and records the position of the bet's
            // current free bet. For example, with free bets of ids 7 and 9 and bet.freeBet 9,
            // counter becomes 1, and the combo index is 2 because the empty entry sits at 0.
            ArrayList<Object> data = new ArrayList<Object>();

            data.add("");
            int counter = -1;
            JSONArray _freeBets = getBetslipManager().getFreeBets(bet);
            for (int i = 0, size = _freeBets.length(); i < size; ++i) {
                JSONObject freeBetItem = _freeBets.optJSONObject(i);
                if (freeBetItem.optInt("id") == bet.freeBet) {
                    counter = i;
                }
                FreeBetWraper wrap = new FreeBetWraper(freeBetItem);
                data.add(wrap);
            }

            freeBetCombo.setAdapter(new ToStringAdapter(getFontManager(), getContext(), data));
            // Existing observers are dropped first, so only the observer below reacts to selection
            // changes of this combo.
            freeBetCombo.getSelectedObservable().deleteObservers();
            freeBetCombo.getSelectedObservable().addObserver(new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // Index 0 means the empty entry: the disabled background is shown, any set
                    // free bet is cleared and the normal stake is put back into the field. A
                    // positive index stores that free bet's id and empties the stake field. A
                    // negative index changes nothing.
                    int index = freeBetCombo.getFirstSelectedIndex();
                    if (index == 0) {
                        freeBetCombo.setBackgroundResource(R.drawable.free_bet_combo_back_disabled);
                        if (bet.freeBet != 0) {
                            getBetslipManager().setFreeBet(bet, 0);
                            // The restored text fires the row watchers, so the manager gets the
                            // stake again.
                            betSize.setText(bet.getStake());
                        }
                    } else if (index > 0) {
                        freeBetCombo.setBackgroundResource(R.drawable.free_bet_combo_back_active);
                        Object item = freeBetCombo.getFirstSelected();
                        if (item instanceof FreeBetWraper) {
                            FreeBetWraper wrap = (FreeBetWraper) item;
                            JSONObject _item = wrap.data;
                            // The free bet is stored before the field is emptied. When the text
                            // changes, the row watcher added earlier runs before the watcher
                            // below, so setStake has already taken the empty text when that
                            // watcher checks the stake.
                            getBetslipManager().setFreeBet(bet, _item.optInt("id"));
                            betSize.setText("");
                        }
                        betSize.setText("");
                    }
                }
            });

            // The stored free bet is preselected only when its id was found. The +1 skips the
            // empty entry.
            if (counter + 1 > 0) {
                freeBetCombo.forceSellection(counter + 1);
            }

            freeBet.setVisibility(View.VISIBLE);
            // Replaces the earlier max handler. This one also resets the combo to the empty entry
            // before the stake is set, so choosing the max stake drops the free bet.
            if (bet.max_bet.length() > 0) {
                betMaxButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        betSize.setText(bet.max_bet);
                        freeBetCombo.forceSellection(0);
                        disableNext();
                        getBetslipManager().setStake(bet, bet.max_bet);
                    }
                });
            }

            // Added after the stake watcher, so it runs after setStake. Whenever the bet then has
            // a non-empty stake, the combo goes back to the empty entry. Typing an amount
            // therefore deselects the free bet.
            betSize.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable edit) {
                    if (bet.getStake().length() > 0) {
                        freeBetCombo.forceSellection(0);
                    }
                }
            });
        } else {
            freeBet.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the next button clickable again and hides the progress bar.
     */
    void enableNext() {
        View view = getView();
        if (view == null) {
            return;
        }
        Button next = (Button) view.findViewById(R.id.next);
        next.setClickable(true);
        hideProgressBar();
    }

    void disableNext() {
    }

    /**
     * Empties the row container and inflates one row per bet of the current kind, all with the
     * same timestamp. The last row is marked so it gets the Done action. An exception from any row
     * stops the loop, is only printed, and leaves the rows added so far.
     */
    public void createBets(LayoutInflater inflater, View view) {
        try {
            ViewGroup betsContainer = (ViewGroup) view.findViewById(R.id.content);
            betsContainer.removeAllViews();

            long value = System.currentTimeMillis();
            ArrayList<BetslipManager.Bet> bets = getBetslipManager().getTypeBets(getBetslipManager().kind.getIndex());
            int count = bets.size();
            for (int i = 0; i < count; ++i) {
                View item = inflater.inflate(R.layout.betslip_item, betsContainer, false);
                fillBetView(item, bets.get(i), value, i == count - 1);
                betsContainer.addView(item);
            }

            getFontManager().updateFonts(betsContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes only the enabled state of the remove-all control. It returns when there is no
     * activity.
     */
    void updateRemoveAllFromBetslip(BetslipManager betslip) {
        if (getActivity() == null) {
            return;
        }
        changeVisibility(betslip, getView().findViewById(R.id.removeAll));
    }

    /**
     * The control is disabled and unclickable only when both bets and selections are empty. A null
     * view is ignored.
     */
    void changeVisibility(BetslipManager betslip, View view) {
        if (view != null) {
            if (betslip.bets.size() == 0 && betslip.selections.size() == 0) {
                view.setEnabled(false);
                view.setClickable(false);
            } else {
                view.setEnabled(true);
                view.setClickable(true);
            }
        }
    }

    /**
     * Sets up the free-bet tab list in vertical layout with dividers. The adapter is registered as
     * a manager listener so it can follow betslip changes, and it is kept so onDestroyView can
     * unregister it. A null item animator turns off change animations.
     */
    void createFreeBetsList(View root, BetslipManager betslip) {
        RecyclerView view = (RecyclerView) root.findViewById(R.id.freebet_tab_content);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        view.addItemDecoration(new DividerDecoration(mLayoutManager, getResources().getColor(R.color.divider)));
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        view.setLayoutManager(mLayoutManager);

        FreeBetsAdapter mHistoryExpandableAdapter = new FreeBetsAdapter(getContext(), getFontManager(), betslip, getLanguageManager(), getApi().getSettingsState());
        betslip.addListener(mHistoryExpandableAdapter);
        freeBetsAdapter = mHistoryExpandableAdapter;
        view.setItemAnimator(null);
        view.setAdapter(mHistoryExpandableAdapter);
    }

    /**
     * Rebuilds everything on the betslip tab except the rows: the free-bet tab, the type tabs, the
     * footer stake controls for the current kind, the confirm button, the retain checkbox and the
     * odds-change checkboxes. An empty slip returns early after showing the empty message. Any
     * exception is printed and the rest of the rebuild is skipped.
     */
    void onCreateItems(BetslipManager betslip) {
        View view = getView();
        if (getActivity() == null) {
            return;
        }
        if (view == null) {
            return;
        }
        try {
            if (betslip.hasFreeBets()) {
                view.findViewById(R.id.freeBetTab).setVisibility(View.VISIBLE);
                view.findViewById(R.id.betslip_sep_free_bet).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.freeBetTab)).setText(getTransilation("betslip_freebet_tab", "Free bet"));
            } else {
                view.findViewById(R.id.freeBetTab).setVisibility(View.GONE);
                view.findViewById(R.id.betslip_sep_free_bet).setVisibility(View.GONE);
            }

            ((TextView) view.findViewById(R.id.notice)).setVisibility(View.GONE);

            TextView empty = (TextView) view.findViewById(R.id.emptyMessage);

            SimpleTabs tabsContainer = (SimpleTabs) view.findViewById(R.id.tabsContainer);

            View single = view.findViewById(R.id.single);
            View system = view.findViewById(R.id.system);
            View multi = view.findViewById(R.id.multibet);

            // Tab click handlers are removed first and put back further down only when bets exist.
            // This way an empty slip has no type-change handlers.
            single.setOnClickListener(null);
            system.setOnClickListener(null);
            multi.setOnClickListener(null);

            RadioGroup systemLayout;

            if (betslip.HasBets()) {
                empty.setVisibility(View.GONE);
                view.findViewById(R.id.betslip).setVisibility(View.VISIBLE);

                // The single tab is enabled only when single bets exist. Multibet and system
                // follow the manager's availability flags.
                single.setEnabled(betslip.hasTypeBets(BetslipType.SINGLE.getIndex()));
                multi.setEnabled(betslip.multiAvailable);
                system.setEnabled(betslip.systemAvailable);

                ViewGroup footer = (ViewGroup) view.findViewById(R.id.footer);

                View footerBetMax = footer.findViewById(R.id.footerBetMax);
                systemLayout = (RadioGroup) footer.findViewById(R.id.systemTypes);
                // The footer is reset to a hidden baseline on every rebuild. The branch for the
                // current kind then shows only what it needs.
                systemLayout.removeAllViews();
                systemLayout.setVisibility(View.GONE);
                footerBetMax.setVisibility(View.GONE);

                View betMax = footerBetMax.findViewById(R.id.betMax);

                // The tab made active is the kind's index minus one.
                tabsContainer.setActive(betslip.kind.getIndex() - 1, true);

                if (betslip.kind == BetslipType.SINGLE) {
                    ArrayList<BetslipManager.Bet> bets = betslip.getTypeBets(betslip.kind.getIndex());
                    if (bets.size() > 0) {
                        BetslipManager.Bet bet = bets.get(0);
                        betslip.setStake(bet, bet.getStake());
                    }
                } else if (betslip.kind == BetslipType.MULTIBET) {

                    // Multibet stake lives in the footer. With no multibet bets the field and max
                    // button are shown empty and disabled.
                    final ArrayList<BetslipManager.Bet> bets = betslip.getTypeBetsSimple(betslip.kind.getIndex());

                    if (bets.size() == 0) {
                        final EditText betSize = (EditText) footerBetMax.findViewById(R.id.betSize);
                        footerBetMax.setVisibility(View.VISIBLE);
                        Button betMaxButton = (Button) footerBetMax.findViewById(R.id.betMaxButton);
                        betMaxButton.setEnabled(false);
                        betMaxButton.setText("");
                        betMax.setBackgroundDrawable(null);

                        betSize.setText("");
                        betSize.setEnabled(false);
                    } else {
                        final BetslipManager.Bet bet = bets.get(0);

                        // A read-only slip shows the first bet's stake in a disabled field, with
                        // no max label.
                        if (getBetslipManager().readonly) {
                            footerBetMax.setVisibility(View.VISIBLE);
                            betMax.setBackgroundDrawable(null);

                            Button betMaxButton = (Button) footerBetMax.findViewById(R.id.betMaxButton);
                            betMaxButton.setEnabled(false);
                            betMaxButton.setText("");

                            EditText betSize = (EditText) footerBetMax.findViewById(R.id.betSize);
                            betSize.setText(bet.getStake());
                            betSize.setEnabled(false);
                        } else {
                            footerBetMax.setVisibility(View.VISIBLE);
                            ((TextView) footerBetMax.findViewById(R.id.name)).setText(getTransilation("stake"));
                            Button betMaxButton = (Button) footerBetMax.findViewById(R.id.betMaxButton);
                            betMaxButton.setEnabled(true);
                            setMaxBet(betMaxButton, bet);

                            final EditText betSize = (EditText) footerBetMax.findViewById(R.id.betSize);
                            betSize.setEnabled(true);

                            // Both earlier watchers are removed before the text is replaced.
                            // Without this, setText would send the new value to whichever bet an
                            // old watcher still points at.
                            try {
                                betSize.removeTextChangedListener(lastMultyTextWatcher);
                                betSize.removeTextChangedListener(lastSystemTextWatcher);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The stored multibet stake is written before the new watcher is
                            // attached, so it is not sent back.
                            betSize.setText(betslip.getMultiStake());
                            lastMultyTextWatcher = new BetStakeTextWatcher(betslip, bet, betSize);
                            betSize.addTextChangedListener(lastMultyTextWatcher);
                            betSize.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            betSize.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        betSize.clearFocus();
                                        betSize.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideSoftKeyboard();
                                            }
                                        });
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            // Gaining focus empties the field, and the watcher then sends "" as
                            // the stake.
                            betSize.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        betSize.setText("");
                                    }
                                }
                            });
                            // The max button only writes max_bet into the field. The watcher
                            // attached above passes it on to the manager.
                            if (bet.max_bet.length() > 0) {
                                betMaxButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        betSize.setText(bet.max_bet);
                                    }
                                });
                            }
                        }
                        // After either branch, the first multibet bet's own stake is passed to
                        // setStake again.
                        betslip.setStake(bet, bet.getStake());
                    }
                } else if (betslip.kind == BetslipType.SYSTEM) {
                    // System bets: each bet is one system choice, shown as a radio button.
                    ArrayList<BetslipManager.Bet> bets = betslip.getTypeBetsSimple(betslip.kind.getIndex());

                    if (getBetslipManager().readonly) {
                        footerBetMax.setVisibility(View.VISIBLE);
                        betMax.setBackgroundDrawable(null);

                        Button betMaxButton = (Button) footerBetMax.findViewById(R.id.betMaxButton);
                        betMaxButton.setEnabled(false);
                        betMaxButton.setText("");

                        EditText betSize = (EditText) footerBetMax.findViewById(R.id.betSize);
                        // A read-only slip shows betslip.stake in a disabled field.
                        betSize.setText(betslip.stake);
                        betSize.setEnabled(false);
                    } else {
                        footerBetMax.setVisibility(View.VISIBLE);
                        Translations translations = getLanguageManager().getTranslations();
                        ((TextView) footerBetMax.findViewById(R.id.name)).setText(translations.get("stake"));

                        Button betMaxButton = (Button) footerBetMax.findViewById(R.id.betMaxButton);
                        betMaxButton.setEnabled(true);

                        final EditText betSize = (EditText) footerBetMax.findViewById(R.id.betSize);

                        try {
                            betSize.removeTextChangedListener(lastMultyTextWatcher);
                            betSize.removeTextChangedListener(lastSystemTextWatcher);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The system stake is written while no watcher is attached. The watcher
                        // for the chosen system is added when its radio button becomes checked.
                        betSize.setText(betslip.getSystemStake());

                        betSize.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    betSize.setText("");
                                }
                            }
                        });
                        betSize.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        // Any editor action clears focus and hides the keyboard after the action.
                        // Returning false lets the default handling continue.
                        betSize.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            public boolean onEditorAction(TextView v,
                                                          int actionId, KeyEvent event) {
                                betSize.clearFocus();
                                betSize.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideSoftKeyboard();
                                    }
                                });
                                return false;
                            }
                        });

                        // A system no longer among the bets is cleared just before the loop. Then
                        // on the first pass getSystem() is null, the first listed bet becomes the
                        // selection and its stake is emptied. Every later bet finds a non-null
                        // system that is not itself.
                        if (!bets.contains(betslip.getSystem())) {
                            betslip.setSystem(null);
                        }
                        systemLayout.removeAllViews();

                        // Radio ids start at 100 and go up by one per bet. storeCounter also
                        // starts at 100, so the first button is the fallback when no bet matches.
                        int storeCounter = 100;
                        int counter = 100;
                        for (final BetslipManager.Bet bet : bets) {

                            RadioButton button = (RadioButton) getActivity().getLayoutInflater().inflate(R.layout.radio, systemLayout, false);
                            button.setId(counter);

                            if (bet == betslip.getSystem()) {
                                storeCounter = counter;
                            } else if (betslip.getSystem() == null) {
                                storeCounter = counter;

                                betSize.setText("");
                                betslip.setSystem(bet);
                                betslip.setStake(bet, "");
                            }

                            counter++;

                            button.setTextColor(getResources().getColor(R.color.betslip_name_value_name));

                            // The caption comes from translations and additionalInfo. For example,
                            // with "System" and "bets" as translations, system_bet_count 2,
                            // row_count 3 and total_bets 3, the text is "System 2/3 (3 bets)".
                            String caption = String.format("%s %s/%s (%s %s)", getTransilations().get("system"), bet.additionalInfo.optString("system_bet_count"),
                                    bet.additionalInfo.optString("row_count"), bet.additionalInfo.optString("total_bets"), getTransilations().get("bets"));

                            button.setText(caption);
                            // When a button becomes checked, old watchers are removed and the max
                            // button is set up for this bet. A new watcher is attached, the bet
                            // becomes the system, and then its stake is written. Because the
                            // watcher is already attached, that setText sends the stake to the
                            // manager.
                            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        try {
                                            betSize.removeTextChangedListener(lastMultyTextWatcher);
                                            betSize.removeTextChangedListener(lastSystemTextWatcher);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        setMaxBet(betMaxButton, bet);

                                        if (bet.max_bet.length() > 0) {
                                            betMaxButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    betSize.setText(bet.max_bet);
                                                }
                                            });
                                        }

                                        lastSystemTextWatcher = new BetStakeTextWatcher(betslip, bet, betSize);
                                        betSize.addTextChangedListener(lastSystemTextWatcher);

                                        betslip.setSystem(bet);
                                        betSize.setText(bet.getStake());
                                    }
                                }
                            });

                            systemLayout.addView(button);
                            getFontManager().updateFonts(button);

                            systemLayout.setVisibility(View.VISIBLE);
                        }
                        // RadioGroup.check does nothing for an id it already holds, and ids
                        // restart at 100 on each rebuild. clearCheck resets the held id, so
                        // checking storeCounter fires the listener that wires the watcher.
                        if (bets.size() > 0) {
                            systemLayout.clearCheck();
                            systemLayout.check(storeCounter);
                        }
                    }
                }

                // Tab handlers are attached again, using positions 0, 1 and 2.
                single.setOnClickListener(new TypeChangeClick(tabsContainer, BetslipType.SINGLE, 0));
                multi.setOnClickListener(new TypeChangeClick(tabsContainer, BetslipType.MULTIBET, 1));
                system.setOnClickListener(new TypeChangeClick(tabsContainer, BetslipType.SYSTEM, 2));

                Button next = (Button) view.findViewById(R.id.confirm);

                // Focusing the confirm button closes the keyboard.
                next.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            hideSoftKeyboard();
                        }
                    }
                });

                // A non-empty confirm_bet translation replaces the button text. Otherwise the
                // layout's text stays.
                String confirmBet = getTransilation("confirm_bet", null);
                if (confirmBet != null && confirmBet.length() > 0) {
                    next.setText(confirmBet);
                }
                next.setVisibility(View.VISIBLE);
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a logged-in user can confirm. Otherwise the activity is asked to
                        // start login.
                        if (getApi().isLoggedIn()) {
                            showProgressBar();
                            betslip.confirm(new BetslipManager.FinishListener() {
                                @Override
                                public void onFinish(BetslipManager betslip) {
                                    // The confirm result can arrive after the fragment lost its
                                    // activity. The message and progress bar are handled only
                                    // while it is attached.
                                    if (getActivity() != null) {
                                        String key = betslip.useMessageKey();
                                        if (key.length() > 0) {
                                            showMessage(getTranslated(R.string.betslip), TemplateFiller.remove(getTransilation(key)));
                                        }
                                        hideProgressBar();
                                    }
                                }
                            });
                        } else {
                            ((Main) getActivity()).needToLogin();
                        }
                    }
                });
            } else {
                // Empty slip: all type tabs are disabled, the empty text is shown, no tab is
                // active, and the retain and odds-change setup below is skipped.
                single.setEnabled(false);
                multi.setEnabled(false);
                system.setEnabled(false);
                empty.setVisibility(View.VISIBLE);
                empty.setText(getTransilation(R.string.empty_betslip));

                view.findViewById(R.id.betslip).setVisibility(View.GONE);

                tabsContainer.setActive(-1);
                return;
            }

            View rSel = view.findViewById(R.id.retain);
            if (rSel != null) {
                ((TextView) rSel.findViewById(R.id.name)).setText(getTransilations().get("retain_selection"));
                CheckBox button = (CheckBox) rSel.findViewById(R.id.button);
                button.setFocusable(false);
                // The listener is removed before the stored value is restored, so restoring it
                // does not write back into the manager.
                button.setOnCheckedChangeListener(null);
                button.setChecked(betslip.retain_selection);
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        betslip.retain_selection = isChecked;
                    }
                });

                // The retain-selection row is shown only to a logged-in user.
                if (getApi().getUser().isLoggedIn()) {
                    rSel.setVisibility(View.VISIBLE);
                } else {
                    rSel.setVisibility(View.GONE);
                }
            }

            final View sWayAny = view.findViewById(R.id.stake_way_any);
            final View sWayHigher = view.findViewById(R.id.stake_way_higher);
            // The odds-change checkboxes appear only when the slip has live bets.
            if (betslip.hasLive) {
                // A stored 3 checks the any-changes box and a stored 1 checks the higher-odds box.
                // Any other value leaves both unchecked.
                final int value = betslip.stake_way_any;
                ((TextView) sWayAny.findViewById(R.id.name)).setText(getTransilations().get("accept_any_odds_changes"));
                final CheckBox button3 = (CheckBox) sWayAny.findViewById(R.id.button);
                final CheckBox button4 = (CheckBox) sWayHigher.findViewById(R.id.button);
                button3.setFocusable(false);
                button3.setOnCheckedChangeListener(null);
                button3.setChecked(value == 3);
                // Checking either box sends its value and unchecks the other one. The other box's
                // listener then sees its partner still checked, so it does not send 0. Unchecking
                // a box sends 0 only when the other one is unchecked too.
                button3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            getBetslipManager().setStakeWayAny(3);
                            button4.setChecked(false);
                        } else {
                            if (!button4.isChecked()) {
                                getBetslipManager().setStakeWayAny(0);
                            }
                        }
                    }
                });

                ((TextView) sWayHigher.findViewById(R.id.name)).setText(getTransilations().get("accept_higher_odds"));

                button4.setFocusable(false);
                button4.setOnCheckedChangeListener(null);
                button4.setChecked(value == 1);
                button4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            getBetslipManager().setStakeWayAny(1);
                            button3.setChecked(false);
                        } else {
                            if (!button3.isChecked()) {
                                getBetslipManager().setStakeWayAny(0);
                            }
                        }
                    }
                });

                sWayHigher.setVisibility(View.VISIBLE);
                sWayAny.setVisibility(View.VISIBLE);
            } else {
                sWayAny.setVisibility(View.GONE);
                sWayHigher.setVisibility(View.GONE);
            }

            // The inline progress bar is hidden once the rebuild of a non-empty slip finishes.
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the timer and removes every listener added in onCreateView, so the manager and user
     * stop calling into a destroyed view.
     */
    @Override
    public void onDestroyView() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        getBetslipManager().removeListener(this);
        if (freeBetsAdapter != null) {
            getBetslipManager().removeListener(freeBetsAdapter);
            freeBetsAdapter = null;
        }
        getApi().getUser().removeListener(this);
        super.onDestroyView();
    }

    /**
     * Registers with the manager and the user before inflating. Callbacks that arrive in between
     * meet a null getView() and return. The method then builds the free-bet and history lists, the
     * remove-all control, the top and type tabs, and the first rows.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getBetslipManager().addListener(this);
        getApi().getUser().addListener(this);

        View view = inflater.inflate(R.layout.betslip, container, false);

        if (view != null) {
            createFreeBetsList(view, getBetslipManager());
        }

        RecyclerView history = (RecyclerView) view.findViewById(R.id.history_tab_content);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        history.addItemDecoration(new DividerDecoration(mLayoutManager, getResources().getColor(R.color.divider)));
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        history.setLayoutManager(mLayoutManager);

        // History rows come from a data object built from the API and the user's cashout states.
        // The adapter listens to it, and update starts the first load.
        BetslipBettingHistoryData dataTemp = new BetslipBettingHistoryData(getApi(), getApi().getUser().cashoutStates);
        BetslipBettingHistoryExpandableAdapter mHistoryExpandableAdapter = new BetslipBettingHistoryExpandableAdapter(getContext(), getFontManager(), getApi().getSettingsState(),
                dataTemp, getLanguageManager(), getApi().getSettingsState());
        dataTemp.addListener(mHistoryExpandableAdapter);
        history.setItemAnimator(null);
        history.setAdapter(mHistoryExpandableAdapter);

        dataTemp.update();
        data = dataTemp;

        // Both the root and the content area get the close-keyboard behaviour.
        addCloseKeyboardFeature(view);
        addCloseKeyboardFeature(view.findViewById(R.id.allContent));

        final TextView clear = (TextView) view.findViewById(R.id.removeAll);

        if (clear != null) {
            clear.setVisibility(View.VISIBLE);
            // Remove all closes the keyboard and asks the manager to clear the slip. The progress
            // bar is hidden once the manager finishes.
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftKeyboard();
                    showProgressBar();
                    getBetslipManager().clear(new BetslipManager.FinishListener() {
                        public void onFinish(BetslipManager betslip) {
                            hideProgressBar();
                        }
                    });
                }
            });
        }

        final SimpleTabs topTabs = (SimpleTabs) view.findViewById(R.id.topTabs);
        // Top tabs only change text colour: white for the active tab and a grey for the others.
        topTabs.setListener(new SimpleTabs.Listener() {
            public void disable(View tab, int index) {
                if (tab instanceof TextView) {
                    ((TextView) tab).setTextColor(Color.parseColor("#929395"));
                }
            }

            public void enable(View tab, int index) {
                if (tab instanceof TextView) {
                    ((TextView) tab).setTextColor(Color.WHITE);
                }
            }
        });

        final SimpleTabs tabs = (SimpleTabs) view.findViewById(R.id.tabsContainer);

        Resources rs = getResources();
        float pixels = rs.getDimensionPixelSize(R.dimen.button_corners);

        final Drawable actyve = new RoundCornersDrawableNew(Color.WHITE, pixels);
        final Drawable disabled = new RoundCornersDrawableNew(Color.parseColor("#929292"), pixels);
        final Drawable disabledUltra = new RoundCornersDrawableNew(Color.parseColor("#515151"), pixels);

        final int acCol = Color.parseColor("#7E7E7E");
        final int diCol = Color.parseColor("#404040");

        // In LT builds each type tab uses a drawable chosen by its position. Other builds use
        // rounded backgrounds, and an inactive tab gets one shade when enabled and another when
        // disabled.
        tabs.setListener(new SimpleTabs.Listener() {
            public void disable(View tab, int index) {
                final TextView text = (TextView) tab.findViewById(R.id.text);
                if (text == null) {
                    return;
                }

                // An index outside 0 to 2 leaves id at 0, so the background is not changed.
                if (BuildConfig.type == AppType.LT) {
                    int id = 0;
                    switch (index) {
                        case 0:
                            id = R.drawable.betslip_tab_left;
                            break;
                        case 1:
                            id = R.drawable.betslip_tab_center;
                            break;
                        case 2:
                            id = R.drawable.betslip_tab_right;
                            break;
                    }

                    if (id != 0) {
                        text.setBackgroundDrawable(getResources().getDrawable(id));
                    }

                } else {
                    if (tab.isEnabled()) {
                        text.setBackgroundDrawable(disabled);
                    } else {
                        text.setBackgroundDrawable(disabledUltra);
                    }
                }
                text.setTextColor(diCol);
            }

            public void enable(View tab, int index) {

                final TextView text = (TextView) tab.findViewById(R.id.text);
                if (text == null) {
                    return;
                }

                if (BuildConfig.type == AppType.LT) {
                    int id = 0;
                    switch (index) {
                        case 0:
                            id = R.drawable.betslip_tab_left_on;
                            break;
                        case 1:
                            id = R.drawable.betslip_tab_center_on;
                            break;
                        case 2:
                            id = R.drawable.betslip_tab_right_on;
                            break;
                    }

                    if (id != 0) {
                        text.setBackgroundDrawable(getResources().getDrawable(id));
                    }
                    text.setTextColor(acCol);
                } else {
                    text.setBackgroundDrawable(actyve);
                    text.setTextColor(acCol);
                }

            }
        });
        // No type tab starts active. onCreateItems activates one once bets exist.
        tabs.setActive(-1, true);

        // History stays hidden until onBetslipInit finds a logged-in user.
        topTabs.findViewById(R.id.betslip_sep).setVisibility(View.INVISIBLE);
        topTabs.findViewById(R.id.historyTab).setVisibility(View.INVISIBLE);

        topTabs.findViewById(R.id.historyTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topTabs.setActive(1);
                view.findViewById(R.id.history_tab_content).setVisibility(View.VISIBLE);
                view.findViewById(R.id.betslip_tab_content).setVisibility(View.GONE);
                view.findViewById(R.id.freebet_tab_content).setVisibility(View.GONE);

                if (clear != null) {
                    clear.setVisibility(View.GONE);
                }

                // Every time the history tab opens, paging restarts at 0 and the list is loaded
                // again.
                dataTemp.currentPage = 0;
                dataTemp.update();
            }
        });

        topTabs.findViewById(R.id.betslipTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topTabs.setActive(0);
                view.findViewById(R.id.betslip_tab_content).setVisibility(View.VISIBLE);
                view.findViewById(R.id.history_tab_content).setVisibility(View.GONE);
                view.findViewById(R.id.freebet_tab_content).setVisibility(View.GONE);

                if (clear != null) {
                    clear.setVisibility(View.VISIBLE);
                }
            }
        });

        // The free-bet tab stays hidden until onCreateItems finds free bets.
        topTabs.findViewById(R.id.freeBetTab).setVisibility(View.GONE);
        topTabs.findViewById(R.id.betslip_sep_free_bet).setVisibility(View.GONE);

        topTabs.findViewById(R.id.freeBetTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topTabs.setActive(2);
                view.findViewById(R.id.betslip_tab_content).setVisibility(View.GONE);
                view.findViewById(R.id.history_tab_content).setVisibility(View.GONE);
                view.findViewById(R.id.freebet_tab_content).setVisibility(View.VISIBLE);

                if (clear != null) {
                    clear.setVisibility(View.GONE);
                }
            }
        });

        ((TextView) view.findViewById(R.id.single).findViewById(R.id.text)).setText(R.string.single);
        ((TextView) view.findViewById(R.id.multibet).findViewById(R.id.text)).setText(R.string.multibet);
        ((TextView) view.findViewById(R.id.system).findViewById(R.id.text)).setText(R.string.system);

        // The click runs the betslip tab handler, so the betslip content is the one shown at
        // start.
        topTabs.findViewById(R.id.betslipTab).performClick();

        // Rows and totals are filled from the manager's current state right away, before any
        // manager callback arrives.
        try {
            createBets(inflater, view);
            onBetslipWinningsChanged(getBetslipManager(), view);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    boolean isAttached() {
        return getActivity() != null;
    }

    /**
     * Shows the progress bar and clears the manager's need-to-update flag. It then initialises the
     * manager with the current language and refreshes it once that initialisation finishes. The
     * results come back through the listener callbacks.
     */
    void update() {
        BetslipManager betslip = getBetslipManager();
        showProgressBar();
        betslip.setNeedToUpdate(false);
        betslip.init(getLanguageManager(), getApi().getLanguage(), new BetslipManager.FinishListener() {
            public void onFinish(BetslipManager betslip) {
                betslip.update();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs the first refresh once the activity exists, since show skips the refresh when there
        // is no activity.
        update();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onBetslip(JSONObject obj) {

    }

    /**
     * Skipped when there is no view. A logout clears the history data and hides its tab. Any login
     * change then reloads the betslip.
     */
    @Override
    public void onUserLoginChange(User user) {
        if (getView() != null) {
            if (!user.isLoggedIn()) {
                data.clear();
                hideHistory();
            }
            update();
        }
    }

    @Override
    public void onUserChanged(User user) {

    }

    /**
     * Sends the footer field's full text as the stake of one multibet or system bet after every
     * change. It holds only a weak reference to the field, so the watcher does not keep the view
     * alive. Once the field is gone, changes are ignored.
     */
    private static class BetStakeTextWatcher implements TextWatcher {

        private final WeakReference<EditText> weakEditText;
        private BetslipManager betslip;
        private BetslipManager.Bet bet;

        public BetStakeTextWatcher(BetslipManager betslip, BetslipManager.Bet bet, EditText editText) {
            this.weakEditText = new WeakReference<EditText>(editText);
            this.betslip = betslip;
            this.bet = bet;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            EditText editText = weakEditText.get();
            if (editText != null) {
                betslip.setStake(bet, editText.getText().toString());
            }
        }
    }

    /**
     * Row-level version of the watcher. It sends each change to the fragment's current manager for
     * its bet and ignores changes once the field or the bet is gone.
     */
    private class MyStakeTextWatcher implements TextWatcher {

        private final WeakReference<EditText> weakEditText;
        private final BetslipManager.Bet bet;

        public MyStakeTextWatcher(Betslip betslip, BetslipManager.Bet bet, EditText editText) {
            this.bet = bet;
            this.weakEditText = new WeakReference<EditText>(editText);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            EditText editText = weakEditText.get();
            if (editText != null && bet != null) {
                getBetslipManager().setStake(bet, editText.getText().toString());
            }
        }
    }

    /**
     * Wraps one free-bet JSON object for the combo list. toString gives the shown text: currency
     * prefix, stake and postfix, followed by the valid_until value converted by newServerToDate in
     * brackets. For example, prefix "$", stake "5" and an empty postfix give "$5 (…)".
     */
    class FreeBetWraper {
        public JSONObject data;

        public FreeBetWraper(JSONObject obj) {
            data = obj;
        }

        public String toString() {
            BetslipManager betslip = getBetslipManager();
            return String.format("%s%s%s (%s)", betslip.currencyPrefix, data.optString("stake"), betslip.currencyPostfix, getApi().getSettingsState().newServerToDate(data.optString("valid_until")));
        }
    }
}
