/*
 * Downloads a remote text file with one comma-separated line per app and applies the lines whose
 * first field equals appName. The constructor opens the shared preferences, keeps the app name and
 * listener, and starts the download task. Lines are split on the UI thread into
 * showRatingsArrayList. When the task ends, fields 3, 4, 5 and 7 of matching lines are stored as
 * booleans and field 4 is reported to the listener. This also happens after a failed download,
 * with whatever lines were read.
 */
package com.peltera.watchface.rewards.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class RatingSwitch {
    private final String TAG = "RatingSwitch";

    private final String SHARED_PREF_NAME = "LEDPulse_Prefs";
    /**
     * Static and reassigned by each constructor, so every running task writes through the editor
     * of the most recently constructed instance.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;

    private ArrayList<String[]> showRatingsArrayList;
    private ShowFeedbackListener showFeedbackListener;
    private String ratingSwitchPath = "https://app-host.example/watchface/rating_switch.txt";
    private String appName;

    public interface ShowFeedbackListener {
        void gotShowRating(boolean showRating);
    }

    public RatingSwitch(Context context, String appName, ShowFeedbackListener showFeedbackListener){
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        this.appName = appName;
        this.showFeedbackListener = showFeedbackListener;

        new downloadShowRatingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ratingSwitchPath);
    }

    private class downloadShowRatingTask extends AsyncTask<String, String, Void> {  //Downloads the per-app display switches

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the list exists before
            // any progress update adds to it.
            showRatingsArrayList = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(String... paths) {
            // Only MalformedURLException and IOException are caught; either one ends reading
            // early, and the lines already published are still applied.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(paths[0]).openStream()))) {
                String showRating;

                while ((showRating = reader.readLine()) != null) {
                    publishProgress(showRating);
                }

            } catch (MalformedURLException me) {
                me.printStackTrace();
                Log.e(TAG, "Error: ", me);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                Log.e(TAG, "Error: ", ioe);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // For example "myapp,a,b,true,false,true" gives six fields, indexes 0 to 5.
            String[] singleAppData = progress[0].split(",");
            showRatingsArrayList.add(singleAppData);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Stays false when no line matches or a matching line has fewer than five fields.
            boolean showRatingFinal = false;
            for(int i=0; i<showRatingsArrayList.size(); i++){
                // Each matching line is applied in order, so a later duplicate line overrides
                // earlier values.
                if(showRatingsArrayList.get(i)[0].equals(appName)){

                    if(showRatingsArrayList.get(i).length > 3){
                        // Boolean.parseBoolean returns true only for "true" in any case, so "
                        // true" with a space or "1" stores false.
                        prefEditor.putBoolean("displayRewardsVideo", Boolean.parseBoolean(showRatingsArrayList.get(i)[3])).commit();
                    }
                    if(showRatingsArrayList.get(i).length > 4){
                        prefEditor.putBoolean("displayMainAd", Boolean.parseBoolean(showRatingsArrayList.get(i)[4])).commit();
                        // Field 4 is both saved as displayMainAd and used as the result passed to
                        // the listener.
                        showRatingFinal = Boolean.parseBoolean(showRatingsArrayList.get(i)[4]);
                    }
                    if(showRatingsArrayList.get(i).length > 5){
                        prefEditor.putBoolean("displayOtherAds", Boolean.parseBoolean(showRatingsArrayList.get(i)[5])).commit();
                    }
                    if(showRatingsArrayList.get(i).length > 7){
                        prefEditor.putBoolean("displayInterstitialAd", Boolean.parseBoolean(showRatingsArrayList.get(i)[7])).commit();
                    }
                }

            }
            Log.d(TAG, "ShowRatingFinal: " + showRatingFinal);
            showFeedbackListener.gotShowRating(showRatingFinal);
        }
    }

}
