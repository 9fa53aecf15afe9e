/*
 * Shows the watch faces of one collection as cards in a RecyclerView, each with a title, a
 * screenshot and one button. The button label follows whether Utils.appInstalled reports the
 * face's package. Tapping the button opens the installed app or the store page. Tapping the
 * screenshot calls displayImage, which opens a dialog with the face's GIF if there is one, or else
 * an enlarged screenshot. The card data comes from the list passed to the constructor, and every
 * bind reads it directly.
 */
package com.peltera.watchface.rewards.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.data.CollectionWatchface;
import com.peltera.watchface.rewards.utils.HapticListner;
import com.peltera.watchface.rewards.utils.Utils;

import java.util.ArrayList;

/**
 * Feeds one row per CollectionWatchface. FeaturesAdapter nests it inside each feature section's
 * horizontal list.
 */
public class CollectionWatchFaceAdapter extends RecyclerView.Adapter<CollectionWatchFaceAdapter.ViewHolder> {

    /**
     * The constructor stores the caller's list itself, not a copy, so later changes to it show up
     * in getItemCount and in binds.
     */
    private final ArrayList<CollectionWatchface> collectionWatchfaceArrayList;
    private Context context;
    private final String TAG = FeaturesAdapter.class.getSimpleName();

    public CollectionWatchFaceAdapter(Context context, ArrayList<CollectionWatchface> collectionWatchfaceArrayList) {
        this.context = context;
        this.collectionWatchfaceArrayList = collectionWatchfaceArrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_watchfaces_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps its current item so the click listeners below read whatever face the
        // recycled holder holds when tapped, not the face from an earlier bind.
        holder.collectionWatchface = collectionWatchfaceArrayList.get(position);
        holder.watchFaceTitle.setText(holder.collectionWatchface.getWatchfaceName());

        // If the screenshot cannot be loaded, donate_bg is shown instead.
        Glide.with(context).load(holder.collectionWatchface.getWatchfaceScreenshot())
                .error(R.drawable.donate_bg)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(holder.screenShot);
        holder.screenShot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayImage(holder.collectionWatchface);
            }
        });

        // Holders are recycled, so both listeners are set again on every bind, which replaces the
        // ones from the previous item.
        holder.downloadButton.setOnTouchListener(new HapticListner());
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Installation is checked again at tap time, so a tap follows the current state
                // even if the label set at bind time is out of date.
                if (Utils.appInstalled(context, holder.collectionWatchface.getWatchfacePackage())){
                    // A package with no launch intent opens its store page. Here and in the store
                    // branch, any other failure to start an activity is only printed, so the tap
                    // then has no visible effect.
                    try {
                        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(holder.collectionWatchface.getWatchfacePackage());
                        context.startActivity(appIntent != null ? appIntent : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + holder.collectionWatchface.getWatchfacePackage())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try{
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ holder.collectionWatchface.getWatchfacePackage()));
                        context.startActivity(intent);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        // Only the label differs between the two cases. The button is enabled in both, because
        // each state has a tap action.
        if (Utils.appInstalled(context, holder.collectionWatchface.getWatchfacePackage())) {
            holder.downloadButton.setText(R.string.open);
            holder.downloadButton.setEnabled(true);
        } else {
            holder.downloadButton.setText(R.string.download_button);
            holder.downloadButton.setEnabled(true);
        }
    }

    @Override
    public int getItemCount() {
        return collectionWatchfaceArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView watchFaceTitle;
        public final ImageView screenShot;
        public final Button downloadButton;
        public CollectionWatchface collectionWatchface;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            watchFaceTitle = view.findViewById(R.id.watchFaceTitle_textView);
            screenShot = view.findViewById(R.id.screenShot_imageView);
            downloadButton = view.findViewById(R.id.watchFaceDownload_button);
        }
    }

    /**
     * Builds and shows a fresh title-less Dialog on each call. The screen size is read first
     * because the screenshot branch sizes its image from it. Tapping the image dismisses the
     * dialog.
     */
    private void displayImage(CollectionWatchface collectionWatchface) {

        Dialog dialog;
        int width, height;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        width = size.x;
        height = size.y;

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The GIF layout is chosen only when the GIF string has more than one character. An empty
        // or one-character value falls through to the screenshot branch.
        if (!collectionWatchface.getWatchfaceGif().equals("") && collectionWatchface.getWatchfaceGif().length() > 1) {

            dialog.setContentView(R.layout.screenshot_gif_popup_layout);

            final ImageView imageViewPopup = dialog.findViewById(R.id.screenshot_popup_imageview);

            Glide.with(context)
                    .load(collectionWatchface.getWatchfaceGif())
                    .asGif()
                    .error(R.drawable.watchface_default)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageViewPopup);

            imageViewPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // The GIF dialog's window background is cleared. The screenshot dialog below uses
            // about_background instead.
            dialog.getWindow().setBackgroundDrawable(null);

        } else {

            dialog.setContentView(R.layout.screenshot_popup_layout);

            final ImageView imageViewPopup = dialog.findViewById(R.id.screenshot_popup_imageview);

            Glide.with(context)
                    .load(collectionWatchface.getWatchfaceScreenshot())
                    .error(R.drawable.donate_bg)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageViewPopup);

            imageViewPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Example: a 1080x1920 portrait screen gives a 1080x1080 square. A 1920x1080 landscape
            // screen gives 1030 wide by 1080 tall, since the width becomes height minus 50.
            if (width < height) {
                imageViewPopup.setLayoutParams(new LinearLayout.LayoutParams(width, width));
            } else {
                imageViewPopup.setLayoutParams(new LinearLayout.LayoutParams(height - 50, height));
            }

            dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.about_background));
        }
        dialog.show();
    }

}
