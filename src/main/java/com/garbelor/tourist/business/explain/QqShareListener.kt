/*
 * Receives the result of a QQ share started through ShareHelper.qq and only logs completion, error
 * or cancellation.
 */
package com.garbelor.tourist.business.explain

import com.garbelor.tourist.logd
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

class QqShareListener: IUiListener {
  override fun onComplete(p0: Any?) {
    logd(this, "qqShareListener onComplete")
  }

  override fun onError(p0: UiError?) {
    logd(this, "qqShareListener onError $p0")
  }

  override fun onCancel() {
    logd(this, "qqShareListener onCancel")
  }
}
