package com.lanrorex.firewall.utility.notification;

import android.app.NotificationManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Notification helpers shared by the service and the database. Priority is the same as the one
 * utility/fcm/BaseNotification keeps to itself.
 */
public class NotificationHelper {

    /**
     * One value feeds both setPriority and the channel importance. Below API 26, where there are
     * no channels, it maps to NotificationCompat priorities, and from API 26 up to
     * NotificationManager importances.
     */
    public enum Priority {
        MAX,
        HIGH,
        DEFAULT,
        LOW,
        MIN;

        public int get() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                return getAboveAnd26(this);
            else
                return getBelow26(this);
        }

        private static int getBelow26(Priority priority) {
            switch (priority) {
                case MAX:
                    return NotificationCompat.PRIORITY_MAX;
                case HIGH:
                    return NotificationCompat.PRIORITY_HIGH;
                case LOW:
                    return NotificationCompat.PRIORITY_LOW;
                case MIN:
                    return NotificationCompat.PRIORITY_MIN;
                default:
                    return NotificationCompat.PRIORITY_DEFAULT;
            }
        }

        private static int getAboveAnd26(Priority priority) {
            switch (priority) {
                case MAX:
                    return NotificationManager.IMPORTANCE_MAX;
                case HIGH:
                    return NotificationManager.IMPORTANCE_HIGH;
                case LOW:
                    return NotificationManager.IMPORTANCE_LOW;
                case MIN:
                    return NotificationManager.IMPORTANCE_MIN;
                default:
                    return NotificationManager.IMPORTANCE_DEFAULT;
            }
        }
    }
}
