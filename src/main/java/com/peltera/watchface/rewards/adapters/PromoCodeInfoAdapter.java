/*
 * Shows one row per CollectionPromoCode with the watch face screenshot, name, used and remaining
 * code counts, credits and expiry. Used and remaining are not stored on the item. Both are derived
 * from its declared quantity and the size of its code list. Tapping the screenshot opens a dialog
 * with the screenshot sized from the screen dimensions, and tapping the dialog image closes it.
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
import android.widget.TextView;

import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.data.CollectionPromoCode;
import com.peltera.watchface.rewards.utils.HapticListner;
import com.peltera.watchface.rewards.utils.ImageLoader;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class PromoCodeInfoAdapter extends ArrayAdapter<CollectionPromoCode> {

    private final String TAG = "UserInfoAdapter";
    private Context context;
    private ArrayList<CollectionPromoCode> promoCodeInfoArrayList;
    /**
     * One ImageLoader per adapter, built from the application context and shared by row thumbnails
     * and the popup.
     */
    public ImageLoader imageLoader;

    public PromoCodeInfoAdapter(Context context, ArrayList<CollectionPromoCode> promoCodeInfoArrayList) {
        super(context, R.layout.promocode_info_layout, promoCodeInfoArrayList);
        this.context = context;
        this.promoCodeInfoArrayList = promoCodeInfoArrayList;
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final ViewHolder viewHolder;
        final LayoutInflater inflater = LayoutInflater.from(context);

        if (view == null) {
            view = inflater.inflate(R.layout.promocode_info_layout, parent, false);
        }

        // The holder is rebuilt on each call and not attached to the view, so it only groups this
        // call's lookups.
        viewHolder = new ViewHolder();

        final CollectionPromoCode collectionPromoCode = promoCodeInfoArrayList.get(position);

        viewHolder.watchFacePhoto = view.findViewById(R.id.watchface_imageView);
        imageLoader.displayImage(collectionPromoCode.getWatchfaceScreenshot(), viewHolder.watchFacePhoto);
        viewHolder.watchFacePhoto.setHapticFeedbackEnabled(true);
        viewHolder.watchFacePhoto.setOnTouchListener(new HapticListner());
        // The listener captures this call's item, so the popup always shows the screenshot of the
        // item the row currently holds.
        viewHolder.watchFacePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayImage(collectionPromoCode);
            }
        });

        viewHolder.watchFaceName = view.findViewById(R.id.watchfaceName_textView);
        viewHolder.watchFaceName.setText(String.valueOf(collectionPromoCode.getWatchfaceName()));

        viewHolder.used = view.findViewById(R.id.usedNumber_textView);
        // Treats the code array as the codes still left: quantity 10 with 3 codes in the array
        // shows 7 used and 3 remaining.
        int used = collectionPromoCode.getPromoCodeQuantity() - collectionPromoCode.getPromoCodesArray().size();
        viewHolder.used.setText(String.valueOf(used));

        viewHolder.remaining = view.findViewById(R.id.remainingNumber_textView);
        viewHolder.remaining.setText(String.valueOf(collectionPromoCode.getPromoCodesArray().size()));

        viewHolder.credits = view.findViewById(R.id.creditsNumber_textView);
        // Credits and expiry go through String.valueOf, so they are shown as text whatever value
        // type the getters return.
        viewHolder.credits.setText(String.valueOf(collectionPromoCode.getPromoCodeCredits()));

        viewHolder.expiry = view.findViewById(R.id.expiryNumber_textView);
        viewHolder.expiry.setText(String.valueOf(collectionPromoCode.getPromoCodeExpiry()));

        return view;
    }

    static class ViewHolder {
        private TextView expiry;
        private TextView credits;
        private TextView remaining;
        private TextView used;
        private ImageView watchFacePhoto;
        private AutofitTextView watchFaceName;
    }

    /**
     * Opens no dialog when the screenshot link is null or empty, so tapping a row without a
     * screenshot does nothing; unlike the other popups, it has no GIF branch.
     */
    private void displayImage(CollectionPromoCode collectionPromoCode) {
        if (collectionPromoCode.getWatchfaceScreenshot() != null && !collectionPromoCode.getWatchfaceScreenshot().equals("")) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            final int SCREEN_WIDTH = point.x;
            final int SCREEN_HEIGHT = point.y;

            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.screenshot_popup_layout);
            ImageView image = dialog.findViewById(R.id.screenshot_popup_imageview);
            imageLoader.displayImage(collectionPromoCode.getWatchfaceScreenshot(), image);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Example: a 1080x1920 portrait screen sizes the image 1080x1080; a 1920x1080
            // landscape screen sizes it 1030 wide and 1080 high.
            if (SCREEN_WIDTH < SCREEN_HEIGHT) {
                image.setLayoutParams(new LinearLayout.LayoutParams(SCREEN_WIDTH, SCREEN_WIDTH));
            } else {
                image.setLayoutParams(new LinearLayout.LayoutParams(SCREEN_HEIGHT - 50, SCREEN_HEIGHT));
            }
            // The dialog gets the about_background drawable behind the image, and is shown only
            // after its content and sizing are set.
            dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.about_background));
            dialog.show();
        }
    }
}
