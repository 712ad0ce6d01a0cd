/*
 * Holds prebuilt Glide request and transition options that image loads can apply instead of
 * building their own each time.
 */
package com.garbelor.tourist.utils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.garbelor.tourist.Candy;

public class GlideOptions {

    /**
     * Cross-fades over 200 ms from the placeholder to the loaded drawable.
     */
    public static final DrawableTransitionOptions CrossFade = new DrawableTransitionOptions()
            .crossFade(200);
    public static final RequestOptions CenterCrop = new RequestOptions()
            .centerCrop();
    public static final RequestOptions Circle = new RequestOptions()
            .centerCrop()
            .circleCrop();
    /**
     * Shows the image with no animation or transformation, keeping a transparent placeholder until
     * it loads.
     */
    public static final RequestOptions Origin = new RequestOptions()
            .dontAnimate()
            .dontTransform()
            .placeholder(android.R.color.transparent)
            .priority(Priority.NORMAL);

    /**
     * The 4 dp corner radius is turned into pixels only once, when the class is initialized.
     */
    public static final RequestOptions CenterCrop_Rounded_4 = new RequestOptions()
            .centerCrop()
            .placeholder(android.R.color.transparent)
            .priority(Priority.NORMAL)
            .transform(new RoundedCorners(Candy.INSTANCE.convertDpToPx(4)));
}
