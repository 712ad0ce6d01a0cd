/*
 * Installs a pull-to-refresh header on a PtrFrameLayout. Each init method builds a header view,
 * pads it, and sets a 1500 ms close duration. The orange and material variants also link the
 * header back to the frame and register it as a UI handler, so it gets the pull and refresh
 * callbacks. initBlank only installs a plain padded View, which gets no callbacks. All padding is
 * given in dp and multiplied by the pixel size of 1 dp.
 */
package com.garbelor.tourist.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.garbelor.tourist.Candy;
import com.garbelor.tourist.R;
import com.garbelor.tourist.view.MaterialRefreshHeader;
import com.garbelor.tourist.view.OrangeRefreshHeader;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class PtrHeaderHelper {

    public static void initDefault(Context context, PtrFrameLayout layPtrFrame) {
        OrangeRefreshHeader header = new OrangeRefreshHeader(context);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        int dp1 = Candy.INSTANCE.convertDpToPx(1);
        // Pads 15 dp above and 10 dp below; with 1 dp = 3 px, that is 45 px on top and 30 px
        // below.
        header.setPadding(0, 15 * dp1, 0, 10 * dp1);
        header.setPtrFrameLayout(layPtrFrame);

        layPtrFrame.setDurationToCloseHeader(1500);
        layPtrFrame.setHeaderView(header);
        layPtrFrame.addPtrUIHandler(header);
    }

    public static void initMaterial(Context context, PtrFrameLayout layPtrFrame) {
        MaterialRefreshHeader header = new MaterialRefreshHeader(context);
        // The header's color scheme holds only the app's primary color.
        int[] colors = {ContextCompat.getColor(context, R.color.colorPrimary)};
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        int dp1 = Candy.INSTANCE.convertDpToPx(1);
        header.setPadding(0, 15 * dp1, 0, 10 * dp1);
        header.setPtrFrameLayout(layPtrFrame);

        layPtrFrame.setDurationToCloseHeader(1500);
        layPtrFrame.setHeaderView(header);
        layPtrFrame.addPtrUIHandler(header);
    }

    public static void initMaterial(Context context, int paddingTop, int paddingBottom, PtrFrameLayout layPtrFrame) {
        MaterialRefreshHeader header = new MaterialRefreshHeader(context);
        int[] colors = {ContextCompat.getColor(context, R.color.colorPrimary)};
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        int dp1 = Candy.INSTANCE.convertDpToPx(1);
        // The padding arguments are in dp, not pixels, because each is multiplied by the pixel
        // size of 1 dp.
        header.setPadding(0, paddingTop * dp1, 0, paddingBottom * dp1);
        header.setPtrFrameLayout(layPtrFrame);

        layPtrFrame.setDurationToCloseHeader(1500);
        layPtrFrame.setHeaderView(header);
        layPtrFrame.addPtrUIHandler(header);
    }

    public static void initBlank(Context context, PtrFrameLayout layPtrFrame) {
        View header = new View(context);
        int dp1 = Candy.INSTANCE.convertDpToPx(1);
        header.setPadding(0, 15 * dp1, 0, 10 * dp1);

        layPtrFrame.setDurationToCloseHeader(1500);
        // With no layout params and no UI handler, this blank view never reacts to pulling.
        layPtrFrame.setHeaderView(header);
    }

}
