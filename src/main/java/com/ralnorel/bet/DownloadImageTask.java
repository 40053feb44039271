/*
 * Fetches an image from a URL off the main thread, shrinks it toward a target size, caches it by
 * URL in a static cache shared by all tasks, and hands it to a weakly held listener.
 * loadImageFromNetwork checks the cache first. It then tries a two-pass decode in getUsingReset,
 * which reads the bounds and rewinds. If that pass yields nothing, it opens a fresh connection and
 * decodes in one pass with getUsingSimple.
 */
package com.ralnorel.bet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	final static private String LOG_TAG = DownloadImageTask.class.getSimpleName();
	final public static BitmapCache s_BitmapCache = new BitmapCacheSoftRef();

    final WeakReference<Listener> listener;
    /**
     * This is the target size; a zero or negative value turns off scaling in getUsingSimple.
     */
    final int width, height;;
	
	DownloadImageTask(Listener listener, int width, int height) {
		this.listener = new WeakReference<Listener>(listener);
	    this.width = width;
	    this.height = height;
	}

     protected Bitmap doInBackground(String... urls) {
		return loadImageFromNetwork(urls[0]);
     }

     protected void onPostExecute(Bitmap result) {
    	 Listener l = DownloadImageTask.this.listener.get();
    	 
    	 if (l != null)
    		 l.onBitmapDownloaded(result);
     }

	private Bitmap loadImageFromNetwork(String urlString) {
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		try {
			Bitmap myBitmap = s_BitmapCache.get(urlString);
			
			if (myBitmap != null)
				return myBitmap;
			
			Log.e("src",urlString);
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setUseCaches(true);
			urlConnection.setDoInput(true);
			urlConnection.connect();
			in = urlConnection.getInputStream();
			// The 1 KB buffer pairs with mark(1024) in getUsingReset; if the bounds pass reads
			// past that limit, reset fails and getUsingReset returns null, which triggers the
			// refetch.
			BufferedInputStream bis = new BufferedInputStream(in, 1024 * 1);

			if (bis.markSupported()) {
				myBitmap = getUsingReset(bis);
				if (myBitmap == null) {
					// Bounds pass could not be rewound; fetch again and decode directly
					try {
						bis.close();
						urlConnection.disconnect();
	
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setUseCaches(true);
						urlConnection.setDoInput(true);
						urlConnection.connect();
						in = urlConnection.getInputStream();
						bis = new BufferedInputStream(in, 1024 * 1);
					
						myBitmap = getUsingSimple(bis);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			else
				myBitmap = getUsingSimple(bis);

			// Only non-null results are cached, so a failed URL is retried on the next request.
			if (myBitmap != null)
				s_BitmapCache.put(urlString, myBitmap);
			return myBitmap;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
		finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The streams and connection from the first attempt were closed in the retry block, so
			// this closes whichever pair is current.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

    Bitmap getUsingSimple(InputStream bis) {
		Bitmap myBitmap = BitmapFactory.decodeStream(bis);
		
    	// Scaling happens only when both sides exceed the target, and the aspect ratio comes from
    	// the width: an 800x600 image with width 400 becomes 400x300.
    	if (width > 0 && height > 0 && width < myBitmap.getWidth() && height < myBitmap.getHeight()) {
    		float aspect = (float)myBitmap.getHeight() / (float)myBitmap.getWidth();
    		Bitmap scaled = Bitmap.createScaledBitmap(myBitmap, width, (int)(width * aspect), false);
    		
    		// The original is recycled once the scaled copy replaces it.
    		myBitmap.recycle();
    		myBitmap = scaled;
			}
		return myBitmap;
    }
    
	Bitmap getUsingReset(final InputStream bis) {
		Bitmap myBitmap = null;
		try {
			bis.mark(1024);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(bis, null, options);
			bis.reset();

			// The image is subsampled only when both dimensions differ from the target by more
			// than 256 px, e.g. 1000x800 against 200x200; otherwise it decodes at full size.
			if (Math.abs(width - options.outWidth) > 256 && Math.abs(height - options.outHeight) > 256)
				options.inSampleSize = Utils.calculateInSampleSize(options, width, height);
			else
				options.inSampleSize = 1;
			// The second pass decodes the pixels from the rewound stream with the chosen sample
			// size.
			options.inJustDecodeBounds = false;
			myBitmap = BitmapFactory.decodeStream(bis, null, options);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myBitmap;
	}

	interface Listener {
		void onBitmapDownloaded(Bitmap bmp);
	}
}
