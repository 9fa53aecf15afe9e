/*
 * Shows one row per collection user: profile photo, name, email, validity, registration date,
 * several counts, and the purchased SKUs and promo codes as comma-separated text. getView reuses a
 * recycled row when one is given, loads the photo with Glide, and wires it so a touch gives haptic
 * feedback and a tap calls displayImage. displayImage shows the photo in a title-less dialog
 * through the ImageLoader built in the constructor, closed by tapping the image. Every value comes
 * from the CollectionUser at the row's position in the list shared with ArrayAdapter.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.data.CollectionUser;
import com.peltera.watchface.rewards.utils.HapticListner;
import com.peltera.watchface.rewards.utils.ImageLoader;
import com.peltera.watchface.rewards.utils.Utils;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

/**
 * The list given to the constructor is kept by ArrayAdapter and in userInfoArrayList, so getView
 * reads the same items the adapter counts.
 */
public class UserInfoAdapter extends ArrayAdapter<CollectionUser> {
    private final String TAG = "UserInfoAdapter";

    private Context context;
    private ArrayList<CollectionUser> userInfoArrayList;

    public ImageLoader imageLoader;

    public UserInfoAdapter(Context context, ArrayList<CollectionUser> userInfoArrayList) {
        super(context, R.layout.user_info_layout, userInfoArrayList);

        this.context = context;
        this.userInfoArrayList = userInfoArrayList;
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
            rowView = inflater.inflate(R.layout.user_info_layout, parent, false);
        } else {
            rowView = convertView;
        }

        // The holder is not stored on the row, so every bind looks each of the fourteen views up
        // by id again.
        ViewHolder viewHolder = new ViewHolder();
        final CollectionUser collectionUser = userInfoArrayList.get(position);

        //Get profile photo
        viewHolder.profilePhoto = rowView.findViewById(R.id.profilePhoto_imageView);
        // Glide loads the photo URL into the row, shows default_user_profile if the load fails,
        // and with DiskCacheStrategy.SOURCE keeps the downloaded original on disk rather than a
        // resized copy.
        Glide.with(context)
                .load(collectionUser.getPhotoUrl())
                .error(R.drawable.default_user_profile)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(viewHolder.profilePhoto);
        //Add a vibration when profile photo is clicked
        viewHolder.profilePhoto.setHapticFeedbackEnabled(true);
        viewHolder.profilePhoto.setOnTouchListener(new HapticListner());
        viewHolder.profilePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The final local ties each row's click to the user bound to that row when the
                // listener was set.
                displayImage(collectionUser);
            }
        });

        //Get user name
        viewHolder.userName = rowView.findViewById(R.id.userName_textView);
        // Name and email go to setText directly, where a null value leaves the view empty instead
        // of showing "null".
        viewHolder.userName.setText(collectionUser.getDisplayName());

        //Get user email
        viewHolder.userEmail = rowView.findViewById(R.id.userEmail_textView);
        viewHolder.userEmail.setText(collectionUser.getEmail());

        //Get if user is valid
        viewHolder.validUser = rowView.findViewById(R.id.validUser_textView);
        // The stored flag is inverted for display, so a user whose isInvalidUser() is false reads
        // "Valid: true".
        viewHolder.validUser.setText("Valid: " + !collectionUser.isInvalidUser());

        //Get date of user registration
        viewHolder.regDate = rowView.findViewById(R.id.regDate_textView);
        viewHolder.regDate.setText("Date: " + Utils.getDate(collectionUser.getRegistrationDate()));

        //Get watchface original count
        viewHolder.original = rowView.findViewById(R.id.originalNumber_textView);
        // Each count goes through String.valueOf to become text; a bare int given to setText would
        // be looked up as a string resource id instead.
        viewHolder.original.setText(String.valueOf(collectionUser.getWatchfaceOriginalCount()));

        //Get installed watch faces
        viewHolder.installed = rowView.findViewById(R.id.installedNumber_textView);
        viewHolder.installed.setText(String.valueOf(collectionUser.getInstalledWatchfaces()));

        //Get premium number
        viewHolder.premium = rowView.findViewById(R.id.premiumNumber_textView);
        viewHolder.premium.setText(String.valueOf(collectionUser.getPremiumWatchfaceCount()));

        //Get promo codes available
        viewHolder.available = rowView.findViewById(R.id.availableNumber_textView);
        viewHolder.available.setText(String.valueOf(collectionUser.getPromoCodesAvailable()));

        //Get promo codes bonus
        viewHolder.bonus = rowView.findViewById(R.id.bonusNumber_textView);
        viewHolder.bonus.setText(String.valueOf(collectionUser.getPromoCodesBonus()));

        //Get promo codes used number
        viewHolder.used = rowView.findViewById(R.id.usedNumber_textView);
        viewHolder.used.setText(String.valueOf(collectionUser.getPromoCodesUsed()));

        //Get purchased number
        viewHolder.purchased = rowView.findViewById(R.id.purchasedNumber_textView);
        // size() is called here and below with no null check, so getPurchasedSkus has to return a
        // list, possibly empty.
        viewHolder.purchased.setText(String.valueOf(collectionUser.getPurchasedSkus().size()));

        //Get purchased skus
        viewHolder.purchasedSkus = rowView.findViewById(R.id.purchasedSkus_textView);
        if(collectionUser.getPurchasedSkus().size() > 0){
            StringBuilder stringBuilder = new StringBuilder();
            for(String sku : collectionUser.getPurchasedSkus()) {
                // Only the text before the first comma of each SKU is kept and each entry is
                // followed by ", "; ["a,1", "b,2"] builds "a, b, ".
                stringBuilder.append(sku.split(",")[0] + ", ");
            }
            // Cutting the last two characters drops the trailing ", ", so the example shows "a,
            // b"; the size check above keeps this from running on an empty builder.
            viewHolder.purchasedSkus.setText(stringBuilder.substring(0, stringBuilder.length() - 2));
        } else{
            viewHolder.purchasedSkus.setText("None");
        }

        //Get promo codes
        viewHolder.promoCodes = rowView.findViewById(R.id.promoCodes_textView);
        // Each code is cut at its first underscore and the "com.peltera.watchface." prefix is
        // dropped, e.g. "com.peltera.watchface.alpha_X1" shows as "alpha". Entries are joined and
        // trimmed as above, and an empty list shows "None".
        if(collectionUser.getPromoCodeList().size() > 0){
            StringBuilder stringBuilder = new StringBuilder();
            for(String promoCode: collectionUser.getPromoCodeList()) {
                // A code with no underscore is kept whole before the prefix is removed, since
                // split then returns the full string as its only element.
                stringBuilder.append(promoCode.split("_")[0].replace("com.peltera.watchface.", "") + ", ");
            }
            viewHolder.promoCodes.setText(stringBuilder.substring(0, stringBuilder.length() - 2));
        } else{
            viewHolder.promoCodes.setText("None");
        }


        return rowView;
    }

    private void displayImage(CollectionUser collectionUser){
        // A null or empty photo address opens nothing; the null test comes first so equals is
        // never called on null.
        if (collectionUser.getPhotoUrl()!= null && !collectionUser.getPhotoUrl().equals("")){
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
            imageLoader.displayImage(collectionUser.getPhotoUrl(), imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            // A square in portrait, and otherwise 50 pixels narrower than the height: 1080 x 1920
            // gives 1080 x 1080, while 1920 x 1080 gives 1030 x 1080.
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
     * Holds the views getView fills for one user row.
     */
    static class ViewHolder {
        private ImageView profilePhoto;
        private AutofitTextView userName;
        private AutofitTextView userEmail;
        private TextView validUser;
        private TextView regDate;
        private TextView original;
        private TextView installed;
        private TextView premium;
        private TextView available;
        private TextView bonus;
        private TextView used;
        private TextView purchased;
        private TextView purchasedSkus;
        private TextView promoCodes;
    }
}
