/*
 * Lists the reads and writes on the installed-app table, keyed by user id and package name. The
 * LiveData queries run again whenever the table changes. updateOrderById takes a raw query, so the
 * caller builds the order update itself.
 */
package com.galvovik.dapp.data;

import androidx.lifecycle.LiveData;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

/**
 * The queries on the LocalDbBean table; LocalDbDao_Impl is their generated implementation.
 */
public interface LocalDbDao {
    void deleteByPkgType(String packageName, String installType);

    void deleteOne(int uId, String packageName);

    List<LocalDbBean> getAll();

    LiveData<List<LocalDbBean>> getAllObserve(int uId);

    LiveData<List<LocalDbBean>> getAllObserve();

    List<String> getGroupByPkg();

    List<LocalDbBean> getListByPkg(String packageName);

    int getNextOrderId();

    int getNextUserId(String pName);

    List<Integer> getUsers();

    void insertOne(LocalDbBean bean);

    void updateOpenByPkg(String packageName, int uId, boolean opened);

    List<Object> updateOrderById(SupportSQLiteQuery query);
}
