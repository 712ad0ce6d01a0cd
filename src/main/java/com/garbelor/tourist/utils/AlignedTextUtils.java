/*
 * Lets a label fill the width of a fixed number of full-width characters by widening only the gaps
 * between its characters, using ScaleXSpan on inserted spaces.
 */
package com.garbelor.tourist.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ScaleXSpan;

/**
 * Labels of different lengths set to one width, so that a column of them lines up.
 */
public class AlignedTextUtils {

    /**
     * Spreads text over the width of size characters: the missing width is shared between the
     * gaps as scaled full-width spaces. Null gives "", and text of one character, or already size
     * long, is returned as it is.
     */
    public static CharSequence justifyString(String text, int size) {
        if (text == null) return "";
        int n = text.length();
        // Length 0 or 1 has no gap to widen, which also keeps the n - 1 divisor above zero.
        if (n <= 1 || n >= size) return text;
        // The cast comes before the division, so the fraction is kept: 3 characters at size 4 give
        // two gaps of 0.5 each.
        float gapScale = (float) (size - n) / (n - 1);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(text.charAt(i));
            if (i < n - 1) {
                int start = sb.length();
                sb.append('\u3000');
                sb.setSpan(new ScaleXSpan(gapScale), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }
}
