/*
 * Keeps the casino catalogue in memory: games indexed by id, an ordered list of categories that
 * hold game ids, and providers, all parsed from one JSON response. update() requests that response
 * through m_api.getCasino, and the updating flag stops a second request from starting while one is
 * pending. When the request ends, update(JSONObject) swaps in new collections and listeners hear
 * changed followed by finishedUpdate. Category lookups resolve their stored ids against the
 * m_Games map passed to them, so ids with no matching game are skipped. A user login change starts
 * a new fetch, while a language change only sets needUpdate.
 */
package com.ralnorel.bet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Casino implements User.Listener, LanguageManager.Listener {
    // -----------------------------------------------------------------------
    // Nested types
    // -----------------------------------------------------------------------

    public class Provider {
        /**
         * Raw provider JSON: getTitle reads its "name" key and getId reads its "slug" key.
         */
        public JSONObject item;
        public String title;

        public String getTitle() {
            return item.optString("name");
        }

        public String getId() { return item.optString("slug"); }
    }

    interface Listener {
        void changed(Casino sender);
        void startedUpdate(Casino sender);
        void finishedUpdate(Casino sender);
    }

    /**
     * Wraps one game's JSON object; every getter reads it directly, so absent keys yield
     * optString's empty string or optInt's 0.
     */
    static class Game implements Comparable<Game> {
        JSONObject data;

        Game(JSONObject data) {
            this.data = data;

            // A missing "feature" gives NONE. The values 0, 1 and 2 match NEW, HOT
            // and POP.
            final int feature = data.optInt("feature", NONE);
            setTag(feature);
        }

        String getTitle() {
            return data.optString("name");
        }

        String getDescription() {
            return data.optString("desc_short");
        }

        int getId() {
            return data.optInt("id");
        }

        String getSlug() {
            return data.optString("slug");
        }

        boolean isFeatured() {
            // Any feature value other than -1 counts, so a game tagged NEW (0) is featured too.
            return data.optInt("feature", NONE) != NONE;

        }

        String getProvider() {
            return data.optString("provider");
        }

        String getProviderSlugs() {
            return data.optString("provider_slug");
        }

        static final int HOT = 1;
        static final int POP = 2;
        static final int NEW = 0;
        static final int NONE = -1;
        int tag;

        int getTag() {
            return tag;
        }

        void setTag(int tag) {
            this.tag = tag;
        }

        /**
         * Tablets get the "big" image and other devices get "mobile". A game without an "images"
         * key gives an empty string.
         */
        String getSlideUrl() {
            if (data.has("images")) {
                JSONObject jsonObject = data.optJSONObject("images");
                return Constants.TABLET ? jsonObject.optString("big") : jsonObject.optString("mobile");
            }
            return "";
        }

        String getIconUrl() {
            if (data.has("images")) {
                JSONObject jsonObject = data.optJSONObject("images");
                return jsonObject.optString("mobile");
            }
            return "";
        }

        @Override
        public int compareTo(Game o) {
            // Orders games by ascending id; for ids 3 and 7 this returns -4.
            return getId() - o.getId();
        }
    }

    /**
     * Wraps one category's JSON; its "games" array holds game ids, not game objects.
     */
    static class Category {
        JSONObject data;
        boolean hasGames;

        Category(JSONObject data) {
            this.data = data;
            // hasGames is computed once here, so a later addGame call does not change it.
            hasGames = false;

            JSONArray games = getGamesArray();
            if (games != null) {
                hasGames = (games.length() > 0);
            }
        }

        boolean isTop() {
            return data.optBoolean("top");
        }

        String getIcon() {
            return (data.has("images")) ? data.optJSONObject("images").optString("icon") : "";
        }

        void addGame(int id) {
            JSONArray games = getGamesArray();
            games.put(id);
        }

        /**
         * Keeps the order of the ids array and drops ids that have no entry in the games map.
         */
        ArrayList<String> getSlides(HashMap<Integer, Game> games) {
            ArrayList<String> result = new ArrayList<>();
            JSONArray gameItems = getGamesArray();

            if (gameItems != null) {
                for (int i = 0; i < gameItems.length(); i++) {
                    int id = gameItems.optInt(i);
                    Game game = games.get(id);
                    if (game != null) {
                        result.add(game.getSlideUrl());
                    }
                }
            }
            return result;
        }

        boolean hasGame(Game game) {
            JSONArray gamesList = getGamesArray();
            if (gamesList != null) {
                for (int i = 0; i < gamesList.length(); i++) {
                    if (gamesList.optInt(i) == game.getId()) {
                        return true;
                    }
                }
            }
            return false;
        }

        ArrayList<Game> getGames(HashMap<Integer, Game> games) {
            ArrayList<Game> result = new ArrayList<>();
            JSONArray gameItems = getGamesArray();

            if (gameItems != null) {
                for (int i = 0; i < gameItems.length(); i++) {
                    int id = gameItems.optInt(i);
                    Game game = games.get(id);
                    if (game != null) {
                        result.add(game);
                    }
                }
            }
            return result;
        }

        ArrayList<Game> getGames(HashMap<Integer, Game> games, int maxCount) {
            ArrayList<Game> result = new ArrayList<>();
            JSONArray gameItems = getGamesArray();

            if (gameItems != null) {
                for (int i = 0; i < gameItems.length(); i++) {
                    // maxCount limits array positions, not results: for ids [5, 9, 12] where 9 is
                    // missing and maxCount is 2, only game 5 is returned.
                    if (i < maxCount) {
                        int id = gameItems.optInt(i);
                        Game game = games.get(id);
                        if (game != null) {
                            result.add(game);
                        }
                    }
                }
            }
            return result;
        }

        String getTitle() {
            return data.optString("name");
        }

        int getId() {
            return data.optInt("id");
        }

        /**
         * Null when "games" is missing or not an array; the other readers check for this.
         */
        JSONArray getGamesArray() {
            return data.optJSONArray("games");
        }

        int gamesCount() {
            JSONArray gamesList = getGamesArray();
            return (gamesList != null) ? gamesList.length() : 0;
        }
    }

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    final String LOG_TAG = "Casino";
    private RalnoRelAPI m_api;
    /**
     * Listeners are weak keys, so one with no other strong reference can drop out of
     * notifications; the stored value is never read.
     */
    private final WeakHashMap<Listener, Object> m_listeners = new WeakHashMap<>();

    /**
     * True from the start of a request until its response or error arrives; while true, update()
     * returns at once.
     */
    boolean updating = false;
    boolean needUpdate = true;
    /**
     * Set once a response contained "categories"; addListener uses it to send an immediate changed
     * to late listeners.
     */
    boolean hasData = false;

    /**
     * Game ids mapped to games; each response that has "games" replaces the whole map.
     */
    HashMap<Integer, Game> m_Games = new HashMap<>();
    ArrayList<Category> m_Categories = new ArrayList<>();
    ArrayList<Provider> providers = new ArrayList<>();

    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------

    Casino(RalnoRelAPI api) {
        m_api = api;
        // Registers for user events so a login change triggers update().
        m_api.getUser().addListener(this);
    }

    // -----------------------------------------------------------------------
    // Accessors
    // -----------------------------------------------------------------------

    @Override
    public void onLanguageChanged(Language oldLanguage, Language newLanguage) {
        // Only marks the data as stale; no request starts here.
        needUpdate = true;
    }

    public int getProvidersCount() {
        return providers.size();
    }

    public Provider getProvider(int index) {
        return providers.get(index);
    }

    Collection<Game> allGames() {
        return m_Games.values();
    }

    // -----------------------------------------------------------------------
    // Functions
    // -----------------------------------------------------------------------

    void addListener(Listener listener) {
        m_listeners.put(listener, true);
        if (hasData) {
            listener.changed(this);
        }
    }

    void changed() {
        for (Listener listener : m_listeners.keySet()) {
            listener.changed(this);
        }
    }

    private void startedUpdate() {
        for (Listener listener : m_listeners.keySet()) {
            listener.startedUpdate(this);
        }
    }

    private void finishedUpdate() {
        for (Listener listener : m_listeners.keySet()) {
            listener.finishedUpdate(this);
        }
    }

    void update() {
        // Nothing is fetched while no listener is registered.
        if (m_listeners.size() == 0) return;

        if (updating) {
            return;
        }
        updating = true;
        startedUpdate();

        RalnoRelAPI.ResponseJsonListener listener = new RalnoRelAPI.ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject object) {
                // The data is replaced and the flag cleared before changed runs, so listeners see
                // the new collections and can start another update.
                update(object);
                updating = false;
                changed();
                finishedUpdate();
            }

            @Override
            public void onError(Response response) {
                // On error the previous data stays in place, but listeners still get changed and
                // finishedUpdate, which closes each startedUpdate.
                updating = false;
                changed();
                finishedUpdate();
            }
        };

        m_api.getCasino(listener);
    }

    void update(JSONObject data) {
        JSONArray categoryItems = data.optJSONArray("categories");
        // Categories are replaced only when the key is present; otherwise the old list and hasData
        // stay as they were.
        if (categoryItems != null) {
            ArrayList<Category> items = new ArrayList<>(categoryItems.length());
            for (int i = 0; i < categoryItems.length(); i++) {
                Category category = new Category(categoryItems.optJSONObject(i));
                items.add(category);
            }
            m_Categories = items;
            hasData = true;
        }

        JSONArray gameItems = data.optJSONArray("games");
        if (gameItems != null) {
            HashMap<Integer, Game> items = new HashMap<>();
            for (int i = 0; i < gameItems.length(); i++) {
                Game game = new Game(gameItems.optJSONObject(i));
                // When ids repeat, the later game overwrites the earlier one in the map.
                items.put(game.getId(), game);
            }
            m_Games = items;
        }

        // Providers are always replaced: a response without "providers" leaves an empty list, and
        // non-object entries are skipped.
        ArrayList<Provider> prList = new ArrayList<>();

        JSONArray pArr = data.optJSONArray("providers");
        if (pArr != null) {

            Provider provider;
            JSONObject item;
            for (int i = 0; i < pArr.length(); i++) {

                item = pArr.optJSONObject(i);
                if (item == null) {
                    continue;
                }

                provider = new Provider();
                provider.item = item;
                prList.add(provider);

            }

        }

        providers = prList;

    }

    /**
     * Returns at most one category: the first that is both top and was built with games.
     */
    ArrayList<Category> getCategoriesWithGamesTop() {
        ArrayList<Category> result = new ArrayList<>();
        for (Category category : m_Categories) {
            if (category.hasGames && category.isTop()) {
                result.add(category);
                break;
            }
        }
        return result;
    }

    ArrayList<Category> getCategoriesWithGames() {
        ArrayList<Category> result = new ArrayList<>();
        for (Category category : m_Categories) {
            if (category.hasGames) {
                result.add(category);
            }
        }
        return result;
    }

    Category getCategory(int id) {
        for (Category category : m_Categories) {
            if (category.getId() == id) return category;
        }
        return null;
    }

    ArrayList<Category> getCategories(Game game) {
        ArrayList<Category> result = new ArrayList<>();

        for (Category category : m_Categories) {
            if (category.hasGame(game)) {
                result.add(category);
            }
        }

        return result;
    }

    /**
     * Uses the first top category even if it has no games; returns an empty list when there is no
     * top category.
     */
    ArrayList<Game> getSlides() {
        for (Category category : m_Categories) {
            if (category.isTop()) {
                return category.getGames(m_Games);
            }
        }
        return new ArrayList<>(0);
    }

    ArrayList<Game> getGames(Category category) {
        return category.getGames(m_Games);
    }

    ArrayList<Game> getGames(Category category, int count) {
        return category.getGames(m_Games, count);
    }


    // -----------------------------------------------------------------------
    // User.Listener implementation
    // -----------------------------------------------------------------------

    @Override
    public void onUserLoginChange(User user) {
        // The fetch still returns early when there are no listeners or a request is pending.
        update();
    }

    @Override
    public void onUserChanged(User user) {

    }
}
