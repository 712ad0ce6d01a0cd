/*
 * Upgrades the database by dropping every generated table and recreating it empty, so existing
 * rows are lost.
 */
package com.garbelor.tourist.db.upgrade;

import com.garbelor.tourist.db.DaoMaster;

import org.greenrobot.greendao.database.Database;

public class Migrator2 extends AbstractMigrator {

    @Override
    public void onUpgrade(Database database) {
        // Passing true drops only tables that exist, so a missing table causes no error.
        DaoMaster.dropAllTables(database, true);
        DaoMaster.createAllTables(database, true);
    }

}
