/*
 * Fourth intro page: shows a fixed layout with no logic or state of its own.
 */
package com.peltera.watchface.rewards.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.peltera.watchface.rewards.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class IntroFour extends Fragment {
    private final String TAG = "IntroFour";
    private View rootview;

    public IntroFour() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; the container is still passed so the layout root gets its layout
        // parameters.
        rootview = inflater.inflate(R.layout.fragment_intro_four, container, false);

        return rootview;
    }

}
