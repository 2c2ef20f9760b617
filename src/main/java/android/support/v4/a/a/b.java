package android.support.v4.a.a;

import android.view.animation.Interpolator;

abstract class b implements Interpolator {
    private final float[] a;
    private final float b;

    public b(float[] values) {
        this.a = values;
        this.b = 1.0f / (this.a.length - 1);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1.0f) {
            return 1.0f;
        }
        if (input <= 0.0f) {
            return 0.0f;
        }
        // The index is capped at length-2 so a[index+1] always exists; with 5 values the step is
        // 0.25, so input 0.6 falls in segment 2.
        int index = Math.min((int) (((float) (this.a.length - 1)) * input), this.a.length - 2);
        float remainder = input - (((float) index) * this.b);
        return this.a[index] + (((remainder / this.b) * (this.a[index + 1] - this.a[index])) + 0.0f);
    }
}
