/*
 * Maps TouristInfo objects to TOURIST_INFO rows for greenDAO's AbstractDao, using the user id
 * itself as the Long key. Writes bind fields to statement parameters 1 to 3 and reads take cursor
 * columns offset to offset + 2, so the order in Properties, in CREATE TABLE and in both of these
 * must stay the same. Because USER_ID is the INTEGER PRIMARY KEY, a given user id is stored as is,
 * while a null one is replaced by the row id SQLite assigns.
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
 * DAO for table "TOURIST_INFO", in the form greenDAO's generator writes for TouristInfo.
 */
public class TouristInfoDao extends AbstractDao<TouristInfo, Long> {

    public static final String TABLENAME = "TOURIST_INFO";

    /**
     * Properties of entity TouristInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * USER_ID is the key column, so a plain insert of a user id that is already stored fails
         * on the primary key.
         */
        public final static Property UserId = new Property(0, Long.class, "userId", true, "USER_ID");
        public final static Property NickName = new Property(1, String.class, "nickName", false, "NICK_NAME");
        public final static Property Icon = new Property(2, String.class, "icon", false, "ICON");
    }


    public TouristInfoDao(DaoConfig config) {
        super(config);
    }

    public TouristInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left as it is, rows included.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"TOURIST_INFO\" (" + //
                "\"USER_ID\" INTEGER PRIMARY KEY ," + // 0: userId
                "\"NICK_NAME\" TEXT ," + // 1: nickName
                "\"ICON\" TEXT );"); // 2: icon
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TOURIST_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TouristInfo entity) {
        // Clearing is needed because the statement is reused; null fields stay unbound and are
        // written as SQL NULL instead of the previous entity's values.
        stmt.clearBindings();

        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(1, userId);
        }
        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(2, nickName);
        }
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(3, icon);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TouristInfo entity) {
        // Must bind the same indices as the DatabaseStatement overload.
        stmt.clearBindings();

        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(1, userId);
        }
        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(2, nickName);
        }
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(3, icon);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column offset + 0; a NULL becomes null, not a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TouristInfo readEntity(Cursor cursor, int offset) {
        // offset points at USER_ID; the next two columns are nickName and icon.
        TouristInfo entity = new TouristInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // userId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // nickName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // icon
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TouristInfo entity, int offset) {
        // Updates an existing object in place with the same mapping, so NULL columns clear its
        // fields.
        entity.setUserId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNickName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIcon(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }

    @Override
    protected final Long updateKeyAfterInsert(TouristInfo entity, long rowId) {
        // After an insert with a null user id, this is how the assigned id reaches the object;
        // with a given id, rowId is that same id.
        entity.setUserId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TouristInfo entity) {
        if(entity != null) {
            return entity.getUserId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TouristInfo entity) {
        // Needs a non-null entity; only getKey also accepts null.
        return entity.getUserId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
