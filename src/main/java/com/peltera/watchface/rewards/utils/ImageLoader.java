package com.peltera.watchface.rewards.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.peltera.watchface.rewards.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures by URL into ImageViews: from memory, else from the FileCache folder, else from
 * the network (then saved to the folder). watchface_default shows until the picture is there, and
 * stays when it cannot be had.
 */
public class ImageLoader {
    private final String TAG = "ImageLoader";
    private static final int TIMEOUT_MS = 30000;

    /**
     * Shared by every ImageLoader, since each adapter makes its own loader and they show the same
     * pictures. Sized in KB to an eighth of the heap.
     */
    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };

    /**
     * The URL each view was last asked to show. List rows recycle their views, so a download that
     * finishes for a URL the view no longer wants must not be shown.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executorService = Executors.newFixedThreadPool(4);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FileCache fileCache;

    public ImageLoader(Context context) {
        fileCache = new FileCache(context);
    }

    public void displayImage(final String url, final ImageView imageView) {
        imageViews.put(imageView, url == null ? "" : url);
        if (url == null || url.trim().isEmpty()) {
            imageView.setImageResource(R.drawable.watchface_default);
            return;
        }
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(R.drawable.watchface_default);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                if (isReused(imageView, url)) {
                    return;
                }
                final Bitmap loaded = getBitmap(url);
                if (loaded != null) {
                    memoryCache.put(url, loaded);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isReused(imageView, url)) {
                            return;
                        }
                        if (loaded != null) {
                            imageView.setImageBitmap(loaded);
                        } else {
                            imageView.setImageResource(R.drawable.watchface_default);
                        }
                    }
                });
            }
        });
    }

    private boolean isReused(ImageView imageView, String url) {
        return !url.equals(imageViews.get(imageView));
    }

    /**
     * Runs off the main thread. Gives null when the picture can neither be read from the disk
     * cache nor downloaded and decoded.
     */
    private Bitmap getBitmap(String url) {
        File file = new File(fileCache.getCacheDir(), String.valueOf(url.hashCode()));
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
        if (bitmap != null) {
            return bitmap;
        }
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() >= 400) {
                Log.d(TAG, "getBitmap: " + url + " answered " + ((HttpURLConnection) connection).getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception e) {
            Log.d(TAG, "getBitmap: failed for " + url + ": " + e);
        }
        if (bitmap == null) {
            // Keep no half-written or undecodable file, so a later call tries the network again.
            file.delete();
        }
        return bitmap;
    }
}
