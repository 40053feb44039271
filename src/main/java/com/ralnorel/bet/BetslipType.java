/*
 * Three fixed bet slip kinds, each pairing a name with a numeric index. gtType maps a name back to
 * its constant.
 */
package com.ralnorel.bet;

class BetslipType {
    final private String name;
    final private int index;
    static final BetslipType SINGLE = new BetslipType("single", 1);
    static final BetslipType MULTIBET = new BetslipType("multi", 2);
    static final BetslipType SYSTEM = new BetslipType("system", 3);

    public BetslipType(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /**
     * A name matching none of the three constants gives null. A null name throws
     * NullPointerException from equals.
     */
    static BetslipType gtType(String name) {
        if (name.equals(SINGLE.name)) return SINGLE;
        if (name.equals(MULTIBET.name)) return MULTIBET;
        if (name.equals(SYSTEM.name)) return SYSTEM;
        return null;
    }

    int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return name;
    }
}
