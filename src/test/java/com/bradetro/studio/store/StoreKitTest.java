/*
 * Checks that StoreKit opens the store through ACTION_VIEW intents. The market URI is used by
 * default, and the web store page when the JSON options ask for a browser. The market URI is also
 * the fallback when a review request cannot start a review flow. Each check reads the next intent
 * the activity started.
 */
package com.bradetro.studio.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreKitTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void openStorePageStartsTheStoreIntent() {
        StoreKit.OpenStorePage(activity, "");
        assertStarted("market://details?id=" + activity.getPackageName());
    }

    @Test
    public void openStorePageInBrowserWhenAsked() {
        StoreKit.OpenStorePage(activity, "{\"openInBrowser\":true}");
        assertStarted("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
    }

    @Test
    public void requestReviewFallsBackToTheStorePageWhenNoReviewFlowCanStart() {
        StoreKit.RequestReview(activity, false);
        // Runs whatever the review request posted to the main looper, so the fallback start is
        // recorded before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertStarted("market://details?id=" + activity.getPackageName());
    }

    private void assertStarted(String url) {
        // Started intents are handed out in order and removed as they are read, so each call
        // checks the next unchecked start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
