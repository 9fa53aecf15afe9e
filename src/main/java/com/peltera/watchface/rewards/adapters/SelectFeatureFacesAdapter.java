/*
 * Lists watch faces as checkable rows so the user can choose which ones go into a CollectionDeal,
 * limited by the deal's quantity. The deal passed in is changed directly: ticking a row adds the
 * face's package through addDealPackage, and unticking removes matching entries from
 * getDealPackages(). checkCounter begins at the number of packages the deal already holds, and
 * every tick is checked against the limit through it. Each row also shows the face's screenshot
 * through Glide and its name. Tapping the screenshot opens a popup that plays the face's GIF when
 * one is set.
 */
package com.peltera.watchface.rewards.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.data.CollectionDeal;
import com.peltera.watchface.rewards.data.CollectionWatchface;
import com.peltera.watchface.rewards.utils.HapticListner;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class SelectFeatureFacesAdapter extends ArrayAdapter<CollectionWatchface> {

    private final String TAG = SelectFeatureFacesAdapter.class.getSimpleName();
    private CollectionDeal collectionDeal;
    private ArrayList<CollectionWatchface> collectionWatchfaceArrayList;
    private Context context;

    /**
     * The packages the deal already holds, plus ticks added minus ticks removed through clicks in
     * this adapter. This is the value compared against the deal quantity.
     */
    private int checkCounter = 0;

    public SelectFeatureFacesAdapter(Context context, ArrayList<CollectionWatchface> collectionWatchfaceArrayList, CollectionDeal collectionDeal) {
        super(context, R.layout.deal_face_selector_layout, collectionWatchfaceArrayList);
        this.context = context;
        this.collectionWatchfaceArrayList = collectionWatchfaceArrayList;
        this.collectionDeal = collectionDeal;
        // Seeds the counter from the deal's current packages, so faces already in the deal count
        // toward the limit before any row is ticked.
        checkCounter = collectionDeal.getDealPackages().size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final LayoutInflater inflater = LayoutInflater.from(context);
        if (view == null) {
            view = inflater.inflate(R.layout.deal_face_selector_layout, parent, false);
        }

        final ViewHolder viewHolder = new ViewHolder();

        final CollectionWatchface collectionWatchface = collectionWatchfaceArrayList.get(position);

        viewHolder.checkBox = view.findViewById(R.id.featureSelect_checkBox);
        viewHolder.checkBox.setHapticFeedbackEnabled(true);
        viewHolder.checkBox.setOnTouchListener(new HapticListner());
        // CompoundButton toggles its state before the click listener runs, so isChecked here is
        // the state the user just chose.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "setOnClickListener: ");
                updateCollectionDeal(viewHolder.checkBox.isChecked(), collectionWatchface, viewHolder.checkBox);
            }
        });
        // Runs after the listener is set, but setChecked does not fire OnClickListener, so
        // restoring a row's tick from the deal on rebind leaves checkCounter unchanged.
        viewHolder.checkBox.setChecked(collectionDeal.getDealPackages().contains(collectionWatchface.getWatchfacePackage()));

        viewHolder.screenShot = view.findViewById(R.id.featureSelect_screenShot_imageView);
        // Glide loads the screenshot straight into the row, falls back to watchface_default on
        // error, and keeps the original data in its disk cache.
        Glide.with(context)
                .load(collectionWatchface.getWatchfaceScreenshot())
                .error(R.drawable.watchface_default)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(viewHolder.screenShot);

        viewHolder.screenShot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayImage(collectionWatchface);
            }
        });

        viewHolder.watchfaceTitle = view.findViewById(R.id.featureSelect_watchFaceTitle_textView);
        viewHolder.watchfaceTitle.setText(collectionWatchface.getWatchfaceName());
        return view;
    }

    /**
     * Keeps checkCounter and the deal's package list in step with clicks; synchronized serialises
     * calls on this adapter. Example: quantity 3 with 1 package already held starts the counter at
     * 1, two ticks take it to 3, and the next tick is undone with a toast reading "3 " plus the
     * already-selected string.
     */
    private synchronized void updateCollectionDeal(boolean check, CollectionWatchface collectionWatchface, CompoundButton compoundButton) {
        Log.d(TAG, "updateCollectionDeal: ");
        if (check) {
            // Only as many faces as the deal allows may be selected
            if (checkCounter < collectionDeal.getDealQty()) {
                checkCounter++;
                // The counter rises even when the package is already present, but the contains
                // check keeps the package from being added twice.
                if (!collectionDeal.getDealPackages().contains(collectionWatchface.getWatchfacePackage())) {
                    collectionDeal.addDealPackage(collectionWatchface.getWatchfacePackage());
                }
            } else {
                // Undoes the toggle the click just made; setChecked does not re-enter the click
                // listener, so the counter is not decremented here.
                compoundButton.setChecked(false);
                String text = checkCounter + " " + context.getString(R.string.watch_faces_already_selected);
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Every untick lowers the counter by one, whether or not the package was found in the
            // deal.
            checkCounter--;
            if (collectionDeal.getDealPackages().contains(collectionWatchface.getWatchfacePackage())) {
                // Walks the package list by index and removes each entry equal to this face's
                // package.
                for (int i = 0; i < collectionDeal.getDealPackages().size(); i++) {
                    if (collectionDeal.getDealPackages().get(i).equals(collectionWatchface.getWatchfacePackage())) {
                        collectionDeal.getDealPackages().remove(i);
                    }
                }
            }
        }
    }

    static class ViewHolder {
        private CheckBox checkBox;
        private ImageView screenShot;
        private AutofitTextView watchfaceTitle;
    }

    /**
     * Opens a title-less dialog for the face; both branches load through Glide, and a click on the
     * image closes the dialog.
     */
    private void displayImage(CollectionWatchface collectionWatchface) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        final int SCREEN_WIDTH = point.x;
        final int SCREEN_HEIGHT = point.y;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A GIF string of at least two characters selects the animated layout; an empty or
        // one-character string uses the static screenshot.
        if (!collectionWatchface.getWatchfaceGif().equals("") && collectionWatchface.getWatchfaceGif().length() > 1) {
            dialog.setContentView(R.layout.screenshot_gif_popup_layout);
            ImageView image = dialog.findViewById(R.id.screenshot_popup_imageview);

            Glide.with(context)
                    .load(collectionWatchface.getWatchfaceGif())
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

            // The GIF dialog's window background is cleared instead of receiving the
            // about_background drawable used for stills.
            dialog.getWindow().setBackgroundDrawable(null);
        } else {

            dialog.setContentView(R.layout.screenshot_popup_layout);
            ImageView image = dialog.findViewById(R.id.screenshot_popup_imageview);

            Glide.with(context)
                    .load(collectionWatchface.getWatchfaceScreenshot())
                    .error(R.drawable.watchface_default)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(image);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Portrait screens give a square of the screen width, e.g. 720x1280 → 720x720;
            // otherwise 1280x720 → 670 wide by 720 high.
            if (SCREEN_WIDTH < SCREEN_HEIGHT) {
                image.setLayoutParams(new LinearLayout.LayoutParams(SCREEN_WIDTH, SCREEN_WIDTH));
            } else {
                image.setLayoutParams(new LinearLayout.LayoutParams(SCREEN_HEIGHT - 50, SCREEN_HEIGHT));
            }
            dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.about_background));
        }
        dialog.show();
    }
}
