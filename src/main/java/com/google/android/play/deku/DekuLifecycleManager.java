/*
 * Registers with the application for activity lifecycle and display change callbacks and relays
 * them, by activity class name, over binder interfaces to a controller service reached through a
 * broker service bound by intent action and package. The first resumed activity that has a window
 * triggers the bind. The broker and controller interfaces, the bound and connected flags and the
 * Play version are written only through package-private setters, and each relay is skipped while
 * the controller interface is null. The last resumed activity, its window token and the foreground
 * flag are shared by the lifecycle callbacks, the posted decor-view task and the display listener,
 * all under the instance monitor. It also serves experiment data for one content URI that is
 * registered in initialize.
 */
package com.google.android.play.deku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;

import androidx.annotation.Keep;

import com.google.android.play.deku.screencapture.ScreenCaptureManager;

/**
 * Forwards activity lifecycle and display events of the application to the Deku controller
 * service provided by the Play Store.
 */
@Keep
public class DekuLifecycleManager implements Application.ActivityLifecycleCallbacks,
        DisplayManager.DisplayListener {

    private static final String TAG = "DekuLifecycleManager";

    /**
     * Match code that URI_MATCHER returns for the experiment data path, and the only code ever
     * registered with it.
     */
    private static final int EXPERIMENT_INFO_URI = 1;
    public static final String PATH_EXPERIMENT_DATA = "sidekickexperimentdata";
    /**
     * Appended to the host application's package name, so each app that embeds this class gets its
     * own authority.
     */
    public static final String AUTHORITY_SUFFIX = ".gpdeku.contentprovider0";
    /**
     * Static, so it is shared by every instance; a NO_MATCH root makes unregistered URIs fall
     * through to the default branch of getExperimentDataCursor.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static final int MAX_BIND_ATTEMPTS = 5;

    /**
     * Both helpers are handed this instance when the field is initialised, before the constructor
     * body runs.
     */
    private final DekuControllerCallback dekuControllerCallback = new DekuControllerCallback(this);
    private final ServiceConnection dekuConnection = new DekuServiceConnection(this);

    private final Application application;
    private final DisplayManager displayManager;

    private final DekuLogger dekuLogger;

    private ScreenCaptureManager screenCaptureManager;

    /**
     * Backed by the main looper, so display listener callbacks and anything posted here run on the
     * UI thread.
     */
    private Handler mainThreadHandler;

    /**
     * Token of the last resumed activity's decor view; it is null until the posted task in
     * onActivityResumed runs, and sendActivityResumed sends nothing without it.
     */
    private IBinder windowToken = null;
    /**
     * Set only by the posted resume task and cleared by onActivityStopped only for the same
     * instance; it is the source for window bounds, density and display id.
     */
    private Activity activity = null;

    private String lastResumedActivityName = null;
    // Cleared when the last resumed activity is paused, stopped or destroyed.
    private boolean activityInForeground = false;

    private IDekuBrokerService iDekuBrokerService = null;
    private IDekuControllerService iDekuControllerService = null;
    private boolean isBound = false;
    private boolean connected = false;
    /**
     * Counts calls to bind, failed ones included; onActivityResumed binds only while this is zero,
     * so the automatic bind happens at most once.
     */
    private int bindAttempts = 0;

    /**
     * Stays -1 until set from outside; a value above zero selects the onActivityResumed path in
     * sendActivityResumed, and any other value selects onWindowUpdated.
     */
    private int dekuPlayVersion = -1;

    private final SidekickExperimentInfoManager sidekickExperimentInfoManager;

    @Keep
    public DekuLifecycleManager(Context context) {
        // The cast throws ClassCastException if the context's application context is not an
        // Application.
        this((Application) context.getApplicationContext(), new DekuLogger(context));
    }

    DekuLifecycleManager(Application application, DekuLogger dekuLogger) {
        this.application = application;
        this.dekuLogger = dekuLogger;
        // Created here rather than in initialize, so getMainThreadHandler is usable right after
        // construction.
        mainThreadHandler = new Handler(Looper.getMainLooper());
        displayManager = (DisplayManager) application.getSystemService(Context.DISPLAY_SERVICE);
        sidekickExperimentInfoManager = new SidekickExperimentInfoManager(application);
    }

    /**
     * Screen capture needs API 33 or higher; below that, screenCaptureManager stays null and the
     * root view is never handed over.
     */
    static boolean isScreenCaptureSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public boolean getActivityInForeground() {
        return activityInForeground;
    }

    public String getLastResumedActivityName() {
        return lastResumedActivityName;
    }

    public IBinder getWindowToken() {
        return windowToken;
    }

    protected int getBinderAttempts() {
        return bindAttempts;
    }

    void setScreenCaptureManagerForTesting(ScreenCaptureManager screenCaptureManager) {
        this.screenCaptureManager = screenCaptureManager;
    }

    /**
     * Package-level entry to the private sendActivityResumed, which takes the same monitor and
     * checks the same preconditions.
     */
    final void forwardActivityResumed() {
        sendActivityResumed();
    }

    /**
     * Lets callers outside this class request further binds, since onActivityResumed binds only on
     * the first attempt.
     */
    final void bindToBroker() {
        bind();
    }

    final void unbindFromBroker() {
        unbind();
    }

    final void resetConnectionState() {
        resetConnection();
    }

    DekuControllerCallbackApi getDekuControllerCallbackForTesting() {
        return dekuControllerCallback;
    }

    final DekuControllerCallback getDekuControllerCallback() {
        return dekuControllerCallback;
    }

    final IDekuBrokerService getDekuBrokerService() {
        return iDekuBrokerService;
    }

    final void setDekuBrokerService(IDekuBrokerService iDekuBrokerService) {
        this.iDekuBrokerService = iDekuBrokerService;
    }

    final void setDekuControllerService(IDekuControllerService iDekuControllerService) {
        this.iDekuControllerService = iDekuControllerService;
    }

    final void markBound(boolean bound) {
        this.isBound = bound;
    }

    final void markConnected(boolean connected) {
        this.connected = connected;
    }

    final int getBindAttemptCount() {
        return bindAttempts;
    }

    final int getDekuPlayVersion() {
        return dekuPlayVersion;
    }

    final void setDekuPlayVersion(int dekuPlayVersion) {
        this.dekuPlayVersion = dekuPlayVersion;
    }

    final Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    final Application getApplication() {
        return application;
    }

    final DekuLogger getDekuLogger() {
        return dekuLogger;
    }

    final ScreenCaptureManager getScreenCaptureManager() {
        return screenCaptureManager;
    }

    final SidekickExperimentInfoManager getSidekickExperimentInfoManager() {
        return sidekickExperimentInfoManager;
    }


    /**
     * Binds to the Deku broker service of the Play Store.
     */
    private synchronized void bind() {
        try {
            // Incremented before bindService runs, so an attempt that throws still counts and
            // stops onActivityResumed from retrying.
            bindAttempts++;
            Intent intent = new Intent("com.google.android.play.deku.action.BIND_DEKU_BROKER_SERVICE");
            intent.setPackage("com.android.vending");
            // BIND_AUTO_CREATE starts the broker service if it is not already running.
            application.bindService(intent, dekuConnection, Context.BIND_AUTO_CREATE);
            dekuLogger.logEvent("bindSuccess", "Success");
        } catch (Throwable e) {
            Log.w(TAG, "bind failed.", e);
            dekuLogger.logError("bindFailure", e);
        }
    }

    /**
     * Unbinds from the Deku broker service.
     */
    private synchronized void unbind() {
        try {
            // The bound flag decides whether unbindService is called; resetConnection clears it,
            // so a second unbind does nothing.
            if (isBound) {
                // State is cleared before unbindService, so the interfaces are already null even
                // if unbindService throws.
                resetConnection();
                application.unbindService(dekuConnection);
                dekuLogger.logEvent("unbindSuccess", "Success");
            }
        } catch (Throwable e) {
            Log.w(TAG, "unbind failed.", e);
            dekuLogger.logError("unbindFailure", e);
        }
    }

    private synchronized void resetConnection() {
        try {
            this.isBound = false;
            this.connected = false;
            this.iDekuBrokerService = null;
            this.iDekuControllerService = null;
        } catch (Throwable e) {
            Log.w(TAG, "resetConnection failed.", e);
            dekuLogger.logError("resetConnectionFailure", e);
        }
    }

    /**
     * Must be called once before any event is relayed. Lifecycle callbacks are registered first,
     * so if a later step throws they stay registered while the display listener or the URI may be
     * missing.
     */
    @Keep
    public void initialize() {
        try {
            application.registerActivityLifecycleCallbacks(this);
            dekuLogger.logEvent("registerActivityLifecycleCallbacksSuccess", "Success");
            if (isScreenCaptureSupported()) {
                screenCaptureManager = new ScreenCaptureManager(application);
            }
            displayManager.registerDisplayListener(this, mainThreadHandler);
            // For a package "com.example.app" the authority becomes
            // "com.example.app.gpdeku.contentprovider0", and the path "sidekickexperimentdata"
            // maps to code 1.
            URI_MATCHER.addURI(application.getPackageName() + AUTHORITY_SUFFIX,
                    PATH_EXPERIMENT_DATA, EXPERIMENT_INFO_URI);
        } catch (Throwable e) {
            Log.w(TAG, "initialize failed.", e);
            if (dekuLogger != null) {
                dekuLogger.logError("registerActivityLifecycleCallbacksFailure", e);
            }
        }
    }

    /**
     * Does nothing while the controller interface is null, and swallows its own failures so a
     * report made from a catch block cannot throw again.
     */
    protected void logToServer(int step, Throwable e) {
        if (iDekuControllerService == null) {
            return;
        }
        try {
            iDekuControllerService.reportError(step, e.getClass().getName(),
                    Log.getStackTraceString(e), Bundle.EMPTY);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to log to server: " + t.getMessage());
        }
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle
            savedInstanceState) {
        try {
            String activityName = activity.getClass().getName();
            // Events that arrive before the controller interface is set are dropped, not queued.
            if (this.iDekuControllerService == null) {
                return;
            }
            this.iDekuControllerService.onActivityCreated(activityName, Bundle.EMPTY);
            dekuLogger.logEvent("onActivityCreatedSuccess", "Success");
        } catch (Throwable e) {
            Log.w(TAG, "onActivityCreated failed.", e);
            dekuLogger.logError("onActivityCreatedFailure", e);
            logToServer(5, e);
        }
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        try {
            String activityName = activity.getClass().getName();
            // Clears the foreground flag only when the destroyed activity's class equals the last
            // resumed one; this runs before the null check, so tracking continues while
            // disconnected.
            if (activityName.equals(this.lastResumedActivityName)) {
                this.activityInForeground = false;
            }
            if (this.iDekuControllerService == null) {
                return;
            }
            this.iDekuControllerService.onActivityDestroyed(activityName, Bundle.EMPTY);
            dekuLogger.logEvent("onActivityDestroyedSuccess", "Success");
        } catch (Throwable e) {
            Log.w(TAG, "onActivityDestroyed failed.", e);
            dekuLogger.logError("onActivityDestroyedFailure", e);
            logToServer(8, e);
        }
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        try {
            String activityName = activity.getClass().getName();
            if (activityName.equals(lastResumedActivityName)) {
                this.activityInForeground = false;
            }
            if (this.iDekuControllerService == null) {
                return;
            }
            this.iDekuControllerService.onActivityPaused(activityName, Bundle.EMPTY);
            dekuLogger.logEvent("onActivityPausedSuccess", "Success");
        } catch (Throwable e) {
            Log.w(TAG, "onActivityPaused failed.", e);
            dekuLogger.logError("onActivityPausedFailure", e);
            logToServer(6, e);
        }
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        try {
            Window window = activity.getWindow();
            // Without a window nothing is recorded and no bind is started.
            if (window == null) {
                return;
            }
            lastResumedActivityName = activity.getClass().getName();
            activityInForeground = true;
            if (bindAttempts == 0) {
                bind();
            }
            // Read the window token once the decor view has processed its pending work.
            window.getDecorView().post(() -> {
                // The task runs later on the UI thread, so it takes the monitor again; if the
                // activity was paused in between, the foreground flag is false and
                // sendActivityResumed sends nothing.
                synchronized (DekuLifecycleManager.this) {
                    try {
                        // The activity is recorded only here, so bounds, density and display id
                        // are unavailable until this task has run.
                        this.activity = activity;
                        windowToken = window.getDecorView().getWindowToken();
                        sendActivityResumed();
                        dekuLogger.logEvent("getDecorViewSuccess", "Success");
                        // A root view failure is reported under its own step, so the token and
                        // resume event already sent are not treated as failed.
                        try {
                            View rootView = window.getDecorView().getRootView();
                            dekuLogger.logEvent("getRootViewSuccess", "Success");
                            if (screenCaptureManager != null) {
                                screenCaptureManager.setRootView(rootView);
                            }
                        } catch (Throwable e) {
                            Log.w(TAG, "setRootView failed.", e);
                            logToServer(11, e);
                        }
                    } catch (Throwable e) {
                        Log.w(TAG, "getDecorView failed.", e);
                        dekuLogger.logError("getDecorViewFailure", e);
                        logToServer(1, e);
                    }
                }
            });
            // Logged once the task is queued, before the token is read or anything is sent.
            dekuLogger.logEvent("onActivityResumedSuccess", "Success");
        } catch (Throwable e) {
            Log.w(TAG, "onActivityResumed failed.", e);
            dekuLogger.logError("onActivityResumedFailure", e);
            logToServer(3, e);
        }
    }

    /**
     * Not used; saved state is not relayed.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        try {
            String activityName = activity.getClass().getName();
            if (this.iDekuControllerService == null) {
                return;
            }
            this.iDekuControllerService.onActivityStarted(activityName, Bundle.EMPTY);
            dekuLogger.logEvent("onActivityStartedSuccess", "Success");
        } catch (Throwable e) {
            Log.w(TAG, "onActivityStarted failed.", e);
            dekuLogger.logError("onActivityStartedFailure", e);
            logToServer(4, e);
        }
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        try {
            // Compared by identity, so stopping a different instance of the same class keeps the
            // tracked activity.
            if (this.activity == activity) {
                this.activity = null;
            }
            String activityName = activity.getClass().getName();
            if (activityName.equals(lastResumedActivityName)) {
                this.activityInForeground = false;
            }
            if (this.iDekuControllerService == null) {
                return;
            }
            this.iDekuControllerService.onActivityStopped(activityName, Bundle.EMPTY);
            dekuLogger.logEvent("onActivityStoppedSuccess", "Success");
        } catch (Throwable e) {
            Log.w(TAG, "onActivityStopped failed.", e);
            dekuLogger.logError("onActivityStoppedFailure", e);
            logToServer(7, e);
        }
    }

    private synchronized void sendActivityResumed() {
        try {
            // All four conditions must hold; a resume that arrives before the connection is set is
            // dropped here and is sent only if forwardActivityResumed is called later.
            if (!connected || iDekuControllerService == null || windowToken == null || !activityInForeground) {
                return;
            }
            // Either value may be missing (null or -1); its key is then left out of the bundle
            // rather than sent as a placeholder.
            Rect windowBounds = getWindowBounds();
            int densityDpi = getDensityDpi();

            if (dekuPlayVersion > 0) {
                Bundle activityInfoBundle = new Bundle();
                if (windowBounds != null) {
                    activityInfoBundle.putParcelable("windowBounds", windowBounds);
                }
                if (densityDpi != -1) {
                    activityInfoBundle.putInt("densityDpi", densityDpi);
                }

                // The controller interface and the token are checked again after the bounds and
                // density lookups, just before the call.
                if (iDekuControllerService == null || windowToken == null) {
                    return;
                }
                // On this path a missing activity name is sent as an empty string, while the other
                // path leaves the "activityName" key out.
                iDekuControllerService.onActivityResumed((lastResumedActivityName == null) ? "" :
                                lastResumedActivityName, windowToken,
                        activityInfoBundle);
                dekuLogger.logEvent("onActivityResumedSuccess", "Success");
            } else {
                Bundle bundle = new Bundle();
                if (lastResumedActivityName != null) {
                    bundle.putString("activityName", lastResumedActivityName);
                }
                if (windowBounds != null) {
                    bundle.putParcelable("windowBounds", windowBounds);
                }
                if (densityDpi != -1) {
                    bundle.putInt("densityDpi", densityDpi);
                }
                if (iDekuControllerService == null || windowToken == null) {
                    return;
                }
                iDekuControllerService.onWindowUpdated(windowToken, bundle);
                dekuLogger.logEvent("onWindowUpdatedSuccess", "Success");
            }
        } catch (Throwable e) {
            // The failure step and label follow the same version test as the send, so an error is
            // reported under the call that was attempted.
            if (dekuPlayVersion > 0) {
                Log.w(TAG, "onActivityResumed failed.", e);
                dekuLogger.logError("onActivityResumedFailure", e);
                logToServer(3, e);
            } else {
                Log.w(TAG, "onWindowUpdated failed.", e);
                dekuLogger.logError("onWindowUpdatedFailure", e);
                logToServer(2, e);
            }
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    /**
     * The listener fires for every display; only changes to the display showing the tracked
     * activity's decor view are relayed, and only when bounds and density are both known.
     */
    @Override
    public synchronized void onDisplayChanged(int displayId) {
        try {
            Rect windowBounds = getWindowBounds();
            int densityDpi = getDensityDpi();
            if (iDekuControllerService == null || windowBounds == null || densityDpi == -1 ||
                    displayId != getDisplayId()) {
                return;
            }
            if (iDekuControllerService != null) {
                iDekuControllerService.onDisplayChanged(windowBounds, densityDpi, Bundle.EMPTY);
            }
            dekuLogger.logEvent("onDisplayChangedSuccess", "Success");
        } catch (Throwable e) {
            Log.w(TAG, "onDisplayChanged failed.", e);
            dekuLogger.logError("onDisplayChangedFailure", e);
            logToServer(12, e);
        }
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @SuppressLint("ObsoleteSdkInt")
    private synchronized int getDensityDpi() {
        // -1 means unknown; callers check for it and then leave density out.
        int densityDpi = -1;
        try {
            if (activity == null) {
                return densityDpi;
            }
            Display display = activity.getDisplay();
            if (display == null) {
                return densityDpi;
            }
            // Read through a display context, so the density is that of the activity's display
            // rather than the application's default resources.
            densityDpi = activity.createDisplayContext(display).getResources()
                    .getDisplayMetrics().densityDpi;
        } catch (Throwable e) {
            Log.w(TAG, "getDensityDpi failed.", e);
            dekuLogger.logError("getDensityDpiFailure", e);
        }
        return densityDpi;
    }

    private synchronized int getDisplayId() {
        int displayId = -1;
        try {
            if (activity == null || activity.getWindow() == null) {
                return displayId;
            }
            // getDisplay returns null when the decor view is not attached; the
            // NullPointerException is caught and -1 is returned.
            displayId = activity.getWindow().getDecorView().getDisplay().getDisplayId();
        } catch (Throwable e) {
            Log.w(TAG, "getDisplayId failed.", e);
            dekuLogger.logError("getDisplayIdFailure", e);
        }
        return displayId;
    }

    @SuppressLint("ObsoleteSdkInt")
    private synchronized Rect getWindowBounds() {
        try {
            if (activity == null) {
                return null;
            }
            // Bounds of the activity's current window, read through
            // WindowManager.getCurrentWindowMetrics, which needs API 30.
            return activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        } catch (Throwable e) {
            Log.w(TAG, "getWindowBounds failed.", e);
            dekuLogger.logError("getWindowBoundsFailure", e);
        }
        return null;
    }

    /**
     * Queries experiment information and returns it as a cursor, or null if the URI is not
     * supported or the query fails. See {@link
     * SidekickExperimentInfoManager#queryExperimentInfo(String[])}.
     */
    @SuppressLint("LogConditional")
    public synchronized Cursor getExperimentDataCursor(Uri uri, String[] projection) {
        Cursor cursor = null;
        try {
            // A URI with another authority or path gets NO_MATCH and the default branch, which
            // leaves the cursor null.
            switch (URI_MATCHER.match(uri)) {
                case EXPERIMENT_INFO_URI:
                    cursor = sidekickExperimentInfoManager.queryExperimentInfo(projection);
                    break;
                default:
                    Log.w(TAG, "Unsupported URI: " + uri);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to query experiment info", e);
        } finally {
            return cursor;
        }
    }
}
