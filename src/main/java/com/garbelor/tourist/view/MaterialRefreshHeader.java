/*
 * Adds no behaviour to MaterialHeader; its two constructors pass context and attributes through,
 * so the header can be built in code or inflated from XML.
 */
package com.garbelor.tourist.view;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.ptr.header.MaterialHeader;

/**
 * Pull-to-refresh header with the Material spinning ring (ultra-ptr's MaterialHeader).
 */
public class MaterialRefreshHeader extends MaterialHeader {

    public MaterialRefreshHeader(Context context) {
        super(context);
    }

    public MaterialRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
