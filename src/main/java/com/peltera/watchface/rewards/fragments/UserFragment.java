/*
 * Shows the signed-in user's profile header and a two-tab pager for watch faces and promo codes,
 * and keeps both in step with that user's Firestore document. Loading starts in createUser, either
 * from onCreateView when write-external-storage permission is already granted or later through
 * onWritePermissionGranted. createUser reads the document once and also attaches a snapshot
 * listener. Both paths set the shared user field, recompute the available promo code count and
 * refresh the header and tabs; snapshots also notify the host activity. The host must implement
 * OnUserFragmentInteractionListener.
 */
package com.peltera.watchface.rewards.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.data.CollectionUser;
import com.peltera.watchface.rewards.utils.Constants;
import com.peltera.watchface.rewards.utils.SecurePreferences;
import com.peltera.watchface.rewards.utils.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import me.grantland.widget.AutofitTextView;

public class UserFragment extends Fragment {

    private final String TAG = "UserFragment";

    private View rootView;

    /**
     * Holds the last document read by either the one-time get or the snapshot listener;
     * loadProfileData and updatePromoCodes do nothing while it is null.
     */
    private CollectionUser user;

    private UserSectionsPagerAdapter tabAdapter;
    private ViewPager viewPager;
    private SmartTabLayout viewPagerTab;

    private FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    private DocumentReference documentReference;
    private ListenerRegistration documentListener;

    /**
     * The tab fragments are created once and handed out by the pager adapter, so this class can
     * call into them directly even before their pages are shown. After a restore, onCreate swaps
     * in the ones the pager brings back.
     */
    private UserWatchfaceFragment userWatchfaceFragment = new UserWatchfaceFragment();
    private UserPromoCodesFragment userPromoCodesFragment = new UserPromoCodesFragment();

    private RoundedImageView profileImageView;
    private AutofitTextView userNameTextView;
    private AutofitTextView emailTextView;
    private TextView availablePromoCodesTextView;

    /**
     * Holds the raw sum first and is then clamped in place by setPromoCodesAvailable, so callers
     * must call that method before displaying the value or passing it on.
     */
    private int promoCodesAvailable;

    private SecurePreferences securePreferences;
    /**
     * Static, so one preferences handle is shared by all instances and is reassigned in each
     * onCreate; setPromoCodesAvailable reads the masterOnOff flag from it.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;

    // Callback to the host activity
    private OnUserFragmentInteractionListener listener;

    /**
     * Lets the host activity receive each user object delivered by the snapshot listener.
     */
    public interface OnUserFragmentInteractionListener {
        void onUserDataChanged(CollectionUser collectionUser);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof UserWatchfaceFragment) {
                userWatchfaceFragment = (UserWatchfaceFragment) child;
            } else if (child instanceof UserPromoCodesFragment) {
                userPromoCodesFragment = (UserPromoCodesFragment) child;
            }
        }
        sharedPrefs = getContext().getSharedPreferences("Rewards_Prefs", Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // Stores the clamped promo code count written by setPromoCodesAvailable.
        securePreferences = new SecurePreferences(getContext(), "preferences", "SECURE_PREFS_KEY_PLACEHOLDER", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_user, container, false);

        setupFields();

        // Without the permission nothing is loaded here; onWritePermissionGranted starts the same
        // load later.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            createUser();
        }

        return rootView;
    }

    public void onWritePermissionGranted() {
        Log.d(TAG, "Permission granted.");
        createUser();
    }


    private void setupFields() {

        tabAdapter = new UserSectionsPagerAdapter(getChildFragmentManager());
        viewPager = rootView.findViewById(R.id.container);
        viewPager.setAdapter(tabAdapter);
        // With only two pages, a limit of 2 keeps both tab fragments' views alive while the other
        // tab is shown.
        viewPager.setOffscreenPageLimit(2);
        viewPagerTab = rootView.findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(viewPager);

        profileImageView = rootView.findViewById(R.id.profile_imageView);
        userNameTextView = rootView.findViewById(R.id.profile_userName_textView);
        emailTextView = rootView.findViewById(R.id.profile_email_textView);
        availablePromoCodesTextView = rootView.findViewById(R.id.profile_availablePromoCodes_textView);
    }

    private void loadProfileData() {
        Log.d(TAG, "loadProfileData: ");
        try {
            if(user != null) {

                // Example: 3 available + 2 bonus − 6 used = −1, which setPromoCodesAvailable then
                // raises to 0.
                promoCodesAvailable = user.getPromoCodesAvailable() + user.getPromoCodesBonus() - user.getPromoCodesUsed();
                setPromoCodesAvailable();
                if (user.getPhotoUrl() != null) {
                    Glide
                            .with(this)
                            .load(user.getPhotoUrl())
                            .error(R.drawable.default_user_profile)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(profileImageView);
                }

                userNameTextView.setText(user.getDisplayName());
                emailTextView.setText(user.getEmail());
                availablePromoCodesTextView.setText(String.valueOf(promoCodesAvailable));

                // Pushes the user's code list and the clamped count into the promo codes tab.
                if(userPromoCodesFragment != null) {

                    userPromoCodesFragment.loadPromoCodes(Utils.getPromoCodesFromUser(user));
                    userPromoCodesFragment.setPromoCodesLayout(promoCodesAvailable);
                }
            }
        } catch(IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void setPromoCodesAvailable() {
        //If masterOnOff is not set or the total is negative, availableCodes = 0
        try {
            // The flag defaults to false, so a missing entry also zeroes the count; the negative
            // check after it keeps the result at 0 or above.
            if(!sharedPrefs.getBoolean("masterOnOff", false)) {

                promoCodesAvailable = 0;
            }
            if(promoCodesAvailable < 0) {

                promoCodesAvailable = 0;
            }

            // The value is saved after clamping, so the stored string is never negative.
            securePreferences.put("promoCodesAvailable", String.valueOf(promoCodesAvailable));

        } catch(NullPointerException npe) {
            npe.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the count from the current user and refreshes only the count text and the promo
     * codes tab, leaving the name, email and photo unchanged.
     */
    public void updatePromoCodes() {

        if(user != null) {

            Log.d(TAG, "updatePromoCodes: ");

            promoCodesAvailable = user.getPromoCodesAvailable() + user.getPromoCodesBonus() - user.getPromoCodesUsed();
            setPromoCodesAvailable();

            availablePromoCodesTextView.setText(String.valueOf(promoCodesAvailable));
            if(userPromoCodesFragment != null) {
                userPromoCodesFragment.loadPromoCodes(Utils.getPromoCodesFromUser(user));
                userPromoCodesFragment.setPromoCodesLayout(promoCodesAvailable);
            }
        }
    }

    public void setPromoTabCurrent() {
        // Index 1 is the promo codes tab in UserSectionsPagerAdapter.getItem.
        viewPager.setCurrentItem(1);
    }

    public void createUser() {

        // The document id is the signed-in user's email, so this needs a current Firebase user.
        documentReference = FirebaseFirestore.getInstance().document(Constants.COLLECTION_USERS + "/" + firebaseAuth.getCurrentUser().getEmail());
        documentReference.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                if(task.isSuccessful()){

                    Log.d(TAG, "createUser: Success");

                    DocumentSnapshot documentSnapshot = task.getResult();
                    // A missing document leaves the fragment showing whatever it already had;
                    // nothing is cleared.
                    if(documentSnapshot.exists()){

                        user = documentSnapshot.toObject(CollectionUser.class);
                        loadProfileData();
                        if(userWatchfaceFragment != null) {
                            Log.d(TAG, "loadWatchFaces addOnCompleteListener: ");
                            // Only the one-time get triggers the full watch face load and
                            // loadUserData; snapshot events below refresh premium status and promo
                            // codes instead.
                            userWatchfaceFragment.loadWatchFaces();
                        }

                        if(userPromoCodesFragment != null) {
                            userPromoCodesFragment.loadUserData(user);
                        }
                    }
                }

                else{

                    Log.d(TAG, "createUser: Failed");
                }
            }
        });

        // Removed with the view in onDestroyView, so it keeps following the document while the
        // activity is stopped. Its first event also delivers the current document, so the data is
        // loaded on top of the one-time get.
        documentListener = documentReference.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {

                Log.d(TAG,"SnapshotListener: onEvent");

                // The snapshot is null when the listener reports an error
                if(documentSnapshot != null && documentSnapshot.exists()) {

                    // Each snapshot replaces user, so edits to the document reach the header, the
                    // promo tab and the host without another get.
                    user = documentSnapshot.toObject(CollectionUser.class);
                    loadProfileData();
                    updatePromoCodes();
                    // The host receives every new user object; this call depends on listener
                    // having been set in onAttach.
                    listener.onUserDataChanged(user);

                    if(userWatchfaceFragment != null) {
                        Log.d(TAG, "loadWatchFaces addOnCompleteListener: ");
                        userWatchfaceFragment.updatePremiumStatus();
                    }
                }
            }
        });
    }

    public void updatePremiumStatus() {

        if(userWatchfaceFragment != null) {
            userWatchfaceFragment.updatePremiumStatus();
        }
    }


    /**
     * Hands out the two tab fragments held in fields instead of creating new ones, so this class
     * and the pager share the same instances.
     */
    public class UserSectionsPagerAdapter extends FragmentPagerAdapter {

        public UserSectionsPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override public Fragment getItem(int position) {

            switch (position) {

                case 0:
                    return userWatchfaceFragment;

                case 1:
                    return userPromoCodesFragment;
            }
            // Only positions 0 and 1 are requested, because getCount returns 2.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.my_watchfaces);
                case 1:
                    return getString(R.string.my_promo_codes);

            }
            return null;
        }

        @Override public int getCount() {
            return 2;
        }

        @Override public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that every page is stale whenever notifyDataSetChanged
            // is called, so it rebuilds them.
            return POSITION_NONE;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the callback fails at once with a
        // RuntimeException.
        if (context instanceof OnUserFragmentInteractionListener) {
            listener = (OnUserFragmentInteractionListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnUserFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (documentListener != null) {
            // After removal, no snapshot can reach loadProfileData or the host callback.
            documentListener.remove();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the activity.
        listener = null;
    }
}
