/*
 * Holds the casino catalog parsed from RalnoRelAPI.getCasino: categories, games keyed by id, and
 * providers. It reports progress to weakly held listeners. update() needs at least one listener
 * and runs at most one request at a time; it calls startedUpdate, and on response it parses with
 * update(JSONObject) and then calls changed and finishedUpdate. On error it calls only changed and
 * finishedUpdate. Categories list game ids in their "games" array, and the lookup methods resolve
 * these through m_Games, dropping ids with no game. A login change triggers a fetch, while a
 * language change only sets needUpdate.
 */
package com.ralnorel.bet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasinoSlides implements User.Listener, LanguageManager.Listener {
    @NonNull
    private final WeakHashMap<Listener, Object> m_listeners = new WeakHashMap<>();
    final String LOG_TAG = "CasinoSlides";
    ArrayList<Category> m_Categories;
    HashMap<Integer, Game> m_Games;
    boolean needUpdate;
    ArrayList<Provider> providers;
    /**
     * Becomes true once a categories array has been parsed. addListener uses it to send new
     * listeners the current data at once.
     */
    boolean hasData;
    boolean updating = false;
    private RalnoRelAPI m_api;

    CasinoSlides(@NonNull RalnoRelAPI api) {
        this.needUpdate = true;
        this.hasData = false;

        m_Games = new HashMap<>();
        m_Categories = new ArrayList<>();
        providers = new ArrayList<>();
        m_api = api;

        // Registering with the user makes onUserLoginChange fetch the catalog again.
        m_api.getUser().addListener(this);
    }

    @Override
    public void onLanguageChanged(Language lOld, Language lNew) {
        // Only sets the flag; no request is made here.
        needUpdate = true;
    }

    public int getProvidersCount() {
        return providers.size();
    }

    public Provider getProvider(int idx) {
        return providers.get(idx);
    }

    @NonNull
    Collection<Game> allGames() {
        // This is a view of the current map. The next parse replaces m_Games with a new map, so a
        // held collection keeps showing the old games.
        return m_Games.values();
    }

    void addListener(@NonNull Listener l) {
        // A listener added twice overwrites the same key, so it is still called once per event.
        m_listeners.put(l, true);
        // A listener that arrives after data has loaded gets changed at once instead of waiting
        // for the next fetch.
        if (hasData) {
            l.changed(this);
        }
    }

    void changed() {
        Set<Listener> l = m_listeners.keySet();
        for (Listener el : l) {
            el.changed(this);
        }
    }

    private void startedUpdate() {
        Set<Listener> l = m_listeners.keySet();
        for (Listener el : l) {
            el.startedUpdate(this);
        }
    }

    private void finishedUpdate() {
        Set<Listener> l = m_listeners.keySet();
        for (Listener el : l) {
            el.finishedUpdate(this);
        }
    }

    void update() {
        // With no listeners nothing is fetched, so calls made before the first addListener, such
        // as a login change, are dropped.
        if (m_listeners.size() == 0) return;

        // While a request is in flight, further calls return at once, so at most one request runs.
        if (updating) {
            return;
        }

        updating = true;
        startedUpdate();

        m_api.getCasino(new RalnoRelAPI.ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject response) {
                update(response);

                // The flag is cleared before listeners are notified, so a listener that calls
                // update from changed starts a new request.
                updating = false;
                changed();
                finishedUpdate();
            }

            @Override
            public void onError(Response response) {
                // On error the previous data is kept, but listeners still get changed and
                // finishedUpdate so they can hide progress indicators.
                updating = false;
                changed();
                finishedUpdate();
            }
        });

    }

    /**
     * Categories and games are replaced only when their key holds an array; otherwise the previous
     * ones stay. Providers are always replaced. For example, a response with only "games" keeps
     * the old categories, replaces the games and leaves no providers.
     */
    void update(@NonNull JSONObject response) {

        JSONArray arr1 = response.optJSONArray("categories");
        if (arr1 != null) {
            ArrayList<Category> arr = new ArrayList<>();

            for (int i = 0; i < arr1.length(); ++i) {
                JSONObject result = arr1.optJSONObject(i);
                arr.add(new Category(result));
            }

            m_Categories = arr;
            hasData = true;
        }

        JSONArray arr2 = response.optJSONArray("games");
        if (arr2 != null) {
            HashMap<Integer, Game> tmpGames = new HashMap<>();

            for (int i = 0; i < arr2.length(); ++i) {
                JSONObject result = arr2.optJSONObject(i);
                Game tmpGame = new Game(result);
                // If two games share an id, the later one in the array wins.
                tmpGames.put(tmpGame.getId(), tmpGame);
            }

            m_Games = tmpGames;
        }

        ArrayList<Provider> newProviders = new ArrayList<>();
        JSONArray jsonProviders = response.optJSONArray("providers");
        if (jsonProviders != null) {
            for (int i = 0; i < jsonProviders.length(); ++i) {
                JSONObject result = jsonProviders.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (result != null) {
                    Provider provider = new Provider();
                    provider.item = result;
                    newProviders.add(provider);
                }
            }
        }
        providers = newProviders;
    }

    public class Provider {
        public JSONObject item;
        public String title;

        public String getTitle() {
            return item.optString("name");
        }

        public String getId() {
            return item.optString("slug");
        }
    }

    @NonNull
    ArrayList<Category> getCategoriesWithGamesTop() {
        ArrayList<Category> arr = new ArrayList<>();
        for (Category l : m_Categories) {

            if (!l.hasGames) continue;
            if (!l.isTop()) continue;

            arr.add(l);
            break;
        }

        return arr;
    }

    @NonNull
    ArrayList<Category> getCategoriesWithGames() {
        ArrayList<Category> arr = new ArrayList<>();
        for (Category l : m_Categories) {

            if (!l.hasGames) continue;

            arr.add(l);
        }

        return arr;
    }

    @Nullable
    Category getCategory(int categoryID) {
        for (Category l : m_Categories) {
            if (l.getId() != categoryID) continue;

            return l;
        }

        return null;
    }

    ArrayList<Category> getCategories(@NonNull Game game) {
        ArrayList<Category> out = new ArrayList<>();
        for (Category l : m_Categories) {
            if (!l.hasGame(game)) continue;

            out.add(l);
        }

        return out;
    }

    @NonNull
    ArrayList<Game> getSlides() {
        for (Category l : m_Categories) {
            if (!l.isTop()) continue;
            return l.getGames(m_Games);
        }

        return new ArrayList<>(0);
    }

    ArrayList<Game> getGames(Category category) {
        return category.getGames(m_Games);
    }

    /**
     * count limits the ids examined, not the games returned. For example, count 5 with two unknown
     * ids among the first five gives 3 games.
     */
    ArrayList<Game> getGames(Category category, int count) {
        return category.getGames(m_Games, count);
    }

    @Override
    public void onUserLoginChange(User user) {
        update();
    }

    @Override
    public void onUserChanged(User user) {

    }

    /**
     * Wraps a raw category object. hasGames is computed once here from the length of the games
     * array.
     */
    static class Category {
        JSONObject data;
        boolean hasGames;

        Category(JSONObject data) {
            this.data = data;
            hasGames = false;

            JSONArray gamesArray = getGamesArray();
            if (gamesArray != null) {
                hasGames = gamesArray.length() > 0;
            }
        }

        boolean isTop() {
            return this.data.optBoolean("top");
        }

        @NonNull
        String getIcon() {
            if (data.has("images")) {
                JSONObject images = data.optJSONObject("images");
                return images.optString("icon");
            } else {
                return "";
            }
        }

        /**
         * Appends to the underlying JSON array. hasGames is not recomputed, so a category built
         * empty stays out of getCategoriesWithGames.
         */
        void addGame(int id) {
            JSONArray arr = getGamesArray();
            arr.put(id);
        }

        /**
         * Returns slide URLs in the order of the category's id array, skipping ids with no game.
         */
        ArrayList<String> getSlides(HashMap<Integer, Game> m_Games) {
            ArrayList<String> arr = new ArrayList<>();
            JSONArray gamesArray = getGamesArray();

            if (gamesArray != null) {
                for (int i = 0; i < gamesArray.length(); ++i) {
                    // optInt returns 0 for an entry that is not numeric, so such entries look up
                    // id 0.
                    int id = gamesArray.optInt(i);
                    Game tmp = m_Games.get(id);
                    if (tmp == null) continue;
                    arr.add(tmp.getSlideUrl());
                }
            }

            return arr;
        }

        boolean hasGame(@NonNull Game game) {
            JSONArray gamesArray = getGamesArray();
            if (gamesArray != null) {
                for (int i = 0; i < gamesArray.length(); ++i) {
                    int id = gamesArray.optInt(i);
                    if (id == game.getId()) return true;
                }
            }

            return false;
        }

        ArrayList<Game> getGames(@NonNull HashMap<Integer, Game> m_Games) {
            ArrayList<Game> arr = new ArrayList<>();
            JSONArray gamesArray = getGamesArray();
            if (gamesArray != null) {
                for (int i = 0; i < gamesArray.length(); ++i) {
                    int id = gamesArray.optInt(i);
                    Game tmp = m_Games.get(id);
                    if (tmp == null) {
                        continue;
                    }
                    arr.add(tmp);
                }
            }

            return arr;
        }

        ArrayList<Game> getGames(@NonNull HashMap<Integer, Game> m_Games, int count) {
            ArrayList<Game> arr = new ArrayList<>();
            JSONArray gamesArray = getGamesArray();
            if (gamesArray != null) {
                for (int i = 0; i < gamesArray.length() && i < count; ++i) {
                    int id = gamesArray.optInt(i);
                    Game tmp = m_Games.get(id);
                    if (tmp == null) {
                        continue;
                    }
                    arr.add(tmp);
                }
            }

            return arr;
        }

        @NonNull
        String getTitle() {
            return data.optString("name");
        }

        int getId() {
            return data.optInt("id");
        }

        @Nullable
        JSONArray getGamesArray() {
            return data.optJSONArray("games");
        }

        int gamesCount() {
            JSONArray arr = getGamesArray();
            if (arr != null) return arr.length();

            return 0;
        }
    }

    /**
     * Wraps a raw game object. tag comes from "feature", and NEW, HOT and POP are the values
     * compared against it.
     */
    static class Game implements Comparable<Game> {
        static final int NEW = 0;
        static final int HOT = 1;
        static final int POP = 2;
        static final int NONE = -1;

        JSONObject data;
        int tag;

        Game(JSONObject data) {
            this.data = data;

            // Stored as an int, with NONE when "feature" is absent or not numeric.
            setTag(data.optInt("feature", NONE));
        }

        @NonNull
        String getTitle() {
            return data.optString("name");
        }

        @NonNull
        String getDescription() {
            return this.data.optString("desc_short");
        }

        int getId() {
            return data.optInt("id");
        }

        @NonNull
        String getSlug() {
            return data.optString("slug");
        }

        /**
         * Reads the same key as a boolean. org.json's optBoolean is true only for a boolean true
         * or the string "true", so a numeric tag gives false.
         */
        boolean isFeatured() {
            return data.optBoolean("feature");
        }

        @NonNull
        String getProvider() {
            return data.optString("provider");
        }

        @NonNull
        String getProviderSlugs() {
            return data.optString("provider_slug");
        }

        int getTag() {
            return tag;
        }

        void setTag(int tag) {
            this.tag = tag;
        }

        @NonNull
        String getSlideUrl() {
            if (data.has("images")) {
                JSONObject images = data.optJSONObject("images");
                // Tablets use the "big" image and phones the "mobile" one, while getIconUrl always
                // uses "mobile".
                if (Constants.TABLET) return images.optString("big");
                return images.optString("mobile");
            } else {
                return "";
            }
        }

        @NonNull
        String getIconUrl() {
            if (data.has("images")) {
                JSONObject images = data.optJSONObject("images");
                return images.optString("mobile");
            } else {
                return "";
            }
        }

        @Override
        public int compareTo(@NonNull Game other) {
            // Sorts by ascending id; for example, ids 3 and 7 give -4.
            return this.getId() - other.getId();
        }
    }

    interface Listener {
        void changed(@NonNull CasinoSlides l);

        void startedUpdate(@NonNull CasinoSlides l);

        void finishedUpdate(@NonNull CasinoSlides l);
    }
}
