/*
 * Shows a grid of other watch faces read from a remote comma-separated text file, leaving out any
 * whose package is already installed on the device. onCreateView wires the grid to an ArrayList
 * shared with WatchFaceAdapter, and starts the download only if storage-write permission is
 * already granted. onWritePermissionGranted is the other way to start it. The inner task streams
 * lines in the background, filters and parses each on the UI thread, and finally shows either the
 * grid or a no-connection message in place of the loading panel.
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.adapters.WatchFaceAdapter;
import com.peltera.watchface.rewards.data.WatchFace;
import com.peltera.watchface.rewards.utils.Constants;
import com.peltera.watchface.rewards.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class OtherWatchFacesFragment extends Fragment {

    private final String TAG = "OtherWatchFacesFragment";
    private View rootView;
    /**
     * Same list object that the adapter displays, so it is filled in place and then followed by
     * notifyDataSetChanged.
     */
    private ArrayList<WatchFace> watchFacesArrayList;
    private WatchFaceAdapter watchFaceAdapter;
    private TextView noConnectionTextView;
    /**
     * Holds the GridView that shows the entries.
     */
    private GridView listView;
    private AlertDialog dialog;
    /**
     * Remote list of watch faces, passed to the task as its only parameter.
     */
    private String watchFacesPath = "https://apps.example/WatchFaces.txt";
    private LinearLayout mainLinearLayout;
    private RelativeLayout loadingPanel;

    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;

    public OtherWatchFacesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_other_watch_faces, container, false);

        mainLinearLayout = rootView.findViewById(R.id.moreWatchfacesMain_linearLayout);
        loadingPanel = rootView.findViewById(R.id.moreWatchFaces_loadingPanel);
        noConnectionTextView = rootView.findViewById(R.id.noConnection_textView);

        watchFacesArrayList = new ArrayList<>();
        watchFaceAdapter = new WatchFaceAdapter(getContext(), watchFacesArrayList);

        listView = rootView.findViewById(R.id.watchFaces_listView);
        listView.setAdapter(watchFaceAdapter);

        sharedPrefs = getContext().getSharedPreferences(Constants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        // Without the permission no download starts here. The view keeps its inflated state until
        // onWritePermissionGranted runs.
        if(ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED)
        {
            if(getContext() != null){
                // Runs on the thread-pool executor rather than the serial default one.
                new DownloadWatchFacesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, watchFacesPath);
            }
        }

        return rootView;
    }

    public void onWritePermissionGranted()
    {
        Log.d(TAG, "Permission granted.");
        // Skips the download when the fragment is detached.
        if(getContext() != null){
            new DownloadWatchFacesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, watchFacesPath);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    private class DownloadWatchFacesTask extends AsyncTask<String, String, Void> {

        @Override
        protected void onPreExecute() {

            // Clearing in place keeps the adapter bound to the same list, and a second run starts
            // from an empty grid.
            if(watchFacesArrayList != null){
                watchFacesArrayList.clear();
            }else{
                watchFacesArrayList = new ArrayList<>();
                watchFaceAdapter = new WatchFaceAdapter(getContext(), watchFacesArrayList);
            }
        }

        @Override
        protected Void doInBackground(String... url) {
            // The reader is closed whether reading finishes or fails.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new URL(url[0]).openStream()))) {
                String line = null;
                while((line = bufferedReader.readLine()) != null)
                {
                    // Each line goes to onProgressUpdate on the UI thread, in file order.
                    publishProgress(line);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " , e);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " , e);
            }
            // Failures are only logged, so onPostExecute shows whatever entries were parsed,
            // possibly none.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String[] array = null;
            try {
                array = values[0].split(",");

                if(array != null && array.length > 0){

                    // Skip watch faces whose package is already installed
                    boolean appInstalled = Utils.appInstalled(getContext(), array[2].replace("market://details?id=", ""));
                    if(!appInstalled){

                        // Four fields gives an empty fifth value, and five or more uses the fifth
                        // field, ignoring any beyond it. A line with exactly three fields matches
                        // neither branch and is dropped. Boolean.valueOf is true only for "true"
                        // in any letter case.
                        if(array.length == 4 ){
                            watchFacesArrayList.add(new WatchFace(
                                    array[0],
                                    array[1],
                                    array[2],
                                    Boolean.valueOf(array[3]),
                                    ""));
                            watchFaceAdapter.notifyDataSetChanged();
                        } else if(array.length >= 5 ){

                            watchFacesArrayList.add(new WatchFace(
                                    array[0],
                                    array[1],
                                    array[2],
                                    Boolean.valueOf(array[3]),
                                    array[4]));
                            watchFaceAdapter.notifyDataSetChanged();

                        }

                    }

                }

            } catch (IndexOutOfBoundsException e){
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The empty branch covers a failed download, an empty file, and a file whose watch
            // faces are all installed, and all three show the same no-connection text.
            if(watchFacesArrayList.size() > 0) {
                Log.d(TAG, "watchFacesArrayList Size: " + watchFacesArrayList.size());
                watchFaceAdapter.notifyDataSetChanged();
                noConnectionTextView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                loadingPanel.setVisibility(View.GONE);
                mainLinearLayout.setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG, "No New Info");
                noConnectionTextView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                loadingPanel.setVisibility(View.GONE);
                mainLinearLayout.setVisibility(View.VISIBLE);
            }
        }

    }

}
