/*
 * Shows a panel of four buttons that each start one DataLoader load: watch faces, promo codes,
 * features or deals. A switch guards them: it is set unchecked when the view is built, so the
 * buttons begin disabled and only a tap that checks the switch enables them. One DataLoader, built
 * from the fragment's context, is shared by all four buttons.
 */
package com.peltera.watchface.rewards.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.utils.DataLoader;

/**
 * A simple {@link Fragment} subclass.
 */
public class DatabaseLoaderFragment extends Fragment {
    private final String TAG = "DatabaseLoaderFragment";
    private View rootview;
    private DataLoader dataLoader;
    private Button loadWatchFacesButton;
    private Button loadPromoCodesButton;
    private Button loadFeaturesButton;
    private Button loadDealsButton;
    private Switch enableSwitch;


    public DatabaseLoaderFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootview = inflater.inflate(R.layout.fragment_database_loader, container, false);

        // Built each time the view is created, with the context available at that moment; every
        // button below calls into this one instance.
        dataLoader = new DataLoader(getContext());

        loadWatchFacesButton = rootview.findViewById(R.id.loadWatchFaces_button);
        loadWatchFacesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataLoader.loadWatchFaceData();
            }
        });

        loadPromoCodesButton = rootview.findViewById(R.id.loadPromoCodes_button);
        loadPromoCodesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataLoader.loadPromoCodes();
            }
        });

        loadFeaturesButton = rootview.findViewById(R.id.loadFeatures_button);
        loadFeaturesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataLoader.loadFeatures();
            }
        });

        loadDealsButton = rootview.findViewById(R.id.loadDeals_button);
        loadDealsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataLoader.loadDeals();
            }
        });

        enableSwitch = rootview.findViewById(R.id.enable_switch);
        // Starts unchecked, keeping the load buttons locked until the user turns the switch on.
        enableSwitch.setChecked(false);
        // A click listener rather than a checked-change listener: it runs on user taps, not on the
        // setChecked call above, which is why setButtons is also called directly below.
        enableSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setButtons(enableSwitch.isChecked());
            }
        });

        // Must run after all four buttons are looked up, since setButtons dereferences each of
        // them.
        setButtons(enableSwitch.isChecked());

        return rootview;
    }

    /**
     * Enables or disables all four load buttons together; the switch itself is left untouched.
     */
    private void setButtons(boolean isEnabled){
        loadWatchFacesButton.setEnabled(isEnabled);
        loadPromoCodesButton.setEnabled(isEnabled);
        loadFeaturesButton.setEnabled(isEnabled);
        loadDealsButton.setEnabled(isEnabled);
    }

}
