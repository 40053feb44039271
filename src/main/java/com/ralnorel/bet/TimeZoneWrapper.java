/*
 * Pairs a TimeZone with a display label and a name, shows the label through toString, and formats
 * the zone's current offset from GMT.
 */
package com.ralnorel.bet;

import java.util.Calendar;
import java.util.TimeZone;

class TimeZoneWrapper {
	public final TimeZone timeZone;
	public final String display;
	public final String name;
	
	TimeZoneWrapper( TimeZone timeZone, String display, String name ) {
		this.timeZone = timeZone;
		this.display = display;
		this.name = name;
	}

	@Override
	public String toString() {
		return display;
	}
	
	@Override
	public boolean equals(Object object) {
		// A wrapper equals a TimeZone that is equal to its own zone; for any other object it falls
		// back to identity.
		if ( object instanceof TimeZone ) 
			return timeZone.equals(object);
		else 
			return super.equals(object);
   }

	public String toOffset() {
		
		// Offset in minutes at the current moment, so daylight saving is included. 330 gives
		// "GMT+05:30"; -210 is negated first to give "GMT-03:30", because % keeps the sign.
		int time = timeZone.getOffset( Calendar.getInstance().getTimeInMillis() ) / 60000;	
		if ( time >= 0 ) 
			return name + " (" + String.format("GMT+%02d:%02d)", time/60, time%60 );
		else {
			time = -time;
			return name + " (" + String.format("GMT-%02d:%02d)", time/60, time%60 );
		}
	}
	
}
