/*
 * Opens the share dialog for the activity, with a callback that reaches the activity again through
 * this listener.
 */
package com.garbelor.tourist.business.explain

import android.view.View
import com.garbelor.tourist.view.ShareDialog

internal class ShareClickListener(internal val activity: ProductDetailActivity): View.OnClickListener {

  override fun onClick(v: View?) {
    ShareDialog.Builder(activity).setCallback(ShareDialogCallback(this)).create().show()
  }
}
