package com.bradetro.studio.store;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.json.JSONObject;

/**
 * Store Kit for Android - provides in-app review and app store page
 * functionality.
 */
public class StoreKit {
    private static final String TAG = "StoreKit";

    /**
     * Open the app's page in the Google Play Store.
     * 
     * @param activity The activity context used to open the store.
     * @param storeParam Optional JSON string with configuration like {"openInBrowser":true}
     */
    public static void OpenStorePage(Activity activity, String storeParam) {
        Log.d(TAG, "OpenStorePage called with storeParam: " + storeParam);

        if (activity == null) {
            Log.e(TAG, "OpenStorePage: activity is null");
            return;
        }

        // The app's own package name becomes the id query parameter of both store URLs.
        String packageName = activity.getPackageName();
        
        // Parse JSON string to extract openInBrowser parameter
        boolean openInBrowser = false;
        // Null, empty, unparsable or missing input all leave openInBrowser false; for example
        // '{"openInBrowser":true}' selects the web URL, while '{}' keeps the market link.
        if (storeParam != null && !storeParam.isEmpty()) {
            try {
                JSONObject json = new JSONObject(storeParam);
                openInBrowser = json.optBoolean("openInBrowser", false);
            } catch (Exception e) {
                Log.e(TAG, "OpenStorePage: Failed to parse JSON: " + e.getMessage());
            }
        }
        
        Log.d(TAG, "OpenStorePage: Using package name: " + packageName);

        try {
            Intent intent;
            
            if (openInBrowser) {
                // Open in browser
                String storeUrl = "https://play.google.com/store/apps/details?id=" + packageName;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
            } else {
                // Try to open Play Store app
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            }
            
            // Both intents carry FLAG_ACTIVITY_NEW_TASK, so the target opens in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            Log.d(TAG, "OpenStorePage: Opened store page for " + packageName + (openInBrowser ? " in browser" : " in Play Store"));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "OpenStorePage: Play Store app not found, falling back to browser");
            try {
                // Fallback: open in browser
                String storeUrl = "https://play.google.com/store/apps/details?id=" + packageName;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception fallbackException) {
                Log.e(TAG, "OpenStorePage: Failed to open browser: " + fallbackException.getMessage());
            }
        }
    }

    /**
     * Request that the app be reviewed.
     * 
     * @param activity The activity context used to launch the review flow.
     * @param forceOpenStoreInTestEnv If true, will open the app store directly in debuggable builds,
     *                                 bypassing the in-app review dialog.
     */
    public static void RequestReview(Activity activity, boolean forceOpenStoreInTestEnv) {
        Log.d(TAG, "RequestReview called, forceOpenStoreInTestEnv=" + forceOpenStoreInTestEnv);

        if (activity == null) {
            Log.e(TAG, "RequestReview: activity is null");
            return;
        }

        // Check if we're in a debug/test build
        if (forceOpenStoreInTestEnv && isDebugBuild(activity)) {
            Log.d(TAG, "RequestReview: Debug/test build detected, opening Play Store page directly for deterministic testing");
            openPlayStoreFallback(activity);
            return;
        }

        try {
            ReviewManager reviewManager = ReviewManagerFactory.create(activity);

            // Both Task steps finish later on their listeners, so this method returns before
            // either completes.
            Task<ReviewInfo> requestTask = reviewManager.requestReviewFlow();

            requestTask.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();

                    // The ReviewInfo from the first step is passed straight into launchReviewFlow
                    // with the same activity and manager.
                    Task<Void> launchTask = reviewManager.launchReviewFlow(activity, reviewInfo);
                    launchTask.addOnCompleteListener(launchResult -> {
                        if (launchResult.isSuccessful()) {
                            Log.d(TAG, "RequestReview: In-app review flow completed");
                        } else {
                            Log.e(TAG, "RequestReview: Failed to launch review flow");
                            // A failed launch sends the user to the store page instead, and so
                            // does a failed request below.
                            openPlayStoreFallback(activity);
                        }
                    });
                } else {
                    Log.e(TAG, "RequestReview: Failed to request review flow");
                    openPlayStoreFallback(activity);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "RequestReview: Exception occurred: " + e.getMessage());
            openPlayStoreFallback(activity);
        }
    }

    /**
     * Check if the app is a debug/test build
     */
    private static boolean isDebugBuild(Activity activity) {
        // FLAG_DEBUGGABLE is one bit of ApplicationInfo.flags, so masking and comparing to zero
        // tests that bit alone.
        return (activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Fallback: Open Play Store page for the app
     */
    private static void openPlayStoreFallback(Activity activity) {
        Log.d(TAG, "openPlayStoreFallback: Opening Play Store page");
        String packageName = activity.getPackageName();

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            Log.d(TAG, "openPlayStoreFallback: Opened Play Store for " + packageName);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "openPlayStoreFallback: Play Store app not found, opening in browser");
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception fallbackException) {
                Log.e(TAG, "openPlayStoreFallback: Failed to open browser: " + fallbackException.getMessage());
            }
        }
    }

}
