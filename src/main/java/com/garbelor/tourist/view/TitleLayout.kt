/*
 * A custom RelativeLayout title bar that inflates title_layout into itself and sets up its back
 * button, title text, separator, underline, background colour and optional right-hand menu. The
 * attribute constructor reads the TitleLayout styleable by index and recycles the array at the
 * end. currentBackground is shared state: the constructors and setBackgroundColor write it, and
 * setStatusBarDarkTheme reads it to colour the status-bar placeholder and the window status bar.
 * addTextMenu and addImageMenu append items to vTitleMenu, and vMenu keeps the last one added.
 * fitSystemWindow sizes the status-bar placeholder.
 */
package com.garbelor.tourist.view

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.activity

/**
 *
 * 标题栏布局
 */
class TitleLayout : RelativeLayout {

    var vLoadingT: ImageView? = null
    var vMenu: View? = null

    /**
     * Inflates the layout and only stores the colour, which setStatusBarDarkTheme reads later.
     * Unlike the attribute constructor, it sets no views or vLoadingT.
     */
    constructor(context: Context, currentBackground: Int) : super(context, null) {
        LayoutInflater.from(context).inflate(R.layout.title_layout, this, true)
        this.currentBackground = currentBackground
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.title_layout, this, true)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleLayout)

        val vLoadingT = findViewById<ImageView>(R.id.vLoadingT)
        this.vLoadingT = vLoadingT

        val vBack = findViewById<ImageView>(R.id.vBack)
        vBack.visibility = if (typedArray.getBoolean(5, true)) View.VISIBLE else View.GONE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            vBack.setBackgroundResource(R.drawable.black_ripple)
        }
        vBack.setOnClickListener {
            vBack.activity().onBackPressed()
        }

        val vSeparate = findViewById<View>(R.id.vSeparate)
        vSeparate.visibility = if (typedArray.getBoolean(5, true)) View.VISIBLE else View.INVISIBLE

        val vTitle = findViewById<TextView>(R.id.vTitle)
        val title = typedArray.getString(6)
        // A missing or empty title attribute shows as an empty string.
        vTitle.text = if (title.isNullOrEmpty()) "" else title

        val layContainer = findViewById<LinearLayout>(R.id.layContainer)
        // With no colour attribute, this falls back to opaque white, which defaultBackground has
        // already set because property initialisers run before the constructor body.
        currentBackground = typedArray.getColor(1, defaultBackground)
        layContainer.setBackgroundColor(currentBackground)

        val vUnderline = findViewById<View>(R.id.vUnderline)
        vUnderline.visibility = if (typedArray.getBoolean(3, true)) View.VISIBLE else View.INVISIBLE

        titleAlpha(typedArray.getFloat(0, 1F))

        vSeparate.alpha = if (typedArray.getBoolean(2, true)) 1F else 0F


        initTitleMenu(typedArray.getString(7))

        // Defaults to false, which gives the dark text, the black back icon and the dark separator
        // from setStyle.
        val lightStyle = typedArray.getBoolean(4, false)
        setStyle(lightStyle)

        typedArray.recycle()
    }

    /**
     * 状态栏和标题栏颜色
     */
    private val defaultBackground = 0XFFFFFFFF.toInt()
    /**
     * Updated by both constructors and by setBackgroundColor. It stays in step with layContainer's
     * colour only through those paths.
     */
    private var currentBackground = defaultBackground

    /**
     * 设置风格 颜色 包括:
     * 标题颜色和返回键和底部分割线
     */
    private fun setStyle(lightStyle: Boolean) {
        val color = if (lightStyle) {
            0XFFFFFFFF.toInt()
        } else {
            0XFF1C1A1F.toInt()
        }
        val vBack = findViewById<ImageView>(R.id.vBack)
        vBack?.setImageResource(if (lightStyle) R.mipmap.back_white else R.mipmap.back_black)
        val vSeparate = findViewById<View>(R.id.vSeparate)
        vSeparate.setBackgroundColor(if (lightStyle) 0XFFFFFFFF.toInt() else 0XFF1C1A1F.toInt())
        findViewById<TextView>(R.id.vTitle).setTextColor(color)
    }

    override fun setBackgroundColor(color: Int) {
        super.setBackgroundColor(color)
        currentBackground = color
        // Repaints the inner container as well, so the whole bar shows the new colour.
        findViewById<LinearLayout>(R.id.layContainer).setBackgroundColor(currentBackground)
    }

    /*
         * 设置沉浸式状态栏中黑色字体的主题.
         */
    fun setStatusBarDarkTheme(isStatusBarDarkTheme: Boolean) {
        if (context is BaseActivity) {
            var isLight = false
            if ((context as BaseActivity).isTranslucentStatus) {
                // 沉浸式状态栏
                isLight = Candy.setStatusBarDarkTheme(isStatusBarDarkTheme, context as Activity?)
                // Uses the raw background if Candy reports a light status bar, and the colorBurn
                // result otherwise.
                findViewById<View>(R.id.vStatusBarPlaceholder).setBackgroundColor(if (isLight) currentBackground else Candy.colorBurn(currentBackground))
            }

            // 设置状态栏颜色
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    currentBackground != 0x00000000) {
                // Skipped for a colour of exactly 0x00000000, so a fully transparent bar leaves
                // the window's status-bar colour unchanged.
                activity().window!!.statusBarColor = if (isLight) currentBackground else Candy.colorBurn(currentBackground)
            }
        }
    }

    /**
     * 初始化标题右侧按钮
     */
    private fun initTitleMenu(icon: String?) {
        // A null or unknown key adds no menu item.
        when (icon) {
            "edit" -> addImageMenu(R.mipmap.title_edit)
            "menu" -> addImageMenu(R.mipmap.title_menu)
            "faq" -> addImageMenu(R.mipmap.title_faq)
            "refresh" -> addTextMenu("刷新")
            "qrCode" -> addImageMenu(R.mipmap.home_qr_code)
            "groupQrcode" -> addTextMenu("保存二维码")
            "share" -> addImageMenu(R.mipmap.share_black)
            "submit" -> addImageMenu(R.mipmap.submit_black)
            "filter" -> addImageMenu(R.mipmap.orange_filter)
            "today" -> addImageMenu(R.mipmap.icon_today)
            "conversationDetail" -> addImageMenu(R.mipmap.conversation_detail)
            "filterCondition" -> addImageMenu(R.mipmap.orange_filter_menu)
        }
    }

    /**
     * 添加菜单
     */
    fun addTextMenu(menu: String): TextView {
        val vTitleMenu = findViewById<LinearLayout>(R.id.vTitleMenu)
        // Each call appends a new item and does not replace the old one, while vMenu is
        // overwritten to point at the newest.
        vMenu = TextView(vTitleMenu.context)
        (vMenu as TextView).gravity = Gravity.CENTER
        vMenu!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val pad: Int = vTitleMenu.context.resources.getDimensionPixelSize(R.dimen.edge)
        vMenu?.setPadding(pad, 0, pad, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            vMenu?.setBackgroundResource(R.drawable.black_ripple)
        }

        (vMenu as TextView).text = menu
        (vMenu as TextView).textSize = vTitleMenu.resources.getDimension(R.dimen.title_menu) / Candy.displayDensity()
        (vMenu as TextView).setTextColor(0XFF1C1A1F.toInt())
        vTitleMenu.addView(vMenu)
        return vMenu as TextView
    }

    /**
     * 添加菜单
     */
    fun addImageMenu(resId: Int): ImageView {
        val vTitleMenu = findViewById<LinearLayout>(R.id.vTitleMenu)
        // Same padding, ripple and layout setup as addTextMenu, but it shows resId as an image.
        vMenu = ImageView(vTitleMenu.context)
        vMenu!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val pad: Int = vTitleMenu.context.resources.getDimensionPixelSize(R.dimen.edge)
        vMenu?.setPadding(pad, 0, pad, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            vMenu?.setBackgroundResource(R.drawable.black_ripple)
        }
        (vMenu as ImageView).setImageResource(resId)
        vTitleMenu.addView(vMenu)
        return vMenu as ImageView
    }

    /**
     * 设置标题
     */
    fun title(title: String): TitleLayout {
        val vTitle = findViewById<TextView>(R.id.vTitle)
        vTitle.text = title
        return this
    }

    /**
     * 设置透明度
     */
    fun titleAlpha(alpha: Float): TitleLayout {
        // 标题
        val vTitle = findViewById<TextView>(R.id.vTitle)
        // Returns this so that calls can be chained, for example title("x").titleAlpha(0.5F).
        vTitle.alpha = alpha
        // 分割线
        val vSeparate = findViewById<View>(R.id.vSeparate)
        vSeparate.alpha = alpha
        // 标题栏下划线
        val vUnderline = findViewById<View>(R.id.vUnderline)
        vUnderline.alpha = alpha

        val vStatusBarPlaceholder = findViewById<View>(R.id.vStatusBarPlaceholder)
        // The status-bar placeholder fades together with the title elements.
        vStatusBarPlaceholder.alpha = alpha

        return this
    }

    fun fitSystemWindow(fit: Boolean = false) {
        // Kotlin's `and` evaluates both sides. The placeholder gets the status-bar height only
        // when fit is true on KitKat or later.
        if (fit and (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            findViewById<View>(R.id.vStatusBarPlaceholder).layoutParams.height = Candy.getStatusBarHeight()
        } else {
            // The default fit=false collapses the placeholder to zero height.
            findViewById<View>(R.id.vStatusBarPlaceholder).layoutParams.height = 0
        }
    }
}
