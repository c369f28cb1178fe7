/*
 * Holds one shared pair of thread pools and lets callers submit tasks to them, getting true or
 * false back instead of an exception. Both pools stay null until init() runs, so any submit before
 * that returns false. The shared pool runs up to five threads with a ten-slot queue. The single
 * pool takes a new task only while no task is running. Both pools log rejected tasks through one
 * shared handler.
 */
package com.belmeno.tgpatask.transceivertool.util;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池管理类
 */
public class ThreadPoolManager {

    /**
     * 获取 ThreadPoolManager 实例对象
     */
    public static ThreadPoolManager getInstance() {
        // The holder class is initialized on the first call here, so the instance is created once,
        // lazily, with no locking in this method.
        return ThreadPoolManagerInstance.INSTANCE;
    }

    /**
     * 通过缓存线程执行任务，若线程队列正常且尚未关闭则执行。
     */
    public boolean executeTaskByCachedExecutor(Runnable task) {
        /**
         * 判定线程池的运行状态，若正常运行，则执行否则返回false
         */
        if (null != cachedThreadPoolExecutor && !cachedThreadPoolExecutor.isShutdown() && !cachedThreadPoolExecutor.isTerminating() && !cachedThreadPoolExecutor.isTerminated()) {
            // 检查队列中任务数量是否达到上限，若达到，拒绝执行，直接返回
            if (cachedThreadPoolExecutor.getQueue().size() >= cacheQueueSize) {
                // Once the queue holds cacheQueueSize tasks (10 by default), the task is refused
                // here instead of being handed to the executor.
                LogUtil.e(ConfigConsts.LOG_TAG, "cachedThreadPoolExecutor queue is full");
                return false;
            }
            // 正常执行任务，返回true
            cachedThreadPoolExecutor.execute(task);
            return true;
        }
        // Reached when init() was never called or the pool has been shut down.
        LogUtil.e(ConfigConsts.LOG_TAG, "cachedThreadPoolExecutor is null or shutdown");
        return false;
    }

    /**
     * 通过单线程执行任务，若线程队列正常且尚未关闭则执行。
     */
    public boolean executeTaskBySingleExecutor(Runnable task) {
        /**
         * 判定线程池的运行状态，若正常运行，则执行否则返回false
         */
        if (null != singleThreadPoolExecutor && !singleThreadPoolExecutor.isShutdown() && !singleThreadPoolExecutor.isTerminating() && !singleThreadPoolExecutor.isTerminated()) {
            // 检查是否已有任务在执行，若有，拒绝执行，直接返回
            if (singleThreadPoolExecutor.getActiveCount() >= 1) {
                // A task is refused while another one is running, even though the executor's queue
                // still has room for one more.
                LogUtil.e(ConfigConsts.LOG_TAG, "singleThreadPoolExecutor queue is full");
                return false;
            }
            // 正常执行任务，返回true
            singleThreadPoolExecutor.execute(task);
            return true;
        }
        LogUtil.e(ConfigConsts.LOG_TAG, "singleThreadPoolExecutor is null or shutdown");
        return false;
    }
    
    /** 初始化 */
    public void init() {

        // 初始化可同时执行的并发为5个的线程池
        if (null == this.cachedThreadPoolExecutor || this.cachedThreadPoolExecutor.isShutdown()) {
            // Core size is 0, so idle threads end after cacheKeepAlive seconds. The queue capacity
            // equals the limit checked on submit. A pool that is still running is kept when init
            // is called again.
            this.cachedThreadPoolExecutor = new ThreadPoolExecutor(0, cacheMaxPoolSize, cacheKeepAlive, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(cacheQueueSize), handler);
        }

        // 初始化可同时执行的并发为1个的单线程执行器
        if (null == this.singleThreadPoolExecutor || this.singleThreadPoolExecutor.isShutdown()) {
            // One thread that never times out and a one-slot queue; a pool found shut down is
            // replaced by a new one.
            this.singleThreadPoolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(1), handler);
        }
    }
    /**
     * Both pools share this handler, so a task the executor rejects is only logged: execute
     * returns normally and the submit methods still report true.
     */
    RejectedExecutionHandler handler = new RejectedExecutionHandler() {

        @Override
        public void rejectedExecution(Runnable runable, ThreadPoolExecutor executor) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("execute runable ERROR:%s,%s", runable.toString(),executor.toString()));
        }
    };
    // 带缓存的线程池
    ThreadPoolExecutor cachedThreadPoolExecutor;

    // 单线程线程池
    ThreadPoolExecutor singleThreadPoolExecutor;

    // 最大线程并发数量
    int cacheMaxPoolSize = 5;

    // 非核心线程空闲存活时间
    int cacheKeepAlive = 10;

    // 任务等待队列长度
    int cacheQueueSize = 10;



    /**
     * 构造方法，初始化需另行调用 init()。
     */
    private ThreadPoolManager() {
    }

    /**
     * 用于创建 ThreadPoolManager 实例对象的对象
     */
    private static class ThreadPoolManagerInstance {
        private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    }
}
