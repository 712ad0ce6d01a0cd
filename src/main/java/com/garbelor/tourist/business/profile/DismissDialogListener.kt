/*
 * Shared stateless click listener that dismisses whichever dialog fired it, whatever button was
 * pressed.
 */
package com.garbelor.tourist.business.profile

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
