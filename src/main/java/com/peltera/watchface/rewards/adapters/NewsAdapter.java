/*
 * Shows each NewsUpdate in the list as a row with its title, body, link description and a picture
 * loaded through ImageLoader. Tapping the link text opens the update's link with an ACTION_VIEW
 * intent. Tapping the picture calls displayImage, which opens a dialog. The dialog plays the
 * update's animated GIF through Glide when one is set; otherwise it shows the same link picture
 * through ImageLoader, sized from the screen dimensions. Tapping the image inside the dialog
 * dismisses it.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.data.NewsUpdate;
import com.peltera.watchface.rewards.utils.FileCache;
import com.peltera.watchface.rewards.utils.HapticListner;
import com.peltera.watchface.rewards.utils.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class NewsAdapter  extends ArrayAdapter<NewsUpdate> {

    private final String TAG = NewsAdapter.class.getSimpleName();
    /**
     * Used for inflating rows, starting the link activity, looking up the window service and
     * building dialogs, so the popup and link paths depend on it being able to host a Dialog and
     * start activities.
     */
    private Context context;
    private ArrayList<NewsUpdate> newsUpdateArrayList;
    /**
     * Built once per adapter from the application context and shared by the row pictures and the
     * static popup picture.
     */
    public ImageLoader imageLoader;

    public NewsAdapter(Context context, ArrayList<NewsUpdate> newsUpdateArrayList) {
        super(context, R.layout.news_listview_layout, newsUpdateArrayList);
        this.context = context;
        this.newsUpdateArrayList = newsUpdateArrayList;
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        final LayoutInflater inflater = LayoutInflater.from(context);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.news_listview_layout, parent, false);
        }

        // A fresh holder is made on every call and never stored as the row's tag, so it only
        // groups the views found during this call.
        viewHolder = new ViewHolder();
        // Reads the list field, which is the same reference passed to super, so position stays
        // inside the range ArrayAdapter reports from getCount.
        final NewsUpdate newsUpdate = newsUpdateArrayList.get(position);

        viewHolder.title = convertView.findViewById(R.id.news_heading_textView);
        viewHolder.title.setText(newsUpdate.getTitle());

        viewHolder.body = convertView.findViewById(R.id.news_body_textView);
        viewHolder.body.setText(newsUpdate.getBody());

        viewHolder.link = convertView.findViewById(R.id.news_link_textView);
        viewHolder.link.setText(newsUpdate.getLinkDescription());
        viewHolder.link.setHapticFeedbackEnabled(true);
        viewHolder.link.setOnTouchListener(new HapticListner());
        // The listener captures this call's newsUpdate, so a recycled row opens the link of the
        // item it was bound to most recently.
        viewHolder.link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure is caught and printed rather than crashing the list, for example a
                // null link making Uri.parse throw, or no installed app handling ACTION_VIEW.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(newsUpdate.getLink()));
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        viewHolder.picture = convertView.findViewById(R.id.news_picture_imageView);
        imageLoader.displayImage(newsUpdate.getLinkPicture(), viewHolder.picture);
        viewHolder.picture.setHapticFeedbackEnabled(true);
        viewHolder.picture.setOnTouchListener(new HapticListner());
        viewHolder.picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayImage(newsUpdate);
            }
        });

        return convertView;

    }

    /**
     * Builds a dialog without a title bar to show the item's image larger; a click on the image
     * dismisses it, and nothing is returned to the caller.
     */
    private void displayImage(NewsUpdate newsUpdate) {
        // The screen size in pixels is read up front but only used in the static-picture branch.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        final int SCREEN_WIDTH = point.x;
        final int SCREEN_HEIGHT = point.y;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The GIF branch runs only when the GIF string is non-empty and longer than one character;
        // "" or a single character falls through to the static picture.
        if (!newsUpdate.getAnimatedGif().equals("") && newsUpdate.getAnimatedGif().length() > 1) {
            dialog.setContentView(R.layout.screenshot_gif_popup_layout);
            ImageView image = dialog.findViewById(R.id.screenshot_popup_imageview);

            // Glide decodes the source as a GIF, shows watchface_default on failure, and with
            // DiskCacheStrategy.SOURCE keeps the original downloaded data in its disk cache.
            Glide.with(context)
                    .load(newsUpdate.getAnimatedGif())
                    .asGif()
                    .error(R.drawable.watchface_default)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(image);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.getWindow().setBackgroundDrawable(null);
        } else {

            dialog.setContentView(R.layout.screenshot_popup_layout);
            ImageView image = dialog.findViewById(R.id.screenshot_popup_imageview);

            imageLoader.displayImage(newsUpdate.getLinkPicture(), image);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Portrait gives a square, e.g. 720x1280 → 720x720; otherwise height drives both
            // sides, e.g. 1280x720 → 670 wide and 720 high.
            if (SCREEN_WIDTH < SCREEN_HEIGHT) {
                image.setLayoutParams(new LinearLayout.LayoutParams(SCREEN_WIDTH, SCREEN_WIDTH));
            } else {
                image.setLayoutParams(new LinearLayout.LayoutParams(SCREEN_HEIGHT - 50, SCREEN_HEIGHT));
            }
            dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.about_background));
        }
        dialog.show();
    }

    static class ViewHolder {
        private ImageView picture;
        private TextView title;
        private TextView body;
        private TextView link;
    }

    /**
     * Decodes a bitmap from a file named by link inside FileCache's cache directory; a missing
     * file prints its stack trace and yields null, and decodeStream also yields null for data it
     * cannot decode.
     */
    private Bitmap loadImageFromStorage(String link) {
        Bitmap bitmap = null;
        FileCache cache = new FileCache(context);
        try {
            File f = new File(cache.getCacheDir(), link);
            bitmap = BitmapFactory.decodeStream(new FileInputStream(f));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
