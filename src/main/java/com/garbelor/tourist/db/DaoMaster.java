/*
 * Entry point for the four tables. Its static helpers create or drop all of them on a given
 * Database. An instance registers each DAO class with the base class, collecting their configs in
 * daoConfigMap. newSession then hands that map and the same database to a DaoSession.
 */
package com.garbelor.tourist.db;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs, creates and drops their tables and opens
 * sessions. In the form greenDAO's generator writes it.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        CityInfoDao.createTable(db, ifNotExists);
        GuideInfoDao.createTable(db, ifNotExists);
        RCTargetInfoDao.createTable(db, ifNotExists);
        TouristInfoDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        CityInfoDao.dropTable(db, ifExists);
        GuideInfoDao.dropTable(db, ifExists);
        RCTargetInfoDao.dropTable(db, ifExists);
        TouristInfoDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(CityInfoDao.class);
        registerDaoClass(GuideInfoDao.class);
        registerDaoClass(RCTargetInfoDao.class);
        registerDaoClass(TouristInfoDao.class);
    }

    public DaoSession newSession() {
        // The Session identity scope keeps one object per key within a session, so the same row
        // loaded twice yields the same instance.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
