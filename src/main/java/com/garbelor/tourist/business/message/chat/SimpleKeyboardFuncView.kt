package com.garbelor.tourist.business.message.chat

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import io.rong.imlib.model.Conversation

/**
 * The function panel of the chat keyboard bar: one key per function, reported to the listener
 * with its key ("album", "camera", "raffle") and position.
 */
class SimpleKeyboardFuncView(context: Context) : LinearLayout(context) {

    private var onFuncClick: ((View?, String?, Int) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        val pad = dp(16)
        setPadding(pad, pad, pad, pad)
        setBackgroundColor(Color.parseColor("#F7F7F7"))
    }

    /**
     * Builds the keys: album and camera always; raffle in a group chat for members other than the
     * group owner (the raffle is for the group's visitors).
     */
    fun init(type: Conversation.ConversationType, isGroupOwner: Boolean) {
        removeAllViews()
        addKey("album", "相册", android.R.drawable.ic_menu_gallery)
        addKey("camera", "拍照", android.R.drawable.ic_menu_camera)
        if (type == Conversation.ConversationType.GROUP && !isGroupOwner) {
            addKey("raffle", "抽奖", android.R.drawable.btn_star_big_on)
        }
    }

    fun setOnFuncClickListener(listener: (View?, String?, Int) -> Unit) {
        onFuncClick = listener
    }

    private fun addKey(key: String, label: String, icon: Int) {
        val position = childCount
        val item = TextView(context).apply {
            text = label
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#666666"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
            compoundDrawablePadding = dp(4)
            setOnClickListener { v -> onFuncClick?.invoke(v, key, position) }
        }
        addView(item, LayoutParams(dp(72), LayoutParams.WRAP_CONTENT))
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
