package com.quaneza.matrix.configracation.tool;

import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;

public class StaticLoadingAnimation extends RotateAnimation {

    public StaticLoadingAnimation(final int petalCount) {
        // Type 1 is RELATIVE_TO_SELF, so the pivot is the view's own center.
        super(0.0F, 360.0F, 1, 0.5F, 1, 0.5F);
        setInterpolator(new Interpolator() {
            public float getInterpolation(float paramFloat) {
                // Rounds progress down to a multiple of 1/petalCount, so the spinner jumps in
                // petalCount discrete steps instead of turning smoothly; with 12 petals each step
                // is 30 degrees.
                return (float) (int) (paramFloat * petalCount) / petalCount;
            }
        });
        setRepeatMode(RESTART);
        // A repeat count of -1 is INFINITE, so the animation runs until cleared.
        setRepeatCount(-1);
        setDuration(800L);
    }
}
