/*
 * Wraps the background pre-download manager singleton behind one entry point that logs failures
 * instead of throwing them. init builds a PreDownloadConfig from its arguments and sets a
 * usability flag only when the manager's init reports success. destroy, start, startHotfix, stop,
 * updateBgPreDownloadNewTask and isTasksAllFinish check that flag first, so they do nothing, or
 * report finished, until init has succeeded. The two query methods and setCallbackImpl call the
 * manager without that check. Every method except getInstance and getBgPreDownloadFromCache
 * catches any Throwable, logs it and returns its fallback value.
 */
package com.belmeno.mgpa.download;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.mgpa.bgdownload.CtrlRole;
import com.belmeno.mgpa.bgdownload.IBgPreDownloadCallback;
import com.belmeno.mgpa.bgdownload.PreDownloadConfig;
import com.belmeno.mgpa.bgdownload.PreDownloadJobInfo;
import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg;
import com.belmeno.mgpa.gradish.LogTagPrefix;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.HashMap;
import java.util.List;

public class BgPreDownloadProxy {
    private static final String TAG = LogTagPrefix.PREFIX + "BgDownloadProxy";

    /**
     * Set to true only by a successful init and never cleared in this class, not even by destroy.
     */
    private boolean isSDKUsable = false;
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile BgPreDownloadProxy mInstance;

    public static BgPreDownloadProxy getInstance() {
        if (mInstance == null) {
            synchronized (BgPreDownloadProxy.class) {
                if (mInstance == null) {
                    mInstance = new BgPreDownloadProxy();
                }
            }
        }
        return mInstance;
    }

    /**
     * Inverts the usability flag and logs at debug level each time a guarded call is skipped.
     */
    private boolean isSDKUnavailable() {
        if (!isSDKUsable) {
            LogUtil.d(TAG, "[checkSDKUsable]: BgPreDownload SDK is unusable.");
            return true;
        }
        return false;
    }

    public void destroy() {
        try {
            if (isSDKUnavailable()) return;

            BgPreDownloadManager.getInstance().destroy();
        } catch (Throwable throwable) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: destroy fail by " + throwable.getMessage());
        }
    }

    public String getBgPreDownload() {
        try {
            // Not gated by the usability flag. Any failure, including the manager being absent,
            // yields an empty string.
            return BgPreDownloadManager.getInstance().queryTask(false);
        } catch (Throwable throwable) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: getSummary fail by " + throwable.getMessage());
        }

        return "";
    }

    public String getBgPreDownloadFromCache() {
        try {
            return BgPreDownloadManager.getInstance().queryTask(true);
        } catch (NoClassDefFoundError throwable) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: get cached summary fail by " + throwable.getMessage());
        }

        return "";
    }

    /**
     * synchronized so concurrent inits run one at a time. A false result or a thrown error leaves
     * the flag unchanged. Once it is true, a later failing init cannot reset it.
     */
    public synchronized void init(boolean enable, String role, String downloadDir) {
        try {
            // The role string is converted with CtrlRole.toCtrlRole. The remaining arguments, 0L,
            // an empty string and true, are fixed for every call.
            PreDownloadConfig config = new PreDownloadConfig(enable, downloadDir, 0L, "", CtrlRole.toCtrlRole(role), true);
            if (BgPreDownloadManager.getInstance().init(config)) {
                isSDKUsable = true;
            }
        } catch (Throwable throwable) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: init fail by " + throwable.getMessage());
        }
    }

    /**
     * Reports true whenever there is nothing to wait for: the SDK is unusable, there is no job
     * info, the task list is null or empty, or the check itself throws.
     */
    public boolean isTasksAllFinish() {
        try {
            if (isSDKUnavailable()) return true;

            PreDownloadJobInfo jobInfo = BgPreDownloadManager.getInstance().getTasks();
            if (jobInfo == null) return true;

            List<PreDownloadJobInfo.PreDownloadPkgInfo> fileTasks = jobInfo.fileTasks;
            if (fileTasks == null || fileTasks.isEmpty()) {
                return true;
            }

            PreDownloadPkg.DownloadStatus status;
            for (PreDownloadJobInfo.PreDownloadPkgInfo task : fileTasks) {
                status = task.status;
                // FAILED counts as finished, as does COMPLETE. For statuses [COMPLETE, FAILED] the
                // loop ends and returns true. For [COMPLETE, X], where X is any other status, it
                // returns false at the second task.
                if (status != PreDownloadPkg.DownloadStatus.COMPLETE && status != PreDownloadPkg.DownloadStatus.FAILED) return false;
            }
            return true;
        } catch (Throwable throwable) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: isTaskFinish fail by " + throwable.getMessage());
        }

        return true;
    }

    public void setCallbackImpl() {
        try {
            BgPreDownloadManager.getInstance().setBgPreDownloadCallback(
                    new IBgPreDownloadCallback() {
                        // One wrapper is created per setCallbackImpl call, when the anonymous
                        // callback is instantiated. All three callbacks below forward to it
                        // unchanged.
                        final BgPreDownloadCallbackImpl mWrapper = new BgPreDownloadCallbackImpl();

                        @Override
                        public void notifyCurrentBgDownloadInfo(String info) {
                            mWrapper.notifyCurrentBgDownloadInfo(info);
                        }

                        @Override
                        public void onTotalProgressChange(int progress) {
                            mWrapper.onTotalProgressChange(progress);
                        }

                        @Override
                        public void reportInGamePreDownload(HashMap<String, String> clickData) {
                            mWrapper.reportInGamePreDownload(clickData);
                        }
                    });
        } catch (Throwable throwable) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: setCallbackImpl fail by " + throwable.getMessage());
        }
    }

    public void start() {
        try {
            if (isSDKUnavailable()) return;

            BgPreDownloadManager.getInstance().start();
        } catch (Throwable throwable) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: start fail by " + throwable.getMessage());
        }
    }

    public void startHotfix(String url) {
        try {
            if (isSDKUnavailable()) return;

            // The url is passed through as given, with no checks here.
            BgPreDownloadManager.getInstance().startHotfix(url);
        } catch (Throwable throwable) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: start fail by " + throwable.getMessage());
        }
    }

    public void stop() {
        try {
            if (isSDKUnavailable()) return;

            BgPreDownloadManager.getInstance().stop();
        } catch (Throwable throwable) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: stop fail by " + throwable.getMessage());
        }
    }

    public void updateBgPreDownloadNewTask() {
        try {
            if (isSDKUnavailable()) return;

            // Guarded like start and stop, so nothing is updated until init has succeeded.
            BgPreDownloadManager.getInstance().updateTask();
        } catch (Throwable throwable) {
            LogUtil.e(TAG, "[BgPreDownloadProxy]: updateTask fail by " + throwable.getMessage());
        }
    }
}
