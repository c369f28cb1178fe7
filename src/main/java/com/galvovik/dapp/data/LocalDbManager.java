/*
 * Keeps a single process-wide handle to the local database and passes each call through to its
 * LocalDbDao. init must run before any other instance method, because until then dataBase is null
 * and getDockerDao has no database to use. init builds the database configuration, loads the
 * database implementation class by name and initialises it. The remaining methods are thin
 * wrappers; addApp, updateOpenByPkg and updateOrder also prepare their data before calling the
 * DAO.
 */
package com.galvovik.dapp.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.lifecycle.LiveData;
import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public class LocalDbManager {

    private static LocalDbManager instance;
    /**
     * Creates the instance lazily on first call; the second null check inside the lock stops two
     * threads that pass the first check at the same time from each creating one.
     */
    public static LocalDbManager getInstance(){
        if (instance == null) {
            synchronized (LocalDbManager.class) {
                if (instance == null) {
                    instance = new LocalDbManager();
                }
            }
        }
        return instance;

    }
    private LocalDataBase dataBase;
    private LocalDbDao getDockerDao() {
        return dataBase.getDockerDao();
    }
    public void init (Context context) {
        // The migration container stays empty because no migrations are added to it.
        RoomDatabase.MigrationContainer migrationContainer = new RoomDatabase.MigrationContainer();
        if (context == null) {
            throw new IllegalArgumentException("Cannot provide null context for the database.");
        }

        Executor queryExecutor = ArchTaskExecutor.getIOThreadExecutor();//通用异步任务执行器
        FrameworkSQLiteOpenHelperFactory openHelperFactory = new FrameworkSQLiteOpenHelperFactory();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Uses write-ahead logging unless the activity manager is unavailable or the device
        // reports low RAM, in which case it uses TRUNCATE journaling.
        RoomDatabase.JournalMode journalMode = (activityManager != null && !activityManager.isLowRamDevice()) ? RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING : RoomDatabase.JournalMode.TRUNCATE;//操作模式，处理SQL相关。
        DatabaseConfiguration config = new DatabaseConfiguration(context, "local_db", openHelperFactory, migrationContainer, null, true, journalMode, queryExecutor, true, null);

        Class<LocalDataBase> klass = LocalDataBase.class;
        String packageName = klass.getPackage().getName();
        String fullClassName = klass.getCanonicalName();
        // Derives the implementation class name from LocalDataBase. For
        // com.galvovik.dapp.data.LocalDataBase the package prefix is stripped to give
        // LocalDataBase, dots of nested names become underscores, and _Impl is appended, giving
        // com.galvovik.dapp.data.LocalDataBase_Impl.
        String fullPackageClassName = !packageName.isEmpty() ? fullClassName.substring(packageName.length() + 1) : fullClassName;
        String fullPackageName = fullPackageClassName.replace('.', '_') + "_Impl";
        try {
            String fullPackageImplName;
            if (packageName.isEmpty()) {
                fullPackageImplName = fullPackageName;
            } else {
                fullPackageImplName = packageName + "." + fullPackageName;
            }

            // Reflection needs an accessible no-argument constructor on the implementation class.
            // Each of the three checked failures is rethrown as a RuntimeException, so init either
            // finishes with dataBase set or throws.
            LocalDataBase db = klass.cast(Class.forName(fullPackageImplName).newInstance());
            db.init(config);//传入config
            this.dataBase = db;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("cannot find implementation for " + klass.getCanonicalName() + ". " + fullPackageName + " does not exist");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot access the constructor" + klass.getCanonicalName());
        } catch (InstantiationException e) {
            throw new RuntimeException("Failed to create an instance of " + klass.getCanonicalName());
        }

    }

    public int getNextUserId(String packageName){
        return getDockerDao().getNextUserId(packageName);
    }
    /**
     * A null user id selects every row; any other value is unboxed and used to filter by u_id.
     */
    public LiveData<List<LocalDbBean>> getAllObserve(Integer userId){
        if(userId == null){
            return getDockerDao().getAllObserve();
        }else{
            return getDockerDao().getAllObserve(userId);
        }

    }
    public List<LocalDbBean> getAppAll() {
       return getDockerDao().getAll();
    }
    public List<String> getGroupByPkg(){
        return getDockerDao().getGroupByPkg();
    }
    public List<LocalDbBean> getListByPkg(String packageName){
        return getDockerDao().getListByPkg(packageName);
    }
    public List<Integer> getUsers(){
        return getDockerDao().getUsers();
    }
    /**
     * Sets the flag on the passed item first and writes to the database only when it was false, so
     * repeated calls on the same item do nothing more.
     */
    public void updateOpenByPkg(LocalDbBean item){
        if(!item.isOpened){
            item.isOpened = true;
            getDockerDao().updateOpenByPkg(item.pName,item.uId,true);
        }

    }
    public LocalDbBean addApp(String packageName, int uId, String name, Bitmap icon, String type,String apkFile, ApplicationInfo packageInfo){
        LocalDbDao dockerDao = getDockerDao();
        // The value used as the new bean's a_order is one more than the largest id in the table,
        // not a count of rows.
        int appCount = dockerDao.getNextOrderId();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument does not change the output; a null icon throws
        // here before anything is inserted.
        icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] iconBytes = baos.toByteArray();
        long curTime = System.currentTimeMillis();
        LocalDbBean bean = new LocalDbBean(uId,name, iconBytes,packageName,apkFile,appCount,type,curTime);
        dockerDao.insertOne(bean);
        // The returned bean has the values given here, but insertOne does not set its id from the
        // new row.
        return bean;
    }

    public void deleteByPkgType(String packageName,String type){
         getDockerDao().deleteByPkgType(packageName,type);
    }
    public void deleteOne(int uId,String pName){
        getDockerDao().deleteOne(uId,pName);
    }

    public void updateOrder(List<LocalDbBean> users){
        // Returns early because a CASE with no WHEN branch would not be valid SQL.
        if (users.isEmpty()) {
            return;
        }
        // Keeps the existing set of order values and hands them out again in list order. For
        // example, items with ids 1, 2, 3 and orders 5, 2, 9 sort to 2, 5, 9 and produce WHEN 1
        // THEN 2 WHEN 2 THEN 5 WHEN 3 THEN 9.
        final int[] sortOrders = new int[users.size()];
        for (int i = 0; i < users.size(); i++) {
            sortOrders[i] = users.get(i).aOrder;
        }
        Arrays.sort(sortOrders);

        StringBuilder sql = new StringBuilder();
        sql.append("update DockerBean set app_order = CASE id");

        for (int i = 0; i < users.size(); i++) {
            LocalDbBean item = users.get(i);
            // Ids and orders are ints appended as numbers, so the SQL text needs no quoting or
            // bound parameters.
            sql.append(" WHEN ").append(item.id).append(" THEN ").append(sortOrders[i]);
        }
        // Rows whose id is not listed keep their current value through the ELSE branch.
        sql.append(" ELSE app_order end");
        getDockerDao().updateOrderById(new SimpleSQLiteQuery(sql.toString()));
    }
}
