/*
 * Lets the user edit a list of tags that arrives as a separator-joined "selected" extra, and
 * returns the edited list in the same form. Two lists feed two flow layouts: addedTags holds the
 * chosen tags and optionsTags holds preset choices not yet chosen. Clicking a tag moves it to the
 * other list and rebuilds both layouts. The dialog adds free text, and the title menu button
 * returns the joined result.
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
import kotlinx.android.synthetic.main.account_language_edit_activity.*

class AccountLanguageEditActivity : BaseActivity() {

	// At Integer.MAX_VALUE, the size checks against this limit are never reached in practice.
	val MAX_TAG_COUNT = Integer.MAX_VALUE

	// Preset choices are joined with the same separator as the input and result, so onCreate can
	// split them the same way.
	private val languages = "普通话" + Candy.DOT_SEPARATOR +
			"英语" + Candy.DOT_SEPARATOR + "日语" + Candy.DOT_SEPARATOR +
			"德语" + Candy.DOT_SEPARATOR +
			"法语" + Candy.DOT_SEPARATOR + "西班牙语" + Candy.DOT_SEPARATOR +
			"意大利语" + Candy.DOT_SEPARATOR + "蒙古语" + Candy.DOT_SEPARATOR + "韩语" +
			Candy.DOT_SEPARATOR + "阿拉伯语"

	val addedTags = ArrayList<String>()

	val optionsTags = ArrayList<String>()

	private lateinit var defaultSelected: String

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.account_language_edit_activity)

		layTitle?.vMenu?.setOnClickListener {
			// The result key matches the incoming extra key, so a caller can pass the returned
			// value straight back in.
			setResultAndFinish(this, arrayOf("selected"), arrayOf(addedTags.joinToString(Candy.DOT_SEPARATOR)))
		}

		vAddTag.setOnClickListener {
			if (addedTags.size >= MAX_TAG_COUNT) {
				toast("最多选择 $MAX_TAG_COUNT 门语种")
				return@setOnClickListener
			}

			AddPropertyInfoDialog.Builder(vAddTag.context)
					.setTip("添加我的语种", "请输入语种", 10)
					.setCallback(object : AddPropertyInfoDialog.Callback {
						override fun onInfoConfirm(dialog: AddPropertyInfoDialog, input: String) {
							dialog.dismiss()
							// Typed input is appended without a duplicate check and is not removed
							// from optionsTags.
							addedTags.add(input)

							resetTagAddedContent()
						}
					})
					.create()
					.show()
		}

		defaultSelected = intent.getStringExtra("selected")
		if (defaultSelected.isNotEmpty()) {
			// dropLastWhile drops trailing empty pieces, so "A<sep>B<sep>" yields [A, B].
			addedTags.addAll(defaultSelected.split(Regex(Candy.DOT_SEPARATOR)).dropLastWhile { it.isEmpty() })
		}
		optionsTags.addAll(languages.split(Regex(Candy.DOT_SEPARATOR)).dropLastWhile { it.isEmpty() })
		// Hide options already contained in the preselected value
		val i = optionsTags.iterator()
		if (defaultSelected.isNotEmpty()) {
			while (i.hasNext()) {
				// This is a substring test on the raw string, so an option "X" is also hidden when
				// the selection holds "XY".
				if (defaultSelected.contains(i.next())) i.remove()
			}
		}

		resetTagAddedContent()
		resetTagOptionsContent()
	}

	fun resetTagAddedContent() {
		layTagAdded.visibility = if (addedTags.isEmpty()) View.GONE else View.VISIBLE
		// A new adapter on every call makes the layout redraw from the current list contents.
		layTagAdded.adapter = object : TagAdapter<String>(addedTags) {
			override fun getView(parent: FlowLayout, position: Int, s: String): View? {
				val view = LayoutInflater.from(parent.context)
						.inflate(R.layout.person_tag_edit_item, parent, false)
				val vValue = view.findViewById(R.id.vValue) as TextView
				val vMenu = view.findViewById(R.id.vMenu) as ImageView
				vValue.text = s
				vMenu.setImageResource(R.mipmap.account_tag_delete)

				val listener = View.OnClickListener {
					// After removal, the tag is appended to the options, so typed-in tags also
					// become options.
					addedTags.remove(s)
					resetTagAddedContent()
					optionsTags.add(s)
					resetTagOptionsContent()
				}
				vMenu.setOnClickListener(listener)
				vValue.setOnClickListener(listener)

				return view
			}
		}
	}

	fun resetTagOptionsContent() {
		layTagOptions.visibility = if (optionsTags.isEmpty()) View.GONE else View.VISIBLE
		layTagOptions.adapter = object : TagAdapter<String>(optionsTags) {
			override fun getView(parent: FlowLayout, position: Int, s: String): View? {
				val view = LayoutInflater.from(parent.context)
						.inflate(R.layout.person_tag_edit_item, parent, false)
				val vValue = view.findViewById(R.id.vValue) as TextView
				val vMenu = view.findViewById(R.id.vMenu) as ImageView
				vValue.text = s
				vMenu.setImageResource(R.mipmap.account_tag_add)

				val listener = View.OnClickListener {
					// If the limit is hit, the tag stays in optionsTags and neither layout is
					// rebuilt.
					if (addedTags.size >= MAX_TAG_COUNT) {
						view.toast("最多选择 $MAX_TAG_COUNT 门语种")
						return@OnClickListener
					}

					addedTags.add(s)
					resetTagAddedContent()
					optionsTags.remove(s)
					resetTagOptionsContent()
				}
				vMenu.setOnClickListener(listener)
				vValue.setOnClickListener(listener)

				return view
			}
		}
	}
}
