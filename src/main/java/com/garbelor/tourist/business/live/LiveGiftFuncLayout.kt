/*
 * A gift panel that requests the gift list as soon as it is built, shows the gifts in a pager, and
 * keeps the selected gift and the count in this view so the total-price line stays current. The
 * pager adapter is given this layout, and rows read the selection back through
 * GiftCallback.selectedGift() to decide their highlight. The send button checks first that a gift
 * is picked and then that initialGiftSendParams has supplied a group id. Only then does it pass
 * the count, the gift and the destination to the pay layout, which starts hidden and can be closed
 * again through dismissPayView.
 */
package com.garbelor.tourist.business.live

import android.content.Context
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.garbelor.tourist.R
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.LiveGiftInfo
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.toast

/**
 * Gift panel of the live room keyboard: pages of gifts (FuncLayoutGiftPagerAdapter), a count menu
 * (GiftCountMenuPopManager) and the send button, which opens the payment (LiveGiftPayLayout).
 * initialGiftSendParams tells it where the gift goes.
 */
class LiveGiftFuncLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Filled only by a successful list request, and replaced whole each time.
     */
    val giftInfoList = ArrayList<LiveGiftInfo>()
    // Adapters of the pages currently attached; a selection redraws all of them.
    val giftAdapters = ArrayList<GiftAdapter>()
    /**
     * Null until a gift is picked; while it is null the total line stays blank and sending is
     * refused.
     */
    var selectedGiftInfo: LiveGiftInfo? = null

    /**
     * Changed only by the count menu; starts at 1.
     */
    private var giftCount = 1
    /**
     * Null until initialGiftSendParams runs; while it is null sending is refused.
     */
    private var groupId: String? = null
    /**
     * This field, type and isCustomizeSight keep their defaults of 0 until initialGiftSendParams
     * sets them.
     */
    private var sightId = 0
    private var type = 0
    private var isCustomizeSight = 0

    private val vGiftPager: ViewPager
    private val vTotalPrice: TextView
    private val vCount: TextView
    private val layPay: LiveGiftPayLayout
    private val giftCountMenuPopManager = GiftCountMenuPopManager()

    init {
        LayoutInflater.from(context).inflate(R.layout.live_gift_func_layout, this)
        vGiftPager = findViewById(R.id.vGiftPager)
        vTotalPrice = findViewById(R.id.vTotalPrice)
        vCount = findViewById(R.id.vCount)
        layPay = findViewById(R.id.layPay)
        // Hidden until the send button passes all of its checks.
        layPay.visibility = View.GONE

        // Picking a count closes the popup, stores the count and recomputes the total with the
        // current gift.
        giftCountMenuPopManager.setOnCountSelectedListener(object : GiftCountMenuPopManager.OnCountSelectedListener {
            override fun onCountSelect(count: Int) {
                giftCountMenuPopManager.dismissPopupWindow()
                giftCount = count
                resetTotalPrice()
            }
        })
        vCount.setOnClickListener { giftCountMenuPopManager.showPopupWindow(vCount) }
        // The checks run in order, so a missing gift is reported before a missing group.
        findViewById<View>(R.id.vSend).setOnClickListener {
            val gift = selectedGiftInfo
            val gId = groupId
            when {
                gift == null -> toast("请选择礼物")
                gId == null -> toast("直播尚未开始")
                else -> layPay.showWithPayParams(giftCount, gift, gId, sightId, type, isCustomizeSight)
            }
        }

        // Sets the first state: the label shows "x1" and the total is blank because no gift is
        // picked yet.
        resetTotalPrice()
        requestLiveGiftList()
    }

    private fun requestLiveGiftList() {
        requester().liveGiftList()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<LiveGiftInfo, LiveGiftInfo>() {
                    override fun onSuccess(o: LiveGiftInfo) {
                        // Replaces the list; a null giftList leaves it empty.
                        giftInfoList.clear()
                        giftInfoList.addAll(o.giftList ?: emptyList())
                        // Emptied before the new pager adapter is set, so the list starts empty
                        // for the pages of that adapter.
                        giftAdapters.clear()
                        // A fresh adapter is built on every successful load, which rebuilds all
                        // pages from giftInfoList.
                        vGiftPager.adapter = FuncLayoutGiftPagerAdapter(this@LiveGiftFuncLayout, context)
                    }
                })
    }

    /**
     * Where a gift goes: the group, the scenic spot being explained (0 when none) and its kind.
     */
    fun initialGiftSendParams(groupId: String, sightId: Int, type: Int, isCustomizeSight: Int) {
        // These values are read only when send is tapped, so a later call still applies to the
        // next send.
        this.groupId = groupId
        this.sightId = sightId
        this.type = type
        this.isCustomizeSight = isCustomizeSight
    }

    fun dismissPayView() {
        // Acts only when the pay view is visible; otherwise the call does nothing.
        if (layPay.visibility == View.VISIBLE) layPay.dismiss()
    }

    fun resetTotalPrice() {
        vCount.text = "x$giftCount"
        // With no gift picked, or a gift with no price, the total line is blank.
        val price = selectedGiftInfo?.needMoney
        // For example, a price of 1.5 and a count of 10 gives "共 15.0 元".
        vTotalPrice.text = if (price == null) "" else "共 ${price * giftCount} 元"
    }

    /**
     * Link between a page and the layout: rows report clicked gifts and ask for the current
     * selection to draw their highlight.
     */
    interface GiftCallback {
        fun onItemClick(v: View, position: Int, value: LiveGiftInfo)

        fun selectedGift(): LiveGiftInfo?
    }

    /**
     * One page of gifts; idx is the page position.
     */
    class GiftAdapter(val idx: Int, private val cb: GiftCallback) : RecyclerView.Adapter<GiftAdapter.ViewHolder>() {

        /**
         * The adapter's own copy; set() replaces it and redraws every row.
         */
        private val dataList = ArrayList<LiveGiftInfo>()

        fun set(list: List<LiveGiftInfo>) {
            dataList.clear()
            dataList.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.live_gift_func_item, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.refresh(dataList[position], position)
        }

        override fun getItemCount(): Int = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vIcon = itemView.findViewById<ImageView>(R.id.vIcon)
            private val vName = itemView.findViewById<TextView>(R.id.vName)
            private val vPrice = itemView.findViewById<TextView>(R.id.vPrice)

            fun refresh(gift: LiveGiftInfo, position: Int) {
                gift.giftIcon.asImageInto(vIcon)
                vName.text = gift.giftName ?: ""
                // A missing price is shown as "0.0元".
                vPrice.text = "${gift.needMoney ?: 0f}元"
                // Rows match by id rather than by object, so a reloaded list still highlights the
                // gift whose id equals the selection's.
                itemView.setBackgroundColor(if (cb.selectedGift()?.id == gift.id) 0x33FFA100 else 0)
                // The listener captures the gift bound here, so rebinding replaces it.
                itemView.setOnClickListener { cb.onItemClick(itemView, position, gift) }
            }
        }
    }
}
