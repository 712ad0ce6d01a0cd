/*
 * Lets the user pick a domestic or international city, or, in scenic-spot mode, a spot inside a
 * city, and returns the choice to the calling screen. onCreate builds two list pages in a
 * ViewPager, wires a debounced search box, then starts an asynchronous server version check and
 * immediately loads cached data. obtainAllCity downloads the city list only when the server
 * version is newer than the stored one, then calls itself again to zip the cached cities,
 * per-account history and hot cities into each page. Every pick from a page or from search results
 * goes through one listener into setResultAndFinish, which records history and finishes; spot
 * picks made on the spot list screen arrive through onActivityResult.
 */
package com.garbelor.tourist.business.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.resp.CityInfo
import com.garbelor.tourist.api.resp.ConfigInfo
import com.garbelor.tourist.api.resp.ScenicSpotInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.logd
import com.garbelor.tourist.setResultAndFinish
import com.garbelor.tourist.spReadLong
import com.garbelor.tourist.spReadString
import com.garbelor.tourist.spWrite
import com.garbelor.tourist.startActivityForResult
import com.garbelor.tourist.toJson
import com.garbelor.tourist.view.SmartTabLayout1

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function3

import java.util.Arrays
import java.util.concurrent.TimeUnit

class SearchCityActivity : BaseActivity() {

    /**
     * Read from the launching intent and sent back unchanged in every result, so the caller can
     * match the result to its request.
     */
    lateinit var action: String
    /**
     * When true, picking a city opens the spot list for that city instead of returning the city.
     */
    var isScenicSpotMode = false
    /**
     * Forwarded to the spot list screen; it also decides which result keys onActivityResult
     * expects.
     */
    var multi = false
    /**
     * 当前点击 page 索引。0=国内城市；1=国际城市
     * Index of this ViewPager item.
     */
    var currIdx = 0

    /**
     * The newly picked city plus at most 8 earlier ones are stored.
     */
    private val MAX_HISTORY_COUNT = 9  // 最大记录

    private lateinit var china: SearchCityListLayout // 国内城市显示栏
    private lateinit var internation: SearchCityListLayout // 国际城市显示栏

    /**
     * The version stored in preferences under "version2"; 0 means no version has been saved.
     */
    private var lastCityVersion: Long = 0
    /**
     * The server's version; it stays 0 until the config request succeeds, so the first
     * obtainAllCity call always reads the cache.
     */
    private var currCityVersion: Long = 0
    /**
     * Filled from the last load, so setResultAndFinish can merge a new pick in front of the
     * existing history.
     */
    private var internationHistoryList: List<CityInfo> = ArrayList()
    private var chinaHistoryList: List<CityInfo> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        statusBackgroundColor = ContextCompat.getColor(this, R.color.colorPrimary)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_city_activity)

        // A missing extra becomes an empty string.
        action = intent.getStringExtra("action") ?: ""
        // A missing or empty extra gives false; otherwise String.toBoolean is used, which is true
        // only for "true" in any letter case, so "yes" gives false.
        isScenicSpotMode = if (intent.getStringExtra("isScenicSpotMode")?.isEmpty() != false)
            false
        else
            intent.getStringExtra("isScenicSpotMode").toBoolean()
        multi = if (intent.getStringExtra("multi")?.isEmpty() != false)
            false
        else
            intent.getStringExtra("multi").toBoolean()

        // Both pages are built once and share one listener; the pager adapter hands back these
        // same instances.
        china = SearchCityListLayout(this)
        china.setListener(itemClickedListener)
        internation = SearchCityListLayout(this)
        internation.setListener(itemClickedListener)

        val pager = findViewById<ViewPager>(R.id.vPager)
        pager.adapter = object : PagerAdapter() {

            private val list = Arrays.asList("国内", "国际")

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // Position 0 is the domestic page; any other position is the international page.
                val c = (if (position == 0) china else internation)
                container.addView(c)
                return c
            }

            // The view is only detached; the page objects live in fields and are added again when
            // the pager needs them.
            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }

            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view == `object`
            }

            override fun getCount(): Int {
                return list.size
            }

            override fun getPageTitle(position: Int): CharSequence {
                return list[position]
            }
        }
        // The tab strip is bound to the same pager that the adapter was set on.
        findViewById<SmartTabLayout1>(R.id.vSmartTab).setViewPager(findViewById(R.id.vPager))
        findViewById<SmartTabLayout1>(R.id.vSmartTab).setSmartPageChangeListener(SmartPageChangeListener(pager, this))

        findViewById<TextView>(R.id.vInput).setOnClickListener(InputClickListener(this))
        val searchResult = findViewById<RecyclerView>(R.id.vSearchResult)
        searchResult.setOnTouchListener(SearchResultTouchListener(searchResult))
        searchResult.layoutManager = LinearLayoutManager(searchResult.context)
        // Search results use the same listener as the pages, so a pick from either place takes the
        // same path.
        searchAdapter.listener = itemClickedListener
        searchResult.adapter = searchAdapter

        // 搜索功能
        rxSearchEmitter().debounce(700, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxSearchConsumer(this), RxSearchErrorConsumer)

        // The version request is asynchronous, so obtainAllCity below runs first and shows cached
        // data; if the server turns out to be newer, the request callback calls obtainAllCity
        // again.
        requestQueryCityVersion()
        obtainAllCity()
    }

    /**
     * The text watcher is attached only when the Observable is subscribed; onCreate debounces it
     * by 700 ms, so the search consumer sees the text only after typing pauses.
     */
    private fun rxSearchEmitter(): Observable<CharSequence> {
        return Observable.create(ObservableOnSubscribe<CharSequence> { e ->
            findViewById<EditText>(R.id.vSearchInput).addTextChangedListener(SearchTextWatcher(e))
        })
    }

    /** 请求地区信息的版本号 */
    private fun requestQueryCityVersion() {
        // Defaults to 0 when nothing has been stored.
        lastCityVersion = spReadLong("city", "version2", 0L)
        requester(this)
                .queryConfigData(2)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<ConfigInfo>, ConfigInfo>() {
                    override fun onSuccess(data: List<ConfigInfo>) {
                        // Only the first config entry with type 2 counts; if there is none,
                        // nothing happens.
                        val content = data.firstOrNull { it.type == 2 }?.content ?: return
                        // Content that is not a number makes toLong throw; the exception is
                        // printed and no refresh happens.
                        try {
                            currCityVersion = content.toLong()
                            // For example, stored 3 and server 5 triggers a download, while server
                            // 3 does nothing.
                            if (currCityVersion > lastCityVersion) {// 版本需要更新
                                logd("服务器景点数据已更新。重新请求 obtainAllCity..")
                                obtainAllCity()
                            } else {
                                logd("服务器景点数据已是最新数据")
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                })
    }

    /** 拉取所有的城市信息 */
    private fun obtainAllCity() {
        //“0”代表本地还没有缓存数据。
        if (currCityVersion > lastCityVersion) {// 远程数据已更新。
            // Download branch; the loading indicator in the title bar is shown while the request
            // runs.
            requester(this)
                    .queryCityList()
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<CityInfo, CityInfo>() {
                        override fun onSuccess(data: CityInfo) {
                            // The downloaded list replaces the cached content that the parse
                            // methods read.
                            spWrite("city", "content", toJson(data.cityList))
                            if (currCityVersion != 0L) {// 仅处理缓存中已有了版本号的数据。
                                spWrite("city", "version2", currCityVersion)
                                logd("更新版本信息[$lastCityVersion]->[$currCityVersion]")
                                // After this the two versions are equal, so the recursive call
                                // below takes the cache branch rather than downloading again.
                                lastCityVersion = currCityVersion
                            }

                            // Re-entering renders the fresh cache into both pages.
                            obtainAllCity()
                        }
                    }.ui(ReqUi().loading(layTitle!!.vLoadingT)))
        } else {// 远程数据未更新时，直接从本地解析城市信息
            // zip waits until all three sources have emitted; the combiner fills the domestic page
            // and keeps its history. The empty string it returns is only logged.
            Observable.zip(rxQueryDatabaseCity(true), rxQueryHistoryCity(true), rxQueryHotCity(true), Function3<List<CityInfo>, List<CityInfo>, List<CityInfo>, String> { dbCityList, historyCityList, hotCityList ->
                china.set(true, dbCityList, historyCityList, hotCityList)
                chinaHistoryList = historyCityList
                ""
            }).subscribe(ChinaCityConsumer, ChinaCityErrorConsumer)
            // Same as above for the international page, with china set to false.
            Observable.zip(rxQueryDatabaseCity(false), rxQueryHistoryCity(false), rxQueryHotCity(false), Function3<List<CityInfo>, List<CityInfo>, List<CityInfo>, String> { dbCityList, historyCityList, hotCityList ->
                internation.set(false, dbCityList, historyCityList, hotCityList)
                internationHistoryList = historyCityList
                ""
            }).subscribe(InternationalCityConsumer, InternationalCityErrorConsumer)

        }
    }

    /** 本地缓存的城市数据 */
    private fun rxQueryDatabaseCity(china: Boolean): Observable<List<CityInfo>> {
        // The cache is parsed when this method is called, not when the Observable is subscribed;
        // empty content leaves an empty list.
        var list: MutableList<CityInfo> = ArrayList()
        val content = spReadString("city", "content")
        if (content.isNotEmpty()) {
            val type = object : TypeToken<List<CityInfo>>() {

            }.type
            list = fromJson(content, type)
        }

        return Observable.create(DatabaseCityEmitter(china, list))
    }

    /** 最近访问的城市 */
    private fun rxQueryHistoryCity(china: Boolean): Observable<List<CityInfo>> {
        // History is read at subscription time, under a key built from the china flag and the
        // account.
        return Observable.create(ObservableOnSubscribe<List<CityInfo>> { e ->
            val self = App.get().currentUser
            // With no signed-in user the key ends in "%", for example "searchHistory[true]#%";
            // user 42 gets "searchHistory[false]#42".
            val accountName = if (self == null) "%" else self.userId.toString()
            val content = spReadString("city", "searchHistory[$china]#$accountName")
            if (content.isNotEmpty()) {
                e.onNext(fromJson(content, object : TypeToken<List<CityInfo>>() {

                }.type))
            } else
                e.onNext(ArrayList())
            e.onComplete()
        })
    }

    /** 热门城市 */
    private fun rxQueryHotCity(china: Boolean): Observable<List<CityInfo>> {
        // Parses the same cached content as rxQueryDatabaseCity; the china and hot-city handling
        // happens in HotCityEmitter.
        var list: MutableList<CityInfo> = ArrayList()
        val content = spReadString("city", "content")
        if (content.isNotEmpty()) {
            val type = object : TypeToken<List<CityInfo>>() {

            }.type
            list = fromJson(content, type)
        }
        return Observable.create(HotCityEmitter(china, list))
    }

    /** 选中了城市或者市内景点后的逻辑  */
    fun setResultAndFinish(city: CityInfo?, scenicSpot: ScenicSpotInfo?) {
        // At least one of the two must be given.
        if (city == null && scenicSpot == null)
            throw NullPointerException("SearchCityActivity setResultAndFinish result has not set")

        // 保存历史记录
        if (city != null && city.id > 0) {
            // The history list is chosen by the city's type, not by the tab that is open.
            val isChinaCity = city.type == Candy.CHINA
            val list = ArrayList<CityInfo>()
            list.add(city)

            val self = App.get().currentUser
            val accountName = if (self == null) "%" else self.userId.toString()
            val currList = if (isChinaCity) chinaHistoryList else internationHistoryList  // 既有的历史数据列表
            val others = ArrayList<CityInfo>()
            // Drops any earlier copy of the picked city, so it moves to the front without a
            // duplicate.
            for (info in currList) {
                if (info.id != city.id)
                    others.add(info)
            }

            for (info in others) {
                if (list.size < MAX_HISTORY_COUNT) {
                    list.add(info)
                }
            }

            spWrite("city", "searchHistory[$isChinaCity]#$accountName", toJson(list))
        }

        // 返回相应的结果
        val item = SearchCityAndScenicSpotResultAdapter.Item()
        if (city != null) {
            item.cityId = city.id
            item.content = city
            item.type = SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY
        } else if (scenicSpot != null) {
            item.cityId = scenicSpot.cityId
            item.content2 = scenicSpot
            item.type = SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT
            item.desc = scenicSpot.description
        }

        // "results" is always a one-element list holding scenicSpot, which is null when a city was
        // picked.
        setResultAndFinish(
                arrayOf("action", "result", "results"),
                arrayOf(action, toJson(item), toJson(listOf(scenicSpot)))
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the spot list screen is handled; anything else leaves this
        // screen open.
        if (requestCode == RequestCode.SCENIC_SPOT && resultCode == Activity.RESULT_OK) {
            if (!multi) {
                if (data != null) {
                    // 单选模式
                    val scenicSpot = data.getStringExtra("scenicSpot")?.run { fromJson(this, ScenicSpotInfo::class.java) }
                    if (scenicSpot != null) {
                        setResultAndFinish(null, scenicSpot)
                    }
                }
            } else {
                // 多选时由市内列表页面逐层返回结果
                if (data != null) {
                    // Multi pick: the JSON string is passed through without parsing, and no
                    // "result" key is set.
                    val scenicSpots = data.getStringExtra("scenicSpots")
                    if (scenicSpots != null) {
                        setResultAndFinish(
                                arrayOf("results", "action"),
                                arrayOf(scenicSpots, action)
                        )
                    }
                }
            }
        }
    }

    /** 国内城市展示列表  */
    private object ChinaCityConsumer : Consumer<String> {
        /**
         * Receives the empty string from the domestic zip; the page is filled inside the combiner,
         * so this only logs.
         */
        @Throws(Exception::class)
        override fun accept(s: String) {
            logd("ChinaCityConsumer ::" + s)
        }
    }

    private object ChinaCityErrorConsumer : Consumer<Throwable> {
        /**
         * A failure in any of the three domestic sources lands here; it is logged and the page
         * keeps its current contents.
         */
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            logd("ChinaCityErrorConsumer::$throwable")
            throwable.printStackTrace()
        }
    }

    /** 国际城市展示列表  */
    private object InternationalCityConsumer : Consumer<String> {
        /**
         * Receives the empty string from the international zip and only logs it.
         */
        @Throws(Exception::class)
        override fun accept(s: String) {
            logd("InternationalCityConsumer::$s")
        }
    }

    private object InternationalCityErrorConsumer : Consumer<Throwable> {
        /**
         * Logs failures of the international sources; the page is left as it is.
         */
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            logd("InternationalCityErrorConsumer::$throwable")
            throwable.printStackTrace()
        }
    }

    /**
     * onCreate attaches itemClickedListener to this adapter before it is set on the results list.
     */
    val searchAdapter = SearchCityAndScenicSpotResultAdapter()
    /** 城市列表选中后的事件监听。同时也是景点列表选中后的监听。  */
    private val itemClickedListener = object : OnCityOrScenicSpotInfoSelectedListener {
        // In scenic-spot mode the spot list is opened for this city, and its answer returns
        // through onActivityResult under RequestCode.SCENIC_SPOT; multi is passed as a string, the
        // same form this activity reads.
        override fun onCitySelected(v: View, cityInfo: CityInfo) {
            if (isScenicSpotMode)
                startActivityForResult(SearchScenicSpotListActivity::class.java, RequestCode.SCENIC_SPOT,
                        arrayOf("belongCity", "action", "multi"),
                        arrayOf(toJson(cityInfo), action, multi.toString()))
            else
                setResultAndFinish(cityInfo, null)
        }

        override fun onScenicSpotSelected(v: View, scenicSpot: ScenicSpotInfo) {
            // Pictures are cleared before the spot is serialized, so the returned JSON carries no
            // picture data.
            scenicSpot.pics =null
            setResultAndFinish(null, scenicSpot)
        }

    }
}
