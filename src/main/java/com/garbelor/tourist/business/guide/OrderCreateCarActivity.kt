/*
 * Shows a car's details and photos so the user can enter a daily car price, then returns that
 * price to the caller. onCreate reads two JSON intent extras: "carInfo" becomes a CertificateInfo
 * and "carTypeInfo" becomes a CertificateCarInfo. It fills the plate number, the car type and a
 * price hint from these. The photo URLs are shown in a three-column grid. Submit passes the typed
 * price back under the key "carPrice", and cancel simply finishes.
 */
package com.garbelor.tourist.business.guide

import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.CertificateCarInfo
import com.garbelor.tourist.api.resp.CertificateInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.setResultAndFinish
import com.garbelor.tourist.view.PictureEntity
import com.garbelor.tourist.view.PictureEntityAdapter
import com.garbelor.tourist.view.SpaceItemDecoration
import com.garbelor.tourist.zeroTrim
import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter

class OrderCreateCarActivity : BaseActivity() {
    /**
     * Set only in onCreate, so these must not be read before it runs; the photo list is pushed
     * into pictureAdapter.
     */
    private lateinit var pictureAdapter: PictureEntityAdapter
    private lateinit var ci: CertificateInfo
    private lateinit var cci: CertificateCarInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_create_car_activity)
        val carJson = intent.getStringExtra("carInfo")
        ci = fromJson(carJson, CertificateInfo::class.java)
        val carTypeJson = intent.getStringExtra("carTypeInfo")
        cci = fromJson(carTypeJson, CertificateCarInfo::class.java)

        // Recycler
        findViewById<RecyclerView>(R.id.vRecycler).apply {
            layoutManager = GridLayoutManager(context, 3)

            // ItemDecoration
            addItemDecoration(SpaceItemDecoration(context)
                    .setSpace(3f).setEdgeSpace(12f))

            // Adapter
            pictureAdapter = PictureEntityAdapter(iwHelper())

            // The animation adapter wraps pictureAdapter, so data is later set on the inner
            // adapter, not on this wrapper.
            adapter = AlphaInAnimationAdapter(pictureAdapter)
        }
        val vCancel = findViewById<TextView>(R.id.vCancel)
        vCancel.setOnClickListener { finish() }
        val vSubmit = findViewById<TextView>(R.id.vSubmit)
        vSubmit.setOnClickListener {
            // The price goes back exactly as typed, as a string, with no parsing.
            setResultAndFinish(arrayOf("carPrice"), arrayOf(findViewById<EditText>(R.id.vCarPrice).text.toString()))
        }

        findViewById<TextView>(R.id.vCarNumber).text = ci.drivingCarNum
        findViewById<TextView>(R.id.vCarType).text = cci.name
        findViewById<EditText>(R.id.vCarPrice).hint = "推荐费用${cci.minServer.zeroTrim()}-${cci.maxServer.zeroTrim()}/天"

        // 车辆图片
        val pictureList = if (ci.carPhoto.isNullOrEmpty()) {
            mutableListOf<String>()
        } else {
            val carPhotoJson = ci.carPhoto!!
            // A TypeToken keeps the List<String> element type, which a plain class literal would
            // lose.
            val listStringType = object : TypeToken<List<String>>() {}.type
            fromJson<List<String>>(carPhotoJson, listStringType)
        }

        val pictureEntityList = mutableListOf<PictureEntity>()
        // Each photo string is turned into a Uri and wrapped in its own PictureEntity, keeping the
        // JSON order.
        pictureList.forEach {
            PictureEntity().apply {
                uri = Uri.parse(it)
                pictureEntityList.add(this)
            }
        }
        pictureAdapter.set(pictureEntityList)
    }

}
