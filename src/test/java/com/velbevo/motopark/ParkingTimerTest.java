/*
 * Tests the parking timer end to end: the timer page, its upload form, the alarms set through
 * AlarmManager, the notification an alarm posts, and the ticket kept in shared preferences. Tests
 * log in, open the page from home grid cell 8 or start the activities directly, wait for
 * LiveTicketStore to hold a ticket, then use the page's rows and check the ticket's times, the
 * alarm times and what the rows show. Ticket times are epoch seconds; alarm times are
 * milliseconds. chooseTime answers the date picker and then the time picker, in that order.
 * StandInServer.hold and release delay chosen server answers, so a test can act while a request is
 * still outstanding.
 */
package com.velbevo.motopark;

import static com.velbevo.motopark.LiveSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.velbevo.motopark.activity.LiveReportAlertActivity;
import com.velbevo.motopark.activity.LiveReportAlertUploadActivity;
import com.velbevo.motopark.activity.LoadingActivity;
import com.velbevo.motopark.activity.LoginActivity;
import com.velbevo.motopark.core.LiveTicketStore;
import com.velbevo.motopark.model.LiveReportTicket;
import com.velbevo.motopark.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import standin.Host;
import standin.maps.StandInMap;
import standin.maps.StandInMaps;
import standin.server.StandInServer;

public class ParkingTimerTest extends AppCase {

    @Test
    public void serverTimerIsShownEditedAndStopped() {
        // The test waits for a ticket without creating one, so this account's running timer comes
        // from the server.
        Activity home = home();
        login(home, "carmen@example.com", "carmen99");
        Activity page = openCell(home, 8);
        Host.waitFor(() -> LiveTicketStore.getInstance().hasTicket());
        StandInMaps.settle();
        RecyclerView list = page.findViewById(R.id.tableView);
        // Row 0 holds the running timer.
        View parked = rows(list)[0];
        LiveReportTicket ticket = LiveTicketStore.getInstance().ticket;
        assertEquals("Canton Road", text(parked, R.id.txtAddress));
        assertEquals("Level 2, bay 14", text(parked, R.id.txtRemark));
        // The remaining time shows as HH:MM once the countdown has ticked.
        Host.waitFor(() -> text(parked, R.id.txtRemainTime).matches("\\d\\d:\\d\\d"));
        StandInMap map = StandInMaps.lastMap();
        Marker spot = map.markers().get(0);
        assertEquals(new LatLng(22.297, 114.1687), spot.getPosition());
        assertEquals("Canton Road", spot.getTitle());
        // The only marker is at the ticket's spot, and its info window is open.
        assertEquals(spot, map.infoWindowMarker());
        Host.waitFor(() -> rows(list).length > 1 && rows(list)[1].findViewById(R.id.txtComment) != null);
        assertEquals("Ticketing near Harbour City", text(rows(list)[1], R.id.txtComment));
        // Two alarms are set, one at alarmTime and one at endTime, each converted from seconds to
        // milliseconds.
        assertEquals(List.of(ticket.alarmTime * 1000, ticket.endTime * 1000), alarms());

        // edit: one hour later
        long lead = ticket.endTime - ticket.alarmTime, end = (ticket.endTime + 3600) / 60 * 60;
        // lead is the warning gap, which must survive the edit; end is one hour later rounded down
        // to a whole minute, because the picker only sets hours and minutes. For example, endTime
        // 10000 gives (13600 / 60) * 60 = 13560.
        parked.findViewById(R.id.btnEdit).performClick();
        chooseTime(end);
        Host.waitFor(() -> alert() != null && alertText().equals(page.getString(R.string.success)));
        tapAlert(true);
        assertEquals(end, LiveTicketStore.getInstance().ticket.endTime);
        // Both alarms move with the end: end - lead and end.
        assertEquals(List.of((end - lead) * 1000, end * 1000), alarms());
        // The row shows the new end as local HH:MM.
        assertEquals(hhmm(end), text(rows(list)[0], R.id.txtEndTime));

        // stop
        rows(list)[0].findViewById(R.id.btnStop).performClick();
        // Stopping asks for confirmation first; the stop happens only once that alert is accepted.
        assertEquals(page.getString(R.string.stopConfirm), alertText());
        tapAlert(true);
        Host.waitFor(() -> !LiveTicketStore.getInstance().hasTicket());
        // With no ticket, row 0 becomes the add button, row 1 shows noRecord, and every alarm is
        // cancelled.
        assertNotNull(rows(list)[0].findViewById(R.id.btnAddAlert));
        assertEquals(page.getString(R.string.noRecord), text(rows(list)[1], R.id.name));
        assertTrue(alarms().isEmpty());

        // a new timer started from the page shows on its map
        rows(list)[0].findViewById(R.id.btnAddAlert).performClick();
        // The intent is kept so the form's result can be delivered back to the page below.
        Intent toForm = Host.nextStarted();
        Activity form = Host.start(toForm);
        pickLocation(form, LAT, LNG);
        form.findViewById(R.id.btnSubmit).performClick();
        Host.waitFor(() -> alert() != null && alertText().equals(form.getString(R.string.success)));
        tapAlert(true);
        // Hands the form's result to the page, which is how it learns of the new timer.
        shadowOf(page).receiveResult(toForm, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        StandInMaps.settle();
        // The address reads as the picked place's name in brackets, then the road.
        assertEquals("[Fleming Road Motorcycle Parking]Fleming Road", text(rows(list)[0], R.id.txtAddress));
        // The map keeps a single marker, now at the new spot.
        assertEquals(1, map.markers().size());
        assertEquals(new LatLng(LAT, LNG), map.markers().get(0).getPosition());
    }

    @Test
    public void leavingTheTimerPageEndsItsCountdown() throws Exception {
        Activity home = home();
        login(home, "carmen@example.com", "carmen99");
        // Threads that already exist before the page opens, so the page's own countdown can be
        // told apart.
        Set<Thread> before = timers();
        StandInServer.hold("action=getLiveData"); // the nearby reports come after the user has left
        // A controller is used so that pause, stop and destroy can be driven in that order.
        ActivityController<LiveReportAlertActivity> page = Robolectric.buildActivity(LiveReportAlertActivity.class, new Intent(home, LiveReportAlertActivity.class)).setup();
        Host.waitFor(() -> LiveTicketStore.getInstance().hasTicket());
        StandInMaps.settle();
        View parked = rows(page.get().findViewById(R.id.tableView))[0];
        Host.waitFor(() -> text(parked, R.id.txtRemainTime).matches("\\d\\d:\\d\\d"));
        Set<Thread> countdown = timers();
        countdown.removeAll(before);
        // Opening the page adds exactly one countdown thread.
        assertEquals(1, countdown.size());
        page.pause().stop().destroy();
        StandInServer.release();
        // Once the page is destroyed, its countdown thread must end.
        Host.waitFor(() -> countdown.stream().noneMatch(Thread::isAlive));
        // The private loading flag is read by reflection to see that the late answer was handled.
        Field loading = LiveReportAlertActivity.class.getDeclaredField("loading");
        loading.setAccessible(true);
        Host.waitFor(() -> { // the late answer is taken in without the rows
            try {
                return !loading.getBoolean(page.get());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void meterTimerIsStartedFromTheTimerPage() {
        Activity home = home();
        login(home, "alice@example.com", "alice123");
        Activity page = openCell(home, 8);
        RecyclerView list = page.findViewById(R.id.tableView);
        // This account has no timer, so row 0 is the add button.
        rows(list)[0].findViewById(R.id.btnAddAlert).performClick();
        Intent toForm = Host.nextStarted();
        Activity form = Host.start(toForm);
        form.findViewById(R.id.btnMeter).performClick();
        ((Spinner) form.findViewById(R.id.btnEndTime)).setSelection(5); // 1 h 30 min
        ((Spinner) form.findViewById(R.id.btnAlarm)).setSelection(1); // 30 min before
        pickLocation(form, LAT, LNG);
        ((android.widget.TextView) form.findViewById(R.id.txtRemark)).setText("Blue meter 12");
        form.findViewById(R.id.btnSubmit).performClick();
        Host.waitFor(() -> alert() != null && alertText().equals(form.getString(R.string.success)));
        tapAlert(true);
        // Holds page 1 of the nearby reports so that request is still outstanding when the edit
        // below is made.
        StandInServer.hold("action=getLiveData&page=1");
        shadowOf(page).receiveResult(toForm, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        StandInMaps.settle();

        LiveReportTicket ticket = LiveTicketStore.getInstance().ticket;
        assertTrue(ticket.id > 0);
        // The start must be within 60 s of now.
        assertTrue(Math.abs(ticket.startTime - AppUtils.currentTimeSeconds()) < 60);
        // Entry 5 is 5400 s (90 min), and entry 1 sets the alarm 1800 s (30 min) before the end.
        assertEquals(ticket.startTime + 5400, ticket.endTime);
        assertEquals(List.of((ticket.endTime - 1800) * 1000, ticket.endTime * 1000), alarms());
        View parked = rows(list)[0];
        assertEquals("[Fleming Road Motorcycle Parking]Fleming Road", text(parked, R.id.txtAddress));
        assertEquals("Blue meter 12", text(parked, R.id.txtRemark));
        assertEquals(hhmm(ticket.endTime), text(parked, R.id.txtEndTime));

        // two ticket reports nearby; an edit while their next page is on its way lists them again
        Host.waitFor(() -> rows(list).length == 4 && rows(list)[1].findViewById(R.id.txtComment) != null);
        // Waits until the held request has actually reached the server before editing.
        Host.waitFor(StandInServer::held);
        rows(list)[0].findViewById(R.id.btnEdit).performClick();
        // Moves the end 30 min later, rounded down to a whole minute as the picker requires.
        chooseTime((ticket.endTime + 1800) / 60 * 60);
        Host.waitFor(() -> alert() != null && alertText().equals(page.getString(R.string.success)));
        tapAlert(true);
        StandInServer.release();
        // After the release the list settles at three rows, with a report in row 2.
        Host.waitFor(() -> rows(list).length == 3 && rows(list)[2].findViewById(R.id.txtComment) != null);
        assertEquals("Wardens ticketing the meters", text(rows(list)[1], R.id.txtComment));
    }

    @Test
    public void alarmNotifiesAndOpensTheTimerPage() throws Exception {
        Activity home = home();
        login(home, "carmen@example.com", "carmen99");
        openCell(home, 8);
        Host.waitFor(() -> LiveTicketStore.getInstance().hasTicket());
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // Fires the next scheduled alarm.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        Host.idle();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        // The alarm posts an "Info" channel notification telling the user the time ends soon.
        assertEquals("Info", posted.getChannelId());
        assertEquals(home.getString(R.string.ticketAlertTimeEndSoon), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tapping the notification starts LoadingActivity first.
        posted.contentIntent.send();
        Intent opened = Host.nextStarted();
        assertEquals(LoadingActivity.class.getName(), opened.getComponent().getClassName());
        // Follows each screen started in turn until the timer page appears; the loop has no other
        // bound.
        Host.start(opened);
        Activity shown = Host.follow();
        while (!(shown instanceof LiveReportAlertActivity)) shown = Host.follow();
    }

    @Test
    public void alarmsAreSetOnlyForTimesStillAhead() {
        Activity home = home();
        login(home, "alice@example.com", "alice123");
        Activity form = Host.start(new Intent(home, LiveReportAlertUploadActivity.class));
        pickLocation(form, LAT, LNG);
        // With meter left off, the ticket has no end time (0) and no alarm is set.
        form.findViewById(R.id.btnSubmit).performClick(); // non-meter
        Host.waitFor(() -> alert() != null && alertText().equals(form.getString(R.string.success)));
        tapAlert(true);
        assertEquals(0, LiveTicketStore.getInstance().ticket.endTime);
        assertTrue(alarms().isEmpty());

        Activity again = Host.start(new Intent(home, LiveReportAlertUploadActivity.class));
        again.findViewById(R.id.btnMeter).performClick();
        ((Spinner) again.findViewById(R.id.btnEndTime)).setSelection(0); // 15 min
        ((Spinner) again.findViewById(R.id.btnAlarm)).setSelection(1); // 30 min before: already past
        pickLocation(again, LAT, LNG);
        again.findViewById(R.id.btnSubmit).performClick();
        Host.waitFor(() -> alert() != null && alertText().equals(again.getString(R.string.success)));
        assertEquals(List.of(LiveTicketStore.getInstance().ticket.endTime * 1000), alarms());
    }

    @Test
    public void timerFormAsksForLoginThenPinThenNotifications() {
        Activity form = Host.start(new Intent(home(), LiveReportAlertUploadActivity.class));
        // Submitting while logged out opens the login screen instead.
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        login(form, "alice@example.com", "alice123");
        form.findViewById(R.id.btnSubmit).performClick();
        // Once logged in, submitting with no pin gives the emptyPin alert.
        assertEquals(form.getString(R.string.emptyPin), alertText());
        tapAlert(true);

        // a pin whose address is not found (over the border) is no pin either
        Activity picker = openPicker(form);
        // Moves the picker's map to a point whose address lookup fails.
        StandInMaps.lastMap().moveCameraByUser(new CameraPosition(new LatLng(22.6, 114.1), 17, 0, 0));
        picker.findViewById(R.id.btnConfirm).performClick();
        shadowOf(form).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // A failed lookup shows errorRefresh and leaves no pin, so a later submit still gets
        // emptyPin.
        Host.waitFor(() -> alert() != null && alertText().equals(form.getString(R.string.errorRefresh)));
        tapAlert(true);
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals(form.getString(R.string.emptyPin), alertText());
        tapAlert(true);

        pickLocation(form, LAT, LNG);
        ((Switch) form.findViewById(R.id.toggleReceive)).setChecked(true);
        // Asking to receive reports while notifications are disabled blocks the submit.
        shadowOf(form.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals(form.getString(R.string.errorPushNotificationPermission), alertText());
        // No ticket is stored after a refused submit.
        assertNull(LiveTicketStore.getInstance().ticket);
    }

    @Test
    public void editRefusesAnEndBeforeTheStart() {
        Activity home = home();
        login(home, "carmen@example.com", "carmen99");
        Activity page = openCell(home, 8);
        Host.waitFor(() -> LiveTicketStore.getInstance().hasTicket());
        StandInMaps.settle();
        LiveReportTicket ticket = LiveTicketStore.getInstance().ticket;
        long end = ticket.endTime;
        List<Long> before = alarms();
        rows(page.findViewById(R.id.tableView))[0].findViewById(R.id.btnEdit).performClick();
        // Picks an end one minute before the start, rounded down to a whole minute.
        chooseTime((ticket.startTime - 60) / 60 * 60);
        assertEquals(page.getString(R.string.endTimeLessThanStartTime), alertText());
        // The refused edit leaves the end time and the alarms as they were.
        assertEquals(end, LiveTicketStore.getInstance().ticket.endTime);
        assertEquals(before, alarms());
    }

    @Test
    public void keptTicketOverSixHoursOldIsClearedOnceEnded() {
        long now = AppUtils.currentTimeSeconds();
        // A kept ticket that started 7 h ago and ended 6 h ago is dropped: the page clears it from
        // memory and sets the preference back to "".
        keep(now - 7 * 3600, now - 6 * 3600);
        Activity page = Host.start(new Intent(home(), LiveReportAlertActivity.class));
        assertNull(LiveTicketStore.getInstance().ticket);
        assertNotNull(rows(page.findViewById(R.id.tableView))[0].findViewById(R.id.btnAddAlert));
        assertEquals("", prefs().getString("liveReportTicketAlert", ""));

        // Same start, but the end is 10 min ahead, so the ticket is kept. Its alarmTime is now +
        // 600 - 900 = now - 300, already past, so only the end alarm is set.
        keep(now - 7 * 3600, now + 600);
        page = Host.start(new Intent(page, LiveReportAlertActivity.class));
        StandInMaps.settle();
        assertEquals(now + 600, LiveTicketStore.getInstance().ticket.endTime);
        assertEquals(List.of((now + 600) * 1000), alarms());
    }

    /** A meter ticket the app kept from an earlier run: created at date, ending at end. */
    private void keep(long date, long end) {
        // Builds a meter ticket and writes it as JSON under liveReportTicketAlert.
        LiveReportTicket t = new LiveReportTicket();
        t.id = 9;
        t.startTime = date;
        t.endTime = end;
        // The warning is set 900 s (15 min) before the end.
        t.alarmTime = end - 900;
        t.duration = 900;
        t.addressE = "Canton Road";
        t.mapX = 22.297;
        t.mapY = 114.1687;
        t.date = date;
        prefs().edit().putString("liveReportTicketAlert", new Gson().toJson(t)).commit();
        // Clears the in-memory ticket so the page has to read the stored one.
        LiveTicketStore.getInstance().ticket = null;
    }

    private static android.content.SharedPreferences prefs() {
        // The preferences file that keep writes to and the tests read back.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE);
    }

    /** The times (ms) the alarm manager will wake the app at, earliest first. */
    private static List<Long> alarms() {
        // Collects each scheduled alarm's trigger time in milliseconds.
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms())
            times.add(a.getTriggerAtMs());
        // Sorted in natural order, so comparisons do not depend on the order alarms were set.
        times.sort(null);
        return times;
    }

    /** Answers the open date picker, then the time picker, with the local time of epoch second s. */
    private static void chooseTime(long s) {
        // The calendar turns the second into local date and time fields; its seconds are dropped,
        // so callers pass whole minutes.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(s * 1000);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Confirming the date makes the app open the time picker, which idle lets appear before it
        // is read as the latest dialog.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static String hhmm(long s) {
        // Formats local 24-hour time as it appears in a row; for example, 9:05 gives "09:05".
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(s * 1000);
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
}
