/*
 * Downloads a fixed text list of watch faces on a background thread, one comma-separated row per
 * line, and shows in a ListView only the faces whose app is installed on the device, sorted by
 * name once the download ends. The host calls loadWatchFaces or updatePremiumStatus, and each
 * starts a DownloadWatchFacesTask unless a load is already held. The task's onPreExecute swaps in
 * a fresh list and adapter, and onProgressUpdate fills that list row by row on the main thread.
 * isLoaded and downloadTask are shared state: they keep out a second fetch and let only the latest
 * task touch the list. At the end the task shows either the list or the empty message, hides the
 * loading panel and, unless the read failed, hands the list to the host activity.
 */
package com.peltera.watchface.rewards.fragments;

import android.content.Context;
import android.content.SharedPreferences;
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

import androidx.fragment.app.Fragment;

import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.adapters.UserWatchFaceAdapter;
import com.peltera.watchface.rewards.data.WatchFace;
import com.peltera.watchface.rewards.utils.Constants;
import com.peltera.watchface.rewards.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UserWatchfaceFragment extends Fragment {
    private final String TAG = "UserWatchfaceFragment";
    /**
     * Source of the rows; every line read from it becomes one candidate row.
     */
    private String watchFacesPath = "https://appmaker.example/WatchFaces.txt";
    private TextView noWatchFacesTextView;
    private LinearLayout mainLinearLayout;
    private RelativeLayout loadingPanel;
    /**
     * Blocks a second download while one is loaded or in flight. It is set in onPreExecute and
     * cleared on pause, on detach and by a failed download, so the next load fetches again.
     */
    private boolean isLoaded = false;
    private UserWatchFaceAdapter userWatchFaceAdapter;
    /**
     * The latest download. Rows and the end of an earlier one that is still running are dropped,
     * since the list they would go into is this one's.
     */
    private DownloadWatchFacesTask downloadTask;
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private ArrayList<WatchFace> watchFacesArrayList;
    private ListView listView;
    private View rootView;
    private OnUserWatchFaceInteraction listener;

    public UserWatchfaceFragment() {
        //Needs to be an empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_watchfaces, container, false);
        mainLinearLayout = rootView.findViewById(R.id.userWatchFacesMain_linearLayout);
        loadingPanel = rootView.findViewById(R.id.userWatchFaces_loadingPanel);
        noWatchFacesTextView = rootView.findViewById(R.id.noFaces_textView);
        listView = rootView.findViewById(R.id.userWatchFaces_listView);
        sharedPrefs = getContext().getSharedPreferences(Constants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        return rootView;
    }

    /**
     * onCreateView must have run first, since the task's onPreExecute sets the adapter on
     * listView.
     */
    public synchronized void loadWatchFaces() {
        Log.d(TAG, "loadWatchFaces: ");
        if (getContext() != null && !isLoaded) {
            // THREAD_POOL_EXECUTOR lets this download run beside other AsyncTasks instead of
            // waiting in the default serial queue.
            new DownloadWatchFacesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, watchFacesPath);
        }
    }

    /**
     * When a list is already loaded, this only redraws the existing rows through the adapter;
     * otherwise it starts the same download as loadWatchFaces.
     */
    public synchronized void updatePremiumStatus() {
        Log.d(TAG, "updatePremiumStatus: ");
        if (isLoaded) {
            if (userWatchFaceAdapter != null) {
                userWatchFaceAdapter.notifyDataSetChanged();
            }
        } else if (getContext() != null) {
            new DownloadWatchFacesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, watchFacesPath);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so that the first load after the fragment comes back fetches the list again.
        isLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the callback interface, or attaching the fragment
        // throws.
        if (context instanceof OnUserWatchFaceInteraction) {
            listener = (OnUserWatchFaceInteraction) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnUserWatchFaceInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        isLoaded = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class DownloadWatchFacesTask extends AsyncTask<String, String, Void> {
        private boolean failed = false;

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "onPreExecute: ");
            // Claiming downloadTask first means any earlier task still running drops its remaining
            // rows and its end step from here on.
            downloadTask = this;
            isLoaded = true;
            // A new list each run, so rows from an earlier download are not shown twice.
            watchFacesArrayList = new ArrayList<>();
            userWatchFaceAdapter = new UserWatchFaceAdapter(getContext(), watchFacesArrayList);
            listView.setAdapter(userWatchFaceAdapter);
        }

        @Override
        protected Void doInBackground(String... watchFacesPath) {
            // The response is read with the platform default charset. Each line, blank ones
            // included, is handed to onProgressUpdate on the main thread, and try-with-resources
            // closes the stream.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new URL(watchFacesPath[0]).openStream()))) {
                String line;
                while((line = br.readLine()) != null){
                    publishProgress(line);
                }
                return null;
            } catch (MalformedURLException mue) {
                mue.printStackTrace();
                Log.e(TAG, "Error: ", mue);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                Log.e(TAG, "Error: ", ioe);
                failed = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (downloadTask != this) {
                return;
            }
            try {
                String[] data = values[0].split(",");
                if (data != null) {
                    // Only list watch faces whose app is installed on the device
                    if (Utils.appInstalled(getContext(), data[2].replace("market://details?id=", ""))) {
                        // Boolean.valueOf gives true only for "true" in any case, and false for
                        // anything else. A row of exactly 3 fields passes the install check but is
                        // added by neither branch, and fields after the fifth are ignored.
                        if (data.length == 4) {
                            watchFacesArrayList.add(new WatchFace(data[0], data[1], data[2], Boolean.valueOf(data[3]), ""));
                            userWatchFaceAdapter.notifyDataSetChanged();
                        } else if (data.length >= 5) {
                            watchFacesArrayList.add(new WatchFace(data[0], data[1], data[2], Boolean.valueOf(data[3]), data[4]));
                            userWatchFaceAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                // A row with fewer than 3 fields fails at data[2] and lands here. Only that row is
                // skipped, and the download goes on.
                aioobe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (downloadTask != this) {
                return;
            }
            // Rows appear in download order until this single sort at the end.
            if (watchFacesArrayList.size() > 0) {
                Collections.sort(watchFacesArrayList, new Sorter());
                userWatchFaceAdapter.notifyDataSetChanged();
                noWatchFacesTextView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                loadingPanel.setVisibility(View.GONE);
                mainLinearLayout.setVisibility(View.VISIBLE);
            } else {
                noWatchFacesTextView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                loadingPanel.setVisibility(View.GONE);
                mainLinearLayout.setVisibility(View.VISIBLE);
            }
            // Set again here in case onPause cleared it while downloading. A failed download leaves
            // it cleared, so the next call fetches again, and reports no count.
            isLoaded = !failed;
            if (listener != null && !failed) {
                // The host receives the same list object that the adapter displays.
                listener.onUserWatchFaceDownloadComplete(watchFacesArrayList);
            }
        }
    }

    public class Sorter implements Comparator<WatchFace> {
        @Override
        public int compare(WatchFace o1, WatchFace o2) {
            // Case-sensitive String.compareTo, so "Zeta" sorts before "alpha".
            return o1.getName().compareTo(o2.getName());
        }
    }

    public interface OnUserWatchFaceInteraction {
        void onUserWatchFaceDownloadComplete(ArrayList<WatchFace> remoteUserWatchFaceArrayList);
    }
}
