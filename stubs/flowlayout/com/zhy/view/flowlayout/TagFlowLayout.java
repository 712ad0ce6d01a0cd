// Stand-in for flowlayout-lib (com.zhy, not served): a FlowLayout whose children come from its TagAdapter.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TagFlowLayout extends FlowLayout {

    private TagAdapter adapter;

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Replaces every child with one view per item of the adapter. */
    @SuppressWarnings("unchecked")
    public void setAdapter(TagAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        if (adapter == null) return;
        // Views are added bare, without the library's checkable TagView wrapper, selection or
        // tag-click listener.
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(this, i, adapter.getItem(i));
            if (view == null) continue;
            if (view.getParent() != null) ((android.view.ViewGroup) view.getParent()).removeView(view);
            addView(view);
        }
    }

    public TagAdapter getAdapter() {
        return adapter;
    }
}
