/*
 * Wraps the channel-id Notification.Builder constructor, which Android provides only from API
 * level 26 on.
 */
package app.assetpack;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilders {
    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
