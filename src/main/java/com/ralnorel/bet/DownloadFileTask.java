/*
 * Produces a File for the first URL in the background, then on the main thread decodes that file
 * into a Bitmap and passes it to a weakly held listener. A null File leads to a null Bitmap being
 * delivered.
 */
package com.ralnorel.bet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;

class DownloadFileTask extends AsyncTask<String, Void, File> {

	final static private String LOG_TAG = DownloadFileTask.class.getSimpleName();
	/**
	 * Holding the listener weakly keeps a pending task from keeping it alive; if it has been
	 * collected, the result is dropped.
	 */
	final WeakReference<Listener> listener;
	
	DownloadFileTask(Listener listener) {
		this.listener = new WeakReference<Listener>(listener);
	}

	
     protected File doInBackground(String... urls) {
		return loadImageFromNetwork(urls[0]);
     }

     @Override
     protected void onPostExecute(File result) {
    	 // Decoding happens on the main thread, and the Bitmap overload does the delivery.
    	 onPostExecute(result == null ? null : BitmapFactory.decodeFile(result.getPath()));
     }

     protected void onPostExecute(Bitmap result) {
    	 Listener l = DownloadFileTask.this.listener.get();
    	 
    	 if (l != null)
    		 l.onBitmapDownloaded(result);
     }

	private File loadImageFromNetwork(String urlString) {
		return null;
	}

	interface Listener {
		void onBitmapDownloaded(Bitmap bmp);
	}
}
