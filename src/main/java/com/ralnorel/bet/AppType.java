/*
 * Enumerates four fixed constants that callers choose among; declaration order sets each one's
 * ordinal.
 */
package com.ralnorel.bet;

public enum AppType {
    GLOBAL,
    LT,
    BY,
    UK
}
