/*
 * Orders dates newest first by reversing Date's natural comparison.
 */
package com.ralnorel.bet;

import java.util.Comparator;
import java.util.Date;

class DateComparatorNewFirst implements Comparator<Date>  {
	@Override public int compare(Date left, Date right) {
		return right.compareTo(left);
	}
}
