/*
 * Loads every document of a Firestore promo-code collection, lists them sorted by watch-face name,
 * shows a total of used codes, and lets the user re-sort through a spinner. onCreateView wires the
 * list, calls setupFields for the text views and spinner, then calls loadPromoCodes. The query's
 * asynchronous callback replaces the list, totals it with loadTopData, and installs a fresh
 * adapter. loadTopData and the used-count comparator share the same arithmetic: the promo code
 * quantity minus the size of the code array.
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
import com.peltera.watchface.rewards.adapters.PromoCodeInfoAdapter;
import com.peltera.watchface.rewards.data.CollectionPromoCode;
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

public class PromoCodeInfoFragment extends Fragment {

    private final String TAG = "PromoCodeInfoFragment";

    private View rootView;
    private TextView usedTextView;
    private TextView maxTextView;
    private ListView listView;
    private Spinner sortSpinner;
    private CollectionReference collectionReference;
    /**
     * Replaced wholesale when the query completes. The spinner listener reads this field each
     * time, so it always sorts the current list.
     */
    private ArrayList<CollectionPromoCode> promoCodeInfoArrayList;
    private PromoCodeInfoAdapter promoCodeInfoAdapter;
    private LinearLayout mainLinearLayout;
    private RelativeLayout loadingPanel;
    private FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;

    public PromoCodeInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getContext is called before inflation. The preference fields are static and shared by
        // all instances.
        sharedPrefs = getContext().getSharedPreferences(Constants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_promocodeinfo_tab, container, false);
        promoCodeInfoArrayList = new ArrayList<>();
        mainLinearLayout = rootView.findViewById(R.id.promoCodeInfoMain_linearLayout);
        loadingPanel = rootView.findViewById(R.id.promoCodeInfo_loadingPanel);

        promoCodeInfoAdapter = new PromoCodeInfoAdapter(getContext(), promoCodeInfoArrayList);
        listView = rootView.findViewById(R.id.promoCodeInfo_listView);
        listView.setAdapter(promoCodeInfoAdapter);

        // setupFields must assign usedTextView before the query callback calls loadTopData, which
        // writes to it.
        setupFields();
        loadPromoCodes();

        return rootView;
    }

    private void setupFields() {
        usedTextView = rootView.findViewById(R.id.usedNumber_textView);
        maxTextView = rootView.findViewById(R.id.maxNumber_textView);

        sortSpinner = rootView.findViewById(R.id.sort_spinner);

        // The label order fixes the positions that the selection listener maps to comparators.
        ArrayList<String> sortStrings = new ArrayList<>();
        sortStrings.add("Sort");
        sortStrings.add("Name");
        sortStrings.add("Used");
        sortStrings.add("Remaining");
        sortStrings.add("Expiry");

        ArrayAdapter arrayAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, sortStrings);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        sortSpinner.setAdapter(arrayAdapter);

        sortSpinner.setHapticFeedbackEnabled(true);
        // HapticListner is attached as the spinner's touch listener.
        sortSpinner.setOnTouchListener(new HapticListner());

        // Position 0 is the "Sort" placeholder and leaves the order unchanged
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Spinner calls this once for its initial selection at position 0 as well, which is
            // why that position must do nothing.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 1) {
                    Collections.sort(promoCodeInfoArrayList, new PromoCodeSorterName());
                    promoCodeInfoAdapter.notifyDataSetChanged();
                } else if (i == 2) {
                    Collections.sort(promoCodeInfoArrayList, new PromoCodeSorterUsed());
                    promoCodeInfoAdapter.notifyDataSetChanged();
                } else if (i == 3) {
                    Collections.sort(promoCodeInfoArrayList, new PromoCodeSorterRemaining());
                    promoCodeInfoAdapter.notifyDataSetChanged();
                } else if (i == 4) {
                    Collections.sort(promoCodeInfoArrayList, new PromoCodeSorterExpiry());
                    promoCodeInfoAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Sums quantity minus remaining codes over all entries. For example, a code with quantity 10
     * and 4 left plus one with quantity 5 and 5 left gives 6 + 0 = 6.
     */
    private void loadTopData() {

        int used = 0;

        for (CollectionPromoCode item : promoCodeInfoArrayList) {
            int quantity = item.getPromoCodeQuantity() - item.getPromoCodesArray().size();
            used += quantity;
        }

        usedTextView.setText(String.valueOf(used));

    }

    public void loadPromoCodes() {

        // Queries the whole collection with no filter.
        collectionReference = FirebaseFirestore.getInstance()
                .collection(Constants.COLLECTION_PROMO_CODE);

        collectionReference.get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                        if(task.isSuccessful()){
                            Log.d(TAG, "loadPromoCodes: Success");
                            // A new list replaces the one the first adapter holds, so a new
                            // adapter is created for it below.
                            promoCodeInfoArrayList = new ArrayList<>();

                            QuerySnapshot queryDocumentSnapshots = task.getResult();
                            if(!queryDocumentSnapshots.isEmpty()){
                                List<DocumentSnapshot> data = queryDocumentSnapshots.getDocuments();


                                for(DocumentSnapshot snapshot : data){
                                    // Firestore maps each document's fields onto
                                    // CollectionPromoCode by property name.
                                    CollectionPromoCode collectionPromoCode = snapshot.toObject(CollectionPromoCode.class);
                                    promoCodeInfoArrayList.add(collectionPromoCode);
                                }

                            }

                            // When the result is empty, the loading panel stays visible and the
                            // list is not shown.
                            if(promoCodeInfoArrayList.size() > 0){
                                loadTopData();
                                // Name order is the default until the user picks another sort.
                                Collections.sort(promoCodeInfoArrayList, new PromoCodeSorterName());
                                promoCodeInfoAdapter = new PromoCodeInfoAdapter(getContext(), promoCodeInfoArrayList);
                                listView.setAdapter(promoCodeInfoAdapter);
                                listView.setVisibility(View.VISIBLE);
                                loadingPanel.setVisibility(View.GONE);
                                mainLinearLayout.setVisibility(View.VISIBLE);
                            }

                        }else {
                            // On failure the error is only logged and the loading panel remains.
                            Log.d(TAG, "loadPromoCodes: Failed");
                        }

                    }
                });


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase letters
     * have lower code points.
     */
    public class PromoCodeSorterName implements Comparator<CollectionPromoCode> {

        @Override
        public int compare(CollectionPromoCode o1, CollectionPromoCode o2) {
            return o1.getWatchfaceName().compareTo(o2.getWatchfaceName());
        }
    }
    /**
     * Sorts by used count, largest first. With A using 6 and B using 2, the result is 2 - 6 = -4,
     * so A comes first.
     */
    public class PromoCodeSorterUsed implements Comparator<CollectionPromoCode> {

        @Override
        public int compare(CollectionPromoCode o1, CollectionPromoCode o2) {
            return ((o2.getPromoCodeQuantity() - o2.getPromoCodesArray().size()) - (o1.getPromoCodeQuantity() - o1.getPromoCodesArray().size()));
        }
    }
    /**
     * Sorts by remaining code count, fewest first.
     */
    public class PromoCodeSorterRemaining implements Comparator<CollectionPromoCode> {

        @Override
        public int compare(CollectionPromoCode o1, CollectionPromoCode o2) {
            return (o1.getPromoCodesArray().size() - o2.getPromoCodesArray().size());
        }
    }
    /**
     * Sorts by the natural order of the expiry values, ascending.
     */
    public class PromoCodeSorterExpiry implements Comparator<CollectionPromoCode> {

        @Override
        public int compare(CollectionPromoCode o1, CollectionPromoCode o2) {
            return o1.getPromoCodeExpiry().compareTo(o2.getPromoCodeExpiry());
        }
    }

}
