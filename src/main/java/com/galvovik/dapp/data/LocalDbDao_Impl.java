/*
 * Implements LocalDbDao on a RoomDatabase for the LocalDbBean table. The insert goes through an
 * insertion adapter, and the two deletes and the is_opened update run reusable shared statements
 * inside a transaction. Reads build a RoomSQLiteQuery, walk the cursor and turn each row into a
 * LocalDbBean. The insert binds the ten columns by position, the queries read them back by name,
 * and is_opened is stored as 1 or 0. Both getAllObserve variants return LiveData that re-runs its
 * query on the query executor whenever the invalidation tracker reports a write to LocalDbBean.
 */
package com.galvovik.dapp.data;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class LocalDbDao_Impl implements LocalDbDao {
    /**
     * Database that every statement and query runs against; it also provides the transaction
     * calls, the query executor and the invalidation tracker used by the observable queries.
     */
    private final RoomDatabase db;

    /**
     * Prepares and binds the INSERT used by insertOne; like the shared statements below, it reuses
     * one compiled statement across calls.
     */
    private final EntityInsertionAdapter<LocalDbBean> insertionAdapterOfLocalDbBean;

    /**
     * The reusable statements below are taken with acquire() and must be given back with release()
     * in a finally block, even when execution throws.
     */
    private final SharedSQLiteStatement preparedStmtOfDeleteByPkgType;

    /**
     * Deletes the rows that match both a user id and a package name; used by deleteOne.
     */
    private final SharedSQLiteStatement preparedStmtOfDeleteOne;

    /**
     * Sets is_opened for the rows that match both a package name and a user id; used by
     * updateOpenByPkg.
     */
    private final SharedSQLiteStatement preparedStmtOfUpdateOpenByPkg;

    /**
     * Only creates the statement holders here; each one supplies its SQL through createQuery when
     * it is first acquired.
     */
    public LocalDbDao_Impl(RoomDatabase database) {
        this.db = database;
        this.insertionAdapterOfLocalDbBean = new EntityInsertionAdapter<LocalDbBean>(database) {
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so a new bean whose id is still 0 is inserted
                // without an explicit key. INSERT OR ABORT makes a constraint conflict throw
                // instead of replacing or skipping the row.
                return "INSERT OR ABORT INTO `LocalDbBean`(`id`,`u_id`,`a_name`,`a_icon`,`p_name`,`apk_path`,`a_order`,`install_type`,`install_time`,`is_opened`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            // Bind indexes follow the column list in createQuery: 1 id, 2 u_id, 3 a_name, 4
            // a_icon, 5 p_name, 6 apk_path, 7 a_order, 8 install_type, 9 install_time, 10
            // is_opened. Reordering either side breaks the mapping without any error.
            public void bind(SupportSQLiteStatement statement, LocalDbBean value) {
                statement.bindLong(1, value.id);
                statement.bindLong(2, value.uId);
                // Null object fields are bound as SQL NULL, because bindString and bindBlob do not
                // take null values.
                if (value.aName == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.aName);
                }
                if (value.aIcon == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindBlob(4, value.aIcon);
                }
                if (value.pName == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.pName);
                }
                if (value.apkPath == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.apkPath);
                }
                statement.bindLong(7, value.aOrder);
                if (value.installType == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.installType);
                }
                statement.bindLong(9, value.installTime);
                final int _tmp;
                // Booleans are stored as 1 or 0; the queries below read any nonzero value back as
                // true.
                _tmp = value.isOpened ? 1 : 0;
                statement.bindLong(10, _tmp);
            }
        };
        this.preparedStmtOfDeleteByPkgType = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // If either argument is null it is bound as NULL, and "= NULL" never matches in
                // SQL, so the call deletes nothing.
                final String _query = "delete from LocalDbBean where p_name = ? and install_type= ?";
                return _query;
            }
        };
        this.preparedStmtOfDeleteOne = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "delete from LocalDbBean where u_id = ? and p_name = ?";
                return _query;
            }
        };
        this.preparedStmtOfUpdateOpenByPkg = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Parameter order is the new flag first, then package name, then user id;
                // updateOpenByPkg binds in that same order.
                final String _query = "update LocalDbBean set is_opened = ? where p_name = ? and u_id = ?";
                return _query;
            }
        };
    }

    @Override
    public void deleteByPkgType(String packageName, String installType) {
        // The statement is acquired before the transaction starts and released in the finally
        // block after endTransaction, so it goes back to the holder even when binding or execution
        // throws.
        final SupportSQLiteStatement _stmt = this.preparedStmtOfDeleteByPkgType.acquire();
        this.db.beginTransaction();
        try {
            if (packageName == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, packageName);
            }
            if (installType == null) {
                _stmt.bindNull(2);
            } else {
                _stmt.bindString(2, installType);
            }
            // If executeUpdateDelete throws, setTransactionSuccessful is skipped and
            // endTransaction rolls the delete back.
            _stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.preparedStmtOfDeleteByPkgType.release(_stmt);
        }
    }

    @Override
    public void deleteOne(int uId, String packageName) {
        // Same acquire, transaction and release sequence as deleteByPkgType; it removes every row
        // that has this user id and package name.
        final SupportSQLiteStatement _stmt = this.preparedStmtOfDeleteOne.acquire();
        this.db.beginTransaction();
        try {
            _stmt.bindLong(1, uId);
            if (packageName == null) {
                _stmt.bindNull(2);
            } else {
                _stmt.bindString(2, packageName);
            }
            _stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.preparedStmtOfDeleteOne.release(_stmt);
        }
    }

    @Override
    public List<LocalDbBean> getAll() {
        // Returns every row regardless of user, ascending by a_order.
        final String _sql = "SELECT * FROM LocalDbBean ORDER BY a_order ASC";
        // The second argument of acquire is the count of bind parameters, 0 here because the SQL
        // has none.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.db.query(_statement);
        try {
            // Column indexes are looked up by name once, before the loop; getColumnIndexOrThrow
            // throws if the table lacks one of these columns.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfUId = _cursor.getColumnIndexOrThrow("u_id");
            final int _cursorIndexOfAName = _cursor.getColumnIndexOrThrow("a_name");
            final int _cursorIndexOfAIcon = _cursor.getColumnIndexOrThrow("a_icon");
            final int _cursorIndexOfPName = _cursor.getColumnIndexOrThrow("p_name");
            final int _cursorIndexOfApkPath = _cursor.getColumnIndexOrThrow("apk_path");
            final int _cursorIndexOfAOrder = _cursor.getColumnIndexOrThrow("a_order");
            final int _cursorIndexOfInstallType = _cursor.getColumnIndexOrThrow("install_type");
            final int _cursorIndexOfInstallTime = _cursor.getColumnIndexOrThrow("install_time");
            final int _cursorIndexOfIsOpened = _cursor.getColumnIndexOrThrow("is_opened");
            // The list is presized to the cursor's row count; an empty table gives an empty list,
            // not null.
            final List<LocalDbBean> _result = new ArrayList<LocalDbBean>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final LocalDbBean _item;
                final int _tmpUId;
                _tmpUId = _cursor.getInt(_cursorIndexOfUId);
                final String _tmpAName;
                _tmpAName = _cursor.getString(_cursorIndexOfAName);
                final byte[] _tmpAIcon;
                _tmpAIcon = _cursor.getBlob(_cursorIndexOfAIcon);
                final String _tmpPName;
                _tmpPName = _cursor.getString(_cursorIndexOfPName);
                final String _tmpApkPath;
                _tmpApkPath = _cursor.getString(_cursorIndexOfApkPath);
                final int _tmpAOrder;
                _tmpAOrder = _cursor.getInt(_cursorIndexOfAOrder);
                final String _tmpInstallType;
                _tmpInstallType = _cursor.getString(_cursorIndexOfInstallType);
                final long _tmpInstallTime;
                _tmpInstallTime = _cursor.getLong(_cursorIndexOfInstallTime);
                // The eight-argument constructor takes every column except id and is_opened, so
                // those two are assigned on the new object afterwards.
                _item = new LocalDbBean(_tmpUId,_tmpAName,_tmpAIcon,_tmpPName,_tmpApkPath,_tmpAOrder,_tmpInstallType,_tmpInstallTime);
                _item.id = _cursor.getInt(_cursorIndexOfId);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsOpened);
                _item.isOpened = _tmp != 0;
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query released in finally, so both happen even when row
            // conversion throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<LocalDbBean>> getAllObserve(int uId) {
        final String _sql = "SELECT * FROM LocalDbBean where u_id = ? ORDER BY a_order ASC";
        // The second argument to RoomSQLiteQuery.acquire is the number of bind parameters in the
        // SQL, which here is one.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, uId);
        // The query runs on the database's query executor, and the returned LiveData is the
        // ComputableLiveData's getLiveData().
        return new ComputableLiveData<List<LocalDbBean>>(db.getQueryExecutor()) {
            // Holds the table observer; it is created on the first compute and kept afterwards, so
            // it is registered only once per LiveData.
            public InvalidationTracker.Observer observer;
            public List<LocalDbBean> compute() {
                if (observer == null) {
                    // The observer watches only the LocalDbBean table, so writes to other tables
                    // do not trigger a recompute.
                    observer = new InvalidationTracker.Observer("LocalDbBean") {
                        @Override
                        public void onInvalidated(Set<String> set) {
                            // Marks the LiveData stale, which schedules compute again on the query
                            // executor and publishes the fresh list to active observers.
                            invalidate();
                        }
                    };
                    db.getInvalidationTracker().addObserver(observer);
                }
                final List<LocalDbBean> _result;
                // The same bound statement is reused for every recompute, so it is not released
                // here; the row mapping is the same as in getAll.
                final Cursor _cursor = db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfUId = _cursor.getColumnIndexOrThrow("u_id");
                    final int _cursorIndexOfAName = _cursor.getColumnIndexOrThrow("a_name");
                    final int _cursorIndexOfAIcon = _cursor.getColumnIndexOrThrow("a_icon");
                    final int _cursorIndexOfPName = _cursor.getColumnIndexOrThrow("p_name");
                    final int _cursorIndexOfApkPath = _cursor.getColumnIndexOrThrow("apk_path");
                    final int _cursorIndexOfAOrder = _cursor.getColumnIndexOrThrow("a_order");
                    final int _cursorIndexOfInstallType = _cursor.getColumnIndexOrThrow("install_type");
                    final int _cursorIndexOfInstallTime = _cursor.getColumnIndexOrThrow("install_time");
                    final int _cursorIndexOfIsOpened = _cursor.getColumnIndexOrThrow("is_opened");
                    _result = new ArrayList<LocalDbBean>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final LocalDbBean _item;
                        final int _tmpUId;
                        _tmpUId = _cursor.getInt(_cursorIndexOfUId);
                        final String _tmpAName;
                        _tmpAName = _cursor.getString(_cursorIndexOfAName);
                        final byte[] _tmpAIcon;
                        _tmpAIcon = _cursor.getBlob(_cursorIndexOfAIcon);
                        final String _tmpPName;
                        _tmpPName = _cursor.getString(_cursorIndexOfPName);
                        final String _tmpApkPath;
                        _tmpApkPath = _cursor.getString(_cursorIndexOfApkPath);
                        final int _tmpAOrder;
                        _tmpAOrder = _cursor.getInt(_cursorIndexOfAOrder);
                        final String _tmpInstallType;
                        _tmpInstallType = _cursor.getString(_cursorIndexOfInstallType);
                        final long _tmpInstallTime;
                        _tmpInstallTime = _cursor.getLong(_cursorIndexOfInstallTime);
                        _item = new LocalDbBean(_tmpUId,_tmpAName,_tmpAIcon,_tmpPName,_tmpApkPath,_tmpAOrder,_tmpInstallType,_tmpInstallTime);
                        _item.id = _cursor.getInt(_cursorIndexOfId);
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsOpened);
                        _item.isOpened = _tmp != 0;
                        _result.add(_item);
                    }
                } finally {
                    _cursor.close();
                }
                // Each recompute returns a new list and never changes one that was already
                // published.
                return _result;
            }
            @Override
            public void finalize() {
                // The shared query object is released only when this LiveData holder is finalized,
                // because compute may still need it until then.
                _statement.release();
            }
        }.getLiveData();
    }

    @Override
    public LiveData<List<LocalDbBean>> getAllObserve() {
        // Same observable query as the user-filtered variant, but with no WHERE clause and no bind
        // parameter, so it covers every user.
        final String _sql = "SELECT * FROM LocalDbBean ORDER BY a_order ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<List<LocalDbBean>>(db.getQueryExecutor()) {
            public InvalidationTracker.Observer observer;
            public List<LocalDbBean> compute() {
                if (observer == null) {
                    observer = new InvalidationTracker.Observer("LocalDbBean") {
                        @Override
                        public void onInvalidated(Set<String> set) {
                            invalidate();
                        }
                    };
                    db.getInvalidationTracker().addObserver(observer);
                }
                final List<LocalDbBean> _result;
                final Cursor _cursor = db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfUId = _cursor.getColumnIndexOrThrow("u_id");
                    final int _cursorIndexOfAName = _cursor.getColumnIndexOrThrow("a_name");
                    final int _cursorIndexOfAIcon = _cursor.getColumnIndexOrThrow("a_icon");
                    final int _cursorIndexOfPName = _cursor.getColumnIndexOrThrow("p_name");
                    final int _cursorIndexOfApkPath = _cursor.getColumnIndexOrThrow("apk_path");
                    final int _cursorIndexOfAOrder = _cursor.getColumnIndexOrThrow("a_order");
                    final int _cursorIndexOfInstallType = _cursor.getColumnIndexOrThrow("install_type");
                    final int _cursorIndexOfInstallTime = _cursor.getColumnIndexOrThrow("install_time");
                    final int _cursorIndexOfIsOpened = _cursor.getColumnIndexOrThrow("is_opened");
                    _result = new ArrayList<LocalDbBean>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final LocalDbBean _item;
                        final int _tmpUId;
                        _tmpUId = _cursor.getInt(_cursorIndexOfUId);
                        final String _tmpAName;
                        _tmpAName = _cursor.getString(_cursorIndexOfAName);
                        final byte[] _tmpAIcon;
                        _tmpAIcon = _cursor.getBlob(_cursorIndexOfAIcon);
                        final String _tmpPName;
                        _tmpPName = _cursor.getString(_cursorIndexOfPName);
                        final String _tmpApkPath;
                        _tmpApkPath = _cursor.getString(_cursorIndexOfApkPath);
                        final int _tmpAOrder;
                        _tmpAOrder = _cursor.getInt(_cursorIndexOfAOrder);
                        final String _tmpInstallType;
                        _tmpInstallType = _cursor.getString(_cursorIndexOfInstallType);
                        final long _tmpInstallTime;
                        _tmpInstallTime = _cursor.getLong(_cursorIndexOfInstallTime);
                        _item = new LocalDbBean(_tmpUId,_tmpAName,_tmpAIcon,_tmpPName,_tmpApkPath,_tmpAOrder,_tmpInstallType,_tmpInstallTime);
                        _item.id = _cursor.getInt(_cursorIndexOfId);
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsOpened);
                        _item.isOpened = _tmp != 0;
                        _result.add(_item);
                    }
                } finally {
                    _cursor.close();
                }
                return _result;
            }
            @Override
            public void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    @Override
    public List<String> getGroupByPkg() {
        // Returns each package name that has at least one row with install_type app, one entry per
        // package.
        final String _sql = "SELECT p_name FROM LocalDbBean where install_type=\"app\" GROUP BY p_name";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.db.query(_statement);
        try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final String _item;
                // The result has a single column, so it is read by position 0.
                _item = _cursor.getString(0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<LocalDbBean> getListByPkg(String packageName) {
        // A null package name is bound as NULL, which matches no row, so the result is empty.
        final String _sql = "SELECT * FROM LocalDbBean where p_name = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (packageName == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, packageName);
        }
        final Cursor _cursor = this.db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfUId = _cursor.getColumnIndexOrThrow("u_id");
            final int _cursorIndexOfAName = _cursor.getColumnIndexOrThrow("a_name");
            final int _cursorIndexOfAIcon = _cursor.getColumnIndexOrThrow("a_icon");
            final int _cursorIndexOfPName = _cursor.getColumnIndexOrThrow("p_name");
            final int _cursorIndexOfApkPath = _cursor.getColumnIndexOrThrow("apk_path");
            final int _cursorIndexOfAOrder = _cursor.getColumnIndexOrThrow("a_order");
            final int _cursorIndexOfInstallType = _cursor.getColumnIndexOrThrow("install_type");
            final int _cursorIndexOfInstallTime = _cursor.getColumnIndexOrThrow("install_time");
            final int _cursorIndexOfIsOpened = _cursor.getColumnIndexOrThrow("is_opened");
            final List<LocalDbBean> _result = new ArrayList<LocalDbBean>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final LocalDbBean _item;
                final int _tmpUId;
                _tmpUId = _cursor.getInt(_cursorIndexOfUId);
                final String _tmpAName;
                _tmpAName = _cursor.getString(_cursorIndexOfAName);
                final byte[] _tmpAIcon;
                _tmpAIcon = _cursor.getBlob(_cursorIndexOfAIcon);
                final String _tmpPName;
                _tmpPName = _cursor.getString(_cursorIndexOfPName);
                final String _tmpApkPath;
                _tmpApkPath = _cursor.getString(_cursorIndexOfApkPath);
                final int _tmpAOrder;
                _tmpAOrder = _cursor.getInt(_cursorIndexOfAOrder);
                final String _tmpInstallType;
                _tmpInstallType = _cursor.getString(_cursorIndexOfInstallType);
                final long _tmpInstallTime;
                _tmpInstallTime = _cursor.getLong(_cursorIndexOfInstallTime);
                _item = new LocalDbBean(_tmpUId,_tmpAName,_tmpAIcon,_tmpPName,_tmpApkPath,_tmpAOrder,_tmpInstallType,_tmpInstallTime);
                _item.id = _cursor.getInt(_cursorIndexOfId);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsOpened);
                _item.isOpened = _tmp != 0;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int getNextOrderId() {
        // Computes one more than the largest id, for example ids 3 and 7 give 8. An aggregate
        // without GROUP BY always yields one row, so on an empty table the cursor still has a row
        // whose value is NULL.
        final String _sql = "SELECT MAX(id) + 1 FROM LocalDbBean";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.db.query(_statement);
        try {
            final int _result;
            // The else branch with 0 runs only if the cursor has no row at all.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int getNextUserId(String pName) {
        // One more than the highest u_id stored for this package, for example u_ids 0 and 2 give
        // 3. For a package with no rows the single result row holds NULL.
        final String _sql = "SELECT MAX(u_id) + 1 FROM LocalDbBean where p_name = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (pName == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, pName);
        }
        final Cursor _cursor = this.db.query(_statement);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Integer> getUsers() {
        // Returns each distinct user id in the table, one entry per id.
        final String _sql = "SELECT u_id FROM LocalDbBean GROUP BY u_id";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.db.query(_statement);
        try {
            final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Integer _item;
                // A NULL u_id is kept as a null Integer instead of being read as a number.
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getInt(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insertOne(LocalDbBean bean) {
        // The single insert runs in its own transaction. If insert throws, for example on an ABORT
        // conflict, nothing is committed and the exception propagates.
        this.db.beginTransaction();
        try {
            // The row id the database assigns is not written back into bean.id by this call.
            this.insertionAdapterOfLocalDbBean.insert(bean);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void updateOpenByPkg(String packageName, int uId, boolean opened) {
        final SupportSQLiteStatement _stmt = this.preparedStmtOfUpdateOpenByPkg.acquire();
        this.db.beginTransaction();
        final int _tmp;
        // The flag is converted to 1 or 0 before binding, matching how bind and the readers handle
        // is_opened.
        _tmp = opened ? 1 : 0;
        try {
            _stmt.bindLong(1, _tmp);
            if (packageName == null) {
                _stmt.bindNull(2);
            } else {
                _stmt.bindString(2, packageName);
            }
            _stmt.bindLong(3, uId);
            _stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.preparedStmtOfUpdateOpenByPkg.release(_stmt);
        }
    }

    @Override
    public List<Object> updateOrderById(SupportSQLiteQuery query) {
        // Runs the caller's query directly through db.query, with no transaction and no statement
        // release, because the caller owns the query object.
        final Cursor _cursor = this.db.query(query);
        try {
            final List<Object> _result = new ArrayList<Object>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Object _item;
                // Row contents are not read; the returned list has one placeholder Object per row,
                // so only its size carries information.
                _item = new Object();
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }
}
