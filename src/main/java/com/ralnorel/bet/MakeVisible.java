/*
 * Callback interface with a single method that receives an integer position.
 */
package com.ralnorel.bet;

public interface MakeVisible {
    void Position(int position);
}
