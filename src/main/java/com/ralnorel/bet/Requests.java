/*
 * Builds betting and score URLs from templates with {name} placeholders. Each setter stores its
 * value in the shared params map and then refills every template with the whole map, so values set
 * earlier are kept.
 */
package com.ralnorel.bet;

import java.util.HashMap;
import java.util.Map;

public class Requests {
    private static String BetslipInit = "{betslip_server}/{fr}/{lang}/init.json";
    private static String BetslipSelectBet = "{betslip_server}/{fr}/{lang}/to_bet_slip";
    private static String BetslipPlaceBet = "{betslip_server}/{fr}/{lang}/place_bet";
    private static String BetslipLastBets = "{betslip_server}/{fr}/{lang}/{time_zone}/last_bets.json";
    private static String ScoreCenter = "https://stats.scores-platform.example/app/scores/{fr}/{lang}/{event}";

    public String betslipInit;
    public String betslipSelectBet;
    public String betslipPlaceBet;
    public String scoreCenter;
    public Map<String, String> params = new HashMap<>();

    /**
     * Fills the init, select, place and score templates; BetslipLastBets isn't filled here.
     */
    void paramsChanged(Map<String, String> params) {

        betslipInit = TemplateFiller.fill(BetslipInit, params);
        betslipSelectBet = TemplateFiller.fill(BetslipSelectBet, params);
        betslipPlaceBet = TemplateFiller.fill(BetslipPlaceBet, params);
        scoreCenter = TemplateFiller.fill(ScoreCenter, params);
    }

    /**
     * Fills {event} into the already filled scoreCenter string, using a map that holds only the
     * event. scoreCenter stays null until one of the setters has run.
     */
    String getScoreCenter(String event) {
        Map<String, String> params = new HashMap<>();
        params.put("event", event);
        return TemplateFiller.fill(scoreCenter, params);
    }


    void setLanguage(final String language) {
        params.put("lang", language);
        paramsChanged(params);
    }

    void setFranchise(final String fr) {
        params.put("fr", fr);
        paramsChanged(params);
    }

    void setBetslipServer(String server) {
        params.put("betslip_server", server);
        paramsChanged(params);
    }
    void setTimeZone(String timeZone) {
        params.put("time_zone", timeZone);
        paramsChanged(params);
    }
}
