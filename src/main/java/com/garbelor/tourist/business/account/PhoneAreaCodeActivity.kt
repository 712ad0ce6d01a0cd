/*
 * Lists phone area codes fetched once from the server and returns the code and name of the entry
 * the user taps. The request result is filtered and given to AreaAdapter. Each of its view holders
 * remembers the entry bound to it, so a click can finish the activity with that entry. The loading
 * indicator in the title bar shows while the request runs.
 */
package com.garbelor.tourist.business.account

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.setResultAndFinish
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.PhoneAreaInfo

/**
 * 选择手机号的国家/地区区号。Returns phoneAreaCode (e.g. "86") and phoneAreaName.
 */
class PhoneAreaCodeActivity : BaseActivity() {

    private val areaAdapter = AreaAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.phone_area_code_activity)
        layTitle?.title("选择国家/地区")

        findViewById<RecyclerView>(R.id.vRecycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = areaAdapter
        }

        // client 1: android; version 0: no local copy, so the whole list is asked for.
        requester().queryPhoneAreaCode(1, 0)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<PhoneAreaInfo>, PhoneAreaInfo>() {
                    override fun onSuccess(o: List<PhoneAreaInfo>) {
                        // Entries without a code are dropped, so every row has a code to show
                        // after "+" and to return.
                        areaAdapter.set(o.filter { !it.areaCode.isNullOrEmpty() })
                    }
                }.ui(ReqUi().loading(layTitle?.vLoadingT)))
    }

    inner class AreaAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val dataList = ArrayList<PhoneAreaInfo>()

        /**
         * Replaces the whole list, and notifyDataSetChanged redraws every row because nothing from
         * before is kept.
         */
        fun set(sourceList: List<PhoneAreaInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.phone_area_code_list_content, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount() = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vName: TextView = itemView.findViewById(R.id.vName)
            private val vCode: TextView = itemView.findViewById(R.id.vCode)
            /**
             * Set by refresh; RecyclerView binds a holder before showing it, so a click reads the
             * entry of its own row.
             */
            private lateinit var area: PhoneAreaInfo

            init {
                itemView.setOnClickListener {
                    // A null code or name is returned as an empty string.
                    setResultAndFinish(arrayOf("phoneAreaCode", "phoneAreaName"), arrayOf(area.areaCode ?: "", area.areaName ?: ""))
                }
            }

            fun refresh(area: PhoneAreaInfo) {
                this.area = area
                vName.text = area.areaName ?: ""
                // The plus sign is for display only; the result carries the code without it.
                vCode.text = "+${area.areaCode}"
            }
        }
    }
}
