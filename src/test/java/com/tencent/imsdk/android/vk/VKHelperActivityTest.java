/*
 * Checks VKHelperActivity's login on a device with no VK account: startForLogin starts the helper
 * from the game, and building the helper from that Intent delivers one failed
 * VKAuthenticationResult to the callback and finishes the activity.
 */
package com.tencent.imsdk.android.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tencent.imsdk.ImsdkTestSupport;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VKHelperActivityTest {

    @Test
    public void loginWithNoVkAccountAnswersFailedAndCloses() throws Exception {
        Activity game = ImsdkTestSupport.startGame();
        List<VKAuthenticationResult> results = new ArrayList<>();
        // Answers are collected in a list so the test can check that exactly one arrives.
        VKHelperActivity.startForLogin(game, Collections.singletonList(VKScope.EMAIL), r -> results.add((VKAuthenticationResult) r));

        Intent started = shadowOf(game).getNextStartedActivity();
        // setup() runs the helper through create, start and resume, and the answer is already in
        // the list when it returns, without idling the looper.
        Activity helper = Robolectric.buildActivity(VKHelperActivity.class, started).setup().get();
        assertEquals(1, results.size());
        assertFalse(results.get(0).isSuccess());
        assertTrue(helper.isFinishing());
    }
}
