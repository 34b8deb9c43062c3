package compat;

import android.app.NotificationChannel;

/**
 * Makes the notification channels that the app registers (Android O and later).
 */
public final class ChannelHelper {

    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    private ChannelHelper() {
    }
}
