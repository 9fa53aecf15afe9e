/*
 * Downloads a comma-separated news list from a fixed URL and passes the parsed entries to
 * NewsNotification. Constructing DownloadNewsTask starts the inner task at once. The task clears
 * the list, streams lines in the background and parses each one on the UI thread as it is
 * published. At the end it hands any non-empty list on with the constructor's notification flag.
 */
package com.peltera.watchface.rewards.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.peltera.watchface.rewards.data.NewsUpdate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DownloadNewsTask {
    private final String TAG = "DownloadNewsTask";
    private Context context;
    private String newsUpdatePath = "https://rewards-app.example/watchface/" +
                                    "news_updates_tab.txt";
    private boolean notification;
    private ArrayList<NewsUpdate> newsUpdateArrayList;

    public DownloadNewsTask(Context context, boolean notification){
        this.context = context;
        this.notification = notification;

        // Runs on the shared thread pool rather than the serial executor, so this download does
        // not wait behind other AsyncTasks.
        new downloadNewsUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newsUpdatePath);
    }

    private class downloadNewsUpdateTask extends AsyncTask<String, String, Void> {
        protected void onPreExecute() {
            newsUpdateArrayList = new ArrayList<>();
        }

        /**
         * A URL or read error is only logged and the method still returns, so onPostExecute runs
         * with whatever lines were parsed before the failure.
         */
        protected Void doInBackground(String... path) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new URL(path[0]).openStream()))) {

                String line;
                while ((line = br.readLine()) != null) {
                    Log.d(TAG, "Line: " + line);
                    // Each line is parsed in onProgressUpdate on the UI thread, so the list is
                    // never touched from this background thread.
                    publishProgress(line);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.e(TAG,"Error: ",e);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Error: ", e);
            }
           return null;
        }

        protected void onProgressUpdate(String... updateInfo) {
            try {
                if (updateInfo[0] != null) {
                    String[] info = updateInfo[0].split(",");
                    // Only lines with exactly seven fields are kept, and split drops trailing
                    // empties, so "1,a,b,c,d,e," gives six fields and is skipped. A non-numeric
                    // first field throws and drops just that line, and the last field is true only
                    // for "true" in any case.
                    if (info.length == 7) {
                        newsUpdateArrayList.add(new NewsUpdate(
                                                    Integer.parseInt(info[0]),
                                                    info[1], info[2],
                                                    info[3], info[4],
                                                    info[5], Boolean.parseBoolean(info[6])));
                    }
                }
            } catch (NumberFormatException e ) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onPostExecute(Void result) {
            if (newsUpdateArrayList.size() > 0 ) {
                Log.d(TAG , "newsUpdateArrayList Size: " + newsUpdateArrayList.size());
                new NewsNotification(context, newsUpdateArrayList, notification);
            } else {
                Log.d(TAG, "No New Info");
            }
        }
    }
}
