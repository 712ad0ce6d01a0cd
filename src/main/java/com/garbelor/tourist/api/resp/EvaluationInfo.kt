/*
 * Models an evaluation response in which the same class serves as both the wrapper and the item:
 * `data` holds the payload that `extraReal` returns, and the list fields nest further instances.
 * Custom feedback moves in two directions. `initCustomEntity` fills `customEvaluationListEntity`,
 * either by parsing the `customEvaluation` JSON string or, when that string is empty, by building
 * entries from a template list. `insertCustomJsonString` writes the list back into
 * `customEvaluation`, so edits to the list reach the string only after that call.
 */
package com.garbelor.tourist.api.resp

import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.BaseEntity
import com.garbelor.tourist.api.ApiEntity
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.toJson
import com.garbelor.tourist.utils.gson.Ignore

class EvaluationInfo : ApiEntity() {

    lateinit var evaluation: List<EvaluationInfo>
    lateinit var evaluationList: List<EvaluationInfo>
    lateinit var evaInfo: EvaluationInfo

    /**
     * Being lateinit, reading `data` through `extraReal` throws if the response never set it.
     */
    lateinit var data: EvaluationInfo

    var visitorObj: TouristInfo? = null
    var visitorIcon: String? = null
    var visitorNickName: String? = null
    var visitorId: Long = 0
    var id: Long = 0
    var ability1 = 0
    var ability2 = 0
    var ability3 = 0

    var icon: String? = null
    var userObj: TouristInfo? = null
    var realName: String? = null
    var nickName: String? = null

    var evaContent: String? = null
    var evaTime: Long = 0
    var evaLabel: List<EvaLabel>? = null
    var guideIcon: String? = null
    var liveUserType = 0

    var count: Long = 0
    var server2 = 0
    var server1 = 0

    var guideId: Long? = null
    var serverScore: Float? = null
    var abilityScore: Float? = null
    var evaScore = 0

    var groupObj: LiveGroupInfo? = null
    var taObj: TaInfo? = null

    var taIcon: String? = null
    var taNickName: String? = null
    var groupId: String? = null
    var groupName: String? = null
    var groupIcon: String? = null
    var guideNickName: String? = null
    var guideRealName: String? = null
    var scoreNum: Float? = null
    var customEvaluation: String? = null
    var defaultEvaluation: String? = null
    var sightId: Int? = null
    var sightObj: LiveScenicSpotInfo? = null
    // 自定义反馈
    @Ignore var customEvaluationListEntity: MutableList<ReqEvaluationCustomInfo>? = null
    var isMould: Int? = null
    var isAdmin: Int? = null
    var createTime: Long = 0

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

    /**
     * Prefers a non-empty `realName`, then `nickName`, then an empty string; for example,
     * `realName` "" with `nickName` null yields "".
     */
    fun guideDisplayName() = if (realName != null && realName.isNullOrEmpty().not()) {
        realName!!
    } else {
        nickName ?: ""
    }

    fun initCustomEntity(evaluationCustomItemInfoList: List<EvaluationCustomItemInfo>) {
        // A non-empty stored string wins over the template list; if both are empty,
        // `customEvaluationListEntity` keeps its current value.
        if (customEvaluation != null && customEvaluation.isNullOrEmpty().not()) {
            try {
                // The `TypeToken` subclass keeps the generic element type that a plain class
                // literal loses to erasure.
                val type = object : TypeToken<List<ReqEvaluationCustomInfo>>() {}.type
                customEvaluationListEntity = fromJson<MutableList<ReqEvaluationCustomInfo>>(customEvaluation!!, type)
            } catch (ex: Exception) {
                // A malformed string is only logged, leaving the list as it was.
                ex.printStackTrace()
            }
        } else if (evaluationCustomItemInfoList.isNotEmpty()) {
            // Each template item becomes one entry with `content` reset to 0; for example, two
            // template items give two zeroed entries carrying their `label` and `type`.
            customEvaluationListEntity = arrayListOf()
            evaluationCustomItemInfoList.forEach {
                val entity = ReqEvaluationCustomInfo()
                entity.content = 0
                entity.label = it.label
                entity.type = it.type
                customEvaluationListEntity!!.add(entity)
            }
        }
    }

    /**
     * A null list leaves `customEvaluation` unchanged rather than clearing it.
     */
    fun insertCustomJsonString() {
        if (customEvaluationListEntity != null) {
            customEvaluation = toJson(customEvaluationListEntity)
        }
    }

    /**
     * One label entry inside `evaLabel`.
     */
    class EvaLabel : BaseEntity() {
        var label: String? = null
    }

}
