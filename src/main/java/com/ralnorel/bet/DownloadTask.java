/*
 * Streams the body of a GET request for the first URL into the file path given at construction,
 * replacing any previous contents. It returns that File, or null when any step throws.
 */
package com.ralnorel.bet;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadTask extends AsyncTask<String, Void, File> {
	
	final String LOG_TAG = "DownloadTask";
	private String fileName;

	DownloadTask(final String fileName) {
		this.fileName = fileName;
	}
	
    protected File doInBackground(String... sUrl) {
        try {
            URL url = new URL(sUrl[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();
            
            File file = new File(fileName);
       		// createNewFile does nothing if the file exists; opening the stream with append false
       		// truncates it either way.
       		file.createNewFile();
            
			FileOutputStream f = null;
			InputStream in = null;
			try {
				f = new FileOutputStream(file, false);
	        
                in = connection.getInputStream();

                byte[] buffer = new byte[1024];
                int len1 = 0;
                // Copies in 1 KB chunks until read returns -1 at the end of the body.
                while ((len1 = in.read(buffer)) != -1)
                	f.write(buffer, 0, len1);
            } finally {
                // The nested finally blocks close the output, then the input, then disconnect, and
                // each step runs even if an earlier close throws.
                try {
                    if (f != null) f.close();
                } finally {
                    try {
                        if (in != null) in.close();
                    } finally {
                        connection.disconnect();
                    }
                }
            }
            return file;
        } catch (Exception e) {
        	e.printStackTrace();
        	return null;
        }
    }
}
