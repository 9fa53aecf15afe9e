/*
 * Lists every promo code that has been used across all user documents in the Firestore users
 * collection, with a count and a sort menu. onCreateView binds an empty list to the adapter,
 * builds the spinner and starts loadPromoCodes. The query callback collects CollectionUser
 * objects, and loadData flattens their codes into usedPromoCodeDataArrayList. That list is then
 * sorted newest first and rebound. The spinner handler re-sorts the same list in place and
 * notifies whichever adapter the field currently holds. The loading panel is hidden only when the
 * query succeeds and returns at least one user.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.adapters.UsedPromoCodesAdapter;
import com.peltera.watchface.rewards.data.CollectionUser;
import com.peltera.watchface.rewards.data.UsedPromoCode;
import com.peltera.watchface.rewards.data.UsedPromoCodeData;
import com.peltera.watchface.rewards.utils.Constants;
import com.peltera.watchface.rewards.utils.HapticListner;
import com.peltera.watchface.rewards.utils.Utils;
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

public class UsedPromoCodesFragment extends Fragment {

    private final String TAG = "UsedPromoCodesFragment";

    private View rootView;

    private UsedPromoCodesAdapter usedPromoCodesAdapter;
    /**
     * One row per used code; the same list instance backs both the first adapter and the one
     * created after loading, so an in-place sort shows up in either.
     */
    private ArrayList<UsedPromoCodeData> usedPromoCodeDataArrayList;

    private ArrayList<CollectionUser> userArrayList;
    private CollectionReference collectionReference;
    private FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

    private ListView listView;

    private LinearLayout mainLinearLayout;
    private Spinner sortSpinner;
    private TextView usedTextView;
    private TextView maxTextView;
    private RelativeLayout loadingPanel;

    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {

        sharedPrefs = getContext().getSharedPreferences(Constants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        rootView = inflater.inflate(R.layout.fragment_usedpromocodes_tab, container, false);

        userArrayList = new ArrayList<>();
        usedPromoCodeDataArrayList = new ArrayList<>();

        mainLinearLayout = rootView.findViewById(R.id.promoCodeInfoMain_linearLayout);
        loadingPanel = rootView.findViewById(R.id.promoCodeInfo_loadingPanel);

        // The list is still empty here; binding it now lets the list view exist before the
        // asynchronous load fills it.
        usedPromoCodesAdapter = new UsedPromoCodesAdapter(getContext(), usedPromoCodeDataArrayList);
        listView = rootView.findViewById(R.id.promoCodeInfo_listView);
        listView.setAdapter(usedPromoCodesAdapter);

        setupFields();

        loadPromoCodes();

        return rootView;
    }

    private void setupFields() {

        usedTextView = rootView.findViewById(R.id.usedNumber_textView);
        maxTextView = rootView.findViewById(R.id.maxNumber_textView);

        sortSpinner = rootView.findViewById(R.id.sort_spinner);

        // Spinner positions map to sort orders in onItemSelected: 0 is the placeholder, 1 is date,
        // 2 is user and 3 is watch face.
        List<String> list = new ArrayList<>();
        list.add("Sort");
        list.add("Date");
        list.add("User");
        list.add("Watch Face");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        sortSpinner.setAdapter(dataAdapter);
        sortSpinner.setHapticFeedbackEnabled(true);
        sortSpinner.setOnTouchListener(new HapticListner());

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if(position == 1) {
                    Collections.sort(usedPromoCodeDataArrayList, new PromoCodeSorterDate());
                    usedPromoCodesAdapter.notifyDataSetChanged();
                } else if(position == 2) {
                    Collections.sort(usedPromoCodeDataArrayList, new PromoCodeSorterUser());
                    usedPromoCodesAdapter.notifyDataSetChanged();
                } else if(position == 3) {
                    Collections.sort(usedPromoCodeDataArrayList, new PromoCodeSorterWatchFace());
                    usedPromoCodesAdapter.notifyDataSetChanged();
                } else {
                    Collections.sort(usedPromoCodeDataArrayList, new PromoCodeSorterDate());
                    usedPromoCodesAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    private void loadData() {

        for(CollectionUser collectionUser : userArrayList) {
            // Users with an empty promo code list are skipped; for the rest,
            // Utils.getPromoCodesFromUser supplies the UsedPromoCode entries, and each entry
            // becomes one row.
            if(collectionUser.getPromoCodeList().size() > 0) {
                for(UsedPromoCode usedPromoCode : Utils.getPromoCodesFromUser(collectionUser)) {

                    long date = usedPromoCode.getDateAquired();
                    // A stored date of 0 is replaced by the user's registration date, so such rows
                    // still get a real position in the date sort.
                    if(date == 0) {
                        date = collectionUser.getRegistrationDate();
                    }
                    // The email is trimmed and lowercased, so the user sort groups entries whose
                    // stored emails differ only by case or surrounding spaces.
                    UsedPromoCodeData usedPromoCodeData = new UsedPromoCodeData(collectionUser.getEmail().trim().toLowerCase(), usedPromoCode.getWatchfacePackage(), usedPromoCode.getWatchfaceName(), usedPromoCode.getPromoCode(), usedPromoCode.getWatchfaceScreenshot(), usedPromoCode.getWatchfaceGif(), usedPromoCode.getPromoCodeExpiry(), usedPromoCode.getAquiredSku(), date);
                    usedPromoCodeDataArrayList.add(usedPromoCodeData);
                }
            }
        }
        // Shows the number of rows, meaning used codes across all users, not the number of users.
        usedTextView.setText(String.valueOf(usedPromoCodeDataArrayList.size()));
    }

    public void loadPromoCodes() {

        collectionReference = FirebaseFirestore.getInstance().collection(Constants.COLLECTION_USERS);
        // Reads the whole users collection once; no listener is attached, so the list reflects the
        // data at the moment of the call.
        collectionReference.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {

                if(task.isSuccessful()){

                    Log.d(TAG, "loadPromoCodes: Success");

                    userArrayList = new ArrayList<>();
                    QuerySnapshot queryDocumentSnapshots = task.getResult();

                    if (!queryDocumentSnapshots.isEmpty()) {
                        List<DocumentSnapshot> list = queryDocumentSnapshots.getDocuments();

                        for (DocumentSnapshot d : list) {

                            // Each document is mapped onto CollectionUser through Firestore's
                            // object mapping.
                            CollectionUser collectionUser = d.toObject(CollectionUser.class);
                            userArrayList.add(collectionUser);
                        }
                    }
                    // With no users, or on the failure branch below, the loading panel stays
                    // visible and the list stays hidden.
                    if(userArrayList.size() > 0) {
                        loadData();
                        // Sorting runs after loadData has filled the list, so the newest-first
                        // default is in place before the view is shown.
                        Collections.sort(usedPromoCodeDataArrayList, new PromoCodeSorterDate());
                        // The field is reassigned so the spinner handler's notifyDataSetChanged
                        // reaches the adapter that is now attached to the list view.
                        usedPromoCodesAdapter = new UsedPromoCodesAdapter(getContext(), usedPromoCodeDataArrayList);
                        listView.setAdapter(usedPromoCodesAdapter);

                        listView.setVisibility(View.VISIBLE);
                        loadingPanel.setVisibility(View.GONE);
                        mainLinearLayout.setVisibility(View.VISIBLE);
                    }
                } else{
                    Log.d(TAG, "loadPromoCodes: Failed");
                }
            }
        });
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Compares o2 to o1, which gives descending order: dates 100, 300, 200 sort to 300, 200, 100.
     */
    public class PromoCodeSorterDate implements Comparator<UsedPromoCodeData> {
        @Override
        public int compare(UsedPromoCodeData o1, UsedPromoCodeData o2) {
            return Long.valueOf(o2.getDateAquired()).compareTo(o1.getDateAquired()); //Date
        }
    }

    /**
     * Plain String order on the lowercased, trimmed emails stored by loadData.
     */
    public class PromoCodeSorterUser implements Comparator<UsedPromoCodeData> {
        @Override
        public int compare(UsedPromoCodeData o1, UsedPromoCodeData o2) {
            return o1.getUserEmail().compareTo(o2.getUserEmail()); //User
        }
    }

    /**
     * String.compareTo is case-sensitive, so uppercase letters sort before lowercase ones: "Zen"
     * comes before "arc".
     */
    public class PromoCodeSorterWatchFace implements Comparator<UsedPromoCodeData> {
        @Override
        public int compare(UsedPromoCodeData o1, UsedPromoCodeData o2) {
            return o1.getWatchfaceName().compareTo(o2.getWatchfaceName()); //WatchFace
        }
    }
}
