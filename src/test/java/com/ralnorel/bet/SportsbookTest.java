package com.ralnorel.bet;

import static com.ralnorel.bet.AppRun.click;
import static com.ralnorel.bet.AppRun.find;
import static com.ralnorel.bet.AppRun.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The prematch sportsbook against the stand-in's fixtures (a tall phone, so every list row is laid out). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp-port")
public class SportsbookTest {

    static Main openSportsbook() throws Exception {
        Main main = AppRun.start();
        AppRun.tap(main.findViewById(R.id.homeSportbookButton));
        AppRun.waitUntil("the sports tree", () -> find(screen(main), "Football") != null);
        return main;
    }

    /** Opens a tournament through the tree (sport, country, tournament) and waits for its events. */
    static View openTournament(Main main, String sport, String country, String tournament, String firstTeam) {
        click(screen(main), sport);
        click(screen(main), country);
        click(screen(main), tournament);
        AppRun.waitUntil("the events of " + tournament, () -> find(screen(main), firstTeam) != null);
        return main.getSupportFragmentManager().findFragmentByTag("SportsbookTournament").getView();
    }

    /** The event row of a team in a tournament list. */
    static View row(View list, String team) {
        View v = find(list, team);
        while (v.findViewById(R.id.oddsGroup) == null) v = (View) v.getParent();
        return v;
    }

    static double odd(View slot) {
        return Double.parseDouble(((TextView) slot.findViewById(R.id.odds_coef)).getText().toString());
    }

    static String badge(Main main) {
        TextView count = main.findViewById(R.id.optionsBetslipButton).findViewById(R.id.option_count);
        return count.isShown() ? count.getText().toString() : "";
    }

    /** Sports tree: sports in their order with counts and each its own icon; a sport opens its countries (counts adding up), a country its tournaments, the today node its sports. */
    @Test
    public void browseSportsCountriesAndTournaments() throws Exception {
        Main main = openSportsbook();
        List<String> texts = AppRun.texts(screen(main));
        assertTrue(texts.toString(), texts.indexOf("Today") < texts.indexOf("Football")
                && texts.indexOf("Football") < texts.indexOf("Basketball") && texts.indexOf("Basketball") < texts.indexOf("Tennis"));
        java.util.function.Function<String, Integer> icon = sport -> shadowOf(((android.widget.ImageView) ((View) find(screen(main), sport).getParent()).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
        assertEquals(3, java.util.stream.Stream.of("Football", "Basketball", "Tennis").map(icon).distinct().count());
        assertEquals(null, find(screen(main), "England"));
        click(screen(main), "Football");
        texts = AppRun.texts(screen(main));
        int football = Integer.parseInt(texts.get(texts.indexOf("Football") + 1));
        int lithuania = Integer.parseInt(texts.get(texts.indexOf("Lithuania") + 1));
        assertEquals(Arrays.asList("England", "3", "▶", "Spain", "2"), texts.subList(texts.indexOf("England"), texts.indexOf("England") + 5));
        assertEquals(football, lithuania + 3 + 2);
        click(screen(main), "England");
        texts = AppRun.texts(screen(main));
        assertEquals("Premier League", texts.get(texts.indexOf("England") + 3));
        click(screen(main), "Football");
        assertEquals(null, find(screen(main), "England"));
        click(screen(main), "Tennis");
        click(screen(main), "Spain");
        click(screen(main), "ATP Madrid");
        AppRun.waitUntil("the ATP Madrid events", () -> find(screen(main), "Alcaraz C.") != null);
        texts = AppRun.texts(screen(main));
        assertEquals(Arrays.asList("Sportsbook", "›", "Tennis", "›", "Spain"), texts.subList(texts.indexOf("Sportsbook"), texts.indexOf("Sportsbook") + 5));
    }

    /** Tournament list: a tournament lists its events by date with 1 X 2 prices (fair odds plus the margin) and the count of further odds; the today branch lists only today's. */
    @Test
    public void tournamentListsEventsWithMainOdds() throws Exception {
        Main main = openSportsbook();
        View list = openTournament(main, "Football", "England", "Premier League", "Arsenal");
        List<String> texts = AppRun.texts(list);
        assertTrue(texts.toString(), texts.indexOf("Arsenal") < texts.indexOf("Liverpool") && texts.indexOf("Liverpool") < texts.indexOf("Manchester United"));
        // the stand-in has 3 double-chance odds and 2 per total line beyond the three shown
        String[][] more = {{"Arsenal", "+9"}, {"Liverpool", "+7"}, {"Manchester United", "+5"}};
        for (String[] m : more) {
            View row = row(list, m[0]);
            double book = 1 / odd(row.findViewById(R.id.team1)) + 1 / odd(row.findViewById(R.id.draw)) + 1 / odd(row.findViewById(R.id.team2));
            assertEquals(m[0], 1.06, book, 0.02);
            assertEquals(m[1], ((TextView) row.findViewById(R.id.count)).getText().toString());
        }
        double arsenal = odd(row(list, "Arsenal").findViewById(R.id.team1));

        // back through the breadcrumb, then the today node: its football holds only today's Premier League event
        click(screen(main), "Sportsbook");
        AppRun.waitUntil("the sports tree", () -> find(screen(main), "Today") != null);
        click(screen(main), "Today");
        View football = find(screen(main), "Football");
        while (!(football instanceof ExpandButton)) football = (View) football.getParent();
        click(football, "Football");
        click(football, "Premier League");
        AppRun.waitUntil("today's events", () -> find(screen(main), "Arsenal") != null);
        View todayList = main.getSupportFragmentManager().findFragmentByTag("SportsbookTournament").getView();
        assertEquals(null, find(todayList, "Liverpool"));
        assertEquals(arsenal, odd(row(todayList, "Arsenal").findViewById(R.id.team1)), 0);
    }

    /** Event page: an event row opens the event page: its market groups, the main odds as in the list, the other markets on expanding; an odd there goes to the betslip. */
    @Test
    public void eventPageShowsAllMarkets() throws Exception {
        Main main = openSportsbook();
        View list = openTournament(main, "Football", "England", "Premier League", "Liverpool");
        View row = row(list, "Liverpool");
        String home = ((TextView) row.findViewById(R.id.team1).findViewById(R.id.odds_coef)).getText().toString();
        row.performClick();
        AppRun.waitUntil("the event page", () -> find(screen(main), "Double chance") != null);
        View page = main.getSupportFragmentManager().findFragmentByTag("SportsBookEvent").getView();
        List<String> texts = AppRun.texts(page);
        assertEquals(Arrays.asList("Liverpool - Manchester City", home), Arrays.asList(texts.get(texts.indexOf("Premier League") + 1), texts.get(texts.indexOf("Match result") + 3)));
        click(page, "Double chance");
        click(page, "Total");
        texts = AppRun.texts(page);
        // double chance: each of 1X, 12, X2 pays less than either of its two outcomes
        List<String> dc = texts.subList(texts.indexOf("1X"), texts.indexOf("Total"));
        assertEquals(Arrays.asList("1X", "1", "12", "X2", "2"), Arrays.asList(dc.get(0), dc.get(1), dc.get(3), dc.get(5), dc.get(6)));
        double win1 = Double.parseDouble(home), draw = Double.parseDouble(texts.get(texts.indexOf("Match result") + 5));
        assertTrue(dc.toString(), Double.parseDouble(dc.get(2)) < Math.min(win1, draw));
        // totals: a row per line (2.5 and 3.5 for this fixture), over and under priced with the margin
        for (String line : new String[]{"2.5", "3.5"}) {
            int i = texts.indexOf(line);
            assertEquals(line, 1.06, 1 / Double.parseDouble(texts.get(i - 1)) + 1 / Double.parseDouble(texts.get(i + 2)), 0.02);
        }
        View over = find(page, texts.get(texts.indexOf("2.5") - 1));
        while (over.getId() != R.id.odd_button) over = (View) over.getParent();
        over.performClick();
        AppRun.waitUntil("the selection counted", () -> badge(main).equals("1"));
        assertEquals(1, over.getBackground().getLevel());
    }

    /** Featured slides: the featured events slide on top of the sportsbook with their 1 X 2; a slide's odd goes to the betslip, and the slides move on by themselves. */
    @Test
    public void featuredSlides() throws Exception {
        Main main = openSportsbook();
        AppRun.waitUntil("the slides", () -> find(screen(main), "London derby") != null);
        ViewPager pager = main.findViewById(R.id.slides);
        List<String> texts = AppRun.texts(pager);
        assertEquals(Arrays.asList("London derby", "El Clásico", "LKL classic"),
                Arrays.asList(texts.get(0), texts.get(texts.indexOf("REAL MADRID - BARCELONA") - 3), texts.get(texts.indexOf("ŽALGIRIS KAUNAS - RYTAS VILNIUS") - 3)));
        List<String> derby = texts.subList(texts.indexOf("ARSENAL - CHELSEA") + 2, texts.indexOf("ARSENAL - CHELSEA") + 8);
        assertEquals(Arrays.asList("1", "X", "2"), Arrays.asList(derby.get(0), derby.get(2), derby.get(4)));
        assertEquals(1.06, 1 / Double.parseDouble(derby.get(1)) + 1 / Double.parseDouble(derby.get(3)) + 1 / Double.parseDouble(derby.get(5)), 0.02);
        View home = find(pager, derby.get(1));
        while (home.getId() != R.id.odd_button) home = (View) home.getParent();
        home.performClick();
        AppRun.waitUntil("the selection counted", () -> badge(main).equals("1"));
        int slide = pager.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.getChangeSlideTime() + 1000));
        assertEquals(slide + 1, pager.getCurrentItem());
    }
}
