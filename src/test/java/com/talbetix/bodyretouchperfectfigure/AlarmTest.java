/*
 * Checks the daily reminder that launching the app schedules. The launch runs with the clock set
 * to local noon, so the next ten o'clock is tomorrow's. The test checks the alarm's repeat
 * interval and its first trigger time, then fires the alarm twice by hand. The first send must
 * only clear the "noti" value that the splash stored, and the second must post one notification on
 * a high-importance "default" channel.
 */
package com.talbetix.bodyretouchperfectfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

/** The daily reminder that the splash schedules. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Test
    public void theReminderPostsOnlyWhenNotiIsUnset() throws Exception {
        // The same application context is used for the alarm shadow, the notification shadow and
        // the preferences, so all three read one shared state.
        Context app = RuntimeEnvironment.getApplication();
        // Runs the androidx startup initializers, which Robolectric does not run from the
        // manifest's provider on its own.
        AppHost.startProvider();
        // With the network off, the splash takes its path without ads before it schedules the
        // alarm.
        AppHost.setNetwork(false);
        // Noon here: today's 10:00 has passed, so the first reminder is tomorrow's.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        // ZoneOffset.ofHours accepts -18 to 18, and 12 minus an hour from 0 to 23 gives -11 to 12,
        // so every UTC hour is valid. For example, at 03:00 UTC the offset is +9, which puts local
        // time at 12:00.
        AppHost.launch();
        // The earliest alarm that is pending is the one that the launch just set.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // At local noon, the next 10:00 is 22 hours away, which is 79,200,000 ms. That is above
        // zero and at most INTERVAL_DAY, which is 86,400,000 ms.
        assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY);
        PendingIntent reminder = alarm.operation;
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // The splash has just recorded today under "noti": the first alarm only clears it.
        reminder.send();
        // Sending the PendingIntent only queues the broadcast. Idling the main looper lets the
        // receiver run before the asserts.
        AppHost.idle(10);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertNull(app.getSharedPreferences("noticheck", 0).getString("noti", null));

        // With "noti" now cleared, the second firing takes the posting branch.
        reminder.send();
        AppHost.idle(10);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("default", posted.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("default").getImportance());
    }
}
