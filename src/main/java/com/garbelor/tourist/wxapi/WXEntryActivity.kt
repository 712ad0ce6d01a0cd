/*
 * Receives WeChat SDK callbacks in an invisible activity. Each intent, whether at creation or a
 * later delivery, goes to the SDK's handleIntent, which calls onReq or onResp. Both of those
 * finish the activity, so it never stays open.
 */
package com.garbelor.tourist.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.garbelor.tourist.Bus
import com.garbelor.tourist.logd
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.toast
import com.garbelor.tourist.utils.WxHelper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信回调（包名/wxapi/WXEntryActivity 是微信 SDK 约定的位置）。
 * A granted login posts Bus.WX_LOGIN_CALLBACK with the SendAuth.Resp; LoginActivity takes it from there.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest delivery.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        // handleIntent returns false when the intent is not from WeChat; nothing will call back.
        val handled = WxHelper.iwxapi()?.handleIntent(intent, this) ?: false
        if (!handled) finish()
    }

    override fun onReq(req: BaseReq) {
        // Requests coming from WeChat are not handled; the activity simply closes.
        finish()
    }

    override fun onResp(resp: BaseResp) {
        logd("WXEntryActivity onResp type[${resp.type}] errCode[${resp.errCode}]")
        // Only login answers are acted on; any other response type just finishes.
        if (resp is SendAuth.Resp) {
            when (resp.errCode) {
                // Only a success posts the response; cancel and other errors end with a toast.
                BaseResp.ErrCode.ERR_OK -> postEvent(Bus.WX_LOGIN_CALLBACK, resp)
                BaseResp.ErrCode.ERR_USER_CANCEL -> toast("已取消微信登录")
                else -> toast("微信登录失败")
            }
        }
        finish()
    }
}
