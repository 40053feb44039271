/*
 * Keeps countdown, count-up and fixed time labels up to date. add maps a TextView to a Timer and
 * creates one PeriodicTimer, with this object as its listener, the first time a label is added
 * after construction or clear. start, the listener callback, rewrites every label from its Timer
 * and the current time. Labels are held weakly, so an entry disappears once nothing else
 * references its view.
 */
package com.ralnorel.bet;

import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

public class TimerLabels implements PeriodicTimer.Listener {
	static final String LOG_TAG = TimerLabels.class.getSimpleName(); 

	private PeriodicTimer timer;
	private WeakHashMap<TextView, Timer> labels = new WeakHashMap<TextView, Timer>();

	void clear() {
		if ( timer != null ) {
			timer.stop();
			timer = null;
		}
		labels = new WeakHashMap<TextView, Timer>();	
	}
	
	void remove( TextView label ) {
		labels.remove( label );
	}
	
	/**
	 * With update set, the label shows its value at once instead of waiting for the next callback.
	 */
	void add( TextView label, Timer timer, boolean update ) {
		add( label, timer );
		if ( update )
			label.setText( getTime(System.currentTimeMillis(), timer) );
	}
	
	void add( TextView label, Timer timer ) {
		labels.put( label, timer );
		if ( this.timer == null ) {
			this.timer = new PeriodicTimer( Constants.getTimeLabelsUpdateTime(), TimerLabels.this );
		}
	}
	
	@Override
	public void start() {
		long now = System.currentTimeMillis();
		for ( Map.Entry<TextView, Timer> it : labels.entrySet() ) {
			it.getKey().setText( getTime( now, it.getValue() ) );
		}		
	}

	
	/**
	 * Formats milliseconds as minutes:seconds, clamping negatives to zero and not wrapping minutes
	 * at an hour, so 3,725,000 ms gives "62:05".
	 */
	String getTime( long time ) {
		if (time < 0)
			time = 0;
		int minutes = (int) (time / (60 * 1000));
		int sec = (int) (time / 1000) % 60;
		return String.format("%02d:%02d", minutes, sec);		
	}

	/**
	 * time holds the value as of updated_time. The elapsed time is subtracted for BACK, added for
	 * FRONT, and ignored for STATIC or a future updated_time. A time of 60,000 updated 10 s ago
	 * with BACK gives "00:50".
	 */
	String getTime( long now, Timer timer ) {
		long vtime = timer.time;
		long since = now - timer.updated_time;
		if ( since > 0 )
			if ( timer.time_type == Timer.BACK ) vtime -= since;
			else if ( timer.time_type == Timer.FRONT ) vtime += since;
		return getTime( vtime );
	}
		
	public static class Timer {
		static final int STATIC = 0;
		static final int BACK = 1;
		static final int FRONT = 2;
		long time;
		long updated_time;
		int time_type = Timer.STATIC;
	}

}
