/*
 * Lists the promo codes a user holds, one row each with the watch face name, an expiry line and a
 * screenshot. A tap on the screenshot calls displayImage, and the row's button opens the Play
 * Store redeem address with the code attached. displayImage picks between two popups: the static
 * screenshot through ImageLoader when the record's GIF address is empty or a single character,
 * otherwise the animated GIF through Glide. loadImageFromStorage decodes a bitmap from a named
 * file under the FileCache directory.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.data.UsedPromoCode;
import com.peltera.watchface.rewards.utils.FileCache;
import com.peltera.watchface.rewards.utils.HapticListner;
import com.peltera.watchface.rewards.utils.ImageLoader;
import com.peltera.watchface.rewards.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class UserPromoCodesAdapter extends ArrayAdapter<UsedPromoCode> {
    private final String TAG = "UserPromoCodesAdapter";

    private Context context;
    private ArrayList<UsedPromoCode> usedPromoCodeArrayList;

    public ImageLoader imageLoader;

    public UserPromoCodesAdapter(Context context, ArrayList<UsedPromoCode> usedPromoCodeArrayList) {
        super(context, R.layout.user_promocodes_layout, usedPromoCodeArrayList);

        this.context = context;
        this.usedPromoCodeArrayList = usedPromoCodeArrayList;
        //Initiate ImageLoader Object
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        LayoutInflater inflater = LayoutInflater.from(context);

        // A null convertView means no recycled row exists; the new row is inflated with
        // attachToRoot false because the list attaches the returned view itself.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.user_promocodes_layout, parent, false);
        } else {
            rowView = convertView;
        }

        // The holder is not kept on the row, so each bind finds the four views by id again.
        ViewHolder viewHolder = new ViewHolder();
        final UsedPromoCode usedPromoCode = usedPromoCodeArrayList.get(position);

        //Get watch face name
        viewHolder.watchfaceTitle = rowView.findViewById(R.id.watchFaceTitle_textView);
        viewHolder.watchfaceTitle.setText(usedPromoCode.getWatchfaceName());

        //Get promo code expiry date
        viewHolder.promoCodeExpiry = rowView.findViewById(R.id.promoCodeExpiry_textView);
        // The expiry line joins the localized "expires" string, a space and whatever
        // Utils.parseDate makes of the stored expiry value.
        viewHolder.promoCodeExpiry.setText(context.getString(R.string.expires) + " " + Utils.parseDate(context, usedPromoCode.getPromoCodeExpiry()));

        //Get watch face screenshot
        viewHolder.screenShot = rowView.findViewById(R.id.screenShot_imageView);
        imageLoader.displayImage(usedPromoCode.getWatchfaceScreenshot(), viewHolder.screenShot);
        /* set OnClickListener for the screenshot */
        viewHolder.screenShot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The final local ties the popup to the record bound to this row.
                displayImage(usedPromoCode);
            }
        });

        //Open promo code button
        viewHolder.copyButton = rowView.findViewById(R.id.promoCodesCopy_button);
        viewHolder.copyButton.setOnTouchListener(new HapticListner());
        viewHolder.copyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The promo code becomes the code query value of the redeem address, and the VIEW
                // intent goes to whichever app handles that address.
                intent.setData(Uri.parse("https://play.google.com/redeem?code=" + usedPromoCode.getPromoCode()));
                context.startActivity(intent);
            }
        });

        return rowView;
    }

    /**
     * The dialog is always built and shown here; only its layout, loader and background depend on
     * the GIF address.
     */
    private void displayImage(UsedPromoCode usedPromoCode) {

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
        // popup; getWatchfaceGif must not return null, since equals is called on it directly.
        if (usedPromoCode.getWatchfaceGif().equals("") || usedPromoCode.getWatchfaceGif().length() <= 1) {

            dialog.setContentView(R.layout.screenshot_popup_layout);

            ImageView imageView = dialog.findViewById(R.id.screenshot_popup_imageview);

            imageLoader.displayImage(usedPromoCode.getWatchfaceScreenshot(), imageView);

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
                    .load(usedPromoCode.getWatchfaceGif())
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
     * Holds the views getView fills for one promo code row.
     */
    static class ViewHolder {
        private AutofitTextView watchfaceTitle;
        private TextView promoCodeExpiry;
        private ImageView screenShot;
        private ImageButton copyButton;
    }
}
