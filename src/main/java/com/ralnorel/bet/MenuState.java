/*
 * Holds which menu sections are shown and passes changes to weakly held listeners. update reads
 * the flags from a JSON object and notifies every listener only when at least one flag changed,
 * while addListener gives a new listener the current state at once.
 */
package com.ralnorel.bet;

import android.os.Build;

import java.util.WeakHashMap;

import org.json.JSONObject;

class MenuState {

	/**
	 * Keys are weak, so a listener with no other strong reference can drop out without
	 * removeListener; the values are unused.
	 */
	private final WeakHashMap<Listener, Object> listeners = new WeakHashMap<Listener, Object>();

	boolean showPoker;
	boolean showLiveGames;
	boolean showCasino;
	boolean showLiveCasino;
	boolean showStars_club;
	boolean showPromotions;
	/**
	 * Starts true and becomes false only after update reads every key without an exception.
	 */
	boolean needToUpate = true;

	void init() {
		showPoker = 
				showLiveGames =
				showCasino =
				showLiveCasino = 
				showPromotions =
				showStars_club = false;
	}

	void addListener(Listener l) {
		if(l != null) {
			listeners.put(l, null);
			l.onMenuStateChanged(this);
		}
	}

	void removeListener(Listener l) {
		listeners.remove(l);
	}

	/**
	 * Applies the menu flags from the given state and notifies listeners.
	 * 
	 * @param state menu flags
	 * @return true if any flag was changed
	 */
	boolean update(JSONObject state) {
		boolean stateWasUpdated = false;
		try {
			// getBoolean throws for a missing or non-boolean key, and the catch skips the
			// remaining keys; flags changed before the throw stay changed and still notify
			// listeners. Example: from all false, {"poker":true} sets showPoker, then fails on
			// livedealer, and update returns true.
			boolean d1 = state.getBoolean("poker");
			if(d1 != showPoker) {
				showPoker = d1;
				stateWasUpdated = true;
			}
			if (Build.VERSION.SDK_INT > 0) {
				d1 = state.getBoolean("livedealer");
				if(d1 != showLiveCasino) {
					showLiveCasino = d1;
					stateWasUpdated = true;
				}
			}
			d1 = state.getBoolean("livegames");
			if(d1 != showLiveGames) {
				showLiveGames = d1;
				stateWasUpdated = true;
			}

			// Optional keys fall back to false when they are absent, so they never reach the
			// catch.
			d1 = state.optBoolean("promotions", false);
			if(d1 != showPromotions) {
				showPromotions = d1;
				stateWasUpdated = true;
			}

			d1 = state.optBoolean("stars_club", false);
			if(d1 != showStars_club) {
				showStars_club = d1;
				stateWasUpdated = true;
			}

			d1 = state.optBoolean("quickfire");
			if(d1 != showCasino) {
				showCasino = d1;
				stateWasUpdated = true;
			}
			needToUpate = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(stateWasUpdated) {
			updateListeners();
		}

		return stateWasUpdated;
	}

	public void updateListeners() {
		for (Listener l : listeners.keySet()) {
			l.onMenuStateChanged(this);
		}
	}

	interface Listener {
		void onMenuStateChanged(MenuState state);
	}
}
