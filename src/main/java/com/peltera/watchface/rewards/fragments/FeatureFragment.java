/*
 * Lists feature entries in a vertical RecyclerView, with any unexpired sale features moved to the
 * top. The host activity must implement the selection listener, which is captured in onAttach,
 * handed to the adapter and cleared in onDetach. The view is only inflated in onCreateView; the
 * list appears once the host calls setupFields with the feature and watch face lists, which
 * shuffles the features, reorders sales, shows a notification per live sale and then switches the
 * layout from loading to content or to an empty message.
 */
package com.peltera.watchface.rewards.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.adapters.FeaturesAdapter;
import com.peltera.watchface.rewards.data.CollectionFeature;
import com.peltera.watchface.rewards.data.CollectionWatchface;
import com.peltera.watchface.rewards.utils.Constants;
import com.peltera.watchface.rewards.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A simple {@link Fragment} subclass.
 */
public class FeatureFragment extends Fragment {
    private final String TAG = "FeatureFragment";
    /**
     * Set in onAttach and nulled in onDetach; setupFields passes whatever value it holds at that
     * moment to the adapter.
     */
    private OnFeatureFragmentInteractionListener listener;
    private View rootView;
    private RecyclerView recyclerView;
    private FeaturesAdapter featuresAdapter;
    private RelativeLayout loadingPanel;
    private LinearLayout mainLinearLayout;
    private TextView noFeaturesTextView;
    private ArrayList<CollectionFeature> collectionFeatureArrayList;
    /**
     * Static, so every instance of this fragment shares the same preferences object; each onCreate
     * reassigns it.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;

    public interface OnFeatureFragmentInteractionListener {
        /**
         * Receives the chosen feature together with the full watch face list that was given to
         * setupFields.
         */
        void onFeatureSelected(CollectionFeature collectionFeature, ArrayList<CollectionWatchface> collectionWatchfaceArrayList);
    }

    public FeatureFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the context, so it runs in onCreate after attachment; checkForSale passes these
        // preferences on to the sale notification.
        sharedPrefs = getContext().getSharedPreferences(Constants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_feature, container, false);
        return rootView;
    }

    /**
     * Does nothing when the view has not been created yet, so the host must call it after
     * onCreateView. The feature list is kept by reference, so the shuffle and the sale reordering
     * below change the caller's list as well.
     */
    public void setupFields(ArrayList<CollectionFeature> collectionFeatureArrayList, ArrayList<CollectionWatchface> collectionWatchfaceArrayList) {
        Log.d(TAG, "setupFields: ");
        if (rootView != null) {
            this.collectionFeatureArrayList = collectionFeatureArrayList;
            // Shuffles before checkForSale, so ordinary features appear in random order while
            // sales are then placed in front.
            Collections.shuffle(this.collectionFeatureArrayList);
            checkForSale();
            mainLinearLayout = rootView.findViewById(R.id.featureMain_linearLayout);
            loadingPanel = rootView.findViewById(R.id.feature_loadingPanel);
            noFeaturesTextView = rootView.findViewById(R.id.nofeature_textView);
            // The adapter is created even for empty lists; the visibility checks below decide
            // whether the RecyclerView is shown.
            featuresAdapter = new FeaturesAdapter(getContext(), this.collectionFeatureArrayList, collectionWatchfaceArrayList, listener);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView = rootView.findViewById(R.id.feature_recyclerView);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(featuresAdapter);
            // Content is shown only when both lists have items; an empty watch face list alone is
            // enough to show the no-news message instead.
            if (collectionFeatureArrayList.size() > 0 && collectionWatchfaceArrayList.size() > 0) {
                noFeaturesTextView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                loadingPanel.setVisibility(View.GONE);
                mainLinearLayout.setVisibility(View.VISIBLE);
            } else {
                if (noFeaturesTextView != null) {
                    noFeaturesTextView.setVisibility(View.VISIBLE);
                    noFeaturesTextView.setText(getContext().getString(R.string.no_news));
                }
                recyclerView.setVisibility(View.GONE);
                loadingPanel.setVisibility(View.GONE);
                mainLinearLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pulls every sale feature out of the list and puts back only those that
     * Utils.checkIfExpiringSoon rejects with 0 as its second argument, each at index 0; sales it
     * accepts are dropped from the list altogether. Because each re-added sale goes to the front,
     * sales end up in reverse of their shuffled order: from A, S1, B, S2 with both sales live, the
     * list becomes A, B, then S1, A, B, then S2, S1, A, B.
     */
    private void checkForSale() {
        ArrayList<CollectionFeature> tempSaleArrayList = new ArrayList<>();

        for (CollectionFeature collectionFeature : collectionFeatureArrayList) {
            if (collectionFeature.isFeatureIsSale()) {
                //this is a sale feature
                tempSaleArrayList.add(collectionFeature);
            }
        }
        //remove from features array list, so we don't add twice
        for (CollectionFeature collectionFeature : tempSaleArrayList) {
            // Removal happens in a separate pass because removing inside the first loop would
            // change the list while it is being iterated.
            collectionFeatureArrayList.remove(collectionFeature);
        }

        for (CollectionFeature collectionFeature : tempSaleArrayList) {
            if (!Utils.checkIfExpiringSoon(collectionFeature.getFeatureExpiry(), 0)) {
                //offer not expired yet
                //so add the sale to the features list
                collectionFeatureArrayList.add(0, collectionFeature);
                //show the notification
                Utils.displaySaleNotification(getContext(), sharedPrefs, collectionFeature);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement the listener, so
        // setupFields never hands the adapter a listener of the wrong type.
        if (context instanceof OnFeatureFragmentInteractionListener) {
            listener = (OnFeatureFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(getContext().toString()
                    + " must implement OnFeatureFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so this fragment holds no reference to the activity once detached.
        listener = null;
    }


}
