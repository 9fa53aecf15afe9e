/*
 * Shows news entries downloaded from a remote text file with one comma-separated entry per line.
 * onCreateView builds the list view over an ArrayList that it shares with NewsAdapter, and starts
 * the download only when storage-write permission is already granted. Otherwise
 * onWritePermissionGranted is the call that starts it. The inner task reads lines on a background
 * thread and parses each one on the UI thread into the shared list. When it finishes, it swaps the
 * loading panel for either the list or a "no news" message and passes the list to
 * NewsNotification.
 */
package com.peltera.watchface.rewards.fragments;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.adapters.NewsAdapter;
import com.peltera.watchface.rewards.data.NewsUpdate;
import com.peltera.watchface.rewards.utils.Constants;
import com.peltera.watchface.rewards.utils.NewsNotification;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class NewsFragment extends Fragment {

    private final String TAG = "NewsFragment";

    private View rootView;
    private ListView listView;
    private TextView noNewsTextView;
    /**
     * The adapter holds this same list object, so adding entries and then calling
     * notifyDataSetChanged refreshes the view. Clearing the list in place keeps the adapter and
     * the task working on one list.
     */
    private ArrayList<NewsUpdate> newsUpdateArrayList;
    private NewsAdapter newsAdapter;
    private AlertDialog dialog;
    /**
     * Remote news file, passed to the task as its only parameter.
     */
    private String newsUpdatePath = "https://apps.example/watchface/news_updates.txt";
    private LinearLayout mainLinearLayout;
    private RelativeLayout loadingPanel;

    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;

    public NewsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_news_tab, container, false);
        // Must exist before the adapter is built so that the adapter receives this instance.
        newsUpdateArrayList = new ArrayList<>();
        mainLinearLayout = rootView.findViewById(R.id.newsMain_linearLayout);
        loadingPanel = rootView.findViewById(R.id.news_loadingPanel);

        newsAdapter = new NewsAdapter(getContext(), newsUpdateArrayList);

        listView = rootView.findViewById(R.id.news_listView);
        listView.setAdapter(newsAdapter);
        noNewsTextView = rootView.findViewById(R.id.news_noNews_textView);

        // Both preference fields are static, so each new instance of the fragment overwrites them
        // for all instances.
        sharedPrefs = getContext().getSharedPreferences(Constants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        // If permission is not yet granted, no download starts here and the view stays as inflated
        // until onWritePermissionGranted runs.
        if(ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED)
        {
            if(getContext() != null){
                // The thread-pool executor lets this task run alongside other AsyncTasks instead
                // of queuing behind them on the serial default executor.
                new DownloadNewsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newsUpdatePath);
            }
        }

        return rootView;
    }

    public void onWritePermissionGranted()
    {
        Log.d(TAG, "Permission granted.");
        // Skips the download when the fragment is no longer attached to a context.
        if(getContext() != null){
            new DownloadNewsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newsUpdatePath);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Takes the URL as its parameter, reports each raw line as progress, and returns no result.
     */
    private class DownloadNewsTask extends AsyncTask<String, String, Void> {

        @Override
        protected void onPreExecute() {

            if(newsUpdateArrayList != null){
                newsUpdateArrayList.clear();
            }else{
                newsUpdateArrayList = new ArrayList<>();
            }
        }

        @Override
        protected Void doInBackground(String... url) {
            // try-with-resources closes the stream on success and on failure. Only the first URL
            // is read.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new URL(url[0]).openStream()))) {
                String line = null;
                while((line = bufferedReader.readLine()) != null)
                {
                    // Hands each line, in order, to onProgressUpdate on the UI thread, so the
                    // shared list is changed only on that thread.
                    publishProgress(line);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " , e);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " , e);
            }
            // Errors are logged and swallowed, so onPostExecute still runs with whatever lines
            // arrived: a partial list, or an empty one.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String[] array = null;
            try {
                if(values[0]!=null)
                {
                    // Each line is a comma-separated entry; the eighth field is optional
                    array = values[0].split(",");
                    NewsUpdate newsUpdate = null;
                    // Exactly seven fields gives an empty eighth value. For example,
                    // "5,a,b,c,d,e,true" becomes id 5, five text fields, true, and "". Because
                    // split drops trailing empty strings, "5,a,b,c,d,e,true," also yields seven
                    // fields. Lines with fewer than seven fields, such as a blank line that splits
                    // to one element, are skipped.
                    if(array.length == 7){
                            newsUpdate
                                    = new NewsUpdate(
                                    Integer.parseInt(array[0]),
                                    array[1],
                                    array[2],
                                    array[3],
                                    array[4],
                                    array[5],
                                    Boolean.parseBoolean(array[6]),
                                    "");
                            newsUpdateArrayList.add(newsUpdate);
                            // Notifying after each line lets entries appear while the download is
                            // still running.
                            newsAdapter.notifyDataSetChanged();
                    } else if(array.length >= 8 ){

                            // Fields after the eighth are ignored. Boolean.parseBoolean yields
                            // true only for "true" in any letter case.
                            newsUpdate
                                    = new NewsUpdate(
                                    Integer.parseInt(array[0]),
                                    array[1],
                                    array[2],
                                    array[3],
                                    array[4],
                                    array[5],
                                    Boolean.parseBoolean(array[6]),
                                    array[7]);
                            newsUpdateArrayList.add(newsUpdate);
                            newsAdapter.notifyDataSetChanged();
                    }

                }
            } catch (NumberFormatException e){
                // A non-numeric first field fails before the add, so that line is dropped and
                // later lines still parse.
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A non-empty list replaces the loading panel with the list.
            if(newsUpdateArrayList.size() > 0) {
                newsAdapter.notifyDataSetChanged();
                noNewsTextView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                loadingPanel.setVisibility(View.GONE);
                mainLinearLayout.setVisibility(View.VISIBLE);

                // NewsNotification receives the list in both branches, including when it is empty.
                new NewsNotification(getContext(), newsUpdateArrayList, false);

            } else {
                if(noNewsTextView != null){
                    noNewsTextView.setVisibility(View.VISIBLE);
                    if(newsUpdateArrayList.size() < 1){
                        // Needed because the task can finish after the fragment has been detached.
                        if(getContext() != null){
                            noNewsTextView.setText(getContext().getString(R.string.no_news));
                        }
                    }
                }

                listView.setVisibility(View.GONE);
                loadingPanel.setVisibility(View.GONE);
                mainLinearLayout.setVisibility(View.VISIBLE);
                new NewsNotification(getContext(), newsUpdateArrayList, false);
            }
        }

    }
}
