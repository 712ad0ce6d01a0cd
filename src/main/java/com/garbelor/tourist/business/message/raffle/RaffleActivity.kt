/*
 * Shows a raffle's prize list for a group id passed in the intent. onCreate stacks header, content
 * and footer adapters on a DelegateAdapter, reads an optional visitor prize result from the
 * intent, and then requests the prize list. On success the footer gets the prizes, and the header
 * gets the activity name, the group id and the visitor result. The loading animation runs from the
 * start of the request until either callback stops it.
 */
package com.garbelor.tourist.business.message.raffle

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import `in`.srain.cube.views.ptr.PtrFrameLayout

class RaffleActivity : BaseActivity() {


    private lateinit var adapter: DelegateAdapter
    private lateinit var layoutManager: VirtualLayoutManager
    private lateinit var headerAdapter: RaffleHeaderAdapter
    private lateinit var footerAdapter: RaffleFooterAdapter
    private lateinit var contentAdapter: RaffleContentAdapter

    private lateinit var groupId: String
    /**
     * Stays null unless both the prizeName and prizeLv extras are non-empty.
     */
    private var visitorResult: PrizeInfo? = null //游客获得抽奖的结果


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.raffle_activity)

        groupId = intent.getStringExtra("groupId")
        findViewById<LinearLayout>(R.id.layEmpty).visibility = View.GONE
        findViewById<TextView>(R.id.vReload).visibility = View.VISIBLE
        findViewById<PtrFrameLayout>(R.id.layRefresh).setBackgroundColor(0xFFFBCA04.toInt())


        //recycle
        layoutManager = VirtualLayoutManager(this)
        findViewById<RecyclerView>(R.id.vRecycler).layoutManager = layoutManager
        // Adapters are rendered in the order they are added, so the header comes first and the
        // footer last.
        adapter = DelegateAdapter(layoutManager)
        findViewById<RecyclerView>(R.id.vRecycler).adapter = adapter
        headerAdapter = RaffleHeaderAdapter()
        adapter.addAdapter(headerAdapter)
        contentAdapter = RaffleContentAdapter()
        adapter.addAdapter(contentAdapter)
        footerAdapter = RaffleFooterAdapter()
        adapter.addAdapter(footerAdapter)

        //游客获得抽奖结果
        val prizeName = intent.getStringExtra("prizeName")
        val prizeLv = intent.getStringExtra("prizeLv")
        // For example, prizeLv "3" sets level 3, while "abc" throws a NumberFormatException, which
        // is caught and leaves the level as constructed.
        if (!TextUtils.isEmpty(prizeName) && !TextUtils.isEmpty(prizeLv)) {
            visitorResult = PrizeInfo(prizeName,"0")
            try {
                visitorResult!!.prizeLv = prizeLv.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }


        // Runs after visitorResult is built because the success callback passes it to the header.
        requestGetRafflePrizeList()

    }



    private fun requestGetRafflePrizeList() {
        findViewById<ImageView>(R.id.vLoading).visibility = View.VISIBLE
        (findViewById<ImageView>(R.id.vLoading).drawable as AnimationDrawable).start()

        requester(this).queryRafflePrizeList(groupId)
            .requestSchedulers()
            .attach(this)
            .subscribe(object : SimpleObserver<RaffleInfo, RaffleInfo>() {
                override fun onSuccess(data: RaffleInfo) {
                    (findViewById<ImageView>(R.id.vLoading).drawable as AnimationDrawable).stop()
                    findViewById<ImageView>(R.id.vLoading).visibility = View.GONE

                    // The header is filled with showContentTitle set to false and the visitor's
                    // result, which may be null.
                    footerAdapter.set(data.prizeList)
                    val activityName = data.activityName
                    headerAdapter.set(activityName, showContentTitle = false, groupId = groupId,prizeResult = visitorResult)
                }

                // On failure the loading indicator is only stopped and hidden; no adapter is
                // updated.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    (findViewById<ImageView>(R.id.vLoading).drawable as AnimationDrawable).stop()
                    findViewById<ImageView>(R.id.vLoading).visibility = View.GONE
                }
            })


    }
}
