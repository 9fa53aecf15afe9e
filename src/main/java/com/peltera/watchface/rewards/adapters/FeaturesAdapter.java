/*
 * Builds a vertical list of feature sections. Each section has a banner, a title, a description, a
 * "more" link and a nested horizontal RecyclerView of watch faces. The faces come from the full
 * watch-face list, filtered through getWatchFaceList, and are shown by a
 * CollectionWatchFaceAdapter created on every bind. A tap on the banner or the "more" link passes
 * the section's feature and the full face list to the FeatureFragment listener, when one was
 * given.
 */
package com.peltera.watchface.rewards.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.data.CollectionFeature;
import com.peltera.watchface.rewards.data.CollectionWatchface;
import com.peltera.watchface.rewards.fragments.FeatureFragment;
import com.peltera.watchface.rewards.utils.Constants;
import com.peltera.watchface.rewards.utils.HapticListner;

import java.util.ArrayList;
import java.util.Collections;

import me.grantland.widget.AutofitTextView;

public class FeaturesAdapter extends RecyclerView.Adapter<FeaturesAdapter.ViewHolder> {

    /**
     * One entry per section. Its size is the item count.
     */
    private final ArrayList<CollectionFeature> collectionFeatureArrayList;
    /**
     * The full face list. Each section picks its faces from it, and it is passed whole to the
     * listener on selection.
     */
    private final ArrayList<CollectionWatchface> collectionWatchfaceArrayList;
    private Context context;
    private final String TAG = FeaturesAdapter.class.getSimpleName();
    /**
     * May be null. Both click handlers check it and do nothing when it is absent.
     */
    private final FeatureFragment.OnFeatureFragmentInteractionListener listener;

    public FeaturesAdapter(Context context, ArrayList<CollectionFeature> collectionFeatureArrayList, ArrayList<CollectionWatchface> collectionWatchfaceArrayList, FeatureFragment.OnFeatureFragmentInteractionListener listener) {
        this.context = context;
        this.collectionFeatureArrayList = collectionFeatureArrayList;
        this.collectionWatchfaceArrayList = collectionWatchfaceArrayList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feature_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.collectionFeature = collectionFeatureArrayList.get(position);
        // The first section hides its top drop shadow, and the others show it. Both cases are set
        // because holders are recycled between positions.
        if (position == 0) {
            holder.topDropShadow.setVisibility(View.GONE);
        } else {
            holder.topDropShadow.setVisibility(View.VISIBLE);
        }
        // A banner that fails to load shows donate_bg.
        Glide.with(context).load(holder.collectionFeature.getFeatureBanner()).error(R.drawable.donate_bg).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.groupBanner);
        holder.groupBanner.setHapticFeedbackEnabled(true);
        holder.groupBanner.setOnTouchListener(new HapticListner());
        holder.groupBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFeatureSelected(holder.collectionFeature, collectionWatchfaceArrayList);
                }
            }
        });
        // The label is the localized "more" string followed by a space and a right-pointing
        // triangle.
        holder.moreTextView.setText(context.getString(R.string.more) + " \u25B6");
        holder.moreTextView.setHapticFeedbackEnabled(true);
        holder.moreTextView.setOnTouchListener(new HapticListner());
        // The "more" link does the same as a banner tap, so either one selects the section.
        holder.moreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFeatureSelected(holder.collectionFeature, collectionWatchfaceArrayList);
                }
            }
        });
        holder.groupTitle.setText(holder.collectionFeature.getFeatureTitle());
        holder.groupDescription.setText(holder.collectionFeature.getFeatureDescription());
        // A new inner adapter is made on every bind. For sections with a package list,
        // getWatchFaceList shuffles its faces, so their order can change each time a section is
        // bound again.
        holder.collectionWatchFaceAdapter = new CollectionWatchFaceAdapter(context, getWatchFaceList(holder.collectionFeature));
        holder.groupItemsRecyclerView.setAdapter(holder.collectionWatchFaceAdapter);
    }

    @Override
    public int getItemCount() {
        return collectionFeatureArrayList.size();
    }

    /**
     * An inner class, so the constructor can use the adapter's context for the nested layout
     * manager.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public CollectionFeature collectionFeature;
        public final RecyclerView groupItemsRecyclerView;
        public final ImageView groupBanner;
        public final ImageView topDropShadow;
        public CollectionWatchFaceAdapter collectionWatchFaceAdapter;
        public final AutofitTextView groupTitle;
        public final AutofitTextView groupDescription;
        public final AutofitTextView moreTextView;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            topDropShadow = view.findViewById(R.id.dropShadow_top);
            groupBanner = view.findViewById(R.id.groupBanner_imageView);
            moreTextView = view.findViewById(R.id.more_textView);
            groupTitle = view.findViewById(R.id.groupTitle_autofitTextView);
            groupDescription = view.findViewById(R.id.groupDesc_autofitTextView);
            // Orientation 0 is horizontal, and false keeps the normal item order, so the faces
            // scroll sideways inside the section.
            final LinearLayoutManager layoutManager = new LinearLayoutManager(context, 0, false);
            groupItemsRecyclerView = view.findViewById(R.id.groupItems_recyclerView);
            groupItemsRecyclerView.setLayoutManager(layoutManager);
        }
    }

    /**
     * Picks the faces for one section. Precondition: getFeaturePackages() has at least one entry,
     * because the first one is read. If that first entry is the string "null", the section gets
     * every face except those with the Constants.WATCHR package. Otherwise it gets the faces whose
     * package is in the feature's list, in shuffled order.
     */
    private ArrayList<CollectionWatchface> getWatchFaceList(CollectionFeature collectionFeature) {

        ArrayList<CollectionWatchface> watchfaceArrayList = new ArrayList<>();

        CollectionWatchface demoFace = null;
        if (!collectionFeature.getFeaturePackages().get(0).equals("null")) {

            // Faces keep the order of the full list until the shuffle below. A package in the
            // feature list with no matching face is simply not shown.
            for (CollectionWatchface watchFace : collectionWatchfaceArrayList) {
                if (collectionFeature.getFeaturePackages().contains(watchFace.getWatchfacePackage())) {
                    watchfaceArrayList.add(watchFace);
                }
            }

            Collections.shuffle(watchfaceArrayList);
            return watchfaceArrayList;
        } else {
            watchfaceArrayList.addAll(collectionWatchfaceArrayList);
            // The loop keeps the last face with the WATCHR package. If several faces share it,
            // ArrayList.remove takes out only one entry.
            for (CollectionWatchface watchFace : collectionWatchfaceArrayList) {
                if (watchFace.getWatchfacePackage().equals(Constants.WATCHR)) {
                    demoFace = watchFace;
                }
            }
            if (demoFace != null) {
                watchfaceArrayList.remove(demoFace);
            }
            // This branch returns a copy of the adapter's list, so the removal above leaves the
            // other features' rows as they are.
            return watchfaceArrayList;
        }
    }

}
