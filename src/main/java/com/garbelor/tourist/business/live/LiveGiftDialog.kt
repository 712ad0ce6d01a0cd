/*
 * Builds a full-width dialog pinned to the bottom of the screen where the user picks a gift from a
 * pager, picks a count from a popup menu, and sends both to a listener. Builder gathers the gifts
 * and the listener into Params, and create() wires all the views. The pager adapter receives the
 * Builder itself, so it shares the same Params that the send button reads later. A selection is
 * tracked by hash code, not by position: rows are highlighted, and the gift is looked up on send,
 * by comparing hash codes with selectedGiftIdx.
 */
package com.garbelor.tourist.business.live

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garbelor.tourist.R

/**
 * Gift picker as a bottom dialog: pages of named gifts (DialogGiftPagerAdapter), a count menu and
 * a send button that hands the chosen gift and count to the listener. Built through Builder.
 */
class LiveGiftDialog private constructor(context: Context, themeId: Int) : Dialog(context, themeId) {

    /**
     * Mutable state for one dialog, shared by the builder, the pager adapter and the click
     * handlers.
     */
    class Params {
        lateinit var mContext: Context
        var gifts: List<Any> = emptyList()
        // Hash code of the selected gift, -1 for none.
        var selectedGiftIdx = -1
        /**
         * Starts at 1, so sending without opening the count menu sends one gift, shown as "x1".
         */
        var giftCount = 1
        /**
         * Invoked only after the dialog is dismissed; when null, a send just closes the dialog.
         */
        var listener: ((gift: Any, count: Int) -> Unit)? = null
    }

    class Builder(context: Context) {
        val p = Params()

        init {
            p.mContext = context
        }

        fun setGifts(gifts: List<Any>): Builder {
            p.gifts = gifts
            return this
        }

        fun setOnGiftSendListener(listener: (gift: Any, count: Int) -> Unit): Builder {
            p.listener = listener
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): LiveGiftDialog {
            val dialog = LiveGiftDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)
            // When the dialog has no window, this block is skipped and the theme's own size and
            // position stay in effect.
            dialog.window?.also { window ->
                window.decorView.setPadding(0, 0, 0, 0)
                // The attributes are read, changed and assigned back, because the window applies
                // them only on assignment.
                val lp = window.attributes
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                window.attributes = lp
                window.setGravity(Gravity.BOTTOM)
            }

            val mLayoutView = LayoutInflater.from(p.mContext).inflate(R.layout.live_gift_dialog, null)
            // The adapter gets this Builder rather than the dialog, so it works on the same Params
            // as the send button.
            mLayoutView.findViewById<ViewPager>(R.id.vGiftPager).adapter = DialogGiftPagerAdapter(this, p.gifts)

            val vCount = mLayoutView.findViewById<TextView>(R.id.vCount)
            vCount.text = "x${p.giftCount}"
            val giftCountMenuPopManager = GiftCountMenuPopManager()
            // Picking a count closes the popup, stores the count for the send button and updates
            // the label; for example, picking 10 shows "x10".
            giftCountMenuPopManager.setOnCountSelectedListener(object : GiftCountMenuPopManager.OnCountSelectedListener {
                override fun onCountSelect(count: Int) {
                    giftCountMenuPopManager.dismissPopupWindow()
                    p.giftCount = count
                    vCount.text = "x$count"
                }
            })
            vCount.setOnClickListener { giftCountMenuPopManager.showPopupWindow(vCount) }

            mLayoutView.findViewById<View>(R.id.vSend).setOnClickListener {
                // Picks the first gift whose hashCode equals the stored selection; if none
                // matches, the click does nothing and the dialog stays open.
                val gift = p.gifts.firstOrNull { it.hashCode() == p.selectedGiftIdx } ?: return@setOnClickListener
                // The dialog is dismissed before the listener runs.
                dialog.dismiss()
                p.listener?.invoke(gift, p.giftCount)
            }

            dialog.setContentView(mLayoutView)
            dialog.setCanceledOnTouchOutside(true)
            return dialog
        }
    }

    /**
     * Link between a page and the dialog: clicks report the gift's text, and selectedGiftIdx()
     * returns the hash code used to highlight rows.
     */
    interface GiftCallback {
        fun onItemClick(v: View, position: Int, value: String)

        fun selectedGiftIdx(): Int
    }

    /**
     * One page of gifts, shown by name; idx is the page position.
     */
    class GiftAdapter(val idx: Int, private val cb: GiftCallback) : RecyclerView.Adapter<GiftAdapter.ViewHolder>() {

        /**
         * The adapter's own copy of the list; set() replaces it whole and redraws every row.
         */
        private val dataList = ArrayList<Any>()

        fun set(list: List<Any>) {
            dataList.clear()
            dataList.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.live_gift_func_item, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Each row binds the gift's toString(); that text is both shown and hashed for the
            // highlight.
            holder.refresh(dataList[position].toString(), position)
        }

        override fun getItemCount(): Int = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vName = itemView.findViewById<TextView>(R.id.vName)

            init {
                // The shared item layout keeps its icon and price views hidden, since this dialog
                // shows only names.
                itemView.findViewById<View>(R.id.vIcon).visibility = View.GONE
                itemView.findViewById<View>(R.id.vPrice).visibility = View.GONE
            }

            fun refresh(gift: String, position: Int) {
                vName.text = gift
                // A row gets a translucent tint when its text's hash equals the selection, and no
                // color otherwise; two gifts with equal text are tinted together.
                itemView.setBackgroundColor(if (cb.selectedGiftIdx() == gift.hashCode()) 0x33FFA100 else 0)
                // The listener captures the position and text bound here, so rebinding the holder
                // replaces it.
                itemView.setOnClickListener { cb.onItemClick(itemView, position, gift) }
            }
        }
    }
}
