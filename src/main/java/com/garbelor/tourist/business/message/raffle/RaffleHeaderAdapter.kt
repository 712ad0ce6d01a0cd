/*
 * Shows a single raffle header row in a vlayout list, with the activity title and either a join
 * button or the user's prize result. set() stores the title, flag, group id and known result, then
 * rebinds, and binding calls refresh() to choose what is visible. Pressing the button opens a
 * result dialog and, after a 1500 ms delay, calls raffleJoin. A successful join writes the result
 * into the shared prizeResult field and rebinds, so the button gives way to the result text.
 */
package com.garbelor.tourist.business.message.raffle

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.asyncTask

class RaffleHeaderAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Maps prize levels 1 to 10 to numerals through index prizeLv - 1, so level 3 reads index 2.
     */
    private val raffleLevel = arrayOf("一", "二", "三", "四", "五", "六", "七", "八", "九", "十")

    private val layoutHelper = LinearLayoutHelper()
    /**
     * Must be set through set() before the button is pressed, because the delayed join reads it
     * and a lateinit read before assignment throws.
     */
    private lateinit var groupId: String

    private var title: String? = null
    private var displayContentTitle = false
    private var prizeResult: PrizeInfo? = null

    /**
     * Replaces all header state at once, and notifyDataSetChanged makes the single row refresh
     * with it.
     */
    fun set(activityTitle: String, showContentTitle: Boolean, groupId: String, prizeResult: PrizeInfo?) {
        this.groupId = groupId
        this.title = activityTitle
        this.displayContentTitle = showContentTitle
        this.prizeResult = prizeResult
        notifyDataSetChanged()
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return layoutHelper
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recycler_raffle_header, parent, false))
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lBackground: View
        var lContentTitle: View
        var vTitle: TextView
        var vResult: TextView
        var vSubmit: View
        /**
         * Kept across clicks so a repeated press dismisses the earlier dialog before opening a new
         * one.
         */
        var dialog: RaffleResultDialog? = null
        init {
            lBackground = itemView.findViewById(R.id.l_background)
            lContentTitle = itemView.findViewById(R.id.l_content_title)
            vTitle = itemView.findViewById(R.id.v_title)
            vResult = itemView.findViewById(R.id.v_result)
            vSubmit = itemView.findViewById(R.id.v_submit)
            val final = vSubmit
            final.setOnClickListener { v ->
                dialog?.dismiss()
                dialog = RaffleResultDialog.Builder(Candy.activity(v))
                    .create()
                dialog?.show()
                // Join only if the dialog is still open once the delay has passed
                asyncTask(final, Runnable {
                    if (dialog != null) {
                        // If the user closed the dialog during the delay, no join request is sent.
                        if (!dialog!!.isShowing) {
                            return@Runnable
                        }
                        requester(final).raffleJoin(groupId)
                            .requestSchedulers()
                            .attach(final)
                            .subscribe(object : SimpleObserver<RaffleResultInfo, RaffleResultInfo>() {
                                override fun onSuccess(o: RaffleResultInfo) {
                                    // Builds a fresh PrizeInfo from the response so the dialog and
                                    // the header show the same result.
                                    val prizeInfo = PrizeInfo(o.prizeInfo.luckDraw, "0")
                                    prizeInfo.prizeLv = o.prizeInfo.prizeLv.toInt()
                                    dialog?.notifyResult(prizeInfo)
                                    // Storing the result here makes the next refresh() hide the
                                    // button and show the prize text.
                                    prizeResult = prizeInfo
                                    notifyDataSetChanged()
                                }

                                override fun onError(e: Throwable) {
                                    super.onError(e)
                                    // Closes the dialog on failure so it does not stay open with
                                    // no result.
                                    dialog?.dismiss()
                                }
                            }.ui(ReqUi().toast()))
                    }
                }, 1500)
            }
        }
        fun refresh() {
            lContentTitle.visibility = if (displayContentTitle) View.VISIBLE else View.GONE
            if (!displayContentTitle) {
                if (prizeResult != null) {
                    vSubmit.visibility = View.INVISIBLE
                    vResult.visibility = View.VISIBLE
                    vResult.text = prizeDesc()
                } else {
                    vSubmit.visibility = View.VISIBLE
                    vResult.visibility = View.INVISIBLE
                }
            } else {
                // With the content title shown, only the button is hidden and vResult keeps its
                // earlier visibility.
                vSubmit.visibility = View.INVISIBLE
            }
            // Runs 20 ms later and reads lBackground.height then, not during binding.
            vTitle.postDelayed({
                vTitle.text = title
                (vTitle.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, 0, 0, (lBackground.height * 0.275F).toInt())
            }, 20)
        }

        /**
         * Any failure, such as prizeLv 0 or 11 falling outside raffleLevel, is caught and yields
         * an empty string.
         */
        private fun prizeDesc(): String {
            try {
                if (prizeResult != null) {
                    // A prize name equal to this no-prize value gets the apology text instead of a
                    // level and prize.
                    if (TextUtils.equals("未中奖", prizeResult!!.prizeName)) {
                        return "很抱歉 未中奖"
                    }
                    return "恭喜您中了 " + raffleLevel[prizeResult!!.prizeLv - 1] + "等奖 获得" + prizeResult!!.prizeName
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as HeaderViewHolder).refresh()
    }

    /**
     * The header always has exactly one item, whatever its state.
     */
    override fun getItemCount(): Int = 1

}
