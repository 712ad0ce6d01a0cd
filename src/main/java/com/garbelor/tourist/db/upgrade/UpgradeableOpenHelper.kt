/*
 * Supplies a greenDAO open helper fixed at schema version 1. A new database clears the app's
 * current user and creates every table. An upgrade runs one reflectively loaded migrator per
 * version step, in ascending order, and stops at the first step that fails.
 */
package com.garbelor.tourist.db.upgrade

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.garbelor.tourist.App
import com.garbelor.tourist.Candy
import com.garbelor.tourist.logd
import com.garbelor.tourist.loge
import com.garbelor.tourist.db.DaoMaster

import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.database.DatabaseOpenHelper

/**
 * Open helper that creates the schema and upgrades it one version at a time
 * using the matching migrator classes
 */
class UpgradeableOpenHelper : DatabaseOpenHelper {

    constructor(context: Context, name: String) : super(context, name, 1)

    constructor(context: Context, name: String, factory: SQLiteDatabase.CursorFactory) :
            super(context, name, factory, 1)

    override fun onCreate(db: Database?) {
        App.get().setCurrentUser(null)
        Candy.logd("greenDAO Creating tables for schema version 1")
        DaoMaster.createAllTables(db, false)
    }

    override fun onUpgrade(db: Database?, oldVersion: Int, newVersion: Int) {
        logd("greenDAO Upgrading schema from version $oldVersion to $newVersion")
        var version = oldVersion
        while (version < newVersion) {
            // The class name comes from AbstractMigrator's package, so going from version 3 loads
            // Migrator4, which must have a no-argument constructor.
            try {
                // MigratorN in this package upgrades the schema to version N
                Class.forName(AbstractMigrator::class.java.`package`.name + ".Migrator" + (version + 1))
                        .newInstance().run {
                            // A class that is not an AbstractMigrator fails this cast, and the
                            // catch below handles it.
                            this as AbstractMigrator
                            onUpgrade(db!!)
                        }
            } catch (e: Exception) {
                e.printStackTrace()
                loge("greenDAO Could not migrate from schema from schema: $version to ${version + 1}")
                // Later steps would build on a schema this step left unfinished, so none of them
                // run.
                break
            }
            version++
        }
    }
}
