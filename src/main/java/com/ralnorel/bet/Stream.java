/*
 * Holds a bit mask of content kinds plus an on/off flag, and show tells whether a requested kind
 * is enabled.
 */
package com.ralnorel.bet;

public class Stream {
	public static final int NONE = 0x00;
	public static final int NUBO = 0x01;
	public static final int IMG = 0x02;
	public static final int PERFORM = 0x04;
	public static final int UNAS = 0x08;
	public static final int ALL = 0xff;
	
	public boolean has = false;
	public int type = NONE;
	
	
	public boolean show( int type ) {
		// True only when has is set and the masks share a bit: with type NUBO|IMG, show(IMG) is
		// true, show(PERFORM) is false, and NONE never matches.
		return has && ( ( type & this.type ) != 0 );
	}
	
	public void setHas( boolean has ) {
		this.has = has;
	}

	public void setType( int type ) {
		this.type = type;
	}
	
}
