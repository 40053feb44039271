/*
 * Stores UI strings per language as maps from key to text. A key is resolved against the selected
 * language first, then a fallback language. setCurrent selects the language and creates its map if
 * needed. load fills many languages from a JSON object keyed by language code, and update merges
 * the strings of one language. When no map has the text, the lookups return the supplied default
 * or the key itself.
 */
package com.ralnorel.bet;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Translations {

    final String LOG_TAG = Translations.class.getSimpleName();

    /**
     * Maps each language code to that language's key-to-text map. Maps are created on demand by
     * getCreateMap and getLanguage.
     */
    final HashMap<String, HashMap<String, String>> translations = new HashMap<>();

    HashMap<String, String> empty = new HashMap<>();

    /**
     * The map of currentLanguage; it is null until setCurrent is first called.
     */
    HashMap<String, String> current;

    String fallback = "en";

    public String currentLanguage = "";


    /**
     * With a current language, checks it and then the fallback; without one, checks the fallback
     * and then "en". It reads maps through translations.get, so each language looked up must
     * already have a map.
     */
    public String get(String name, String def) {
        if (current == null) {
            HashMap<String, String> en = translations.get(fallback);
            String out = en.get(name);
            if (out != null)
                return out;
            else {
                en = translations.get("en");
                out = en.get(name);
                if (out != null)
                    return out;
            }
            return def;
        } else {
            String out = current.get(name);
            if (out != null)
                return out;
            else {
                HashMap<String, String> en = translations.get(fallback);
                out = en.get(name);
                if (out != null)
                    return out;
            }
            return def;
        }
    }

    HashMap<String, String> getCreateMap(String language) {
        if (translations.get(language) != null) {
            return translations.get(language);
        } else {
            translations.put(language, new HashMap<String, String>());
            return translations.get(language);
        }
    }

    /**
     * Uses the same order as get(name, def), but creates missing maps and returns the key itself
     * when nothing matches. E.g. get("login") with no strings loaded returns "login".
     */
    public String get(String name) {
        if (current == null) {
            String out = getCreateMap(fallback).get(name);
            if (out != null)
                return out;
            else {
                out = getCreateMap("en").get(name);
                if (out != null)
                    return out;
            }
            return name;
        } else {
            String out = current.get(name);
            if (out != null)
                return out;
            else {
                out = getCreateMap(fallback).get(name);
                if (out != null)
                    return out;
            }
            return name;
        }
    }

    /**
     * Copies only the language selection to the other instance; its string maps are not touched.
     */
    public void setTo(Translations translations) {
        translations.setCurrent(currentLanguage, fallback);
    }

    public void setCurrent(String language) {
        setCurrent(language, "en");
    }

    /**
     * After this call current is never null, since getCreateMap creates an empty map for an
     * unknown language.
     */
    public void setCurrent(String language, String fallbackLanguage) {
        fallback = fallbackLanguage;
        currentLanguage = language;
        current = getCreateMap(language);
    }

    /**
     * Adds or overwrites keys in that language's map; keys absent from the JSON keep their old
     * text.
     */
    void update(String language, JSONObject translations) throws Exception {
        HashMap<String, String> out = getCreateMap(language);

        Iterator<String> iterator = translations.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            out.put(key, translations.getString(key));
        }
    }

    /**
     * Merges into the current language only. The call is ignored before setCurrent or with null
     * input.
     */
    void update(JSONObject translations) throws Exception {
        if (current == null || translations == null)
            return;
        Iterator<String> iterator = translations.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            current.put(key, translations.getString(key));
        }
    }

    HashMap<String, String> getLanguage(String name) {
        HashMap<String, String> r = translations.get(name);
        if (r == null) {
            r = new HashMap<>();
            translations.put(name, r);
        }
        return r;
    }

    /**
     * Top-level keys are language codes, and each value is an object of key to text. An exception
     * stops the merge at that point, keeping what was already copied.
     */
    void load(JSONObject json) {
        try {
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject items = json.getJSONObject(key);
                HashMap<String, String> hashMap = getLanguage(key);
                Iterator<String> iterator1 = items.keys();
                while (iterator1.hasNext()) {
                    String key2 = iterator1.next();
                    hashMap.put(key2, items.getString(key2));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void load(String json) {
        try {
            JSONTokener jsonTokener = new JSONTokener(json);
            load(new JSONObject(jsonTokener));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
