/*
 * Renders one product card: it binds the cover, title, guide avatar and name, optional price and
 * score from a ProductInfo, and opens ProductDetailActivity on click. It also builds an intro
 * section from productGraphicsTextList by adding a view per entry to explain_intro_layout: type 1
 * adds an image sized from its loaded bitmap, type 2 adds plain text, and type 3 adds a title
 * label centered over a background image. The intro's ScrollView consumes every touch event, so
 * only the outer list scrolls.
 */
package com.garbelor.tourist.business.explain

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.ProductInfo
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.view.RatioImageView
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.zeroTrim
import com.garbelor.tourist.loge

import org.jetbrains.anko.dip

class ExplainProductItemLayout(context: Context) : LinearLayout(context) {

    var explain_product_item_con: LinearLayout
    var explain_product_image: ImageView
    var explain_product_title: TextView
    var explain_product_owner_image: ImageView
    var explain_product_owner_name: TextView
    var explain_product_price_con: LinearLayout
    var explain_product_price: TextView
    var explain_product_owner_score: TextView
    var explain_intro_layout: LinearLayout
    var explain_product_intro_con: ScrollView

    init {
        LayoutInflater.from(context).inflate(R.layout.item_explain_product_list, this)
        explain_product_item_con = findViewById(R.id.explain_product_item_con)
        explain_product_image = findViewById(R.id.explain_product_image)
        explain_product_title = findViewById(R.id.explain_product_title)
        explain_product_owner_image = findViewById(R.id.explain_product_owner_image)
        explain_product_owner_name = findViewById(R.id.explain_product_owner_name)
        explain_product_price_con = findViewById(R.id.explain_product_price_con)
        explain_product_price = findViewById(R.id.explain_product_price)
        explain_product_owner_score = findViewById(R.id.explain_product_owner_score)
        explain_intro_layout = findViewById(R.id.explain_intro_layout)
        explain_product_intro_con = findViewById(R.id.explain_product_intro_con)

        // Swallow all touches so the intro cannot be scrolled by the user
        explain_product_intro_con.setOnTouchListener { _, _ -> true }
    }

    /**
     * Each call replaces the click listener but appends intro views without clearing
     * explain_intro_layout, so calling it twice on one instance shows the blocks twice.
     */
    fun initData(pi: ProductInfo) {
        explain_product_item_con.setOnClickListener {
            // The id is passed as a String extra under "product_id".
            startActivity(ProductDetailActivity::class.java, mapOf("product_id" to pi.id.toString()))
        }

        pi.videoThumb.asImageInto(explain_product_image)
        explain_product_title.text = pi.title
        pi.guideObj.icon.asImageInto(explain_product_owner_image, GlideOptions.Circle)
        // A non-empty realName wins; otherwise nickName is used, or "" when nickName is null.
        var name = (if (pi.guideObj.realName != null) {
            if (pi.guideObj.realName!!.isNotEmpty()) pi.guideObj.realName else pi.guideObj.nickName
        } else pi.guideObj.nickName) ?: ""
        // Names over 16 characters become the first 14 plus "..": a 20-character name shows as 16
        // characters, and a 16-character name is kept whole.
        if (name.length > 16) {
            name = name.substring(0, 14) + ".."
        }
        explain_product_owner_name.text = name

        // The safe call makes this true when activityObj is null as well as when money is null or
        // empty, hiding the whole price group.
        if (pi.activityObj?.money.isNullOrEmpty()) {
            explain_product_price_con.visibility = View.GONE
        } else {
            explain_product_price_con.visibility = View.VISIBLE
            explain_product_price.text = zeroTrim(pi.activityObj?.money)
        }
        explain_product_owner_score.text = zeroTrim(pi.evaScore)


        pi.productGraphicsTextList.forEach {
            loge(this, "类型------" + it.type)
            // Entries whose type is not 1, 2 or 3 add nothing.
            when (it.type) {
                1 -> {
                    val img = RatioImageView(context)
                    // -1 is MATCH_PARENT for both width and height.
                    val imgLp = LinearLayout.LayoutParams(-1, -1)
                    imgLp.topMargin = dip(2)
                    img.layoutParams = imgLp
                    // A null or empty URL still adds the blank image view, leaving an empty slot.
                    if (!it.text.isNullOrEmpty()) {
                        Glide.with(img.context)
                                .asBitmap()
                                .load(it.text)
                                .into(object : SimpleTarget<Bitmap>(){
                                    // The bitmap is loaded first so its pixel width and height can
                                    // be passed to img.set, then the same bitmap is loaded into
                                    // the view with a second Glide call.
                                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                        val width = resource.width
                                        val height = resource.height
                                        img.set(width, height)
                                        Glide.with(img.context)
                                                .load(resource)
                                                .into(img)
                                    }
                                })
                    }
                    explain_intro_layout.addView(img)
                }
                2 -> {
                    val tv = TextView(context)
                    tv.setTextColor(resources.getColor(R.color.c_black))
                    tv.text = it.text
                    tv.textSize = 13f
                    val tvLP = LinearLayout.LayoutParams(-1, -1)
                    tvLP.topMargin = dip(2)
                    tv.layoutParams = tvLP
                    explain_intro_layout.addView(tv)
                }
                3 -> {
                    val rl = RelativeLayout(context)
                    // Title bars have a fixed 40dp height and fill the width.
                    val rlLp = LinearLayout.LayoutParams(-1, dip(40))
                    rlLp.topMargin = dip(2)
                    rl.layoutParams = rlLp

                    val titleImg = RatioImageView(context)
                    // Image and text are both centered in the RelativeLayout, and the text is
                    // added second so it draws over the background image.
                    val titleImgLP = RelativeLayout.LayoutParams(-2, -2)
                    titleImgLP.addRule(RelativeLayout.CENTER_IN_PARENT)
                    titleImg.setBackgroundResource(R.mipmap.custom_page_title_bg)
                    titleImg.layoutParams = titleImgLP
                    rl.addView(titleImg)

                    val titleTv = TextView(context)
                    val titleTvLP = RelativeLayout.LayoutParams(-2, -2)
                    titleTvLP.addRule(RelativeLayout.CENTER_IN_PARENT)
                    titleTv.text = it.text
                    titleTv.setTextColor(resources.getColor(R.color.c_black))
                    titleTv.textSize = 13f
                    titleTv.layoutParams = titleTvLP
                    rl.addView(titleTv)

                    explain_intro_layout.addView(rl)
                }
            }
        }
    }
}
