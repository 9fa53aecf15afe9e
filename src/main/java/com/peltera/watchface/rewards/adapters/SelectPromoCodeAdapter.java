/*
 * Lists CollectionPromoCode items for selection. Each row shows the face name, a code count label
 * and a screenshot loaded through ImageLoader. The count label is worked out from the item's
 * credit value rather than read directly. Tapping the screenshot opens a dialog that plays the
 * face's GIF through Glide when one is set, or otherwise shows the screenshot through ImageLoader,
 * sized from the screen dimensions.
 */
package com.peltera.watchface.rewards.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.data.CollectionPromoCode;
import com.peltera.watchface.rewards.utils.FileCache;
import com.peltera.watchface.rewards.utils.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class SelectPromoCodeAdapter extends ArrayAdapter<CollectionPromoCode> {

    private final String TAG = SelectPromoCodeAdapter.class.getSimpleName();
    private Context context;
    private ArrayList<CollectionPromoCode> promoCodesArrayList;
    /**
     * Created once from the application context and used for both the row screenshots and the
     * static popup image.
     */
    public ImageLoader imageLoader;

    public SelectPromoCodeAdapter(Context context, ArrayList<CollectionPromoCode> promoCodesArrayList) {
        super(context, R.layout.promocodes_selector_layout, promoCodesArrayList);
        this.context = context;
        this.promoCodesArrayList = promoCodesArrayList;
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        final LayoutInflater inflater = LayoutInflater.from(context);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.promocodes_selector_layout, parent, false);
        }

        // A new holder per call, never set as the view's tag, so it just collects this call's
        // lookups.
        viewHolder = new ViewHolder();

        final CollectionPromoCode collectionPromoCode = promoCodesArrayList.get(position);

        viewHolder.watchfaceTitle = convertView.findViewById(R.id.watchFaceTitle_textView);
        viewHolder.watchfaceTitle.setText(collectionPromoCode.getWatchfaceName());

        viewHolder.promoCodes = convertView.findViewById(R.id.promoCodes_textView);
        // Maps credits to a two-value label: credits of 2, 3 or more show "2"; credits of 1, 0 or
        // below show "1".
        if (collectionPromoCode.getPromoCodeCredits() > 1) {
            viewHolder.promoCodes.setText("2");
        }else {
            viewHolder.promoCodes.setText("1");
        }

        viewHolder.screenShot = convertView.findViewById(R.id.screenShot_imageView);
        imageLoader.displayImage(collectionPromoCode.getWatchfaceScreenshot(), viewHolder.screenShot);

        // The listener captures this call's item, so the dialog follows the item the row was bound
        // to last.
        viewHolder.screenShot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayImage(collectionPromoCode);
            }
        });

        return convertView;
    }

    static class ViewHolder {
        private TextView promoCodes;
        private ImageView screenShot;
        private AutofitTextView watchfaceTitle;
    }

    /**
     * Shows the selected face's image in a title-less dialog that closes when the image is
     * clicked; it is built fresh on every tap.
     */
    private void displayImage(CollectionPromoCode collectionPromoCode) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        final int SCREEN_WIDTH = point.x;
        final int SCREEN_HEIGHT = point.y;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Chooses the GIF layout only for a GIF string with two or more characters; "" or one
        // character goes to the static branch.
        if (!collectionPromoCode.getWatchfaceGif().equals("") && collectionPromoCode.getWatchfaceGif().length() > 1) {
            dialog.setContentView(R.layout.screenshot_gif_popup_layout);
            ImageView image = dialog.findViewById(R.id.screenshot_popup_imageview);

            // Glide plays the GIF, shows watchface_default when loading fails, and caches the
            // source data on disk.
            Glide.with(context)
                    .load(collectionPromoCode.getWatchfaceGif())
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

            // The GIF popup clears its window background instead of using the about_background
            // drawable set for stills.
            dialog.getWindow().setBackgroundDrawable(null);
        } else {

            dialog.setContentView(R.layout.screenshot_popup_layout);
            ImageView image = dialog.findViewById(R.id.screenshot_popup_imageview);
            imageLoader.displayImage(collectionPromoCode.getWatchfaceScreenshot(), image);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Example: 1080x1920 gives a 1080x1080 image; 1920x1080 gives one 1030 wide and 1080
            // high.
            if (SCREEN_WIDTH < SCREEN_HEIGHT) {
                image.setLayoutParams(new LinearLayout.LayoutParams(SCREEN_WIDTH, SCREEN_WIDTH));
            } else {
                image.setLayoutParams(new LinearLayout.LayoutParams(SCREEN_HEIGHT - 50, SCREEN_HEIGHT));
            }
            dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.about_background));
        }
        dialog.show();
    }

    /**
     * Reads a file named by link from FileCache's cache directory and decodes it; a missing file
     * prints the stack trace and returns null, as does data that cannot be decoded.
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
