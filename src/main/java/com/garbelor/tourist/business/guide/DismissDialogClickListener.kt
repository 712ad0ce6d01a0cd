/*
 * Stateless dialog button handler: any button press just dismisses the dialog.
 */
package com.garbelor.tourist.business.guide

import android.content.DialogInterface

object DismissDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
