/*
 * Binds each WatchFace in a list to a row that shows its name, a screenshot and one action button,
 * and opens a popup preview when the screenshot is tapped. getView fills or reuses the row, loads
 * the screenshot through the shared ImageLoader, and picks the button label by checking whether
 * the face's package is installed or available. Both the button and the label check work from the
 * store URL: removing its prefix gives the package name used for the installed check and for
 * launching. displayImage builds a dialog that plays an animated GIF through Glide when one is
 * given, and otherwise shows the still screenshot sized to the screen.
 */
package com.peltera.watchface.rewards.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.data.WatchFace;
import com.peltera.watchface.rewards.utils.FileCache;
import com.peltera.watchface.rewards.utils.HapticListner;
import com.peltera.watchface.rewards.utils.ImageLoader;
import com.peltera.watchface.rewards.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/*
    Main Watch Face adapter that displays watch face thumbnail, link to download or open app,
    and a screen shot.
 */
public class WatchFaceAdapter extends ArrayAdapter<WatchFace> {

    private final String TAG = "WatchFaceAdapter";

    // Variables
    private Context context;
    /**
     * Holds the same list object that was handed to the ArrayAdapter, so the position index in
     * getView matches the adapter's rows.
     */
    private ArrayList<WatchFace> watchFaceArrayList;
    /**
     * One loader, built in the constructor from the application context and reused by every row
     * and by the still-image popup.
     */
    public ImageLoader imageLoader;

    public WatchFaceAdapter(Context context, ArrayList<WatchFace> objects) {
        super(context, R.layout.watchfaces_layout, objects);
        this.context = context;
        this.watchFaceArrayList = objects;
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    /**
     * Builds the row for a position. It inflates only when no recycled view is given, then rebinds
     * the title, screenshot, listeners and button state on every call, because a recycled row
     * still carries the previous face's values.
     */
    @Override
    public View getView (final int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.watchfaces_layout, parent, false);
        }

        // A fresh holder is made on each call; it only names the three views and is not stored on
        // the row.
        ViewHolder viewHolder = new ViewHolder();
        // Declared final so the anonymous click listeners below can capture this row's face.
        final WatchFace watchFace = watchFaceArrayList.get(position);

        viewHolder.watchFaceTitle = convertView.findViewById(R.id.watchFaceTitle_textView);
        viewHolder.watchFaceTitle.setText(watchFace.getName());

        viewHolder.screenShot = convertView.findViewById(R.id.screenShot_imageView);
        imageLoader.displayImage(watchFace.getScreenshot(), viewHolder.screenShot);

        viewHolder.screenShot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayImage(watchFace);
            }
        });

        viewHolder.downloadButton = convertView.findViewById(R.id.watchFaceDownload_button);
        viewHolder.downloadButton.setOnTouchListener(new HapticListner());
        viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.appInstalled(context, watchFace.getPlayUrl().replace("market://details?id=", ""))) {
                    try {
                        // A package with no launch intent opens its store page. Any other launch
                        // failure is only logged and the click does nothing.
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(watchFace.getPlayUrl().replace("market://details?id=", ""));
                        context.startActivity(launchIntent != null ? launchIntent : new Intent(Intent.ACTION_VIEW, Uri.parse(watchFace.getPlayUrl())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // When the app is not installed, the store URL is opened as is. A failure,
                        // such as no app handling the URL, is only printed.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(watchFace.getPlayUrl())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Label rules are checked in order. An installed package wins and shows the open string.
        // Otherwise an available face shows the download string. Otherwise the button shows the
        // coming-soon string and is disabled, so its click listener does not fire.
        if (Utils.appInstalled(context, watchFace.getPlayUrl().replace("market://details?id=", ""))) {
            viewHolder.downloadButton.setText(R.string.open);
            viewHolder.downloadButton.setEnabled(true);
        } else if (watchFace.isAvailableNow()) {
            viewHolder.downloadButton.setText(R.string.download_button);
            viewHolder.downloadButton.setEnabled(true);
        } else {
            viewHolder.downloadButton.setText(R.string.coming_soon);
            viewHolder.downloadButton.setEnabled(false);
        }

        return  convertView;
    }

    /**
     * Shows the face in a title-less dialog that closes when the image is tapped. The screen size
     * is read first, but only the still-image branch uses it.
     */
    private void displayImage(final WatchFace watchFace) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int deviceHeight = size.y;
        int deviceWidth = size.x;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The GIF branch is taken only when the URL has two or more characters; an empty or
        // one-character value falls back to the still screenshot.
        if (!watchFace.getAnimatedGif().equals("") && watchFace.getAnimatedGif().length() > 1) {
            dialog.setContentView(R.layout.screenshot_gif_popup_layout);
            ImageView imageView = dialog.findViewById(R.id.screenshot_popup_imageview);
            // Glide loads the URL as an animated GIF, caches the downloaded source on disk, and
            // shows the default face drawable if loading fails.
            Glide
                    .with(context)
                    .load(watchFace.getAnimatedGif())
                    .asGif()
                    .error(R.drawable.watchface_default)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Clearing the window background leaves only the GIF itself visible in the dialog.
            dialog.getWindow().setBackgroundDrawable(null);
        } else {
            dialog.setContentView(R.layout.screenshot_popup_layout);
            ImageView imageView = dialog.findViewById(R.id.screenshot_popup_imageview);
            imageLoader.displayImage(watchFace.getScreenshot(), imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // A portrait screen gets a square the width of the screen, e.g. 1080x1920 gives
            // 1080x1080. Otherwise the image is the screen height tall and 50 pixels narrower,
            // e.g. 1920x1080 gives 1030 wide by 1080 tall.
            if (deviceWidth < deviceHeight)
                imageView.setLayoutParams(new LinearLayout.LayoutParams(deviceWidth, deviceWidth));
            else
                imageView.setLayoutParams(new LinearLayout.LayoutParams(deviceHeight - 50, deviceHeight));
            dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.about_background));
        }
        dialog.show();
    }

    private Bitmap loadImageFromStorage(String imageName) {
        FileCache fileCache = new FileCache(context);
        Bitmap b = null;
        try {
            File f = new File(fileCache.getCacheDir(), imageName);
            b = BitmapFactory.decodeStream(new FileInputStream(f));
            return b;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Groups the row's title, screenshot and button as they are looked up in getView.
     */
    static class ViewHolder {
        private TextView watchFaceTitle;
        private ImageView screenShot;
        private Button downloadButton;
    }

}
