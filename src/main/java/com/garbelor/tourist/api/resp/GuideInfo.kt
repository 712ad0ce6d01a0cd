/*
 * Holds a user or guide profile returned by the API as mostly nullable fields that Gson fills, and
 * turns those raw fields into display values such as names, level icons, experience thresholds,
 * rating percents, decade labels, work-time labels and profile completeness. The same class also
 * carries wrapped replies through the nested data, userObj, guideObj, guideList and visitorList
 * fields. extraReal hands back data, so data must be assigned before that call. The companion
 * object holds the status codes the checks compare against, plus the icon and experience tables
 * that lvRes and lvExp index into.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.R
import com.garbelor.tourist.api.ApiEntity
import com.garbelor.tourist.calendar
import com.google.gson.annotations.SerializedName
import java.util.Calendar

class GuideInfo : ApiEntity() {
    var platformId: String?=null
    var userId: Long=0
    var userType: Int?=null
    var nickName: String?=null
    var icon: String?=null
    var lv: Int?=null
    var integral: String?=null
    var evaluation: String?=null
    var realName: String?=null
    var location: String?=null
    var gender: Int?=null
    var birthday: Long?=null
    var legallyNumber: String?=null
    var legallyLanguages: String?=null
    /**
     * Starts at 0, which none of the ANGEL_STATUS codes 1 to 5 use, so an entity whose reply never
     * set this field matches no named state.
     */
    var angelStatus: Int?=Companion.ANGEL_STATUS_DEFAULT
    /**
     * Like the other lateinit fields, reading this before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var guidePersonalise: List<GuidePersonalise>
    var comissionerStatus: Int?=Companion.EXPLAIN_STATUS_DEFAULT
    var legallyPhotos: String?=null
    var legallyTime: Long?=null
    var lifeMotto: String?=null
    var status: Int?=null
    var tourTime: Int?=null
    var balance: String?=null
    var myInvitationCode: String?=null
    var fillInvitationCode: String?=null
    var tourStartTime: Long?=null
    var identityNum: String?=null
    var other: String?=null
    var lifeIcon: String?=null
    var experience: String?=null
    var ryToken: String?=null
    var isDishonesty: Int?=null
    var areaCode: String?=null
    var carStatus: Int?=null
    var bonus: String?=null
    var isCashBonus: Int?=null
    var isAllCash: Int?=null
    var guideLv: Int?=null
    /**
     * The JSON key isFocus is stored as a string here, and the isFocus property below is derived
     * from it through isFocused rather than deserialized.
     */
    @SerializedName("isFocus")
    var focus: String?=null // "1" 已关注
    val isFocus: Boolean get() = isFocused()
    var carInfo: CertificateInfo?=null
    var familiar: List<LocationInfo?>?=null
    var abilityScore: String?=null
    var serverScore: String?=null
    var giftCount: String?=null
    var evaScore: String?=null
    var minServiceCharge: Int?=null
    var openId: String?=null
    var fansNum: String?=null
    var roomNo: String?=null

    lateinit var data: GuideInfo
    lateinit var userObj: GuideInfo
    lateinit var guideObj: GuideInfo
    lateinit var guideList: List<GuideInfo>
    lateinit var visitorList: List<GuideInfo>
    var count: Long=0
    var userSetup: List<UserConfigEntity?>?=null

    var select: Boolean=false
    var guideKeyword: String?=null

    override fun toString(): String {
        return displayName()
    }

    @JvmOverloads
    fun displayName(lengthLimit: Int=-1): String {
        var realName = if (this.realName!=null&& this.realName!!.isNotEmpty()) this.realName else nickName
        if (lengthLimit>0&&realName!=null&&realName.length>lengthLimit) {
            realName = realName.substring(0, lengthLimit)+".."
        }
        return if (realName!=null) realName else ""
    }

    fun isAuditedState(): Boolean {
        // True only for status 4, and a null status gives false.
        return this.status!=null&&Companion.STATUS_AUDITED==this.status
    }

    fun isUnAuditState(): Boolean {
        // True only for status 1, and a null status gives false.
        return this.status!=null&&Companion.STATUS_NORMAL==this.status
    }

    fun legallyLanguagesListInfo(): List<String> {
        val inputLanguageList=mutableListOf<String>()
        val legallyLanguages: String?=this.legallyLanguages
        if (legallyLanguages==null||legallyLanguages.isEmpty()) {
            return inputLanguageList
        }
        // The ideographic comma is tried before the ASCII comma, so a string mixing both splits
        // only on the ideographic one. Trailing empty pieces are dropped but inner ones stay, so
        // "A,B," gives [A, B] and "A,,B" gives [A, "", B].
        if (legallyLanguages.contains("、")) {
            inputLanguageList.addAll(legallyLanguages.split("、".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray())
        }
        else if (legallyLanguages.contains(",")) {
            inputLanguageList.addAll(legallyLanguages.split(",".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray())
        }
        else {
            inputLanguageList.add(legallyLanguages)
        }
        return inputLanguageList
    }

    // 评分
    fun evaScore(): Float {
        // Returns 0 for a null, empty or unparsable evaScore, and the parse failure is only
        // printed.
        var evaScore: Float=0.toFloat()
        val evaluation: String?=this.evaScore
        if (evaluation==null||evaluation.isEmpty()) {
            return evaScore
        }
        try {
            evaScore=evaluation.toFloat()
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        return evaScore
    }

    // 级别图标
    fun lvRes(): Int {
        // Falls back to level 1 when lv is null, because the NullPointerException from !! is
        // caught here.
        var lv=1
        try {
            lv=this.lv!!
        }
        catch (ignored: Exception) {
            ignored.printStackTrace()
        }


        // The cap depends on guideLv: 2 caps at 13, above 2 caps at 18, and null or 1 or less caps
        // at 5. For example, lv 20 with guideLv null becomes 5, which is index 4. Both icon tables
        // have 18 entries, so the largest cap stays in range.
        if (this.guideLv!=null&&this.guideLv!!>1) {
            if (this.guideLv!! ==2) {
                if (lv>13) lv=13
            }
            else if (lv>18) lv=18
        }
        else if (lv>5) lv=5
        var lvIdx=lv-1
        // Levels of 0 or below would give a negative index, so they use the first icon.
        if (lvIdx<0) lvIdx=0
        return (if (isAuditedState()) LV_ACTIVATED[lvIdx] else LV_GRAY[lvIdx])
    }

    // 级别阶段
    fun lvExp(): Int {
        // A null level or one below 1 gives the first threshold of 49. Levels past the 17 table
        // entries clamp to the last value, and lv 3 gives 199.
        return if (this.lv==null||this.lv!!<1) {
            LV_EXP[0]
        }
        else {
            val lvIdx=this.lv!!-1
            if (lvIdx>LV_EXP.size-1) LV_EXP[LV_EXP.size-1] else LV_EXP[lvIdx]
        }
    }

    // 好评率
    fun rate(): String {
        // A dishonesty flag of 1 overrides any score.
        if (this.isDishonesty!=null&&this.isDishonesty==1) {
            return "失信"
        }
        val evaluation: String?=this.evaluation
        if (evaluation==null||evaluation.isEmpty()) return "暂无"
        try {
            // The score is capped at 5, multiplied by 20 and truncated. For example, 4.37 becomes
            // 87.4 and then "87%". A score of 0 or below, or one that fails to parse, falls
            // through to the fallback label.
            var eval=evaluation.toFloat()
            if (eval>5) eval=5.toFloat()
            if (eval>0) {
                val rate=(eval*20).toInt()
                return rate.toString()+"%"
            }

        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        return "暂无"
    }

    // 生日信息
    fun birthdayInfo(): String {
        // Missing or 0 birthdays give "". Otherwise the year from the calendar helper is bucketed
        // by decade, so 1985 gives "80后", and years of 2030 or later also give "".
        if (this.birthday!=null&&this.birthday!=0L) {
            val sYear=calendar(this.birthday!!).get(Calendar.YEAR)
            if (sYear<1940) {
                return "30后"
            }
            else if (sYear<1950) {
                return "40后"
            }
            else if (sYear<1960) {
                return "50后"
            }
            else if (sYear<1970) {
                return "60后"
            }
            else if (sYear<1980) {
                return "70后"
            }
            else if (sYear<1990) {
                return "80后"
            }
            else if (sYear<2000) {
                return "90后"
            }
            else if (sYear<2010) {
                return "00后"
            }
            else if (sYear<2020) {
                return "10后"
            }
            else if (sYear<2030) {
                return "20后"
            }
        }
        return ""
    }

    // 从业时间信息
    fun tourTime(): String? {
        // Only codes 2 to 5 have labels, and any other value, including null, returns null.
        when (this.tourTime) {
            2 -> return "1年以下"
            3 -> return "1~3年"
            4 -> return "3~5年"
            5 -> return "5年以上"
        }
        return null
    }

    // 信息完善度
    fun infoDegree(): Float {
        // A field counts as filled for gender only when it is 1 or 2, and for tourTime only when
        // it is one of the codes 2 to 5 that tourTime() labels.
        val total=7// 总计指标
        var count=0
        // icon信息
        if (android.text.TextUtils.isEmpty(this.icon)) ++count // 1
        // 头像照片信息
        if (android.text.TextUtils.isEmpty(this.lifeIcon)) ++count // 2
        // 昵称
        if (android.text.TextUtils.isEmpty(this.nickName)) ++count // 3
        // 定位信息
        if (android.text.TextUtils.isEmpty(this.location)) ++count // 4
        // 生日信息
        if (this.birthday==null||this.birthday==0L) ++count // 5
        // 性别
        if (this.gender!=1&&this.gender!=2) ++count // 6

        // 从业时间
        if (this.tourTime!=2&&this.tourTime!=3&&this.tourTime!=4&&this.tourTime!=5) ++count // 7

        // count is the number of missing fields, not filled ones. The missing share as a percent is
        // rounded to one decimal and taken from 100. For example, 2 missing gives 200/7 = 28.571,
        // rounded to 28.6, so 71.4. All 7 missing gives 0.0, and none missing gives 100.0.
        val value=count*100f/total
        val bigNum=java.math.BigDecimal(value.toDouble())
        val percent=(100-bigNum.setScale(1, java.math.BigDecimal.ROUND_HALF_UP).toFloat())
        return percent

    }

    // 是否关注
    fun isFocused(): Boolean {
        // Putting the literal first makes a null focus compare false instead of throwing.
        return "1"==this.focus
    }

    @Throws(Exception::class)
    override fun extraReal(): Any {
        // Throws UninitializedPropertyAccessException if data was never assigned.
        return data
    }

    /**
     * Most codes are declared var, so they can be reassigned at runtime, and the status checks
     * read whatever value is current.
     */
    companion object {

        // 级别等级（激活）
        private val LV_ACTIVATED=intArrayOf(R.mipmap.level_a1, R.mipmap.level_a2, R.mipmap.level_a3, R.mipmap.level_a4, R.mipmap.level_a5, R.mipmap.level_a6, R.mipmap.level_a7, R.mipmap.level_a8, R.mipmap.level_a9, R.mipmap.level_a10, R.mipmap.level_a11, R.mipmap.level_a12, R.mipmap.level_a13, R.mipmap.level_a14, R.mipmap.level_a15, R.mipmap.level_a16, R.mipmap.level_a17, R.mipmap.level_a18)
        // 级别等级（灰色）
        private val LV_GRAY=intArrayOf(R.mipmap.level_b1, R.mipmap.level_b2, R.mipmap.level_b3, R.mipmap.level_b4, R.mipmap.level_b5, R.mipmap.level_b6, R.mipmap.level_b7, R.mipmap.level_b8, R.mipmap.level_b9, R.mipmap.level_b10, R.mipmap.level_b11, R.mipmap.level_b12, R.mipmap.level_b13, R.mipmap.level_b14, R.mipmap.level_b15, R.mipmap.level_b16, R.mipmap.level_b17, R.mipmap.level_b18)
        // 级别阶段（经验等级）
        private val LV_EXP=intArrayOf(49, 99, 199, 399, 599, 899, 1299, 1999, 2999, 4999, 7999, 11999, 17999, 24999, 34999, 49999, 79999)


        // 性别
        var GENDER_MALE=1
        val GENDER_FEMALE=0

        // 实名认证状态
        var STATUS_AUDITED=4 // 审核完成
        var STATUS_FAILURE=3 // 审核失败
        var STATUS_AUDIT_ING=2 // 审核中
        var STATUS_NORMAL=1 // 正常状态

        // 车辆认证状态
        var CAR_STATUS_AUDITED=4 // 审核完成
        var CAR_STATUS_FAILURE=3 // 审核失败
        var CAR_STATUS_AUDIT_ING=2 // 审核中
        var CAR_STATUS_NORMAL=1 // 正常状态

        // 天使认证状态
        var ANGEL_STATUS_UNCERT=1
        var ANGEL_STATUS_CERTING=2
        var ANGEL_STATUS_CERT_FAIL=3
        var ANGEL_STATUS_CERT_CERTED=4
        var ANGEL_STATUS_CERT_CANCEL=5
        val ANGEL_STATUS_DEFAULT=0

        // 说明会认证状态
        var EXPLAIN_STATUS_UNCERT=1
        var EXPLAIN_STATUS_CERTING=2
        var EXPLAIN_STATUS_CERT_FAIL=3
        var EXPLAIN_STATUS_CERT_CERTED=4
        var EXPLAIN_STATUS_CERT_CANCEL=5
        val EXPLAIN_STATUS_DEFAULT=0

        // 用户类型 用户类型(1.用户2.导游3 旅行社)
        var USER_TYPE_TOURIST=1
        var USER_TYPE_GUIDE=2
        var USER_TYPE_AGENCY=3
    }
}
