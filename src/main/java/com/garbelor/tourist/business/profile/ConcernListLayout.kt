/*
 * Shows a paged, pull-to-refresh list of followed guides, with a running total and an empty-state
 * view. The constructor wires a RecyclerView to a DelegateAdapter that holds the guide rows
 * followed by a load-more footer, then loads the first page. requestQueryConcernList fetches one
 * page at offset currentIndex; a pull resets the offset to 0, and reaching the bottom sets it to
 * the loaded row count. fetchOver, currentIndex and totalCount are shared by these paths.
 * ConcernAdapter's rows open a guide's page, or drop themselves after a successful request and
 * report back so the total shrinks.
 */
package com.garbelor.tourist.business.profile

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.R
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.business.guide.GuideInfoActivity
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.view.AlertDialog
import com.garbelor.tourist.view.LoadMoreAdapter
import com.garbelor.tourist.view.recyclerview.ScrollHelper

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import jp.wasabeef.recyclerview.animators.FadeInAnimator

class ConcernListLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * The same manager is given to the RecyclerView, the DelegateAdapter and ScrollHelper, so all
     * three see one layout.
     */
    private val virtualLayoutManager = VirtualLayoutManager(context)
    private val delegateAdapter = DelegateAdapter(virtualLayoutManager)

    private lateinit var concernAdapter: ConcernAdapter
    private lateinit var loadMoreAdapter: LoadMoreAdapter
    /**
     * Set once a page comes back short; it blocks further bottom-scroll loads until a
     * pull-to-refresh clears it.
     */
    var fetchOver = false

    /**
     * Stays -1 until the first response arrives, so the counter text remains hidden before then.
     */
    var totalCount = -1L     // 总数
    var currentIndex = 0
    /**
     * Page size for each request, and also the threshold below which the footer is hidden and
     * paging stops.
     */
    val FETCH_COUNT = 10

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.concern_list_layout, this)

        val vRecycler = findViewById<RecyclerView>(R.id.vRecycler)
        vRecycler.itemAnimator = FadeInAnimator()
        vRecycler.layoutManager = virtualLayoutManager
        // The DelegateAdapter is wrapped so new rows fade in; the adapters added below still
        // notify through the DelegateAdapter.
        vRecycler.adapter = AlphaInAnimationAdapter(delegateAdapter)

        concernAdapter = ConcernAdapter().apply {
            onItemRemovedListener = object : ConcernAdapter.OnItemRemovedListener {
                override fun onItemRemoved(view: View, oi: GuideInfo, position: Int) {
                    // The total is decremented before it is passed on. If no response has arrived
                    // yet, -1 becomes -2, which keeps the counter hidden.
                    notifyTotalCountChanged(--totalCount)
                }
            }
        }
        delegateAdapter.addAdapter(concernAdapter)

        loadMoreAdapter = LoadMoreAdapter()
        // Added after concernAdapter, so the footer always sits below the guide rows.
        delegateAdapter.addAdapter(loadMoreAdapter)

        delegateAdapter.notifyDataSetChanged()

        val layRefresh = findViewById<PtrFrameLayout>(R.id.layRefresh)
        PtrHeaderHelper.initDefault(context, layRefresh)
        layRefresh.setPtrHandler(object : PtrHandler {
            override fun onRefreshBegin(frame: PtrFrameLayout?) {
                // A pull always reloads from the first page and re-enables paging.
                currentIndex = 0
                fetchOver = false
                requestQueryConcernList()
            }

            override fun checkCanDoRefresh(
                frame: PtrFrameLayout?,
                content: View?,
                header: View?
            ): Boolean {
                // Refresh is allowed only when the list is scrolled to its top.
                val vList = layRefresh.findViewById<RecyclerView>(R.id.vRecycler)
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, vList, header)
            }
        })
        ScrollHelper.init(
            vRecycler,
            virtualLayoutManager,
            object : ScrollHelper.OnScrollStateChangedListener {
                override fun onScrollToBottom() {
                    if (!fetchOver) {
                        // The offset equals the rows already shown. With 20 rows loaded, the next
                        // request asks for offset 20.
                        currentIndex = concernAdapter.itemCount
                        requestQueryConcernList()
                    }
                }
            })

        // The first page is requested as soon as the view is constructed.
        requestQueryConcernList()
    }


    fun requestQueryConcernList() {
        loadMoreAdapter.refresh(true)
        // On a first-page load the footer is hidden, since the pull header already shows progress.
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE)

        // The offset is captured now because currentIndex can change before the response arrives.
        val requestIndex = currentIndex
        val observer = object : SimpleObserver<GuideInfo, GuideInfo>() {
            override fun onSuccess(o: GuideInfo) {
                // A page whose offset no longer matches the loaded rows was already appended.
                if (requestIndex != 0 && requestIndex != concernAdapter.itemCount) return
                totalCount = o.count
                notifyTotalCountChanged(o.count)

                if (requestIndex == 0) {
                    // Offset 0 replaces the whole list; any other offset appends.
                    concernAdapter.set(o.guideList)
                } else {
                    concernAdapter.add(o.guideList)
                }

                val vEmpty = findViewById<LinearLayout>(R.id.layEmpty)
                // This runs after notifyTotalCountChanged, so the actual row count decides the
                // empty view last.
                vEmpty.visibility = if (concernAdapter.itemCount < 1) View.VISIBLE else View.GONE

                loadMoreAdapter.contentVisibility(
                    if (concernAdapter.itemCount < FETCH_COUNT) View.GONE else View.VISIBLE
                )
                // A page of, say, 7 rows (fewer than 10) marks the end, so later bottom scrolls
                // send no request.
                if (o.guideList.size < FETCH_COUNT) {
                    fetchOver = true
                    loadMoreAdapter.refresh(false)
                }
            }
        }

        // currentIndex still equals requestIndex at this point, because the request is built
        // synchronously.
        val observable = requester().queryConcernList(
            currentIndex,
            FETCH_COUNT
        ).requestSchedulers().attach(this)
        // The refresh layout is handed to ReqUi along with the observer.
        observable.subscribe(
            observer.ui(
                ReqUi()
                    .pull(findViewById<PtrFrameLayout>(R.id.layRefresh))
            )
        )
    }


    class ConcernAdapter() : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val linearLayoutHelper = LinearLayoutHelper()

        interface OnItemRemovedListener {
            fun onItemRemoved(view: View, oi: GuideInfo, position: Int)
        }

        internal val dataList = arrayListOf<GuideInfo>()
        var onItemRemovedListener: OnItemRemovedListener? = null

        override fun onCreateLayoutHelper(): LayoutHelper = linearLayoutHelper

        fun set(sourceList: List<GuideInfo>) {
            this.dataList.clear()
            this.dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<GuideInfo>) {
            this.dataList.addAll(sourceList)
            // The inserted range starts at the old size. With 10 rows plus 5 new ones,
            // notification covers positions 10 to 14.
            notifyItemRangeInserted(
                this.dataList.size - sourceList.size,
                sourceList.size
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.concern_list_content, parent, false)
            return ViewHolder(itemView)
        }

        /**
         * The cast holds because onCreateViewHolder only ever creates this ViewHolder type.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val vMenu: TextView = itemView.findViewById(R.id.vMenu)
            val vLevel: ImageView = itemView.findViewById(R.id.vLevel)
            val vDisplayName: TextView = itemView.findViewById(R.id.vDisplayName)
            val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
            val vPraiseRate: TextView = itemView.findViewById(R.id.vPraiseRate)

            /**
             * oi is assigned in refresh, which runs on bind, so the click handlers read the row's
             * current data.
             */
            lateinit var oi: GuideInfo
            var pos = -1

            init {
                itemView.setOnClickListener {
                    val guideType = GuideInfo.USER_TYPE_GUIDE
                    val userType = oi.userType
                    // Rows whose user type is not the guide type, or is null, do nothing when
                    // tapped.
                    if (userType != null && guideType == userType) {
                        val dishonesty = oi.isDishonesty
                        // A null flag or any value other than 1 opens the guide page; only 1 shows
                        // the dialog instead.
                        if (dishonesty == null || dishonesty != 1) {
                            itemView.startActivity(
                                GuideInfoActivity::class.java,
                                mapOf("guideId" to "${oi.userId}")
                            )
                        } else {
                            AlertDialog.Builder(itemView.context)
                                .setMessage("这个导游已经失信，为避免更多用户被欺骗，我们将不再公开这个导游的信息！")
                                .setPositiveButton("好的", DialogInterface.OnClickListener { dialog, _ ->
                                    dialog.dismiss()
                                })
                                .create()
                                .show()
                        }
                    }
                }

                vMenu.setOnClickListener {
                    // concernGuide is called with the bound userId and the value 2; removing the
                    // row depends only on the request succeeding.
                    val observable =
                        this@ViewHolder.requester()
                            .concernGuide(oi.userId, 2)
                            .requestSchedulers()
                            .attach(itemView)
                    observable.subscribe(
                        object :
                            SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(o: EmptyEntity) {
                                // Removes the first list element equal to oi, then redraws every
                                // row rather than animating the single removal.
                                dataList.remove(oi)
                                notifyDataSetChanged()

                                // pos is the position from the last bind, which can be stale if
                                // earlier rows have been removed since.
                                onItemRemovedListener?.onItemRemoved(vMenu, oi, pos)
                            }
                        }.ui(ReqUi().loadingDialog(itemView, "正在取消关注"))
                    )
                }
            }

            fun refresh(guideInfo: GuideInfo, position: Int) {
                this.oi = guideInfo
                this.pos = position

                vDisplayName.text = oi.displayName()
                vLevel.setImageResource(oi.lvRes())
                oi.icon.asImageInto(
                    vAvatar,
                    GlideOptions.Circle,
                    R.drawable.default_picture_circle
                )
                vPraiseRate.text = "好评率：${oi.rate()}"
                val dishonesty = oi.isDishonesty
                vPraiseRate.setTextColor(if (dishonesty != null && dishonesty == 1) {
                    // Opaque red in ARGB marks a dishonesty flag of 1; all other rows use white.
                    0xffff0000.toInt()
                } else {
                    Color.WHITE
                })
            }
        }
    }

    fun notifyTotalCountChanged(count: Long?) {
        val vCount = findViewById<TextView>(R.id.vCount)
        // A null or negative count hides the counter, so the initial -1 never shows as a number.
        vCount.visibility = if (count == null || count < 0) View.GONE else View.VISIBLE
        vCount.text = "已关注 ${count} 位桔子"
        val vEmpty = findViewById<LinearLayout>(R.id.layEmpty)
        // A null count hides the empty view, while 0 or any negative count shows it.
        vEmpty.visibility = if (count == null || count >= 1) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }
}
