/*
 * Fills a list with one row per used promo code record, showing the watch face screenshot, its
 * name, the user's email and the date acquired. getView reuses a recycled row when one is given,
 * binds the record at that position, and wires the screenshot so a touch gives haptic feedback and
 * a tap calls displayImage. displayImage opens a title-less dialog with the same screenshot sized
 * to the screen, closed by tapping the image. The one ImageLoader made in the constructor serves
 * both the rows and the dialog.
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
import com.peltera.watchface.rewards.data.UsedPromoCodeData;
import com.peltera.watchface.rewards.utils.HapticListner;
import com.peltera.watchface.rewards.utils.ImageLoader;
import com.peltera.watchface.rewards.utils.Utils;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

/**
 * The list handed to the constructor is kept by ArrayAdapter and also in
 * usedPromoCodeDataArrayList, so getView reads from the same list the adapter counts rows in.
 */
public class UsedPromoCodesAdapter extends ArrayAdapter<UsedPromoCodeData> {
    private final String TAG = "UsedPromoCodesAdapter";

    private Context context;
    private ArrayList<UsedPromoCodeData> usedPromoCodeDataArrayList;

    public ImageLoader imageLoader;

    public UsedPromoCodesAdapter(Context context, ArrayList<UsedPromoCodeData> usedPromoCodeDataArrayList) {
        super(context, R.layout.usedpromocodes_layout, usedPromoCodeDataArrayList);

        this.context = context;
        this.usedPromoCodeDataArrayList = usedPromoCodeDataArrayList;
        //Initiate ImageLoader Object
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        LayoutInflater inflater = LayoutInflater.from(context);

        // A null convertView means no recycled row is available; the new row is inflated with
        // attachToRoot false because the list attaches the returned view itself.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.usedpromocodes_layout, parent, false);
        } else {
            rowView = convertView;
        }

        // The holder only groups this call's view lookups; it is not stored on the row, so every
        // bind finds each view by id again.
        ViewHolder viewHolder = new ViewHolder();
        final UsedPromoCodeData usedPromoCodeData = usedPromoCodeDataArrayList.get(position);

        //Get watch face photo
        viewHolder.watchFacePhoto = rowView.findViewById(R.id.watchface_imageView);
        imageLoader.displayImage(usedPromoCodeData.getWatchfaceScreenshot(), viewHolder.watchFacePhoto);
        //Add a vibration when watch face is clicked
        viewHolder.watchFacePhoto.setHapticFeedbackEnabled(true);
        viewHolder.watchFacePhoto.setOnTouchListener(new HapticListner());
        viewHolder.watchFacePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The record is captured as a final local, so each row's click shows the
                // screenshot of the record bound to that row at the time.
                displayImage(usedPromoCodeData);
            }
        });

        //Get watch face name
        viewHolder.watchFaceName = rowView.findViewById(R.id.watchfaceName_textView);
        // String.valueOf turns a null name into the text "null" rather than passing null to
        // setText.
        viewHolder.watchFaceName.setText(String.valueOf(usedPromoCodeData.getWatchfaceName()));

        //Get user email
        viewHolder.userEmail = rowView.findViewById(R.id.userEmail_textView);
        viewHolder.userEmail.setText(String.valueOf(usedPromoCodeData.getUserEmail()));

        //Get date acquired
        viewHolder.date = rowView.findViewById(R.id.date_textView);
        viewHolder.date.setText(Utils.getDate(usedPromoCodeData.getDateAquired()));

        return rowView;
    }

    private void displayImage(UsedPromoCodeData usedPromoCodeData){
        // A null or empty screenshot address opens nothing; the null test comes first so equals is
        // never called on null.
        if (usedPromoCodeData.getWatchfaceScreenshot()!= null && !usedPromoCodeData.getWatchfaceScreenshot().equals("")){
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            final int width = size.x;
            final int height = size.y;
            final Dialog dialog = new Dialog(context);
            // The no-title feature has to be requested before setContentView, or the framework
            // throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.screenshot_popup_layout);


            ImageView imageView = dialog.findViewById(R.id.screenshot_popup_imageview);
            imageLoader.displayImage(usedPromoCodeData.getWatchfaceScreenshot(), imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            // A square in portrait, and otherwise a box 50 pixels narrower than the screen height:
            // 1080 x 1920 gives 1080 x 1080, while 1920 x 1080 gives 1030 x 1080.
            if(width < height){
                imageView.setLayoutParams(new LinearLayout.LayoutParams(width, width));
            } else{
                imageView.setLayoutParams(new LinearLayout.LayoutParams(height-50, height));
            }
            dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.about_background));
            dialog.show();
        }
    }

    /**
     * Plain holder for the views getView looks up for one row.
     */
    static class ViewHolder {
        private ImageView watchFacePhoto;
        private AutofitTextView watchFaceName;
        private TextView userEmail;
        private TextView date;
    }
}
