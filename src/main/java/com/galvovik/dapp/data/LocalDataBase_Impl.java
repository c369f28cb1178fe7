/*
 * Implements the Room database by hand. createOpenHelper builds the schema on first open, and
 * createInvalidationTracker tells Room that the DockerBean view reads LocalDbBean. getDockerDao
 * hands out one shared DAO. Writes through the view land in the table through its INSTEAD OF
 * trigger, so observers of either name are told about the same rows.
 */
package com.galvovik.dapp.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The generated implementation of LocalDataBase: schema version 1, one table LocalDbBean (and its DockerBean view).
 */
public final class LocalDataBase_Impl extends LocalDataBase {
    private volatile LocalDbDao _localDbDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The schema version handed to SQLite; onCreate runs only when the database file is first
        // created, not on later opens.
        final SupportSQLiteOpenHelper.Callback _openCallback = new SupportSQLiteOpenHelper.Callback(1) {
            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `LocalDbBean` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `u_id` INTEGER NOT NULL, `a_name` TEXT, `a_icon` BLOB, `p_name` TEXT, `apk_path` TEXT, `a_order` INTEGER NOT NULL, `install_type` TEXT, `install_time` INTEGER NOT NULL, `is_opened` INTEGER NOT NULL)");
                // LocalDbManager.updateOrder writes the order as DockerBean.app_order: the same rows under those names
                db.execSQL("CREATE VIEW IF NOT EXISTS `DockerBean` AS SELECT `id`, `a_order` AS `app_order` FROM `LocalDbBean`");
                // SQLite cannot update a view directly. This trigger turns an UPDATE of
                // DockerBean.app_order into an update of a_order on the LocalDbBean row with the
                // same id.
                db.execSQL("CREATE TRIGGER IF NOT EXISTS `DockerBean_update` INSTEAD OF UPDATE ON `DockerBean` BEGIN UPDATE `LocalDbBean` SET `a_order` = NEW.`app_order` WHERE `id` = OLD.`id`; END");
            }

            @Override
            public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Keeps the opened database and starts change tracking on it, so LiveData queries
                // are invalidated by later writes.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        };
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        // Maps the view to the table it reads, so an observer of DockerBean is woken by any write
        // to LocalDbBean.
        final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(1);
        final Set<String> _tableDockerBean = new HashSet<String>(1);
        _tableDockerBean.add("LocalDbBean");
        _viewTables.put("dockerbean", _tableDockerBean);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "LocalDbBean");
    }

    @Override
    public void clearAllTables() {
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        // The delete runs in one transaction, so observers see every row go at once. If the delete
        // throws, endTransaction in the finally block rolls it back.
        super.beginTransaction();
        try {
            _db.execSQL("DELETE FROM `LocalDbBean`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public LocalDbDao getDockerDao() {
        // Double-checked creation: the volatile field is read without a lock on the fast path, and
        // the lock keeps two threads from ever creating two DAOs.
        if (_localDbDao != null) {
            return _localDbDao;
        }
        synchronized (this) {
            if (_localDbDao == null) {
                _localDbDao = new LocalDbDao_Impl(this);
            }
            return _localDbDao;
        }
    }
}
