/*
 * A private dialog click listener that dismisses the dialog whichever button was clicked.
 */
package com.garbelor.tourist

import android.content.DialogInterface

private object CandyKtHandlePermissionRequestResult2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) { dialog.dismiss() }
}
