/*
 * Shows the documents of the Firestore users collection as a sortable list, with summary figures
 * above it. onCreateView inflates the views, wires the sort spinner through setupFields and starts
 * loadUsers. When the one-shot query succeeds, its callback builds a new user list, fills the
 * figures with loadTopData, rebuilds the adapter and reapplies the spinner's current sort by
 * calling its listener directly. The spinner listener and the query callback both work on the
 * userInfoArrayList and userInfoAdapter fields, so each sort reorders that list in place and then
 * notifies the adapter.
 */
package com.peltera.watchface.rewards.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.adapters.UserInfoAdapter;
import com.peltera.watchface.rewards.data.CollectionUser;
import com.peltera.watchface.rewards.utils.Constants;
import com.peltera.watchface.rewards.utils.HapticListner;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class UserInfoFragment extends Fragment {
    private final String TAG = "UserInfoFragment";
    /**
     * Static, so every instance of this fragment shares these two fields, and each onCreateView
     * overwrites them.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private CollectionUser user;
    private CollectionReference collectionReference;

    private View rootView;
    private RelativeLayout loadingPanel;
    private LinearLayout mainLinearLayout;
    private ListView listView;
    private UserInfoAdapter userInfoAdapter;
    private ArrayList<CollectionUser> userInfoArrayList;

    private TextView usersTextView, maxTextView, purchasedTextView, premiumTextView, usedTextView;
    private Spinner sortSpinner;

    /*
     * Firebase Authentication
     * */
    private FirebaseAuth firebaseAuth;

    /**
     * Constructor to preset fields on fragment
     */
    public UserInfoFragment() {
        firebaseAuth = FirebaseAuth.getInstance();
    }

    /**
     * Create fragment view with data
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Open shared preferences
        sharedPrefs = getContext().getSharedPreferences(Constants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        rootView = inflater.inflate(R.layout.fragment_userinfo_tab, container, false);

        // The list starts empty, so the adapter bound below shows nothing until loadUsers replaces
        // both the list and the adapter.
        userInfoArrayList = new ArrayList<>();

        mainLinearLayout = rootView.findViewById(R.id.userInfoMain_linearLayout);

        loadingPanel = rootView.findViewById(R.id.userInfo_loadingPanel);
        userInfoAdapter = new UserInfoAdapter(getContext(), userInfoArrayList);
        listView = rootView.findViewById(R.id.userInfo_listView);
        listView.setAdapter(userInfoAdapter);

        // Must run before loadUsers, because the query callback reads sortSpinner and its
        // listener, which are set up here.
        setupFields();

        loadUsers();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Setup all fields in the layout
     */
    private void setupFields(){
        usersTextView = rootView.findViewById(R.id.usersNumber_textView);
        maxTextView = rootView.findViewById(R.id.maxNumber_textView);
        sortSpinner = rootView.findViewById(R.id.sort_spinner);
        purchasedTextView = rootView.findViewById(R.id.purchasedNumber_textView);
        premiumTextView = rootView.findViewById(R.id.premiumNumber_textView);
        usedTextView = rootView.findViewById(R.id.usedNumber_textView);

        // The order of these entries is the contract with onItemSelected: each position number
        // noted beside an entry is the branch that sorts by it.
        ArrayList<String> sortArrayList = new ArrayList<>();
        sortArrayList.add("Name"); //0
        sortArrayList.add("Email"); //1
        sortArrayList.add("Max"); //2
        sortArrayList.add("Purchased"); //3
        sortArrayList.add("Invalid"); // 4
        sortArrayList.add("Reg Date"); // 5
        sortArrayList.add("Premium"); // 6
        sortArrayList.add("Used"); // 7
        sortArrayList.add("Promo Codes"); // 8

        ArrayAdapter<String> sortSpinnerAdapter = new ArrayAdapter<String> (this.getContext(), android.R.layout.simple_spinner_item, sortArrayList);
        sortSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        sortSpinner.setAdapter(sortSpinnerAdapter);
        sortSpinner.setHapticFeedbackEnabled(true);
        sortSpinner.setOnTouchListener(new HapticListner());
        // The list is sorted in place, so the adapter that holds this same list only needs
        // notifyDataSetChanged to redraw in the new order.
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // If a new item is selected, sort the list by it and refresh the adapter
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // An exception thrown by a comparator, for example from a null list returned by a
                // getter, is printed, and the adapter is not notified for that selection.
                try {
                    if (position == 0) { // Name
                        Collections.sort(userInfoArrayList, new UserSorterName());
                        userInfoAdapter.notifyDataSetChanged();
                    } else if (position == 1) { // Email
                        Collections.sort(userInfoArrayList, new UserSorterEmail());
                        userInfoAdapter.notifyDataSetChanged();
                    } else if (position == 2) { // Max
                        Collections.sort(userInfoArrayList, new UserSorterMax());
                        userInfoAdapter.notifyDataSetChanged();
                    } else if (position == 3) { // Purchased
                        Collections.sort(userInfoArrayList, new UserSorterPurchased());
                        userInfoAdapter.notifyDataSetChanged();
                    } else if (position == 4) { // Invalid
                        // false sorts before true, so after the reverse the users marked invalid
                        // come first; for example flags [true, false, true] sort to [false, true,
                        // true] and reverse to [true, true, false].
                        Collections.sort(userInfoArrayList, new UserSorterValidUser());
                        Collections.reverse(userInfoArrayList);
                        userInfoAdapter.notifyDataSetChanged();
                    } else if (position == 5) { // Reg Date
                        // The ascending sort followed by a reverse gives the newest registration
                        // first; positions 6 to 8 use the same pattern to put the largest counts
                        // first.
                        Collections.sort(userInfoArrayList, new UserSorterRegDate());
                        Collections.reverse(userInfoArrayList);
                        userInfoAdapter.notifyDataSetChanged();
                    } else if (position == 6) { // Premium
                        Collections.sort(userInfoArrayList, new UserSorterPremium());
                        Collections.reverse(userInfoArrayList);
                        userInfoAdapter.notifyDataSetChanged();
                    } else if (position == 7) { // Used
                        Collections.sort(userInfoArrayList, new UserSorterUsed());
                        Collections.reverse(userInfoArrayList);
                        userInfoAdapter.notifyDataSetChanged();
                    } else if (position == 8) { // Promo Codes
                        Collections.sort(userInfoArrayList, new UserSorterPromoCodes());
                        Collections.reverse(userInfoArrayList);
                        userInfoAdapter.notifyDataSetChanged();
                    } else { // Default, Email
                        Collections.sort(userInfoArrayList, new UserSorterEmail());
                        userInfoAdapter.notifyDataSetChanged();
                    }
                } catch (NullPointerException npe){
                    npe.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });
    }

    /**
     * Load the data in the top section over the user list
     */
    private void loadTopData(){
        // The user count is the list size; the max, premium and used figures are the highest value
        // of any single user, while purchased is a sum over all users.
        usersTextView.setText(String.valueOf(userInfoArrayList.size()));
        int max = 0, purchased = 0, premium = 0, used = 0;

        // Collect the maximums and the total number of purchases over all users
        for (CollectionUser users : userInfoArrayList) {
            // A user's total is available plus bonus; for example users with 2+1 and 5+0 give max
            // 5.
            if ((users.getPromoCodesAvailable()+users.getPromoCodesBonus()) > max) {
                max = (users.getPromoCodesAvailable()+users.getPromoCodesBonus());
            }

            // Adds each user's SKU count, so users with 2 and 1 purchased SKUs give 3.
            purchased = purchased + users.getPurchasedSkus().size();

            if (premium < users.getPremiumWatchfaceCount()){
                premium = users.getPremiumWatchfaceCount();
            }

            if (used < users.getPromoCodesUsed()){
                used = users.getPromoCodesUsed();
            }
        }
        maxTextView.setText(String.valueOf(max));
        purchasedTextView.setText(String.valueOf(purchased));
        premiumTextView.setText(String.valueOf(premium));
        usedTextView.setText(String.valueOf(used));
    }

    /*
     * Load Users
     * */
    public void loadUsers(){
        // A single get() reads the collection once, so later changes in Firestore show only when
        // loadUsers runs again.
        collectionReference = FirebaseFirestore.getInstance().collection(Constants.COLLECTION_USERS);
        collectionReference
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // A fragment that was removed before the answer came has no context to
                        // build the list with.
                        if (getContext() == null) {
                            return;
                        }
                        if (task.isSuccessful()) {
                            Log.d(TAG, "loadUsers: Success");
                            // A new list replaces the one the current adapter holds, which is why
                            // the adapter is rebuilt below rather than notified.
                            userInfoArrayList = new ArrayList<>();
                            QuerySnapshot data = task.getResult();
                            if (!data.isEmpty()) {
                                List<DocumentSnapshot> snapshotList = data.getDocuments();
                                for (DocumentSnapshot snapshot : snapshotList) {
                                    CollectionUser user = snapshot.toObject(CollectionUser.class);
                                    userInfoArrayList.add(user);
                                }
                            }
                            // With no documents, nothing below runs: the loading panel stays
                            // visible and the main layout is not shown; a failed query likewise
                            // only logs.
                            if (userInfoArrayList.size() > 0) {
                                loadTopData();
                                // Ascending registration date, oldest first, then the order the
                                // spinner shows, which it may have reported on the empty list.
                                Collections.sort(userInfoArrayList, new UserSorterRegDate());
                                // Binding a new adapter to the new list keeps the adapter and
                                // userInfoArrayList pointing at the same object, which the spinner
                                // listener relies on.
                                userInfoAdapter = new UserInfoAdapter(getContext(), userInfoArrayList);
                                listView.setAdapter(userInfoAdapter);
                                // Passing null for the view is harmless because onItemSelected
                                // uses only the position.
                                sortSpinner.getOnItemSelectedListener().onItemSelected(sortSpinner, null, sortSpinner.getSelectedItemPosition(), sortSpinner.getSelectedItemId());
                                listView.setVisibility(View.VISIBLE);
                                loadingPanel.setVisibility(View.GONE);
                                mainLinearLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Log.d(TAG, "loadUsers: Failed");
                        }
                    }
                });
    }

    /**
     * Function to sort the users by name
     */
    public class UserSorterName implements Comparator<CollectionUser>
    {
        /**
         * Compares with String.compareTo, so the order is by character code and upper case letters
         * sort before lower case ones.
         */
        @Override
        public int compare(CollectionUser left, CollectionUser right)
        {
            // A null display name sorts as "".
            return Objects.toString(left.getDisplayName(), "").compareTo(Objects.toString(right.getDisplayName(), ""));
        }
    }

    /**
     * Function to sort the users by email
     */
    public class UserSorterEmail implements Comparator<CollectionUser>
    {
        @Override
        public int compare(CollectionUser left, CollectionUser right)
        {
            return Objects.toString(left.getEmail(), "").compareTo(Objects.toString(right.getEmail(), ""));
        }
    }

    /**
     * Function to sort the users by valid users info
     */
    public class UserSorterValidUser implements Comparator<CollectionUser>
    {
        @Override
        public int compare(CollectionUser left, CollectionUser right)
        {
            // Boolean.compareTo orders false before true, so valid users come first unless the
            // caller reverses the list.
            return Boolean.valueOf(left.isInvalidUser()).compareTo(Boolean.valueOf(right.isInvalidUser()));
        }
    }

    /**
     * Function to sort the users by max promo codes available
     */
    public class UserSorterMax implements Comparator<CollectionUser>
    {
        @Override
        public int compare(CollectionUser left, CollectionUser right)
        {
            // Subtracting left from right puts the larger total first; left 4 and right 2 give -2,
            // so left sorts ahead.
            return (right.getPromoCodesAvailable()+right.getPromoCodesBonus()) - (left.getPromoCodesAvailable()+left.getPromoCodesBonus());
        }
    }

    /**
     * Function to sort the users by purchased watchfaces
     */
    public class UserSorterPurchased implements Comparator<CollectionUser>
    {
        @Override
        public int compare(CollectionUser left, CollectionUser right)
        {
            // Same right-minus-left pattern, giving the most purchased SKUs first.
            return right.getPurchasedSkus().size() - left.getPurchasedSkus().size();
        }
    }

    /**
     * Function to sort the users by registration date
     */
    public class UserSorterRegDate implements Comparator<CollectionUser>
    {
        @Override
        public int compare(CollectionUser left, CollectionUser right)
        {
            // Ascending, so the oldest registration date comes first unless the list is reversed
            // afterward.
            return Long.valueOf(left.getRegistrationDate()).compareTo(Long.valueOf(right.getRegistrationDate()));
        }
    }

    /**
     * Function to sort the users by premium watchfaces
     */
    public class UserSorterPremium implements Comparator<CollectionUser>
    {
        @Override
        public int compare(CollectionUser left, CollectionUser right)
        {
            // Ascending by premium count; the spinner branch reverses the result to show the
            // largest first.
            return left.getPremiumWatchfaceCount() - right.getPremiumWatchfaceCount();
        }
    }

    /**
     * Function to sort the users by used promo codes
     */
    public class UserSorterUsed implements Comparator<CollectionUser>
    {
        @Override
        public int compare(CollectionUser left, CollectionUser right)
        {
            // Ascending by used promo codes, reversed by the spinner branch that uses it.
            return left.getPromoCodesUsed() - right.getPromoCodesUsed();
        }
    }

    /**
     * Function to sort the users by the size of their promo code list
     */
    public class UserSorterPromoCodes implements Comparator<CollectionUser>
    {
        @Override
        public int compare(CollectionUser left, CollectionUser right)
        {
            // Ascending by the number of entries in each user's promo code list.
            return left.getPromoCodeList().size() - right.getPromoCodeList().size();
        }
    }

}
