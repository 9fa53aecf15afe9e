package com.peltera.watchface.rewards.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * The folder, inside the app's cache dir, where downloaded images are kept. The system may clear
 * it, so anything in it can be downloaded again.
 */
public class FileCache {
    private final String TAG = "FileCache";
    private File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Log.d(TAG, "FileCache: could not create " + cacheDir);
        }
    }

    public File getCacheDir() {
        return cacheDir;
    }
}
