/*
 * Holds the live-casino catalogue, meaning categories, games and providers parsed from one API
 * response, together with the selected category. It tells registered listeners when loading starts
 * and ends, when the data changes and when the selection changes. update() fetches only when
 * needUpdate is set and no request is running; a successful response rebuilds the collections
 * through update(JSONObject) and clears needUpdate, while an error leaves it set so a later call
 * retries. Login and language changes set needUpdate again, category lookups ignore case, and each
 * category's games are resolved by id from the shared games map.
 */
package com.ralnorel.bet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasinoLive implements  User.Listener, LanguageManager.Listener
{
	final String LOG_TAG = "CasinoLive";
	/**
	 * Listeners are held weakly, so one no longer referenced elsewhere drops out; the stored value
	 * is unused and the order of notification is not fixed.
	 */
	private final WeakHashMap<Listener, Object> m_listeners = new WeakHashMap<>();
/**
 * Selected category id as given to setCategory; it may be null or match no category.
 */
private String category;
	boolean updating = false;
	/**
	 * Stays true until a response has been applied; login and language changes set it again.
	 */
	boolean needUpdate = true;
	boolean hasData = false;

	public ArrayList<Category> categories = new ArrayList<>();
	/**
	 * Categories keyed by lower-cased id, for lookups that ignore case.
	 */
	HashMap<String, Category> categoriesById = new HashMap<>();

	ArrayList<Provider> providers = new ArrayList<>();
	public  class Provider
	{
		public JSONObject item;
		public String getTitle()
		{
			return item.optString("name");
		}
		public String getId()
		{
			return item.optString("slug");
		}
		public String title;
	}

	/**
	 * Games keyed by id; a later game with the same id replaces an earlier one.
	 */
	HashMap<String, Game> games = new HashMap<>();

	private RalnoRelAPI m_api;

	interface Listener
	{

		void changed(CasinoLive casino);

		void selected(CasinoLive casino);

		void updateFinished(CasinoLive casino);

		void updateStarted(CasinoLive casino);
	}

	CasinoLive(RalnoRelAPI api)
	{
		m_api = api;
	}

	Collection<Game> allGames() {
		return games.values();
	}

	boolean hasData() {
		return categories.size() > 0;
	}

public int getProvidersCount()
	{
		return providers.size();
	}

	public Provider getProvider(int i)
	{
		return providers.get(i);
	}

	String categoryId() {
		// The selected id if such a category exists (in any case). Otherwise the first category is
		// used, or null when there are none.
		if(categoryWithId(category) != null)
			return category;
		else
		if(categories.size() > 0)
			return categories.get(0).getId();
		return null;
	}

	void addListener(Listener listener)
	{
		// A listener that registers during a request triggers updateStarted for every registered
		// listener, itself included, and one that registers after data arrived gets changed at
		// once.
		m_listeners.put(listener, true);
		if (updating == true)
		{
			updateStarted();
		}
		if( hasData() )
			listener.changed(this);
	}

	void selected()
	{
		for (Listener listener : m_listeners.keySet())
		{
			listener.selected(this);
		}
	}

	void changed()
	{
		for (Listener listener : m_listeners.keySet())
		{
			listener.changed(this);
		}
	}

	void updateFinished()
	{
		for (Listener listener : m_listeners.keySet())
		{
			listener.updateFinished(this);
		}
	}

	void updateStarted()
	{
		for (Listener listener : m_listeners.keySet())
		{
			listener.updateStarted(this);
		}
	}

	void setCategory(String categoryId)
	{
		category = categoryId;
		selected();
	}

	void update() {
		// The request is skipped when the data is current or a request is already running.
		if(needUpdate == false) return;
		if(updating == true) return;
		updating = true;
		updateStarted();

		m_api.getLiveCasino(new RalnoRelAPI.ResponseJsonListener()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				// Only a successful response clears needUpdate; changed fires before updating is
				// reset and updateFinished runs.
				needUpdate = false;
				if( update(response) )
				{
					changed();
				}
				updating = false;
				updateFinished();
			}

			@Override
			public void onError(Response error)
			{
				// On error needUpdate stays set, so the next update() call tries again.
				updating = false;
				updateFinished();
			}
		});
	}


	boolean update(JSONObject request) {



		JSONArray categories_list = request.optJSONArray("categories");
		if( categories_list == null )
		{
			categories_list = new JSONArray();
		}

		// The categories, the id map, the games and the providers are all rebuilt from this
		// response; a missing "categories" or "games" array leaves them empty.
		categories.clear();
		categoriesById.clear();

		if (categories_list != null)
		{
			for (int i = 0; i < categories_list.length(); i++)
			{
				Category category = new Category(categories_list.optJSONObject(i));
				// Two categories whose ids match when lower-cased both stay in the list, but the
				// map keeps the later one.
				categoriesById.put(category.getId().toLowerCase(), category);
				categories.add(category);
			}
		}


		games.clear();
		JSONArray games_list = request.optJSONArray("games");
		if(games_list != null)
			for(int i = 0; i < games_list.length(); i++)
			{
				Game game = new Game(games_list.optJSONObject(i));
				games.put(game.getId(), game);

			}

		// Each category's "games" array lists game ids; ids with no game in this response are
		// skipped, so a category can end up with fewer games than it lists.
		for(Category category:categories) {
			category.games.clear();

			JSONArray categorygames = category.getGames();
			if(categorygames == null) continue;
			for(int i = 0; i < categorygames.length(); i++)
			{
				String id = categorygames.optString(i);
				if(games.containsKey(id))
					category.games.add(games.get(id));
			}


		}

		// Providers are collected in a new list and swapped in at the end; entries that aren't
		// JSON objects are skipped.
		ArrayList<Provider> newProviders = new ArrayList<>();
		JSONArray providers_list = request.optJSONArray("providers");
		if( providers_list != null )
		{
			for (int i = 0; i < providers_list.length(); i++)
			{
				JSONObject value = providers_list.optJSONObject(i);
				if( value == null ) continue;
				Provider provider = new Provider();
				provider.item = value;
				newProviders.add(provider);
			}
		}
		providers = newProviders;

		return true;
	}

	// Each category followed by up to six of its games
	ArrayList<Object> getCategoriesWithGames()
	{
		// For two categories with 8 and 2 games, the result holds 1 + 6 + 1 + 2 = 10 items.
		ArrayList<Object> result = new ArrayList<>();

			for(int i = 0; i < categories.size(); i++)
			{
				Category category = categories.get(i);
				result.add(category);

				for(int j = 0; j < category.games.size() && j < 6; j++)
				{
					result.add(category.games.get(j));
				}
			}

		return result;
	}


	Category categoryWithId(String id)
	{
		// A null id, or one with no category, gives null.
		if(id != null && categoriesById.containsKey(id.toLowerCase()))
			return categoriesById.get(id.toLowerCase());

		return null;
	}

	Category categoryWithIndex(int index)
	{
		return categories.get(index);
	}

	ArrayList<Object> getCurrentCategoryGames()
	{
		return getCurrentCategoryGames(null);
	}

	ArrayList<Object> getCurrentCategoryGames(String providerSlug) {


		Category category = categoryWithId(this.category);
		if (category != null)
		{
			// With a non-empty slug only games whose provider equals it exactly are kept; without
			// one a copy of the category's games is returned, and an unknown category gives an
			// empty list.
			if(providerSlug != null && providerSlug.length() > 0)
			{
				ArrayList<Object> res =  new ArrayList<>();
				for(Game game:category.games)
				{
					if(providerSlug.equals(game.getProviderSlugs()) )
						res.add(game);
				}
				return res;
			}
			else {
				return new ArrayList<>(category.games);
			}
		}
		return new ArrayList<>();
	}

	ArrayList<Game> getGames() {
		return getGames(category);
	}

	ArrayList<Game> getGames(String categoryId) {
		Category category = categoryWithId(categoryId);
		if( category != null )
		{
			// Callers receive the category's own list rather than a copy.
			return category.games;
		}
		return new ArrayList<>();
	}

@Override
	public void onUserLoginChange(User user) {
		needUpdate = true;
	}

	@Override
	public void onUserChanged(User user) {

	}

	@Override
	public void onLanguageChanged(final Language previous, final Language current)
	{
		needUpdate = true;
	}


	static class Category {

		/**
		 * Filled by update(JSONObject) with the games whose ids this category lists.
		 */
		ArrayList<CasinoLive.Game> games = new ArrayList<>();
		JSONObject data;

		public Category(JSONObject item) {
			data = item;
		}

		public JSONArray getGames() {
			return data.optJSONArray("games");
		}

		public String getName() {
			return data.optString("name");
		}

		public String getId() {
			return data.optString("id");
	}

		public String getIcon() {

			return data.optString("icon");

		}

		public String getIconImage(){

			final JSONObject images = data.optJSONObject("images");
			if( images != null ) {
				// Gives null when the images object or its icon entry is absent.
				return images.optString("icon", null);
			}
			return null;

		}

	}


	static class Game {

		JSONObject data;

		Game(JSONObject item) {
			data = item;
		}

		String getTitle() {
return data.optString("title");
		}

		String getInfo() {
			return data.optString("short_description", "");
		}

		String getProviderSlugs()
		{
			return data.optString("provider");
		}


		String getId() { return data.optString("id"); }

		String getGameUrl() {
			return data.optString("url");
		}
		String getSlideUrl() {
			return getIcon();
		}
		String getProviderIconUrl()
		{
			return  data.optString("provider_icon");
		}
		String getBet()
		{
			return data.optString("bet");
		}
		String getIcon() {
			// A missing image gives an empty string; getSlideUrl returns this same value.
			return data.optString("image", "");
		}
	}

}
