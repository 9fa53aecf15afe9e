/*
 * Copies catalogue data from CSV files on external storage into Firestore. Each public load method
 * starts one AsyncTask on the shared thread-pool executor. That task's doInBackground parses a
 * file into model objects, then issues one document set() per object. The tasks share only the
 * Context and the file paths, which are fixed when the loader is built, so they can run at the
 * same time. Firestore writes finish later on their own, so each onPostExecute runs once the
 * writes are issued, not once they complete.
 */
package com.peltera.watchface.rewards.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;

import com.peltera.watchface.rewards.data.CollectionDeal;
import com.peltera.watchface.rewards.data.CollectionFeature;
import com.peltera.watchface.rewards.data.CollectionPromoCode;
import com.peltera.watchface.rewards.data.CollectionWatchface;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataLoader {

    private final String TAG = "DataLoader";

    /**
     * Paths are resolved from the external storage root when the loader is constructed; the
     * promo-code task reads every file in the PromoCodes folder.
     */
    private File watchFaceDatafilePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "PelteRa/Rewards/WatchFaces.csv");
    private File watchFaceDataFolderPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "PelteRa/Rewards/");
    private File watchFaceDataPromoFolderPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "PelteRa/Rewards/PromoCodes/");
    private File featuresDatafilePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "PelteRa/Rewards/Features.csv");
    private File dealsDatafilePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "PelteRa/Rewards/Deals.csv");


    /**
     * Used only to show Toasts, from onPostExecute and from Firestore completion listeners, so it
     * stays referenced until those have run.
     */
    private Context context;


    public DataLoader(Context context) {
        this.context = context;

    }

    /**
     * Returns at once while parsing and upload run on a pool thread. Calling it again uploads the
     * file again, and because documents are keyed by name, each set() overwrites the document with
     * the same data.
     */
    public void loadWatchFaceData() {
        new LoadWatchFaceDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the watch-face CSV as well as the promo-code files, because each promo document copies
     * its watch face's package, name, screenshot and gif.
     */
    public void loadPromoCodes() {
        new LoadPromoCodesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Parses the multi-line feature records and writes one document per feature, with a Toast per
     * write result.
     */
    public void loadFeatures() {
        new LoadFeaturesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Parses one deal per CSV row and writes one document per deal SKU, with a Toast per write
     * result.
     */
    public void loadDeals() {
        new LoadDealsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the watch-face CSV and writes one document per row to the watch-face collection, keyed
     * by the name column.
     */
    private class LoadWatchFaceDataAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            Log.d(TAG, " LoadWatchFaceDataAsyncTask doInBackground: ");

            // When the file is missing all work is skipped, yet onPostExecute still shows its
            // completion Toast.
            if (watchFaceDatafilePath.exists()) {

                final ArrayList<CollectionWatchface> collectionWatchfaceArrayList = new ArrayList<>();

                // try-with-resources closes the reader and the file even when a row throws.
                try (CSVReader reader = new CSVReader(new FileReader(watchFaceDatafilePath))) {

                    String[] nextLine;

                    while ((nextLine = reader.readNext()) != null) {
                        // nextLine[] is an array of values from the line
                        if (nextLine.length >= 5) {

                            collectionWatchfaceArrayList.add(new CollectionWatchface(
                                    nextLine[2].replace("market://details?id=", ""),
                                    nextLine[0],
                                    nextLine[1],
                                    nextLine[4]));
                        }
                    }

                } catch (IOException e) {

                    // Any exception stops parsing, but rows already added stay in the list and are
                    // still uploaded below.
                    e.printStackTrace();
                    Log.d(TAG, "error reading the file");

                } catch (Exception e) {

                    e.printStackTrace();
                    Log.d(TAG, "Error");

                }

                Log.d(TAG, "completed loading collectionWatchfaceArray Size: " + collectionWatchfaceArrayList.size());


                // Rows with equal names map to the same document path, so the write that lands
                // last decides what is stored.
                for (CollectionWatchface collectionWatchface : collectionWatchfaceArrayList) {

                    Map<String, Object> watchFaceData = new HashMap<>();

                    watchFaceData.put(Constants.FIELD_WATCHFACE_PACKAGE, collectionWatchface.getWatchfacePackage());
                    watchFaceData.put(Constants.FIELD_WATCHFACE_NAME, collectionWatchface.getWatchfaceName());
                    watchFaceData.put(Constants.FIELD_WATCHFACE_SCREENSHOT, collectionWatchface.getWatchfaceScreenshot());
                    watchFaceData.put(Constants.FIELD_WATCHFACE_GIF, collectionWatchface.getWatchfaceGif());


                    // set() replaces any existing document at that path with exactly these four
                    // fields. The listener captures the loop variable, which is effectively final
                    // in each pass.
                    FirebaseFirestore.getInstance()
                            .document(Constants.COLLECTION_WATCHFACE + "/" + collectionWatchface.getWatchfaceName())
                            .set(watchFaceData)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    // Completion is only logged; a failed write does not stop the
                                    // other writes or change the final Toast.
                                    if (task.isSuccessful()) {

                                        Log.d(TAG, "onComplete: Added Document: " + collectionWatchface.getWatchfaceName());

                                    } else {

                                        Log.d(TAG, "onComplete: Document Failed: " + task.getException());

                                    }
                                }
                            });
                }


            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            Log.d(TAG, "onPostExecute: Completed Loading WatchFace Data");

            // Runs on the main thread after doInBackground returns, which can be before the writes
            // above have finished.
            Toast.makeText(context, "Completed Loading WatchFaces", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds one promo-code document per file in the PromoCodes folder, filling in watch-face
     * details looked up by package from the watch-face CSV.
     */
    private class LoadPromoCodesAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            Log.d(TAG, " LoadPromoCodesAsyncTask doInBackground: ");

            // Gated on the watch-face CSV rather than the promo folder, because the lookup map is
            // built from that file.
            if (watchFaceDatafilePath.exists()) {

                Map<String, CollectionWatchface> collectionWatchfaceMap = new HashMap<>();

                try (CSVReader reader = new CSVReader(new FileReader(watchFaceDatafilePath))) {

                    String[] nextLine;

                    while ((nextLine = reader.readNext()) != null) {
                        // nextLine[] is an array of values from the line
                        if (nextLine.length >= 5) {

                            // Keyed by the stripped package id; a later row with the same package
                            // replaces the earlier entry.
                            collectionWatchfaceMap.put(nextLine[2].replace("market://details?id=", ""), new CollectionWatchface(
                                    nextLine[2].replace("market://details?id=", ""),
                                    nextLine[0],
                                    nextLine[1],
                                    nextLine[4]));
                        }
                    }

                } catch (IOException e) {

                    e.printStackTrace();
                    Log.d(TAG, "error reading the file");

                } catch (Exception e) {

                    e.printStackTrace();
                    Log.d(TAG, "Error");

                }

                Log.d(TAG, "completed loading hashMap Size: " + collectionWatchfaceMap.size());

                File[] promoCodesFiles = watchFaceDataPromoFolderPath.listFiles();
                // listFiles() returns null when the folder is missing or is not a directory; an
                // empty array turns that into zero loop passes.
                if (promoCodesFiles == null) {
                    promoCodesFiles = new File[0];
                }
                final ArrayList<CollectionPromoCode> collectionPromoCodeArrayList = new ArrayList<>();

                // read each promo code file
                for (File promoCodesFile : promoCodesFiles) {

                    // Each file has its own try, so a file that fails is logged and skipped while
                    // the rest still load.
                    try (CSVReader reader = new CSVReader(new FileReader(promoCodesFile))) {

                        String[] nextLine;

                        ArrayList<String> promoCodesArray = new ArrayList<>();

                        // Only column 0 of each row is kept, and every row is counted, so a header
                        // row would become a code.
                        while ((nextLine = reader.readNext()) != null) {
                            // nextLine[] is an array of values from the line
                            promoCodesArray.add(nextLine[0]);
                        }

                        // get filename
                        // the csv must be called PREFIX_PACKAGENAME_EXPIRY.csv

                        String fileName = promoCodesFile.getName();
                        // A name such as P_a.b_X.csv splits into P, a.b and X.csv, giving lookup
                        // key a.b and expiry X. A package id with an underscore splits into extra
                        // parts and shifts them. A name with fewer than three parts throws
                        // ArrayIndexOutOfBoundsException before the document is built, and the
                        // file is skipped.
                        String[] fileNameSplit = fileName.split("_");

                        Log.d(TAG, "fileName: " + promoCodesFile.getName());
                        Log.d(TAG, "doInBackground: fileName[1]: " + fileNameSplit[1]);

                        // A package missing from the map gives null here; the getter call below
                        // then throws, and the catch skips the file.
                        CollectionWatchface collectionWatchface = collectionWatchfaceMap.get(fileNameSplit[1]);
                        // Credits are fixed at 1 and quantity is the number of codes read; a file
                        // of 25 rows gives quantity 25.
                        collectionPromoCodeArrayList.add(new CollectionPromoCode(
                                promoCodesArray,
                                collectionWatchface.getWatchfacePackage(),
                                collectionWatchface.getWatchfaceName(),
                                collectionWatchface.getWatchfaceScreenshot(),
                                collectionWatchface.getWatchfaceGif(),
                                fileNameSplit[2].replace(".csv", ""),
                                1,
                                promoCodesArray.size()));

                    } catch (IOException e) {

                        e.printStackTrace();
                        Log.d(TAG, "error reading the file");

                    } catch (Exception e) {

                        e.printStackTrace();
                        Log.d(TAG, "Error");

                    }


                }

                Log.d(TAG, "completed loading collectionPromoCodeArrayList Size: " + collectionPromoCodeArrayList.size());

                for (CollectionPromoCode collectionPromoCode : collectionPromoCodeArrayList) {

                    Map<String, Object> promoCodeData = new HashMap<>();

                    promoCodeData.put(Constants.FIELD_PROMO_CODE_ARRAY, collectionPromoCode.getPromoCodesArray());
                    promoCodeData.put(Constants.FIELD_WATCHFACE_PACKAGE, collectionPromoCode.getWatchfacePackage());
                    promoCodeData.put(Constants.FIELD_WATCHFACE_NAME, collectionPromoCode.getWatchfaceName());
                    promoCodeData.put(Constants.FIELD_WATCHFACE_SCREENSHOT, collectionPromoCode.getWatchfaceScreenshot());
                    promoCodeData.put(Constants.FIELD_WATCHFACE_GIF, collectionPromoCode.getWatchfaceGif());

                    promoCodeData.put(Constants.FIELD_PROMO_EXPIRY, collectionPromoCode.getPromoCodeExpiry());
                    promoCodeData.put(Constants.FIELD_PROMO_CREDITS, collectionPromoCode.getPromoCodeCredits());
                    promoCodeData.put(Constants.FIELD_PROMO_QUANTITY, collectionPromoCode.getPromoCodeQuantity());

                    // Keyed by watch-face name, so two promo files for one watch face write the
                    // same document, and the later-landing write replaces the other's codes.
                    FirebaseFirestore.getInstance()
                            .document(Constants.COLLECTION_PROMO_CODE + "/" + collectionPromoCode.getWatchfaceName())
                            .set(promoCodeData)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()) {

                                        Log.d(TAG, "onComplete: Added Document: " + collectionPromoCode.getWatchfaceName());

                                    } else {

                                        Log.d(TAG, "onComplete: Document Failed: " + task.getException());

                                    }
                                }
                            });
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            Log.d(TAG, "onPostExecute: Completed Loading PromoCodes");
            // Shown even when the CSV was absent or no document was written.
            Toast.makeText(context, "Completed Loading PromoCodes", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Reads fixed-size multi-line records from the features CSV and writes one document per
     * feature, keyed by feature name.
     */
    private class LoadFeaturesAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            Log.d(TAG, " LoadFeaturesAsyncTask doInBackground: ");
            if (featuresDatafilePath.exists()) {

                final ArrayList<CollectionFeature> collectionFeatures = new ArrayList<>();

                try (CSVReader reader = new CSVReader(new FileReader(featuresDatafilePath))) {

                    // Seeded with a non-null array so the loop body runs at least once.
                    String[] nextLine = new String[1];

                    // each feature spans nine lines followed by one separator line
                    while (nextLine != null) {

                        // Each record is nine lines, in order: name, title, description, banner, a
                        // packages row, sale flag, expiry, a deals row and id. Single values come
                        // from column 0; the read after the constructor consumes the separator
                        // line.
                        nextLine = reader.readNext();
                        // At end of file readNext() returns null and this index throws
                        // NullPointerException; the catch below ends parsing that way and keeps
                        // the finished records. A partly written last record is dropped the same
                        // way.
                        String featureName = nextLine[0];
                        nextLine = reader.readNext();
                        String featureTitle = nextLine[0];
                        nextLine = reader.readNext();
                        String featureDescription = nextLine[0];
                        nextLine = reader.readNext();
                        String featureBanner = nextLine[0];
                        // Packages and deals keep every column of their rows; a row of three
                        // package ids gives a three-element array.
                        String[] featurePackages = reader.readNext();
                        nextLine = reader.readNext();
                        String featureIsSale = nextLine[0];
                        nextLine = reader.readNext();
                        String featureExpiry = nextLine[0];
                        String[] featureDeals = reader.readNext();
                        nextLine = reader.readNext();
                        String featureId = nextLine[0];

                        // The sale flag is passed as the raw string; the document stores whatever
                        // isFeatureIsSale() returns.
                        collectionFeatures.add(new CollectionFeature(
                                featureName,
                                featureTitle,
                                featureDescription,
                                featureBanner,
                                featurePackages,
                                featureIsSale,
                                featureExpiry,
                                featureDeals,
                                featureId));

                        // If the file ends right after a record with no separator, this returns
                        // null and the while test ends the loop without an exception.
                        nextLine = reader.readNext();
                    }

                } catch (IOException e) {

                    e.printStackTrace();
                    Log.d(TAG, "error reading the file");

                } catch (Exception e) {

                    e.printStackTrace();
                    Log.d(TAG, "Error");

                }

                Log.d(TAG, "completed loading collectionFeatures Size: " + collectionFeatures.size());

                // featureId is stored only as a field; the path uses the feature name, so equal
                // names write one document.
                for (CollectionFeature collectionFeature : collectionFeatures) {

                    Map<String, Object> featuresData = new HashMap<>();

                    featuresData.put(Constants.FIELD_FEATURE_NAME, collectionFeature.getFeatureName());
                    featuresData.put(Constants.FIELD_FEATURE_TITLE, collectionFeature.getFeatureTitle());
                    featuresData.put(Constants.FIELD_FEATURE_DESCRIPTION, collectionFeature.getFeatureDescription());
                    featuresData.put(Constants.FIELD_FEATURE_BANNER, collectionFeature.getFeatureBanner());

                    featuresData.put(Constants.FIELD_FEATURE_PACKAGES, collectionFeature.getFeaturePackages());
                    featuresData.put(Constants.FIELD_FEATURE_SALE, collectionFeature.isFeatureIsSale());
                    featuresData.put(Constants.FIELD_FEATURE_EXPIRY, collectionFeature.getFeatureExpiry());
                    featuresData.put(Constants.FIELD_FEATURE_DEALS, collectionFeature.getFeatureDeals());

                    featuresData.put(Constants.FIELD_FEATURE_ID, collectionFeature.getFeatureId());

                    FirebaseFirestore.getInstance()
                            .document(Constants.COLLECTION_FEATURES + "/" + collectionFeature.getFeatureName())
                            .set(featuresData)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    // Listeners added without an executor run on the main thread,
                                    // which is what allows the Toasts; one Toast is queued per
                                    // feature.
                                    if (task.isSuccessful()) {

                                        Log.d(TAG, "onComplete: Added Document: " + collectionFeature.getFeatureName());
                                        Toast.makeText(context, "Completed Loading " + collectionFeature.getFeatureName(), Toast.LENGTH_SHORT).show();

                                    } else {

                                        Log.d(TAG, "onComplete: Document Failed: " + task.getException());
                                        Toast.makeText(context, "Problem Loading " + collectionFeature.getFeatureName(), Toast.LENGTH_SHORT).show();

                                    }
                                }
                            });
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // No Toast here; the per-feature Toasts come from the write listeners.
            Log.d(TAG, "onPostExecute: Completed Loading Features Data");
        }
    }

    /**
     * Reads one deal per CSV row and writes one document per deal to the deals collection, keyed
     * by SKU.
     */
    private class LoadDealsAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            Log.d(TAG, " LoadDealsAsyncTask doInBackground: ");
            if (dealsDatafilePath.exists()) {

                final ArrayList<CollectionDeal> collectionDeals = new ArrayList<>();

                try (CSVReader reader = new CSVReader(new FileReader(dealsDatafilePath))) {

                    String[] nextLine;

                    while ((nextLine = reader.readNext()) != null) {
                        // nextLine[] is an array of values from the line
                        if (nextLine.length >= 5) {

                            collectionDeals.add(new CollectionDeal(
                                    nextLine[0],
                                    nextLine[1],
                                    nextLine[2],
                                    Integer.parseInt(nextLine[3]),
                                    Boolean.parseBoolean(nextLine[4])));
                        }
                    }

                } catch (IOException e) {

                    e.printStackTrace();
                    Log.d(TAG, "error reading the file");

                } catch (Exception e) {

                    e.printStackTrace();
                    Log.d(TAG, "Error");

                }

                Log.d(TAG, "completed loading collectionDealsSize: " + collectionDeals.size());


                // Each deal's document gets the five parsed values under their field keys.
                for (CollectionDeal collectionDeal : collectionDeals) {

                    Map<String, Object> dealData = new HashMap<>();

                    dealData.put(Constants.FIELD_DEAL_SKU, collectionDeal.getDealSku());
                    dealData.put(Constants.FIELD_DEAL_TITLE, collectionDeal.getDealTitle());
                    dealData.put(Constants.FIELD_DEAL_DESCRIPTION, collectionDeal.getDealDescription());
                    dealData.put(Constants.FIELD_DEAL_QTY, collectionDeal.getDealQty());
                    dealData.put(Constants.FIELD_DEAL_ENTIREGROUP, collectionDeal.isDealIsEntireGroup());

                    // Keyed by SKU, so rows sharing a SKU write one document, and the last write
                    // to land wins.
                    FirebaseFirestore.getInstance()
                            .document(Constants.COLLECTION_DEALS + "/" + collectionDeal.getDealSku())
                            .set(dealData)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    // Runs on the main thread; each deal gets its own success or
                                    // failure Toast, and one failure does not affect the other
                                    // writes.
                                    if (task.isSuccessful()) {

                                        Log.d(TAG, "onComplete: Added Document: " + collectionDeal.getDealSku());
                                        Toast.makeText(context, "Completed Loading " + collectionDeal.getDealSku(), Toast.LENGTH_SHORT).show();

                                    } else {

                                        Log.d(TAG, "onComplete: Document Failed: " + task.getException());
                                        Toast.makeText(context, "Problem Loading " + collectionDeal.getDealSku(), Toast.LENGTH_SHORT).show();

                                    }
                                }
                            });
                }


            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // No Toast here, because the per-deal Toasts come from each write's listener.
            Log.d(TAG, "onPostExecute: Completed Loading Deals Data");
        }
    }
}
