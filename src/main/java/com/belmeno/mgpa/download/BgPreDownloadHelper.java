/*
 * Coordinates background pre-download through the BgPreDownloadProxy singleton. It builds a cloud
 * config from the SDK's stored pre-download settings, initializes the proxy with a download
 * directory, requests new tasks, and trims the pre-download directory by file age and by total
 * size. String commands can set a custom directory, which is cached for the next init, and can
 * start, stop or destroy downloads when the game is in control. Under SDK control it listens for
 * foreground and background switches. It starts downloads in the background when the battery,
 * Wi-Fi and scene checks pass, and stops them in the foreground.
 */
package com.belmeno.mgpa.download;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import com.belmeno.mgpa.gradish.LogTagPrefix;
import com.belmeno.mgpa.gradish.PreDownloadConfig2;
import com.belmeno.mgpa.gradish.SdkConfigHolder;
import com.belmeno.mgpa.gradish.ServerUrlProvider;
import com.belmeno.mgpa.gradish.StatReporter;
import com.belmeno.mgpa.toolkit.constant.SceneID;
import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.ForegroundCallbacks;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import org.json.JSONObject;

public class BgPreDownloadHelper implements ForegroundCallbacks.Listener {

    /**
     * Delay in milliseconds passed to postDelayed before the proxy is started after backgrounding.
     */
    private static final int DELAY_START_TASK = 3;

    public static final String ACTION_CLOSE_PRE_DOWNLOAD = "intent.ACTION_CLOSE_PRE_DOWNLOAD";

    public static final String TAG = LogTagPrefix.TAG_PREFIX + "-PreDownloadMgr";

    /**
     * Seconds since the epoch of the last accepted updateBgPreDownloadNewTask call. It is static,
     * so the whole process shares it, and its starting value of 0 lets the first call through.
     */
    public static long sLastBgPreDownloadUpdateTime = 0;
    public static final String CMD_START_DOWNLOAD = "start";
    public static final String CMD_STOP_DOWNLOAD = "stop";
    public static final String CMD_DESTROY_DOWNLOAD = "destroy";
    public static final String CMD_START_HOTFIX_DOWNLOAD = "startHotfix";
    public static final String CMD_SET_DOWNLOAD_DIR = "setDir";

    private static final String HOTFIX_ROUTE = "/task/pd_pkg_ver_v3";

    private String mDownloadDir;
    /**
     * Stays at the default until initAndFetchTasks finds a stored config; command handling and the
     * background checks read whichever value is current.
     */
    private BgDownloadCloudConfig mCloudConfig = BgDownloadCloudConfig.createDefaultConfig();
    /**
     * Bound to the main looper, so listener add and remove and the delayed start all run on the
     * main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private static volatile BgPreDownloadHelper mInstance;

    /**
     * Double-checked locking; the volatile field makes a fully built instance visible to other
     * threads.
     */
    public static BgPreDownloadHelper getInstance() {
        if (mInstance == null) {
            synchronized (BgPreDownloadHelper.class) {
                if (mInstance == null) {
                    mInstance = new BgPreDownloadHelper();
                }
            }
        }
        return mInstance;
    }

    private int getBatteryLevel() {
        BatteryManager batteryManager = (BatteryManager) AppUtil.getAppContext().getSystemService(Context.BATTERY_SERVICE);
        // Battery charge as a percentage, compared against minBattery in checkCondition.
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    private boolean isPreDownloadScene() {
        String scenesID = DataRecorder.getCurrentSceneId();
        return scenesID.equals(SceneID.MAIN_UI.getSceneID());
    }

    public void initAndFetchHotfixTasks() {
        // Hotfix tasks always initialize in game-controlled mode, whatever the stored whoCtrl is.
        // They use the SDK directory unless setDir cached a valid directory.
        if (DataRecorder.isBgPreDownloadHotfixFuncOpen()) {
            //下载目录
            String downloadDir = checkDownloadDir(mDownloadDir) ? mDownloadDir : SdkUtil.getPreDownloadDir();
            //拉取由游戏自己的cloudctrl控制的hotfix任务
            BgPreDownloadProxy.getInstance().init(true, "game", downloadDir);
            BgPreDownloadProxy.getInstance().startHotfix(ServerUrlProvider.getServerUrl() + HOTFIX_ROUTE);
        }
    }

    public void initAndFetchTasks() {
        //从配置中恢复配置
        PreDownloadConfig2 config = SdkConfigHolder.getInstance().config.preDownloadConfig;

        // With no stored config nothing is initialized and the default config stays. Units are
        // converted here: overdueHours 72 becomes 72*3600*1000 = 259200000 ms, and spaceLimitMb
        // 500 becomes 500*1024*1024 = 524288000 bytes.
        if (config != null) {
            //构造最新云控数据
            mCloudConfig = new BgDownloadCloudConfig(
                    config.whoCtrl,
                    config.enablePreDownload,
                    config.enableNotify,
                    config.minBattery,
                    config.needWifi,
                    config.overdueHours * 3600 * 1000L,
                    DataRecorder.isCallbackFucOpen(),
                    DataRecorder.isBgPreDownloadFuncOpen(),
                    config.spaceLimitMb * 1024L * 1024L,
                    config.extraConfig
            );

            //由game控制或未开启预下载时，从云控拉取任务
            boolean requestFromCloudCtrl = "game".equals(mCloudConfig.getWhoCtrl())
                    || !config.enablePreDownload;
            //下载目录
            String downloadDir = checkDownloadDir(mDownloadDir) ? mDownloadDir : SdkUtil.getPreDownloadDir();
            //初始化预下载
            BgPreDownloadProxy.getInstance().init(requestFromCloudCtrl, mCloudConfig.getWhoCtrl(), downloadDir);
            //更新预下载任务
            BgPreDownloadProxy.getInstance().updateBgPreDownloadNewTask();
            //过期清理
            cleanFiles(mCloudConfig.getFileOverdueTime());
            //空间清理
            cleanFilesBySpace(mCloudConfig.getSpaceLimitation());

            // Only SDK control registers the foreground/background listener; under game control,
            // start, stop and destroy come through handleStrCommand instead.
            if ("tgpa".equals(mCloudConfig.getWhoCtrl())) {
                addForegroundCallbackListener();
            }
        }
    }

    /**
     * Parses cmd as JSON only to capture a setDir directory. Plain-word commands such as start
     * fail to parse and are only logged, because handleStrCommand matches the raw string
     * afterwards.
     */
    private void preProcessCMD(String cmd) {
        try {
            JSONObject jsonObject = new JSONObject(cmd);
            String action = jsonObject.optString("action", "");
            if (StringUtil.isEmpty(action)) {
                return;
            }

            // The directory is not checked here; checkDownloadDir checks it at the next init, and
            // an invalid one falls back to the SDK directory.
            if (action.equals(CMD_SET_DOWNLOAD_DIR)) {
                String dir = jsonObject.optString("dir", "");

                LogUtil.d(TAG, "[preProcessCMD]: set Download dir in: " + dir);

                //缓存下来，在初始化时用
                mDownloadDir = dir;
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "parse BgPreDownLoad value error!");
        }
    }

    public void handleStrCommand(String cmd) {
        LogUtil.d(TAG, "[handleStrCommand]: " + cmd);
        // Runs before the feature checks, so a setDir command is cached even when both
        // pre-download and hotfix are switched off.
        preProcessCMD(cmd);

        if (!DataRecorder.isBgPreDownloadFuncOpen() &&
                !DataRecorder.isBgPreDownloadHotfixFuncOpen()) {
            LogUtil.d(TAG, "[handleStrCommand]: bgPreDownload and hotfix cloudctrl did not open.");
            return;
        }

        if (StringUtil.isEmpty(cmd)) {
            return;
        }

         // Start, stop and destroy are accepted only when whoCtrl is game; startHotfix gets
         // through whenever either feature is open.
         if ((CMD_START_DOWNLOAD.equals(cmd) || CMD_STOP_DOWNLOAD.equals(cmd) || CMD_DESTROY_DOWNLOAD.equals(cmd))
                 && (!"game".equals(mCloudConfig.getWhoCtrl()))) {
            LogUtil.d(TAG, "BgPreDownloadHelper isGameCtrlDownload game ctrl is not open, ple check!");
            return;
        }

        // A JSON setDir command matches no case and ends at default after it has been cached.
        switch (cmd) {
            case CMD_START_DOWNLOAD:
                LogUtil.d(TAG, "Start bgPreDownload by string command.");
                BgPreDownloadProxy.getInstance().start();
                break;
            case CMD_STOP_DOWNLOAD:
                LogUtil.d(TAG, "Stop bgPreDownload by string command.");
                BgPreDownloadProxy.getInstance().stop();
                break;
            case CMD_DESTROY_DOWNLOAD:
                LogUtil.d(TAG, "destroy bgPreDownload by string command.");
                BgPreDownloadProxy.getInstance().destroy();
                break;
            case CMD_START_HOTFIX_DOWNLOAD:
                LogUtil.d(TAG, "Start bgHotfix by string command.");
                BgPreDownloadProxy.getInstance().startHotfix(ServerUrlProvider.getServerUrl() + HOTFIX_ROUTE);
                break;
            default:
                break;
        }
    }

    public void updateBgPreDownloadNewTask() {
        if (!DataRecorder.isBgPreDownloadFuncOpen()) {
            LogUtil.d(TAG, "[updateBgPreDownloadNewTask]: bgPreDownload cloud ctrl did not open.");
            return;
        }

        //防止高频调用
        if (System.currentTimeMillis() / 1000 - sLastBgPreDownloadUpdateTime < 10800) {
            return;
        }
        // The timestamp is stored before the whoCtrl check, so a call blocked by none still uses
        // up the window. 10800 seconds is three hours: an accepted call at t=1000 blocks further
        // calls until t=11800.
        sLastBgPreDownloadUpdateTime = System.currentTimeMillis() / 1000;
        //为非法值，直接拦截后续逻辑
        if ("none".equals(mCloudConfig.getWhoCtrl())) {
            LogUtil.d(TAG, "initAndCheck whoCtrl is none: ");
            return;
        }
        BgPreDownloadProxy.getInstance().updateBgPreDownloadNewTask();

    }

    /**
     * Returns true only for an existing directory that is both readable and writable. An empty
     * path, a missing path or a plain file each return false and log the reason.
     */
    private boolean checkDownloadDir (String dir) {
        if (StringUtil.isEmpty(dir)) {
            LogUtil.e(TAG, "[checkDownloadDir]: path is null.");
            return false;
        } else {
            File f = new File(dir);

            if (!f.exists()) {
                LogUtil.e(TAG, "[checkDownloadDir]: dir do not exits.");
                return false;
            }

            if (!f.isDirectory()) {
                LogUtil.e(TAG, "[checkDownloadDir]: dir is not directory.");
                return false;
            }

            if (f.canWrite() && f.canRead()) {
                return true;
            } else {
                LogUtil.e(TAG, "[checkDownloadDir]: dir can not write or read.");
                return false;
            }
        }
    }

    /**
     * Checks battery, then Wi-Fi if it is required, then the scene, and stops at the first
     * failure. For example, battery 15 against minBattery 20 fails before Wi-Fi is looked at.
     */
    private boolean checkCondition() {
        if (getBatteryLevel() < mCloudConfig.getMinBattery()) {
            LogUtil.d(TAG, "checkCondition false ,battery is not enough, limit: " + String.valueOf(mCloudConfig.getMinBattery()));
            return false;
        }
        if (mCloudConfig.isNeedWifi() && !DeviceUtil.isWifiConnect()) {
            LogUtil.d(TAG, "checkCondition false, need fail");
            return false;
        }
        if (!isPreDownloadScene()) {
            LogUtil.d(TAG, "checkCondition false, not in preDownload scene");
            return false;
        }

        return true;
    }

    public String getBgPreDownload() {
        return BgPreDownloadProxy.getInstance().getBgPreDownload();
    }

    public String getBgPreDownloadFromCache() {
        return BgPreDownloadProxy.getInstance().getBgPreDownloadFromCache();
    }

    /**
     * childProcess处理相关
     */
    public void preProcess() {
        // Any running child process is asked to close before the callback implementation is
        // registered with the proxy again.
        stopChildProcess();
        BgPreDownloadProxy.getInstance().setCallbackImpl();
    }

    /**
     * 若预下载子进程存在，发送广播将其关闭
     */
    public void stopChildProcess() {
        if (AppUtil.hasChildProcess("predownload")) {
            LogUtil.d(TAG, "[stopChildProcess]: stop :" + "predownload");
            Intent intent = new Intent();
            intent.setAction(BgPreDownloadHelper.ACTION_CLOSE_PRE_DOWNLOAD);
            Context context = AppUtil.getAppContext();
            context.sendBroadcast(intent);
        }
    }

    /**
     * 按云控的过期时间删除过期文件
     */
    public void cleanFile() {
        cleanFiles(mCloudConfig.getFileOverdueTime());
    }

    /**
     * 删除过期文件并上报删除结果
     * @param overdueTime 过期时间（毫秒）
     */
    public void cleanFiles(long overdueTime) {
        // Scans the SDK pre-download directory, not a directory cached by setDir, and lists
        // subdirectories as well as files. Each overdue entry is deleted and the result is
        // reported with type 0 whether or not the delete worked; with a 72-hour limit, an entry
        // last modified 73 hours ago qualifies.
        File[] files = new File(SdkUtil.getPreDownloadDir()).listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        for (File file : files) {
            long current = System.currentTimeMillis();
            long modifyTime = file.lastModified();

            if (current - modifyTime >= overdueTime) {
                boolean deleteSuccess = file.delete();
                LogUtil.d(TAG, "[cleanFiles]: delete file: " + file.getName() + " by overdueTime.");

                StatReporter.reportFileDelete(file, deleteSuccess, "0");
            }
        }
    }

    /**
     * 超出空间上限时从最旧的文件开始删除，并上报删除结果
     * @param limit 允许的空间上限
     */
    public void cleanFilesBySpace(long limit) {
        // A negative limit means no limit. A zero limit passes this check, and then every file is
        // deleted, because any total is >= 0.
        if (limit < 0) {
            LogUtil.d(TAG, "[cleanFilesBySpace]: no limit");
            return;
        }

        File root = new File(SdkUtil.getPreDownloadDir());

        long totalSize = 0L;
        LinkedList<File> sortedFiles = new LinkedList<>();
        File[] files = root.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        });

        if (files == null || files.length == 0) {
            return;
        }

        //计算大小
        for (File file : files) {
            sortedFiles.add(file);
            totalSize += file.length();
        }

        LogUtil.d(TAG, "[cleanFilesBySpace]: totalSize: " + totalSize / 1024 / 1024 + " MB celling: " + limit / 1024 / 1024 + " MB");
        // For example, 600 MB of files against a 500 MB limit goes on to trimming, while 400 MB
        // returns here.
        if (totalSize < limit) {
            return;
        }

        //按最后修改时间正序排序
        Collections.sort(sortedFiles, new Comparator<File>() {
            @Override
            public int compare(final File object1, final File object2) {
                return Long.compare(object1.lastModified(), object2.lastModified());
            }
        });

        // Deletes files oldest first until the total drops below the limit, and stops when the
        // list runs out. A failed delete leaves the total as it was and is not reported. Example:
        // with files of 200, 300 and 100 MB in age order and a 500 MB limit, deleting the 200 MB
        // file leaves 400 MB and the loop ends.
        while (totalSize >= limit) {
            final File f = sortedFiles.pollFirst();
            if (f == null) {
                break;
            }
            final long size = f.length();
            if (f.delete()) {
                totalSize -= size;
                LogUtil.d(TAG, "[cleanFilesBySpace]: delete: " + f.getName());

                StatReporter.reportFileDelete(f, true, "1");
            }
        }

        LogUtil.d(TAG, "[cleanFilesBySpace]: trim to " + totalSize / 1024 / 1024 + " MB");
    }

    private void removeForegroundCallbackListener() {
        LogUtil.d(TAG, "[removeForegroundCallbackListener]");
        // Adding and removing are both posted 100 ms later on the main looper instead of running
        // inline.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ForegroundCallbacks.get(AppUtil.getAppContext()).removeListener(BgPreDownloadHelper.this);
            }
        }, 100);
    }

    private void addForegroundCallbackListener() {
        LogUtil.d(TAG, "[addForegroundCallbackListener]");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ForegroundCallbacks.get(AppUtil.getAppContext()).addListener(BgPreDownloadHelper.this);
            }
        }, 100);
    }

    @Override
    public void onBecameForeground() {
        // 当切换到前台时，如果预下载任务已完成就移除前后台切换监听器，并停止预下载服务
        LogUtil.d(TAG, "onBecameForeground");
        // Downloads are stopped each time the app comes to the foreground; the listener is removed
        // only once all tasks are finished.
        if (BgPreDownloadProxy.getInstance().isTasksAllFinish()) {
            LogUtil.d(TAG, "onBecameForeground BgPreDownloadService do not have download tasks, ctrl by sdk: ");
            removeForegroundCallbackListener();
        }
        BgPreDownloadProxy.getInstance().stop();
    }

    @Override
    public void onBecameBackground() {
        LogUtil.d(TAG, "onBecameBackground");
        // 当切换到后台时，如果预下载任务已完成就移除前后台切换监听器
        if (BgPreDownloadProxy.getInstance().isTasksAllFinish()) {
            LogUtil.d(TAG, "onBecameBackground BgPreDownloadService do not have download tasks, ctrl by sdk: ");
            removeForegroundCallbackListener();
            return;
        }
        // Under SDK control, the download starts only if checkCondition passes at the moment the
        // app goes to the background.
        if (checkCondition()) {
            // 延迟3ms后开始预下载
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BgPreDownloadProxy.getInstance().start();
                }
            }, DELAY_START_TASK);
        }
    }
}
