/*
 * Once a phone number is known, fades in the fragment's vTel icon and makes tapping it open the
 * dialer with that number. If the view has no vTel, nothing happens.
 */
package com.garbelor.tourist.business

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView

import com.garbelor.tourist.R
import com.garbelor.tourist.anim

internal class TelCallRunnable(private val observer: TelObserver, private val tel: String): Runnable {

    override fun run() {
        val icon = observer.fragment.view.findViewById<ImageView>(R.id.vTel)
        icon?.apply {
            anim(R.anim.fade_in, 0)
            this.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // ACTION_DIAL only fills in the number; the user still places the call.
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$tel"))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    observer.fragment.startActivity(intent)
                }
            })
        }
    }

}
