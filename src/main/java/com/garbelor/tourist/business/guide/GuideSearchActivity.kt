/*
 * Runs a guide search screen. Each edit of the input goes through a 700 ms debounce and then
 * fetches keyword suggestions. Submitting, tapping a suggestion or history row, pulling to refresh
 * and scrolling to the bottom all lead to requestQueryOrangeListBySearch, which loads results by
 * offset into guideAdapter. The shared fields currentIndex, fetchOver, lastClickKeyword and
 * lastSearchKeyword keep these paths consistent. Each non-empty search also updates a per-user
 * history, stored in preferences as a JSON list with the newest entry first and at most ten
 * entries.
 */
package com.garbelor.tourist.business.guide

import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.api.resp.GuideKeyInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.hideSoftKeyboard
import com.garbelor.tourist.logd
import com.garbelor.tourist.spReadString
import com.garbelor.tourist.spWrite
import com.garbelor.tourist.toJson
import com.garbelor.tourist.toast
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.view.LoadMoreAdapter
import com.garbelor.tourist.view.WrappableGridLayoutManager
import com.garbelor.tourist.view.recyclerview.ScrollHelper

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

import jp.wasabeef.recyclerview.animators.FadeInAnimator

class GuideSearchActivity : BaseActivity() {
    lateinit var guideSearchKeyAdapter: GuideSearchKeyAdapter
    private lateinit var guideSearchHistoryAdapter: GuideSearchHistoryAdapter
    private lateinit var guideAdapter: GuideAdapter2
    /**
     * Offset of the next page request. 0 means the results list is replaced; any other value is
     * the number of guides already shown, so the new page is appended.
     */
    private var currentIndex = 0
    private val FETCH_COUNT = 20
    /**
     * Set once a page comes back shorter than FETCH_COUNT. Scroll-to-bottom loads stop until a
     * first-page search or a refresh clears it.
     */
    private var fetchOver = false
    private lateinit var virtualLayoutManager: VirtualLayoutManager
    private lateinit var delegateAdapter: DelegateAdapter
    private lateinit var loadMoreAdapter: LoadMoreAdapter
    /**
     * Text that the screen itself put in the input or just submitted. The debounced handler skips
     * one suggestion lookup when the text equals it, and clears it at that point.
     */
    var lastClickKeyword: String? = null
    /**
     * Last non-empty keyword sent to the guide search. The submit button uses it to ignore a
     * repeat of the same text.
     */
    private var lastSearchKeyword: String? = null
    private val MAX_HISTORY_COUNT = 10
    override fun onCreate(savedInstanceState: Bundle?) {
        statusBackgroundColor = ContextCompat.getColor(this, R.color.colorPrimary)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_search_activity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            vFit?.layoutParams?.height = Candy.statusBarHeight
        }
        // Suggestion lookups run only after typing pauses for 700 ms. RxJava's debounce emits on
        // its computation scheduler, so observeOn brings events back to the main thread before any
        // view is touched.
        rxSearchEmitter()
                .debounce(700, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CharSequence> {
                    override fun accept(key: CharSequence?) {
                        // Text set by clicking a suggestion or history item, or just submitted: skip the key lookup once
                        if (TextUtils.equals(key, lastClickKeyword)) {
                            lastClickKeyword = null
                            logd(this@GuideSearchActivity, "ignore click searching to query orange key")
                            return
                        }
                        logd(this@GuideSearchActivity, "rxSearchEmitter last click keyword[" + lastClickKeyword + "]  key[" + key + "]")
                        // The history panel is not shown here. The TextWatcher in rxSearchEmitter
                        // shows it on empty text straight away, without waiting for the debounce.
                        if (key.isNullOrEmpty()) {
                            findViewById<RecyclerView>(R.id.vKey).visibility = View.GONE
                            return
                        }
                        findViewById<LinearLayout>(R.id.layHistory).visibility = View.GONE

                        // Entries with a null or empty keyword are dropped before the suggestion
                        // list is filled. The spinner on vSearching shows while this request is
                        // running.
                        attach(requestSchedulers(requester(this@GuideSearchActivity).queryOrangeKeyByInput(1, key.toString())), this@GuideSearchActivity)
                                .subscribe(object : SimpleObserver<List<GuideKeyInfo>, GuideKeyInfo>() {
                                    override fun onSuccess(o: List<GuideKeyInfo>) {
                                        findViewById<RecyclerView>(R.id.vKey).visibility = if (o.isNotEmpty()) View.VISIBLE else View.GONE
                                        val keys: MutableList<String> = mutableListOf()
                                        for (orangeKey in o) {
                                            val keyword = orangeKey.keyword
                                            if (!keyword.isNullOrEmpty()) keys.add(keyword!!)
                                        }
                                        guideSearchKeyAdapter.set(keys)
                                    }
                                }.ui(ReqUi().loading(findViewById(R.id.vSearching))))
                    }
                })
        // The suggestion and history panels close, and the page index resets, before the empty
        // check. An empty input only gets a toast and sends no request.
        findViewById<TextView>(R.id.vSubmit).setOnClickListener {
            findViewById<LinearLayout>(R.id.layHistory).visibility = View.GONE
            findViewById<RecyclerView>(R.id.vKey).visibility = View.GONE
            currentIndex = 0
            val keyword = findViewById<EditText>(R.id.vSearchInput).text.toString()
            if (keyword.isEmpty()) {
                toast("搜索内容不能为空")
                return@setOnClickListener
            }
            // Marking the submitted text means that, if a later debounced text value equals it, no
            // suggestion lookup runs for that value.
            lastClickKeyword = keyword
            // Resubmitting the same text does not fetch again or rewrite history. Pull-to-refresh,
            // load-more and item clicks do not pass through this check.
            if (lastSearchKeyword == keyword) {
                logd(this, "searching same value. ignore")
                return@setOnClickListener
            }
            requestQueryOrangeListBySearch(keyword)
        }
        val recycler = findViewById<RecyclerView>(R.id.vRecycler)
        // Touching the result list closes the keyboard. Returning false leaves the touch to the
        // list, so scrolling and clicks still work.
        recycler.setOnTouchListener { _, _ ->
            hideSoftKeyboard(recycler)
            false
        }
        recycler.itemAnimator = FadeInAnimator()
        // The vlayout DelegateAdapter chains the guide adapter first and the load-more footer
        // second, so the footer always comes after the last guide.
        virtualLayoutManager = VirtualLayoutManager(recycler.context)
        delegateAdapter = DelegateAdapter(virtualLayoutManager)
        recycler.layoutManager = virtualLayoutManager
        recycler.adapter = delegateAdapter
        guideAdapter = GuideAdapter2()
        delegateAdapter.addAdapter(guideAdapter)
        loadMoreAdapter = LoadMoreAdapter()
        delegateAdapter.addAdapter(loadMoreAdapter)
        delegateAdapter.notifyDataSetChanged()
        val refreshLayout = findViewById<PtrFrameLayout>(R.id.layRefresh)
        PtrHeaderHelper.initDefault(refreshLayout.context, refreshLayout)
        refreshLayout.setPtrHandler(object : PtrHandler {
            // Refresh reloads the first page for whatever the input holds now. If the input is
            // empty, a request is still sent, but nothing is added to history.
            override fun onRefreshBegin(frame: PtrFrameLayout?) {
                currentIndex = 0
                fetchOver = false
                val keyword = findViewById<EditText>(R.id.vSearchInput).text.toString()
                requestQueryOrangeListBySearch(keyword)
            }

            override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                // The recycler itself is checked rather than the content argument, so pulling down
                // is allowed only when the list is scrolled to the top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, findViewById<RecyclerView>(R.id.vRecycler), header)
            }
        })
        ScrollHelper.init(findViewById<RecyclerView>(R.id.vRecycler), virtualLayoutManager, object : ScrollHelper.OnScrollStateChangedListener {
            override fun onScrollToBottom() {
                if (!fetchOver) {
                    // The next offset is the number of guides already loaded. For example, after
                    // two full pages of 20 the request starts at 40.
                    currentIndex = guideAdapter.itemCount
                    val keyword = findViewById<EditText>(R.id.vSearchInput).text.toString()
                    requestQueryOrangeListBySearch(keyword)
                }
            }
        })
        val keyRecycler = findViewById<RecyclerView>(R.id.vKey)
        keyRecycler.setOnTouchListener { _, _ ->
            hideSoftKeyboard(keyRecycler)
            false
        }
        keyRecycler.itemAnimator = FadeInAnimator()
        keyRecycler.layoutManager = WrappableGridLayoutManager(keyRecycler.context, 1)
        guideSearchKeyAdapter = GuideSearchKeyAdapter()
        guideSearchKeyAdapter.setOnItemClickListener(object : GuideSearchKeyAdapter.OnItemClickListener {
            // The text is set from code, so lastClickKeyword is marked to stop the resulting text
            // change from starting a suggestion lookup. The cursor moves to the end of the text,
            // and page 0 is searched at once.
            override fun onItemClick(view: View, value: String, position: Int) {
                findViewById<EditText>(R.id.vSearchInput).setText(value)
                findViewById<EditText>(R.id.vSearchInput).setSelection(value.length)
                lastClickKeyword = value
                findViewById<RecyclerView>(R.id.vKey).visibility = View.GONE
                currentIndex = 0
                requestQueryOrangeListBySearch(value)
            }
        })
        keyRecycler.adapter = guideSearchKeyAdapter
        val historyRecycler = findViewById<RecyclerView>(R.id.vHistory)
        historyRecycler.setOnTouchListener { _, _ ->
            hideSoftKeyboard(historyRecycler)
            false
        }
        historyRecycler.itemAnimator = FadeInAnimator()
        historyRecycler.layoutManager = LinearLayoutManager(historyRecycler.context)
        guideSearchHistoryAdapter = GuideSearchHistoryAdapter()
        guideSearchHistoryAdapter.setOnItemClickListener(object : GuideSearchHistoryAdapter.OnItemClickListener {
            // Same flow as a suggestion click, except that this closes the history panel instead
            // of the suggestion list.
            override fun onItemClick(view: View, value: String, position: Int) {
                findViewById<EditText>(R.id.vSearchInput).setText(value)
                findViewById<EditText>(R.id.vSearchInput).setSelection(value.length)
                lastClickKeyword = value
                findViewById<LinearLayout>(R.id.layHistory).visibility = View.GONE
                currentIndex = 0
                requestQueryOrangeListBySearch(value)
            }
        })
        historyRecycler.adapter = guideSearchHistoryAdapter
        // Fills the history panel from stored preferences when the screen opens.
        rxQueryHistory()
        // Writes an empty string under the current user's key, which rxQueryHistory treats as no
        // history, and also empties the visible list.
        findViewById<TextView>(R.id.vHistoryClear).setOnClickListener {
            val self = App.get().currentUser
            // History is kept per user; "%" when nobody is logged in
            val key = self?.userId?.toString() ?: "%"
            spWrite(this, "guide", "searchHistory#$key", "")
            guideSearchHistoryAdapter.set(mutableListOf())
        }
    }

    /**
     * Starts a guide search at currentIndex. A first-page call clears fetchOver and hides the
     * footer content, while later pages show it. A non-empty keyword is recorded as
     * lastSearchKeyword and moved to the top of history. The response replaces or extends
     * guideAdapter, then updates the empty view, the footer and fetchOver.
     */
    fun requestQueryOrangeListBySearch(keyword: String) {
        if (currentIndex == 0) fetchOver = false
        loadMoreAdapter.refresh(true)
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE)
        if (keyword.isNotEmpty()) {
            lastSearchKeyword = keyword
            rxSaveOrUpdateHistory(keyword)
        }
        hideSoftKeyboard(this)
        // The offset is captured because currentIndex can change before the response arrives, and
        // the callback must know which page it is answering.
        val requestIndex = currentIndex
        attach(requestSchedulers(requester(this).queryGuideListBySearch(requestIndex, FETCH_COUNT, keyword)), this)
                .subscribe(object : SimpleObserver<GuideInfo, GuideInfo>() {
                    override fun onSuccess(o: GuideInfo) {
                        // Stale page results are dropped, while first-page results are always
                        // applied. For example, a load-more sent at offset 20 that arrives after a
                        // new search has left 15 guides is ignored, because 20 does not equal 15.
                        if (requestIndex != 0 && requestIndex != guideAdapter.itemCount) return
                        val orangeList = o.guideList
                        if (requestIndex == 0) {
                            guideAdapter.set(orangeList)
                        } else {
                            guideAdapter.add(orangeList)
                        }
                        // The empty view shows only when no guides are loaded at all.
                        findViewById<LinearLayout>(R.id.layEmpty).visibility = if (guideAdapter.itemCount < 1)  View.VISIBLE else View.GONE
                        // The footer stays hidden when the whole list is shorter than one page.
                        loadMoreAdapter.contentVisibility(if (guideAdapter.itemCount < FETCH_COUNT) View.GONE else View.VISIBLE)
                        // A short page means the server has nothing further. For example, 12
                        // results out of 20 set fetchOver and stop any more scroll-triggered
                        // loads.
                        if (orangeList.size < FETCH_COUNT) {
                            fetchOver = true
                            loadMoreAdapter.refresh(false)
                        }
                    }
                }.ui(ReqUi().pull(findViewById(R.id.layRefresh))))
    }

    /**
     * Reads the history JSON for the current user from the "guide" preferences. The key ends in
     * the user id, or in "%" when there is no user. An empty stored value gives an empty list. The
     * observable emits once and completes, and the list goes into the history adapter.
     */
    private fun rxQueryHistory() {
        attach(requestSchedulers(Observable.create<List<String>> {
            val self = App.get().currentUser
            val key = self?.userId?.toString() ?: "%"
            val searchHistory = spReadString(this@GuideSearchActivity, "guide", "searchHistory#$key")
            if (searchHistory.isEmpty()) {
                it.onNext(mutableListOf())
            } else {
                it.onNext(fromJson<List<String>>(this, searchHistory, object : TypeToken<List<String>>() {}.type))
            }
            it.onComplete()
        }), this).subscribe(object : Consumer<List<String>> {
            override fun accept(history: List<String>) {
                guideSearchHistoryAdapter.set(history)
            }
        })
    }

    /**
     * Builds the new history list: the keyword first, then the stored entries minus any copy of
     * the keyword, stopping at MAX_HISTORY_COUNT. For example, stored [a, b, c] with keyword b
     * gives [b, a, c]. A new keyword on a full list of ten drops the last entry. The list is saved
     * back as JSON and shown in the adapter.
     */
    private fun rxSaveOrUpdateHistory(keyword: String) {
        attach(requestSchedulers(Observable.create<List<String>> {
            val historyList: MutableList<String> = mutableListOf()
            historyList.add(0, keyword)
            val self = App.get().currentUser
            val key = self?.userId?.toString() ?: "%"
            val searchHistory = spReadString(this@GuideSearchActivity, "guide", "searchHistory#$key")
            if (searchHistory.isNotEmpty()) {
                fromJson<List<String>>(this@GuideSearchActivity, searchHistory, object : TypeToken<List<String>>() {}.type)
                        .filter { keyword != it }.forEach {
                            if (historyList.size < MAX_HISTORY_COUNT) {
                                historyList.add(it)
                            }
                        }
            }
            // The list is saved under the same per-user key that rxQueryHistory reads and the
            // clear button empties.
            spWrite(this@GuideSearchActivity, "guide", "searchHistory#$key", toJson(historyList))
            it.onNext(historyList)
            it.onComplete()
        }), this).subscribe(object : Consumer<List<String>> {
            override fun accept(historyList: List<String>) {
                guideSearchHistoryAdapter.set(historyList)
            }
        })
    }

    /**
     * Shows keyword suggestions as plain strings. Calling set replaces the whole content and
     * redraws every row.
     */
    class GuideSearchKeyAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val dataList: MutableList<String> = mutableListOf()

        private var itemClickListener: OnItemClickListener? = null

        fun setOnItemClickListener(cb: OnItemClickListener) {
            this.itemClickListener = cb
        }

        fun set(sourceList: List<String>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.guide_search_key_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val o = dataList[position]
            (holder as ViewHolder).refresh(o, position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Keeps the position and value from the last bind, so a click reports the item this row
         * currently shows.
         */
        private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            private var pos: Int = 0
            private lateinit var currentValue: String

            private val vValue: TextView

            init {
                vValue = itemView.findViewById(R.id.vValue)
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                // With no listener registered, clicks are ignored.
                if (v == itemView && this@GuideSearchKeyAdapter.itemClickListener != null) {
                    this@GuideSearchKeyAdapter.itemClickListener!!.onItemClick(v, currentValue, pos)
                }
            }

            fun refresh(value: String, position: Int) {
                pos = position
                currentValue = value
                vValue.text = value
            }
        }

        interface OnItemClickListener {
            fun onItemClick(view: View, value: String, position: Int)
        }
    }

    /**
     * Same structure as GuideSearchKeyAdapter. Only the row layout differs.
     */
    class GuideSearchHistoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val dataList: MutableList<String> = mutableListOf()

        private var itemClickListener: OnItemClickListener? = null

        fun setOnItemClickListener(cb: OnItemClickListener) {
            this.itemClickListener = cb
        }

        fun set(sourceList: List<String>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.guide_search_history_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val o = dataList[position]
            (holder as ViewHolder).refresh(o, position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Keeps the position and value from the last bind, so a click reports the history entry
         * this row currently shows.
         */
        private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            private var pos: Int = 0
            private lateinit var currentValue: String

            private val vValue: TextView

            init {
                vValue = itemView.findViewById(R.id.vValue)
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                // With no listener registered, clicks are ignored.
                if (v == itemView && this@GuideSearchHistoryAdapter.itemClickListener != null) {
                    this@GuideSearchHistoryAdapter.itemClickListener!!.onItemClick(v, currentValue, pos)
                }
            }

            fun refresh(value: String, position: Int) {
                pos = position
                currentValue = value
                vValue.text = value
            }
        }

        interface OnItemClickListener {
            fun onItemClick(view: View, value: String, position: Int)
        }
    }

    /**
     * Turns edits of the search input into a stream that emits the full text after every change
     * and never completes. Each subscription adds its own TextWatcher. onCreate subscribes once.
     */
    private fun rxSearchEmitter(): Observable<CharSequence> {
        return Observable.create(object : ObservableOnSubscribe<CharSequence> {
            override fun subscribe(e: ObservableEmitter<CharSequence>) {
                val vSearchInput = findViewById<EditText>(R.id.vSearchInput)
                vSearchInput.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        // Showing history on empty text happens at once, while hiding the
                        // suggestion list for empty text waits for the debounced handler.
                        if (s.isEmpty()) findViewById<LinearLayout>(R.id.layHistory).visibility = View.VISIBLE
                        e.onNext(s)
                    }

                    override fun afterTextChanged(s: Editable) {}
                })
            }
        })
    }
}
