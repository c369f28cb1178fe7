package com.galvovik.dapp.data;

import funkernel.jr;

/**
 * The Room database "local_db" of the installed apps; LocalDbManager loads its generated
 * LocalDataBase_Impl by name.
 */
public abstract class LocalDataBase extends jr {
    public abstract LocalDbDao getDockerDao();
}
