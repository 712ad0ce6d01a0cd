/*
 * Holds one user record, a tourist, guide or agency, with profile, certification, vehicle and
 * account fields as public members mirrored by getters and setters, and is registered with
 * GuideInfoDao in DaoSession. Besides plain data it turns raw codes into display values: a
 * shortened name, certification status text, a rating percentage, and level badge, header and
 * experience lookups that read lv, guideLv and status together. update refreshes an existing
 * instance from a newer copy field by field. The nested Wrapper and Wrapper2 classes carry the
 * shapes a response can nest this record in, and extraReal hands that payload back.
 */
package com.garbelor.tourist.db;

import android.support.annotation.NonNull;

import com.garbelor.tourist.R;
import com.garbelor.tourist.api.ApiEntity;
import com.garbelor.tourist.api.resp.CertificateInfo;
import com.garbelor.tourist.api.resp.UserConfigEntity;

import java.util.List;

public class GuideInfo extends ApiEntity {

    public static final Integer USER_TYPE_TOURIST = 1;//游客
    @SuppressWarnings("WeakerAccess")
    public static final Integer USER_TYPE_GUIDE = 2;//导游
    public static final Integer USER_TYPE_AGENCY = 3;//旅行社

    public static final int GENDER_FEMALE = 0;
    public static final int GENDER_MALE = 1;

    /**
     * Colored badge images for levels 1 to 18, indexed by level minus one; lvRes picks from here
     * only when status is audited.
     */
    private static final int LV_ACTIVATED[] = {
            R.mipmap.level_a1, R.mipmap.level_a2, R.mipmap.level_a3, R.mipmap.level_a4, R.mipmap.level_a5,
            R.mipmap.level_a6, R.mipmap.level_a7, R.mipmap.level_a8, R.mipmap.level_a9, R.mipmap.level_a10,
            R.mipmap.level_a11, R.mipmap.level_a12, R.mipmap.level_a13, R.mipmap.level_a14, R.mipmap.level_a15,
            R.mipmap.level_a16, R.mipmap.level_a17, R.mipmap.level_a18
    };
    /**
     * Grey counterparts of LV_ACTIVATED in the same order, used by lvRes for every status other
     * than audited.
     */
    private static final int LV_GRAY[] = {
            R.mipmap.level_b1, R.mipmap.level_b2, R.mipmap.level_b3, R.mipmap.level_b4, R.mipmap.level_b5,
            R.mipmap.level_b6, R.mipmap.level_b7, R.mipmap.level_b8, R.mipmap.level_b9, R.mipmap.level_b10,
            R.mipmap.level_b11, R.mipmap.level_b12, R.mipmap.level_b13, R.mipmap.level_b14, R.mipmap.level_b15,
            R.mipmap.level_b16, R.mipmap.level_b17, R.mipmap.level_b18
    };
    /**
     * Experience values for levels 1 to 17 at index level minus one; it holds one entry fewer than
     * the badge arrays, and lvExp clamps to its last entry.
     */
    private static final int LV_EXP[] = {
            49, 99, 199, 399, 599, 899, 1299, 1999, 2999, 4999, 7999, 11999, 17999, 24999, 34999, 49999, 79999
    };

    /**
     * Codes held in status and read by statusText, isAuditedState and isUnAuditState.
     */
    public static final Integer STATUS_AUDITED = 4;//通过
    public static final Integer STATUS_FAILURE = 3;//未通过
    public static final Integer STATUS_AUDIT_ING = 2;//认证中
    public static final Integer STATUS_NORMAL = 1;//未认证

    /**
     * The same four codes for vehicle certification, held in carStatus and read by carStatusText.
     */
    public static final Integer CAR_STATUS_AUDITED = 4;//通过
    public static final Integer CAR_STATUS_FAILURE = 3;//未通过
    public static final Integer CAR_STATUS_AUDIT_ING = 2;//认证中
    public static final Integer CAR_STATUS_NORMAL = 1;//未认证

    /**
     * Starts at 0 rather than null, so a freshly built instance has id zero until one is assigned;
     * update never changes it.
     */
    public Long userId = 0L;
    public Integer userType;
    public String telephone;
    public String nickName;
    public String icon;
    /**
     * Level number counted from 1; lvRes and lvExp turn it into an array index by subtracting one.
     */
    public Integer lv;
    public String integral;
    /**
     * Rating kept as text; rate parses it as a float on a 0 to 5 scale.
     */
    public String evaluation;
    public String realName;
    public String location;
    /**
     * Holds GENDER_FEMALE (0) or GENDER_MALE (1).
     */
    public Integer gender;
    public Long birthday;
    public String legallyNumber;//导游证号
    public String legallyLanguages;
    public String legallyPhotos;
    public Long legallyTime;
    public Integer canDriver;
    public Integer canProvideLine;
    public Integer canAnswer;
    public String familiarPlace;
    public String guideKeyword;
    public Integer customTourism;
    public String lifeMotto;
    /**
     * One of the STATUS_ codes; null matches none of them, so statusText gives empty text and
     * isAuditedState is false.
     */
    public Integer status;
    public String blackList;
    public Integer tourTime;
    public Integer isRecommend;
    public Long recommendTime;
    public Integer gag;
    public Long applyTime;
    public Integer freeTime;
    public Integer setFreeTime;
    public String balance;
    public String myInvitationCode;
    public String fillInvitationCode;
    public Long tourStartTime;
    public String identityNum;
    public String other;
    public String lifeIcon;
    public String experience;
    public String RYToken;
    public Integer isDishonesty;
    public String areaCode;
    public Integer carStatus;
    public String bonus;
    public Integer isCashBonus;
    public Integer isAllCash;
    /**
     * Guide tier: null or up to 1 caps the shown badge at level 5, 2 caps it at 13, anything
     * higher at 18, and the same tiers choose the header gradient in lvTypeRes.
     */
    public Integer guideLv;
    public Integer guideLvStatus;
    public String isFocus;
    /**
     * Response payload returned by extraReal; neither the all-fields constructor nor update
     * touches it.
     */
    public GuideInfo.Wrapper data;
    public CertificateInfo carInfo;
    /**
     * Selection flag kept only in memory; neither constructor nor update sets it.
     */
    public boolean select;

    /**
     * Copies the newer copy's profile, certification, account and vehicle fields into this
     * instance so existing references see the fresh values. userId, userType, blackList, lifeIcon,
     * RYToken, areaCode, isFocus, data and select keep their current values. The argument must be
     * non-null, as every line reads from it.
     */
    public void update(GuideInfo user) {
        freeTime = user.freeTime;
        isDishonesty = user.isDishonesty;
        telephone = user.telephone;
        nickName = user.nickName;
        icon = user.icon;
        lv = user.lv;
        integral = user.integral;
        evaluation = user.evaluation;
        realName = user.realName;
        location = user.location;
        gender = user.gender;
        birthday = user.birthday;
        legallyNumber = user.legallyNumber;
        legallyLanguages = user.legallyLanguages;
        legallyPhotos = user.legallyPhotos;
        legallyTime = user.legallyTime;
        canDriver = user.canDriver;
        canProvideLine = user.canProvideLine;
        canAnswer = user.canAnswer;
        familiarPlace = user.familiarPlace;
        guideKeyword = user.guideKeyword;
        customTourism = user.customTourism;
        lifeMotto = user.lifeMotto;
        status = user.status;
        tourTime = user.tourTime;
        isRecommend = user.isRecommend;
        recommendTime = user.recommendTime;
        gag = user.gag;
        applyTime = user.applyTime;
        balance = user.balance;
        myInvitationCode = user.myInvitationCode;
        fillInvitationCode = user.fillInvitationCode;
        tourStartTime = user.tourStartTime;
        identityNum = user.identityNum;
        other = user.other;
        experience = user.experience;
        lifeMotto = user.lifeMotto;
        carStatus = user.carStatus;
        bonus = user.bonus;
        isCashBonus = user.isCashBonus;
        isAllCash = user.isAllCash;
        guideLv = user.guideLv;
        guideLvStatus = user.guideLvStatus;
        setFreeTime = user.setFreeTime;
        // Assigned by reference, so both instances then share one CertificateInfo object.
        carInfo = user.carInfo;
    }

    /**
     * String conversion yields the full display name with no length limit.
     */
    @Override
    public String toString() {
        return displayName();
    }

    public String displayName() {
        // -1 turns truncation off, because only a positive limit shortens the name.
        return displayName(-1);
    }

    public String displayName(int limit) {
        // A non-empty real name wins; otherwise nickName is used even when null, so the result can
        // be null.
        String dn = (realName != null && realName.length() > 0) ? realName : nickName;
        // Cuts to limit characters and appends two dots, so limit 4 turns "Alexander" into
        // "Alex.."; a name of exactly limit characters stays whole.
        if (limit > 0 && dn != null && dn.length() > limit) {
            dn = dn.substring(0, limit) + "..";
        }
        return dn;
    }

    @SuppressWarnings("ConstantConditions")
    public String statusText() {
        // Maps status 1 to not certified, 2 to certifying, 3 to certification failed and 4 to
        // certified; null or any other code gives an empty string.
        return (STATUS_NORMAL == status) ? "未认证" :
                (STATUS_AUDIT_ING == status) ? "认证中" :
                        (STATUS_FAILURE == status) ? "认证失败" :
                                (STATUS_AUDITED == status) ? "已认证" : "";
    }

    @SuppressWarnings("ConstantConditions")
    public String carStatusText() {
        // Same mapping for carStatus, so an unknown or null vehicle status also shows as empty
        // text.
        return (CAR_STATUS_NORMAL == carStatus) ? "未认证" :
                (CAR_STATUS_AUDIT_ING == carStatus) ? "认证中" :
                        (CAR_STATUS_FAILURE == carStatus) ? "认证失败" :
                                (CAR_STATUS_AUDITED == carStatus) ? "已认证" : "";
    }

    /**
     * True only for status 4; lvRes uses it to choose the colored badge set over the grey one.
     */
    public boolean isAuditedState() {
        return STATUS_AUDITED == status;
    }

    @SuppressWarnings("unused")
    public boolean isUnAuditState() {
        // True only for status 1, not for certifying or failed.
        return STATUS_NORMAL == status;
    }

    /**
     * Returns the badge drawable: lv is capped by the guide tier, shifted to an index from zero
     * and looked up in the colored or grey array by certification. For example lv 15 with guideLv
     * 2 caps to 13, index 12, giving level_a13 when audited and level_b13 otherwise; lv 7 with no
     * guideLv caps to 5 and gives level_a5 or level_b5. lv needs to be 1 or more so the index
     * stays in range.
     */
    public int lvRes() {
        // the highest reachable level depends on the guide level: 5, 13 or 18
        int lvIdx = lv;
        if (guideLv != null && guideLv > 1) {
            if (guideLv == 2) {
                if (lvIdx > 13) {
                    lvIdx = 13;
                }
            } else {
                if (lvIdx > 18) {
                    lvIdx = 18;
                }
            }
        } else {
            if (lvIdx > 5) {
                lvIdx = 5;
            }
        }
        // Levels count from 1 while the arrays count from 0.
        lvIdx -= 1;
        return isAuditedState() ? LV_ACTIVATED[lvIdx] : LV_GRAY[lvIdx];
    }

    /**
     * guideLv null or up to 1 gives the base gradient, 2 the second and anything above 2 the
     * third, matching the tiers lvRes caps by.
     */
    public int lvTypeRes() {
        return guideLv != null && guideLv > 1 ? (guideLv == 2) ? R.drawable.integral_header_gradient_2 :
                R.drawable.integral_header_gradient_3 : R.drawable.integral_header_gradient;
    }

    /**
     * Experience value for the current level. A null lv, or one below 1, returns the first entry. lv 3
     * returns 199, and lv 17 or higher returns 79999.
     */
    public int lvExp() {
        if (lv == null || lv < 1) {
            return LV_EXP[0];
        }
        // Clamping only starts at lv 18, since lv 17 already lands on the last slot, index 16.
        int lvIdx = lv - 1;
        return lvIdx > LV_EXP.length - 1 ? LV_EXP[LV_EXP.length - 1] : LV_EXP[lvIdx];
    }

    /**
     * Turns the 0 to 5 rating into a percentage string, or a label when no usable rating exists.
     */
    public String rate() {
        // A dishonesty flag of 1 overrides any rating and shows the discredited label.
        if (isDishonesty == 1){
            return "失信";
        }
        if (evaluation != null && evaluation.length() > 0) {
            try {
                float r = Float.parseFloat(evaluation);
                // Values above 5 are capped so the percentage never exceeds 100.
                if (r > 5f) {
                    r = 5f;
                }
                // Zero or negative ratings skip this branch. Scaling by 20 maps 5 to 100 and the
                // cast truncates, so "4.5" gives "90%" and "4.99" gives "99%".
                if (r > 0f) {
                    r *= 20f;
                    return String.valueOf((int) r) + "%";
                }
            } catch (Exception e) {
                // A non-numeric rating is logged and then treated like a missing one.
                e.printStackTrace();
            }
        }
        // The none-yet label, reached for empty, unparseable or non-positive ratings.
        return "暂无";
    }

    @Override
    @NonNull
    public Object extraReal() throws Exception {
        // Exposes the nested data payload through the ApiEntity hook.
        return data;
    }

    /**
     * Envelope for responses that carry a user object, guide and visitor lists with a total count,
     * or a single guide.
     */
    public static class Wrapper {
        public GuideInfo.Wrapper2 userObj;
        public List<GuideInfo> guideList;
        public List<GuideInfo> visitorList;
        public Long count;
        public GuideInfo guideObj;
    }

    /**
     * Inner object of Wrapper.userObj carrying the user record together with its RYToken, area
     * code and per-user setup entries.
     */
    public static class Wrapper2 {
        public GuideInfo userInfo;
        public String RYToken;
        public String areaCode;
        public List<UserConfigEntity> userSetup;
    }

    /**
     * The accessors from here on mirror the public fields one to one, with no checks or
     * conversion.
     */
    public Long getUserId() {
        return this.userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Integer getUserType() {
        return this.userType;
    }

    public void setUserType(Integer userType) {
        this.userType = userType;
    }

    public String getTelephone() {
        return this.telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getNickName() {
        return this.nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Integer getLv() {
        return this.lv;
    }

    public void setLv(Integer lv) {
        this.lv = lv;
    }

    public String getIntegral() {
        return this.integral;
    }

    public void setIntegral(String integral) {
        this.integral = integral;
    }

    public String getEvaluation() {
        return this.evaluation;
    }

    public void setEvaluation(String evaluation) {
        this.evaluation = evaluation;
    }

    public String getRealName() {
        return this.realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Integer getGender() {
        return this.gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public Long getBirthday() {
        return this.birthday;
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
    }

    public String getLegallyNumber() {
        return this.legallyNumber;
    }

    public void setLegallyNumber(String legallyNumber) {
        this.legallyNumber = legallyNumber;
    }

    public String getLegallyLanguages() {
        return this.legallyLanguages;
    }

    public void setLegallyLanguages(String legallyLanguages) {
        this.legallyLanguages = legallyLanguages;
    }

    public String getLegallyPhotos() {
        return this.legallyPhotos;
    }

    public void setLegallyPhotos(String legallyPhotos) {
        this.legallyPhotos = legallyPhotos;
    }

    public Long getLegallyTime() {
        return this.legallyTime;
    }

    public void setLegallyTime(Long legallyTime) {
        this.legallyTime = legallyTime;
    }

    public Integer getCanDriver() {
        return this.canDriver;
    }

    public void setCanDriver(Integer canDriver) {
        this.canDriver = canDriver;
    }

    public Integer getCanProvideLine() {
        return this.canProvideLine;
    }

    public void setCanProvideLine(Integer canProvideLine) {
        this.canProvideLine = canProvideLine;
    }

    public Integer getCanAnswer() {
        return this.canAnswer;
    }

    public void setCanAnswer(Integer canAnswer) {
        this.canAnswer = canAnswer;
    }

    public String getFamiliarPlace() {
        return this.familiarPlace;
    }

    public void setFamiliarPlace(String familiarPlace) {
        this.familiarPlace = familiarPlace;
    }

    public String getGuideKeyword() {
        return this.guideKeyword;
    }

    public void setGuideKeyword(String guideKeyword) {
        this.guideKeyword = guideKeyword;
    }

    public Integer getCustomTourism() {
        return this.customTourism;
    }

    public void setCustomTourism(Integer customTourism) {
        this.customTourism = customTourism;
    }

    public String getLifeMotto() {
        return this.lifeMotto;
    }

    public void setLifeMotto(String lifeMotto) {
        this.lifeMotto = lifeMotto;
    }

    public Integer getStatus() {
        return this.status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getBlackList() {
        return this.blackList;
    }

    public void setBlackList(String blackList) {
        this.blackList = blackList;
    }

    public Integer getTourTime() {
        return this.tourTime;
    }

    public void setTourTime(Integer tourTime) {
        this.tourTime = tourTime;
    }

    public Integer getIsRecommend() {
        return this.isRecommend;
    }

    public void setIsRecommend(Integer isRecommend) {
        this.isRecommend = isRecommend;
    }

    public Long getRecommendTime() {
        return this.recommendTime;
    }

    public void setRecommendTime(Long recommendTime) {
        this.recommendTime = recommendTime;
    }

    public Integer getGag() {
        return this.gag;
    }

    public void setGag(Integer gag) {
        this.gag = gag;
    }

    public Long getApplyTime() {
        return this.applyTime;
    }

    public void setApplyTime(Long applyTime) {
        this.applyTime = applyTime;
    }

    public Integer getFreeTime() {
        return this.freeTime;
    }

    public void setFreeTime(Integer freeTime) {
        this.freeTime = freeTime;
    }

    public String getBalance() {
        return this.balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getMyInvitationCode() {
        return this.myInvitationCode;
    }

    public void setMyInvitationCode(String myInvitationCode) {
        this.myInvitationCode = myInvitationCode;
    }

    public String getFillInvitationCode() {
        return this.fillInvitationCode;
    }

    public void setFillInvitationCode(String fillInvitationCode) {
        this.fillInvitationCode = fillInvitationCode;
    }

    public Long getTourStartTime() {
        return this.tourStartTime;
    }

    public void setTourStartTime(Long tourStartTime) {
        this.tourStartTime = tourStartTime;
    }

    public String getIdentityNum() {
        return this.identityNum;
    }

    public void setIdentityNum(String identityNum) {
        this.identityNum = identityNum;
    }

    public String getOther() {
        return this.other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public String getLifeIcon() {
        return this.lifeIcon;
    }

    public void setLifeIcon(String lifeIcon) {
        this.lifeIcon = lifeIcon;
    }

    public String getExperience() {
        return this.experience;
    }

    public void setExperience(String experience) {
        this.experience = experience;
    }

    public String getRYToken() {
        return this.RYToken;
    }

    public void setRYToken(String RYToken) {
        this.RYToken = RYToken;
    }

    public Integer getIsDishonesty() {
        return this.isDishonesty;
    }

    public void setIsDishonesty(Integer isDishonesty) {
        this.isDishonesty = isDishonesty;
    }

    public Integer getSetFreeTime() {
        return this.setFreeTime;
    }

    public void setSetFreeTime(Integer setFreeTime) {
        this.setFreeTime = setFreeTime;
    }

    public String getAreaCode() {
        return this.areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public Integer getCarStatus() {
        return this.carStatus;
    }

    public void setCarStatus(Integer carStatus) {
        this.carStatus = carStatus;
    }

    public String getBonus() {
        return this.bonus;
    }

    public void setBonus(String bonus) {
        this.bonus = bonus;
    }

    public Integer getIsCashBonus() {
        return this.isCashBonus;
    }

    public void setIsCashBonus(Integer isCashBonus) {
        this.isCashBonus = isCashBonus;
    }

    public Integer getIsAllCash() {
        return this.isAllCash;
    }

    public void setIsAllCash(Integer isAllCash) {
        this.isAllCash = isAllCash;
    }

    public Integer getGuideLv() {
        return this.guideLv;
    }

    public void setGuideLv(Integer guideLv) {
        this.guideLv = guideLv;
    }

    public Integer getGuideLvStatus() {
        return this.guideLvStatus;
    }

    public void setGuideLvStatus(Integer guideLvStatus) {
        this.guideLvStatus = guideLvStatus;
    }

    /**
     * Leaves every field at its default: userId 0, the other objects null and select false.
     */
    public GuideInfo() {
    }

    /**
     * Sets every field except isFocus, data, carInfo and select, which keep their defaults.
     */
    public GuideInfo(Long userId, Integer userType, String telephone,
                     String nickName, String icon, Integer lv, String integral,
                     String evaluation, String realName, String location, Integer gender,
                     Long birthday, String legallyNumber, String legallyLanguages,
                     String legallyPhotos, Long legallyTime, Integer canDriver, Integer canProvideLine,
                     Integer canAnswer, String familiarPlace, String guideKeyword, Integer customTourism,
                     String lifeMotto, Integer status, String blackList, Integer tourTime,
                     Integer isRecommend, Long recommendTime, Integer gag, Long applyTime, Integer freeTime,
                     Integer setFreeTime, String balance, String myInvitationCode, String fillInvitationCode,
                     Long tourStartTime, String identityNum, String other, String lifeIcon, String experience,
                     String RYToken, Integer isDishonesty, String areaCode, Integer carStatus, String bonus,
                     Integer isCashBonus, Integer isAllCash, Integer guideLv, Integer guideLvStatus) {
        this.userId = userId;
        this.userType = userType;
        this.telephone = telephone;
        this.nickName = nickName;
        this.icon = icon;
        this.lv = lv;
        this.integral = integral;
        this.evaluation = evaluation;
        this.realName = realName;
        this.location = location;
        this.gender = gender;
        this.birthday = birthday;
        this.legallyNumber = legallyNumber;
        this.legallyLanguages = legallyLanguages;
        this.legallyPhotos = legallyPhotos;
        this.legallyTime = legallyTime;
        this.canDriver = canDriver;
        this.canProvideLine = canProvideLine;
        this.canAnswer = canAnswer;
        this.familiarPlace = familiarPlace;
        this.guideKeyword = guideKeyword;
        this.customTourism = customTourism;
        this.lifeMotto = lifeMotto;
        this.status = status;
        this.blackList = blackList;
        this.tourTime = tourTime;
        this.isRecommend = isRecommend;
        this.recommendTime = recommendTime;
        this.gag = gag;
        this.applyTime = applyTime;
        this.freeTime = freeTime;
        this.setFreeTime = setFreeTime;
        this.balance = balance;
        this.myInvitationCode = myInvitationCode;
        this.fillInvitationCode = fillInvitationCode;
        this.tourStartTime = tourStartTime;
        this.identityNum = identityNum;
        this.other = other;
        this.lifeIcon = lifeIcon;
        this.experience = experience;
        this.RYToken = RYToken;
        this.isDishonesty = isDishonesty;
        this.areaCode = areaCode;
        this.carStatus = carStatus;
        this.bonus = bonus;
        this.isCashBonus = isCashBonus;
        this.isAllCash = isAllCash;
        this.guideLv = guideLv;
        this.guideLvStatus = guideLvStatus;
    }

    /**
     * Only the exact string "1" counts as followed; null, "0" or any other text gives false.
     */
    public boolean isFocus() {
        return "1".equals(isFocus);
    }

}
