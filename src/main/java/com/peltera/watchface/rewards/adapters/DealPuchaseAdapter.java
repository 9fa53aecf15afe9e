/*
 * Fills a classic ListView-style ArrayAdapter with CollectionWatchface rows from
 * deal_purchase_layout, each with a screenshot and an autofitting title. Both the superclass and
 * getView use the same list that was passed in. Tapping a screenshot calls displayImage, which
 * opens a title-less dialog showing the face's GIF if its GIF string has more than one character,
 * or else an enlarged screenshot. Here both image loads fall back to watchface_default.
 */
package com.peltera.watchface.rewards.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.data.CollectionWatchface;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

/**
 * The list goes to the ArrayAdapter superclass, so the item count comes from it, and getView reads
 * the same list by position.
 */
public class DealPuchaseAdapter extends ArrayAdapter<CollectionWatchface> {

    private final String TAG = DealPuchaseAdapter.class.getSimpleName();
    private ArrayList<CollectionWatchface> collectionWatchfaceArrayList;
    private Context context;

    public DealPuchaseAdapter(Context context, ArrayList<CollectionWatchface> collectionWatchfaceArrayList) {
        super(context, R.layout.deal_purchase_layout, collectionWatchfaceArrayList);
        this.context = context;
        this.collectionWatchfaceArrayList = collectionWatchfaceArrayList;
    }

    /**
     * Only groups the two row views while one getView call runs. It is never stored on the row, so
     * a reused row is searched again on each call.
     */
    static class ViewHolder {
        private ImageView screenShot;
        private AutofitTextView watchfaceTitle;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        ViewHolder viewHolder;

        View view = convertView;

        // A recycled row from the list is reused as it is. Only a null convertView inflates a new
        // layout.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.deal_purchase_layout, parent, false);
        }

        // A new holder is made on every call, even for a reused row, so the views below are always
        // found again.
        viewHolder = new ViewHolder();

        // The face is captured as a final local so the click listener shows the face of this
        // position.
        final CollectionWatchface collectionWatchface = collectionWatchfaceArrayList.get(position);
        viewHolder.screenShot = view.findViewById(R.id.featureSelect_screenShot_imageView);
        // A screenshot that fails to load shows watchface_default.
        Glide.with(this.context).load(collectionWatchface.getWatchfaceScreenshot()).error(R.drawable.watchface_default).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(viewHolder.screenShot);

        // The listener is set again on every call, so a reused row's image opens the face it now
        // shows.
        viewHolder.screenShot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayImage(collectionWatchface);
            }
        });

        viewHolder.watchfaceTitle = view.findViewById(R.id.featureSelect_watchFaceTitle_textView);
        viewHolder.watchfaceTitle.setText(collectionWatchface.getWatchfaceName());

        return view;
    }

    /**
     * Builds a new title-less Dialog each time and reads the screen size for the screenshot
     * branch. Tapping the image dismisses it.
     */
    private void displayImage(CollectionWatchface collectionWatchface) {

        final Dialog dialog;

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The GIF branch needs a GIF string of at least two characters. Empty or one-character
        // values show the screenshot instead.
        if (!collectionWatchface.getWatchfaceGif().equals("") && collectionWatchface.getWatchfaceGif().length() > 1) {

            dialog.setContentView(R.layout.screenshot_gif_popup_layout);

            final ImageView imageViewPopup = dialog.findViewById(R.id.screenshot_popup_imageview);

            Glide.with(this.context)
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
            // The GIF dialog gets no window background, unlike the screenshot dialog below.
            dialog.getWindow().setBackgroundDrawable(null);

        } else {

            dialog.setContentView(R.layout.screenshot_popup_layout);

            final ImageView imageViewPopup = dialog.findViewById(R.id.screenshot_popup_imageview);

            // Unlike the card adapters, this screenshot falls back to watchface_default rather
            // than donate_bg.
            Glide.with(this.context)
                    .load(collectionWatchface.getWatchfaceScreenshot())
                    .error(R.drawable.watchface_default)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageViewPopup);

            imageViewPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // In portrait, for example 1080x1920, the image is 1080x1080. In landscape, for
            // example 1920x1080, it is 1030 wide (height minus 50) and 1080 tall.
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
