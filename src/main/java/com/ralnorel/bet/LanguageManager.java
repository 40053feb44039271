/*
 * Keeps the available languages, the current language and the translation table, and applies
 * translations to view trees. update replaces the language list from a server array. setLanguage
 * switches the current Translations code and tells weakly held listeners the previous and next
 * language. loadTransilations fills the table from two raw resources and then fires
 * translationsChanged. updateTransilations stores each TextView's original text and hint in tags
 * and uses them as keys, so later language changes translate from the source text;
 * resetTransilations clears those tags.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class LanguageManager
{
	private final Translations translations = new Translations();
	Translations getTranslations() { return translations; }
	/**
	 * Keyed by ISO code. It starts with English and Lithuanian, and update replaces it entirely.
	 */
	public Map<String, Language> languages;
	
	/**
	 * Holds codes in server order, since the HashMap keeps no order. A duplicate code appears
	 * twice here, while the map keeps only its last entry.
	 */
	public ArrayList<String> languagesOrder = new ArrayList<>();

	public WeakEventsManager translationsChanged = new WeakEventsManager();

	LanguageManager()
	{
		languages = new HashMap<>();
		languages.put("en", new Language(R.drawable.flag_en, "English", "en"));
		languages.put("lt", new Language(R.drawable.flag_lt, "Lietuvių", "lt"));
	}

	void update(JSONArray items)
	{
		// Both collections are cleared first, so an empty array, or one with no objects, leaves
		// only the default language under "en".
		languages.clear();
		
		languagesOrder.clear();
		
		for (int i = 0; i < items.length(); i++)
		{
			JSONObject object = items.optJSONObject(i);
			if (object == null)
				continue;

			String iso = object.optString("iso");
			languagesOrder.add(iso);

			languages.put(iso, new Language(object.optString("image"), object.optString("title"), iso));
		}

		if (languagesOrder.isEmpty())
		{
			languagesOrder.add("en");
			// For AppType.BY builds the entry stored under "en" is the Russian default, whose code
			// is "ru".
			languages.put("en", defaultLanguage);
		}
	}
	
	/**
	 * Picked by build type: Russian for AppType.BY, English otherwise. Used when a code is unknown
	 * or the server list is empty.
	 */
	final Language defaultLanguage = BuildConfig.type == AppType.BY ? new Language(R.drawable.flag_ru, "Русский", "ru") : new Language(R.drawable.flag_en, "English", "en");

	public void loadTransilations(Context context)
	{
		try
		{
			// An exception from either load skips the event, so listeners hear of the change only
			// after both resources have loaded.
			translations.load(Utils.getStringResource(context, R.raw.transilations));
			translations.load(Utils.getStringResource(context, R.raw.transilations_new));
			translationsChanged.FireEvent(this); // загруженно - гоним евент
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	Language current;
	void setLanguage(String code)
	{
		Language nextSelected = get(code);
		// An unknown code falls back to English: setLanguage("xx") gives Translations "en" and
		// selects defaultLanguage.
		if(nextSelected == null)
		{
			code = "en";
			nextSelected = defaultLanguage;
		}

		// Only "ca" is given "en" as a second argument to Translations. Every other code is given
		// alone.
		if(code.equals("ca"))
			translations.setCurrent(code, "en");
		else
			translations.setCurrent(code);

		// On the first call from and to are the same language, because current is seeded with the
		// new one.
		if(current == null)
			current = nextSelected;

		notifyOnLanguageChangedListenners(current, nextSelected);
		current = nextSelected;
	}

	interface Listener
	{
		void onLanguageChanged(Language from, Language to);
	}
	
	void notifyOnLanguageChangedListenners(Language from, Language to)
	{
		// Takes the same lock as addListener and removeListener.
		synchronized (mutex)
		{
			for(Listener listener : listeners.keySet())
				listener.onLanguageChanged(from, to);
		}
	}
	
	Map<String, Language> getLanguages()
	{
		return languages;
	}
	
	Language get(String code)
	{
		return languages.get(code);
	}
	
	private final Object mutex = new Object();
	/**
	 * The WeakHashMap keys let registered listeners be collected without removeListener. Values
	 * are always null.
	 */
	private final Map<Listener, Object> listeners = Collections.synchronizedMap(new WeakHashMap<Listener, Object>());
	
	void addListener(Listener listener)
	{
		synchronized (mutex)
		{
			listeners.put(listener, null);
		}
	}
	
	void removeListener(Listener listener)
	{
		synchronized (mutex)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Clears the stored keys on every TextView in the tree, so the next updateTransilations takes
	 * the strings now shown as new keys.
	 */
	public void resetTransilations(View view)
	{
		if(view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)view;
			for(int i = 0, n = group.getChildCount(); i < n; i++)
				resetTransilations(group.getChildAt(i));
		}
		else if(view instanceof TextView)
		{
			TextView textView = (TextView)view;

			if (textView.getTag(R.string.HINT_TAG) != null)
				textView.setTag(R.string.HINT_TAG, null);

			if (textView.getTag(R.string.TEXT_TAG) != null)
				textView.setTag(R.string.TEXT_TAG, null);
		}
	}

	public void updateTransilations(View view)
	{
		// Если TextView или группы, то пытаемся обновить тексты

		boolean translate = true;

		// A TEXT_TRANSLATE tag of false skips this view and, for a group, its whole subtree.
		if (view.getTag(R.string.TEXT_TRANSLATE) != null)
			translate = (boolean)view.getTag(R.string.TEXT_TRANSLATE);

		if(view instanceof ViewGroup)
		{
			if (translate)
			{
				ViewGroup group = (ViewGroup)view;
				for(int i = 0, n = group.getChildCount(); i < n; i++)
					updateTransilations(group.getChildAt(i));
			}
		}
		else if(view instanceof TextView)
		{
			TextView textView = (TextView)view;

			if (!translate)
				return;

			// A stored key takes priority over the hint shown, so an original hint "Login" stays
			// the key after the view shows a translation.
			if (textView.getTag(R.string.HINT_TAG) != null)
			{
				String key = (String)textView.getTag(R.string.HINT_TAG);
				String str = translations.get(key);
				
				if(str != null)
					textView.setHint(str); // если перевод не null, то ставим его как подсказку
			}
			else if(textView.getHint() != null) // Hint - стандартный текст
			{
				String key = textView.getHint().toString();
				textView.setTag(R.string.HINT_TAG, key); // в этот тэг записываем исходный текст для последующих смен языка
				
				String str = translations.get(key);
				
				if(str != null)
					textView.setHint(str); // если перевод не null, то ставим его как подсказку
			}
			
			if (textView.getTag(R.string.TEXT_TAG) != null)
			{
				String key = (String)textView.getTag(R.string.TEXT_TAG);
				String str = translations.get(key);

				if (str != null)
					textView.setText(str); // если перевод не null, то ставим её как текст
			}
			else if (textView.getText() != null) // getText - стандартный текст
			{
				String key = textView.getText().toString();
				textView.setTag(R.string.TEXT_TAG, key); // в этот тэг записываем исходный текст для последующих смен языка

				String str = translations.get(key);

				if (str != null)
					textView.setText(str); // если перевод не null, то ставим её как текст
			}
		}
	}
}
