/*
 * Spins an ImageView endlessly at a constant speed by animating its rotation, and lets the caller
 * start, stop and retime it. Stopping cancels the animator, whose listener then fades the image
 * out, and start() undoes that fade first. A new duration from update() is only stored and
 * flagged; the repeat listener applies it when the next cycle begins.
 */
package com.lanrorex.firewall.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class RotatingAnim {
    public static final int FAST = 2500;
    public static final int SLOW = 5000;

    private final ImageView mImageView;
    private final ObjectAnimator objectAnimator;
    /**
     * Set by update() and cleared by the repeat listener, so a requested duration is applied once,
     * at the next cycle boundary. While stopped, nothing applies it until a repeat occurs after
     * start().
     */
    private boolean changeAnimation = false;
    private int animationDuration = SLOW;

    public RotatingAnim(ImageView imageView, boolean clockwiseRotation) {
        mImageView = imageView;
        // Clockwise animates 0 to 360 degrees, otherwise 360 down to 0. With infinite repeats and
        // a linear interpolator, each cycle is one full turn at steady speed.
        objectAnimator = ObjectAnimator.ofFloat(imageView, View.ROTATION, clockwiseRotation ? 0 : 360, clockwiseRotation ? 360 : 0);
        objectAnimator.setDuration(animationDuration);
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                imageView.animate().alpha(0).setDuration(1000);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Apply a pending duration change only at a cycle boundary
                if (changeAnimation) {
                    changeAnimation = false;
                    objectAnimator.setDuration(animationDuration);
                }
                super.onAnimationRepeat(animation);
            }
        });
    }

    public ImageView getView() {
        return mImageView;
    }

    public void setVisibility(int visibility) {
        mImageView.setVisibility(visibility);
    }

    public void start() {
        // A fade left by an earlier stop() is cancelled and the image shown again.
        mImageView.animate().cancel();
        mImageView.setAlpha(1f);
        objectAnimator.start();
    }

    public void stop() {
        objectAnimator.cancel();
    }

    public void update(int animationDuration) {
        changeAnimation = true;
        this.animationDuration = animationDuration;
    }

}
