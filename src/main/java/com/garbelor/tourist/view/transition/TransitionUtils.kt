/*
 * Builds the transitions used by shared-element animations.
 */
package com.garbelor.tourist.view.transition

import android.annotation.TargetApi
import android.os.Build
import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.Transition
import android.transition.TransitionSet
import android.view.animation.DecelerateInterpolator

object TransitionUtils {

    /**
     * Shared-element transition of the wallet balance: the elements move and resize to their new
     * bounds (their text sizes are set by WalletBalanceEnterSharedElementCallback).
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun makeWalletBalanceSharedElementEnterTransition(): Transition =
        TransitionSet().apply {
            // Both changes run at once: ChangeBounds moves and resizes, and ChangeTransform
            // animates scale and translation. Both share one 300 ms decelerating curve.
            ordering = TransitionSet.ORDERING_TOGETHER
            addTransition(ChangeBounds())
            addTransition(ChangeTransform())
            duration = 300
            interpolator = DecelerateInterpolator()
        }
}
