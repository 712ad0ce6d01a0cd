/*
 * Builds a bottom-anchored menu dialog through a Builder that collects its settings in a Params
 * object. create picks a theme, then sets the window to full width with a rising animation at the
 * bottom. It inflates the menu layout and wires two entries plus a close button. Each entry
 * dismisses the dialog, then opens its activity, passing the group info serialized as JSON under
 * the key groupInfo.
 */
package com.garbelor.tourist.business.group

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.GroupInfo
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson

/**
 * The constructor is private, so instances come only from Builder.create.
 */
class GroupDetailMenuDialog private constructor(context: Context?, themeId: Int) : Dialog(context, themeId) {
  
  internal class Params {
    lateinit var mContext: Context
    /**
     * No Builder setter changes this, so create always uses the shadowed theme.
     */
    internal var hasShadow = true
    internal var canCancel = true
  
    /**
     * This is read only when an entry is clicked, so setGroupInfo must be called before the user
     * taps one.
     */
    lateinit var groupInfo: GroupInfo
  }
  
  class Builder(context: Context) {
    internal val p = Params()
    
    init {
      p.mContext = context
    }
  
    fun setCancelable(cc: Boolean): Builder {
      p.canCancel = cc
      return this
    }
  
    fun setGroupInfo(groupInfo: GroupInfo): Builder {
      p.groupInfo = groupInfo
      return this
    }
    
    @SuppressLint("InflateParams")
    fun create(): GroupDetailMenuDialog {
      val dialog = GroupDetailMenuDialog(p.mContext, if (p.hasShadow) R.style.Theme_Light_NoTitle_Dialog else R.style.Theme_Light_NoTitle_NoShadow_Dialog)
    
      // If the dialog has no window, all window setup is skipped.
      dialog.window?.also { window ->
        // 设置窗口弹出动画
        window.setWindowAnimations(R.style.Animation_Bottom_Rising)
        // 去除窗口内边距
        window.decorView.setPadding(0, 0, 0, 0)
        // 设置窗口尺寸及位置
        val lp = window.attributes
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Assigning the attributes back applies the width and height changes.
        window.attributes = lp
        window.setGravity(Gravity.BOTTOM)
      }
    
      val mLayoutView = LayoutInflater.from(p.mContext).inflate(R.layout.group_detail_menu_dialog, null)
    
      val vClose = mLayoutView.findViewById<View>(R.id.vClose)
    
      val layEvaluate = mLayoutView.findViewById<View>(R.id.layEvaluate)
      layEvaluate.setOnClickListener {
        // The dialog is dismissed before the new activity starts, so it does not remain over the
        // screen on return.
        dialog.dismiss()
        layEvaluate.startActivity(GroupEvaluationsActivity::class.java, mapOf("groupInfo" to layEvaluate.toJson(p.groupInfo)))
      }
    
      val layComplaints = mLayoutView.findViewById<View>(R.id.layComplaints)
      layComplaints.setOnClickListener {
        dialog.dismiss()
        layComplaints.startActivity(ComplaintsActivity::class.java, mapOf("groupInfo" to layComplaints.toJson(p.groupInfo)))
      }
    
      vClose.setOnClickListener {
        dialog.dismiss()
      }
    
      dialog.setContentView(mLayoutView)
      // A single flag controls both outside-touch and back-key cancelling.
      dialog.setCanceledOnTouchOutside(p.canCancel)
      dialog.setCancelable(p.canCancel)
    
      return dialog
    }
  }
  
}
