/*
 * Starts KeepAliveService with a title and icon in its intent, then checks that it ran in the
 * foreground and posted a notification with that title on the game_keepAlive channel.
 */
package com.belmeno.mgpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belmeno.mgpa.download.KeepAliveService;
import com.belmeno.mgpa.toolkit.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    @Test
    public void startedWithATitleItShowsItsNotificationInTheForeground() {
        Context app = RuntimeEnvironment.getApplication();
        AppUtil.init(app);
        Intent intent = new Intent(app, KeepAliveService.class)
                .putExtra(KeepAliveService.STATE_TITLE, "Downloading game data")
                .putExtra(KeepAliveService.STATE_ICON, android.R.drawable.stat_sys_download);

        // create, then startCommand with flags 0 and start id 1, runs onStartCommand with the
        // intent given to buildService.
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class, intent).create().startCommand(0, 1).get();

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Read from the NotificationManager shadow by the id 103 the service posts under; a null
        // here fails at the next line.
        Notification shown = shadowOf(nm).getNotification(103);
        assertEquals("Downloading game data", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("game_keepAlive", shown.getChannelId());
    }
}
