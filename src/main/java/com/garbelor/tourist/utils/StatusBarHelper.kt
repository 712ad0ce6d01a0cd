/*
 * Switches the status bar icons of one Window between dark and light, choosing a route per device:
 * MIUI window extra flags, a Meizu-specific LayoutParams field, or the standard light-status-bar
 * flag from Android M on. The constructor detects MIUI once. resetStatusBarDarkTheme then probes
 * the route through getStatusBarLightMode and applies the requested mode. showStatusBar and
 * hideStatusBar only toggle window fullscreen.
 */
package com.garbelor.tourist.utils

import android.annotation.SuppressLint
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

class StatusBarHelper(val window: Window) {

    private var isMiUI = false

    init {
        try {
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropertiesClass.getDeclaredMethod("get", String::class.java)
            val miUIVersionName = getMethod.invoke(systemPropertiesClass, "ro.miui.ui.version.name") as String
            // The version name is compared as text, so V8 passes and V5 fails. Any reflection or
            // cast error leaves isMiUI false.
            isMiUI = miUIVersionName >= "V6" && Build.VERSION.SDK_INT < Build.VERSION_CODES.N
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("PrivateApi")
    private fun setMIUIStatusBarDarkMode(darkMode: Boolean) {
        if (isMiUI) {
            val clazz: Class<Window> = window.javaClass
            try {
                val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
                val darkModeFlag = field.getInt(layoutParams)

                val extraFlagField = clazz.getMethod(
                        "setExtraFlags", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                // Passing the flag as the mask means only that one bit changes: it is set when
                // dark and cleared otherwise.
                extraFlagField.invoke(window, if (darkMode) darkModeFlag else 0, darkModeFlag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setMeiZuDarkMode(window: Window?, dark: Boolean): Boolean {
        // Returning false from N on lets the probe fall through to the standard M route.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return false

        var result = false
        if (window != null) {
            try {
                val lp = window.attributes
                val darkFlag = WindowManager.LayoutParams::class.java
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags = WindowManager.LayoutParams::class.java
                        .getDeclaredField("meizuFlags")
                darkFlag.isAccessible = true
                meizuFlags.isAccessible = true
                val bit = darkFlag.getInt(null)
                var value = meizuFlags.getInt(lp)
                if (dark) {
                    // For value 0b0101 and bit 0b1000, dark gives 0b1101 and light gives 0b0101
                    // again, leaving the other Meizu flags alone.
                    value = value or bit
                } else {
                    value = value and bit.inv()
                }
                meizuFlags.setInt(lp, value)
                // Assigning attributes back makes the window pick up the changed flag.
                window.attributes = lp
                result = true
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return result
    }

    @SuppressLint("InlinedApi")
    private fun getStatusBarLightMode(): Int {
        var type = 0

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            when {
                isMiUI -> type = 1
                setMeiZuDarkMode(window, true) -> type = 2
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                    type = 3
                }
            }
        }
        return type
    }

    @SuppressLint("InlinedApi")
    fun resetStatusBarDarkTheme(darkMode: Boolean) {
        when (getStatusBarLightMode()) {
            1 -> setMIUIStatusBarDarkMode(darkMode)
            2 -> setMeiZuDarkMode(window, darkMode)
            3 -> {
                if (darkMode) {
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                } else {
                    // Zero drops every system UI flag, including the LAYOUT_FULLSCREEN set above.
                    window.decorView.systemUiVisibility = 0
                }
            }
        }
    }

    fun showStatusBar() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun hideStatusBar() {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
