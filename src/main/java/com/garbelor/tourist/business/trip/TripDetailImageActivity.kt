/*
 * Shows the pictures attached to a group's trip in a three-column grid. onCreate reads the group
 * from the intent, sets up the grid and its adapter, then starts requestQueryImageTrip. The
 * request has to come after tripPictureAdapter is assigned, because its success callback fills
 * that adapter. The first result's travelImage holds a JSON array of image URL strings, which
 * become PictureEntity items.
 */
package com.garbelor.tourist.business.trip

import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.GroupInfo
import com.garbelor.tourist.api.resp.ScenicSpotsInfoForQuery
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.view.PictureEntity
import com.garbelor.tourist.view.PictureEntityAdapter
import com.garbelor.tourist.view.SpaceItemDecoration
import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import kotlinx.android.synthetic.main.trip_detail_image_activity.*

/**
 * TripDetailImageActivity
 */
class TripDetailImageActivity : BaseActivity() {

    private lateinit var groupInfo: GroupInfo
    private lateinit var tripPictureAdapter: PictureEntityAdapter
    // Raw JSON text of the picture URLs. It is assigned only inside onSuccess, and set to empty
    // when the reply has no items, so reading it before the first successful reply throws.
    private lateinit var imageUrlList: String
    private var tripId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.trip_detail_image_activity)
        // The "groupInfo" extra must be present as JSON. Without it the non-null assertion throws
        // and the screen cannot open.
        groupInfo = fromJson(intent.getStringExtra("groupInfo")!!, GroupInfo::class.java)
        vRecycler.layoutManager = GridLayoutManager(vRecycler.context, 3)
        vRecycler.addItemDecoration(SpaceItemDecoration(vRecycler.context).setSpace(3f).setEdgeSpace(12f))
        tripPictureAdapter = PictureEntityAdapter(iwHelper())
        // The animation adapter only wraps the real one, so data updates go to tripPictureAdapter
        // rather than to the wrapper.
        vRecycler.adapter = AlphaInAnimationAdapter(tripPictureAdapter)
        requestQueryImageTrip()
    }

    private fun requestQueryImageTrip() {
        requester(this)
            .queryTripImage(groupInfo.groupId, 1)
            .requestSchedulers()
            .attach(this)
            .subscribe(object : SimpleObserver<List<ScenicSpotsInfoForQuery>, ScenicSpotsInfoForQuery>() {
                override fun onSuccess(o: List<ScenicSpotsInfoForQuery>) {
                    // Only the first element of the reply is used. An empty list leaves the grid
                    // unchanged.
                    if (o.isNotEmpty()) {
                        imageUrlList = o[0].travelImage ?: ""
                        tripId = o[0].id

                        // An empty or null travelImage yields no pictures instead of going to the
                        // JSON parser. For example, ["a.jpg","b.jpg"] gives two PictureEntity
                        // items in that order.
                        val uriList: List<String> = if (imageUrlList.isEmpty()) ArrayList<String>() else fromJson<List<String>>(imageUrlList, object : TypeToken<List<String>>() {}.type)
                        val pictureList = ArrayList<PictureEntity>()
                        uriList.forEach { url ->
                            pictureList.add(PictureEntity().apply { uri = Uri.parse(url) })
                        }
                        tripPictureAdapter.set(pictureList)
                    } else {
                        imageUrlList = ""
                    }
                }
            }.ui(ReqUi().toast()))
    }

}
