/*
 * Shows a sticky-header list of carry notices that the user can select, deselect or extend, and
 * returns them as JSON under "carryNotices". onCreate decodes the "carryNotices" intent extra into
 * the adapter, or fetches instructions from the server when that list is empty. CarryNoticeAdapter
 * owns dataList: three helper rows come first, and every notifyDataSetChanged re-sorts it so rows
 * group under the header ids from getHeaderId. Both view holders change the shared select flags or
 * append rows and then call notifyDataSetChanged. When the menu is clicked, the result keeps only
 * rows with t == 1 and a non-empty title.
 */
package com.garbelor.tourist.business.group

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.InstructionInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.setResultAndFinish
import com.garbelor.tourist.toJson
import com.garbelor.tourist.view.AddPropertyInfoDialog
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

class GroupCarryNoticeActivity : BaseActivity() {

    /**
     * Assigned in onCreate right after the menu listener is registered; the listener only reads it
     * when clicked, after onCreate has finished.
     */
    private lateinit var carryNoticeAdapter: CarryNoticeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_carry_notice_activity)
        layTitle?.vMenu?.setOnClickListener {
            // Helper rows and any row with an empty title are filtered out, so only real notices
            // go back to the caller; the select flag is not checked here.
            setResultAndFinish(arrayOf("carryNotices"), arrayOf(toJson(carryNoticeAdapter.dataList.filter {
                it.t == 1 && it.title.isNotEmpty()
            })))
        }
        val stickyList = findViewById<StickyListHeadersListView>(R.id.vExpandableStickyList)
        carryNoticeAdapter = CarryNoticeAdapter()
        stickyList.adapter = carryNoticeAdapter
        carryNoticeAdapter.set(listOf())

        val carryNotices = intent.getStringExtra("carryNotices")
        val carryNoticeList: List<CarryNoticeUIEntity> =
            fromJson(carryNotices, object : TypeToken<List<CarryNoticeUIEntity>>() {}.type)

        // A non-empty extra restores the list passed in by the caller, selection flags included;
        // only an empty one triggers the network query.
        if (carryNoticeList.isEmpty()) {
            requestQueryInstructions()
        } else {
            carryNoticeAdapter.set(carryNoticeList)
        }
    }

    private fun requestQueryInstructions() {
        // The result is delivered through SimpleObserver; the ReqUi configured with toast() is
        // passed to it via ui().
        requestSchedulers(requester().queryInstructions(2))
            .attach(this)
            .subscribe(object : SimpleObserver<List<InstructionInfo>, InstructionInfo>() {
                override fun onSuccess(data: List<InstructionInfo>) {
                    // An empty response leaves the adapter as it is, because set also ignores
                    // empty lists.
                    if (data.isNotEmpty()) {
                        carryNoticeAdapter.set(
                            data.filterNot { it.instructions.isNullOrEmpty() }.map {
                                CarryNoticeUIEntity(it.instructions!!)
                            }
                        )
                    }
                }
            }.ui(ReqUi().toast()))
    }

    /**
     * Adapts dataList to a StickyListHeadersListView: each row's header id picks the section, and
     * the same row list feeds both the content rows and the section headers.
     */
    class CarryNoticeAdapter : BaseAdapter(), StickyListHeadersAdapter {

        /**
         * Built with an empty title, so the result filter and the header counts ignore it; its t
         * value decides that getHeaderId returns 0 for it.
         */
        private val ANALYZE_HEADER = CarryNoticeUIEntity("", 0)
        private val EMPTY_SELECTED = CarryNoticeUIEntity().also { it.select = true }
        private val EMPTY_UNSELECT = CarryNoticeUIEntity().also { it.select = false }
        val dataList = ArrayList<CarryNoticeUIEntity>()
        // The analyze row and the two empty section placeholders precede the notices
        private val HELPER_ITEM_COUNT = 3

        /**
         * Rebuilds the rows as the three helpers followed by the list, so 4 notices give a
         * dataList of size 7; an empty list returns early and keeps the current rows.
         */
        fun set(list: List<CarryNoticeUIEntity>) {
            if (list.isEmpty()) return
            dataList.clear()
            dataList.add(ANALYZE_HEADER)
            dataList.add(EMPTY_SELECTED)
            dataList.add(EMPTY_UNSELECT)
            dataList.addAll(list)
            notifyDataSetChanged()
        }

        /**
         * New notices start selected and are appended at the end; the sort in notifyDataSetChanged
         * then moves them to their place.
         */
        internal fun add(input: String) {
            dataList.add(CarryNoticeUIEntity(input).also { it.select = true })
            notifyDataSetChanged()
        }

        /**
         * Sorting before every refresh is what moves a row between sections after its select flag
         * flips, keeping rows with the same header id together.
         */
        override fun notifyDataSetChanged() {
            dataList.sortWith(CarryNoticeUIEntity.COMPARATOR)
            super.notifyDataSetChanged()
        }

        /**
         * Reuses the inflated header through its tag and refreshes it for the section id of this
         * position.
         */
        override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val headerViewHolder: HeaderViewHolder

            if (convertView == null) {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.carry_notice_list_header, parent, false)
                headerViewHolder = HeaderViewHolder(view)
                view.tag = headerViewHolder
            } else {
                view = convertView
                headerViewHolder = view.tag as HeaderViewHolder
            }
            headerViewHolder.refresh(getHeaderId(position))
            return view
        }

        // 0: analyze row, 1: selected section, 2: unselected section
        override fun getHeaderId(position: Int): Long {
            // For example, a row with t == 1 and select false maps to section 2; any t other than
            // 0 or 1 gives -1, which HeaderViewHolder.refresh rejects with
            // IllegalArgumentException.
            return if (dataList[position].t == 0) {
                0
            } else if (dataList[position].t == 1) {
                if (dataList[position].select) 1 else 2
            } else {
                -1
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val contentViewHolder: ContentViewHolder

            if (convertView == null) {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.carry_notice_list_content, parent, false)
                contentViewHolder = ContentViewHolder(view)
                view.tag = contentViewHolder
            } else {
                view = convertView
                contentViewHolder = view.tag as ContentViewHolder
            }

            val carryNotice = getItem(position) as CarryNoticeUIEntity
            contentViewHolder.refresh(carryNotice, position)
            return view
        }

        override fun getCount(): Int {
            return dataList.size
        }

        override fun getItem(position: Int): Any {
            return dataList[position]
        }

        /**
         * Ids are just positions, so they change whenever the sort reorders rows.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Stores the section id from the last refresh so that onClick on the reused view acts on
         * the right section.
         */
        private inner class HeaderViewHolder internal constructor(val itemView: View) :
            View.OnClickListener {

            val vHeaderText: TextView = itemView.findViewById(R.id.vHeaderText)
            val vHeaderMenu: TextView
            var headerId: Long = 0

            init {
                vHeaderMenu = itemView.findViewById<TextView>(R.id.vHeaderMenu).also {
                    // The ripple drawable is only set on API 21 and above.
                    if (android.os.Build.VERSION.SDK_INT >= 21) {
                        it.setBackgroundResource(R.drawable.black_ripple)
                    }
                    it.setOnClickListener(this)
                }
            }

            fun refresh(hId: Long) {
                headerId = hId
                when (headerId) {
                    0.toLong() -> {
                        vHeaderText.text = ""
                        vHeaderMenu.text = ""
                        itemView.setBackgroundColor(Color.WHITE)
                        // The analyze section's header is shrunk to a height of 1 and left blank,
                        // so it is effectively invisible above the progress row.
                        itemView.layoutParams.height = 1
                        itemView.requestLayout()
                    }
                    1.toLong() -> {
                        vHeaderText.text =
                                "已选择${dataList.filter { it.title.isNotEmpty() && it.select }.size}项"
                        vHeaderMenu.text = "取消全选"
                        itemView.setBackgroundResource(R.color.background_gray)
                        itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        itemView.requestLayout()
                    }
                    2.toLong() -> {
                        vHeaderText.text =
                                "未选择${dataList.filter { it.title.isNotEmpty() && !it.select }.size}项"
                        vHeaderMenu.text = "全选"
                        itemView.setBackgroundResource(R.color.background_gray)
                        itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        itemView.requestLayout()
                    }
                    else -> throw IllegalArgumentException("unhandled pos")
                }
            }

            override fun onClick(v: View) {
                when (headerId) {
                    0.toLong() -> {
                    }
                    1.toLong() -> {
                        // Deselects every titled row, moving them all into section 2 once the
                        // re-sort runs.
                        dataList.filter { it.title.isNotEmpty() }.forEach { it.select = false }
                        notifyDataSetChanged()
                    }
                    2.toLong() -> {
                        dataList.filter { it.title.isNotEmpty() }.forEach { it.select = true }
                        notifyDataSetChanged()
                    }
                }
            }
        }

        /**
         * Binds a row either as the progress row (t == 0) or as a notice with a checkbox (t == 1);
         * any other row is hidden.
         */
        inner class ContentViewHolder internal constructor(val itemView: View) {

            val vTitle: TextView = itemView.findViewById(R.id.vTitle)
            val vState: ImageView = itemView.findViewById(R.id.vState)
            val layNormal: View = itemView.findViewById(R.id.layNormal)
            val layAnalyze: View = itemView.findViewById(R.id.layAnalyze)
            val vProgressBar: ProgressBar = itemView.findViewById(R.id.vProgressBar)
            val vProgressText: TextView = itemView.findViewById(R.id.vProgressText)
            val vAdd: View = itemView.findViewById(R.id.vAdd)
            /**
             * Set by refresh before the row is shown, so the click listeners can use ci!!.
             */
            var ci: CarryNoticeUIEntity? = null
            var position: Int = 0

            init {
                layNormal.setOnClickListener{
                    // Flipping the flag and refreshing re-sorts the row into the other section and
                    // updates both header counts.
                    ci!!.select = !ci!!.select
                    notifyDataSetChanged()
                }

                vAdd.setOnClickListener {
                    AddPropertyInfoDialog.Builder(itemView.context)
                        .setTip("添加携带物品须知", "请输入携带物品须知", 30)
                        .setCallback(object : AddPropertyInfoDialog.Callback {
                            override fun onInfoConfirm(dialog: AddPropertyInfoDialog, input: String) {
                                dialog.dismiss()
                                // The dialog is dismissed first; add then appends the input as a
                                // selected notice and refreshes the list.
                                add(input)
                            }
                        })
                        .create().show()
                }
            }

            internal fun refresh(carryNoticeUIEntity: CarryNoticeUIEntity, pos: Int) {
                this.ci = carryNoticeUIEntity
                position = pos
                when {
                    ci!!.t == 0 -> {
                        itemView.visibility = View.VISIBLE
                        layAnalyze.visibility = View.VISIBLE
                        layNormal.visibility = View.GONE
                        // Example: 7 rows (3 helpers and 4 notices), of which one titled notice is
                        // unselected, give max 4, progress 3 and the text showing [3/4].
                        vProgressBar.max = dataList.size - HELPER_ITEM_COUNT
                        vProgressBar.progress =
                                dataList.size - HELPER_ITEM_COUNT - dataList.filter { it.title.isNotEmpty() && !it.select }.size
                        vProgressText.text = "已选择[${vProgressBar.progress}/${vProgressBar.max}]项"
                    }
                    ci!!.t == 1 -> {
                        layAnalyze.visibility = View.GONE
                        layNormal.visibility = View.VISIBLE
                        // Rows with empty titles, including any helper row with t == 1, are hidden
                        // but still count toward dataList.size.
                        itemView.visibility = if (ci!!.title.isEmpty()) View.GONE else View.VISIBLE

                        val select = ci!!.select
                        if (select) {
                            vState.setImageResource(R.mipmap.checkbox_selected)
                        } else {
                            vState.setImageResource(R.mipmap.checkbox_normal)
                        }

                        vTitle.text = ci!!.title
                    }
                    else -> {
                        itemView.visibility = View.GONE
                    }
                }
            }
        }

    }
}
