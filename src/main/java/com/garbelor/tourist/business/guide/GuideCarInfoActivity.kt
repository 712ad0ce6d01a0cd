/*
 * Shows a guide's vehicle details from a CertificateInfo passed as the JSON string extra
 * "certificateInfo". The content starts hidden while a three-column photo grid is prepared. Then
 * the certificate car-type list is requested. The car type whose id equals ci.carType supplies the
 * name and the price range, and the certificate supplies the plate number and a JSON array of
 * photo strings. Once the views are filled, the content fades in. If no type matches, nothing is
 * filled and the content stays hidden.
 */
package com.garbelor.tourist.business.guide

import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.anim
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.zeroTrim
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.CertificateCarInfo
import com.garbelor.tourist.api.resp.CertificateInfo
import com.garbelor.tourist.view.PictureEntity
import com.garbelor.tourist.view.PictureEntityAdapter
import com.garbelor.tourist.view.SpaceItemDecoration

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter

import kotlinx.android.synthetic.main.guide_car_info_activity.*

class GuideCarInfoActivity : BaseActivity() {

    private lateinit var ci: CertificateInfo

    /**
     * 图片显示适配器
     */
    private lateinit var pictureAdapter: PictureEntityAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_car_info_activity)

        ci = fromJson(intent.getStringExtra("certificateInfo"), CertificateInfo::class.java)
        // Hidden until the car-type lookup finds a match, so a half-filled page is never shown.
        layContent.visibility = View.GONE

        vRecycler.layoutManager = GridLayoutManager(vRecycler.context, 3)
        vRecycler.addItemDecoration(SpaceItemDecoration(vRecycler.context).setSpace(3f).setEdgeSpace(12f))
        pictureAdapter = PictureEntityAdapter(iwHelper())
        // The picture adapter is wrapped so that grid items animate in with alpha.
        vRecycler.adapter = AlphaInAnimationAdapter(pictureAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>)

        requestCarTypeInfo()
    }

    private fun requestCarTypeInfo() {
        requester(this).queryCertificateCarType()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<CertificateCarInfo>, CertificateCarInfo>() {
                    override fun onSuccess(t: List<CertificateCarInfo>) {
                        // 交通工具
                        t.find { it.id == ci.carType }?.let {
                            vCarNumber.text = ci.drivingCarNum
                            vCarType.text = it.name
                            // Built as "￥<min>-<max>/天", with both bounds of the matched type
                            // passed through zeroTrim.
                            vCarPrice.text = "￥${zeroTrim(it.minServer)}-${zeroTrim(it.maxServer)}/天"
                            val pictureList = when {
                                // A null or empty carPhoto yields no pictures, so the non-null
                                // assertion below only runs on a non-empty string. For example, a
                                // JSON array holding two path strings gives two entries.
                                ci.carPhoto.isNullOrEmpty() -> arrayListOf<String>()
                                else -> fromJson<List<String>>(ci.carPhoto!!, object : TypeToken<List<String>>() {
                                }.type)
                            }
                            val uiList: MutableList<PictureEntity> = arrayListOf()
                            pictureList.forEach {
                                // Each photo string becomes one PictureEntity whose uri is parsed
                                // from it.
                                uiList += PictureEntity().also { pe -> pe.uri = Uri.parse(it) }
                            }
                            pictureAdapter.set(uiList)
                            // The fade-in is handed to asyncTask rather than run inline, and it
                            // runs only after the text and pictures are set.
                            this@GuideCarInfoActivity.asyncTask(Runnable { layContent.anim(R.anim.fade_in, 0) })
                        }
                    }
                })
    }
}
