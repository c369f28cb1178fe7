/*
 * A single instance keeps the config, the task list and the stopped flag in volatile fields, and
 * all network work runs on one daemon thread, so a fetch queued before a start finishes before
 * downloads begin. init must succeed before updateTask or start do anything; updateTask and
 * startHotfix replace the whole task list, and runDownloads walks it, skipping completed packages,
 * telling the callback after each package and reporting overall progress. stop only sets a flag
 * that the running package download is given to poll; destroy also drops the tasks and the config.
 */
package com.belmeno.mgpa.bgdownload;

import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg;
import com.belmeno.mgpa.gradish.LogTagPrefix;
import com.belmeno.mgpa.gradish.ServerUrlProvider;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Background pre-download of game packages: fetches a task list ({"tasks":[{"name","url","size"}]},
 * urls relative to the list's own), then downloads the packages one by one into the download
 * folder, reporting progress. Network work runs in order on one background thread.
 */
public class BgPreDownloadManager {
    private static final String TAG = LogTagPrefix.PREFIX + "-BgPreDownloadManager";
    private static final String TASK_ROUTE = "/task/pd_pkg_list";
    private static final BgPreDownloadManager sInstance = new BgPreDownloadManager();

    /**
     * One thread runs fetches and download runs strictly in submission order; as a daemon it never
     * holds the process open.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mgpa-predownload");
        t.setDaemon(true);
        return t;
    });
    private volatile PreDownloadConfig mConfig;
    /**
     * Swapped as a whole by fetchTasks and destroy; runDownloads only changes the statuses of its
     * entries.
     */
    private volatile PreDownloadJobInfo mJobInfo = new PreDownloadJobInfo();
    private volatile IBgPreDownloadCallback mCallback;
    /**
     * Starts true, so nothing runs until start.
     */
    private volatile boolean mStopped = true;
    /**
     * Set after each finished package in runDownloads and served by queryTask(true).
     */
    private volatile String mCachedSummary = "";

    public static BgPreDownloadManager getInstance() {
        return sInstance;
    }

    /**
     * False when the download folder can not be made.
     */
    public boolean init(PreDownloadConfig config) {
        // init may be called again; a new config replaces the old one only when its folder exists
        // or can be made.
        File dir = new File(config.downloadDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LogUtil.e(TAG, "[init]: can not make download dir " + dir);
            return false;
        }
        mConfig = config;
        return true;
    }

    public void setBgPreDownloadCallback(IBgPreDownloadCallback callback) {
        mCallback = callback;
    }

    public PreDownloadJobInfo getTasks() {
        return mJobInfo;
    }

    /**
     * Fetches the task list from the cloud, when the config asks for it.
     */
    public void updateTask() {
        // Read once into a local, so a concurrent destroy cannot null it between the checks.
        PreDownloadConfig config = mConfig;
        if (config == null || !config.requestFromCloud) {
            return;
        }
        // An unset or empty taskUrl falls back to ServerUrlProvider's url plus the task route; the
        // fetch itself runs later on the worker thread.
        String url = config.taskUrl == null || config.taskUrl.isEmpty()
                ? ServerUrlProvider.getServerUrl() + TASK_ROUTE : config.taskUrl;
        mExecutor.execute(() -> fetchTasks(url));
    }

    /**
     * The fetch is queued before the download run and the single thread keeps that order, so the
     * run uses the new list; if the fetch fails, the previous list is downloaded.
     */
    public void startHotfix(String url) {
        mExecutor.execute(() -> fetchTasks(url));
        start();
    }

    /**
     * Each call queues another run; one queued behind a run that finished finds the stopped flag
     * set again and returns at once.
     */
    public void start() {
        mStopped = false;
        mExecutor.execute(this::runDownloads);
    }

    /**
     * Takes effect only where the running package download polls the flag, and makes queued runs
     * return at once.
     */
    public void stop() {
        mStopped = true;
    }

    /**
     * Queued download runs then find no config and return.
     */
    public void destroy() {
        stop();
        mJobInfo = new PreDownloadJobInfo();
        mConfig = null;
    }

    /**
     * The summary of the tasks as JSON; from the cache, the one last sent to the callback.
     */
    public String queryTask(boolean fromCache) {
        // The cached text is the one computed after the last finished package, empty before any.
        if (fromCache) {
            return mCachedSummary;
        }
        // Each entry lists name, size and status name, and running is the inverse of the stopped
        // flag, e.g.
        // {"running":true,"tasks":[{"name":"a.pak","size":1024,"status":"DOWNLOADING"}]}.
        JSONObject summary = new JSONObject();
        JSONArray tasks = new JSONArray();
        try {
            for (PreDownloadJobInfo.PreDownloadPkgInfo task : mJobInfo.fileTasks) {
                tasks.put(new JSONObject().put("name", task.pkg.name).put("size", task.pkg.size)
                        .put("status", task.status.name()));
            }
            summary.put("running", !mStopped).put("tasks", tasks);
        } catch (JSONException e) {
            LogUtil.e(TAG, "[queryTask]: " + e.getMessage());
        }
        return summary.toString();
    }

    private void fetchTasks(String url) {
        try {
            // Runs on the worker thread; the 10-second connect and read timeouts bound how long it
            // delays later queued work.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any non-200 status, or any failure below, leaves the previous task list in place.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                in.transferTo(body);
            }
            // The body is decoded as UTF-8; a missing "tasks" array throws and is caught below.
            JSONArray tasks = new JSONObject(body.toString(StandardCharsets.UTF_8.name())).getJSONArray("tasks");
            PreDownloadJobInfo jobInfo = new PreDownloadJobInfo();
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                // Only the last path segment of name is kept, so a task name "sub/a.pak" is stored
                // as "a.pak".
                PreDownloadPkg pkg = new PreDownloadPkg(new File(task.getString("name")).getName(),
                        new URL(new URL(url), task.getString("url")), task.optLong("size", 0));
                jobInfo.fileTasks.add(new PreDownloadJobInfo.PreDownloadPkgInfo(pkg));
            }
            // The new list, with new entry objects, replaces the old one only after every entry
            // parsed, so statuses of the previous list are dropped.
            mJobInfo = jobInfo;
            LogUtil.d(TAG, "[fetchTasks]: " + tasks.length() + " tasks from " + url);
        } catch (Exception e) {
            LogUtil.e(TAG, "[fetchTasks]: " + url + " failed: " + e);
        }
    }

    private void runDownloads() {
        PreDownloadConfig config = mConfig;
        // Nothing happens without a config, or when stop, destroy or a finished earlier run set
        // the flag before this queued run began.
        if (config == null || mStopped) {
            return;
        }
        File dir = new File(config.downloadDir);
        // Sizes of packages already COMPLETE count as done up front, so progress continues from
        // there: tasks of 40, 60 and 100 with the first complete start at 40 of 200.
        long total = 0;
        final AtomicLong done = new AtomicLong();
        for (PreDownloadJobInfo.PreDownloadPkgInfo task : mJobInfo.fileTasks) {
            total += task.pkg.size;
            if (task.status == PreDownloadPkg.DownloadStatus.COMPLETE) {
                done.addAndGet(task.pkg.size);
            }
        }
        final long totalSize = total;
        for (PreDownloadJobInfo.PreDownloadPkgInfo task : mJobInfo.fileTasks) {
            if (task.status == PreDownloadPkg.DownloadStatus.COMPLETE) {
                continue;
            }
            // Marked DOWNLOADING, so a queryTask from another thread shows it while the download
            // runs.
            task.status = PreDownloadPkg.DownloadStatus.DOWNLOADING;
            long before = done.get();
            try {
                // The download returns the package's status; it gets the stopped flag to poll, and
                // each count it reports is added to done.
                task.status = task.pkg.download(dir, () -> mStopped, n -> {
                    if (totalSize > 0) {
                        // Progress is capped at 99 until the run ends: 150 done of 200 reports 75.
                        // With total size 0 only the final 100 is sent.
                        progress((int) Math.min(99, done.addAndGet(n) * 100 / totalSize));
                    }
                });
            } catch (IOException e) {
                // An IOException marks this package FAILED and the run goes on with the next one.
                LogUtil.e(TAG, "[runDownloads]: " + task.pkg.name + " failed: " + e.getMessage());
                task.status = PreDownloadPkg.DownloadStatus.FAILED;
            }
            // A pause reports -1 and ends the run before the final 100.
            if (task.status == PreDownloadPkg.DownloadStatus.PAUSED) {
                done.set(before);
                progress(-1);
                return;
            }
            // Every package that did not pause produces one event and a refreshed summary.
            HashMap<String, String> event = new HashMap<>();
            event.put("name", task.pkg.name);
            event.put("status", task.status.name());
            IBgPreDownloadCallback callback = mCallback;
            // The cache is refreshed even without a callback, so queryTask(true) stays current.
            mCachedSummary = queryTask(false);
            if (callback != null) {
                callback.reportInGamePreDownload(event);
                callback.notifyCurrentBgDownloadInfo(mCachedSummary);
            }
        }
        // Marks the run over, so further queued runs return at once until start is called again.
        mStopped = true;
        // 100 is sent even when some packages FAILED.
        progress(100);
    }

    /**
     * Progress goes out only with a callback and a config whose reportProgress is on; -1 is sent
     * when a package pauses.
     */
    private void progress(int value) {
        IBgPreDownloadCallback callback = mCallback;
        if (callback != null && mConfig != null && mConfig.reportProgress) {
            callback.onTotalProgressChange(value);
        }
    }
}
