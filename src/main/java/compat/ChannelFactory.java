/*
 * Makes the notification channels the app posts on (API 26 and up).
 */
package compat;

import android.app.NotificationChannel;

public final class ChannelFactory {
    public static NotificationChannel createChannel(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
