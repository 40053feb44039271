package com.ralnorel.bet;

/**
 * Dialog click handler that closes the Main activity.
 */
class Main$27 implements DialogFactory.Click {
    final Main main;

    Main$27(Main main) {
        this.main = main;
    }

    @Override
    public void onClick() {
        main.finish();
    }
}
