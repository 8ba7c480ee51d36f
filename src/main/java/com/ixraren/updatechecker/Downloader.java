package com.ixraren.updatechecker;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one page in the background and hands its text to the listener on the main thread.
 * A page that can't be had gives "URL_NOT_REACHABLE", which Data.checkUrl and the callers test for.
 */
public class Downloader extends AsyncTask<String, Void, String> {

    public interface DownloadCompleteListener {
        void onDownloadComplete(String result);
    }

    private DownloadCompleteListener listener;

    public Downloader(DownloadCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                // an error status makes getInputStream throw, so it counts as not reachable
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder page = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line).append("\n");
                }
                reader.close();
                return page.toString();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return "URL_NOT_REACHABLE";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onDownloadComplete(result);
    }
}
