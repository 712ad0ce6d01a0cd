// Stand-in for Spanny (com.binaryfork.spanny, not served): a SpannableStringBuilder with chainable appends that take a span.
package com.binaryfork.spanny;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

public class Spanny extends SpannableStringBuilder {

    /** Stands in for the text of a replacement span (e.g. an ImageSpan) appended with empty text. */
    private static final String PLACEHOLDER = "\uFFFC";

    public Spanny() {
        super("");
    }

    /** Appends the text; null appends nothing. */
    @Override
    public Spanny append(CharSequence text) {
        if (text != null) super.append(text);
        return this;
    }

    /**
     * Appends the text with the span over it. A replacement span (such as an ImageSpan) with empty
     * text gets a placeholder character, so the image still shows.
     */
    public Spanny append(CharSequence text, Object span) {
        if (text == null) text = "";
        // The library's Spanny appends the text as given; the placeholder for empty text under a
        // replacement span exists only in this stub.
        if (text.length() == 0 && span instanceof ReplacementSpan) text = PLACEHOLDER;
        int start = length();
        super.append(text);
        if (span != null && length() > start) {
            setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }
}
