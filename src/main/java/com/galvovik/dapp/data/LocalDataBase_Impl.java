package com.galvovik.dapp.data;

import android.database.sqlite.SQLiteOpenHelper;

import funkernel.c9;

/**
 * The generated implementation of LocalDataBase: schema version 1, one table LocalDbBean (and its DockerBean view).
 */
public final class LocalDataBase_Impl extends LocalDataBase {
    private volatile LocalDbDao _localDbDao;

    @Override
    protected SQLiteOpenHelper createOpenHelper(c9 configuration) {
        return configuration.sqliteOpenHelperFactory.create(configuration.context, configuration.name, 1,
                db -> {
                    db.execSQL("CREATE TABLE IF NOT EXISTS `LocalDbBean` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `u_id` INTEGER NOT NULL, `a_name` TEXT, `a_icon` BLOB, `p_name` TEXT, `apk_path` TEXT, `a_order` INTEGER NOT NULL, `install_type` TEXT, `install_time` INTEGER NOT NULL, `is_opened` INTEGER NOT NULL)");
                    // LocalDbManager.updateOrder writes the order as DockerBean.app_order: the same rows under those names
                    db.execSQL("CREATE VIEW IF NOT EXISTS `DockerBean` AS SELECT `id`, `a_order` AS `app_order` FROM `LocalDbBean`");
                    db.execSQL("CREATE TRIGGER IF NOT EXISTS `DockerBean_update` INSTEAD OF UPDATE ON `DockerBean` BEGIN UPDATE `LocalDbBean` SET `a_order` = NEW.`app_order` WHERE `id` = OLD.`id`; END");
                });
    }

    @Override
    public LocalDbDao getDockerDao() {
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
