/*
 * Pull-to-refresh header for PtrFrameLayout that plays a frame animation. While the layout is
 * preparing, the image fades in with the pull distance. It plays its frames while refreshing and
 * stops them when refreshing completes. setPtrFrameLayout installs a completion hook. When the
 * layout runs that hook, a 200 ms fade-out plays, and the hook is resumed only when the fade ends,
 * so completion waits for it. onUIReset hides the view and stops the frames for the next pull.
 */
package com.garbelor.tourist.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.garbelor.tourist.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.PtrUIHandlerHook;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public class OrangeRefreshHeader extends AppCompatImageView implements PtrUIHandler {

    private float mScale = 1.0F;
    private PtrFrameLayout mPtrFrameLayout;

    public OrangeRefreshHeader(Context context) {
        this(context, null);
    }

    public OrangeRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The drawable's callback is this view, so its frame changes come back through
        // invalidateDrawable.
        AnimationDrawable mDrawable = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.loading_orange_anim_list_1);
        mDrawable.setCallback(this);
        setScaleType(ScaleType.CENTER_INSIDE);
        setImageDrawable(mDrawable);
    }

    /**
     * Must be called for the fade-out to exist: without it no hook is installed and
     * mScaleAnimation is never started.
     */
    public void setPtrFrameLayout(PtrFrameLayout layout) {
        PtrUIHandlerHook mPtrUIHandlerHook = new PtrUIHandlerHook() {
            @Override
            public void run() {
                startAnimation(mScaleAnimation);
            }
        };
        mScaleAnimation.setDuration(200);
        mScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Resuming releases the held completion only after the alpha has reached 0.
                mPtrUIHandlerHook.resume();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mPtrFrameLayout = layout;
        mPtrFrameLayout.setRefreshCompleteHook(mPtrUIHandlerHook);
    }

    @Override
    public void invalidateDrawable(@NonNull Drawable dr) {
        // Requests from the background redraw the whole view; any other drawable, the frame
        // animation included, goes to the ImageView handling.
        if (dr == getBackground()) invalidate();
        else super.invalidateDrawable(dr);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        setVisibility(INVISIBLE);
        mScale = 1.0F;
        ((AnimationDrawable) getDrawable()).stop();
        setScaleX(mScale);
        setScaleY(mScale);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        ((AnimationDrawable) getDrawable()).start();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        ((AnimationDrawable) getDrawable()).stop();
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        setVisibility(VISIBLE);
        // Capped at 1 so pulling past the trigger distance cannot push alpha above 255; at 0.5 the
        // alpha is (int) 127.5 = 127.
        float percent = Math.min(1.0F, ptrIndicator.getCurrentPercent());
        if (status == PtrFrameLayout.PTR_STATUS_PREPARE) {
            getDrawable().setAlpha((int) (255 * percent));
        }
    }

    public final Animation mScaleAnimation = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // interpolatedTime runs from 0 to 1 over 200 ms, so alpha drops from 255 to 0; at
            // 0.25, mScale is 0.75 and alpha is (int) 191.25 = 191.
            mScale = 1 - interpolatedTime;
            getDrawable().setAlpha((int) (255 * mScale));
            invalidate();
        }
    };
}
