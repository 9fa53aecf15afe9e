/*
 * Shows one user's used promo codes as a list sorted by watch face name, or a no-codes message
 * when there are none, plus a claim button. The hosting context must implement
 * OnUserPromoCodesFragmentListener, since onAttach throws otherwise, and the button forwards to
 * onClaimPromoCode only while the count last given to setPromoCodesLayout is above zero.
 * loadUserData converts a CollectionUser through Utils.getPromoCodesFromUser and passes the result
 * to loadPromoCodes, which sorts it, binds a new adapter and switches the loading, list and empty
 * views.
 */
package com.peltera.watchface.rewards.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.adapters.UserPromoCodesAdapter;
import com.peltera.watchface.rewards.data.CollectionUser;
import com.peltera.watchface.rewards.data.UsedPromoCode;
import com.peltera.watchface.rewards.utils.Constants;
import com.peltera.watchface.rewards.utils.HapticListner;
import com.peltera.watchface.rewards.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

import me.grantland.widget.AutofitTextView;

public class UserPromoCodesFragment extends Fragment {
    private final String TAG = "UserPromoCodesFragment";
    private static SharedPreferences sharedPrefs;
    /**
     * Static, so all instances of this fragment share these fields, and each onCreateView replaces
     * them.
     */
    private static SharedPreferences.Editor prefEditor;
    private CollectionUser user;
    private UserPromoCodesAdapter userPromoCodesAdapter;
    private Button claimPromoCodeButton;
    private ArrayList<UsedPromoCode> usedPromoCodesArrayList;
    private ListView listView;
    private View rootView;
    private LinearLayout mainLinearLayout;
    private LinearLayout availablePromoCodesLayout;
    private RelativeLayout loadingPanel;
    private TextView noWatchFacesTextView;
    private AutofitTextView promoCodesAutofitTextView;
    /**
     * Set only by setPromoCodesLayout and read by the claim button, so it stays 0 until that
     * method is called.
     */
    private int availablePromoCodes = 0;

    private OnUserPromoCodesFragmentListener listener;

    public UserPromoCodesFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Open shared preferences
        sharedPrefs = getContext().getSharedPreferences(Constants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        rootView = inflater.inflate(R.layout.fragment_user_promocodes, container, false);

        mainLinearLayout = rootView.findViewById(R.id.userPromoCodesMain_linearLayout);
        claimPromoCodeButton = rootView.findViewById(R.id.claimPromoCode_button);

        claimPromoCodeButton.setHapticFeedbackEnabled(true);
        claimPromoCodeButton.setOnTouchListener(new HapticListner());
        claimPromoCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is ignored when no codes are available, so the host is never asked to
                // claim with a count of zero or less.
                if(availablePromoCodes > 0) {
                    listener.onClaimPromoCode();
                }
            }
        });

        loadingPanel = rootView.findViewById(R.id.userPromoCodes_loadingPanel);
        noWatchFacesTextView = rootView.findViewById(R.id.noPromoCodes_textView);

        // Get the available promo code layout
        availablePromoCodesLayout = rootView.findViewById(R.id.availablePromoCodes_linearLayout);
        promoCodesAutofitTextView = rootView.findViewById(R.id.availablePromoCodes_autofitTextView);

        // Any list passed in before the views existed is replaced here by an empty one.
        usedPromoCodesArrayList = new ArrayList<>();
        userPromoCodesAdapter = new UserPromoCodesAdapter(getContext(), usedPromoCodesArrayList);
        listView = rootView.findViewById(R.id.userPromoCodes_listView);
        listView.setAdapter(userPromoCodesAdapter);

        if (usedPromoCodesArrayList != null){
            // With the empty list this hides the loading panel and shows the no-codes text until
            // data is loaded.
            loadPromoCodes(usedPromoCodesArrayList);
        }

        return rootView;
    }

    /**
     * Load the user data into the fragment
     */
    public void loadUserData(CollectionUser user){
        // load the promo code list
        usedPromoCodesArrayList = Utils.getPromoCodesFromUser(user);
        loadPromoCodes(usedPromoCodesArrayList);
    }

    /**
     * Load the list of used promo codes into the list view
     */
    public void loadPromoCodes(ArrayList<UsedPromoCode> promoCodeList) {
        Log.d(TAG, "loadPromoCodes: usedPromoCodesArrayList: " + (promoCodeList != null ? promoCodeList.size() : 0));
        // The field takes the caller's list itself, so the sort below reorders the caller's list
        // too.
        usedPromoCodesArrayList = promoCodeList;
        // If this runs before onCreateView, the views are still null; the resulting
        // NullPointerException is caught and printed, and no view changes.
        try {
            if (usedPromoCodesArrayList != null) {
                if (usedPromoCodesArrayList.size() > 0) {
                    Collections.sort(usedPromoCodesArrayList, new Sorter());
                    // A new adapter is bound because the list object may differ from the one the
                    // previous adapter holds.
                    userPromoCodesAdapter = new UserPromoCodesAdapter(getContext(), usedPromoCodesArrayList);
                    listView.setAdapter(userPromoCodesAdapter);
                    userPromoCodesAdapter.notifyDataSetChanged();

                    noWatchFacesTextView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    loadingPanel.setVisibility(View.GONE);
                    mainLinearLayout.setVisibility(View.VISIBLE);

                } else {
                    // No promo codes found
                    noWatchFacesTextView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);

                    loadingPanel.setVisibility(View.GONE);
                    mainLinearLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // No promo codes found
                noWatchFacesTextView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

                loadingPanel.setVisibility(View.GONE);
                mainLinearLayout.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show layout to claim promo code
     */
    public void setPromoCodesLayout(int promoCodes){
        // The count is stored even when the views don't exist yet, so the claim button still
        // works; the layout's visibility is only updated once availablePromoCodesLayout is set.
        availablePromoCodes = promoCodes;
        // Get the promo code layout
        if (availablePromoCodesLayout != null) {
            if (promoCodes > 0) {
                // More than one promo code available
                if (promoCodes > 1) {
                    promoCodesAutofitTextView.setText(R.string.promo_codes_available);
                } else {
                    // One promo code available
                    promoCodesAutofitTextView.setText(R.string.promo_code_available);
                }
                // Show the layout
                availablePromoCodesLayout.setVisibility(View.VISIBLE);
            } else {
                availablePromoCodesLayout.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public class Sorter implements Comparator<UsedPromoCode>
    {
        @Override
        public int compare(UsedPromoCode left, UsedPromoCode right)
        {
            // Ascending by watch face name. A null name sorts as "".
            return Objects.toString(left.getWatchfaceName(), "").compareTo(Objects.toString(right.getWatchfaceName(), ""));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is taken from the attaching context, so an activity that does not implement the
        // interface stops the fragment from attaching.
        if (context instanceof OnUserPromoCodesFragmentListener) {
            listener = (OnUserPromoCodesFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnUserPromoCodesFragmentListener");
        }
    }

    public interface OnUserPromoCodesFragmentListener {
        void onClaimPromoCode();
    }

}
