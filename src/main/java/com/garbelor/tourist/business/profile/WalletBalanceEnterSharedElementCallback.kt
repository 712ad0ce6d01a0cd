/*
 * Sets the text size and color of two shared TextViews, named "walletBalance" and "pageTitle",
 * during a shared-element transition. The init block computes the start and end sizes and the
 * color once. onSharedElementStart applies the start values. onSharedElementEnd applies the end
 * size, remeasures the view with unspecified specs and lays it out again, grown or shrunk by the
 * change in measured size. Each name is looked up on its own, so either element may be absent.
 */
package com.garbelor.tourist.business.profile

import android.content.Context
import android.support.v4.app.SharedElementCallback
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.logd

/**
 * 钱包余额 进入
 */
class WalletBalanceEnterSharedElementCallback(context: Context) : SharedElementCallback() {
    private val balanceStartTextSize: Float
    private val balanceEndTextSize: Float
    private val titleStartTextSize: Float
    private val titleEndTextSize: Float
    private val startColor: Int
    private val endColor: Int

    init {
        val res = context.resources
        balanceStartTextSize = res.getDimensionPixelSize(R.dimen.normal).toFloat()
        // The balance end size comes from Candy.convertSpToPx(55f), while the other three sizes
        // are dimension resources.
        balanceEndTextSize = Candy.convertSpToPx(55f).toFloat()
        titleStartTextSize = res.getDimensionPixelSize(R.dimen.normal).toFloat()
        titleEndTextSize = res.getDimensionPixelSize(R.dimen.title).toFloat()
        startColor = ContextCompat.getColor(context, R.color.normal)
        // Because endColor equals startColor, only the size changes between start and end, even
        // though both callbacks still set the color.
        endColor = startColor
    }

    override fun onSharedElementStart(
        sharedElementNames: List<String>?,
        sharedElements: List<View>?,
        sharedElementSnapshots: List<View>?
    ) {
        logd(this,
            "WalletBalanceEnterSharedElementCallback === onSharedElementStart(List<String>, List<View>, List<View>)")
        // The `!!` throws if the names list is null; indexOf returns -1 for an absent name, which
        // skips the block. sharedElements is indexed with the same position, so the two lists must
        // be parallel.
        val idx1 = sharedElementNames!!.indexOf("walletBalance")
        if (idx1 >= 0) {
            // The cast throws ClassCastException if the element registered under this name is not
            // a TextView.
            val textView = sharedElements!![idx1] as TextView
            // COMPLEX_UNIT_PX is used because the stored sizes are already pixels; the default sp
            // unit would scale them a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, balanceStartTextSize)
            textView.setTextColor(startColor)
        }
        val idx2 = sharedElementNames.indexOf("pageTitle")
        if (idx2 >= 0) {
            val textView = sharedElements!![idx2] as TextView
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleStartTextSize)
            textView.setTextColor(startColor)
        }
    }

    override fun onSharedElementEnd(
        sharedElementNames: List<String>?,
        sharedElements: List<View>?,
        sharedElementSnapshots: List<View>?
    ) {
        logd(this,
            "WalletBalanceEnterSharedElementCallback === onSharedElementEnd(List<String>, List<View>, List<View>)")
        val idx1 = sharedElementNames!!.indexOf("walletBalance")
        if (idx1 >= 0) {
            val textView = sharedElements!![idx1] as TextView

            // 按新字号重新测量，并用宽高增量补偿布局
            val oldWidth = textView.measuredWidth
            val oldHeight = textView.measuredHeight
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, balanceEndTextSize)
            textView.setTextColor(endColor)
            // UNSPECIFIED lets the text take its natural size at the new font size, with no limit
            // from the parent.
            val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            textView.measure(widthSpec, heightSpec)
            val newWidth = textView.measuredWidth
            val newHeight = textView.measuredHeight
            val widthDiff = newWidth - oldWidth
            val heightDiff = newHeight - oldHeight
            // Left and top stay fixed while right and bottom move by the deltas. For example,
            // 120x40 before and 300x90 after moves right by +180 and bottom by +50; smaller text
            // gives negative deltas and shrinks the bounds.
            textView.layout(textView.left, textView.top, textView.right + widthDiff, textView.bottom + heightDiff)
        }
        val idx2 = sharedElementNames.indexOf("pageTitle")
        if (idx2 >= 0) {
            val textView = sharedElements!![idx2] as TextView

            // 按新字号重新测量，并用宽高增量补偿布局
            val oldWidth = textView.measuredWidth
            val oldHeight = textView.measuredHeight
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleEndTextSize)
            textView.setTextColor(endColor)
            val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            textView.measure(widthSpec, heightSpec)
            val newWidth = textView.measuredWidth
            val newHeight = textView.measuredHeight
            val widthDiff = newWidth - oldWidth
            val heightDiff = newHeight - oldHeight
            textView.layout(textView.left, textView.top, textView.right + widthDiff, textView.bottom + heightDiff)
        }
    }
}
