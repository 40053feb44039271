package com.ralnorel.bet;

/**
 * Lets helpers show and hide a screen's loading indicator around requests.
 */
public interface ProgressHolder {
    /**
     * Shows progress bar on screen
     */
    void showProgressBar();

    /**
     * Hides progress bar from screen
     */
    void hideProgressBar();
}
