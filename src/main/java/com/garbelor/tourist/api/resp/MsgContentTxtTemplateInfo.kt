/*
 * Notice text template that also serves as the envelope for the template list (extraReal returns
 * data.mouldList). menu scans content for the {time} and {input} placeholders. calcResult fills
 * them with user values, so pass it menu's result together with one input per entry.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class MsgContentTxtTemplateInfo : ApiEntity() {
    var id = 0L
    var content: String? = null
    var noticeType: Int? = null
    var createTime: Int? = null

    // 只有data里面才会有mouldList
    lateinit var mouldList: List<MsgContentTxtTemplateInfo>

    lateinit var data: MsgContentTxtTemplateInfo

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.mouldList
    }

    // Collects the TIME / INPUT placeholders of the content in the order they appear
    fun menu(): List<String> {
        val menu = arrayListOf<String>()
        if (!content.isNullOrEmpty()) {
            var calc = content!!
            while (calc.isNotEmpty()) {
                if (calc.startsWith(TIME)) {
                    menu.add(TIME)
                    calc = calc.substring(TIME.length)
                    continue
                } else if (calc.startsWith(INPUT)) {
                    menu.add(INPUT)
                    calc = calc.substring(INPUT.length)
                    continue
                }
                // No placeholder starts here, so drop one character and keep scanning; for example
                // "a{time}b{input}" yields [TIME, INPUT].
                calc = calc.substring(1)
            }
        }
        return menu
    }

    // Replaces each placeholder, in order, with the input at the same index
    fun calcResult(inputList: List<String>, menuList: List<String>): String {
        // Throws if content is null; inputList must be at least as long as menuList or the
        // indexing fails.
        var calc = content!!
        menuList.indices.forEach {
            if (menuList[it] == TIME) {
                // replaceFirst hits the leftmost remaining placeholder, so inputs land in order of
                // appearance.
                calc = calc.replaceFirst(TIME, inputList[it])
            } else if (menuList[it] == INPUT) {
                calc = calc.replaceFirst(INPUT, inputList[it])
            }
        }
        return calc
    }

    companion object {
        val TIME = "{time}"
        val INPUT = "{input}"
    }
}
