/*
 * Shows the about screen, filling the version label with a fixed prefix plus Candy.appVersionName,
 * and adding a " dev" marker when App.get().debug is true.
 */
package com.garbelor.tourist.business.profile

import android.os.Bundle
import android.widget.TextView
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R

class AboutActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.about_activity)

    val tVersion = findViewById<TextView>(R.id.t_version)
    var versionInfo = "伴个桔子游客端 ${Candy.appVersionName}"
    // With the debug flag on, a version name of 1.2.0 ends up as the prefix, then "1.2.0 dev".
    if (App.get().debug) {
      versionInfo += " dev"
    }
    tVersion.text = versionInfo

  }
}
