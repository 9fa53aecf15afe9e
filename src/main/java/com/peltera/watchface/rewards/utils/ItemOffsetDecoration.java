/*
 * Adds the same pixel inset to all four sides of every RecyclerView item, taking the size either
 * directly or from a dimension resource.
 */
package com.peltera.watchface.rewards.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Computes spacing between RecyclerView items
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private int mItemOffset;

    /**
     * Constructor
     * 
     * @param mItemOffset
     */
    public ItemOffsetDecoration(int mItemOffset) {
        this.mItemOffset = mItemOffset;
    }

    /**
     * Constructor
     * 
     * @param context
     * @param itemOffsetId
     */
    public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
        this(context.getResources().getDimensionPixelSize(itemOffsetId));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, 
            RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Neighbouring items end up two offsets apart while edge items get one. With 8 px, that is
        // 16 px between items and 8 px at the list edges.
        outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
    }
}
