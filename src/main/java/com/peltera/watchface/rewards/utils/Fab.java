/*
 * A floating action button whose AnimatedFab show and hide calls pop it in and out with scale
 * animations, while show also slides it to a requested translation. Both use one 350 ms duration.
 * Visibility is set at the end of each call whether or not an animation started.
 */
package com.peltera.watchface.rewards.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

import com.peltera.watchface.rewards.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gordonwong.materialsheetfab.AnimatedFab;

public class Fab extends FloatingActionButton implements AnimatedFab {

    private static final int FAB_ANIM_DURATION = 350;

    public Fab(Context context) {
        super(context);
    }

    public Fab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Fab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void show() {
        show(0, 0);
    }

    @Override
    public void show(float translationX, float translationY) {
        setTranslation(translationX, translationY);
        if (getVisibility() != View.VISIBLE) {
            Animation anim;
            float xCenter = translationX + getPivotX();
            float yCenter = translationY + getPivotY();
            // The absolute pivot is used only when both sums are non-zero. With no translation and
            // a view not yet measured, both are 0, so the scale centres on the middle of the view
            // instead.
            if (xCenter != 0 && yCenter != 0) {
                anim = new ScaleAnimation(0, 1, 0, 1, xCenter, yCenter);
            } else {
                anim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f,
                        Animation.RELATIVE_TO_SELF, .5f);
            }
            anim.setDuration(FAB_ANIM_DURATION);
            anim.setInterpolator(new OvershootInterpolator());
            // Keeps the full scale applied after the animation ends.
            anim.setFillAfter(true);
            startAnimation(anim);
        }
		setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            Animation anim;
            float xCenter = getTranslationX() + getPivotX();
            float yCenter = getTranslationY() + getPivotY();
            anim = new ScaleAnimation(1, 0, 1, 0, xCenter, yCenter);
            anim.setDuration(FAB_ANIM_DURATION);
            anim.setInterpolator(getInterpolator());
            startAnimation(anim);
        }
		// INVISIBLE rather than GONE keeps the button's layout space, so surrounding views do not
		// move when it hides.
		setVisibility(View.INVISIBLE);
    }

    /**
     * Starts a property animation toward the target offset that runs alongside the scale
     * animation, so the button moves and grows at the same time.
     */
    private void setTranslation(float translationX, float translationY) {
        animate().setInterpolator(getInterpolator())
                 .setDuration(FAB_ANIM_DURATION)
                 .translationX(translationX)
                 .translationY(translationY);
    }

    private Interpolator getInterpolator() {
        return AnimationUtils.loadInterpolator(getContext(),R.interpolator.msf_interpolator);
    }
}
