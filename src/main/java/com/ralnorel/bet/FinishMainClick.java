/*
 * Click callback for a dialog that closes the given Main activity.
 */
package com.ralnorel.bet;

class FinishMainClick implements DialogFactory.Click {
    final Main main;

    FinishMainClick(Main main) {
        this.main = main;
    }

    @Override
    public void onClick() {
        main.finish();
    }
}
