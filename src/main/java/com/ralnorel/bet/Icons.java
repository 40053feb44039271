/*
 * Loads the mapping from icon names to strings and the icon font, and caches typefaces downloaded
 * by URL. The constructor reads icons.json from assets. It then fetches a server copy that
 * replaces the mapping when the request succeeds, and downloads icomoon.ttf into the cache
 * directory for FontManager. getTypeface downloads each URL once: the first call starts the
 * download, and later calls either get the cached Typeface at once or wait as weak listeners until
 * onPostExecute notifies them.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Icons
{
	/**
	 * Per-URL state. No key means never requested or failed, a null value means a download is
	 * running, and a Typeface means ready.
	 */
	static Map<String, Typeface> downloading = new HashMap<>();
	/**
	 * Callers waiting for each URL, held weakly so that waiting does not keep them alive. Lists
	 * are kept after they are notified.
	 */
	static Map<String, List<WeakReference<Listener>>> listeners = new HashMap<>();
	
	interface Listener
	{
		void fontDownloaded(Typeface font);
	}
	
	public static void getTypeface(final String url, Listener listener, final Context context)
	{
		if(downloading.containsKey(url))
		{
			Typeface font = downloading.get(url);
			if(font != null)
				listener.fontDownloaded(font);
			else
			{
				if(!listeners.containsKey(url))
					listeners.put(url, new ArrayList<WeakReference<Listener>>());
				listeners.get(url).add(new WeakReference<>(listener));
			}
		}
		else
		{
			// Setting the URL to null before the task starts makes repeat calls join the listener
			// list instead of downloading again.
			downloading.put(url, null);
			if(!listeners.containsKey(url))
				listeners.put(url, new ArrayList<WeakReference<Listener>>());
			listeners.get(url).add(new WeakReference<>(listener));
			
			// The cache file is named from the URL's hashCode, e.g. a URL hashing to 12345 is
			// stored as 12345.ttf in the cache directory.
			new DownloadTaskMain(url.hashCode() + ".ttf", context.getCacheDir().getAbsolutePath())
			{
				@Override
				protected void onPostExecute(File file)
				{
					try
					{
						downloading.put(url, Typeface.createFromFile(file));
					}
					catch(Exception e)
					{
						// Removing the entry lets a later call retry. The loop below then hands
						// each listener null, because downloading.get finds no entry.
						downloading.remove(url);
						e.printStackTrace();
					}
					
					for(WeakReference<Listener> listener : listeners.get(url))
					{
						Listener current = listener.get();
						if(current != null)
							current.fontDownloaded(downloading.get(url));
					}
				}
			}.execute(url);
		}
	}
	
	public String loadFromAssets(String path, Context ctx)
	{
		try
		{
			AssetManager am = ctx.getAssets();
			InputStream stream = am.open(path);
			// Sizes the buffer with available(), reads it in one call and decodes it as UTF-8.
			// Returns null if the asset can't be opened or read.
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			return new String(buffer, "UTF-8");
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	JSONObject icons = new JSONObject();
	FontManager fontManager;
	Icons(Context context, FontManager fontManager, RalnoRelAPI api)
	{
		this.fontManager = fontManager;
		
		try
		{
			// A null string or malformed JSON is caught and leaves the empty object. If the
			// "icons" key is absent, icons becomes null until the server response replaces it.
			JSONTokener tokener = new JSONTokener(loadFromAssets("icons.json", context));
			JSONObject aThing = new JSONObject(tokener);
			icons = aThing.optJSONObject("icons");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Runs alongside the JSON request. When it finishes, the typeface is registered under
		// FontManager.Icomoon, and a null file leaves the font unset.
		new DownloadTaskMain("icomoon.ttf", context.getCacheDir().getAbsolutePath())
		{
			@Override
			protected void onPostExecute(File file)
			{
				if(file != null)
					try
					{
						fontManager.setTypeface(FontManager.Icomoon, Typeface.createFromFile(file));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
			}
		}.execute( Constants.getDataUrl() + "icomoon.ttf" );

		// A response without "icons" falls back to an empty object, and an error keeps the current
		// mapping.
		api.get(Constants.getDataUrl() + "icons.json", null, new RalnoRelAPI.ResponseJsonListener()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					icons = response.optJSONObject("icons");
					if(icons == null)
						icons = new JSONObject();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(Response error) { }
		});
	}
	
	/**
	 * Joins the directory and the file name with a slash to build the full path given to
	 * DownloadTask.
	 */
	static class DownloadTaskMain extends DownloadTask
	{
		DownloadTaskMain(String file, String directory)
		{
			super(directory + "/" + file);
		}
	}
	
	/**
	 * Returns the mapped string, or optString's empty default when the name is missing.
	 */
	String icon(String name)
	{
		return icons.optString(name);
	}
}
