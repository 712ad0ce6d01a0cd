/*
 * A single shared dialog button handler that closes the dialog, whichever button was pressed.
 */
package com.garbelor.tourist.business

import android.content.DialogInterface

object DismissClickListener: DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
