/*
 * Lists a user's watch faces, showing each one's name, a premium or basic label, and its
 * screenshot. The label comes from a comma-separated PremiumWatchFaceList read from
 * SecurePreferences and matched against the package name cut from the watch face's store URL. The
 * open button launches the watch face's app when appInstalled finds that package, and otherwise
 * opens the store URL. Tapping the screenshot calls displayImage, which shows the static
 * screenshot, or the animated GIF through Glide when a GIF address is present.
 */
package com.peltera.watchface.rewards.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import com.peltera.watchface.rewards.utils.Constants;
import com.peltera.watchface.rewards.utils.FileCache;
import com.peltera.watchface.rewards.utils.HapticListner;
import com.peltera.watchface.rewards.utils.ImageLoader;
import com.peltera.watchface.rewards.utils.SecurePreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

public class UserWatchFaceAdapter extends ArrayAdapter<WatchFace> {
    private final String TAG = "UserWatchFaceAdapter";

    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    /**
     * Opened per adapter in the constructor and read on every getView for the premium check.
     */
    private SecurePreferences securePreferences;

    private Context context;
    private ArrayList<WatchFace> watchFaceArrayList;

    public ImageLoader imageLoader;

    public UserWatchFaceAdapter(Context context, ArrayList<WatchFace> watchFaceArrayList) {
        super(context, R.layout.user_watchfaces_layout, watchFaceArrayList);

        this.context = context;
        // sharedPrefs and prefEditor are static and reassigned by every new adapter, so all
        // instances share the ones created last.
        sharedPrefs = context.getSharedPreferences(Constants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        securePreferences = new SecurePreferences(context, "preferences", "SECURE_PREFS_KEY_PLACEHOLDER", true);
        this.watchFaceArrayList = watchFaceArrayList;
        //Initiate ImageLoader Object
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        LayoutInflater inflater = LayoutInflater.from(context);

        if (convertView == null) {
            // A null convertView means no recycled row exists; the new row is inflated with
            // attachToRoot false because the list attaches the returned view itself.
            rowView = inflater.inflate(R.layout.user_watchfaces_layout, parent, false);
        } else {
            rowView = convertView;
        }

        // The holder is not kept on the row, so each bind finds the four views by id again.
        ViewHolder viewHolder = new ViewHolder();
        final WatchFace watchFace = watchFaceArrayList.get(position);

        //Get watch face title
        viewHolder.watchFaceTitle = rowView.findViewById(R.id.watchFaceTitle_textView);
        viewHolder.watchFaceTitle.setText(watchFace.getName());

        viewHolder.premiumVersion = rowView.findViewById(R.id.premiumVersion_textView);
        //Check if the watch face is a premium version
        if (Arrays.asList(securePreferences.getString("PremiumWatchFaceList").split(",")).contains(watchFace.getPlayUrl().replace("market://details?id=", ""))) {
            viewHolder.premiumVersion.setText(R.string.premium_version);
        } else {
            viewHolder.premiumVersion.setText(R.string.basic_version);
        }

        //Get watch face screenshot
        viewHolder.screenShot = rowView.findViewById(R.id.screenShot_imageView);
        imageLoader.displayImage(watchFace.getScreenshot(), viewHolder.screenShot);
        viewHolder.screenShot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The final local ties the popup to the watch face bound to this row.
                displayImage(watchFace);
            }
        });

        //Open watch face button
        viewHolder.openButton = rowView.findViewById(R.id.watchFaceOpen_button);
        viewHolder.openButton.setOnTouchListener(new HapticListner());
        viewHolder.openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Lets check if the watch face is installed, if it is open it on your device
                if(appInstalled(watchFace.getPlayUrl().replace("market://details?id=", ""))){

                    // getLaunchIntentForPackage returns null for a package with no launcher
                    // activity, and the store page opens instead. Any other failure to start it is
                    // only printed.
                    try {
                        Intent i = context.getPackageManager().getLaunchIntentForPackage(watchFace.getPlayUrl().replace("market://details?id=", ""));
                        context.startActivity(i != null ? i : new Intent(Intent.ACTION_VIEW, Uri.parse(watchFace.getPlayUrl())));
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                } else{
                    //If the watch face is not installed take the user to the google play store
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(watchFace.getPlayUrl())));
                }
            }
        });

        return rowView;
    }

    /*
    Method checks to see if the app is installed on the device
     */
    private boolean appInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Any package PackageManager knows counts as installed; the activity info asked for
            // with GET_ACTIVITIES is discarded, and only NameNotFoundException maps to false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void displayImage(WatchFace watchFace) {

        /* Get the display size for the screenshot popup */
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        final int width = size.x;
        final int height = size.y;

        /* Display popup dialog screenshot */
        final Dialog dialog = new Dialog(context);
        // Requested before either branch calls setContentView, which the framework requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // An empty GIF address or one of a single character counts as none and gets the static
        // popup; getAnimatedGif must not return null, since equals is called on it directly.
        if (watchFace.getAnimatedGif().equals("") || watchFace.getAnimatedGif().length() <= 1) {

            dialog.setContentView(R.layout.screenshot_popup_layout);

            ImageView imageView = dialog.findViewById(R.id.screenshot_popup_imageview);

            imageLoader.displayImage(watchFace.getScreenshot(), imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            if (width < height) {
                imageView.setLayoutParams(new LinearLayout.LayoutParams(width, width));

            } else {
                // A square in portrait, and otherwise 50 pixels narrower than the height: 1080 x
                // 1920 gives 1080 x 1080, while 1920 x 1080 gives 1030 x 1080.
                imageView.setLayoutParams(new LinearLayout.LayoutParams(height - 50, height));
            }
            dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.about_background));
        } else {
            dialog.setContentView(R.layout.screenshot_gif_popup_layout);

            ImageView imageView = dialog.findViewById(R.id.screenshot_popup_imageview);

            // asGif has Glide decode the address as an animated GIF, watchface_default is shown if
            // that fails, and the source data is kept in the disk cache.
            Glide.with(context)
                    .load(watchFace.getAnimatedGif())
                    .asGif()
                    .error(R.drawable.watchface_default)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            //Remove background from gif loading
            dialog.getWindow().setBackgroundDrawable(null);
        }
        // Both branches end here, so the dialog is shown once whichever layout was set.
        dialog.show();
    }

    /**
     * Decodes the file of the given name under FileCache's directory; a missing file prints its
     * stack trace and yields null, and BitmapFactory also returns null for data it cannot decode.
     */
    private Bitmap loadImageFromStorage(String path) {
        FileCache fileCache = new FileCache(context);
        Bitmap image = null;
        try {
            File f = new File(fileCache.getCacheDir(), path);
            image = BitmapFactory.decodeStream(new FileInputStream(f));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return image;

    }

    /**
     * Holds the views getView fills for one watch face row.
     */
    static class ViewHolder {
        private TextView watchFaceTitle;
        private TextView premiumVersion;
        private ImageView screenShot;
        private Button openButton;
    }
}
