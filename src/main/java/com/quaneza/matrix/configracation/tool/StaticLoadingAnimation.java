/*
 * Builds a loading spinner that turns a full circle about the view's center every 800 ms and
 * repeats from the start until cleared, in discrete steps instead of a smooth sweep.
 */
package com.quaneza.matrix.configracation.tool;

import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;

public class StaticLoadingAnimation extends RotateAnimation {

    public StaticLoadingAnimation(final int petalCount) {
        // The pivot is the view's own center.
        super(0.0F, 360.0F, RELATIVE_TO_SELF, 0.5F, RELATIVE_TO_SELF, 0.5F);
        setInterpolator(new Interpolator() {
            public float getInterpolation(float input) {
                // Truncating input × petalCount to an int makes the rotation jump; with petalCount
                // 12, inputs 0.50 and 0.54 both give 6/12 = 0.5, so the view rests at 180° and
                // then steps by 30°.
                return (float) (int) (input * petalCount) / petalCount;
            }
        });
        setRepeatMode(RESTART);
        // The animation runs until cleared.
        setRepeatCount(INFINITE);
        setDuration(800L);
    }
}
