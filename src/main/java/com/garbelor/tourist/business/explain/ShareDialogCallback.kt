/*
 * Handles the platform picked in the share dialog. It closes the dialog, reports the share through
 * activity.share, which raises the shown share count on success, and builds a title and a link
 * containing the product id. These go, with the video thumbnail, to the ShareHelper method for
 * "wechat", "qq" or "wechat_circle"; QQ also gets the activity's qqShareListener. Any other
 * platform string only dismisses and reports.
 */
package com.garbelor.tourist.business.explain

import android.app.Dialog
import com.garbelor.tourist.utils.ShareHelper
import com.garbelor.tourist.view.ShareDialog

internal class ShareDialogCallback(private val owner: ShareClickListener): ShareDialog.Callback {
  override fun onClick(dialog: Dialog, platform: String) {
    dialog.dismiss()
    owner.activity.share()
    val shareTitle = "我正在预约 ${owner.activity.productInfo.guideObj.realName} 在 ${owner.activity.productInfo.sightObj.sightName} 的讲解产品，一起来看看吧！"
    val shareUrl = "https://links.example/share-explain/index.html?#!/product-detail/${owner.activity.productInfo.id}"
    when (platform) {
      "wechat" -> {
        ShareHelper.wechat(owner.activity, shareUrl, "一起来约${owner.activity.productInfo.sightObj.sightName}讲解", shareTitle, owner.activity.productInfo.videoThumb!!)
      }
      "qq" -> {
        ShareHelper.qq(owner.activity, shareUrl, "一起来约${owner.activity.productInfo.sightObj.sightName}讲解", shareTitle, owner.activity.productInfo.videoThumb!!, owner.activity.qqShareListener)
      }
      "wechat_circle" -> {
        ShareHelper.wechatCircle(owner.activity, shareUrl, "一起来约${owner.activity.productInfo.sightObj.sightName}讲解", shareTitle, owner.activity.productInfo.videoThumb!!)
      }
    }
  }
}
