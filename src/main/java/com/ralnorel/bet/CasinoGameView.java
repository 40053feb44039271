/*
 * Declares an empty public class that has no members.
 */
package com.ralnorel.bet;

public class CasinoGameView {}
