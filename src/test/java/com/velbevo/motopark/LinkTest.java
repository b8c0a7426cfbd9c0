/*
 * Robolectric tests of how outside links and push messages reach a page. They cover a browser URL
 * resolved to LoadingActivity, DeepLinkHandler routing gotoPage and id extras as well as
 * recognised https links, and a push message turned into a notification whose tap routes the same
 * way. opened() reduces each started intent to the activity's simple name plus the id from its
 * JSON data extra. Push tests also check that the push token is stored with the app version and
 * registered again after it changes, and that a message's photo becomes the notification's large
 * icon.
 */
package com.velbevo.motopark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velbevo.motopark.activity.IndexActivity;
import com.velbevo.motopark.activity.LoadingActivity;
import com.velbevo.motopark.core.DeepLinkHandler;
import com.velbevo.motopark.service.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import standin.Host;

public class LinkTest extends AppCase {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The opened page and the id of the item it was handed. */
    private static String opened(Intent next) {
        String data = next.getStringExtra("data");
        String name = next.getComponent().getClassName();
        // For example, a component ending in PkParkingDetailActivity with data {"id":2} gives
        // "PkParkingDetailActivity#2", and an intent with no data gives the bare name.
        return name.substring(name.lastIndexOf('.') + 1) + (data == null ? "" : "#" + new Gson().fromJson(data, JsonObject.class).get("id").getAsInt());
    }

    @Test
    public void browserLinkOpensTheFetchedPost() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://parking-app.example/pkparking.php?id=2"));
        // The manifest must resolve the view intent for this URL to LoadingActivity.
        String launcher = app.getPackageManager().resolveActivity(view, 0).activityInfo.name;
        assertEquals(LoadingActivity.class.getName(), launcher);
        // setClassName makes the intent explicit so it starts the resolved activity.
        Host.start(view.setClassName(app, launcher));
        assertTrue(Host.follow() instanceof IndexActivity);
        // The loading screen hands over to home, and the post detail is started asynchronously
        // with the fetched post's id.
        assertEquals("PkParkingDetailActivity#2", opened(awaitStarted()));
    }

    @Test
    public void deepLinkRouting() {
        // Each case gives the page or link, the id extra, and the expected result from opened().
        Object[][] cases = {
                {"SettingPage", null, "SettingActivity"},
                {"ListPage", null, "ListActivity"},
                {"PkParkingPage", null, "PkParkingActivity"},
                {"LiveReportPage", null, "LiveReportActivity"},
                {"LiveReportAlertPage", null, "LiveReportAlertActivity"},
                {"ListDetail", "3", "ListDetailActivity#3"},
                {"PkParkingDetail", "4", "PkParkingDetailActivity#4"},
                {"LiveReportDetail", "2", "LiveReportDetailActivity#2"},
                {"https://service.example/parking?id=5", null, "ListDetailActivity#5"},
                {"https://reports.example/trafficFeed.php?id=1", null, "LiveReportDetailActivity#1"},
        };
        for (Object[] c : cases) {
            String page = (String) c[0];
            // An https entry becomes a view intent; any other entry is sent as gotoPage and id
            // extras.
            Intent intent = page.startsWith("https:") ? new Intent(Intent.ACTION_VIEW, Uri.parse(page))
                    : new Intent().putExtra("gotoPage", page).putExtra("id", (String) c[1]);
            DeepLinkHandler.getInstance().handleIntent(intent);
            assertEquals(page, c[2], opened(awaitStarted()));

            // Handling the same intent a second time must start nothing.
            DeepLinkHandler.getInstance().handleIntent(intent);
            Host.idle();
            assertNull(page + " is handled once", Host.nextStarted());
        }
        // Links whose id is not a whole number, or whose path differs from a routed one, open
        // nothing.
        for (String link : new String[] {"https://service.example/parking?id=abc", "https://parking-app.example/pkparking.php?id=2x", "https://reports.example/trafficFeed?id=one"}) {
            DeepLinkHandler.getInstance().handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            Host.idle();
            assertNull(link + " opens nothing", Host.nextStarted());
        }
    }

    @Test
    public void pushTokenIsRegisteredAndAMessageOpensItsPage() {
        home(); // the device hands the app its push token on the first start
        SharedPreferences prefs = app.getSharedPreferences("MP_PREFERENCE", 0);
        // The token post runs in the background, so the test waits for the flag that marks it
        // done.
        Host.waitFor(() -> prefs.getBoolean("pn_token_posted", false));
        assertEquals("1.0", prefs.getString("pn_token_version", ""));
        setVersion("1.1"); // once per token and app version: an update registers it again
        // Registering again after the version change stores the new version once the post
        // finishes.
        DeepLinkHandler.getInstance().registerPnToken();
        Host.waitFor(() -> prefs.getString("pn_token_version", "").equals("1.1"));

        // The data payload carries the routing keys, gotoPage and id, next to the title and body.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m1")
                .addData("gotoPage", "PkParkingDetail").addData("id", "3")
                .addData("title", "New comment").addData("body", "Someone replied").build());
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // The message yields exactly one notification, posted on the "Info" channel with the
        // message's title and body.
        assertEquals(1, posted.size());
        Notification note = posted.get(0);
        assertEquals("Info", note.getChannelId());
        assertEquals("New comment", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Someone replied", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The saved content intent is started as a tap would start it; it goes home first and then
        // opens post 3.
        Host.start(shadowOf(note.contentIntent).getSavedIntent());
        assertTrue(Host.follow() instanceof IndexActivity);
        assertEquals("PkParkingDetailActivity#3", opened(awaitStarted()));
    }

    @Test
    public void pushWithPhotoShowsIt() {
        // This message has no routing keys, only a title, a body and a photo URL.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("title", "Accident")
                        .addData("body", "Nathan Road").addData("photo", "https://media.app.example/upload/live/live_red.png").build());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Host.waitFor(() -> {
            System.gc(); // a device may reclaim unused memory while the photo loads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // Picasso batches results on its clock
            return shadowOf(manager).size() == 1;
        });
        // The photo, once loaded, becomes the notification's large icon.
        assertNotNull(shadowOf(manager).getAllNotifications().get(0).getLargeIcon());
    }
}
