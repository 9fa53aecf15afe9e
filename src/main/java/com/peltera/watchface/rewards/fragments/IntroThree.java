/*
 * Third intro page: inflates its layout and plays two bundled animated GIFs through Glide in two
 * shaped image views. Both loads use the same settings and fall back to the default watch face
 * image when decoding fails.
 */
package com.peltera.watchface.rewards.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.peltera.watchface.rewards.R;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;

/**
 * A simple {@link Fragment} subclass.
 */
public class IntroThree extends Fragment {
    private final String TAG = "IntroThree";
    private View rootview;
    private PorterShapeImageView animated1ImageView;
    private PorterShapeImageView animated2ImageView;

    public IntroThree() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootview = inflater.inflate(R.layout.fragment_intro_three, container, false);

        // Looked up before the Glide calls, which need both views as targets.
        animated1ImageView = rootview.findViewById(R.id.animated1_imageView);
        animated2ImageView = rootview.findViewById(R.id.animated2_imageView);

        // asGif makes Glide decode the resource as an animated GIF and show the error drawable if
        // that fails; DiskCacheStrategy.SOURCE keeps the original source data in the disk cache,
        // not the resized result.
        Glide.with(getContext())
                .load(R.drawable.animated1)
                .asGif()
                .error(R.drawable.watchface_default)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(animated1ImageView);

        // Same settings as the first load, so both animations behave alike on failure and caching.
        Glide.with(getContext())
                .load(R.drawable.animated2)
                .asGif()
                .error(R.drawable.watchface_default)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(animated2ImageView);

        return rootview;
    }

}
