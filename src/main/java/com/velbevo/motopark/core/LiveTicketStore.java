/*
 * A single shared instance holds the current LiveReportTicket and stores it as JSON in the
 * MP_PREFERENCE store. saveTicket() can schedule up to two future notifications through
 * AlarmManager: slot 1 fires at the ticket's endTime and slot 2 at its alarmTime. Each slot
 * broadcasts to NotificationLiveReportAlertPublisher with a prebuilt notification that opens
 * LoadingActivity at the LiveReportAlertPage. init() must run before the other methods, because
 * they all use context. restoreTicket() reloads and reschedules the ticket through saveTicket(),
 * and clearTicket() removes the stored JSON and cancels both slots.
 */
package com.velbevo.motopark.core;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import com.velbevo.motopark.R;
import com.velbevo.motopark.activity.LoadingActivity;
import com.velbevo.motopark.model.LiveReportTicket;
import com.velbevo.motopark.utils.AppUtils;
import com.velbevo.motopark.utils.NotificationLiveReportAlertPublisher;

public class LiveTicketStore {
    private static final LiveTicketStore instance = new LiveTicketStore();

    Context context;
    /**
     * Public and mutable; null means there is no active ticket.
     */
    public LiveReportTicket ticket;

    public static LiveTicketStore getInstance(){
        return instance;
    }

    private LiveTicketStore(){
    }

    public void init(Context context) {
        // The application context is kept, so the singleton never holds an activity.
        this.context = context.getApplicationContext();
    }

    public boolean hasTicket() {
        return ticket != null;
    }

    /**
     * t must be non-null because its fields are read directly. Times are in epoch seconds
     * and are multiplied by 1000 for AlarmManager.
     */
    public void saveTicket(LiveReportTicket t) {
        long currentTime = AppUtils.currentTimeSeconds();
        ticket = t;
        // alert management
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // An endTime of 0 means no time limit, and times that are already past schedule nothing.
        // For example, with a current time of 1000 and an endTime of 4600, the alarm fires at
        // 4,600,000 ms.
        if (ticket.endTime != 0 && ticket.endTime > currentTime) { //has time limit
            long alertTime = ticket.endTime * 1000; // due to timeunit
            Intent intent = new Intent(context, LoadingActivity.class);
            intent.putExtra("gotoPage", "LiveReportAlertPage");
            // Request code 1 keeps this PendingIntent apart from the alarm-time one, which uses
            // code 2, because PendingIntents with equal intents and codes are shared.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    1, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            //Notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Info");
            builder.setAutoCancel(true)
                    .setWhen(alertTime)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(context.getResources().getString(R.string.liveReportAlertPage))
                    .setContentTitle(context.getResources().getString(R.string.liveReportAlertPage))
                    .setContentText(context.getResources().getString(R.string.ticketAlertTimeEnd))
                    .setColor(Color.WHITE)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setLights(Color.RED, 0, 1)
                    .setContentIntent(pendingIntent);
            // publising notification in future
            Intent notificationIntent = new Intent(context, NotificationLiveReportAlertPublisher.class);
            notificationIntent.putExtra(NotificationLiveReportAlertPublisher.EXTRA_NOTIFICATION_ID, 1);
            notificationIntent.putExtra(NotificationLiveReportAlertPublisher.EXTRA_NOTIFICATION, builder.build());
            // FLAG_UPDATE_CURRENT puts the newly built notification into the extras of an existing
            // matching PendingIntent.
            PendingIntent pendingNotifyIntent = PendingIntent.getBroadcast(context,
                    1,
                    notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            try {
                // Cancelling first drops any alarm already set for this slot by an earlier ticket;
                // exceptions from cancel are ignored.
                alarmManager.cancel(pendingNotifyIntent);
            } catch (Exception e) {}
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, alertTime, pendingNotifyIntent);
        }

        // The second slot works like the first, but uses alarmTime, request code and notification
        // id 2, and the text that the ticket ends soon.
        if (ticket.alarmTime != 0 && ticket.alarmTime > currentTime) {
            long alertTime = ticket.alarmTime * 1000; // due to timeunit
            Intent intent = new Intent(context, LoadingActivity.class);
            intent.putExtra("gotoPage", "LiveReportAlertPage");
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    2, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            //Notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Info");
            builder.setAutoCancel(true)
                    .setWhen(alertTime)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(context.getResources().getString(R.string.liveReportAlertPage))
                    .setContentTitle(context.getResources().getString(R.string.liveReportAlertPage))
                    .setContentText(context.getResources().getString(R.string.ticketAlertTimeEndSoon))
                    .setColor(Color.WHITE)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setLights(Color.RED, 0, 1)
                    .setContentIntent(pendingIntent);
            // publising notification in future
            Intent notificationIntent = new Intent(context, NotificationLiveReportAlertPublisher.class);
            notificationIntent.putExtra(NotificationLiveReportAlertPublisher.EXTRA_NOTIFICATION_ID, 2);
            notificationIntent.putExtra(NotificationLiveReportAlertPublisher.EXTRA_NOTIFICATION, builder.build());
            PendingIntent pendingNotifyIntent = PendingIntent.getBroadcast(context,
                    2,
                    notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                alarmManager.cancel(pendingNotifyIntent);
            } catch (Exception e) {}
            alarmManager.set(AlarmManager.RTC_WAKEUP, alertTime, pendingNotifyIntent);
        }

        // save to preference
        if (hasTicket()) {
            SharedPreferences.Editor editor = context.getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE).edit();
            // Gson serialises the whole ticket under the liveReportTicketAlert key, and commit()
            // writes it synchronously.
            String jsonString = new Gson().toJson(ticket);
            editor.putString(TicketAlertKey.kTicketAlert.getKey(),jsonString);
            editor.commit();
        }
    }

    public void restoreTicket() {
        SharedPreferences prefs = context.getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE);
        String ticketJson = prefs.getString(TicketAlertKey.kTicketAlert.getKey(), "");

        // A missing or empty entry means no ticket was saved, and the in-memory ticket is left
        // unchanged.
        if (ticketJson == null || ticketJson.equals("")) {
            return;
        }

        // check ticket, clear last ticket 6 hours and clear invalid ticket
        LiveReportTicket ticket = new Gson().fromJson(ticketJson, LiveReportTicket.class);
        // Saving again reschedules the alarms whose times are still in the future and rewrites the
        // stored JSON.
        saveTicket(ticket);
        if (this.ticket != null) {
            long currentTime = AppUtils.currentTimeSeconds();

            // The gap is in seconds from the ticket's date. For example, with a date of 10,000 and
            // a current time of 40,000, the gap is 30,000, which is at least 21,600. The ticket is
            // then cleared if the current time has reached endTime or duration is 0; with an
            // endTime of 50,000 and a non-zero duration it is kept.
            long gap = currentTime - this.ticket.date;

            if(gap >= 21600) {
                if (currentTime >= this.ticket.endTime || this.ticket.duration == 0) {
                    this.clearTicket();
                }
            }
        }
    }

    public void clearTicket() {
        ticket = null;

        SharedPreferences.Editor editor = context.getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE).edit();
        editor.remove(TicketAlertKey.kTicketAlert.getKey());
        // apply() removes the stored entry asynchronously; the in-memory ticket is already null.
        editor.apply();
        //cancel all alarms
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(context, NotificationLiveReportAlertPublisher.class);
        // PendingIntent matching ignores extras, so a bare intent to the same receiver with
        // request codes 1 and 2 finds the broadcasts that saveTicket() scheduled.
        PendingIntent pendingNotifyIntent = PendingIntent.getBroadcast(context, 1, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        try {
            alarmManager.cancel(pendingNotifyIntent);
        } catch (Exception e) {}
        pendingNotifyIntent = PendingIntent.getBroadcast(context, 2, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        try {
            alarmManager.cancel(pendingNotifyIntent);
        } catch (Exception e) {}
    }

    public enum TicketAlertKey {
        /**
         * The single preference key under which the ticket JSON is stored.
         */
        kTicketAlert("liveReportTicketAlert");

        private String value;

        TicketAlertKey(String value) {
            this.value = value;
        }

        public String getKey() {
            return value;
        }
    }
}
