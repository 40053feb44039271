/*
 * Robolectric tests of Casino and CasinoLive catalogue handling: each catalogue is fed JSON
 * through update and read back through its getters. The last test runs the whole app and uses
 * CasinoTest's lobby and search helpers. The titles helper turns a mixed list of categories and
 * games into comparable ids and titles, and api builds the API object each catalogue needs. The
 * search test relies on the catalogue's changed call to rerun an open search.
 */
package com.ralnorel.bet;

import static com.ralnorel.bet.CasinoTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class CasinoRulesTest {

    /**
     * Builds a new API, with its own User and cash-out states, on each call.
     */
    static RalnoRelAPI api() {
        return new RalnoRelAPI(RuntimeEnvironment.getApplication(), new User(new CashoutButtonsStates(new Translations())));
    }

    /**
     * Categories give their id and games their title. Anything else is cast to CasinoLive.Game, so
     * only these four kinds may be passed.
     */
    static List<Object> titles(Collection<?> items) {
        List<Object> titles = new ArrayList<>();
        for (Object item : items) {
            titles.add(item instanceof Casino.Category ? ((Casino.Category) item).getId()
                    : item instanceof Casino.Game ? ((Casino.Game) item).getTitle()
                    : item instanceof CasinoLive.Category ? ((CasinoLive.Category) item).getId()
                    : ((CasinoLive.Game) item).getTitle());
        }
        return titles;
    }

    /** Casino's catalogue: only categories with games are listed, unknown game ids are passed over, the preview counts positions; a reply without arrays keeps them but empties the providers. */
    @Test
    public void casinoSortsTheCatalogueIntoCategoriesAndProviders() throws Exception {
        Casino casino = new Casino(api());
        // Category 1 has no games and category 4 no games key; 99 is no known game, and 'junk' is
        // no provider object.
        casino.update(new JSONObject("{categories:[{id:1,top:true,games:[]},{id:2,top:true,games:[11,99,12]},{id:3,games:[12]},{id:4}],"
                + "games:[{id:11,name:'A',feature:1,provider_slug:'x'},{id:12,name:'B'}],providers:[{name:'X',slug:'x'},'junk',{name:'Y',slug:'y'}]}"));
        assertEquals(Arrays.asList(2, 3), titles(casino.getCategoriesWithGames()));
        assertEquals(Arrays.asList(2), titles(casino.getCategoriesWithGamesTop()));
        assertEquals(Arrays.asList("A", "B"), titles(casino.getGames(casino.getCategory(2))));
        // With a limit of 2, ids 11 and 99 fill both positions, so only A is shown.
        assertEquals(Arrays.asList("A"), titles(casino.getGames(casino.getCategory(2), 2)));
        assertEquals(Arrays.asList(), titles(casino.getSlides()));
        assertNull(casino.getCategory(5));
        Casino.Game b = casino.m_Games.get(12);
        assertEquals(Arrays.asList(2, 3), titles(casino.getCategories(b)));
        // feature 1 gives the HOT tag; a game with no feature gets NONE.
        assertEquals(Casino.Game.HOT, casino.m_Games.get(11).getTag());
        assertEquals(Casino.Game.NONE, b.getTag());
        assertEquals(2, casino.getProvidersCount());
        // The junk entry is skipped, so Y moves to index 1.
        assertEquals("y", casino.getProvider(1).getId());

        // A reply with no keys keeps the categories and games already parsed.
        casino.update(new JSONObject("{}"));
        assertEquals(Arrays.asList(2, 3), titles(casino.getCategoriesWithGames()));
        assertEquals(Arrays.asList("A", "B"), titles(casino.getGames(casino.getCategory(2))));
        assertEquals(0, casino.getProvidersCount());
    }

    /** CasinoLive: the lobby shows each category with at most six tables; a category chosen in any case stays chosen; its tables filter by provider. */
    @Test
    public void casinoLiveSortsTablesIntoCategoriesAndFiltersByProvider() throws Exception {
        CasinoLive live = new CasinoLive(api());
        // Roulette lists eight ids, one of them unknown, which leaves seven tables.
        live.update(new JSONObject("{categories:[{id:'Blackjack',games:['b']},{id:'Roulette',games:['r1','r2','x','r3','r4','r5','r6','r7']}],"
                + "games:[{id:'b',title:'B'},{id:'r1',title:'R1',provider:'p'},{id:'r2',title:'R2'},{id:'r3',title:'R3',provider:'p'},"
                + "{id:'r4',title:'R4'},{id:'r5',title:'R5'},{id:'r6',title:'R6'},{id:'r7',title:'R7'}],providers:[{name:'P',slug:'p'}]}"));
        // The lobby alternates each category id with up to six of its tables, so R7 is cut.
        assertEquals(Arrays.asList("Blackjack", "B", "Roulette", "R1", "R2", "R3", "R4", "R5", "R6"), titles(live.getCategoriesWithGames()));
        assertEquals("Blackjack", live.categoryId());

        // An id in another case is kept as given, and the exact case then replaces it.
        live.setCategory("roulette");
        assertEquals("roulette", live.categoryId());
        live.setCategory("Roulette");
        assertEquals("Roulette", live.categoryId());
        assertEquals(Arrays.asList("R1", "R2", "R3", "R4", "R5", "R6", "R7"), titles(live.getCurrentCategoryGames("")));
        // Provider p keeps only R1 and R3.
        assertEquals(Arrays.asList("R1", "R3"), titles(live.getCurrentCategoryGames("p")));
        // An unknown category falls back to the first category's id, yet lists no tables.
        live.setCategory("Poker");
        assertEquals("Blackjack", live.categoryId());
        assertEquals(Arrays.asList(), titles(live.getCurrentCategoryGames()));
    }

    /** The casino search matches titles in any case, shows at most ten, and runs again when the catalogue changes. */
    @Test
    public void casinoSearchMatchesAnyCaseAtMostTenAndFollowsTheCatalogue() throws Exception {
        Main main = AppRun.start(false);
        CasinoTest.openLobby(main);
        // sT matches titles regardless of case.
        assertEquals(Arrays.asList("Gonzo's Quest", "Starburst"), search(main, SearchCasino.class, "sT"));

        StringBuilder games = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            games.append("{id:").append(i).append(",name:'Lucky ").append((char) ('A' + i)).append("',slug:'g").append(i).append("'},");
        }
        // The new catalogue holds twelve Lucky games plus Starburst, while the search text sT is
        // still entered.
        main.getCasino().update(new JSONObject("{games:[" + games + "{id:13,name:'Starburst'}]}"));
        // changed reruns the open search against the new catalogue, so only Starburst matches sT
        // now.
        main.getCasino().changed();
        List<String> found = AppRun.texts(AppRun.shown(main, SearchCasino.class).getView().findViewById(R.id.container));
        assertEquals(found.toString(), 1, found.size());
        // All twelve Lucky games match, but at most ten are shown.
        assertEquals(10, search(main, SearchCasino.class, "lUCKY").size());
    }
}
