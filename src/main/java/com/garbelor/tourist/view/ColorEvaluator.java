/*
 * Blends two ARGB colors for property animations by interpolating alpha, red, green and blue
 * separately and linearly by the fraction.
 */
package com.garbelor.tourist.view;

import android.animation.TypeEvaluator;
import android.graphics.Color;

public class ColorEvaluator implements TypeEvaluator<Integer> {
    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int a1 = Color.alpha(startValue);
        int r1 = Color.red(startValue);
        int g1 = Color.green(startValue);
        int b1 = Color.blue(startValue);

        int a2 = Color.alpha(endValue);
        int r2 = Color.red(endValue);
        int g2 = Color.green(endValue);
        int b2 = Color.blue(endValue);

        // Each channel is truncated toward zero: red going from 0 to 255 at fraction 0.5 gives
        // 127.5, stored as 127.
        a1 = (int)(a1 + (a2 - a1) * fraction);
        r1 = (int)(r1 + (r2 - r1) * fraction);
        g1 = (int)(g1 + (g2 - g1) * fraction);
        b1 = (int)(b1 + (b2 - b1) * fraction);

        return Color.argb(a1, r1, g1, b1);
    }
}
