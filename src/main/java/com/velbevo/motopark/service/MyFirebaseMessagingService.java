/*
 * Handles Firebase Cloud Messaging events. Each new registration token is logged and passed to
 * DeepLinkHandler. A message with a data payload becomes a system notification. If the data holds
 * a photo URL, Picasso loads it on the main thread first and the bitmap becomes the large icon; a
 * failed load still posts the notification, just without the icon. Title and body are read from
 * the data map; a notification payload is only logged. Tapping a notification opens
 * LoadingActivity with the gotoPage and id data values copied in for deep linking. The static
 * photoTargets set keeps each pending photo load alive until its callback runs.
 */
package com.velbevo.motopark.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velbevo.motopark.R;
import com.velbevo.motopark.activity.LoadingActivity;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.DeepLinkHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    // Picasso holds a Target only weakly; each one is kept here until its photo has loaded or failed.
    private static final Set<Target> photoTargets = new HashSet<>();

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        AppLogger.getInstance().logPage(getApplicationContext(), "PN Refreshed token: " + token);

        // The token is handed on only after it has been logged; DeepLinkHandler is the single
        // receiver of new tokens here.
        saveToken(token);
    }

    private void saveToken(String token) {
        DeepLinkHandler.getInstance().onPnTokenReceived(token);
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        AppLogger.getInstance().logPage(getApplicationContext(), "PN From: " + remoteMessage.getFrom());
        AppLogger.getInstance().logPage(getApplicationContext(), "PN id: " + remoteMessage.getMessageId());

        // Only messages with at least one data entry produce a notification from this code; a
        // message with just a notification payload reaches only the log below.
        if (remoteMessage.getData().size() > 0) {
            AppLogger.getInstance().logPage(getApplicationContext(), "PN Message data payload: " + remoteMessage.getData());

            // Load the photo first if the data payload has one
            if (remoteMessage.getData().get("photo") != null) {

                // The notification is posted asynchronously, after the photo load finishes or
                // fails, so onMessageReceived returns before it appears.
                showNotificationWithPhoto(getApplicationContext(), remoteMessage);
            }
            else {

                showNotification(remoteMessage, null);
            }
        }

        // Check if message contains a notification payload
        if (remoteMessage.getNotification() != null) {
            AppLogger.getInstance().logPage(getApplicationContext(), "PN Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void showNotification (RemoteMessage remoteMessage, Bitmap bitmap) {

        // The notification id is the last seven digits of the current time in milliseconds, e.g.
        // 98765432101 gives "5432101" and id 5432101. Seven digits always fit in an int, and the
        // ids repeat every 10,000,000 ms, about 2.8 hours.
        String timeDigits = String.valueOf(new Date().getTime());
        timeDigits = timeDigits.substring(timeDigits.length() - 7);
        int notificationId = Integer.valueOf(timeDigits);

        Intent intent = new Intent(this, LoadingActivity.class);

        // message data for deep linking
        if (remoteMessage.getData() != null && remoteMessage.getData().get("gotoPage") != null) {
            intent.putExtra("gotoPage", remoteMessage.getData().get("gotoPage"));
        }

        // message data for deep linking
        if (remoteMessage.getData() != null && remoteMessage.getData().get("id") != null) {
            intent.putExtra("id", remoteMessage.getData().get("id"));
        }

        // Using the notification id as the request code gives each notification its own
        // PendingIntent with its own extras. FLAG_ONE_SHOT lets it fire once, and FLAG_IMMUTABLE
        // is required for PendingIntents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Built on channel id "Info"; on Android 8 and later a notification is only shown if a
        // channel with that id exists. When no photo was loaded, bitmap is null and no large icon
        // is set.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "Info")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("body")))
                        .setTicker(remoteMessage.getData().get("title"))
                        .setContentTitle(remoteMessage.getData().get("title"))
                        .setContentText(remoteMessage.getData().get("body"))
                        .setAutoCancel(true)
                        .setColor(Color.WHITE)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setLights(Color.RED, 0, 1)
                .setLargeIcon(bitmap)
                        .setContentIntent(pendingIntent);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting under the time-derived id means a new notification adds to the list rather than
        // replacing an earlier one, unless the ids collide.
        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());

    }


    private void showNotificationWithPhoto(final Context context, final RemoteMessage remoteMessage) {

        // Picasso's into(Target) must be called on the main thread, and onMessageReceived runs off
        // it, so the load is posted to the main looper.
        Handler handler = new Handler(context.getMainLooper());
        handler.post( new Runnable(){
            @Override
            public void run(){
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Removing the target from the set drops the last strong reference once
                        // the load has finished.
                        photoTargets.remove(this);
                        showNotification(remoteMessage, bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        photoTargets.remove(this);
                        // On failure the message is still shown, with a null bitmap, so a bad
                        // photo URL never loses the notification.
                        showNotification(remoteMessage, null);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
                // The target is added before into() runs because a memory-cache hit can call
                // onBitmapLoaded synchronously inside into(). Adding it afterwards would put it
                // back after its removal, and it would never leave the set.
                photoTargets.add(target);

                Picasso.with(context)
                        .load(remoteMessage.getData().get("photo"))
                        .into(target);
            }

        });

    }
}
