/*
 * Collects the details of a booking with one guide and submits it as a new order. The guide
 * arrives as JSON in the "guideInfo" extra. The user first picks a trip date range, which may also
 * bring back a group and that group's destinations, on a separate screen. Destinations can
 * otherwise be added through city search, and for guides with an audited car an optional car
 * section holds a price and a set of car days. Results from the three child screens arrive in
 * onActivityResult and are stored in shared fields, which requestCreateOrder checks in a fixed
 * order before sending. The trip dates must be set before car days can be chosen or the order
 * submitted.
 */
package com.garbelor.tourist.business.guide

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.Candy
import com.garbelor.tourist.Linker
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.CertificateCarInfo
import com.garbelor.tourist.api.resp.CityInfo
import com.garbelor.tourist.api.resp.GroupInfo
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.api.resp.OrderInfo
import com.garbelor.tourist.api.resp.ScenicSpotInfo
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.business.WebActivity
import com.garbelor.tourist.business.group.DestinationEntity
import com.garbelor.tourist.business.search.SearchCityActivity
import com.garbelor.tourist.business.search.SearchCityAndScenicSpotResultAdapter
import com.garbelor.tourist.business.trip.TripDetailActivity
import com.garbelor.tourist.calendar
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.isFloat
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.startActivityForResult
import com.garbelor.tourist.timeInSeconds
import com.garbelor.tourist.toast
import com.garbelor.tourist.toJson
import com.garbelor.tourist.utils.GlideOptions
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import kotlinx.android.synthetic.main.order_create_activity.*

import java.util.Calendar

class OrderCreateActivity : BaseActivity() {

    /**
     * Parsed in onCreate before any listener is attached; every handler below reads it without a
     * null check.
     */
    lateinit var guideInfo: GuideInfo

    /**
     * Non-null only when the trip-time screen returned a group; while set, the destination list is
     * locked: the add button returns early and delete buttons are hidden.
     */
    var groupInfo: GroupInfo? = null

    /**
     * Date string in "yyyy-MM-dd" form from the trip-time result; together with endTimeInfo it
     * bounds the car-day dialog and is required by submit.
     */
    var startTimeInfo: String? = null

    var endTimeInfo: String? = null

    /**
     * 1 when the car section is shown and switched on, 0 otherwise; it is sent as-is to
     * createOrder and decides whether car data is sent.
     */
    private var isCarOrder: Int = 0

    /**
     * Newest searched items are inserted at index 0; the whole list is cleared whenever a new trip
     * time comes back.
     */
    var inputDestinations: MutableList<SearchCityAndScenicSpotResultAdapter.Item> = mutableListOf()

    /**
     * Points at the view inside the most recently inflated car layout; null until that layout is
     * first inflated.
     */
    var vCarTimeValue: TextView? = null

    private var vCarPriceValue: TextView? = null

    private var layDriverInfoWrapper: View? = null

    private var animCar: ValueAnimator? = null

    private var isAnim: Boolean = false

    /**
     * Kept when the car section is switched off, so a re-inflated layout shows the earlier price
     * again.
     */
    private var inputCarPrice: Float? = null

    /**
     * Filled asynchronously by requestCarTypeValue; the price screen cannot be opened until it is
     * set.
     */
    var guideCarTypeInfo: CertificateCarInfo? = null

    /**
     * Reset to every day of the trip range when a trip time is chosen; the car-day dialog can then
     * replace it with a subset.
     */
    var carSelectedTimes: MutableList<Calendar>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_create_activity)

        guideInfo = fromJson(intent.getStringExtra("guideInfo"), GuideInfo::class.java)

        guideInfo.apply {

            // 是否可以带车订单

            val isCarAudited = carStatus != null && carStatus == GuideInfo.CAR_STATUS_AUDITED
            // The car section is shown only for an audited car status with carInfo present;
            // otherwise it stays hidden and isCarOrder stays 0.
            if (!isCarAudited || carInfo == null) {
                isCarOrder = 0
                layDriver.visibility = View.GONE
                vDriverLine.visibility = View.GONE
            } else {
                layDriver.visibility = View.VISIBLE
                vDriverLine.visibility = View.VISIBLE
                // The reference is kept so the switch handler can remove this exact view later.
                layDriverInfoWrapper = initializeCarInfoLayout()
                layDriverPriceWrapper.addView(layDriverInfoWrapper)
                isCarOrder = 1
            }

        }

        vCancel.setOnClickListener {
            finish()
        }

        // Opens one of two rule pages, chosen by the same audited-car test used in onCreate.
        vRule.setOnClickListener {
            guideInfo.apply {
                val isCarAudited = carStatus != null && carStatus == GuideInfo.CAR_STATUS_AUDITED
                if (!isCarAudited || carInfo == null) {
                    this@OrderCreateActivity.startActivity(WebActivity::class.java, mapOf(
                            "title" to "预约须知",
                            "url" to Linker.ruleOrder,
                            "share" to "false"
                    ))
                } else {
                    this@OrderCreateActivity.startActivity(WebActivity::class.java, mapOf(
                            "title" to "带车须知",
                            "url" to Linker.ruleOrderCar,
                            "share" to "false"
                    ))
                }
            }
        }

        // Opening the switch inflates a fresh layout, which restores the price and day texts from
        // the fields. Closing it removes the view but keeps those values; the flag of 0 then
        // blanks them at submit.
        vDriver.setOnClickListener {
            if (vDriver.isOpened()) {
                layDriverInfoWrapper = initializeCarInfoLayout()
                layDriverPriceWrapper.addView(layDriverInfoWrapper)
                isCarOrder = 1
            } else {
                if (layDriverInfoWrapper != null)
                    layDriverPriceWrapper.removeView(layDriverInfoWrapper)
                isCarOrder = 0
            }
        }

        layGroupInfo.setOnClickListener {
            startActivity(TripDetailActivity::class.java, mapOf(
                    "groupInfo" to toJson(groupInfo)
            ))
        }

        layGroupTripTime.setOnClickListener {
            // Keys and values are paired by index. The result returns under ORDER_GROUP_TRIP_TIME.
            startActivityForResult(GroupTripTimeActivity::class.java,
                    RequestCode.ORDER_GROUP_TRIP_TIME, arrayOf(
                    "action",
                    "freeTime",
                    "guideInfo"
            ), arrayOf(
                    GroupInfo.ACTION_CREATE_ORDER,
                    "1234567",
                    toJson(guideInfo)
            ))
        }

        layDestination.setOnClickListener {
            // Destinations come from the group while one is selected, so manual adding is blocked.
            if (groupInfo != null) return@setOnClickListener
            // nextCustomCityId hands the search screen a negative id below every id already used
            // by a custom entry.
            startActivityForResult(SearchCityActivity::class.java, RequestCode.SEARCH_CITY, arrayOf(
                    "isScenicSpotMode",
                    "nextCustomCityId"
            ), arrayOf(
                    true.toString(),
                    calcMinCustomId().toString()
            ))
        }

        vSubmit.setOnClickListener {
            requestCreateOrder()
        }

        // Runs once at creation; until it responds, taps on the car price row do nothing.
        requestCarTypeValue()
    }

    /**
     * Inflated with no parent so it can be added to and removed from layDriverPriceWrapper. Each
     * call rebinds vCarPriceValue and vCarTimeValue to the new views and restores their text from
     * the stored fields.
     */
    private fun initializeCarInfoLayout(): View {
        val view = LayoutInflater.from(this)
                .inflate(R.layout.order_create_car_info_layout, null)
        val layDriverPrice = view.findViewById<View>(R.id.layDriverPrice)
        layDriverPrice.setOnClickListener {
            guideInfo.apply {
                // Both values are serialized as extras, so the tap is ignored silently while
                // either is missing.
                if (carInfo != null && guideCarTypeInfo != null) {
                    view.startActivityForResult(OrderCreateCarActivity::class.java,
                            RequestCode.ORDER_CAR_PRICE, arrayOf(
                            "carInfo",
                            "carTypeInfo"
                    ), arrayOf(
                            view.toJson(carInfo),
                            view.toJson(guideCarTypeInfo!!)
                    ))
                }
            }
        }
        vCarPriceValue = view.findViewById(R.id.vCarPriceValue)
        // For example, a type name "SUV" and a price of 300 show as "SUV,300.0元/天", because the
        // Float prints with a decimal.
        if (guideCarTypeInfo != null && inputCarPrice != null) {
            vCarPriceValue?.text = "${guideCarTypeInfo?.name},${inputCarPrice}元/天"
        }
        val layDriverTime = view.findViewById<View>(R.id.layDriverTime)
        layDriverTime.setOnClickListener {
            // The dialog's range comes from the trip dates, so a trip time must be picked first.
            if (startTimeInfo.isNullOrEmpty() || endTimeInfo.isNullOrEmpty()) {
                view.toast("请先设置出行时间")
                return@setOnClickListener
            }
            // The dialog is limited to the trip range and preselects the current days; a selection
            // replaces carSelectedTimes and shows how many days it holds.
            OrderCarTimeDialog.Builder(view.context)
                    .setTimeEdge(
                            calendar(startTimeInfo!!, "yyyy-MM-dd"),
                            calendar(endTimeInfo!!, "yyyy-MM-dd")
                    )
                    .setDefaultValue(carSelectedTimes)
                    .setOnTimeSelectedListener(object : OrderCarTimeDialog.OnDateSelectedListener{
                        override fun onDateSelected(dialog: Dialog, results: MutableList<Calendar>) {
                            dialog.dismiss()
                            carSelectedTimes = results
                            vCarTimeValue?.text = "${carSelectedTimes?.size ?: 0}天"
                        }
                    })
                    .create()
                    .show()
        }
        vCarTimeValue = view.findViewById(R.id.vCarTimeValue)
        if (carSelectedTimes != null) {
            vCarTimeValue?.text = "${carSelectedTimes?.size ?: 0}天"
        }
        return view
    }

    /**
     * Keeps the car type whose id equals the guide's carInfo.carType; if none matches,
     * guideCarTypeInfo stays null.
     */
    private fun requestCarTypeValue() {
        requester(this)
                .queryCertificateCarType()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<CertificateCarInfo>, CertificateCarInfo>(){
                    override fun onSuccess(o: List<CertificateCarInfo>) {
                        val carTypeInfo = o.firstOrNull{
                            it.id == guideInfo.carInfo?.carType
                        } ?: return
                        guideCarTypeInfo = carTypeInfo
                    }
                })
    }

    /**
     * Only ids at or below the running target lower it, so the result is at most -1 and below
     * every such id. For example, ids 5, -1, -3 give -1 to -2 to -4, and 5 is ignored. An empty
     * list gives -1.
     */
    private fun calcMinCustomId(): Long {
        var target: Long = -1
        inputDestinations.filter {
            it.cityId != null
        }.forEach {
            if (it.cityId!! <= target) {
                target = it.cityId!! - 1
            }
        }
        return target
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.ORDER_CAR_PRICE) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned string is converted with toFloat and then shown next to the car
                // type name.
                val carPrice = data?.getStringExtra("carPrice")
                if (!carPrice.isNullOrEmpty()) {
                    inputCarPrice = carPrice!!.toFloat()
                    vCarPriceValue?.text = "${guideCarTypeInfo?.name},${inputCarPrice}元/天"
                }
            }
        } else if (requestCode == RequestCode.ORDER_GROUP_TRIP_TIME) {
            if (resultCode == Activity.RESULT_OK) {
                // Both dates are force-unwrapped, so an OK result without them throws.
                startTimeInfo = data?.getStringExtra("startTimeInfo")!!
                endTimeInfo = data.getStringExtra("endTimeInfo")!!
                val groupInfoStr = data.getStringExtra("groupInfo")

                // Cleared on every trip-time result so that group destinations never mix with
                // earlier ones.
                inputDestinations.clear()

                // Without a group, the group card is hidden and the destination list is left
                // empty.
                if (groupInfoStr == null){
                    groupInfo = null
                    layGroupInfo.visibility = View.GONE
                } else {
                    groupInfo = fromJson(groupInfoStr, GroupInfo::class.java)
                    groupInfo?.apply {
                        vGroupName.text = groupName
                        groupIcon.asImageInto(vGroupAvatar, GlideOptions.CenterCrop, R.mipmap.default_avatar_group)
                        layGroupInfo.visibility = View.VISIBLE
                        // Each group destination becomes a TYPE_CITY item with a CityInfo content,
                        // so it renders and submits the same way as a searched city.
                        val endLocationList: List<DestinationEntity> = fromJson(endLocation!!,
                                object : TypeToken<List<DestinationEntity>>() {}.type)
                        endLocationList.forEach {
                            val item: SearchCityAndScenicSpotResultAdapter.Item = SearchCityAndScenicSpotResultAdapter.Item().apply {
                                this.cityId = it.city_id.toLong()
                                this.desc = it.city_description
                                this.type = SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY
                                this.content = CityInfo().apply {
                                    this.id = it.city_id.toLong()
                                    this.name = it.city_name
                                }
                            }
                            inputDestinations.add(item)
                        }
                    }
                }

                vGroupTripTime.text = "出发：$startTimeInfo\n结束：$endTimeInfo"

                resetDestinationContent()

                // Builds dayCount consecutive days by cloning the start and adding index days. For
                // example, a dayCount of 3 gives the start day and the next two days. Any earlier
                // dialog choice is discarded.
                val startTime = calendar(startTimeInfo!!, "yyyy-MM-dd")!!
                val endTime = calendar(endTimeInfo!!, "yyyy-MM-dd")!!

                val dayCount = Candy.timeInterval(startTime, endTime)
                carSelectedTimes = mutableListOf()
                for (index in 0 until dayCount){
                    val tempTime = (startTime.clone() as Calendar).apply { this.add(Calendar.DAY_OF_MONTH, index) }
                    carSelectedTimes!!.add(tempTime)
                }
                // If the car layout was never inflated the view is null, but the list is still
                // kept for a later inflation.
                vCarTimeValue?.text = "${carSelectedTimes?.size ?: 0}天"

            }
        } else if (requestCode == RequestCode.SEARCH_CITY){
            if (resultCode == Activity.RESULT_OK) {
                val resultStr = data?.getStringExtra(("result"))
                if (!resultStr.isNullOrEmpty()) {
                    val result: SearchCityAndScenicSpotResultAdapter.Item = fromJson(resultStr!!, SearchCityAndScenicSpotResultAdapter.Item::class.java)
                    result.apply {
                        // Four duplicate cases: two cities with the same cityId; two scenic spots
                        // in the same city with equal nonzero ids; a new spot with id 0 whose name
                        // matches an existing spot; or a new id-0 spot whose name matches an
                        // existing city.
                        val hasCustomHasChecked = inputDestinations.firstOrNull{ sIt ->
                            if (sIt.cityId == result.cityId && result.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY && sIt.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY){
                                return@firstOrNull true
                            }
                            if (sIt.cityId == result.cityId && result.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT && sIt.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT && result.content2!!.id != 0L && sIt.content2!!.id == result.content2!!.id){
                                return@firstOrNull true
                            }
                            if (sIt.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT && result.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT && result.content2!!.id == 0L && sIt.content2!!.name == result.content2!!.name){
                                return@firstOrNull true
                            }
                            if (sIt.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY && result.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT && result.content2!!.id == 0L && sIt.content!!.name == result.content2!!.name){
                                return@firstOrNull true
                            }
                            return@firstOrNull false
                        }

                        // A duplicate is dropped without a message; the list is still re-rendered
                        // below.
                        if (hasCustomHasChecked == null) {
                            // A spot with no city gets a fresh negative id, copied onto content2
                            // as well, and that id is what submit sends as its cityId.
                            if (result.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT && result.cityId == null) {
                                result.cityId = calcMinCustomId()
                                result.content2!!.cityId = result.cityId
                            }

                            inputDestinations.add(0, result)
                        }
                        resetDestinationContent()
                    }
                }
            }
        }
    }

    /**
     * Builds a new TagAdapter over the live list on each call. The container is hidden while the
     * list is empty.
     */
    fun resetDestinationContent() {
        layCityOrScenicSpotContent.visibility = if (inputDestinations.isEmpty()) View.GONE else View.VISIBLE

        val adatper = object: TagAdapter<SearchCityAndScenicSpotResultAdapter.Item>(inputDestinations) {
            override fun getView(parent: FlowLayout, position: Int, s: SearchCityAndScenicSpotResultAdapter.Item): View? {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.property_edit_item, parent, false)
                val vValue = view.findViewById<TextView>(R.id.vValue)
                val vDelete = view.findViewById<View>(R.id.vDelete)
                if (s.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY) {
                    vValue.text = s.content!!.name
                } else if (s.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT){
                    vValue.text = s.content2!!.name
                }
                // INVISIBLE keeps the delete icon's space, so tag sizes stay the same whether or
                // not a group locks the list.
                vDelete.visibility = if (groupInfo != null) View.INVISIBLE else View.VISIBLE
                vDelete.setOnClickListener {
                    // Removes the item from the shared list, then rebuilds the adapter so the
                    // positions stay consistent.
                    inputDestinations.remove(s)
                    resetDestinationContent()
                }
                return view
            }
        }
        layCityOrScenicSpotContent.adapter = adatper
    }

    /**
     * Checks run in order; the first one that fails shows a toast and stops the submit.
     */
    private fun requestCreateOrder() {
        if (startTimeInfo == null || endTimeInfo == null){
            toast("请填写出行时间")
            return
        }
        // Blocks a same-day trip once the local hour is 23 or later.
        if (!assertStartTime()){
            toast("对不起，当天23点之后不能提交当天的订单！")
            return
        }
        if (isCarOrder == 1 && inputCarPrice == null){
            toast("请填写车型及费用")
            return
        }
        if (isCarOrder == 1 && carSelectedTimes == null){
            toast("请填写带车时间")
            return
        }
        // vCarDay is checked only for being non-empty and is later parsed with toInt.
        if (vCarDay.text.isNullOrEmpty()){
            toast("请填写出行人数")
            return
        }
        if (inputDestinations.isEmpty()) {
            toast("请添加目的地")
            return
        }
        if (vPrice.text.isNullOrEmpty()) {
            toast("请输入导服费")
            return
        }
        if (!vPrice.text.toString().isFloat()) {
            toast("请输入正确的导服费")
            return
        }
        // The extra fee is optional; when it is blank it is sent as 0.
        if (!vPrice2.text.isNullOrEmpty() && !vPrice2.text.toString().isFloat()){
            toast("请输入正确的额外费用")
            return
        }
        val priceFloat = vPrice.text.toString().toFloat()
        val price2Float = if (vPrice2.text.isNullOrEmpty()) 0f else vPrice2.text.toString().toFloat()
        val startTime = calcStartTime()
        // The end is the last second of the end date, 23:59:59, in seconds.
        val endTime = calendar("$endTimeInfo 23:59:59", "yyyy-MM-dd HH:mm:ss")!!.timeInSeconds()
        val destinationArray = mutableListOf<DestinationEntity>()
        // Each item becomes a DestinationEntity with its cityId as a string and a display name;
        // custom spots carry their negative id, and a spot with a null name sends an empty string.
        inputDestinations.forEach {
            if (it.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY) {
                destinationArray.add(DestinationEntity(
                        it.cityId.toString(),
                        (it.content as CityInfo).name!!,
                        null
                ))
            } else if (it.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT) {
                destinationArray.add(DestinationEntity(
                        it.cityId.toString(),
                        (it.content2 as ScenicSpotInfo).name ?: "",
                        null
                ))
            }
        }
        val gson = toJson(destinationArray)
        // Car days are sent as a JSON array of epoch seconds, one for each selected Calendar.
        var carJson = ""
        if (carSelectedTimes != null) {
            val arr = mutableListOf<Long>()
            carSelectedTimes!!.forEach {
                arr.add(it.timeInSeconds())
            }
            carJson = toJson(arr)
        }
        var carPrice = inputCarPrice
        // When the car section is off, any leftover selection is overwritten with an empty array
        // string and a price of 0.
        if (isCarOrder != 1) {
            carJson = ""
            carPrice = 0f
        }
        requester(this)
                .createOrder(
                        guideInfo.userId,
                        startTime,
                        endTime,
                        priceFloat,
                        price2Float,
                        vCarDay.text.toString().toInt(),
                        gson,
                        vDesc.text.toString(),
                        groupInfo?.groupId,
                        isCarOrder,
                        carPrice,
                        carJson
                )
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<OrderInfo, OrderInfo>() {
                    override fun onSuccess(o: OrderInfo) {
                        // Posts FINISH naming GuideBookActivity, then opens the completion screen
                        // with the returned order as JSON; this activity is not finished here.
                        postEvent(Bus.FINISH, GuideBookActivity::class.java.simpleName)
                        this@OrderCreateActivity.startActivity(OrderCreateCompleteActivity::class.java, mapOf(
                                "orderInfo" to toJson(o.orderInfo)
                        ))
                    }
                }.ui(
                        ReqUi()
                                .loadingDialog(this, "订单创建中")
                                .disable(vSubmit)
                )
                )

    }

    override fun onDestroy() {
        super.onDestroy()
        animCar?.cancel()
    }

    /**
     * If the start date is today, returns the current time plus 1800 seconds, so a submit at 14:10
     * starts at 14:40; otherwise it returns the parsed start date.
     */
    private fun calcStartTime(): Long {
        val cStartTime = calendar(startTimeInfo!!, "yyyy-MM-dd")!!
        val today = Calendar.getInstance()
        val isToday = today.get(Calendar.YEAR) == cStartTime.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR) == cStartTime.get(Calendar.DAY_OF_YEAR)
        if (isToday) {
            today.add(Calendar.SECOND, 30 * 60)
            return today.timeInSeconds()
        } else {
            return cStartTime.timeInSeconds()
        }
    }

    /**
     * Only a start date equal to today is tested, so the 23:00 to 23:59 window fails; any other
     * date passes, including past dates.
     */
    private fun assertStartTime(): Boolean {
        val cStartTime = calendar(startTimeInfo!!, "yyyy-MM-dd")!!
        val today = Calendar.getInstance()
        val isToday = today.get(Calendar.YEAR) == cStartTime.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR) == cStartTime.get(Calendar.DAY_OF_YEAR)
        if (isToday) {
            val hour = today.get(Calendar.HOUR_OF_DAY)
            return hour < 23
        } else {
            return true
        }
    }
}
