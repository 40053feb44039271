/*
 * Keeps a local betslip in step with the server. Tapping an odd view adds or removes its id in an
 * ordered selection list, and the ids go to the server through a single in-flight request; later
 * calls are merged into one follow-up. Each reply is parsed into selection entries and Bet
 * objects, and user-entered stakes and free-bet choices are carried over into the new Bets.
 * Listeners and tracked views are then refreshed. Stake edits recompute the displayed totals, and
 * confirm submits the bets of the current kind and then re-syncs.
 */
package com.ralnorel.bet;

import android.os.Bundle;
import android.view.View;

import com.ralnorel.bet.event.Odd;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements User.Listener so that a logout resets the accept mode.
 */
public class BetslipManager implements User.Listener {

	/**
	 * Chosen system bet; confirm submits only the SYSTEM bet that is this exact instance, and
	 * updateBets re-points it to the rebuilt Bet that replaces it.
	 */
	Bet system;

	interface FinishListener {
		void onFinish(BetslipManager manager);
	}

	final String LOG_TAG = "BetslipManager";

	interface Listener {
		void onBetslip(JSONObject object);

		void onBetslipBetsChanged(BetslipManager manager);

		void onBetslipWinningsChanged(BetslipManager manager);

		void onBetslipInit(BetslipManager manager, JSONObject object);
	}

	/**
	 * Last translations response from init, replayed by update() to reapply player settings.
	 */
	private JSONObject lastInit;
	/**
	 * Set by clear(); updateFromResponse drops replies whose start_time is earlier, so a reply to
	 * a request sent before clearing cannot restore old selections.
	 */
	private long last_invalidation;
	/**
	 * Weak keys act as a listener set (values unused), so listeners no longer referenced elsewhere
	 * drop out on their own.
	 */
	private final WeakHashMap<Listener, Object> listeners = new WeakHashMap<>();
	/**
	 * Odd-button views mapped to their odd id, so betsChanged can set each background level to 1
	 * when selected and 0 otherwise.
	 */
	private final WeakHashMap<View, Integer> betsBack = new WeakHashMap<>();

	public ArrayList<Bet> bets = new ArrayList<>();
	public Odds odds = new Odds();
	/**
	 * First-seen order of free bets, deduplicated by id through freeBetsMap; both are rebuilt
	 * under the lock in updateBets.
	 */
	private ArrayList<JSONObject> freeBets = new ArrayList<>();
	private HashMap<Integer, JSONObject> freeBetsMap = new HashMap<>();
	/**
	 * Nonzero selection codes keyed by event_odd_id; updateBets gives a single bet this code when
	 * the server sent none for the bet itself.
	 */
	private HashMap<Integer, String> selectionsErrors = new HashMap<>();
	private ArrayList<SelectionsObject> selectionsObjects = new ArrayList<>();
	/**
	 * Free-bet ids currently assigned to bets; getFreeBets(Bet) hides these from other bets.
	 */
	private Set<Integer> usedFreeBets = new HashSet<>();

	BetslipType kind = BetslipType.SINGLE;

	String totalStake = "";
	String potentialWinnings = "0";
	boolean hasLive = false;
	boolean systemAvailable = false;
	boolean multiAvailable = false;
	/**
	 * Local accept mode as ACCEPT_* bit flags, sent with confirmBet; stake_way_any_server keeps
	 * the raw server value so that a change can be detected.
	 */
	int stake_way_any = 0;
	int stake_way_any_server = 0;
	boolean readonly = false;
	boolean retain_selection = false;
	String total_odds = "";
	String stake = "";
	String stake_way = "";
	boolean checked = false;

	String multi_stake = "";
	String system_stake = "";
	int processing_status = 1;
	private boolean needToUpdate = false;
	/**
	 * Count of selection requests not yet answered; useMessageKey holds messages back until it
	 * reaches zero.
	 */
	int selectionsRunning = 0;
	/**
	 * Set when the user picks another tab; it stops updateFrom from switching to MULTIBET on its
	 * own. Cleared after a successful confirm and by clearSelection.
	 */
	boolean userTabChanged = false;

	/**
	 * Pending message key, handed out once by useMessageKey.
	 */
	String messageKey = "";

	public String currencyPrefix = "";
	public String currencyPostfix = "";
	public String defaultStake = "";

	final RalnoRelAPI api;
	final Main main;

	boolean waitForResponse = false;

	/**
	 * Selected odd ids in order; addSelection keeps them unique.
	 */
	List<Integer> selections = new ArrayList<>();

	BetslipManager(Main main, RalnoRelAPI api) {
		this.api = api;
		this.main = main;
	}

	/**
	 * True when any selection in the last reply has min_express_combination above 1, meaning it
	 * can only be bet in combination.
	 */
	public boolean ContainsMultiInSelection() {
		for (SelectionsObject selectionsObject : selectionsObjects) {

			if (selectionsObject.min_express_combination>1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When a selection needs a combination, singles are reported as absent and multibets as
	 * present, whatever the bets list holds; other types fall through to a plain type filter.
	 */
	public boolean hasTypeBets(int type) {
		if (ContainsMultiInSelection()) {
			if (type ==  BetslipType.SINGLE.getIndex()) {
				return false;
			} else if (type == BetslipType.MULTIBET.getIndex()) {
				return true;
			}
		}
		return getTypeBetsSimple(type).size() > 0;
	}

	/**
	 * For MULTIBET, builds placeholder Bets from the odds cache with a blank max_bet. With no
	 * server multibet and a combo-only selection, it builds one per selection, so A (min 1) and B
	 * (min 2) yield both. With server multibets, it builds only combo-only selections (just B),
	 * followed by the single bets. Any other type returns the single bets.
	 */
	public ArrayList<Bet> getTypeBets(int type) {
		if (type == BetslipType.MULTIBET.getIndex()) {

			boolean hasMultiSimple = getTypeBetsSimple(type).size() > 0;

			ArrayList<Bet> _bets = new ArrayList<>();

			if (!hasMultiSimple && ContainsMultiInSelection()) {
				for (SelectionsObject selectionsObject : selectionsObjects) {
					Bet bet = new Bet();
					bet.code = selectionsObject.code;
					bet.odd = odds.get(selectionsObject.event_odd_id);
					bet.max_bet = "";
					if (bet.odd != null) {
						bet.oddValue = bet.odd.value;
						bet.additionalValue = bet.odd.additional;
						bet.oddAdditionalValue = bet.odd.additional;
						bet.eventName = bet.odd.getTeamName();
					}
					_bets.add(bet);
				}
				return _bets;
			} else if (hasMultiSimple) {
				for (SelectionsObject selectionsObject : selectionsObjects) {
					if (selectionsObject.min_express_combination > 1) {
						Bet bet = new Bet();
						bet.code = selectionsObject.code;
						bet.odd = odds.get(selectionsObject.event_odd_id);
						bet.max_bet = "";
						if (bet.odd != null) {
							bet.oddValue = bet.odd.value;
							bet.additionalValue = bet.odd.additional;
							bet.oddAdditionalValue = bet.odd.additional;
							bet.eventName = bet.odd.getTeamName();
						}
						_bets.add(bet);
					}
				}
			}

			AddTypeBetsSimple(BetslipType.SINGLE.getIndex(), _bets);
			return _bets;
		} else {
			return getTypeBetsSimple(BetslipType.SINGLE.getIndex());
		}
	}

	public boolean HasBets() {
		return selectionsObjects.size() > 0 || bets.size() > 0;
	}

	public ArrayList<Bet> getTypeBetsSimple(int type) {
		return AddTypeBetsSimple(type, new ArrayList<Bet>());
	}

	/**
	 * Appends the bets of the given type to _bets and returns the same list, so getTypeBetsSimple
	 * is a filter into a fresh list.
	 */
	public ArrayList<Bet> AddTypeBetsSimple(int type, ArrayList<Bet> _bets)
	{
		for (Bet bet : bets) {
			if (bet.type == type) {
				_bets.add(bet);
			}
		}
		return _bets;
	}

	public JSONObject GetFreeBetsById(int id) {
		// Locked because updateBets clears and refills the free-bet collections under the same
		// monitor.
		synchronized (this) {
			return freeBetsMap.get(id);
		}
	}

	public JSONObject GetFreeBetsByIndex(int index) {
		synchronized (this) {
			// Throws if index is outside 0 to countFreeBets()-1.
			return freeBets.get(index);
		}
	}

	boolean hasFreeBets() {
		return countFreeBets() > 0;
	}

	int countFreeBets() {
		synchronized (this) {
			return freeBets.size();
		}
	}

	String getMultiStake() {
		return multi_stake.length() > 0 ? multi_stake : "";
	}

	String getSystemStake() {
		return system_stake.length() > 0 ? system_stake : "";
	}

	boolean checked() {
		return checked;
	}

	/**
	 * Turns null or empty into "0"; anything else is returned unchanged.
	 */
	public String zeroIfEmpty(String value) {
		return value == null || value.length() == 0 ? "0" : value;
	}

	public String defaultOrZeroIfEmpty(String value) {
		return value == null || value.length() == 0 ? "0" : value;
	}

	public void setStakeWayAny(int value) {
		stake_way_any = value;
	}

	void onBetSlip(JSONObject object) {
		synchronized (listeners) {
			for (Listener listener : listeners.keySet()) {
				listener.onBetslip(object);
			}
		}
	}

	/**
	 * Returns and clears the pending key only when no selection request is in flight; otherwise it
	 * returns "" and keeps the key for a later call.
	 */
	String useMessageKey() {
		if (!waitForResponse && selectionsRunning == 0) {
			String key = messageKey;
			messageKey = "";
			return key;
		}
		return "";
	}

	/**
	 * For example "101" gives "ProcessBet.101".
	 */
	public static String keyForCode(String code) {
		return String.format("ProcessBet.%s", code);
	}

	final static int ACCEPT_INVALID = -1;
	final static int ACCEPT_NONE = 0;
	final static int ACCEPT_WHEN_INCREASED = 1;
	final static int ACCEPT_WHEN_DECREASED = 2;
	/**
	 * 1 | 2 = 3, the value updateFromPlayer assigns for server setting 2.
	 */
	final static int ACCEPT_ALWAYS = ACCEPT_WHEN_INCREASED | ACCEPT_WHEN_DECREASED;

	/**
	 * One entry of the server's selections array; code is blanked when the numeric code is 0.
	 */
	class SelectionsObject {
		public String code;
		public int event_odd_id;
		public String message;
		public int min_express_combination;
		public String odd_value;
	}

	/**
	 * Builds the submission list for the current kind. When the list is empty or a system stake
	 * fails to parse, it sets a message key and finishes without calling the server.
	 */
	public void confirm(final FinishListener listener) {
		final ArrayList<Bet> bets = new ArrayList<>();
		// Each staked single becomes a copy carrying only its stake, type and event_odd_id. An
		// unstaked single with a valid free bet becomes a bet of type 0 with the free bet's stake
		// and free_bet_id. Any single with neither invalidates the whole list.
		if (kind == BetslipType.SINGLE) {
			boolean valid = true;
			for (Bet bet : this.bets) {
				if (bet.type != kind.getIndex()) {
					continue;
				}
				if (bet.getStake().length() > 0) {
					Bet newBet = new Bet();
					newBet.stake = bet.stake;
					newBet.type = bet.type;

					JSONObject additionalInfo = new JSONObject();
					try {
						additionalInfo.put("event_odd_id", bet.additionalInfo.optInt("event_odd_id"));
					} catch (Exception e) {
						e.printStackTrace();
					}

					newBet.additionalInfo = additionalInfo;
					bets.add(newBet);
				} else if (bet.freeBet != 0 && bet.getFreeBet(bet.freeBet) != null) {
					Bet newBet = new Bet();
					newBet.type = 0;

					JSONObject additionalInfo = new JSONObject();
					try {
						JSONObject object = bet.getFreeBet(bet.freeBet);
						newBet.stake = object.optString("stake");
						additionalInfo.put("free_bet_id", object.optInt("id"));
						additionalInfo.put("event_odd_id", bet.additionalInfo.optInt("event_odd_id"));
					} catch (Exception e) {
						e.printStackTrace();
					}

					newBet.additionalInfo = additionalInfo;
					bets.add(newBet);
				} else {
					valid = false;
				}
			}
			if (!valid) {
				bets.clear();
			}
		} else if (kind == BetslipType.MULTIBET) {
			for (Bet bet : this.bets) {
				if (bet.type != kind.getIndex()) {
					continue;
				}
				if (bet.getStake().length() > 0) {
					bets.add(bet);
				}
			}
		} else if (kind == BetslipType.SYSTEM) {
			for (Bet bet : this.bets) {
				if (bet.type != kind.getIndex()) {
					continue;
				}
				// Skips any system bet that is not the chosen system instance or has no stake.
				if (bet.getStake().length() == 0 || system != bet) {
					continue;
				}
				Bet newBet = new Bet();
				newBet.code = bet.code;
				newBet.oddValue = bet.oddValue;
				newBet.additionalValue = bet.additionalValue;
				newBet.oddAdditionalValue = bet.oddAdditionalValue;
				newBet.eventName = bet.eventName;
				newBet.max_bet = bet.max_bet;
				newBet.maxOddsString = bet.maxOddsString;
				newBet.max_odds = bet.max_odds;
				newBet.type = bet.type;
				newBet.additionalInfo = bet.additionalInfo;
				try {
					// The stake is per combination, so stake "2" with total_bets 6 gives "12.00";
					// an unparsable stake reports code 14 and stops.
					newBet.stake = String.format(Locale.ENGLISH, "%.2f", Double.valueOf(bet.stake) * bet.totalBets());
				} catch (Exception e) {
					messageKey = keyForCode("14");
					if (listener != null) {
						listener.onFinish(this);
					}
					return;
				}
				bets.add(newBet);
			}
		}

		// Nothing valid to submit gives code 101.
		if (bets.size() == 0) {
			messageKey = keyForCode("101");
			if (listener != null) {
				listener.onFinish(this);
			}
			return;
		}

		// Every current selection is sent alongside the bets, looked up in the odds cache by id.
		Odd[] _odds = new Odd[selections.size()];
		for (int i = 0; i < selections.size(); i++) {
			_odds[i] = odds.get(selections.get(i));
		}

		api.confirmBet(_odds, bets.toArray(new Bet[]{}), stake_way_any, new RalnoRelAPI.ResponseJsonListener() {
			@Override
			public void onResponse(JSONObject response) {
				if (response.has("message_code")) {
					String msg = response.optString("message_code");
					messageKey = keyForCode(msg);
				}
				// On success it resets the tab lock, drops selections unless retain_selection is
				// set, notifies the caller, then re-syncs silently; on failure the caller is
				// notified only after the re-sync finishes.
				if (response.optBoolean("success", false)) {
					userTabChanged = false;
					if (!retain_selection) {
						clearSelection();
					}
					api.updateUserStatus();
					if (listener != null) {
						listener.onFinish(BetslipManager.this);
					}
					sendSelectionsToserver(null, false);
				} else {
					sendSelectionsToserver(listener, false);
				}
			}

			@Override
			public void onError(Response response) {
				Bundle bundle = new Bundle();
				bundle.putString("item_name", "Error");
				bundle.putString("source", api.getUser().getId());
				Main.Instance.getAnalytics().logEvent("BetslipConfirm", bundle);

				// This path uses the one-argument overload, so the re-sync reports errors, unlike
				// the response path.
				sendSelectionsToserver(listener);
			}
		});
	}

	public boolean selected(int odd_id) {
		return selections.contains((Integer) odd_id);
	}

	public Bet getSystem() {
		return system;
	}

	public void setSystem(Bet bet) {
		system = bet;
	}

	/**
	 * Stores the stake on the given bet, then recomputes totals and notifies winnings listeners.
	 */
	public void setStake(Bet index, String value) {
		Bet bet = index;
		bet.setStake(value);
		if (bet.type == BetslipType.SINGLE.getIndex()) {
			double totalStake = 0;
			double potentialWinnings = 0;
			for (Bet _bet : bets) {
				if (_bet.type != BetslipType.SINGLE.getIndex()) {
					continue;
				}
				double stake = 0;
				// Free-bet stakes are not returned, so only profit counts. A cash bet of 10 at 2.5
				// adds 25, and a free bet of 5 at 3 adds 10, giving a stake of 15.00 and winnings
				// of 35.00. Unparsable cash stakes count as 0, and a free bet missing from the
				// bet's list is skipped.
				if (_bet.freeBet != 0) {
					JSONObject freeBet = _bet.getFreeBet(_bet.freeBet);
					if (freeBet == null) {
						continue;
					}
					double freeBetStake = freeBet.optDouble("stake");
					totalStake += freeBetStake;
					potentialWinnings += _bet.max_odds * freeBetStake - freeBetStake;
				} else {
					try {
						stake = Double.valueOf(_bet.stake);
					} catch (Exception e) {

					}
					totalStake += stake;
					potentialWinnings += _bet.max_odds * stake;
				}
			}

			DecimalFormat format = new DecimalFormat("0.00");

			this.potentialWinnings = wrapCurrency(format.format(potentialWinnings));
			this.totalStake = wrapCurrency(format.format(totalStake));
			updateWiningsCallbacks();
		} else if (bet.type == BetslipType.SYSTEM.getIndex() || bet.type == BetslipType.MULTIBET.getIndex()) {
			double potentialWinnings = 0;
			double totalStake = 0;

			try {
				totalStake = Double.valueOf(bet.stake);
				if (bet.type == BetslipType.SYSTEM.getIndex()) {
					system_stake = value;
					totalStake *= bet.totalBets();
				} else {
					multi_stake = value;
				}
			} catch (Exception e) {

			}
			potentialWinnings = bet.max_odds * totalStake;
			DecimalFormat format = new DecimalFormat("0.00");

			this.potentialWinnings = wrapCurrency(format.format(potentialWinnings));
			this.total_odds = bet.maxOddsString;
			this.totalStake = wrapCurrency(format.format(totalStake));
			updateWiningsCallbacks();
		}
	}

	void addListener(Listener listener) {
		synchronized (listeners) {
			listeners.put(listener, null);
		}
	}

	void removeListener(Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	void updateWiningsCallbacks() {
		synchronized (listeners) {
			for (Listener listener : listeners.keySet()) {
				listener.onBetslipWinningsChanged(this);
			}
		}
	}

	/**
	 * A later bet with the same odd id replaces an earlier one.
	 */
	Map<Integer, Bet> getOddIdToBetsMap() {
		Map<Integer, Bet> result = new HashMap<>();
		for (Bet bet : bets) {
			if (bet.odd != null) {
				result.put(bet.odd.id, bet);
			}
		}
		return result;
	}

	/**
	 * The prefix and postfix carry their own spaces from updateFromPlayer, so prefix "$ " gives "$
	 * 12.00".
	 */
	String wrapCurrency(String amount) {
		return String.format("%s%s%s", currencyPrefix, amount, currencyPostfix);
	}

	void updateFromPlayer(JSONObject player) {
		if (player == null) {
			return;
		}
		JSONObject currency = player.optJSONObject("currency");
		if (currency != null) {
			currencyPrefix = currency.optString("prefix");
			if (currencyPrefix.length() > 0) {
				currencyPrefix = currencyPrefix + " ";
			}
			currencyPostfix = currency.optString("postfix");
			if (currencyPostfix.length() > 0) {
				currencyPostfix = " " + currencyPostfix;
			}
		}

		// Map the server's live betslip setting to the local accept mode
		int stake_way_any_server = player.optInt("live_betslip_setting", 0);
		// Recomputed only when the raw server value changes, so a local setStakeWayAny choice
		// survives repeated player updates. Server 2 maps to ACCEPT_ALWAYS, 1 to
		// ACCEPT_WHEN_INCREASED, and anything else to 0.
		if (this.stake_way_any_server != stake_way_any_server) {
			this.stake_way_any_server = stake_way_any_server;
			if (stake_way_any_server == 2) {
				stake_way_any = 3;
			} else if (stake_way_any_server == 1) {
				stake_way_any = 1;
			} else {
				stake_way_any = 0;
			}
		}

		// Null, "0" and "0.0" all mean there is no default, so updateBets leaves zero stakes
		// blank.
		defaultStake = player.isNull("default_bet_amount") ? "" : player.optString("default_bet_amount", "");
		if ("0".equals(defaultStake) || "0.0".equals(defaultStake)) {
			defaultStake = "";
		}

		// Listeners hear about winnings, then init, then bets.
		updateWiningsCallbacks();
		synchronized (listeners) {
			for (Listener listener : listeners.keySet()) {
				listener.onBetslipInit(this, player);
			}
		}

		betsChanged();
	}

	void betsChanged() {
		synchronized (listeners) {
			for (Listener listener : listeners.keySet()) {
				listener.onBetslipBetsChanged(this);
			}
		}

		// Views with no background are skipped.
		for (View view : betsBack.keySet()) {
			int odd_id = betsBack.get(view);
			if (view.getBackground() != null) {
				if (selected(odd_id)) {
					view.getBackground().setLevel(1);
				} else {
					view.getBackground().setLevel(0);
				}
			}
		}
	}

	void updateFromResponse(Response response, boolean reportError) {
		// Drops replies to requests sent before the last clear(), and ignores replies without a
		// JSON body.
		if (response.start_time >= last_invalidation) {
			JSONObject object = response.object;
			if (object != null) {
				updateFrom(object, reportError);
			}
		}
	}

	void updateFrom(JSONObject object, boolean reportError) {
		updateFrom(object, false, reportError);
	}

	/**
	 * Finds the previous bet of the same type. Singles match on odd id; failing that, any bet
	 * matches on equal additionalInfo through Utils.equals.
	 */
	Bet getOld(Bet bet) {
		for (Bet _bet : this.bets) {
			if (_bet.type != bet.type) {
				continue;
			}
			if (bet.type == BetslipType.SINGLE.getIndex() && bet.getOddId() == _bet.getOddId()) {
				return _bet;
			} else if (Utils.equals(_bet.additionalInfo, bet.additionalInfo)) {
				return _bet;
			}
		}
		return null;
	}

	/**
	 * Rebuilds the bets from the server array while keeping user choices. The free-bet registries
	 * are refilled from the single bets' free_bets lists, deduplicated by id.
	 */
	void updateBets(JSONArray bets, boolean reportError) {
		synchronized (this) {
			freeBets.clear();
			freeBetsMap.clear();
			usedFreeBets.clear();
			if (bets != null && bets.length() > 0) {
				int count = bets.length();

				ArrayList<Bet> new_bets = new ArrayList<>();

				boolean firstBet = true;

				for (int i = 0; i < count; i++) {
					JSONObject _bet = bets.optJSONObject(i);
					if (_bet != null) {
						Bet bet = new Bet();
						bet.additionalInfo = _bet.optJSONObject("additional_info");
						bet.max_odds = _bet.optDouble("max_odds");
						bet.maxOddsString = _bet.optString("max_odds");
						// A numeric code of 0 becomes an empty code; any other code keeps its
						// string form.
						if (_bet.optInt("code") != 0) {
							bet.code = _bet.optString("code");
						} else {
							bet.code = "";
						}
						bet.type = _bet.optInt("type");
						if (bet.type == BetslipType.SINGLE.getIndex()) {
							int event_odd_id = bet.additionalInfo.optInt("event_odd_id");
							bet.odd = odds.get(event_odd_id);
							if (bet.code.length() == 0 && selectionsErrors.containsKey(event_odd_id)) {
								bet.code = selectionsErrors.get(event_odd_id);;
							}
							if (bet.odd != null) {
								bet.oddValue = bet.odd.value;
								bet.additionalValue = bet.odd.additional;
								bet.oddAdditionalValue = bet.odd.additional;
								bet.eventName = bet.odd.getTeamName();
							}

							if (bet.hasFreeBets()) {
								JSONArray freeBets = bet.getFreeBets();
								for (int j = 0; j < freeBets.length(); j++) {
									JSONObject freeBet = freeBets.optJSONObject(j);
									Integer id = freeBet.optInt("id");
									if (!freeBetsMap.containsKey(id)) {
										this.freeBets.add(freeBet);
										freeBetsMap.put(id, freeBet);
									}
								}
							}
						}

						// Only the first bet with a code sets the message, and only when errors
						// are reported.
						if (firstBet && bet.code.length() > 0 && reportError) {
							messageKey = keyForCode(bet.code);
							firstBet = false;
						}

						bet.oddInfo = _bet.optString("odd_info", "");
						bet.bad_event_odd = _bet.optBoolean("bad_event_odd", false);
						double max_stake = _bet.optDouble("max_stake");
						bet.max_bet = _bet.optString("max_stake", "");

						// Max stake "0" means no limit and stays blank; other values are formatted
						// to two decimals, so 150 gives "150.00".
						if ("0".equals(bet.max_bet)) {
							bet.max_bet = "";
						} else {
							bet.max_bet = String.format("%.2f", max_stake);
						}

						if (bet.getStake().length() == 0) {
							String serverStake = _bet.optString("stake", bet.getStake());
							bet.setStake(serverStake);
						}
						String stake = bet.getStake();
						// A zero or empty stake becomes the default stake for singles and blank
						// for other types.
						if ("0".equals(stake) || "0.0".equals(stake) || stake.length() == 0) {
							if (this.defaultStake.length() > 0 && bet.type == BetslipType.SINGLE.getIndex()) {
								bet.setStake(defaultStake);
							} else {
								bet.setStake("");
							}
						}
						// The user's free-bet choice and non-empty stake from the matching old bet
						// override the server and default values.
						bet.freeBet = 0;
						Bet _oldBet = getOld(bet);
						if (_oldBet != null) {
							bet.freeBet = _oldBet.freeBet;
							if (_oldBet.stake.length() > 0) {
								bet.stake = _oldBet.stake;
							}
							if (_oldBet == system) {
								system = bet;
							}
						}
						// Bets without a free bet add 0 to the set.
						usedFreeBets.add(bet.freeBet);
						new_bets.add(bet);
					}
				}

				// The list is replaced whole while the lock is held.
				this.bets = new_bets;
			} else {
				this.bets.clear();
			}
		}
	}

	/**
	 * The order of steps matters. Listeners see the raw object first, then the selections are
	 * rebuilt, and then the bets. The bets read selectionsErrors, so they must follow the
	 * selections. Availability and kind are computed from the result.
	 */
	void updateFrom(JSONObject object, boolean force_update, boolean reportError) {
		synchronized (this) {
			onBetSlip(object);

			selectionsErrors.clear();
			selectionsObjects.clear();

			JSONArray selections = object.optJSONArray("selections");

			// Selections are read only when the top-level code is 0; otherwise the cleared lists
			// stay empty.
			if (selections != null && object.optInt("code") == 0 && selections.length() > 0) {
				int length = selections.length();
				for (int i = 0; i < length; i++) {
					JSONObject _object = selections.optJSONObject(i);

					if (_object == null) {
						continue;
					}

					// Read with default "0" for the error map; the entry's own code is blanked
					// below when the numeric code is 0.
					String code = _object.optString("code", "0");

					SelectionsObject selectionsObject = new SelectionsObject();

					selectionsObject.code = _object.optString("code");
					selectionsObject.event_odd_id = _object.optInt("event_odd_id");
					selectionsObject.min_express_combination = _object.optInt("min_express_combination", 0);
					selectionsObject.odd_value = _object.optString("odd_value");
					selectionsObjects.add(selectionsObject);

					int event_odd_id = _object.optInt("event_odd_id");
					if (_object.optInt("code") != 0) {
						selectionsErrors.put(event_odd_id, code);
						// Only combo-only selections raise a message here.
						if (selectionsObject.min_express_combination > 1 && code.length() > 0 && reportError) {
							messageKey = keyForCode(code);
						}
					} else {
						selectionsObject.code = "";
					}

					// Refreshes the cached odd with the server's current odd_value.
					Odd _odd = odds.get(event_odd_id);
					if (_odd != null) {
						_odd.setValue(_object.optString("odd_value"));
					}
				}
			}
			updateBets(object.optJSONArray("bets"), reportError);

			JSONArray correlated_odds = object.optJSONArray("correlated_odds");

			// A duplicated-event validation with correlated odds shows code 450, but only when no
			// other message is pending.
			if (object.optString("multiple_bet_validation").equals("VALIDATION_EVENT_DUPLICATED") && correlated_odds != null && correlated_odds.length() > 0) {
				if (messageKey.isEmpty()) {
					messageKey = keyForCode("450");
				}
			}

			multiAvailable = hasTypeBets(BetslipType.MULTIBET.getIndex());
			systemAvailable = hasTypeBets(BetslipType.SYSTEM.getIndex());

			if (!systemAvailable) {
				system_stake = "";
			}

			if (!multiAvailable) {
				multi_stake = "";
			}

			// Switches to MULTIBET on its own unless the user chose a tab, then falls back to
			// SINGLE if the current kind has no bets.
			if (!userTabChanged && kind == BetslipType.SINGLE && multiAvailable) {
				kind = BetslipType.MULTIBET;
			}

			if (kind == BetslipType.MULTIBET && !multiAvailable) {
				kind = BetslipType.SINGLE;
			} else if (kind == BetslipType.SYSTEM && !systemAvailable) {
				kind = BetslipType.SINGLE;
			}

			ArrayList<Bet> singles = getTypeBets(BetslipType.SINGLE.getIndex());

			// hasLive is true when any single bet's odd is live.
			hasLive = false;
			for (Bet bet : singles) {
				if (bet != null && bet.odd != null && bet.odd.live) {
					hasLive = true;
					break;
				}
			}

			betsChanged();

			synchronized (listeners) {
				for (Listener listener : listeners.keySet()) {
					listener.onBetslipWinningsChanged(this);
				}
			}
		}
	}

	/**
	 * Caches a clone of the odd by id. A background at level 0 means the odd is unselected, so it
	 * is added; any other level removes it. A view without a background does nothing.
	 */
	void toggle(Odd _odd, View view) {
		Odd odd = (Odd)_odd.clone();
		this.odds.add(odd);

		if (view.getBackground() != null) {
			if (view.getBackground().getLevel() == 0) {
				addId(odd.id, view);
			} else {
				removeId(odd.id, view);
			}
		}
	}

	void setState(int odd_id, View view) {
		try {
			// The view is registered before the background is touched; a missing background
			// throws, and the exception is caught and printed.
			betsBack.put(view, odd_id);
			if (selected(odd_id)) {
				view.getBackground().setLevel(1);
			} else {
				view.getBackground().setLevel(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			e.printStackTrace();
		}
	}

	/**
	 * Unlike changeType, this does not set userTabChanged, so automatic switching in updateFrom
	 * continues.
	 */
	public void changeTypeInside(BetslipType type) {
		if (getTypeBets(type.getIndex()).size() > 0) {
			this.kind = type;
			betsChanged();
		}
	}

	/**
	 * Ignores a type for which getTypeBets returns nothing.
	 */
	public void changeType(BetslipType type) {
		if (getTypeBets(type.getIndex()).size() > 0) {
			if (this.kind != type) {
				userTabChanged = true;
			}
			this.kind = type;
			betsChanged();
		}
	}

	public int getBetslipCount(JSONObject object) {
		try {
			// Returns 0 when betslip or bets is missing.
			return object.getJSONObject("betslip").getJSONArray("bets").length();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	void removeSelection(int id) {
		Integer index = id;
		if (selections.contains(index)) {
			// Removal goes through the Integer object, so the id is removed by value and not by
			// position.
			selections.remove(index);
		}

		// Once nothing is selected, the combination stakes are dropped.
		if (selections.size() == 0) {
			system_stake = "";
			multi_stake = "";
		}

		main.setBetslipCount(selections.size());
	}

	void addSelection(int id) {
		Integer index = id;
		// Removing first keeps ids unique and moves a re-added id to the end.
		if (selections.contains(index)) {
			selections.remove(index);
		}

		selections.add(index);

		main.setBetslipCount(selections.size());
	}

	/**
	 * Changes local state only; callers send the empty selection to the server.
	 */
	void clearSelection() {
		userTabChanged = false;
		selectionsObjects.clear();
		selections.clear();
		system_stake = "";
		multi_stake = "";

		selectionsRunning = 0;

		main.setBetslipCount(selections.size());
	}

	void addId(int id, View view) {
		addSelection(id);
		view.setTag(R.string.OBJECT_TAG, id);
		setState(id, view);
		sendSelectionsToserver(null);
	}

	boolean updating() {
		return needToUpdate || waitForResponse;
	}

	void sendSelectionsToserver(final FinishListener listener) {
		sendSelectionsToserver(listener, true);
	}

	/**
	 * Only one request is in flight at a time. A call made while waiting only sets needToUpdate,
	 * and its listener is dropped. When the reply arrives, success or error, current selections
	 * are resent with the first call's listener. Three quick toggles therefore produce two
	 * requests.
	 */
	void sendSelectionsToserver(final FinishListener listener, final boolean reportError) {
		if (waitForResponse) {
			needToUpdate = true;
			return;
		}

		selectionsRunning++;

		needToUpdate = false;
		waitForResponse = true;

		Odd[] _odds = new Odd[selections.size()];
		for (int i = 0; i < selections.size(); i++) {
			_odds[i] = odds.get(selections.get(i));
		}

		api.updateBetslipSelection(_odds, new RalnoRelAPI.ResponseListener() {
			@Override
			public void onResponse(Response response) {
				// Clamped so that the count never goes below zero.
				selectionsRunning = Math.max(0, selectionsRunning - 1);

				waitForResponse = false;
				updateFromResponse(response, reportError);

				if (needToUpdate) {
					sendSelectionsToserver(listener, reportError);
				} else {
					if (listener != null) {
						listener.onFinish(BetslipManager.this);
					}
				}
			}

			@Override
			public void onError(Response response) {
				selectionsRunning = Math.max(0, selectionsRunning - 1);

				// An error does not touch the betslip state.
				waitForResponse = false;

				if (needToUpdate) {
					sendSelectionsToserver(listener, reportError);
				} else {
					if (listener != null) {
						listener.onFinish(BetslipManager.this);
					}
				}
			}
		});
	}

	void clear(final FinishListener listener) {
		// Stamped before clearing so that any reply already in flight is ignored.
		last_invalidation = System.currentTimeMillis();
		clearSelection();
		sendSelectionsToserver(listener);
	}

	/**
	 * Re-syncs selections and reapplies the player settings from the cached init response, under
	 * the same symbols check as init.
	 */
	void update() {
		sendSelectionsToserver(null);
		if (lastInit != null) {
			JSONObject symbols = lastInit.optJSONObject("symbols");
			if (symbols != null) {
				JSONObject player = lastInit.optJSONObject("player");
				if (player != null) {
					updateFromPlayer(player);
				}
			}
		}
	}

	void removeId(int id, final FinishListener listener) {
		removeSelection(id);
		sendSelectionsToserver(listener);
	}

	void removeId(int id, View view) {
		removeSelection(id);
		view.setTag(R.string.OBJECT_TAG, id);
		setState(id, view);
		sendSelectionsToserver(null);
	}

	/**
	 * Moves the bet's free-bet id in usedFreeBets from the old id to the new one.
	 */
	void setFreeBet(Bet bet, int id) {
		usedFreeBets.remove(bet.freeBet);
		bet.freeBet = id;
		usedFreeBets.add(bet.freeBet);
	}

	public boolean isNeedToUpdate() {
		return needToUpdate;
	}

	public void setNeedToUpdate(boolean needToUpdate) {
		this.needToUpdate = needToUpdate;
	}

	/**
	 * Fetches translations. Only when symbols are present are translations and player settings
	 * applied, and translation errors are ignored. The listener runs on both success and error.
	 */
	public void init(final LanguageManager languageManager, final String language, final FinishListener listener) {
		api.getBetslipTranslations(new RalnoRelAPI.ResponseJsonListener() {
			@Override
			public void onResponse(JSONObject response) {
				BetslipManager.this.lastInit = response;
				JSONObject symbols = response.optJSONObject("symbols");
				if (symbols != null) {
					try {
						if (languageManager != null) {
							languageManager.getTranslations().update(language, symbols);
						}
					} catch (Exception e) {

					}

					JSONObject player = response.optJSONObject("player");
					if (player != null) {
						updateFromPlayer(player);
					}
				}
				if (listener != null) {
					listener.onFinish(BetslipManager.this);
				}
			}

			@Override
			public void onError(Response response) {
				if (listener != null) {
					listener.onFinish(BetslipManager.this);
				}
			}
		});
	}

	@Override
	public void onUserLoginChange(User user) {
		// Sets the accept mode to ACCEPT_NONE on logout; stake_way_any_server is kept, so a later
		// player update with the same value does not restore it.
		if (!user.isLoggedIn()) {
			stake_way_any = 0;
		}
	}

	@Override
	public void onUserChanged(User user) {

	}

	/**
	 * One betslip line built from the server; type is compared against BetslipType indices.
	 */
	class Bet {
		Odd odd;
		JSONObject additionalInfo;

		String code;
		String oddValue;
		String additionalValue;
		String oddAdditionalValue;
		String eventName;
		String max_bet;
		double max_odds;
		String maxOddsString;
		int type;
		String oddInfo;
		boolean bad_event_odd;

		int getOddId() {
			return odd != null ? odd.id : 0;
		}

		/**
		 * Number of combinations in a system bet; 1 without additionalInfo, and 0 when total_bets
		 * is absent.
		 */
		int totalBets() {
			return additionalInfo != null ? additionalInfo.optInt("total_bets") : 1;
		}

		boolean hasFreeBets() {
			if (additionalInfo != null) {
				JSONArray object = additionalInfo.optJSONArray("free_bets");
				return object != null && object.length() > 0;
			}
			return false;
		}

		JSONArray getFreeBets() {
			if (additionalInfo != null) {
				JSONArray freeBets = additionalInfo.optJSONArray("free_bets");
				if (freeBets != null) {
					return freeBets;
				}
			}
			return new JSONArray();
		}

		/**
		 * Linear search of this bet's free bets by id; returns null when there is no match.
		 */
		JSONObject getFreeBet(int id) {
			JSONArray freeBets = getFreeBets();
			if (freeBets != null) {
				for (int i = 0; i < freeBets.length(); i++) {
					JSONObject object = freeBets.optJSONObject(i);
					if (object != null) {
						if (id == object.optInt("id")) {
							return object;
						}
					}
				}
			}
			return null;
		}

		/**
		 * User-entered stake string; empty means no stake.
		 */
		private String stake = "";
		/**
		 * Selected free-bet id; 0 means none.
		 */
		int freeBet = 0;

		void setStake(String stake) {
			this.stake = stake;
		}

		String getStake() {
			return stake;
		}
	}

	/**
	 * Offers this bet's free bets minus those held by other bets. With ids 5 and 7 and id 7 held
	 * elsewhere, only 5 is offered, plus 7 if this bet holds it.
	 */
	JSONArray getFreeBets(Bet bet) {
		JSONArray object = new JSONArray();
		JSONArray freeBets = bet.getFreeBets();
		for (int i = 0; i < freeBets.length(); i++) {
			JSONObject _object = freeBets.optJSONObject(i);
			if (_object != null) {
				int id = _object.optInt("id");
				if (id == bet.freeBet || !usedFreeBets.contains(id)) {
					object.put(_object);
				}
			}
		}
		return object;
	}
}
