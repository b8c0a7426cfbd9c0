/*
 * Broadcast receiver that posts a prebuilt Notification carried in the intent that triggers it.
 * The notification id comes from the same intent. The two public keys name those extras for
 * whoever builds the broadcast. The receiver itself builds nothing.
 */
package com.velbevo.motopark.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationLiveReportAlertPublisher extends BroadcastReceiver {
    public static String EXTRA_NOTIFICATION_ID = "notification-id";
    public static String EXTRA_NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
        // With no id extra, the id is 0, so such notifications all share that id and each replaces
        // the last.
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        notificationManager.notify(notificationId, notification);
    }
}
