/*
 * Maps an input fraction to an output by linear interpolation between evenly spaced samples of
 * values; inputs at or below 0 give 0 and inputs at or above 1 give 1.
 */
package android.support.v4.view.animation;

import android.view.animation.Interpolator;

abstract class LookupTableInterpolator implements Interpolator {
    private final float[] values;
    private final float stepSize;

    public LookupTableInterpolator(float[] values) {
        this.values = values;
        // The samples sit at equal steps from 0 to 1: five values give a step of 0.25, placed at
        // 0, 0.25, 0.5, 0.75 and 1.
        this.stepSize = 1.0f / (this.values.length - 1);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1.0f) {
            return 1.0f;
        }
        if (input <= 0.0f) {
            return 0.0f;
        }
        // The index is capped at length-2 so values[index+1] always exists; with 5 values the step is
        // 0.25, so input 0.6 falls in segment 2.
        int index = Math.min((int) ((this.values.length - 1) * input), this.values.length - 2);
        float remainder = input - (index * this.stepSize);
        // The remainder as a share of one step weights the two neighbouring samples: input 0.6 in
        // segment 2 leaves 0.1, which is 0.4 of a step, so the result is values[2] plus 0.4 of the
        // gap to values[3].
        return this.values[index] + (((remainder / this.stepSize) * (this.values[index + 1] - this.values[index])) + 0.0f);
    }
}
