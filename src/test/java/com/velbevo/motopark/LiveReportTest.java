/*
 * Robolectric tests that drive the live-report page from the home screen against StandInServer's
 * fixed reports. They cover the tab pager and its paged lists, the district filters and the seen
 * and comment counts. They also cover the report detail with its map and comments, and the
 * notification settings screen. Helpers at the top open the page once OptionsManager has its
 * lists, fetch a tab's list through the pager's adapter, and open the newest report's detail.
 * Several tests hold one server request with StandInServer.hold, act while it is pending, then
 * release it to check that the list keeps each row once and in order.
 */
package com.velbevo.motopark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.velbevo.motopark.activity.LiveReportActivity;
import com.velbevo.motopark.activity.LiveReportDetailActivity;
import com.velbevo.motopark.activity.LiveReportSettingActivity;
import com.velbevo.motopark.activity.LoginActivity;
import com.velbevo.motopark.core.DeepLinkHandler;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.OptionsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import standin.Host;
import standin.maps.StandInMap;
import standin.maps.StandInMaps;
import standin.server.StandInServer;

/** Live reports (LIVE, LIVEDETAIL, LIVESETTING) from the home screen against the stand-in server. */
public class LiveReportTest extends ListScreens {

    /**
     * Home screen of the current test. liveScreen or the test itself sets it before any login
     * call, because login is given this activity.
     */
    private Activity home;

    /** The live-report screen, reached from home once the option lists have arrived. */
    private Activity liveScreen() {
        home = home();
        // Opening waits until OptionsManager holds at least one option list, so the page is never
        // opened before the options request has answered.
        Host.waitFor(() -> !OptionsManager.getInstance().options.isEmpty());
        return openFromHome(home, R.string.liveReportPage);
    }

    /** The list of the tab at this position, once its first page is shown. */
    private static RecyclerView tab(Activity live, int position) {
        ViewPager pager = live.findViewById(R.id.tabPager);
        // Each tab's RecyclerView lives in its own fragment's view, so it is reached through the
        // pager's adapter. This needs the fragment at that position to already have a view.
        RecyclerView list = ((LiveReportActivity.TabPagerAdapter) pager.getAdapter()).getFragment(position).getView().findViewById(R.id.tableView);
        // A single item is not enough. Once a page comes back empty the adapter count equals the
        // shown rows, so while loading it also counts a footer row, and a count of 1 can be that
        // footer alone.
        Host.waitFor(() -> list.getAdapter().getItemCount() > 1);
        return list;
    }

    /** The addresses of the shown (not collapsed) rows. */
    private static List<String> shown(List<View> rows) {
        List<String> addresses = new ArrayList<>();
        for (View row : rows) {
            // A row counts as shown only if it has a bg view and that view is visible. Rows
            // without bg, such as a footer, are skipped, and so are rows the district filter has
            // collapsed.
            if (row.findViewById(R.id.bg) != null && row.findViewById(R.id.bg).getVisibility() == View.VISIBLE) {
                addresses.add(text(row, R.id.address));
            }
        }
        return addresses;
    }

    /** Opens the newest report's detail from the "All" tab and waits for its comment. */
    private static Activity newestDetail(Activity live) {
        // The first row of the All tab is the newest report. Tapping its comment button starts the
        // detail, which Host.follow returns.
        rows(tab(live, 0), 1500).get(0).findViewById(R.id.btnReply).performClick();
        Activity detail = Host.follow();
        RecyclerView list = detail.findViewById(R.id.myRecycler);
        // The wait ends when the third row holds that report's single comment. Row 1 is the report
        // itself, which is where the tests read its address, so comments start at row 2.
        Host.waitFor(() -> rows(list, 3000).size() > 2 && text(rows(list, 3000).get(2), R.id.comment).equals("Still slow now."));
        return detail;
    }

    /** The detail of the report with this id, opened as a link to it opens it. */
    private ActivityController<LiveReportDetailActivity> detail(String id) {
        // The intent is routed through DeepLinkHandler first, then the detail is built from the
        // intent that awaitStarted returns, so the screen opens the way a link opens it rather
        // than from the list.
        DeepLinkHandler.getInstance().handleIntent(new Intent().putExtra("gotoPage", "LiveReportDetail").putExtra("id", id));
        return Robolectric.buildActivity(LiveReportDetailActivity.class, awaitStarted()).setup();
    }

    /** The texts of the comment rows a detail shows. */
    private static List<String> comments(RecyclerView list) {
        List<String> comments = new ArrayList<>();
        for (View row : rows(list, 3000)) {
            // Only rows that have a comment view add to the result, so it holds just the comment
            // texts in list order.
            if (row.findViewById(R.id.comment) != null) comments.add(text(row, R.id.comment));
        }
        return comments;
    }

    /**
     * Taps the given button to open the time dialog, sets hour and minute, and confirms with the
     * positive button. Host.idle lets the button text update before the caller reads it; for
     * example 18 and 5 later read back as 18:05.
     */
    private static void pickTime(Activity screen, int button, int hour, int minute) {
        screen.findViewById(button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * Checks the seven tabs and the first row's fields and counts in All, then that paging brings
     * in all 12 reports. Selecting the tab at position 4 must move the pager there, and that tab
     * lists only its 3 reports.
     */
    @Test
    public void tabsListTheirOwnTypeAndEachPagesOn() {
        Activity live = liveScreen();
        TabLayout tabs = live.findViewById(R.id.tabLayout);
        assertEquals(7, tabs.getTabCount());
        assertEquals("All", tabs.getTabAt(0).getText().toString());
        assertEquals("Ticketing", tabs.getTabAt(4).getText().toString());

        RecyclerView all = tab(live, 0);
        View first = rows(all, 1500).get(0);
        assertEquals("Wan Chai - Hennessy Road", text(first, R.id.address));
        assertEquals("Posted by Alice Chan", text(first, R.id.postBy));
        assertEquals("Slow traffic towards Causeway Bay", text(first, R.id.caption));
        assertEquals("Seen (5)", text(first, R.id.btnSeen));
        assertEquals("Comments (1)", text(first, R.id.btnReply));

        // Scrolling to the end of "All" brings its second page: all 12 reports, oldest last.
        Host.waitFor(() -> shown(rows(all, 30000)).size() == 12);
        assertEquals("Sham Shui Po - Cheung Sha Wan Road", shown(rows(all, 30000)).get(11));

        tabs.getTabAt(4).select();
        Host.idle();
        // The tab selection must also move the pager; tab(live, 4) only fetches the fragment's
        // list and does not show it.
        assertEquals(4, ((ViewPager) live.findViewById(R.id.tabPager)).getCurrentItem());
        RecyclerView ticketing = tab(live, 4);
        Host.waitFor(() -> shown(rows(ticketing, 30000)).size() == 3);
        // Exactly these three addresses, in this order, with no rows of the other types that All
        // listed.
        assertEquals(List.of("Wan Chai - Fleming Road", "Yau Tsim Mong - Canton Road", "Wan Chai - Matheson Street"), shown(rows(ticketing, 30000)));
    }

    /** A pull to refresh while a page loads starts again from the newest; a tab the pager left and brings back keeps its rows once, to the end. */
    @Test
    public void refreshAndTabSwitchesKeepEachReportOnceInOrder() {
        Activity live = liveScreen();
        RecyclerView all = tab(live, 0);
        // Holds the All tab's next-page request (page=1 with an empty liveType), so the refresh
        // below happens while that page is still loading.
        StandInServer.hold("action=getLiveData&liveType=&page=1");
        rows(all, 30000); // the end of the first page asks for the next
        Host.waitFor(StandInServer::held);
        ViewPager pager = live.findViewById(R.id.tabPager);
        ((LiveReportActivity.TabPagerAdapter) pager.getAdapter()).getFragment(0).refreshList();
        Host.waitFor(() -> !shown(rows(all, 1500)).isEmpty());
        StandInServer.release();
        // After the late page arrives, the newest report is still the first shown row.
        assertEquals("Wan Chai - Hennessy Road", shown(rows(all, 1500)).get(0));

        pager.setCurrentItem(4, false); // as a tab tap ends once its slide is drawn
        // Coming back to All, the list is fetched again through tab(), since the pager may have
        // given it a new fragment.
        pager.setCurrentItem(0, false);
        RecyclerView again = tab(live, 0);
        Host.waitFor(() -> shown(rows(again, 30000)).size() == again.getAdapter().getItemCount()); // no footer once a page comes back empty
        // 12 means every report exactly once: none duplicated by the refresh or the tab round
        // trip, and no footer left.
        assertEquals(12, again.getAdapter().getItemCount());
    }

    /**
     * Wan Chai is the first filter button. Tapping it hides that district's rows, a second tap
     * shows them again, and after a rotation the restored tab reacts the same way.
     */
    @Test
    public void districtFilterCollapsesItsRowsAndShowsThemAgainAlsoAfterARotation() {
        Activity live = liveScreen();
        RecyclerView all = tab(live, 0);
        Host.waitFor(() -> shown(rows(all, 30000)).size() == 12);
        View wanChai = live.findViewById(R.id.btnFilter1);
        assertEquals("Wan Chai", ((android.widget.Button) wanChai).getText().toString());

        wanChai.performClick();
        List<String> shown = shown(rows(all, 30000));
        // 12 reports minus the 3 in Wan Chai leaves 9 shown.
        assertEquals(9, shown.size());
        for (String address : shown) {
            assertFalse(address, address.startsWith("Wan Chai"));
        }

        wanChai.performClick();
        assertEquals(12, shown(rows(all, 30000)).size());

        // the tabs that the rotated screen gets back from the saved state follow the filter too
        Activity turned = rotate(live);
        // The list is read from the rotated activity; the old one belongs to the activity that was
        // replaced.
        RecyclerView restored = tab(turned, 0);
        Host.waitFor(() -> shown(rows(restored, 30000)).size() == 12);
        // The filter was switched off again before the rotation, so one tap on the new screen
        // turns it on and hides the same 3 rows.
        turned.findViewById(R.id.btnFilter1).performClick();
        assertEquals(9, shown(rows(restored, 30000)).size());
    }

    /**
     * Tapping Seen while logged out opens LoginActivity and leaves the server's count of 8. After
     * login, the same tap raises it to 9 and the comment count on the row stays as it was.
     */
    @Test
    public void seenNeedsLoginThenShowsTheServerCounts() {
        Activity live = liveScreen();
        RecyclerView all = tab(live, 0);
        View fleming = rows(all, 1500).get(1);
        assertEquals("Wan Chai - Fleming Road", text(fleming, R.id.address));

        fleming.findViewById(R.id.btnSeen).performClick();
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        // The count is unchanged, so a tap without login sends nothing that changes the row.
        assertEquals("Seen (8)", text(rows(all, 1500).get(1), R.id.btnSeen));

        // Logs in through the home screen that liveScreen stored.
        login(home, "bob@example.com", "bob12345");
        rows(all, 1500).get(1).findViewById(R.id.btnSeen).performClick();
        Host.waitFor(() -> text(rows(all, 1500).get(1), R.id.btnSeen).equals("Seen (9)"));
        assertEquals("Comments (2)", text(rows(all, 1500).get(1), R.id.btnReply));
    }

    /**
     * Logs in, opens the newest report's detail, checks its map, its photo link and posting a
     * comment, then marks it seen. Finally it checks that the live list takes the seen and comment
     * counts from the detail's result.
     */
    @Test
    public void detailShowsTheReportOnItsMapPostsCommentsAndHandsCountsBack() {
        Activity live = liveScreen();
        login(home, "bob@example.com", "bob12345");
        Activity detail = newestDetail(live);
        // Taken right after the detail starts, so the same request intent can be handed back with
        // the detail's result at the end.
        Intent opened = shadowOf(live).getNextStartedActivityForResult().intent;
        RecyclerView list = detail.findViewById(R.id.myRecycler);
        View report = rows(list, 3000).get(1);
        assertEquals("Wan Chai - Hennessy Road", text(report, R.id.address));
        assertEquals("Bob Lee", text(rows(list, 3000).get(2), R.id.name));

        StandInMaps.settle();
        StandInMap map = StandInMaps.lastMap();
        // The camera target and zoom are read only after StandInMaps.settle, and the info window
        // must be open on the report's marker.
        assertEquals(new LatLng(22.2786, 114.176), map.camera().target);
        assertEquals(17f, map.camera().zoom, 0f);
        assertEquals("Hennessy Road", map.infoWindowMarker().getTitle());

        report.findViewById(R.id.photo).performClick();
        assertTrue(Host.nextStarted().getStringExtra("photoUrl").endsWith("/upload/live/live_red.png"));

        ((TextView) detail.findViewById(R.id.txtComment)).setText("Cleared now");
        sendButton(detail).performClick();
        // The post counts as done only when the success alert appears; tapAlert(true) closes it
        // before the list is checked.
        Host.waitFor(() -> alert() != null && alertText().equals(detail.getString(R.string.success)));
        tapAlert(true);
        // The new comment is placed at row 2, above the older one, so the list now has more than 3
        // rows.
        Host.waitFor(() -> rows(list, 3000).size() > 3 && text(rows(list, 3000).get(2), R.id.comment).equals("Cleared now"));

        rows(list, 3000).get(1).findViewById(R.id.btnSeen).performClick();
        Host.waitFor(() -> text(rows(list, 3000).get(1), R.id.btnSeen).equals("Seen (6)"));
        detail.onBackPressed();
        // Robolectric does not pass results between activities. The detail's result code and
        // intent are delivered to the live screen by hand, using the original request intent.
        shadowOf(live).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        View row = rows(tab(live, 0), 1500).get(0);
        // One more than before for each count: 6 seen and, below, 2 comments, both taken from the
        // detail.
        assertEquals("Seen (6)", text(row, R.id.btnSeen));
        assertEquals("Comments (2)", text(row, R.id.btnReply));
    }

    @Test
    public void detailInChineseDatesCommentsInChineseAndChecksLoginAndText() {
        // The language is saved before any screen opens, so the detail is built in Chinese and a
        // comment's relative date ends in the Chinese for minutes ago.
        LocaleManager.getInstance().saveLanguage("zh");
        Activity live = liveScreen();
        Activity detail = newestDetail(live);
        RecyclerView list = detail.findViewById(R.id.myRecycler);
        Host.waitFor(() -> !text(rows(list, 3000).get(2), R.id.date).isEmpty());
        assertTrue(text(rows(list, 3000).get(2), R.id.date).endsWith("分鐘前"));

        ((TextView) detail.findViewById(R.id.txtComment)).setText("Not logged in");
        sendButton(detail).performClick();
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        // No alert appears while logged out: the login check comes before the text is looked at.
        assertNull(alert());

        login(home, "bob@example.com", "bob12345");
        ((TextView) detail.findViewById(R.id.txtComment)).setText("  ");
        sendButton(detail).performClick();
        // Once logged in, text of only spaces counts as an empty comment.
        assertEquals(detail.getString(R.string.emptyComment), alertText());
    }

    @Test
    public void commentPostedWhileTheNextPageLoadsListsTheCommentsFromTheFirst() {
        // Opens report 4 through detail() while the request for the comments' second page is held.
        // The comment posted meanwhile must reload from the first page, and the held page,
        // released afterwards, must not add rows again.
        home = home();
        login(home, "bob@example.com", "bob12345");
        StandInServer.hold("action=liveReportComments&page=1");
        Activity detail = detail("4").get(); // two comments, so the next page is asked for at once
        RecyclerView list = detail.findViewById(R.id.myRecycler);
        Host.waitFor(() -> comments(list).size() == 2);
        Host.waitFor(StandInServer::held);

        ((TextView) detail.findViewById(R.id.txtComment)).setText("Gone now");
        sendButton(detail).performClick();
        Host.waitFor(() -> alert() != null && alertText().equals(detail.getString(R.string.success)));
        tapAlert(true);
        StandInServer.release();
        // Newest first: the comment just posted, then the two the report already had.
        Host.waitFor(() -> comments(list).equals(List.of("Gone now", "Thanks!", "They are moving to Lockhart Road.")));
        Host.waitFor(() -> rows(list, 3000).size() == 5); // the empty next page ends the list: no footer
    }

    @Test
    public void rotatedDetailKeepsItsReportAndCountsAndItsRowsStopTickingOnceLeft() {
        home = home();
        login(home, "bob@example.com", "bob12345");
        Set<Thread> before = LiveSteps.timers();
        ActivityController<LiveReportDetailActivity> detail = detail("1");
        RecyclerView list = detail.get().findViewById(R.id.myRecycler);
        Host.waitFor(() -> comments(list).equals(List.of("Still slow now.")));
        rows(list, 3000).get(1).findViewById(R.id.btnSeen).performClick();
        Host.waitFor(() -> text(rows(list, 3000).get(1), R.id.btnSeen).equals("Seen (6)"));

        // recreate rebuilds the activity as a configuration change does, so the restored list is
        // fetched again below.
        detail.recreate();
        RecyclerView rotated = detail.get().findViewById(R.id.myRecycler);
        Host.waitFor(() -> comments(rotated).equals(List.of("Still slow now.")));
        assertEquals("Seen (6)", text(rows(rotated, 3000).get(1), R.id.btnSeen));

        Set<Thread> ticking = LiveSteps.timers(); // the report's and the comment's "time ago"
        // Timer threads that were already running belong to other screens and are dropped from the
        // set.
        ticking.removeAll(before);
        assertFalse(ticking.isEmpty());
        detail.pause().stop().destroy();
        // This waits rather than asserting at once, because a cancelled Timer's thread ends only
        // some time after the cancel.
        Host.waitFor(() -> ticking.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void settingsShowTheServerValuesAndSaveSoAReloadShowsThem() {
        Activity live = liveScreen();
        live.findViewById(R.id.btnSetting).performClick();
        Activity settings = Host.follow();
        assertTrue(settings instanceof LiveReportSettingActivity);
        // The first switch turning on shows that the server's settings have been loaded into the
        // screen.
        Host.waitFor(() -> ((Switch) settings.findViewById(R.id.toggleType1)).isChecked());

        assertEquals("Police Check", text(settings.getWindow().getDecorView(), R.id.lblType5));
        assertEquals("Others", text(settings.getWindow().getDecorView(), R.id.lblType6));
        // The list has no toggleType4; the saved array below follows this same order.
        int[] switches = {R.id.toggleMyComment, R.id.toggleType1, R.id.toggleType2, R.id.toggleType3, R.id.toggleType5, R.id.toggleType6};
        for (int id : switches) { // the server's settings for a new token: all on
            assertTrue(((Switch) settings.findViewById(id)).isChecked());
        }
        // With no hours set, the start button shows the full-day text.
        assertEquals(settings.getString(R.string.fullDay), text(settings.getWindow().getDecorView(), R.id.btnStartTime));

        ((Switch) settings.findViewById(R.id.toggleType2)).setChecked(false);
        ((Switch) settings.findViewById(R.id.toggleType6)).setChecked(false);
        pickTime(settings, R.id.btnStartTime, 8, 30);
        // 8:30 and 18:05, later read back zero-padded as 08:30 and 18:05.
        pickTime(settings, R.id.btnEndTime, 18, 5);
        settings.findViewById(R.id.btnSubmit).performClick();
        Host.waitFor(() -> alert() != null && alertText().equals(settings.getString(R.string.success)));
        tapAlert(true);
        // Confirming the success alert closes the settings screen.
        assertTrue(settings.isFinishing());

        // A new settings screen reads its values from the server again, so what it shows is what
        // was saved.
        live.findViewById(R.id.btnSetting).performClick();
        Activity reloaded = Host.follow();
        Host.waitFor(() -> ((Switch) reloaded.findViewById(R.id.toggleType1)).isChecked());
        // Type 2 and type 6 were switched off; the other four stay on.
        boolean[] saved = {true, true, false, true, true, false};
        for (int i = 0; i < switches.length; i++) {
            assertEquals(saved[i], ((Switch) reloaded.findViewById(switches[i])).isChecked());
        }
        assertEquals("08:30", text(reloaded.getWindow().getDecorView(), R.id.btnStartTime));
        assertEquals("18:05", text(reloaded.getWindow().getDecorView(), R.id.btnEndTime));
    }
}
