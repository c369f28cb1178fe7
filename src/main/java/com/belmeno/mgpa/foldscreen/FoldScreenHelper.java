/*
 * Tracks the device's fold posture as one of the STATUS_* ints, starting at UNKNOWN, and reports
 * changes to a single listener. Activities feed it through onActivityStart and
 * onActivityConfigurationChange, which try WindowFoldDetector, then LegacyFoldDetector. When
 * neither is supported, onActivityStart subscribes to Jetpack WindowManager layout updates, which
 * MyExecutor delivers on the main thread to LayoutStateChangeCallback. Every path ends in
 * notifyFoldChange, which stores the status and calls the listener only when the value differs
 * from the last one. onActivityStop removes that layout subscription.
 */
package com.belmeno.mgpa.foldscreen;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.belmeno.mgpa.foldscreen.impl.FoldDeviceChecker;
import com.belmeno.mgpa.foldscreen.impl.LegacyFoldDetector;
import com.belmeno.mgpa.foldscreen.impl.WindowFoldDetector;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * 折叠屏适配工具类
 * 1、用于判断当前Android设备是否为折叠屏
 * 2、用于判断当前屏幕是否已折叠
 * 3、用于注册屏幕折叠状态监听器
 */
public class FoldScreenHelper {
    private static final String TAG = "MGPA-FoldScreenHelper";

    public static final int UNKNOWN = -1;
    public static final int STATUS_FLAT = 0;
    public static final int STATUS_HALF_FOLD = 1;
    public static final int STATUS_FOLD = 2;

    /**
     * Created eagerly with the class. getInstance returns this same object.
     */
    public static final FoldScreenHelper INSTANCE = new FoldScreenHelper();
    /**
     * Static and single-slot: registering replaces any earlier listener, and registering null
     * stops notifications.
     */
    private static OnFoldChangeNotifier mListener;
    /**
     * Written only by notifyFoldChange.
     */
    private int mFoldStatus = UNKNOWN;
    private Context mAppContext = null;

    /**
     * Assigned only in onActivityStart's fallback branch, and replaced with a new adapter on each
     * such start.
     */
    private WindowInfoTrackerCallbackAdapter windowInfoTracker;
    private final LayoutStateChangeCallback layoutStateChangeCallback = new LayoutStateChangeCallback();
    private final MyExecutor mExecutor = new MyExecutor();

    public static FoldScreenHelper getInstance() {
        return INSTANCE;
    }

    private FoldScreenHelper() {

    }

    private void notifyFoldChange(int foldStatus) {
        // Deduplicates updates: two successive reports of STATUS_FLAT store the value once and
        // call the listener once.
        if (foldStatus == mFoldStatus) {
            return;
        }
        mFoldStatus = foldStatus;
        if (mListener != null) {
            mListener.onFoldChange(foldStatus);
        }
    }

    /**
     * Null until init is called with a non-null context.
     */
    public Context getAppContext() {
        return mAppContext;
    }

    /**
     * 获取当前Android设备的折叠状态
     *
     * @return 当前折叠状态。对应FoldScreenHelper相关常量
     */
    public int getFoldStatus() {
        return mFoldStatus;
    }

    /**
     * 初始化，保存ApplicationContext
     *
     * @param context 任意Context，内部取其ApplicationContext
     */
    public void init(Context context) {
        // A null context is ignored, and any earlier context is kept.
        if (context != null) {
            mAppContext = context.getApplicationContext();
        }
    }

    /**
     * 判断当前Android设备是否为折叠屏
     *
     * @return true-是折叠屏；false-不是折叠屏
     */
    public boolean isFoldDevice() {
        return FoldDeviceChecker.isFoldDevice();
    }

    /**
     * 根据Activity配置变化更新折叠屏状态
     *
     * @param activity Activity
     * @param config   Configuration
     */
    public void onActivityConfigurationChange(Activity activity, Configuration config) {
        try {
            // Same detector order as onActivityStart, but with no layout-listener fallback here.
            if (WindowFoldDetector.isSupported()) {
                notifyFoldChange(WindowFoldDetector.getFoldStatus(activity));
            } else if (LegacyFoldDetector.isSupported()) {
                notifyFoldChange(LegacyFoldDetector.getFoldStatus(activity));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void onActivityStart(Activity activity) {
        try {
            if (WindowFoldDetector.isSupported()) {
                notifyFoldChange(WindowFoldDetector.getFoldStatus(activity));
            } else if (LegacyFoldDetector.isSupported()) {
                notifyFoldChange(LegacyFoldDetector.getFoldStatus(activity));
            } else {
                // Used only when neither detector is supported. Layout updates then reach
                // LayoutStateChangeCallback through MyExecutor, on the main thread.
                windowInfoTracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.Companion.getOrCreate(activity));
                windowInfoTracker.addWindowLayoutInfoListener(activity, mExecutor, layoutStateChangeCallback);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void onActivityStop(Activity activity) {
        try {
            // The field keeps its adapter after removal. It is null only if the fallback branch
            // never ran.
            if (windowInfoTracker != null) {
                windowInfoTracker.removeWindowLayoutInfoListener(layoutStateChangeCallback);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册折叠屏状态变化监听器
     */
    public void registerFoldChangeListener(OnFoldChangeNotifier listener) {
        // Stored statically, so the listener is shared with every reference to the singleton.
        mListener = listener;
    }

    public class LayoutStateChangeCallback implements Consumer<WindowLayoutInfo> {
        @Override
        public void accept(WindowLayoutInfo windowLayoutInfo) {
            try {
                List<DisplayFeature> displayFeatures = windowLayoutInfo.getDisplayFeatures();
                int resultStatus = mFoldStatus;
                // A layout with no display features is treated as fully folded.
                if (displayFeatures.isEmpty()) {
                    resultStatus = STATUS_FOLD;
                } else {
                    // Only the first feature is examined. A non-folding feature, or a state other
                    // than FLAT or HALF_OPENED, leaves resultStatus equal to mFoldStatus, so
                    // notifyFoldChange does nothing.
                    DisplayFeature displayFeature = displayFeatures.get(0);
                    if (displayFeature instanceof FoldingFeature) {
                        // The state is compared through its string form, FLAT or HALF_OPENED.
                        String foldingFeatureState = ((FoldingFeature) displayFeature).getState().toString();
                        if ("FLAT".equals(foldingFeatureState)) {
                            resultStatus = STATUS_FLAT;
                        } else if ("HALF_OPENED".equals(foldingFeatureState)) {
                            resultStatus = STATUS_HALF_FOLD;
                        }
                    }
                }
                notifyFoldChange(resultStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class MyExecutor implements Executor {

        /**
         * A Handler on the main looper: posting through it runs every layout callback on the main
         * thread, where mFoldStatus and the listener are used.
         */
        Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mHandler.post(command);
        }
    }
}
