/*
 * Holds one team's name, title and scores; getBigScore falls back to score when bigScore is empty.
 */
package com.ralnorel.bet.event;

public class Team {
    public String name, title, score = "", bigScore = "";

    public String getBigScore() {
        return bigScore.isEmpty() ? score:bigScore;
    }
}
