package com.AnimationProgressBarLib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Replacement for the animated progress bar library: a horizontal bar that slides to each new
 * progress and hides itself once the page is complete.
 */
public class AnimatedProgressBar extends ProgressBar {
    private ValueAnimator animator;

    public AnimatedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
    }

    @Override
    public synchronized void setProgress(int progress) {
        if (animator != null) {
            animator.cancel();
        }
        setVisibility(progress >= getMax() ? GONE : VISIBLE);
        animator = ValueAnimator.ofInt(getProgress(), progress);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                AnimatedProgressBar.super.setProgress((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
