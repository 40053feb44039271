/*
 * A process-wide broadcaster: one shared instance passes an integer type and a value,
 * synchronously, to each listener still registered, and the constants are the type codes.
 */
package com.ralnorel.bet;

import java.util.WeakHashMap;

public class Messenger {
	
	static final int SPORTS_BOOK_SLIDES_ALPHA = 0; 
	static final int SPORTS_EVENT_HEADER_ALPHA = 1;
	static final int GAMES_HEADER_ALPHA = 2;
	static final int GAMES_INSIDE_HEADER_ALPHA = 3;

	private static final Messenger messenger = new Messenger();
	
	/**
	 * Weak keys let a listener drop out once nothing else references it.
	 */
	private final WeakHashMap<Listener, Object> listeners = new WeakHashMap<Messenger.Listener, Object>();
	
	public static Messenger getInstance() {
		return messenger;
	}
	
	void addListener(Listener l) {
		listeners.put(l, null);
	}
	
	void sendMessage(int type, Object value) {
		for (Listener l : listeners.keySet())
			l.onMessage(type, value);
	}
	
	
	interface Listener {
		void onMessage(int type, Object value);
	}
}
