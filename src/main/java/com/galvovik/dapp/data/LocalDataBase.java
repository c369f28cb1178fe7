/*
 * Declares the Room database that stores the installed-app rows and hands out its one DAO.
 */
package com.galvovik.dapp.data;

import androidx.room.RoomDatabase;

/**
 * The Room database "local_db" of the installed apps; LocalDbManager loads its generated
 * LocalDataBase_Impl by name.
 */
public abstract class LocalDataBase extends RoomDatabase {
    public abstract LocalDbDao getDockerDao();
}
