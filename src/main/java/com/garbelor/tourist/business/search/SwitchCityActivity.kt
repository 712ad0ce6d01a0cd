/*
 * Runs a picker screen that lets the user choose a city, or a scenic spot inside a city, and
 * returns the choice to the calling activity as JSON extras. The city list comes from a JSON
 * string kept in shared preferences. A config request compares a server version number with the
 * stored one, and when the server's is newer it downloads and stores a fresh list before the
 * screen is filled. City taps either finish with that city or open a scenic-spot search for it. On
 * finishing, a chosen city is added to a per-user history capped at nine entries.
 */
package com.garbelor.tourist.business.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.amap.api.location.AMapLocationListener
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.AMapLocationManager
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.resp.CityInfo
import com.garbelor.tourist.api.resp.ConfigInfo
import com.garbelor.tourist.api.resp.ScenicSpotInfo
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.logd
import com.garbelor.tourist.toast
import com.garbelor.tourist.spWrite
import com.garbelor.tourist.spReadString
import com.garbelor.tourist.spReadLong
import com.garbelor.tourist.toJson
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.compatGetColor
import com.garbelor.tourist.startActivityForResult
import com.garbelor.tourist.setResultAndFinish

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function3

import java.util.Arrays
import java.util.concurrent.TimeUnit

/**
 * 选择城市
 */

class SwitchCityActivity : BaseActivity() {

    /**
     * Parsed from the "hasDefault" string extra and passed unchanged to the list layout on every
     * refresh.
     */
    private var hasDefault = false
    /**
     * When true, picking a city opens the scenic-spot search instead of returning the city.
     */
    var isScenicSpotMode = false
    var aMapLocationManager: AMapLocationManager? = null
    /**
     * Forwarded to the scenic-spot search and, on its return, decides whether one spot or a list
     * of spots is read back.
     */
    private var multi: Boolean = false
    /**
     * Echoed back unchanged under the "action" key in every result, so the caller can tell which
     * request the result answers.
     */
    private lateinit var action: String
    /**
     * Upper bound on stored history entries, counting the city just chosen.
     */
    private val maxHistoryCount = 9
    /**
     * History last loaded by the zip in obtainAllCity; setResultAndFinish builds the new history
     * from it.
     */
    private var chinaHistoryList: List<CityInfo> = ArrayList()
    /**
     * Version of the city list held in shared preferences under "version2"; 0 when nothing has
     * been stored.
     */
    private var lastCityVersion: Long = 0
    /**
     * Version reported by the server; stays 0 until requestQueryCityVersion succeeds, so the first
     * obtainAllCity call always reads local data.
     */
    private var currCityVersion: Long = 0
    private lateinit var china: SwitchCityListLayout
    /**
     * These three caches stay null until the first local load completes, and the location callback
     * checks them before redrawing.
     */
    private var mDbCityList: List<CityInfo>? = null
    private var mHistoryCityList: List<CityInfo>? = null
    private var mHotCityList: List<CityInfo>? = null
    val searchAdapter = SearchCityAndScenicSpotResultAdapter()

    override fun onDestroy() {
        super.onDestroy()
        aMapLocationManager?.let {
            it.unregisterCallback(locationCallback)
            it.stopLocationAndRelease()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        statusBackgroundColor = compatGetColor(R.color.colorPrimary)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.switch_city_activity)
        //传参
        action = intent.getStringExtra("action") ?: ""
        // An extra counts as true only when it is a non-empty string that Kotlin's toBoolean
        // accepts (case-insensitive "true"); a missing or empty extra gives false, and so does any
        // other text.
        isScenicSpotMode = if (intent.getStringExtra("isScenicSpotMode").isNullOrEmpty()) false else (intent.getStringExtra("isScenicSpotMode").toBoolean())
        multi = if (intent.getStringExtra("multi").isNullOrEmpty()) false else (intent.getStringExtra("multi").toBoolean())
        hasDefault = if (intent.getStringExtra("hasDefault").isNullOrEmpty()) false else (intent.getStringExtra("hasDefault").toBoolean())
        //切换城市界面列表（国内）
        china = SwitchCityListLayout(this).also {
            it.listener = itemClickedListener
            it.locationListener = cityLocationListener //定位城市
        }
        //viewpager
        findViewById<ViewPager>(R.id.vPager).adapter = object : PagerAdapter() {
            // One title, so the pager has exactly one page.
            val list = Arrays.asList("国内城市")
            // Always returns the same china layout instance rather than inflating a new view per
            // position.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val vContent = china
                container.addView(vContent)
                return vContent
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }

            // instantiateItem returns the view itself as the key, so identity comparison is
            // enough.
            override fun isViewFromObject(view: View, obj: Any) = view == obj

            override fun getCount() = list.size

            override fun getPageTitle(position: Int) = list[position]
        }
        //搜索结果列表
        findViewById<RecyclerView>(R.id.vSearchResult).let {
            //触摸结果列表时收起软键盘
            it.setOnTouchListener { _, _ ->
                (it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(it.windowToken, 0)
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles item clicks after the keyboard is hidden.
                false
            }
            it.layoutManager = LinearLayoutManager(it.context)
            searchAdapter.listener = itemClickedListener
            it.adapter = searchAdapter
        }
        //输入防抖，清空输入时隐藏搜索结果
        rxSearchEmitter()
                .debounce(700, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // Runs 700 ms after typing stops; it only ever hides the results list, and
                    // does so when the text ended up empty.
                    if (it.isNullOrEmpty()) {
                        findViewById<RecyclerView>(R.id.vSearchResult).visibility = View.GONE
                    }
                }, Consumer { it.printStackTrace() })
        //提交
        findViewById<TextView>(R.id.vSubmit).setOnClickListener { finish() }
        //清空
        findViewById<ImageView>(R.id.vClear).setOnClickListener { findViewById<EditText>(R.id.vSearchInput).setText("") }
        //textWatcher
        findViewById<EditText>(R.id.vSearchInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // beforeTextChanged receives the text as it was before the edit, so visibility
                // here follows the previous content.
                findViewById<RecyclerView>(R.id.vSearchResult).visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                findViewById<ImageView>(R.id.vClear).visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            }
        })
        //加载数据
        lastCityVersion = spReadLong(this, "city", "version2", 0)
        // Both calls are made: obtainAllCity fills the screen at once from stored data, while the
        // version request may trigger a second load if the server is newer.
        requestQueryCityVersion()
        obtainAllCity()
    }

    //点击定位城市时开始定位
    private val cityLocationListener = View.OnClickListener {
        // Reuses an existing manager or creates one, then registers the callback and starts a fix
        // on every tap of the location entry.
        aMapLocationManager = (aMapLocationManager ?: AMapLocationManager(this)).also {
            it.registerCallback(locationCallback)
            it.startLocation()
        }
    }

    //获取城市结果回调
    val locationCallback = AMapLocationListener {
        logd(this, "launch position(city) ->" + AMapLocationManager.lastCity())
        toast("定位完成！你当前在${AMapLocationManager.lastCity()}")
        // Before the first local load has stored all three lists there is nothing to redraw, so
        // only the toast is shown.
        if (mDbCityList != null && mHistoryCityList != null && mHotCityList != null)
            china.set(hasDefault, mDbCityList!!, mHistoryCityList!!, mHotCityList!!)
    }
    /**
     * Shared by the city list layout and the search adapter, so taps from either path end in the
     * same result handling.
     */
    private val itemClickedListener = object : OnCityOrScenicSpotInfoSelectedListener {
        override fun onCitySelected(v: View, cityInfo: CityInfo) {
            if (isScenicSpotMode)
                // The city goes over as JSON together with action and multi; the answer comes back
                // in onActivityResult under RequestCode.SCENIC_SPOT.
                startActivityForResult(SearchScenicSpotListActivity::class.java, RequestCode.SCENIC_SPOT, arrayOf("belongCity", "action", "multi")
                        , arrayOf(toJson(cityInfo), action, multi.toString()))
            else
                setResultAndFinish(cityInfo, null)
        }

        override fun onScenicSpotSelected(v: View, scenicSpot: ScenicSpotInfo) {
            // The pictures are cleared on the selected object before it is serialized into the
            // result.
            scenicSpot.pics = null
            setResultAndFinish(null, scenicSpot)
        }
    }

    /**
     * Each subscription adds one more TextWatcher to the input and never removes it, and every
     * text change is emitted as the current CharSequence.
     */
    private fun rxSearchEmitter() = Observable.create(ObservableOnSubscribe<CharSequence> {
        findViewById<EditText>(R.id.vSearchInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                it.onNext(s)
            }
        })
    })!!

    /**
     * Config type 2 holds the city-list version as a numeric string, for example "5".
     */
    private fun requestQueryCityVersion() {
        requestSchedulers(requester().queryConfigData(2))
                .attach(this)
                .subscribe(object : SimpleObserver<List<ConfigInfo>, ConfigInfo>() {
                    override fun onSuccess(o: List<ConfigInfo>) {
                        try {
                            // A missing entry or null content makes onSuccess return early;
                            // non-numeric content throws NumberFormatException, which the catch
                            // below logs.
                            currCityVersion = o.firstOrNull { it.type == 2 }?.content?.toLong() ?: return
                            // Example: stored version 3 and server "5" gives 5 > 3, so the list is
                            // downloaded again; a server value of 3 or lower leaves the local data
                            // in use.
                            if (currCityVersion > lastCityVersion) {
                                logd(this, "服务器景点数据已更新。重新请求 obtainAllCity..")
                                obtainAllCity()
                            } else {
                                logd(this, "服务器景点数据已是最新数据")
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
    }

    /**
     * Works as a two-step loop: if the server version is newer it downloads and stores the list,
     * then calls itself, and by then the versions match, so the second pass takes the local
     * branch.
     */
    private fun obtainAllCity() {
        //是否有更新地级市信息
        if (currCityVersion > lastCityVersion) {
            requestSchedulers(requester().queryCityList())
                    .attach(this)
                    .subscribe(object : SimpleObserver<CityInfo, CityInfo>() {
                        override fun onSuccess(o: CityInfo) {
                            // The full list replaces the stored "content" JSON that
                            // rxQueryDatabaseCity and rxQueryHotCity both parse.
                            spWrite(this, "city", "content", toJson(o.cityList))
                            // The version is only persisted when a real server value is known;
                            // updating lastCityVersion here is what stops the recursive call below
                            // from downloading again.
                            if (currCityVersion != 0L) {
                                spWrite(this, "city", "version2", currCityVersion)
                                logd(this, "更新版本信息[$lastCityVersion]->[$currCityVersion]")
                                lastCityVersion = currCityVersion
                            }
                            obtainAllCity()
                        }
                    }.ui(ReqUi().loading(layTitle!!.vLoadingT)))
        }
        //本地数据库地级市信息
        else {
            //同时查询本地城市信息、搜索历史、热门城市
            Observable.zip(rxQueryDatabaseCity(true)
                    , rxQueryHistoryCity(true)
                    , rxQueryHotCity(true)
                    , Function3<List<CityInfo>, List<CityInfo>, List<CityInfo>, String> { dbCityList, historyCityList, hotCityList ->
                //刷新
                china.set(hasDefault, dbCityList, historyCityList, hotCityList)
                // All three lists are produced by Observable.create without a scheduler, so the
                // zip runs synchronously on the subscribing thread, and this combiner is where the
                // layout and caches are actually updated.
                mDbCityList = dbCityList
                mHistoryCityList = historyCityList
                mHotCityList = hotCityList
                chinaHistoryList = historyCityList
                ""
            }
            ).subscribe(Consumer<String> { }, Consumer { it.printStackTrace() })
        }
    }

    //本地数据库地级市信息
    private fun rxQueryDatabaseCity(china: Boolean): Observable<List<CityInfo>> {
        // The preference is read and parsed when the method is called, not when the Observable is
        // subscribed.
        var cityList: List<CityInfo> = ArrayList()
        val data = spReadString(this, "city", "content")
        if (data.isNotEmpty()) {
            cityList = fromJson<List<CityInfo>>(data, object : TypeToken<List<CityInfo>>() {}.type)
        }
        return Observable.create(ObservableOnSubscribe<List<CityInfo>> {
            // `shl` binds tighter than `==`, so china=true keeps cities whose type is 4 (1 shl 2)
            // and china=false keeps type 2 (1 shl 1).
            it.onNext(cityList.filter { city -> city.type == 1 shl (if (china) 2 else 1) })
            it.onComplete()
        })
    }

    //查询搜索历史
    private fun rxQueryHistoryCity(china: Boolean) = Observable.create(ObservableOnSubscribe<List<CityInfo>> {
        // With no signed-in user the key uses "%" in place of the user id, so anonymous history
        // shares one slot.
        val touristId = App.get().currentUser?.userId?.toString() ?: "%"
        // Keys look like "searchHistory[true]#42"; setResultAndFinish writes under the same
        // pattern, using whether the city's type equals Candy.CHINA.
        val data = spReadString(this, "city", "searchHistory[${china}]#${touristId}")
        if (data.isNotEmpty()) {
            it.onNext(fromJson<List<CityInfo>>(data, object : TypeToken<List<CityInfo>>() {}.type))
        } else {
            it.onNext(ArrayList())
        }
        it.onComplete()
    })!!

    //热门城市
    private fun rxQueryHotCity(china: Boolean): Observable<List<CityInfo>> {
        // Reads the same stored "content" JSON and applies the same type filter as
        // rxQueryDatabaseCity, so for a given flag both lists contain the same cities.
        var cityList: List<CityInfo> = ArrayList()
        val data = spReadString(this, "city", "content")
        if (data.isNotEmpty()) {
            cityList = fromJson<List<CityInfo>>(data, object : TypeToken<List<CityInfo>>() {}.type)
        }
        return Observable.create(ObservableOnSubscribe<List<CityInfo>> {
            it.onNext(cityList.filter { city -> city.type == 1 shl (if (china) 2 else 1) })
            it.onComplete()
        })
    }

    private fun setResultAndFinish(city: CityInfo?, scenicSpot: ScenicSpotInfo?) {
        // At least one of the two must be non-null; calling with both null throws.
        if (city == null && scenicSpot == null)
            throw NullPointerException("SwitchCityActivity setResultAndFinish result has not set")
        //保存搜索历史，选中城市排在最前，最多maxHistoryCount条
        city?.takeIf { it.id > 0 }?.let {
            val isChinaCity = it.type == Candy.CHINA
            val historyList = mutableListOf(it)
            val touristId = App.get().currentUser?.userId?.toString() ?: "%"
            // Example: history [A, B, C] and B chosen gives [B, A, C]; the chosen city moves to
            // the front, its older copy is skipped, and appending stops at nine entries.
            for (old in chinaHistoryList) {
                if (old.id != it.id && historyList.size < maxHistoryCount)
                    historyList.add(old)
            }
            spWrite(this, "city", "searchHistory[${isChinaCity}]#${touristId}", toJson(historyList))
        }
        //设置选中结果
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
        // "results" always holds a one-element JSON list built from scenicSpot, even when a city
        // was picked.
        setResultAndFinish(arrayOf("action", "result", "results")
                , arrayOf(action, toJson(item), toJson(listOf(scenicSpot))))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the scenic-spot search started from onCitySelected is handled; every other request
        // code is ignored.
        when (requestCode) {
            RequestCode.SCENIC_SPOT -> {
                if (resultCode == Activity.RESULT_OK) {
                    // In single mode the returned spot is parsed and passed through the same path
                    // as a direct spot tap, so history and item building apply.
                    if (!multi) {
                        data?.getStringExtra("scenicSpot")?.let {
                            val scenicSpot = it.fromJson(it, ScenicSpotInfo::class.java)
                            setResultAndFinish(null, scenicSpot)
                        }
                    } else {
                        // In multi mode the JSON list from the search is passed through unparsed
                        // as "results", without building an item or saving history.
                        data?.getStringExtra("scenicSpots")?.let {
                            setResultAndFinish(arrayOf("results", "action")
                                    , arrayOf(it, action))
                        }
                    }
                }
            }
            else -> {
            }
        }
    }
}
