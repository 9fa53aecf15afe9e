/*
 * Works like the collection card adapter: it binds CollectionWatchface items to cards with a
 * title, a screenshot and an open-or-download button, but it inflates the watchfaces_layout row.
 * The button label follows Utils.appInstalled at bind time. Tapping the button opens the app or
 * its store page. Tapping the screenshot calls displayImage, which shows either the face's GIF or
 * an enlarged screenshot in a dialog. displayImage wraps all of its dialog work in a try block, so
 * a failure while building or showing the dialog is printed and no dialog appears.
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
 * Binds the same CollectionWatchface data and the same actions as the smaller card adapter, using
 * the watchfaces_layout row.
 */
public class CollectionWatchFaceLargeAdapter extends RecyclerView.Adapter<CollectionWatchFaceLargeAdapter.ViewHolder> {

    /**
     * The list is used as given, not copied. Its size is the item count, and each bind reads an
     * entry by position.
     */
    private final ArrayList<CollectionWatchface> collectionWatchfaceArrayList;
    private Context context;
    private final String TAG = CollectionWatchFaceLargeAdapter.class.getSimpleName();

    public CollectionWatchFaceLargeAdapter(Context context, ArrayList<CollectionWatchface> collectionWatchfaceArrayList) {
        this.context = context;
        this.collectionWatchfaceArrayList = collectionWatchfaceArrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.watchfaces_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The face is stored on the holder so the listeners set below always act on the holder's
        // current item after recycling.
        holder.collectionWatchface = collectionWatchfaceArrayList.get(position);
        holder.watchFaceTitle.setText(holder.collectionWatchface.getWatchfaceName());

        // A failed screenshot load falls back to donate_bg.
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

        // Both listeners are attached again on every bind, which replaces those left by the item
        // the holder showed before.
        holder.downloadButton.setOnTouchListener(new HapticListner());
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Installation is checked when tapped, not at bind time, so the action matches the
                // current install state even when the label does not.
                if (Utils.appInstalled(context, holder.collectionWatchface.getWatchfacePackage())){
                    // A package with no launch intent opens its store page. Any other failure to
                    // launch the app or open the store page is only printed, and the tap then does
                    // nothing visible.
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

        // The label is the only thing that changes with install state. Both branches enable the
        // button.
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
     * Creates a new title-less Dialog on each call and reads the screen size for sizing the
     * screenshot. Any exception raised while building or showing the dialog is caught below and
     * only printed. That includes a WindowManager.BadTokenException from show() when the context's
     * window can no longer host a dialog, and in that case nothing is shown.
     */
    private void displayImage(CollectionWatchface collectionWatchface) {

        try {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);

            int width = size.x;
            int height = size.y;

            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // The GIF popup is used only when the GIF string is longer than one character.
            // Otherwise the screenshot popup is built.
            if (!collectionWatchface.getWatchfaceGif().equals("") && collectionWatchface.getWatchfaceGif().length() > 1) {

                dialog.setContentView(R.layout.screenshot_gif_popup_layout);

                final ImageView imageViewPopup = dialog.findViewById(R.id.screenshot_popup_imageview);

                // A GIF that fails to load shows watchface_default.
                Glide.with(context)
                        .load(collectionWatchface.getWatchfaceGif())
                        .asGif()
                        .error(R.drawable.watchface_default)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(imageViewPopup);

                // A tap on the image closes the dialog, because neither popup adds its own close
                // control here.
                imageViewPopup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // No window background is set for the GIF popup.
                dialog.getWindow().setBackgroundDrawable(null);

            } else {

                dialog.setContentView(R.layout.screenshot_popup_layout);

                final ImageView imageViewPopup = dialog.findViewById(R.id.screenshot_popup_imageview);

                // A screenshot that fails to load shows donate_bg, as on the card.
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

                // In portrait the image is a square as wide as the screen, for example 1080x1080
                // on a 1080x1920 screen. Otherwise it is height minus 50 wide and full height
                // tall, for example 1030x1080 on a 1920x1080 screen.
                if (width < height) {
                    imageViewPopup.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                } else {
                    imageViewPopup.setLayoutParams(new LinearLayout.LayoutParams(height - 50, height));
                }

                dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.about_background));
            }
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
