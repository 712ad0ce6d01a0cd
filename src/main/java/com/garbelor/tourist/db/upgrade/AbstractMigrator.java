/*
 * Subclasses run the schema changes for one version step directly on the greenDAO Database they
 * are given.
 */
package com.garbelor.tourist.db.upgrade;

import org.greenrobot.greendao.database.Database;

/**
 * One schema step: MigratorN brings the database from version N - 1 to N. UpgradeableOpenHelper
 * finds the class by that name.
 */
public abstract class AbstractMigrator {

    public abstract void onUpgrade(Database database);

}
