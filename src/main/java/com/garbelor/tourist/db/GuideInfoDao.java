/*
 * Maps GuideInfo objects to and from the 49-column GUIDE_INFO table for the greenDAO AbstractDao
 * base class. The base class calls bindValues when writing, readKey and readEntity when loading,
 * and updateKeyAfterInsert after an insert. Each column is tied to one position used in several
 * places: the Properties ordinal, its place in the CREATE TABLE, statement parameter ordinal + 1
 * in both bindValues overloads, and cursor column offset + ordinal in both readEntity forms. A
 * field added, removed or moved in one place but not the others shifts later values into the wrong
 * fields. USER_ID is the key; a null userId lets SQLite pick one, which is then written back.
 */
package com.garbelor.tourist.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "GUIDE_INFO", in the form greenDAO's generator writes for GuideInfo.
 */
public class GuideInfoDao extends AbstractDao<GuideInfo, Long> {

    /**
     * createTable and dropTable spell this name out again in their SQL rather than using the
     * constant, so a rename must touch all three.
     */
    public static final String TABLENAME = "GUIDE_INFO";

    /**
     * Properties of entity GuideInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The arguments are ordinal, Java type, property name, primary-key flag and column name.
         * Only UserId sets the flag, which is why getKey, hasKey and updateKeyAfterInsert all work
         * on userId. Ordinals run from 0 to 48 with no gaps, in the same order as the columns in
         * createTable.
         */
        public final static Property UserId = new Property(0, Long.class, "userId", true, "USER_ID");
        /**
         * Integer and Long properties get INTEGER columns and String properties get TEXT columns.
         * The Java type here decides whether bindValues uses bindLong or bindString, and whether
         * readEntity calls getInt, getLong or getString.
         */
        public final static Property UserType = new Property(1, Integer.class, "userType", false, "USER_TYPE");
        public final static Property Telephone = new Property(2, String.class, "telephone", false, "TELEPHONE");
        public final static Property NickName = new Property(3, String.class, "nickName", false, "NICK_NAME");
        public final static Property Icon = new Property(4, String.class, "icon", false, "ICON");
        public final static Property Lv = new Property(5, Integer.class, "lv", false, "LV");
        /**
         * Integral is a String property, so its column is TEXT and it is written and read as text,
         * not as a number; evaluation, balance and bonus are likewise String.
         */
        public final static Property Integral = new Property(6, String.class, "integral", false, "INTEGRAL");
        public final static Property Evaluation = new Property(7, String.class, "evaluation", false, "EVALUATION");
        public final static Property RealName = new Property(8, String.class, "realName", false, "REAL_NAME");
        public final static Property Location = new Property(9, String.class, "location", false, "LOCATION");
        public final static Property Gender = new Property(10, Integer.class, "gender", false, "GENDER");
        /**
         * Birthday is a Long, so it is stored and read as a 64-bit integer with no conversion; the
         * same holds for legallyTime, recommendTime, applyTime and tourStartTime.
         */
        public final static Property Birthday = new Property(11, Long.class, "birthday", false, "BIRTHDAY");
        public final static Property LegallyNumber = new Property(12, String.class, "legallyNumber", false, "LEGALLY_NUMBER");
        public final static Property LegallyLanguages = new Property(13, String.class, "legallyLanguages", false, "LEGALLY_LANGUAGES");
        public final static Property LegallyPhotos = new Property(14, String.class, "legallyPhotos", false, "LEGALLY_PHOTOS");
        public final static Property LegallyTime = new Property(15, Long.class, "legallyTime", false, "LEGALLY_TIME");
        /**
         * CanDriver, CanProvideLine and CanAnswer are Integer rather than Boolean, so any int
         * value or null is kept as given; nothing in this DAO limits them to 0 and 1.
         */
        public final static Property CanDriver = new Property(16, Integer.class, "canDriver", false, "CAN_DRIVER");
        public final static Property CanProvideLine = new Property(17, Integer.class, "canProvideLine", false, "CAN_PROVIDE_LINE");
        public final static Property CanAnswer = new Property(18, Integer.class, "canAnswer", false, "CAN_ANSWER");
        public final static Property FamiliarPlace = new Property(19, String.class, "familiarPlace", false, "FAMILIAR_PLACE");
        public final static Property GuideKeyword = new Property(20, String.class, "guideKeyword", false, "GUIDE_KEYWORD");
        public final static Property CustomTourism = new Property(21, Integer.class, "customTourism", false, "CUSTOM_TOURISM");
        public final static Property LifeMotto = new Property(22, String.class, "lifeMotto", false, "LIFE_MOTTO");
        public final static Property Status = new Property(23, Integer.class, "status", false, "STATUS");
        public final static Property BlackList = new Property(24, String.class, "blackList", false, "BLACK_LIST");
        public final static Property TourTime = new Property(25, Integer.class, "tourTime", false, "TOUR_TIME");
        public final static Property IsRecommend = new Property(26, Integer.class, "isRecommend", false, "IS_RECOMMEND");
        public final static Property RecommendTime = new Property(27, Long.class, "recommendTime", false, "RECOMMEND_TIME");
        public final static Property Gag = new Property(28, Integer.class, "gag", false, "GAG");
        public final static Property ApplyTime = new Property(29, Long.class, "applyTime", false, "APPLY_TIME");
        public final static Property FreeTime = new Property(30, Integer.class, "freeTime", false, "FREE_TIME");
        /**
         * The property name begins with set, so the entity accessors used in bindValues and
         * readEntity are getSetFreeTime and setSetFreeTime.
         */
        public final static Property SetFreeTime = new Property(31, Integer.class, "setFreeTime", false, "SET_FREE_TIME");
        public final static Property Balance = new Property(32, String.class, "balance", false, "BALANCE");
        public final static Property MyInvitationCode = new Property(33, String.class, "myInvitationCode", false, "MY_INVITATION_CODE");
        public final static Property FillInvitationCode = new Property(34, String.class, "fillInvitationCode", false, "FILL_INVITATION_CODE");
        public final static Property TourStartTime = new Property(35, Long.class, "tourStartTime", false, "TOUR_START_TIME");
        public final static Property IdentityNum = new Property(36, String.class, "identityNum", false, "IDENTITY_NUM");
        public final static Property Other = new Property(37, String.class, "other", false, "OTHER");
        public final static Property LifeIcon = new Property(38, String.class, "lifeIcon", false, "LIFE_ICON");
        public final static Property Experience = new Property(39, String.class, "experience", false, "EXPERIENCE");
        /**
         * The property name keeps the capitals RYToken, while the column is RYTOKEN with no
         * underscore. Queries built from this Property use the column name.
         */
        public final static Property RYToken = new Property(40, String.class, "RYToken", false, "RYTOKEN");
        public final static Property IsDishonesty = new Property(41, Integer.class, "isDishonesty", false, "IS_DISHONESTY");
        public final static Property AreaCode = new Property(42, String.class, "areaCode", false, "AREA_CODE");
        public final static Property CarStatus = new Property(43, Integer.class, "carStatus", false, "CAR_STATUS");
        public final static Property Bonus = new Property(44, String.class, "bonus", false, "BONUS");
        public final static Property IsCashBonus = new Property(45, Integer.class, "isCashBonus", false, "IS_CASH_BONUS");
        public final static Property IsAllCash = new Property(46, Integer.class, "isAllCash", false, "IS_ALL_CASH");
        public final static Property GuideLv = new Property(47, Integer.class, "guideLv", false, "GUIDE_LV");
        /**
         * GuideLvStatus has the last ordinal, 48, so it is bound as parameter 49 and read from
         * offset + 48. A new property would take ordinal 49, parameter 50 and offset + 49.
         */
        public final static Property GuideLvStatus = new Property(48, Integer.class, "guideLvStatus", false, "GUIDE_LV_STATUS");
    }


    public GuideInfoDao(DaoConfig config) {
        super(config);
    }

    public GuideInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS, so it does
        // nothing when the table is already there; with false, SQLite raises an error in that
        // case.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Columns are listed in ordinal order. USER_ID INTEGER PRIMARY KEY makes that column
        // SQLite's row id, so inserting NULL there gets an id chosen by SQLite. No column has NOT
        // NULL or a default, so any field may be stored as NULL, which bindValues relies on when
        // it leaves null fields unbound.
        db.execSQL("CREATE TABLE " + constraint + "\"GUIDE_INFO\" (" + //
                "\"USER_ID\" INTEGER PRIMARY KEY ," + // 0: userId
                "\"USER_TYPE\" INTEGER ," + // 1: userType
                "\"TELEPHONE\" TEXT ," + // 2: telephone
                "\"NICK_NAME\" TEXT ," + // 3: nickName
                "\"ICON\" TEXT ," + // 4: icon
                "\"LV\" INTEGER ," + // 5: lv
                "\"INTEGRAL\" TEXT ," + // 6: integral
                "\"EVALUATION\" TEXT ," + // 7: evaluation
                "\"REAL_NAME\" TEXT ," + // 8: realName
                "\"LOCATION\" TEXT ," + // 9: location
                "\"GENDER\" INTEGER ," + // 10: gender
                "\"BIRTHDAY\" INTEGER ," + // 11: birthday
                "\"LEGALLY_NUMBER\" TEXT ," + // 12: legallyNumber
                "\"LEGALLY_LANGUAGES\" TEXT ," + // 13: legallyLanguages
                "\"LEGALLY_PHOTOS\" TEXT ," + // 14: legallyPhotos
                "\"LEGALLY_TIME\" INTEGER ," + // 15: legallyTime
                "\"CAN_DRIVER\" INTEGER ," + // 16: canDriver
                "\"CAN_PROVIDE_LINE\" INTEGER ," + // 17: canProvideLine
                "\"CAN_ANSWER\" INTEGER ," + // 18: canAnswer
                "\"FAMILIAR_PLACE\" TEXT ," + // 19: familiarPlace
                "\"GUIDE_KEYWORD\" TEXT ," + // 20: guideKeyword
                "\"CUSTOM_TOURISM\" INTEGER ," + // 21: customTourism
                "\"LIFE_MOTTO\" TEXT ," + // 22: lifeMotto
                "\"STATUS\" INTEGER ," + // 23: status
                "\"BLACK_LIST\" TEXT ," + // 24: blackList
                "\"TOUR_TIME\" INTEGER ," + // 25: tourTime
                "\"IS_RECOMMEND\" INTEGER ," + // 26: isRecommend
                "\"RECOMMEND_TIME\" INTEGER ," + // 27: recommendTime
                "\"GAG\" INTEGER ," + // 28: gag
                "\"APPLY_TIME\" INTEGER ," + // 29: applyTime
                "\"FREE_TIME\" INTEGER ," + // 30: freeTime
                "\"SET_FREE_TIME\" INTEGER ," + // 31: setFreeTime
                "\"BALANCE\" TEXT ," + // 32: balance
                "\"MY_INVITATION_CODE\" TEXT ," + // 33: myInvitationCode
                "\"FILL_INVITATION_CODE\" TEXT ," + // 34: fillInvitationCode
                "\"TOUR_START_TIME\" INTEGER ," + // 35: tourStartTime
                "\"IDENTITY_NUM\" TEXT ," + // 36: identityNum
                "\"OTHER\" TEXT ," + // 37: other
                "\"LIFE_ICON\" TEXT ," + // 38: lifeIcon
                "\"EXPERIENCE\" TEXT ," + // 39: experience
                "\"RYTOKEN\" TEXT ," + // 40: RYToken
                "\"IS_DISHONESTY\" INTEGER ," + // 41: isDishonesty
                "\"AREA_CODE\" TEXT ," + // 42: areaCode
                "\"CAR_STATUS\" INTEGER ," + // 43: carStatus
                "\"BONUS\" TEXT ," + // 44: bonus
                "\"IS_CASH_BONUS\" INTEGER ," + // 45: isCashBonus
                "\"IS_ALL_CASH\" INTEGER ," + // 46: isAllCash
                "\"GUIDE_LV\" INTEGER ," + // 47: guideLv
                "\"GUIDE_LV_STATUS\" INTEGER );"); // 48: guideLvStatus
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping an absent table is a no-op rather than an error; either
        // way, every stored GuideInfo row is gone afterwards.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GUIDE_INFO\"";
        db.execSQL(sql);
    }

    /**
     * Fills an insert or update statement from the entity through greenDAO's Database abstraction,
     * one parameter per column at position ordinal + 1. The SQLiteStatement overload below must
     * bind the same positions with the same types, because the base class uses one or the other
     * depending on the underlying database.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, GuideInfo entity) {
        // One statement is reused for many entities. Clearing first leaves every unbound parameter
        // NULL, so a null field is written as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        // userId goes to parameter 1. When it is null, the parameter stays NULL, and since USER_ID
        // is the INTEGER PRIMARY KEY, SQLite assigns an id on insert.
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(1, userId);
        }
        // Each step names its own parameter index, so the steps could run in any order; they
        // follow the ordinals so that a skipped or repeated index shows at a glance.
        Integer userType = entity.getUserType();
        if (userType != null) {
            // Integer values are widened to long for bindLong and stored as INTEGER. For example,
            // a userType of 2 is bound as 2L at parameter 2.
            stmt.bindLong(2, userType);
        }
        String telephone = entity.getTelephone();
        if (telephone != null) {
            // Strings go through bindString. An empty string is still bound and stored as empty
            // text, which stays distinct from the NULL a null field gives.
            stmt.bindString(3, telephone);
        }
        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(4, nickName);
        }
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(5, icon);
        }
        Integer lv = entity.getLv();
        if (lv != null) {
            stmt.bindLong(6, lv);
        }
        String integral = entity.getIntegral();
        if (integral != null) {
            stmt.bindString(7, integral);
        }
        String evaluation = entity.getEvaluation();
        if (evaluation != null) {
            stmt.bindString(8, evaluation);
        }
        String realName = entity.getRealName();
        if (realName != null) {
            stmt.bindString(9, realName);
        }
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(10, location);
        }
        Integer gender = entity.getGender();
        if (gender != null) {
            stmt.bindLong(11, gender);
        }
        Long birthday = entity.getBirthday();
        if (birthday != null) {
            // birthday is a Long, bound unchanged with bindLong at parameter 12 (ordinal 11).
            stmt.bindLong(12, birthday);
        }
        String legallyNumber = entity.getLegallyNumber();
        if (legallyNumber != null) {
            stmt.bindString(13, legallyNumber);
        }
        String legallyLanguages = entity.getLegallyLanguages();
        if (legallyLanguages != null) {
            stmt.bindString(14, legallyLanguages);
        }
        String legallyPhotos = entity.getLegallyPhotos();
        if (legallyPhotos != null) {
            stmt.bindString(15, legallyPhotos);
        }
        Long legallyTime = entity.getLegallyTime();
        if (legallyTime != null) {
            stmt.bindLong(16, legallyTime);
        }
        Integer canDriver = entity.getCanDriver();
        if (canDriver != null) {
            // canDriver, canProvideLine and canAnswer (parameters 17 to 19) are bound as whole
            // numbers exactly as held, including values other than 0 or 1.
            stmt.bindLong(17, canDriver);
        }
        Integer canProvideLine = entity.getCanProvideLine();
        if (canProvideLine != null) {
            stmt.bindLong(18, canProvideLine);
        }
        Integer canAnswer = entity.getCanAnswer();
        if (canAnswer != null) {
            stmt.bindLong(19, canAnswer);
        }
        String familiarPlace = entity.getFamiliarPlace();
        if (familiarPlace != null) {
            stmt.bindString(20, familiarPlace);
        }
        String guideKeyword = entity.getGuideKeyword();
        if (guideKeyword != null) {
            stmt.bindString(21, guideKeyword);
        }
        Integer customTourism = entity.getCustomTourism();
        if (customTourism != null) {
            stmt.bindLong(22, customTourism);
        }
        String lifeMotto = entity.getLifeMotto();
        if (lifeMotto != null) {
            stmt.bindString(23, lifeMotto);
        }
        Integer status = entity.getStatus();
        if (status != null) {
            // status has ordinal 23 and is bound at parameter 24; every index in this method is
            // the Properties ordinal plus one.
            stmt.bindLong(24, status);
        }
        String blackList = entity.getBlackList();
        if (blackList != null) {
            stmt.bindString(25, blackList);
        }
        Integer tourTime = entity.getTourTime();
        if (tourTime != null) {
            stmt.bindLong(26, tourTime);
        }
        Integer isRecommend = entity.getIsRecommend();
        if (isRecommend != null) {
            stmt.bindLong(27, isRecommend);
        }
        Long recommendTime = entity.getRecommendTime();
        if (recommendTime != null) {
            stmt.bindLong(28, recommendTime);
        }
        Integer gag = entity.getGag();
        if (gag != null) {
            stmt.bindLong(29, gag);
        }
        Long applyTime = entity.getApplyTime();
        if (applyTime != null) {
            // applyTime is a Long like recommendTime and tourStartTime; the long is written as
            // given at parameter 30 with no conversion.
            stmt.bindLong(30, applyTime);
        }
        Integer freeTime = entity.getFreeTime();
        if (freeTime != null) {
            stmt.bindLong(31, freeTime);
        }
        Integer setFreeTime = entity.getSetFreeTime();
        if (setFreeTime != null) {
            stmt.bindLong(32, setFreeTime);
        }
        String balance = entity.getBalance();
        if (balance != null) {
            stmt.bindString(33, balance);
        }
        String myInvitationCode = entity.getMyInvitationCode();
        if (myInvitationCode != null) {
            stmt.bindString(34, myInvitationCode);
        }
        String fillInvitationCode = entity.getFillInvitationCode();
        if (fillInvitationCode != null) {
            stmt.bindString(35, fillInvitationCode);
        }
        Long tourStartTime = entity.getTourStartTime();
        if (tourStartTime != null) {
            stmt.bindLong(36, tourStartTime);
        }
        String identityNum = entity.getIdentityNum();
        if (identityNum != null) {
            stmt.bindString(37, identityNum);
        }
        String other = entity.getOther();
        if (other != null) {
            stmt.bindString(38, other);
        }
        String lifeIcon = entity.getLifeIcon();
        if (lifeIcon != null) {
            stmt.bindString(39, lifeIcon);
        }
        String experience = entity.getExperience();
        if (experience != null) {
            stmt.bindString(40, experience);
        }
        String RYToken = entity.getRYToken();
        if (RYToken != null) {
            // The local variable keeps the property's spelling RYToken and is bound as text at
            // parameter 41, the RYTOKEN column at ordinal 40.
            stmt.bindString(41, RYToken);
        }
        Integer isDishonesty = entity.getIsDishonesty();
        if (isDishonesty != null) {
            stmt.bindLong(42, isDishonesty);
        }
        String areaCode = entity.getAreaCode();
        if (areaCode != null) {
            stmt.bindString(43, areaCode);
        }
        Integer carStatus = entity.getCarStatus();
        if (carStatus != null) {
            stmt.bindLong(44, carStatus);
        }
        String bonus = entity.getBonus();
        if (bonus != null) {
            stmt.bindString(45, bonus);
        }
        Integer isCashBonus = entity.getIsCashBonus();
        if (isCashBonus != null) {
            stmt.bindLong(46, isCashBonus);
        }
        Integer isAllCash = entity.getIsAllCash();
        if (isAllCash != null) {
            // isAllCash has ordinal 46 and goes to parameter 47.
            stmt.bindLong(47, isAllCash);
        }
        Integer guideLv = entity.getGuideLv();
        if (guideLv != null) {
            stmt.bindLong(48, guideLv);
        }
        Integer guideLvStatus = entity.getGuideLvStatus();
        if (guideLvStatus != null) {
            // guideLvStatus is the last column, at parameter 49. A new column needs its own step
            // after this one, in this overload and in the next.
            stmt.bindLong(49, guideLvStatus);
        }
    }

    /**
     * Makes the same bindings as the DatabaseStatement overload, but directly on Android's
     * SQLiteStatement. The two bodies must agree on index and bind type for every field.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GuideInfo entity) {
        // Cleared first here too, because this statement is reused just like the other.
        stmt.clearBindings();

        Long userId = entity.getUserId();
        if (userId != null) {
            // userId binds first here as well; leaving it null on insert again lets SQLite pick
            // the key.
            stmt.bindLong(1, userId);
        }
        Integer userType = entity.getUserType();
        if (userType != null) {
            stmt.bindLong(2, userType);
        }
        String telephone = entity.getTelephone();
        if (telephone != null) {
            stmt.bindString(3, telephone);
        }
        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(4, nickName);
        }
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(5, icon);
        }
        Integer lv = entity.getLv();
        if (lv != null) {
            stmt.bindLong(6, lv);
        }
        String integral = entity.getIntegral();
        if (integral != null) {
            stmt.bindString(7, integral);
        }
        String evaluation = entity.getEvaluation();
        if (evaluation != null) {
            stmt.bindString(8, evaluation);
        }
        String realName = entity.getRealName();
        if (realName != null) {
            stmt.bindString(9, realName);
        }
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(10, location);
        }
        Integer gender = entity.getGender();
        if (gender != null) {
            stmt.bindLong(11, gender);
        }
        Long birthday = entity.getBirthday();
        if (birthday != null) {
            stmt.bindLong(12, birthday);
        }
        String legallyNumber = entity.getLegallyNumber();
        if (legallyNumber != null) {
            stmt.bindString(13, legallyNumber);
        }
        String legallyLanguages = entity.getLegallyLanguages();
        if (legallyLanguages != null) {
            stmt.bindString(14, legallyLanguages);
        }
        String legallyPhotos = entity.getLegallyPhotos();
        if (legallyPhotos != null) {
            stmt.bindString(15, legallyPhotos);
        }
        Long legallyTime = entity.getLegallyTime();
        if (legallyTime != null) {
            stmt.bindLong(16, legallyTime);
        }
        Integer canDriver = entity.getCanDriver();
        if (canDriver != null) {
            stmt.bindLong(17, canDriver);
        }
        Integer canProvideLine = entity.getCanProvideLine();
        if (canProvideLine != null) {
            stmt.bindLong(18, canProvideLine);
        }
        Integer canAnswer = entity.getCanAnswer();
        if (canAnswer != null) {
            stmt.bindLong(19, canAnswer);
        }
        String familiarPlace = entity.getFamiliarPlace();
        if (familiarPlace != null) {
            stmt.bindString(20, familiarPlace);
        }
        String guideKeyword = entity.getGuideKeyword();
        if (guideKeyword != null) {
            stmt.bindString(21, guideKeyword);
        }
        Integer customTourism = entity.getCustomTourism();
        if (customTourism != null) {
            stmt.bindLong(22, customTourism);
        }
        String lifeMotto = entity.getLifeMotto();
        if (lifeMotto != null) {
            stmt.bindString(23, lifeMotto);
        }
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(24, status);
        }
        String blackList = entity.getBlackList();
        if (blackList != null) {
            stmt.bindString(25, blackList);
        }
        Integer tourTime = entity.getTourTime();
        if (tourTime != null) {
            stmt.bindLong(26, tourTime);
        }
        Integer isRecommend = entity.getIsRecommend();
        if (isRecommend != null) {
            stmt.bindLong(27, isRecommend);
        }
        Long recommendTime = entity.getRecommendTime();
        if (recommendTime != null) {
            stmt.bindLong(28, recommendTime);
        }
        Integer gag = entity.getGag();
        if (gag != null) {
            stmt.bindLong(29, gag);
        }
        Long applyTime = entity.getApplyTime();
        if (applyTime != null) {
            stmt.bindLong(30, applyTime);
        }
        Integer freeTime = entity.getFreeTime();
        if (freeTime != null) {
            stmt.bindLong(31, freeTime);
        }
        Integer setFreeTime = entity.getSetFreeTime();
        if (setFreeTime != null) {
            // setFreeTime has ordinal 31, so it goes to parameter 32, matching the other overload.
            stmt.bindLong(32, setFreeTime);
        }
        String balance = entity.getBalance();
        if (balance != null) {
            stmt.bindString(33, balance);
        }
        String myInvitationCode = entity.getMyInvitationCode();
        if (myInvitationCode != null) {
            stmt.bindString(34, myInvitationCode);
        }
        String fillInvitationCode = entity.getFillInvitationCode();
        if (fillInvitationCode != null) {
            stmt.bindString(35, fillInvitationCode);
        }
        Long tourStartTime = entity.getTourStartTime();
        if (tourStartTime != null) {
            stmt.bindLong(36, tourStartTime);
        }
        String identityNum = entity.getIdentityNum();
        if (identityNum != null) {
            stmt.bindString(37, identityNum);
        }
        String other = entity.getOther();
        if (other != null) {
            stmt.bindString(38, other);
        }
        String lifeIcon = entity.getLifeIcon();
        if (lifeIcon != null) {
            stmt.bindString(39, lifeIcon);
        }
        String experience = entity.getExperience();
        if (experience != null) {
            stmt.bindString(40, experience);
        }
        String RYToken = entity.getRYToken();
        if (RYToken != null) {
            // Parameter 41 again carries RYToken as text, matching the RYTOKEN column at ordinal
            // 40.
            stmt.bindString(41, RYToken);
        }
        Integer isDishonesty = entity.getIsDishonesty();
        if (isDishonesty != null) {
            stmt.bindLong(42, isDishonesty);
        }
        String areaCode = entity.getAreaCode();
        if (areaCode != null) {
            stmt.bindString(43, areaCode);
        }
        Integer carStatus = entity.getCarStatus();
        if (carStatus != null) {
            stmt.bindLong(44, carStatus);
        }
        String bonus = entity.getBonus();
        if (bonus != null) {
            stmt.bindString(45, bonus);
        }
        Integer isCashBonus = entity.getIsCashBonus();
        if (isCashBonus != null) {
            stmt.bindLong(46, isCashBonus);
        }
        Integer isAllCash = entity.getIsAllCash();
        if (isAllCash != null) {
            stmt.bindLong(47, isAllCash);
        }
        Integer guideLv = entity.getGuideLv();
        if (guideLv != null) {
            stmt.bindLong(48, guideLv);
        }
        Integer guideLvStatus = entity.getGuideLvStatus();
        if (guideLvStatus != null) {
            // The last binding, parameter 49, must stay in step with the final column of
            // createTable and the last Property.
            stmt.bindLong(49, guideLvStatus);
        }
    }

    /**
     * Reads only the key column, at offset + 0, without building an entity. The isNull check turns
     * a NULL USER_ID into null rather than a number, just as readEntity reads its first argument,
     * so the two never disagree on a row's key.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Builds a new GuideInfo from one cursor row. It passes the 49 columns to the constructor in
     * ordinal order, each read from offset + ordinal, and offset is nonzero when this entity's
     * columns do not start at the first cursor column. Every column is checked with isNull first,
     * so NULL becomes a null field. For example, with offset 3, userId comes from column 3 and
     * guideLvStatus from column 51.
     */
    @Override
    public GuideInfo readEntity(Cursor cursor, int offset) {
        // The argument order must match the constructor's parameter order, which follows the
        // ordinals. Swapping two neighbouring arguments of the same type would still compile and
        // would silently exchange the two values.
        GuideInfo entity = new GuideInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // userId
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // userType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // telephone
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // nickName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // icon
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // lv
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // integral
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // evaluation
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // realName
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // location
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // gender
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // birthday
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // legallyNumber
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // legallyLanguages
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // legallyPhotos
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // legallyTime
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // canDriver
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // canProvideLine
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // canAnswer
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // familiarPlace
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // guideKeyword
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // customTourism
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // lifeMotto
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // status
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // blackList
            cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25), // tourTime
            cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26), // isRecommend
            cursor.isNull(offset + 27) ? null : cursor.getLong(offset + 27), // recommendTime
            cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28), // gag
            cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29), // applyTime
            cursor.isNull(offset + 30) ? null : cursor.getInt(offset + 30), // freeTime
            cursor.isNull(offset + 31) ? null : cursor.getInt(offset + 31), // setFreeTime
            cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32), // balance
            cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33), // myInvitationCode
            cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34), // fillInvitationCode
            cursor.isNull(offset + 35) ? null : cursor.getLong(offset + 35), // tourStartTime
            cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36), // identityNum
            cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37), // other
            cursor.isNull(offset + 38) ? null : cursor.getString(offset + 38), // lifeIcon
            cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39), // experience
            cursor.isNull(offset + 40) ? null : cursor.getString(offset + 40), // RYToken
            cursor.isNull(offset + 41) ? null : cursor.getInt(offset + 41), // isDishonesty
            cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42), // areaCode
            cursor.isNull(offset + 43) ? null : cursor.getInt(offset + 43), // carStatus
            cursor.isNull(offset + 44) ? null : cursor.getString(offset + 44), // bonus
            cursor.isNull(offset + 45) ? null : cursor.getInt(offset + 45), // isCashBonus
            cursor.isNull(offset + 46) ? null : cursor.getInt(offset + 46), // isAllCash
            cursor.isNull(offset + 47) ? null : cursor.getInt(offset + 47), // guideLv
            cursor.isNull(offset + 48) ? null : cursor.getInt(offset + 48) // guideLvStatus
        );
        return entity;
    }

    /**
     * Overwrites every field of an existing GuideInfo from the cursor row instead of creating a
     * new one, reading the same columns at the same offsets as the constructor form. No field is
     * skipped, so a NULL column sets that field to null.
     */
    @Override
    public void readEntity(Cursor cursor, GuideInfo entity, int offset) {
        // userId is overwritten too, so after this call the entity's key is whatever the row
        // holds.
        entity.setUserId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setTelephone(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNickName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIcon(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLv(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setIntegral(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setEvaluation(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setRealName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLocation(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setGender(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        // The cursor getter must follow the Java type in Properties: birthday at offset + 11 is a
        // Long and uses getLong, while gender just before it is an Integer and uses getInt.
        entity.setBirthday(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setLegallyNumber(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setLegallyLanguages(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setLegallyPhotos(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setLegallyTime(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setCanDriver(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setCanProvideLine(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setCanAnswer(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setFamiliarPlace(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setGuideKeyword(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setCustomTourism(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setLifeMotto(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setStatus(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setBlackList(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        // tourTime is an Integer like freeTime and setFreeTime, so it is read with getInt and must
        // fit in an int.
        entity.setTourTime(cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25));
        entity.setIsRecommend(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
        entity.setRecommendTime(cursor.isNull(offset + 27) ? null : cursor.getLong(offset + 27));
        entity.setGag(cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28));
        entity.setApplyTime(cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29));
        entity.setFreeTime(cursor.isNull(offset + 30) ? null : cursor.getInt(offset + 30));
        entity.setSetFreeTime(cursor.isNull(offset + 31) ? null : cursor.getInt(offset + 31));
        entity.setBalance(cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32));
        entity.setMyInvitationCode(cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33));
        entity.setFillInvitationCode(cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34));
        // tourStartTime at offset + 35 uses getLong, so values beyond the int range come back
        // intact.
        entity.setTourStartTime(cursor.isNull(offset + 35) ? null : cursor.getLong(offset + 35));
        entity.setIdentityNum(cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36));
        entity.setOther(cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37));
        entity.setLifeIcon(cursor.isNull(offset + 38) ? null : cursor.getString(offset + 38));
        entity.setExperience(cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39));
        entity.setRYToken(cursor.isNull(offset + 40) ? null : cursor.getString(offset + 40));
        entity.setIsDishonesty(cursor.isNull(offset + 41) ? null : cursor.getInt(offset + 41));
        entity.setAreaCode(cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42));
        entity.setCarStatus(cursor.isNull(offset + 43) ? null : cursor.getInt(offset + 43));
        entity.setBonus(cursor.isNull(offset + 44) ? null : cursor.getString(offset + 44));
        entity.setIsCashBonus(cursor.isNull(offset + 45) ? null : cursor.getInt(offset + 45));
        entity.setIsAllCash(cursor.isNull(offset + 46) ? null : cursor.getInt(offset + 46));
        entity.setGuideLv(cursor.isNull(offset + 47) ? null : cursor.getInt(offset + 47));
        // The last field, read from offset + 48. A new column would be read at offset + 49, both
        // here and in the constructor form.
        entity.setGuideLvStatus(cursor.isNull(offset + 48) ? null : cursor.getInt(offset + 48));
     }

    /**
     * Called after an insert with the row id SQLite reports. Because USER_ID is the INTEGER
     * PRIMARY KEY, that id is the USER_ID value, so it is copied into userId. For example,
     * inserting with userId null into an empty table gives rowId 1, and userId becomes 1. If
     * userId was already set, rowId equals that value.
     */
    @Override
    protected final Long updateKeyAfterInsert(GuideInfo entity, long rowId) {
        entity.setUserId(rowId);
        return rowId;
    }

    /**
     * Returns the key the base class uses for updates, deletes and identity-scope lookups. A null
     * entity yields null here, whereas hasKey does not accept one.
     */
    @Override
    public Long getKey(GuideInfo entity) {
        if(entity != null) {
            return entity.getUserId();
        } else {
            return null;
        }
    }

    /**
     * True once userId is set, which the base class uses to choose between update and insert when
     * saving. It reads entity directly, so entity must not be null.
     */
    @Override
    public boolean hasKey(GuideInfo entity) {
        return entity.getUserId() != null;
    }

    /**
     * Returns true, so the base class treats GuideInfo objects as changeable in place;
     * updateKeyAfterInsert and the setter-based readEntity both write into existing instances.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
