/*
 * Lets the user build a list of profile tags from fixed options or typed-in text, and hands that
 * list back as one joined string. Tags passed in the "selected" extra fill addedTags and are
 * struck from the fixed options in optionsTags. Tapping a tag moves it between the two lists.
 * resetTagAddedContent and resetTagOptionsContent then rebuild both FlowLayout adapters from those
 * lists, which are the only state they share. Each add is refused once MAX_TAG_COUNT tags are
 * chosen.
 */
package com.garbelor.tourist.business.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.setResultAndFinish
import com.garbelor.tourist.toast
import com.garbelor.tourist.view.AddPropertyInfoDialog
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import kotlinx.android.synthetic.main.account_tag_edit_activity.*
import java.util.Arrays

class AccountTagEditActivity : BaseActivity() {

    private lateinit var defaultSelected: String
    /**
     * The fixed options are joined with Candy.DOT_SEPARATOR here and split on the same separator
     * in onCreate, so the two must stay in step.
     */
    private val static_ = arrayOf("颜值高", "细致周到", "热情", "积极主动", "应变能力强",
            "灵活机动", "擅长讲笑话", "组织能力强", "擅长做游戏", "讲解好", "经验丰富",
            "知识丰富", "金嗓子", "跳舞好", "摄影好手", "有责任心", "美食", "游玩",
            "景点", "园林", "潜水", "游泳", "极限运动", "签证", "专家", "购物狂").joinToString(Candy.DOT_SEPARATOR)
    internal val optionsTags = mutableListOf<String>()
    internal val addedTags = mutableListOf<String>()
    /**
     * Checked before every add, both here and from the options list, but not against tags passed
     * in through the intent extra.
     */
    internal val MAX_TAG_COUNT = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_tag_edit_activity)
        // Returns the current added tags under the same "selected" key that onCreate reads, joined
        // in their current order.
        layTitle?.vMenu?.setOnClickListener {
            setResultAndFinish(
                this, arrayOf("selected"),
                arrayOf(addedTags.joinToString(Candy.DOT_SEPARATOR))
            )
        }
        // The limit is checked before the dialog opens, so a confirmed input is added without a
        // second check.
        vAddTag.setOnClickListener {
            if (addedTags.size >= MAX_TAG_COUNT) {
                toast("最多选择 $MAX_TAG_COUNT 个标签")
                return@setOnClickListener
            }
            AddPropertyInfoDialog.Builder(vAddTag.context)
                .setTip("添加我的标签", "请输入标签", 10)
                .setCallback(object : AddPropertyInfoDialog.Callback {
                    override fun onInfoConfirm(dialog: AddPropertyInfoDialog, input: String) {
                        dialog.dismiss()
                        // The typed text is appended as entered, with no check for duplicates or
                        // for a match in optionsTags.
                        addedTags.add(input)
                        resetTagAddedContent()
                    }
                })
                .create()
                .show()
        }

        defaultSelected = intent.getStringExtra("selected")
        if (defaultSelected.isNotEmpty()) {
            // The separator is compiled as a regex, and dropLastWhile strips trailing empty pieces
            // left by a trailing separator.
            addedTags.addAll(Arrays.asList(*defaultSelected.split(Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
        }
        optionsTags.addAll(Arrays.asList(*static_.split(Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
        val iterator = optionsTags.iterator()
        if (defaultSelected.isNotEmpty()) {
            while (iterator.hasNext()) {
                // This is a substring test on the joined string, not an exact tag match, so an
                // option contained inside any selected tag is also removed.
                if (defaultSelected.contains(iterator.next())) {
                    iterator.remove()
                }
            }
        }

        resetTagAddedContent()
        resetTagOptionsContent()
    }

    /**
     * Builds a new adapter on each call instead of updating the old one, so every change to
     * addedTags must be followed by this call. The layout is hidden when the list is empty.
     */
    internal fun resetTagAddedContent() {
        layTagAdded.visibility = if (addedTags.isEmpty()) View.GONE else View.VISIBLE
        layTagAdded.adapter = object : TagAdapter<String>(addedTags) {
            override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.person_tag_edit_item, parent, false)
                val vValue = itemView.findViewById<TextView>(R.id.vValue)
                val vMenu = itemView.findViewById<ImageView>(R.id.vMenu)
                vValue.text = s
                vMenu.setImageResource(R.mipmap.account_tag_delete)
                val listener = View.OnClickListener {
                    // remove(s) drops the first equal entry. The tag then moves to the options
                    // whether it came from the fixed list or from typed input.
                    addedTags.remove(s)
                    resetTagAddedContent()
                    optionsTags.add(s)
                    resetTagOptionsContent()
                }
                vMenu.setOnClickListener(listener)
                vValue.setOnClickListener(listener)
                return itemView
            }
        }
    }

    internal fun resetTagOptionsContent() {
        layTagOptions.visibility = if (optionsTags.isEmpty()) View.GONE else View.VISIBLE
        layTagOptions.adapter = object : TagAdapter<String>(optionsTags) {
            override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.person_tag_edit_item, parent, false)
                val vValue = itemView.findViewById<TextView>(R.id.vValue)
                val vMenu = itemView.findViewById<ImageView>(R.id.vMenu)
                vValue.text = s
                vMenu.setImageResource(R.mipmap.account_tag_add)
                val listener = View.OnClickListener {
                    // Nothing is moved when the limit is reached, so both lists stay unchanged.
                    if (addedTags.size >= MAX_TAG_COUNT) {
                        itemView.toast("最多选择 $MAX_TAG_COUNT 个标签")
                        return@OnClickListener
                    }
                    addedTags.add(s)
                    resetTagAddedContent()
                    optionsTags.remove(s)
                    resetTagOptionsContent()
                }
                vMenu.setOnClickListener(listener)
                vValue.setOnClickListener(listener)
                return itemView
            }
        }
    }
}
