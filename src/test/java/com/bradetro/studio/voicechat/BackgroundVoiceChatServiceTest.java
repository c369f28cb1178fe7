/*
 * Checks the lifecycle of the background voice chat service. Starting it records a service intent,
 * and creating that service puts it in the foreground with its notification on its own channel.
 * Stopping it records the stop, and after destroy the static stage is Idle. A second test checks
 * that a stop while idle and a second start while the first is still pending are both ignored.
 */
package com.bradetro.studio.voicechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundVoiceChatServiceTest {

    @After
    public void idle() {
        // runningStage is static and outlives each test. Without this reset, a stage left by one
        // test would make the other test's start or stop be ignored.
        BackgroundVoiceChatService.runningStage = BackgroundVoiceChatService.ServerStage.Idle;
    }

    @Test
    public void startedServiceRunsInForegroundWithItsNotificationAndStopsWhenTold() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackgroundVoiceChatService.startVoiceChatServiceIfRequired(app, new Intent());
        // Robolectric only records the start; the service is not created until it is built below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundVoiceChatService.class.getName(), started.getComponent().getClassName());

        // Android creates the service that was started
        ServiceController<BackgroundVoiceChatService> controller =
                Robolectric.buildService(BackgroundVoiceChatService.class, started).create();
        BackgroundVoiceChatService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(BackgroundVoiceChatNotification.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(com.alletia.cyriren.R.string.bg_chat_voice_notify_tips),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel id is the package name plus a fixed suffix, so it differs per app.
        String channelId = app.getPackageName() + ".voicechat.service.notify.finish";
        assertEquals(channelId, notification.getChannelId());
        assertEquals("VoiceChat", app.getSystemService(NotificationManager.class).getNotificationChannel(channelId).getName());

        BackgroundVoiceChatService.stopVoiceChatService(app);
        // The stop is recorded against the same component that was started.
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        controller.destroy();
        // After destroy the stage must be Idle again, so that a later start would go through.
        assertEquals(BackgroundVoiceChatService.ServerStage.Idle, BackgroundVoiceChatService.runningStage);
    }

    @Test
    public void stopWhileIdleAndStartWhileStartingAreIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackgroundVoiceChatService.stopVoiceChatService(app);
        // In the Idle stage a stop sends nothing.
        assertNull(shadowOf(app).getNextStoppedService());

        BackgroundVoiceChatService.startVoiceChatServiceIfRequired(app, new Intent());
        // The first start has already moved the stage past Idle, so this one is dropped.
        BackgroundVoiceChatService.startVoiceChatServiceIfRequired(app, new Intent());
        assertNotNull(shadowOf(app).getNextStartedService());
        // getNextStartedService removes what it returns, so null here means only one start was
        // recorded.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
