/*
 * Fills {key} placeholders from a map and strips -[...]- segments out of text.
 */
package com.ralnorel.bet;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateFiller {

	public static String fill( String original, Map<String,String> items ) {
		String ret = original;
		
		// Placeholders are searched in the original, so text inserted by a value is never
		// expanded; "Hi {name}, {x}" with name mapped to Bob becomes "Hi Bob, {x}".
		Pattern check = Pattern.compile("\\{([^}]*)\\}");
	    Matcher find = check.matcher( original );
	    while ( find.find() ) {
	    	find.group( 0 );
	    	String key = find.group( 1 );	    		    	
	    	if ( items.containsKey( key ) ) {
	    		String value = items.get( key );
	    		// Quoting makes regex characters in the key literal and keeps any $ or \ in the
	    		// value as plain text.
	    		ret = ret.replaceAll("\\{"+Pattern.quote( key )+"\\}", Matcher.quoteReplacement( value ) );
	    	}
	    }
		return ret;
	}
	
	public static String remove( String original ) {
		String ret = original;
		
		// Segments are removed with no replacement, so "a-[b]-c" becomes "ac"; a segment
		// containing } does not match.
		Pattern check = Pattern.compile("-\\[([^}]*?)\\]-");
	    Matcher find = check.matcher( original );
	    while ( find.find() ) {
	    	find.group( 0 );
	    	String key = find.group( 1 );	    		    	
		    ret = ret.replaceAll("-\\["+Pattern.quote( key )+"\\]-", "" );	    	
	    }
		return ret;
	}

}
