/*
 * Maps RCTargetInfo objects to RCTARGET_INFO rows for greenDAO's AbstractDao, keyed by the Long in
 * _id. bindValues fills statement parameters, readKey and readEntity read a cursor row back, and
 * updateKeyAfterInsert stores the new row id. The Properties ordinal, the CREATE TABLE column
 * order, the bind index (ordinal + 1) and the cursor index (offset + ordinal) must agree, so
 * moving or adding a column means changing all of them.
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
 * DAO for table "RCTARGET_INFO", in the form greenDAO's generator writes for RCTargetInfo.
 */
public class RCTargetInfoDao extends AbstractDao<RCTargetInfo, Long> {

    public static final String TABLENAME = "RCTARGET_INFO";

    /**
     * Properties of entity RCTargetInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0, _id, is the single primary key, so loads, updates and deletes by key all use
         * it.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TargetId = new Property(1, String.class, "targetId", false, "TARGET_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Portrait = new Property(3, String.class, "portrait", false, "PORTRAIT");
    }


    public RCTargetInfoDao(DaoConfig config) {
        super(config);
    }

    public RCTargetInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this on an existing table does nothing instead of
        // failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"RCTARGET_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TARGET_ID\" TEXT ," + // 1: targetId
                "\"NAME\" TEXT ," + // 2: name
                "\"PORTRAIT\" TEXT );"); // 3: portrait
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Removes the table together with all its rows.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RCTARGET_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RCTargetInfo entity) {
        // The statement is reused, so old bindings are cleared first; a null field is then left
        // unbound and stored as SQL NULL. A null id lets SQLite choose the INTEGER PRIMARY KEY,
        // usually one more than the largest id.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String targetId = entity.getTargetId();
        if (targetId != null) {
            stmt.bindString(2, targetId);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        String portrait = entity.getPortrait();
        if (portrait != null) {
            stmt.bindString(4, portrait);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RCTargetInfo entity) {
        // Must bind exactly as the DatabaseStatement overload does.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String targetId = entity.getTargetId();
        if (targetId != null) {
            stmt.bindString(2, targetId);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        String portrait = entity.getPortrait();
        if (portrait != null) {
            stmt.bindString(4, portrait);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // isNull comes first so a NULL _id gives null rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public RCTargetInfo readEntity(Cursor cursor, int offset) {
        // offset is where this entity's four columns start in the row; it is nonzero when other
        // columns come before them.
        RCTargetInfo entity = new RCTargetInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // targetId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // portrait
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, RCTargetInfo entity, int offset) {
        // Refills an existing object in place, replacing every field, with null for NULL columns.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTargetId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPortrait(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }

    @Override
    protected final Long updateKeyAfterInsert(RCTargetInfo entity, long rowId) {
        // rowId equals the stored _id because that column is INTEGER PRIMARY KEY, so writing it
        // back lets the same object be updated or deleted later.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(RCTargetInfo entity) {
        // Accepts null, whereas hasKey needs a non-null entity.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(RCTargetInfo entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
