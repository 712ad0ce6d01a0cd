/*
 * Builds one greenDAO session over a single Database that owns a DAO for each of CityInfo,
 * GuideInfo, RCTargetInfo and TouristInfo. The constructor takes each DAO's config from the shared
 * map, gives it an identity scope of the requested type, builds the DAO on that config and
 * registers it under its entity class. The getters then hand out those same instances, and clear
 * empties all four identity scopes together.
 */
package com.garbelor.tourist.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig cityInfoDaoConfig;
    private final DaoConfig guideInfoDaoConfig;
    private final DaoConfig rCTargetInfoDaoConfig;
    private final DaoConfig touristInfoDaoConfig;

    private final CityInfoDao cityInfoDao;
    private final GuideInfoDao guideInfoDao;
    private final RCTargetInfoDao rCTargetInfoDao;
    private final TouristInfoDao touristInfoDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold an entry for each of the four DAO classes, since a missing one makes
        // get return null and the clone call throw. Cloning first means initIdentityScope acts on
        // this session's config rather than the map's entry.
        cityInfoDaoConfig = daoConfigMap.get(CityInfoDao.class).clone();
        cityInfoDaoConfig.initIdentityScope(type);

        guideInfoDaoConfig = daoConfigMap.get(GuideInfoDao.class).clone();
        guideInfoDaoConfig.initIdentityScope(type);

        rCTargetInfoDaoConfig = daoConfigMap.get(RCTargetInfoDao.class).clone();
        rCTargetInfoDaoConfig.initIdentityScope(type);

        touristInfoDaoConfig = daoConfigMap.get(TouristInfoDao.class).clone();
        touristInfoDaoConfig.initIdentityScope(type);

        // Configs are prepared before this point because each DAO is built on its config and on
        // this session.
        cityInfoDao = new CityInfoDao(cityInfoDaoConfig, this);
        guideInfoDao = new GuideInfoDao(guideInfoDaoConfig, this);
        rCTargetInfoDao = new RCTargetInfoDao(rCTargetInfoDaoConfig, this);
        touristInfoDao = new TouristInfoDao(touristInfoDaoConfig, this);

        // Registering maps each entity class to its DAO so the inherited session methods that take
        // an entity or a class can find it.
        registerDao(CityInfo.class, cityInfoDao);
        registerDao(GuideInfo.class, guideInfoDao);
        registerDao(RCTargetInfo.class, rCTargetInfoDao);
        registerDao(TouristInfo.class, touristInfoDao);
    }
    
    /**
     * Drops the cached entities of every identity scope, so later loads read from the database
     * again.
     */
    public void clear() {
        cityInfoDaoConfig.clearIdentityScope();
        guideInfoDaoConfig.clearIdentityScope();
        rCTargetInfoDaoConfig.clearIdentityScope();
        touristInfoDaoConfig.clearIdentityScope();
    }

    public CityInfoDao getCityInfoDao() {
        return cityInfoDao;
    }

    public GuideInfoDao getGuideInfoDao() {
        return guideInfoDao;
    }

    public RCTargetInfoDao getRCTargetInfoDao() {
        return rCTargetInfoDao;
    }

    public TouristInfoDao getTouristInfoDao() {
        return touristInfoDao;
    }

}
